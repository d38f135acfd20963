/*
 * Hosts the library's tabs and runs the biometric transaction. onCreate copies host extras into
 * static settings and builds one fragment per tab. Callers then use checkBiometricProvider for the
 * RD device-information request and verifyActivityResult to turn its READY answer into the capture
 * request. updatePidJson keeps the captured PID data, and submitRequest encrypts and posts it. The
 * reply arrives in serverResponse, which opens the receipt from the current tab; deviceType and
 * requestCode are shared between these calls, so they must run in that order on one instance.
 */
package misavia.com.aeps_lib;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.XML;

/**
 * The library's start: shows one tab per entry of the host's "tabs" extra, runs the biometric
 * capture through the RD service app named by device_type and posts the transaction.
 */
public class AepsHome extends AppCompatActivity implements ServerVerification.OnFinish {
    /**
     * Intent actions of the RD service app; the target app is chosen by setPackage with the device
     * type, so the device type must be that app's package name.
     */
    private static final String RD_INFO = "in.gov.uidai.rdservice.fp.INFO";
    private static final String RD_CAPTURE = "in.gov.uidai.rdservice.fp.CAPTURE";
    /**
     * Host extras copied unchanged into the arguments of each payment tab; complaint tabs get only
     * their tabData.
     */
    private static final String[] FRAGMENT_EXTRAS = {"jsonBankList", "device_type", "txn_settle_type", "jsonBiometricProviders", "noteMessage"};

    /**
     * Static, so other classes read them directly, and every new AepsHome overwrites them in
     * onCreate; the values are those of the last created instance.
     */
    public static boolean showShareButton, adhaarVerifyReruired;
    public static String miniStateTableHeaders = "", defaultShareUrl;
    public static int miniStateRecordNo;
    /**
     * Per-mode titles for receipt keys, read by getKeyTitle; an empty object when the host gives
     * none.
     */
    private static JSONObject receiptTitles = new JSONObject();

