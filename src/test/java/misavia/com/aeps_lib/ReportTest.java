/*
 * Robolectric tests of AEPSReport run against the local server. Transactions recorded through
 * AepsTestBase.transaction are listed after a start date, an end date and a status are chosen, and
 * rows can open a receipt or a complaint letter. The helpers set dates either directly through
 * updateStartDate and updateEndDate or through the date picker dialogs. They then submit and wait
 * until the RecyclerView holds the expected number of rows, since the report is fetched in the
 * background. Other tests cover the end date's dependence on the start date, a picker that
 * outlives recreation, and the dialogs shown for unusable server replies.
 */
package misavia.com.aeps_lib;

import android.Manifest;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.view.View;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ReportTest extends AepsTestBase {
    /**
     * Today as yyyy-MM-dd, taken from the first ten characters of the library's timestamp. The
     * date fields' text is compared with it.
     */
    static final String TODAY = Utility.getCurrentTimeStamp().substring(0, 10);

    AEPSReport start() throws Exception {
        return Robolectric.buildActivity(AEPSReport.class, hostIntent("AEPSReport", AEPSReport.class)).setup().get();
    }

    static RecyclerView rows(AEPSReport report) {
        return report.findViewById(R.id.recycler_view);
    }

    static void submit(AEPSReport report, String from, String to, int count) throws InterruptedException {
        report.updateStartDate(from);
        report.updateEndDate(to);
        report.findViewById(R.id.submitreport).performClick();
        // Waits for the expected row count, because the report reply arrives in the background.
        ExampleHost.waitFor(() -> rows(report).getAdapter().getItemCount() == count);
        idle(0);
    }

    static View row(AEPSReport report, int position, int id) {
        RecyclerView rows = rows(report);
        // Lays the list out with a tall height so rows past the screen get view holders.
        // findViewHolderForAdapterPosition returns null for rows that are not laid out.
        rows.layout(0, 0, rows.getWidth(), 10000);
        return rows.findViewHolderForAdapterPosition(position).itemView.findViewById(id);
    }

    @Test
    public void listsTheTransactionsOfTheChosenDatesAndStatus() throws Exception {
        transaction("CW", "100");
        // The server records this 20000 withdrawal as FAILED, as the status filter below shows.
        // That gives one successful row and one failed row.
        transaction("CW", "20000");
        AEPSReport report = start();
        report.findViewById(R.id.submitreport).performClick();
        assertEquals("Please select start date.", toast());
        report.updateStartDate(TODAY);
        report.findViewById(R.id.submitreport).performClick();
        assertEquals("Please select end date.", toast());

        ((Spinner) report.findViewById(R.id.spinner_status)).setSelection(2);
        submit(report, TODAY, TODAY, 1);
        assertEquals("FAILED", ((TextView) row(report, 0, R.id.trans_status)).getText().toString());
        ((Spinner) report.findViewById(R.id.spinner_status)).setSelection(0);
        submit(report, TODAY, TODAY, 2);

        // A range with no transactions shows the no-record message and hides the list.
        report.updateStartDate("2020-01-01");
        report.updateEndDate("2020-01-02");
        report.findViewById(R.id.submitreport).performClick();
        ExampleHost.waitFor(() -> report.findViewById(R.id.no_record_msg).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, rows(report).getVisibility());
    }

    @Test
    public void aRowOpensItsReceiptUnlessPendingOrOnHold() throws Exception {
        JSONObject txn = transaction("AP", "100");
        AEPSReport report = start();
        submit(report, TODAY, TODAY, 1);
        row(report, 0, R.id.llMain).performClick();
        Intent receipt = shadowOf(report).getNextStartedActivity();
        assertEquals(ReceiptActivity.class.getName(), receipt.getComponent().getClassName());
        // The receipt gets the stored transaction JSON unchanged, together with the tab key AP.
        assertEquals(txn.toString(), new JSONObject(receipt.getStringExtra("responseData")).toString());
        assertEquals("AP", receipt.getStringExtra("tabKey"));
        // AP has no receipt titles: the receipt lists each field under its own key.
        TableLayout table = Robolectric.buildActivity(ReceiptActivity.class, receipt).setup().get().findViewById(R.id.main_view);
        StringBuilder shown = new StringBuilder();
        for (int i = 0; i < table.getChildCount(); i++) {
            TableRow tableRow = (TableRow) table.getChildAt(i);
            // Child 0 holds the field name and child 2 its value; the child between them is
            // skipped.
            shown.append(((TextView) tableRow.getChildAt(0)).getText()).append('=').append(((TextView) tableRow.getChildAt(2)).getText()).append(';');
        }
        assertTrue(shown.toString(), shown.indexOf("Snd_Trans_No=" + txn.getString("Snd_Trans_No") + ";") >= 0
                && shown.indexOf("amount=" + txn.getString("amount") + ";") >= 0);

        // Feeds a report reply directly: one PENDING row and one Hold row, both with the
        // transaction as their response and manual complaints off.
        JSONObject pending = new JSONObject().put("Trans_status", "PENDING").put("response", txn.toString()).put("isManualComplaintAllowed", false);
        JSONObject hold = new JSONObject(pending.toString()).put("Trans_status", "Hold");
        report.serverResponse("TRANSACTION_REPORT", "{\"data\":{\"success\":\"true\",\"data\":[" + pending + "," + hold + "]}}");
        idle(0);
        // A pending row hides its receipt icon, and a tap only shows a toast. For the Hold row,
        // neither the receipt icon nor the row starts anything.
        assertEquals(View.GONE, row(report, 0, R.id.receipt).getVisibility());
        row(report, 0, R.id.llMain).performClick();
        assertEquals("This transaction is in progress, unable to view receipt.", toast());
        row(report, 1, R.id.receipt).performClick();
        row(report, 1, R.id.llMain).performClick();
        assertNull(shadowOf(report).getNextStartedActivity());
    }

    @Test
    public void complaintLetterIsFetchedAndOpened() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        String number = transaction("CW", "20000").getString("Snd_Trans_No");
        AEPSReport report = start();
        submit(report, TODAY, TODAY, 1);
        // The failed withdrawal shows a complaint letter link. Tapping it saves
        // complaint_<number>.pdf to external storage and opens it through the library provider's
        // content URI.
        assertEquals(View.VISIBLE, row(report, 0, R.id.complaintLetter).getVisibility());
        row(report, 0, R.id.complaintLetter).performClick();
        Intent[] opened = new Intent[1];
        ExampleHost.waitFor(() -> (opened[0] = shadowOf(report).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_VIEW, opened[0].getAction());
        assertTrue(opened[0].getDataString().startsWith("content://misavia.com.aepslib.lib_provider/"));
        File letter = new File(Environment.getExternalStorageDirectory(), "complaint_" + number + ".pdf");
        // The bytes are read as ISO-8859-1 so each byte maps to one char, which lets the %PDF
        // header be checked as text.
        assertTrue(new String(Files.readAllBytes(letter.toPath()), "ISO-8859-1").startsWith("%PDF"));
    }

    static void pick(AEPSReport report, int field, Calendar date) {
        idle(1000);
        report.findViewById(field).performClick();
        idle(0);
        choose(date);
    }

    static void choose(Calendar date) {
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Sets the date on the latest picker and confirms it with the positive button, as a user
        // would.
        picker.updateDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
    }

    static String text(AEPSReport report, int field) {
        return ((TextView) report.findViewById(field)).getText().toString();
    }

    @Test
    public void theEndDateFollowsTheStartDate() throws Exception {
        ActivityController<AEPSReport> controller = Robolectric.buildActivity(AEPSReport.class, hostIntent("AEPSReport", AEPSReport.class)).setup();
        AEPSReport report = controller.get();
        idle(1000);
        // The end date cannot be picked before a start date exists.
        report.findViewById(R.id.enddate_click).performClick();
        assertEquals("Please select start date first", toast());

        Calendar start = Calendar.getInstance();
        start.add(Calendar.DAY_OF_MONTH, -10);
        pick(report, R.id.startdate_click, start);
        assertEquals(String.format("%tF", start), text(report, R.id.startdate_click));
        pick(report, R.id.enddate_click, Calendar.getInstance());
        assertEquals(TODAY, text(report, R.id.enddate_click));
        long min = ((DatePickerDialog) ShadowDialog.getLatestDialog()).getDatePicker().getMinDate();
        // The end picker's minimum is the chosen start date. The check allows a minute because
        // both Calendar values carry the current time of day.
        assertTrue(Math.abs(min - start.getTimeInMillis()) < 60_000);

        // Picking a start date again clears the end date, even when it is the same date.
        pick(report, R.id.startdate_click, start);
        assertEquals("", text(report, R.id.enddate_click));

        // A picker left open while the activity is recreated sets the new activity's date.
        idle(1000);
        report.findViewById(R.id.startdate_click).performClick();
        idle(0);
        AEPSReport recreated = controller.recreate().get();
        idle(0);
        choose(Calendar.getInstance());
        assertEquals(TODAY, text(recreated, R.id.startdate_click));
    }

    @Test
    public void serverRepliesWithoutDataShowWhatWentWrong() throws Exception {
        AEPSReport report = start();
        ConnectivityManager connectivity = (ConnectivityManager) report.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With no active network, the request produces no reply and the Empty Response dialog
        // shows.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        report.updateStartDate(TODAY);
        report.updateEndDate(TODAY);
        report.findViewById(R.id.submitreport).performClick();
        ExampleHost.waitFor(() -> "Empty Response!".equals(dialog()));
        shadowOf(connectivity).setActiveNetworkInfo(network);
        // A header and body that are not encrypted make the server answer with its decrypt error,
        // which is shown as a dialog.
        new ServerVerification(report, "not", "encrypted", base + "/aeps/report", "TRANSACTION_REPORT").execute();
        ExampleHost.waitFor(() -> "Invalid request: could not decrypt or parse".equals(dialog()));
        // A path the server does not serve shows the connect failure message.
        new ServerVerification(report, "h", "b", base + "/missing", "TRANSACTION_REPORT").execute();
        ExampleHost.waitFor(() -> "Failed to connect to server".equals(dialog()));
        int closed;
        // Opening and closing a socket yields a port with no listener. Requesting it ends in the
        // Empty Response dialog, not the connect failure shown for the missing path.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        new ServerVerification(report, "h", "b", "http://127.0.0.1:" + closed + "/", "TRANSACTION_REPORT").execute();
        ExampleHost.waitFor(() -> "Empty Response!".equals(dialog()));
    }
}
