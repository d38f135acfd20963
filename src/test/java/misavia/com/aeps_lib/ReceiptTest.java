/*
 * Robolectric tests of ReceiptActivity, each built from the intent AepsHome starts when handed a
 * transaction reply. A transaction is first recorded on the server through
 * AepsTestBase.transaction, and its receipt JSON is passed to AepsHome.serverResponse. The intent
 * that follows launches the receipt. The tests then check the rows shown, PDF download under the
 * storage permission, and sharing by SMS, message or file, depending on the share type the server
 * is set to give. Native graphics mode and the ShadowPdfDocument shadow let the PDF and screenshot
 * files be drawn during the test.
 */
package misavia.com.aeps_lib;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import stubs.AepsServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ShadowPdfDocument.class)
public class ReceiptTest extends AepsTestBase {

    /** The receipt that AepsHome opens for a reply of the server. */
    static ReceiptActivity open(AepsHome home, JSONObject receipt) throws Exception {
        home.serverResponse("AEPS_TRANSACTION", new JSONObject().put("data", receipt).toString());
        Intent intent = shadowOf(home).getNextStartedActivityForResult().intent;
        // Clearing the queue lets a later open call on the same AepsHome read only the next
        // receipt intent.
        shadowOf(home).clearNextStartedActivities();
        return Robolectric.buildActivity(ReceiptActivity.class, intent).setup().get();
    }

    static Intent started(ReceiptActivity receipt) throws InterruptedException {
        Intent[] next = new Intent[1];
        // Polls, because the activity may be started only after background work finishes.
        ExampleHost.waitFor(() -> (next[0] = shadowOf(receipt).getNextStartedActivity()) != null);
        return next[0];
    }

    static Intent shared(ReceiptActivity receipt, int option) throws InterruptedException {
        receipt.findViewById(R.id.btn_share).performClick();
        // The share button opens a dialog of options, and option is the id of the button pressed
        // in it.
        ShadowDialog.getLatestDialog().findViewById(option).performClick();
        return started(receipt);
    }

    @Test
    public void showsTitledRowsAndTheMiniStatementUpToItsLimit() throws Exception {
        AepsHome home = startHome();
        transaction("CW", "100");
        transaction("CW", "200");
        // Two withdrawals are recorded first so the mini statement has entries to list.
        ReceiptActivity receipt = open(home, transaction("MS", ""));
        TableLayout rows = receipt.findViewById(R.id.main_view);
        StringBuilder shown = new StringBuilder();
        for (int i = 0; i < rows.getChildCount(); i++) {
            shown.append(((TextView) ((TableRow) rows.getChildAt(i)).getChildAt(0)).getText()).append(';');
        }
        assertEquals("Transaction No;Date;Mobile;Aadhaar No;Bank IIN;Balance;Status;", shown.toString());
        // One header row plus three entries. With the static record limit set to 2 below, the next
        // statement shows one header and two entries.
        assertEquals(1 + 3, ((TableLayout) receipt.findViewById(R.id.miniStatementTable)).getChildCount());
        assertEquals(View.VISIBLE, receipt.findViewById(R.id.btn_share).getVisibility());
        ImageView logo = receipt.findViewById(R.id.partner_img);
        // The partner logo loads asynchronously, so the test waits for a drawable.
        ExampleHost.waitFor(() -> logo.getDrawable() != null);

        // These static AepsHome settings are read when the next receipt opens. They limit the mini
        // statement and hide the share button.
        AepsHome.miniStateRecordNo = 2;
        AepsHome.showShareButton = false;
        receipt = open(home, transaction("MS", ""));
        assertEquals(1 + 2, ((TableLayout) receipt.findViewById(R.id.miniStatementTable)).getChildCount());
        assertEquals(View.GONE, receipt.findViewById(R.id.btn_share).getVisibility());
    }

    @Test
    public void downloadWritesThePdfOnceAllowedThenOpensIt() throws Exception {
        ReceiptActivity receipt = open(startHome(), transaction("CW", "100"));
        Button download = receipt.findViewById(R.id.btn_download);
        download.performClick();
        // Without the permission, the first click only requests it with code 123. Nothing is
        // written, and the label stays Download PDF.
        assertEquals(123, shadowOf(receipt).getLastRequestedPermission().requestCode);
        assertEquals("Download PDF", download.getText().toString());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Delivering the granted result writes one Receipt*.pdf to external storage and relabels
        // the button View PDF. A second click then opens that file as application/pdf.
        receipt.onRequestPermissionsResult(123, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("View PDF", download.getText().toString());
        File[] pdfs = Environment.getExternalStorageDirectory().listFiles((dir, name) -> name.startsWith("Receipt") && name.endsWith(".pdf"));
        assertEquals(1, pdfs.length);
        assertTrue(pdfs[0].length() > 1000);

        download.performClick();
        Intent view = shadowOf(receipt).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
    }

    @Test
    public void shareTakesTheWayTheServerAnswers() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        JSONObject txn = transaction("CW", "100");
        ReceiptActivity receipt = open(startHome(), txn);

        Intent sms = shared(receipt, R.id.smsButton);
        // The SMS goes to the customer's mobile through an smsto URI, and its body includes the
        // transaction number.
        assertEquals("smsto:9876501234", sms.getDataString());
        assertTrue(sms.getStringExtra("sms_body").contains(txn.getString("Snd_Trans_No")));

        // Registers an activity in the com.whatsapp package that answers https VIEW intents, so
        // the message share has something to resolve to.
        ComponentName whatsapp = new ComponentName("com.whatsapp", "com.whatsapp.Send");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("https");
        shadowOf(receipt.getPackageManager()).addActivityIfNotPresent(whatsapp);
        shadowOf(receipt.getPackageManager()).addIntentFilterForActivity(whatsapp, filter);
        AepsServer.shareType = "MESSAGE";
        Uri message = shared(receipt, R.id.otherShare).getData();
        // The phone parameter prefixes 91 to the ten-digit mobile, so 9876501234 becomes
        // 919876501234.
        assertEquals("919876501234", message.getQueryParameter("phone"));
        assertTrue(message.getQueryParameter("text").contains(txn.getString("Snd_Trans_No")));

        AepsServer.shareType = "DOCUMENT";
        // DOCUMENT and SCREENSHOT both start a chooser whose wrapped intent carries the file as a
        // stream: a PDF, or a PNG whose URI contains "receipt_".
        Intent document = shared(receipt, R.id.otherShare).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/pdf", document.getType());
        assertTrue(document.getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith(".pdf"));

        AepsServer.shareType = "SCREENSHOT";
        Intent screenshot = shared(receipt, R.id.otherShare).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/png", screenshot.getType());
        assertTrue(screenshot.getParcelableExtra(Intent.EXTRA_STREAM).toString().contains("receipt_"));
    }
}
