/*
 * Shared Robolectric base for the AEPS tests. Before each test it starts the local AepsServer on a
 * port the system picks and stops it afterwards; it also builds host intents that point the
 * library at that server. Its helpers advance the main looper, read the latest toast or dialog,
 * and post encrypted requests straight to the server. This lets a test record transactions before
 * opening the screens that list them.
 */
package misavia.com.aeps_lib;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import stubs.AepsServer;

import static org.robolectric.Shadows.shadowOf;

/** Runs the stand-in server on a free port for each test; the host's extras come from the example. */
@RunWith(RobolectricTestRunner.class)
public abstract class AepsTestBase {
    /**
     * Aadhaar number used across the tests. The form accepts it, and receipts show it masked to
     * its last four digits, 0124.
     */
    static final String AADHAAR = "234567890124";
    HttpServer server;
    String base;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system choose a free port, and base is built from the port actually
        // bound.
        server = AepsServer.start(0);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // ReceiptTest changes this static field, so every test starts from DOCUMENT.
        AepsServer.shareType = "DOCUMENT";
        // FileProvider keeps its roots across tests, but each test gets its own storage folders.
        ReflectionHelpers.<java.util.Map<?, ?>>getStaticField(androidx.core.content.FileProvider.class, "sCache").clear();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    Intent hostIntent(String activityKey, Class<? extends android.app.Activity> activity) throws Exception {
        return ExampleHost.hostIntent(activityKey, activity, base);
    }

    /** AepsHome from the example's extras, once the first tab's lists are in place. */
    AepsHome startHome() throws Exception {
        AepsHome home = Robolectric.buildActivity(AepsHome.class, hostIntent("AepsHome", AepsHome.class)).setup().get();
        View form = page(home, 0);
        // The fast withdrawal grid gets its adapter only once the lists are ready, so the home is
        // returned only after that. The looper then runs for a second to deliver what was posted.
        ExampleHost.waitFor(() -> ((androidx.recyclerview.widget.RecyclerView) form.findViewById(R.id.fastWithdrawal)).getAdapter() != null);
        idle(1000);
        return home;
    }

    static View page(AepsHome home, int tab) {
        androidx.viewpager.widget.ViewPager pager = home.findViewById(R.id.viewPager);
        // Setting the current item and idling lets the pager attach that tab's fragment before its
        // view is read.
        pager.setCurrentItem(tab);
        idle(0);
        return ((androidx.fragment.app.FragmentPagerAdapter) pager.getAdapter()).getItem(tab).getView();
    }

    static void idle(long millis) {
        // Advances the main looper's clock by the given time and runs the tasks due by then. A
        // value of 0 runs only what is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    static String dialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Null when no dialog has been shown yet.
        return dialog == null ? null : shadowOf(dialog).getMessage().toString();
    }

    /** A request straight to the server, as ServerVerification sends it; returns the decrypted data. */
    JSONObject post(String path, JSONObject body) throws Exception {
        Utility utility = Utility.getInstance();
        JSONObject request = new JSONObject()
                .put("enc_header", utility.encryptHeader("{\"merchantKey\":\"MK-1001\",\"merchantId\":\"M1001\"}", Utility.headerKey))
                .put("enc_parameters", utility.encryptBody(body.put("merchantId", "M1001").toString(), Utility.bodyKey));
        HttpURLConnection connection = (HttpURLConnection) new URL(base + path).openConnection();
        connection.setDoOutput(true);
        connection.getOutputStream().write(request.toString().getBytes(StandardCharsets.UTF_8));
        JSONObject reply = new JSONObject(new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        return new JSONObject(utility.decrypt(reply.getString("data"), Utility.bodyKey));
    }

    /** A transaction recorded by the server; returns its receipt. */
    JSONObject transaction(String mode, String amount) throws Exception {
        // Records a transaction for AADHAAR with a successful PID result (errCode 0). The mode is
        // the tab value, such as CW, MS or AP.
        return post("/aeps/transaction", new JSONObject().put("bc_aadharNo", AADHAAR).put("bank", "607094")
                .put("amount", amount).put("tabvalue", mode).put("user_mobileno", "9876501234")
                .put("pidData", new JSONObject("{\"PidData\":{\"Resp\":{\"errCode\":0}}}"))).getJSONObject("data");
    }
}
