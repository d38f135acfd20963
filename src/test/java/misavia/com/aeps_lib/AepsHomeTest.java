/*
 * Robolectric tests of AepsHome that drive its tabbed form as a user would: picking grid cells,
 * typing into fields and tapping Capture. They then feed back the results that the RD service, the
 * QR scanner and the receipt activity would return. Each test starts the activity through
 * AepsTestBase, whose per-test server answers the transaction requests. The static helpers fill
 * the withdrawal form, walk the INFO-then-CAPTURE exchange and hand back PID XML. They must run in
 * that order, because each one reads the activity request started by the step before it.
 */
package misavia.com.aeps_lib;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.textfield.TextInputLayout;
import com.google.zxing.client.android.Intents;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AepsHomeTest extends AepsTestBase {

    /**
     * Reads the text of the EditText inside the TextInputLayout with this id. The id must name a
     * TextInputLayout, or the cast fails.
     */
    static String text(View form, int id) {
        return ((TextInputLayout) form.findViewById(id)).getEditText().getText().toString();
    }

    static void type(View form, int id, String text) {
        ((TextInputLayout) form.findViewById(id)).getEditText().setText(text);
    }

    /**
     * Collects the spinner's adapter items in order, including a placeholder entry such as "Select
     * Bank" at index 0.
     */
    static List<Object> items(Spinner spinner) {
        List<Object> items = new ArrayList<>();
        for (int i = 0; i < spinner.getCount(); i++) items.add(spinner.getItemAtPosition(i));
        return items;
    }

    /**
     * Depth-first search that checks the root before its children and returns the first view of
     * the given type, or null when none exists. It is used to reach widgets inside a dialog's
     * decor view that have no known id.
     */
    static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) return type.cast(root);
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            T found = find(((ViewGroup) root).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    /** A form filled for a 500 cash withdrawal with the first device; the terms are left to the caller. */
    static View fillWithdrawal(AepsHome home) {
        // After these three taps, the test below finds the bank spinner on "State Bank of India"
        // and the amount at "500". No device is picked, which the validation table relies on for
        // its last row.
        View form = page(home, 0);
        ExampleHost.tapCell(form, R.id.providerBanks, 0);
        ExampleHost.tapCell(form, R.id.lastUsedBankList, 0);
        ExampleHost.tapCell(form, R.id.fastWithdrawal, 0);
        type(form, R.id.etMobileNo, "9876501234");
        type(form, R.id.etAadhaarNo, AADHAAR);
        return form;
    }

    /** Capture -> the RD service's INFO answer -> the capture request it leads to (null when none). */
    static Intent capture(AepsHome home, View form, String deviceStatus) {
        ShadowActivity shadow = shadowOf(home);
        // Clicking Capture first starts the RD service's INFO request. The device status in the
        // reply decides whether a CAPTURE request follows.
        form.findViewById(R.id.btnCapture).performClick();
        Intent info = shadow.getNextStartedActivityForResult().intent;
        assertEquals("in.gov.uidai.rdservice.fp.INFO", info.getAction());
        assertEquals("com.scl.rdservice", info.getPackage());
        // Answers INFO with RDService XML carrying the given status. The tests show that NOTREADY
        // starts no capture request and READY starts one.
        shadow.receiveResult(info, Activity.RESULT_OK, new Intent().putExtra("RD_SERVICE_INFO", "<RDService status=\"" + deviceStatus + "\" info=\"test\"/>"));
        idle(0);
        ShadowActivity.IntentForResult capture = shadow.getNextStartedActivityForResult();
        // Null means the form stopped after INFO, as it does for a device that is not READY.
        return capture == null ? null : capture.intent;
    }

    static void pid(AepsHome home, Intent capture, String resp) {
        // Wraps the given Resp attributes in PidData XML under the PID_DATA extra and runs the
        // looper so the result is handled.
        shadowOf(home).receiveResult(capture, Activity.RESULT_OK, new Intent().putExtra("PID_DATA", "<PidData><Resp " + resp + "/></PidData>"));
        idle(0);
    }

    @Test
    public void showsATabPerEntryWithTheFieldsItsDataAsksFor() throws Exception {
        AepsHome home = startHome();
        TabLayout tabs = home.findViewById(R.id.tabLayout);
        // Four tabs come from the host's tab data. The third is the mini statement, whose page
        // hides the mobile and amount inputs that the withdrawal page shows.
        assertEquals(4, tabs.getTabCount());
        assertEquals("Mini Statement", tabs.getTabAt(2).getText().toString());
        View withdrawal = page(home, 0);
        assertEquals(View.VISIBLE, withdrawal.findViewById(R.id.mobile_input_lay).getVisibility());
        assertEquals(View.VISIBLE, withdrawal.findViewById(R.id.amount_lay).getVisibility());
        View statement = page(home, 2);
        assertEquals(View.GONE, statement.findViewById(R.id.mobile_input_lay).getVisibility());
        assertEquals(View.GONE, statement.findViewById(R.id.amount_lay).getVisibility());
    }

    @Test
    public void qrScanFillsTheAadhaarNumber() throws Exception {
        AepsHome home = startHome();
        View form = page(home, 0);
        ShadowActivity shadow = shadowOf(home);
        form.findViewById(R.id.imgbtn_scanner).performClick();
        Intent scan = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Intents.Scan.ACTION, scan.getAction());
        shadow.receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra(Intents.Scan.RESULT, "<PrintLetterBarcodeData uid=\"" + AADHAAR + "\" name=\"Asha\"/>"));
        idle(0);
        assertEquals(AADHAAR, text(form, R.id.etAadhaarNo));

        form.findViewById(R.id.imgbtn_scanner).performClick();
        // Scanner text without PrintLetterBarcodeData is rejected with a toast instead of filling
        // the Aadhaar field.
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().putExtra(Intents.Scan.RESULT, "<Other/>"));
        idle(0);
        assertEquals("Invalid QR Code", toast());
    }

    @Test
    public void captureSubmitsTheFormAndClosingTheReceiptResetsIt() throws Exception {
        AepsHome home = startHome();
        View form = fillWithdrawal(home);
        assertEquals("State Bank of India", ((Spinner) form.findViewById(R.id.spnBank)).getSelectedItem());
        assertEquals("500", text(form, R.id.etAmount));
        ExampleHost.tapCell(form, R.id.deviceTypeList, 0);
        form.findViewById(R.id.cb_tnc_customer).performClick();
        form.findViewById(R.id.cb_tnc_agent).performClick();

        // A NOTREADY device: INFO is answered, but no CAPTURE request is started.
        assertNull(capture(home, form, "NOTREADY"));
        Intent capture = capture(home, form, "READY");
        assertEquals("in.gov.uidai.rdservice.fp.CAPTURE", capture.getAction());
        assertTrue(capture.getStringExtra("PID_OPTIONS").contains("fCount=\"1\""));
        // A nonzero errCode shows its errInfo text in a dialog, and nothing is submitted.
        pid(home, capture, "errCode=\"720\" errInfo=\"Finger not placed\"");
        assertEquals("Finger not placed", dialog());
        // A cancelled capture result with no data intent shows the abort dialog.
        shadowOf(home).receiveResult(capture(home, form, "READY"), Activity.RESULT_CANCELED, null);
        idle(0);
        assertEquals("Scan Failed/Aborted!", dialog());

        // With errCode 0 the transaction goes to the server in the background, so the test polls
        // until the receipt activity has been started.
        pid(home, capture(home, form, "READY"), "errCode=\"0\" errInfo=\"Success\"");
        ShadowActivity.IntentForResult[] receipt = new ShadowActivity.IntentForResult[1];
        ExampleHost.waitFor(() -> (receipt[0] = shadowOf(home).getNextStartedActivityForResult()) != null);
        Intent intent = receipt[0].intent;
        assertEquals(ReceiptActivity.class.getName(), intent.getComponent().getClassName());
        JSONObject data = new JSONObject(intent.getStringExtra("responseData"));
        // The receipt masks the Aadhaar number down to its last four digits, so 234567890124
        // becomes XXXXXXXX0124. It also carries the bank IIN, the amount and the balance the
        // server reports.
        assertEquals("XXXXXXXX0124 607094 500.00 9500.00 9876501234", data.getString("aadhaar") + " " + data.getString("bank")
                + " " + data.getString("amount") + " " + data.getString("balance") + " " + data.getString("customerMobileNo"));
        assertEquals("AEPS CW", intent.getStringExtra("transMode"));
        assertEquals(data.getString("Snd_Trans_No"), intent.getStringExtra("transactionId"));

        // While the receipt is open, tapping another fast-amount cell leaves the amount at 500,
        // because the grids ignore taps after a capture.
        ExampleHost.tapCell(form, R.id.fastWithdrawal, 1);
        assertEquals("500", text(form, R.id.etAmount));
        // Delivering the receipt's result back to AepsHome resets the form, which clears the
        // Aadhaar field.
        shadowOf(home).receiveResult(intent, Activity.RESULT_OK, intent);
        idle(0);
        assertEquals("", text(form, R.id.etAadhaarNo));
    }

    @Test
    public void validationStopsTheCaptureAtTheFirstProblem() throws Exception {
        AepsHome home = startHome();
        View form = fillWithdrawal(home);
        // Each row holds a mobile number, an Aadhaar number, a bank spinner index, an amount and
        // the expected toast. Every row breaks one field of an otherwise valid form, so each
        // asserts that this field's message is the first one reported. The amount rows show bounds
        // of 100 and 10000 appended to their messages.
        Object[][] cases = {
                {"", AADHAAR, 1, "500", home.getString(R.string.enter_customer_mobile)},
                {"5876501234", AADHAAR, 1, "500", home.getString(R.string.valid_customer_mobile)},
                {"98765", AADHAAR, 1, "500", home.getString(R.string.ten_digit_mobile)},
                {"9876501234", "", 1, "500", home.getString(R.string.enter_aadhaar_number)},
                {"9876501234", "134567890124", 1, "500", home.getString(R.string.enter_valid_adhar)},
                {"9876501234", "23456789", 1, "500", home.getString(R.string.twenter_adhar)},
                {"9876501234", "234567890123", 1, "500", home.getString(R.string.enter_valid_adhar)},
                {"9876501234", AADHAAR, 0, "500", home.getString(R.string.select_bank_option)},
                {"9876501234", AADHAAR, 1, "0", home.getString(R.string.enter_valid_amount)},
                {"9876501234", AADHAAR, 1, "20000", home.getString(R.string.enter_less_amount) + " 10000"},
                {"9876501234", AADHAAR, 1, "50", home.getString(R.string.enter_more_amount) + " 100"},
                {"9876501234", AADHAAR, 1, "500", home.getString(R.string.select_device_provider)}};
        for (Object[] c : cases) {
            type(form, R.id.etMobileNo, (String) c[0]);
            type(form, R.id.etAadhaarNo, (String) c[1]);
            ((Spinner) form.findViewById(R.id.spnBank)).setSelection((Integer) c[2]);
            type(form, R.id.etAmount, (String) c[3]);
            form.findViewById(R.id.btnCapture).performClick();
            assertEquals(c[4], toast());
        }
        // Once a device is chosen, the checks reach the two terms boxes. Tapping the customer
        // terms text only shows the terms in a dialog; it does not tick the box.
        ExampleHost.tapCell(form, R.id.deviceTypeList, 1);
        form.findViewById(R.id.tvTncCustomer).performClick();
        assertEquals(home.getString(R.string.aeps_tnc_customer), dialog());
        form.findViewById(R.id.btnCapture).performClick();
        assertEquals(home.getString(R.string.error_aeps_customer_tnc), toast());
        form.findViewById(R.id.cb_tnc_customer).performClick();
        form.findViewById(R.id.btnCapture).performClick();
        assertEquals(home.getString(R.string.error_aeps_agent_tnc), toast());
        // None of the rejected clicks started an INFO request.
        assertNull(shadowOf(home).getNextStartedActivityForResult());

        form.findViewById(R.id.cb_tnc_agent).performClick();
        // With this static flag cleared, 234567890123, which the table rejected as invalid, is
        // accepted and the INFO request starts.
        AepsHome.adhaarVerifyReruired = false;
        type(form, R.id.etAadhaarNo, "234567890123");
        form.findViewById(R.id.btnCapture).performClick();
        assertNotNull(shadowOf(home).getNextStartedActivityForResult());
    }

    @Test
    public void providerPickFillsTheBankListWithItsBanks() throws Exception {
        // The lists are prepared in the background only once the form is on screen.
        List<Runnable> held = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        AepsHome home = Robolectric.buildActivity(AepsHome.class, hostIntent("AepsHome", AepsHome.class)).setup().get();
        View form = page(home, 0);
        // The held tasks run on a separate thread once the page exists. The looper then runs for a
        // second so their posted results reach the form.
        Thread background = new Thread(() -> held.forEach(Runnable::run));
        background.start();
        background.join();
        idle(1000);
        Spinner banks = form.findViewById(R.id.spnBank);
        // Until a provider is picked, the blocker overlay covers the form and the bank spinner is
        // empty.
        assertEquals(View.VISIBLE, form.findViewById(R.id.viewBlocker).getVisibility());
        assertEquals(0, banks.getCount());
        ExampleHost.tapCell(form, R.id.providerBanks, 1);
        assertEquals(View.GONE, form.findViewById(R.id.viewBlocker).getVisibility());
        // Picking the second provider fills the spinner with the "Select Bank" placeholder
        // followed by that provider's banks.
        assertEquals(Arrays.asList("Select Bank", "HDFC Bank", "State Bank of India"), items(banks));
        banks.setSelection(2);
        idle(0);
        ExampleHost.tapCell(form, R.id.providerBanks, 0);
        // Switching provider rebuilds the list but keeps State Bank of India selected, since it is
        // in both lists. Its index moves from 2 to 1.
        assertEquals(Arrays.asList("Select Bank", "State Bank of India", "Punjab National Bank"), items(banks));
        assertEquals("State Bank of India", banks.getSelectedItem());
    }

    @Test
    public void complaintTabOpensTheChosenBanksPage() throws Exception {
        AepsHome home = startHome();
        View tab = page(home, 3);
        SearchableSpinner banks = tab.findViewById(R.id.spinnerBank);
        // The complaint tab's data holds two banks. Typing "punjab" in the search dialog filters
        // them down to one match.
        assertEquals(2, banks.getCount());
        banks.performClick();
        View search = ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView();
        find(search, EditText.class).setText("punjab");
        ListView list = find(search, ListView.class);
        assertEquals(1, list.getCount());
        list.performItemClick(null, 0, 0);
        tab.findViewById(R.id.btnSubmit).performClick();
        // Submit opens the chosen bank's complaint page as a VIEW intent.
        Intent page = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("https://complaints.pnb.example/aeps", page.getDataString());

        // A complaint tab with empty tabData has no banks, so Submit only shows the select-bank
        // toast and opens nothing.
        Intent noBanks = hostIntent("AepsHome", AepsHome.class).putExtra("tabs", "[{\"title\": \"Complaint\", \"tabData\": {}}]");
        AepsHome empty = Robolectric.buildActivity(AepsHome.class, noBanks).setup().get();
        page(empty, 0).findViewById(R.id.btnSubmit).performClick();
        assertEquals(home.getString(R.string.select_bank_option), toast());
        assertNull(shadowOf(empty).getNextStartedActivity());
    }
}
