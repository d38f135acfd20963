/*
 * Static helpers used across the library, plus one shared instance for the AES work. encrypt and
 * decrypt use the same transformation and the key's UTF-8 bytes, with Base64 output without line
 * breaks, so decrypt(encrypt(x, k), k) gives x back. The dialog helpers show their dialog at once,
 * and getProgressDialog leaves dismissing to the caller.
 */
package misavia.com.aeps_lib;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.Base64;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Shared helpers: network state, dialogs, the storage permission, the error report e-mail and the
 * AES encryption of request header and body (Base64 text, one key each).
 */
public class Utility {
    /**
     * Each key is 16 UTF-8 bytes, the AES-128 key size; a key of a length AES does not accept
     * makes cipher init fail.
     */
    public static String headerKey = "AepsHeaderKey#16";
    public static String bodyKey = "AepsBodyKey#0016";
    /**
     * ECB with PKCS5 padding uses no IV, so the receiver needs only the key and this
     * transformation.
     */
    private static final String TRANSFORMATION = "AES/ECB/PKCS5Padding";
    private static Utility instance;

    /**
     * Created on first use and reused afterwards.
     */
    public static Utility getInstance() {
        if (instance == null) {
            instance = new Utility();
        }
        return instance;
    }

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network this is null, which counts as not connected.
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    public static ProgressDialog getProgressDialog(Context context) {
        ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.setMessage("Please wait...");
        // Not cancelable, so the caller must dismiss it, as DownloadTask does after the download.
        progressDialog.setCancelable(false);
        progressDialog.show();
        return progressDialog;
    }

    /**
     * Header and body go through the same encryption; the two methods differ only in the key the
     * caller passes.
     */
    public String encryptHeader(String plain, String key) {
        return encrypt(plain, key);
    }

    public String encryptBody(String plain, String key) {
        return encrypt(plain, key);
    }

    private String encrypt(String plain, String key) {
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"));
            // Example: a 20-byte text pads to 32 bytes, which Base64 turns into 44 characters.
            return Base64.encodeToString(cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            // Wrapped as unchecked, so callers that catch only JSONException, such as
            // submitRequest, let it pass.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Returns "" for text that is not cipher text of this key.
     */
    public String decrypt(String cipherText, String key) {
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"));
            return new String(cipher.doFinal(Base64.decode(cipherText, Base64.NO_WRAP)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            // Bad Base64, a wrong key or bad padding all end here, so "" cannot be told apart from
            // an empty plain text.
            return "";
        }
    }

    public static String getCurrentTimeStamp() {
        // Locale.US keeps the digits ASCII; the time is in the device's default time zone, and the
        // first 10 characters are the date.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }

    public static void showMessageDialogue(Context context, String message, String title) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("OK", null)
                .show();
    }

    public static void displayFinishAlert(final Activity activity, String message, final boolean finish) {
        // Not cancelable, so only OK closes it, and when finish is true OK also ends the activity.
        new AlertDialog.Builder(activity)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        if (finish) {
                            activity.finish();
                        }
                    }
                })
                .show();
    }

    /**
     * Asks for the storage permission with request code 123 when it is not granted yet.
     */
    public static boolean checkPermission(Context context) {
        // When the permission is missing the context must be an Activity; the answer reaches its
        // onRequestPermissionsResult with code 123, and false tells the caller to wait for it.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        ActivityCompat.requestPermissions((Activity) context, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 123);
        return false;
    }

    public static void sendReportEmail(Context context, String where, String report) {
        // SENDTO with a bare mailto: URI limits the choice to mail apps; no recipient is filled
        // in.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_SUBJECT, "AEPS error report: " + where);
        intent.putExtra(Intent.EXTRA_TEXT, report);
        context.startActivity(intent);
    }

    /**
     * Date callbacks: start and end dates as text, and a picked day as year, month and day.
     */
    public interface NewSelectedDate {
        void updateStartDate(String date);

        void updateEndDate(String date);

        void updateCounter(int year, int month, int day);
    }
}
