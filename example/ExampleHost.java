/*
 * Drives the library end to end in a JVM test. hostIntent turns one section of the extras file
 * into an Intent, and run starts each screen with it. run then taps through the form with tapCell,
 * answers the RD service requests itself and pumps the main looper through waitFor while
 * background work finishes. The steps in run must keep their order, because each result Intent is
 * taken from the shadow's queue of started activities, which fills only after the previous step.
 * screenshot writes into target/, which has to exist before the test starts.
 */
package misavia.com.aeps_lib;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Iterator;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host app's part, under Robolectric: starts AepsHome with stubs/example-extras.json, runs a
 * cash withdrawal against the stand-in server (the RD service's answers are supplied here, as the
 * device would give them), then opens the report. Screens are saved as PNGs under target/.
 * Run it with run-example.sh, which starts the server first.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExampleHost {

    /** The extras a host passes to one of the library's activities, with the server at baseUrl. */
    public static Intent hostIntent(String activityKey, Class<? extends Activity> activity, String baseUrl) throws Exception {
        String text = new String(Files.readAllBytes(Paths.get("stubs/example-extras.json")), "UTF-8");
        // The default server address is replaced in the raw text before parsing, so every URL in
        // the file follows baseUrl; the section named by activityKey must be a JSON object or
        // getJSONObject throws.
        JSONObject extras = new JSONObject(text.replace("http://127.0.0.1:8089", baseUrl)).getJSONObject(activityKey);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), activity);
        // Booleans and Integer values keep their type, which getBooleanExtra and getIntExtra need;
        // every other value, nested arrays included, goes as its JSON text, which is how AepsHome
        // reads the tabs list back with new JSONArray.
        for (Iterator<String> keys = extras.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object value = extras.get(key);
            if (value instanceof Boolean) intent.putExtra(key, (Boolean) value);
            else if (value instanceof Integer) intent.putExtra(key, (Integer) value);
            else intent.putExtra(key, value.toString());
        }
        return intent;
    }

    /** Runs the main looper until the condition holds (AsyncTasks work on real threads). */
    public static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // At most 200 rounds, each advancing the looper clock by 100 ms and sleeping 20 ms of real
        // time so background threads can post their results; that gives up after 20 s of looper
        // time.
        for (int i = 0; i < 200; i++) {
            if (condition.getAsBoolean()) return;
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            Thread.sleep(20);
        }
        // The latest alert dialog's message goes into the error, since the library reports
        // failures such as a non-READY device through dialogs.
        android.app.AlertDialog dialog = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        throw new AssertionError("timed out; last dialog: " + (dialog == null ? null : shadowOf(dialog).getMessage()));
    }

    static void tapCell(View root, int listId, int position) {
        RecyclerView list = root.findViewById(listId);
        // Robolectric does not lay views out by itself; measuring and laying out in a 1000 by 1000
        // area makes the list bind its holders, and the cell must fall inside that area or
        // findViewHolderForAdapterPosition returns null and the click throws a
        // NullPointerException.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 1000);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    static void screenshot(Activity activity, String file) throws Exception {
        View root = activity.getWindow().getDecorView();
        // The decor view must already be laid out, as setup() does, because a zero width or height
        // makes createBitmap throw; native graphics mode makes draw produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved " + file);
    }

    @Test
    public void run() throws Exception {
        String server = System.getProperty("aeps.server", "http://127.0.0.1:8089");
        AepsHome home = Robolectric.buildActivity(AepsHome.class, hostIntent("AepsHome", AepsHome.class, server)).setup().get();
        // Takes the first fragment the manager holds as the form, so the first tab in the extras
        // file must be one with a tabKey, the kind whose view has these ids.
        final View form = home.getSupportFragmentManager().getFragments().get(0).getView();
        // Waiting for the fast-withdrawal list's adapter, then one more second of looper time,
        // lets the form finish what it posts before the first screenshot.
        waitFor(() -> ((RecyclerView) form.findViewById(R.id.fastWithdrawal)).getAdapter() != null);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        screenshot(home, "target/aeps-home.png");

        tapCell(form, R.id.providerBanks, 0);
        tapCell(form, R.id.lastUsedBankList, 0);
        tapCell(form, R.id.fastWithdrawal, 0);
        tapCell(form, R.id.deviceTypeList, 0);
        ((TextInputLayout) form.findViewById(R.id.etMobileNo)).getEditText().setText("9876501234");
        ((TextInputLayout) form.findViewById(R.id.etAadhaarNo)).getEditText().setText("234567890124");
        form.findViewById(R.id.cb_tnc_customer).performClick();
        form.findViewById(R.id.cb_tnc_agent).performClick();
        form.findViewById(R.id.btnCapture).performClick();

        ShadowActivity shadow = shadowOf(home);
        // The first request for a result is answered with a READY RDService element, which
        // verifyActivityResult needs before it builds the capture request; idling the looper lets
        // that second request be started.
        Intent info = shadow.getNextStartedActivityForResult().intent;
        shadow.receiveResult(info, Activity.RESULT_OK, new Intent().putExtra("RD_SERVICE_INFO", "<RDService status=\"READY\" info=\"example\"/>"));
        shadowOf(Looper.getMainLooper()).idle();
        Intent capture = shadow.getNextStartedActivityForResult().intent;
        // After the capture answer, the next request for a result should be the receipt, which
        // serverResponse starts once the server replies.
        shadow.receiveResult(capture, Activity.RESULT_OK, new Intent().putExtra("PID_DATA", "<PidData><Resp errCode=\"0\" errInfo=\"Capture Success\" fCount=\"1\"/></PidData>"));
        // getNextStartedActivityForResult removes what it returns, so the lambda keeps the first
        // non-null result in a one-element array, which a lambda may write to, unlike a captured
        // local.
        ShadowActivity.IntentForResult[] receipt = new ShadowActivity.IntentForResult[1];
        waitFor(() -> (receipt[0] = shadow.getNextStartedActivityForResult()) != null);
        System.out.println("receipt from the server: " + receipt[0].intent.getStringExtra("responseData"));
        screenshot(Robolectric.buildActivity(ReceiptActivity.class, receipt[0].intent).setup().get(), "target/receipt.png");

        AEPSReport report = Robolectric.buildActivity(AEPSReport.class, hostIntent("AEPSReport", AEPSReport.class, server)).setup().get();
        // getCurrentTimeStamp gives "yyyy-MM-dd HH:mm:ss", so the first 10 characters are today's
        // date; using it for both ends makes the range a single day.
        String today = Utility.getCurrentTimeStamp().substring(0, 10);
        report.updateStartDate(today);
        report.updateEndDate(today);
        report.findViewById(R.id.submitreport).performClick();
        waitFor(() -> ((RecyclerView) report.findViewById(R.id.recycler_view)).getAdapter().getItemCount() > 0);
        screenshot(report, "target/aeps-report.png");
    }
}