    /**
     * Parallel lists: entry i of fragments and of titles belong to the same tab, and the pager
     * adapter reads both by position.
     */
    private final ArrayList<Fragment> fragments = new ArrayList<>();
    private final ArrayList<String> titles = new ArrayList<>();
    private ViewPager viewPager;
    private String transactionInfo, aepsUrl, partnerLogo, deviceType;
    private JSONObject pidJson;
    /**
     * Request code of the last built RD request: 1100 after checkBiometricProvider, 1200 after
     * verifyActivityResult, 0 before either.
     */
    private int requestCode;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.aeps_home);
        Intent intent = getIntent();
        transactionInfo = intent.getStringExtra("txn_info");
        aepsUrl = intent.getStringExtra("aeps_url");
        partnerLogo = intent.getStringExtra("partner_logo");
        showShareButton = intent.getBooleanExtra("showShareButton", false);
        adhaarVerifyReruired = intent.getBooleanExtra("adhaarVerifyReruired", false);
        miniStateTableHeaders = intent.hasExtra("miniStateTableHeaders") ? intent.getStringExtra("miniStateTableHeaders") : "";
        miniStateRecordNo = intent.getIntExtra("miniStateRecordNo", 0);
        defaultShareUrl = intent.getStringExtra("defaultShareUrl");
        try {
            receiptTitles = new JSONObject(intent.hasExtra("receiptTitles") ? intent.getStringExtra("receiptTitles") : "{}");
            // tabs must be JSON array text; each entry needs a tabData object and a title, and a
            // tabData with a tabKey makes a payment tab while any other makes a complaint tab.
            JSONArray tabs = new JSONArray(intent.getStringExtra("tabs"));
            for (int i = 0; i < tabs.length(); i++) {
                JSONObject tabData = tabs.getJSONObject(i).getJSONObject("tabData");
                Bundle args = new Bundle();
                args.putString("tabData", tabData.toString());
                Fragment fragment;
                if (tabData.has("tabKey")) {
                    fragment = new AepsUiFragment();
                    for (String key : FRAGMENT_EXTRAS) {
                        args.putString(key, intent.getStringExtra(key));
                    }
                } else {
                    fragment = new ComplaintBankFragment();
                }
                fragment.setArguments(args);
                fragments.add(fragment);
                titles.add(tabs.getJSONObject(i).getString("title"));
            }
        } catch (JSONException e) {
            // Tabs parsed before the failing entry stay in the lists and are still shown, so a bad
            // entry cuts the tab list short instead of emptying it.
            e.printStackTrace();
            showMessage(this, "Invalid tab data: " + e.getMessage());
        }

        viewPager = findViewById(R.id.viewPager);
        // getItem hands back the instances built above, so each tab keeps the arguments set here;
        // only the current page is resumed.
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @NonNull
            @Override
            public Fragment getItem(int position) {
                return fragments.get(position);
            }

            @Override
            public int getCount() {
                return fragments.size();
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return titles.get(position);
            }
        });
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            // Each fragment is cast to FragmentInterface, so both fragment types must implement it
            // or selecting their tab throws ClassCastException.
            @Override
            public void onPageSelected(int position) {
                ((FragmentInterface) fragments.get(position)).fragmentBecameVisible();
            }
        });
        ((TabLayout) findViewById(R.id.tabLayout)).setupWithViewPager(viewPager);
    }

    public static void showMessage(Context context, String message) {
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton("OK", null)
                .show();
    }

    /**
     * The receipt title of a response key for this mode, or null when the key is not shown;
     * a mode that the host gave no titles for shows each key under its own name.
     */
    public static String getKeyTitle(String tabKey, String key) {
        // Example: with receiptTitles {"CW":{"amount":"Amount"}}, ("CW","amount") gives "Amount",
        // ("CW","rrn") gives null and ("BE","rrn") gives "rrn".
        JSONObject titles = receiptTitles.optJSONObject(tabKey);
        return titles == null ? key : titles.optString(key, null);
    }

    public int getRequestCode() {
        return requestCode;
    }

    /**
     * The RD service's device information request; its result comes back with request code 1100.
     */
    public Intent checkBiometricProvider(String deviceType, String biometricFormat) {
        // Kept for verifyActivityResult, whose capture request must go to the same RD app.
        this.deviceType = deviceType;
        requestCode = 1100;
        Intent intent = new Intent(RD_INFO);
        intent.setPackage(deviceType);
        return intent;
    }

    /**
     * Turns a READY device information result into the capture request (request code 1200).
     */
    public Intent verifyActivityResult(int requestCode, Intent data, String biometricFormat) {
        String status = "Biometric device not found";
        try {
            // Any failure here, from a null data Intent to XML without an RDService status, leaves
            // the default text, so the dialog reports that no device was found.
            status = XML.toJSONObject(data.getStringExtra("RD_SERVICE_INFO")).getJSONObject("RDService").getString("status");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The comparison ignores case; for any other status the caller gets null and has no
        // request to start.
        if (!"READY".equalsIgnoreCase(status)) {
            showMessage(this, "Biometric device status: " + status);
            return null;
        }
        // The field is set, not the parameter of the same name.
        this.requestCode = 1200;
        Intent intent = new Intent(RD_CAPTURE);
        intent.setPackage(deviceType);
        // One fingerprint, with fType taken from biometricFormat or "0" when none is given; all
        // other options are fixed.
        intent.putExtra("PID_OPTIONS", "<PidOptions ver=\"1.0\"><Opts fCount=\"1\" fType=\"" + (biometricFormat == null ? "0" : biometricFormat)
                + "\" iCount=\"0\" pCount=\"0\" format=\"0\" pidVer=\"2.0\" timeout=\"10000\" posh=\"UNKNOWN\" env=\"P\" /></PidOptions>");
        return intent;
    }

    /**
     * Must be called with the capture result before submitRequest, which puts this object into the
     * body as pidData.
     */
    public void updatePidJson(JSONObject pidJson) {
        this.pidJson = pidJson;
    }

    /**
     * txn_info must hold MerchantCode, AgentId, Mobile, merchantService and merchantKey; a missing
     * one throws JSONException, shows a dialog and sends nothing, while a missing email becomes
     * "". The caller's body object is changed in place.
     */
    public void submitRequest(JSONObject body) {
        try {
            JSONObject txnInfo = new JSONObject(transactionInfo);
            body.put("merchantId", txnInfo.getString("MerchantCode"));
            body.put("AgentId", txnInfo.getString("AgentId"));
            body.put("Mobile", txnInfo.getString("Mobile"));
            body.put("email", txnInfo.optString("email"));
            body.put("merchantService", txnInfo.getString("merchantService"));
            body.put("pidData", pidJson);

            JSONObject jsonHeader = new JSONObject();
            jsonHeader.put("merchantKey", txnInfo.getString("merchantKey"));
            jsonHeader.put("merchantId", txnInfo.getString("MerchantCode"));
            // The timestamp goes only into the header; header and body are encrypted separately,
            // the header with headerKey and the body with bodyKey.
            jsonHeader.put("Timestamp", Utility.getCurrentTimeStamp());

            Utility utility = Utility.getInstance();
            String headerData = utility.encryptHeader(jsonHeader.toString(), Utility.headerKey);
            String bodyData = utility.encryptBody(body.toString(), Utility.bodyKey);
            // This activity is passed as the ServerVerification.OnFinish receiver, whose
            // serverResponse below handles the reply.
            new ServerVerification(this, headerData, bodyData, aepsUrl, "AEPS_TRANSACTION").execute();
        } catch (JSONException e) {
            e.printStackTrace();
            showMessage(this, "Error occurred while sending the transaction!");
        }
    }

    /**
     * Opens the receipt from the tab that submitted; its closing resets that tab's form.
     */
    @Override
    public void serverResponse(String TAG, String srResponse) {
        try {
            // The reply needs a data object with provider_id, aepsmode and Snd_Trans_No; a missing
            // customerMobileNo becomes "".
            JSONObject response = new JSONObject(srResponse).getJSONObject("data");
            JSONObject txnInfo = new JSONObject(transactionInfo);
            Intent intent = new Intent(this, ReceiptActivity.class);
            intent.putExtra("responseData", response.toString());
            intent.putExtra("provider_id", response.getString("provider_id"));
            intent.putExtra("partner_logo", partnerLogo);
            // Example: aepsmode "CW" gives transMode "AEPS CW" and tabKey "CW", the same mode key
            // that getKeyTitle takes.
            intent.putExtra("transMode", "AEPS " + response.getString("aepsmode"));
            intent.putExtra("tabKey", response.getString("aepsmode"));
            intent.putExtra("merchantKey", txnInfo.getString("merchantKey"));
            intent.putExtra("merchantId", txnInfo.getString("MerchantCode"));
            intent.putExtra("txn_info", transactionInfo);
            intent.putExtra("transactionId", response.getString("Snd_Trans_No"));
            intent.putExtra("customerMobileNo", response.optString("customerMobileNo"));
            // Started from the current tab's fragment, so that fragment gets the receipt's result
            // under request code 1000.
            fragments.get(viewPager.getCurrentItem()).startActivityForResult(intent, 1000);
        } catch (JSONException e) {
            e.printStackTrace();
            showMessage(this, "Unknown error occurred!");
        }
    }

    /**
     * Called on the fragment at the position the pager has just selected.
     */
    public interface FragmentInterface {
        void fragmentBecameVisible();
    }
}
