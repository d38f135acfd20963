/*
 * Shows a transaction receipt built from JSON passed in the launching Intent, and lets the user
 * save it as a PDF or share it. onCreate fills a table of titled key/value rows, plus an optional
 * mini-statement grid, inside pdf_view. That view is later drawn to a bitmap both for the PDF page
 * and for screenshot sharing. Sharing first sends an encrypted request through ServerVerification,
 * and serverResponse then picks a text message, SMS, downloaded document or screenshot according
 * to the reply. Actions that need storage permission record permissionId first so
 * onRequestPermissionsResult can replay them, and boolean_save with timeStamp switches the
 * download button from creating a PDF to viewing it.
 */
package misavia.com.aeps_lib;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnFinish so ServerVerification replies arrive in serverResponse; clicks on download,
 * cancel and share all route through the single onClick.
 */
public class ReceiptActivity extends AppCompatActivity implements View.OnClickListener, ServerVerification.OnFinish {
    /**
     * Container drawn to a bitmap for both the PDF page and the shared screenshot, so anything
     * added to it appears in both outputs.
     */
    private LinearLayout pdf_view;
    private Button btn_download, btnShare;
    private ProgressDialog progressDialog;
    /**
     * Suffix of the saved PDF name, set in createPdf from elapsedRealtime; callDownload rebuilds
     * the same path from it to reopen the file.
     */
    private String timeStamp;
    private ImageView partner_img;
    /**
     * Becomes true once a PDF has been written; from then on the download button opens the
     * existing file instead of creating a new one.
     */
    private boolean boolean_save;
    /**
     * Collects a display title to value pair for each row shown in the main table.
     */
    private JSONObject printJsonObj = new JSONObject();
    /**
     * Parsed receipt data, kept after onCreate because both share requests read its aepsmode
     * entry.
     */
    JSONObject reportData;
    /**
     * tabKey selects which title mapping AepsHome.getKeyTitle uses; transactionInfo is a JSON
     * string holding the merchant and agent fields sent with share requests.
     */
    private String tabKey = "", transactionInfo = "";
    /**
     * Document URL from the last DOCUMENT share reply, kept so the download can be restarted after
     * permission is granted.
     */
    private String downloadUrl = "";
    /**
     * Which action waits on storage permission: 1 creates or opens the PDF, 2 downloads and shares
     * a document, 3 shares a screenshot.
     */
    int permissionId = 0;

    /**
     * File fetched by DownloadAndShare; onActivityResult deletes it once the share chooser
     * returns.
     */
    private File downloadedFile;

    /**
     * Draws the view into a new ARGB_8888 bitmap of the given size; callers pass the view's
     * current width and height, and a width or height of 0 makes createBitmap throw.
     */
    public static Bitmap loadBitmapFromView(View v, int width, int height) {
        Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        v.draw(c);
        return b;
    }

    private static final String TAG = "ReceiptActivity";
    /**
     * Recipient number for the messaging, SMS and document shares, used with a 91 prefix where one
     * is added.
     */
    private String customerMobileNo = "";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.aeps_report_pdf);

        ActionBar ac = getSupportActionBar();
        if (ac != null) {
            ac.hide();
        }

        btn_download = findViewById(R.id.btn_download);
        Button btn_cancel = findViewById(R.id.btn_cancel);
        ImageView img_provider = findViewById(R.id.img_provider);
        partner_img = findViewById(R.id.partner_img);
        btn_download.setOnClickListener(this);
        btn_cancel.setOnClickListener(this);
        TextView service_heading = findViewById(R.id.service_heading);

        TableLayout main_view = findViewById(R.id.main_view);
        pdf_view = findViewById(R.id.pdf_view);

        btnShare = findViewById(R.id.btn_share);

        // All receipt content comes from the launching Intent: responseData is the JSON of fields,
        // transMode goes into the heading, and provider_id picks the provider logo.
        Intent i = getIntent();

        String responseData = i.getStringExtra("responseData");
        String trans_mode = i.getStringExtra("transMode");
        String partner_logo = i.getStringExtra("partner_logo");
        tabKey = i.getStringExtra("tabKey");
        transactionInfo = i.getStringExtra("txn_info");
        customerMobileNo = i.getStringExtra("customerMobileNo");

        // AepsHome.showShareButton is a static switch read once here; the click listener below is
        // set either way.
        if (AepsHome.showShareButton)
            btnShare.setVisibility(View.VISIBLE);
        else
            btnShare.setVisibility(View.GONE);

        btnShare.setOnClickListener(this);

        // A missing partner_logo extra throws on isEmpty and is swallowed here, so the screen
        // still opens without a partner logo; a non-empty value is fetched off the main thread.
        try {
            if (!partner_logo.isEmpty()) {
                new LoadPartnerLogo().execute(partner_logo);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


        // provider_id values 1, 7 and 3 each map to a bundled logo; any other value leaves
        // img_provider as the layout defines it.
        String provider_id = i.getStringExtra("provider_id");
        if (provider_id.equals("1")) {
            img_provider.setImageResource(R.drawable.bank_logo);
        } else if (provider_id.equalsIgnoreCase("7")) {
            img_provider.setImageResource(R.drawable.fing_pay_logo);
        } else if (provider_id.equalsIgnoreCase("3")) {
            img_provider.setImageResource(R.drawable.ybllogo);
        }

        service_heading.setText("Customer Copy - " + trans_mode);

        try {
            reportData = new JSONObject(responseData);

            // First pass finds the longest key by character count, so keys amount and bankName
            // give bankName; its measured text width plus 4 pixels then replaces keyLength, which
            // is only logged.
            Iterator<String> keyIterator = reportData.keys();
            int keyLength = 0;
            String longestKey = "";
            while (keyIterator.hasNext()) {
                String key = keyIterator.next();
                if (keyLength < key.length()) {
                    keyLength = key.length();
                    longestKey = key;
                }
            }
            TextView longestKeyView = new TextView(this);
            longestKeyView.setText(longestKey);
            longestKeyView.measure(0, 0);
            keyLength = longestKeyView.getMeasuredWidth() + 4;
            System.out.println(longestKey + " keylenght " + keyLength);

            // Second pass adds one row per key whose value is not blank and for which getKeyTitle
            // returns a non-empty title under the current tabKey; other keys are left off the
            // receipt. Rows follow the JSONObject key order.
            Iterator<String> iter = reportData.keys();
            while (iter.hasNext()) {
                String key = iter.next();
                // A JSONException for one key is caught inside the loop, so only that row is
                // dropped and the rest still appear.
                try {
                    if (!(reportData.getString(key).trim().isEmpty())) {
                        if (null!= AepsHome.getKeyTitle(tabKey, key) && !AepsHome.getKeyTitle(tabKey, key).isEmpty()) {
                            TableRow row = new TableRow(this);

                            TableRow.LayoutParams lp =
                                    new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT);

                            row.setLayoutParams(lp);
                            row.setPadding(15, 5, 10, 5);

                            TextView textViewKey = new TextView(this);
                            textViewKey.setPadding(2, 2, 2, 2);
                            textViewKey.setGravity(Gravity.START);
                            textViewKey.setText(AepsHome.getKeyTitle(tabKey, key));
                            row.addView(textViewKey);

                            TextView colon = new TextView(this);
                            colon.setPadding(2, 2, 2, 2);
                            colon.setGravity(Gravity.START);
                            colon.setText(" : ");
                            row.addView(colon);

                            TextView textViewValue = new TextView(this);
                            textViewValue.setPadding(2, 2, 2, 2);
                            textViewValue.setGravity(Gravity.START);
                            // Only the value column takes layout weight, so it stretches to fill
                            // the row while the title and colon keep their natural widths.
                            textViewValue.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT, 0.3f));
                            textViewValue.setText(reportData.get(key).toString());
                            textViewValue.setTextColor(getResources().getColor(R.color.black));
                            row.addView(textViewValue);

                            // Stores the row under its display title, so two keys that share a
                            // title keep only the later value.
                            printJsonObj.put(AepsHome.getKeyTitle(tabKey, key), reportData.getString(key));


                            // The setTextAppearance form that takes a Context is the one available
                            // below API 23; newer versions use the single-argument form.
                            if(Build.VERSION.SDK_INT<Build.VERSION_CODES.M){
                                textViewKey.setTextAppearance(getApplicationContext(), R.style.PDFText);
                            }else
                                textViewKey.setTextAppearance(R.style.PDFText);

                            main_view.addView(row);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // The mini-statement grid is built only when the response has a non-empty
            // miniStatementData array.
            if (reportData.has("miniStatementData")) {
                JSONArray miniStatementRecordArray = reportData.getJSONArray("miniStatementData");
                if (miniStatementRecordArray.length() > 0) {
                    showMiniStatementTable(miniStatementRecordArray);
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Builds a bordered grid in miniStatementTable: column keys and titles come from the JSON
     * string AepsHome.miniStateTableHeaders, and each record supplies one value per column key.
     * Nothing is drawn when that header string is empty.
     */
    private void showMiniStatementTable(JSONArray miniStatementData) throws Exception {
        if (!AepsHome.miniStateTableHeaders.isEmpty()) {
            JSONObject msHeaders = new JSONObject(AepsHome.miniStateTableHeaders);
            // Keys are copied into a list once so the header row and every data row walk the
            // columns in the same order.
            Iterator<String> iterator = msHeaders.keys();
            ArrayList<String> headerKeys = new ArrayList<>();
            while (iterator.hasNext()) {
                headerKeys.add(iterator.next());
            }

            TableLayout miniStatementTable = findViewById(R.id.miniStatementTable);
            TableRow.LayoutParams lp =
                    new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT);

            TableRow headerRow = new TableRow(this);

            headerRow.setLayoutParams(lp);
            headerRow.setPadding(10, 5, 10, 0);

            for (String key : headerKeys) {
                try {
                    // Columns whose header title is blank get no header cell.
                    if (!(msHeaders.getString(key).trim().isEmpty())) {
                        TextView textViewKey = new TextView(this);
                        textViewKey.setPadding(10, 7, 10, 7);
                        textViewKey.setGravity(Gravity.START);
                        textViewKey.setText(msHeaders.getString(key));
                        textViewKey.setBackgroundResource(R.drawable.table_border);
                        headerRow.addView(textViewKey);

                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
                            textViewKey.setTextAppearance(getApplicationContext(), R.style.PDFText);
                        else
                            textViewKey.setTextAppearance(R.style.PDFText);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }


            miniStatementTable.addView(headerRow);

            // A record that fails to parse or lacks one of the header keys throws out of this
            // loop, which stops all later rows; rows already added stay.
            try {
                for (int i = 0; i < miniStatementData.length(); i++) {

                    // Caps the rows at AepsHome.miniStateRecordNo; with a cap of 5, indexes 0 to 4
                    // are shown and the rest are skipped.
                    if ((i + 1) <= AepsHome.miniStateRecordNo) {
                        JSONObject dataObject = miniStatementData.getJSONObject(i);

                        TableRow dataRow = new TableRow(this);
                        dataRow.setLayoutParams(lp);
                        dataRow.setPadding(10, 0, 10, 0);

                        for (String key : headerKeys) {
                            String value = dataObject.getString(key).trim();
                            TextView textViewData = new TextView(this);
                            textViewData.setPadding(10, 7, 10, 7);
                            textViewData.setGravity(Gravity.START);
                            if(!value.isEmpty()) {
                                // Values longer than 17 characters are cut to their first 18, so a
                                // 20-character narration shows 18 of them; a blank value shows N/A
                                // instead.
                                if(value.length() > 17)
                                    textViewData.setText(value.substring(0, 18));
                                else
                                    textViewData.setText(value);
                            }
                            else
                                textViewData.setText("N/A");

                            textViewData.setBackgroundResource(R.drawable.table_border);
                            dataRow.addView(textViewData);
                        }
                        miniStatementTable.addView(dataRow);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Fetches the partner logo from a URL on a background thread and places it in partner_img on
     * the main thread.
     */
    class LoadPartnerLogo extends AsyncTask<String, Void, Bitmap> {
        private Exception exception;

        /**
         * Only the first URL is used; any failure, such as a bad URL, a network error or an
         * undecodable stream, is stored in exception and yields null.
         */
        protected Bitmap doInBackground(String... urls) {
            try {
                URL url = new URL(urls[0]);
                try (InputStream stream = url.openConnection().getInputStream()) {
                    return BitmapFactory.decodeStream(stream);
                }
            } catch (Exception e) {
                this.exception = e;
                return null;
            }
        }

        /**
         * A null bitmap clears partner_img rather than keeping an earlier image.
         */
        protected void onPostExecute(Bitmap logo) {
            partner_img.setImageBitmap(logo);
        }
    }

    /**
     * Download sets permissionId before calling callDownload so a later permission grant can rerun
     * it; share first asks the user to choose a channel.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_download) {
            permissionId = 1;
            callDownload();
        } else if (id == R.id.btn_cancel) {
            onBackPressed();
        } else if (id == R.id.btn_share) {
            showShareOption();
        }
    }

    @Override
    public void onBackPressed() {
        // Returns RESULT_OK with the launching Intent, so the caller gets back the same extras it
        // sent.
        setResult(RESULT_OK, getIntent());
        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only request code 123 is handled; on a grant, permissionId replays the action that was
        // waiting, while a denial shows a toast and retries nothing.
        if (requestCode == 123) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                switch (permissionId) {
                    case 1:
                        callDownload();
                        break;
                    case 2:
                        new DownloadAndShare(this).execute(downloadUrl);
                        break;
                    case 3:
                        shareImageUri(saveImage());
                        break;
                }
            } else {
                Toast.makeText(ReceiptActivity.this, getResources().getString(R.string.no_storage_permission), Toast.LENGTH_SHORT).show();

            }
        }
    }

    /**
     * Two-stage button: the first permitted run renders pdf_view and writes a PDF, the next
     * permitted run opens that PDF. Nothing happens here when Utility.checkPermission returns
     * false.
     */
    private void callDownload() {
        boolean result = Utility.checkPermission(this);

        if (result) {
            if (boolean_save) {

                // Rebuilds the same path createPdf wrote, from timeStamp; if the file has since
                // been removed the user gets a failure toast.
                File file = new File(Environment.getExternalStorageDirectory().getPath() + "/Receipt" + timeStamp + ".pdf");
                if (file.exists()) {

                    Intent i = new Intent(Intent.ACTION_VIEW);
                    // The file is exposed through the library's FileProvider authority, and read
                    // permission on it is granted to the viewer app.
                    i.setDataAndType(FileProvider.getUriForFile(this, "misavia.com.aepslib.lib_provider", file), "application/pdf");
                    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    try {
                        // startActivity throws ActivityNotFoundException when no app handles
                        // application/pdf; the catch then opens a store listing for a PDF reader.
                        startActivity(i);
                    } catch (ActivityNotFoundException e) {
                        // user does not have a pdf reader installed
                        Intent i1 = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.adobe.reader&hl=en"));
                        startActivity(i1);
                    }
                } else {
                    Toast.makeText(getApplicationContext(), "Failed to open pdf.", Toast.LENGTH_LONG).show();
                }
            } else {

                // The dialog must exist before createPdf runs, because createPdf dismisses it when
                // done.
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage("Please wait");
                progressDialog.show();

                // Uses the on-screen size of pdf_view, so the layout must already be measured when
                // the button is pressed.
                Bitmap bitmap = loadBitmapFromView(pdf_view, pdf_view.getWidth(), pdf_view.getHeight());
                createPdf(bitmap);
            }
        }
    }

    /**
     * Writes one page sized to the screen in pixels, with a white background and the receipt
     * bitmap drawn at its top-left corner; any part of a bitmap larger than the screen falls
     * outside the page.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void createPdf(Bitmap bmp) {

        DisplayMetrics displaymetrics = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

        int height = displaymetrics.heightPixels, width = displaymetrics.widthPixels;

        PdfDocument document = new PdfDocument();
        PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(width, height, 1).create();
        PdfDocument.Page page = document.startPage(pageInfo);
        Canvas canvas = page.getCanvas();
        Paint paint = new Paint();
        paint.setColor(Color.WHITE);
        canvas.drawPaint(paint);
        canvas.drawBitmap(bmp, 0, 0, paint);
        document.finishPage(page);

        // elapsedRealtime gives a per-save suffix, producing a name of the form Receipt plus that
        // number plus .pdf at the root of external storage.
        timeStamp = String.valueOf(SystemClock.elapsedRealtime());
        String targetPdf = Environment.getExternalStorageDirectory().getPath() + "/Receipt" + timeStamp + ".pdf";
        File filePath = new File(targetPdf);
        try (FileOutputStream stream = new FileOutputStream(filePath)) {
            document.writeTo(stream);
            // Only a successful write switches the button to View PDF and sets boolean_save; after
            // an IOException both stay unchanged, so the next click tries to create the file
            // again.
            btn_download.setText("View PDF");
            boolean_save = true;

        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(this, "Something wrong to create PDF ", Toast.LENGTH_LONG).show();
        }

        // Closing the document and dismissing the dialog run whether or not the write succeeded.
        document.close();
        progressDialog.dismiss();
    }

    /**
     * Opens a chooser for apps accepting a shared stream, granting read access on the content URI
     * so the chosen app can open the cached file.
     */
    private void shareImageUri(Uri uri) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setType("image/png");
        startActivity(Intent.createChooser(intent, "Share receipt via."));
    }

    /**
     * Renders pdf_view as a JPEG at quality 90 into the images folder of the app cache, named with
     * the current millis, and returns its FileProvider content URI, or null if writing fails.
     */
    private Uri saveImage() {
        Bitmap image = loadBitmapFromView(pdf_view, pdf_view.getWidth(), pdf_view.getHeight());
        File imagesFolder = new File(getCacheDir(), "images");
        Uri uri = null;
        try {
            // The mkdirs result is not checked; an existing folder is fine, and a folder that
            // could not be made surfaces as an IOException when the stream opens.
            imagesFolder.mkdirs();
            File file = new File(imagesFolder, "receipt_" + System.currentTimeMillis() + ".jpg");
            FileOutputStream stream = new FileOutputStream(file);
            image.compress(Bitmap.CompressFormat.JPEG, 90, stream);
            stream.flush();
            stream.close();
            uri = FileProvider.getUriForFile(this, "misavia.com.aepslib.lib_provider", file);
        } catch (IOException e) {
            Log.d(TAG, "IOException while trying to write file for sharing: " + e.getMessage());
        }
        return uri;
    }

    /**
     * Opens a WhatsApp chat with the customer and the text prefilled: the number gets a 91 prefix
     * and the text is URL-encoded as UTF-8. The intent is pinned to the com.whatsapp package and
     * started only when that app resolves it, so without the app nothing happens.
     */
    private void shareTextContent(String contentText) {
        PackageManager packageManager = getPackageManager();
        Intent i = new Intent(Intent.ACTION_VIEW);

        try {
            String url = "https://api.whatsapp.com/send?phone=" + "91" + customerMobileNo + "&text=" + URLEncoder.encode(contentText, "UTF-8");
            i.setPackage("com.whatsapp");
            i.setData(Uri.parse(url));
            if (i.resolveActivity(packageManager) != null) {
                startActivity(i);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void serverResponse(String Tag, String data) {
        // Dispatches on the tag given when the request was made. Both tags expect a reply holding
        // data.responseType and data.responseAction; a Share_Receipt reply chooses by
        // responseType, while a Share_SMS reply uses responseAction as the message body.
        if (Tag.equalsIgnoreCase("Share_Receipt")) {
            try {
                JSONObject jsonObject = new JSONObject(data);
                JSONObject dataObject = jsonObject.getJSONObject("data");

                String shareType = dataObject.getString("responseType");
                // MESSAGE sends the text through the messaging app, DOCUMENT treats responseAction
                // as a file URL to download and share, SCREENSHOT shares an image of the receipt,
                // and any other type shows error D001.
                if (shareType.equalsIgnoreCase("MESSAGE")) {
                    shareTextContent(dataObject.getString("responseAction"));
                } else if (shareType.equalsIgnoreCase("DOCUMENT")) {
                    // The URL and permissionId are stored before the permission check so
                    // onRequestPermissionsResult can start the download after a grant.
                    downloadUrl = dataObject.getString("responseAction");
                    boolean permissionResult = Utility.checkPermission(this);
                    permissionId = 2;
                    if (permissionResult) {
                        new DownloadAndShare(this).execute(downloadUrl);
                    }
                } else if (shareType.equalsIgnoreCase("SCREENSHOT")) {
                    boolean permissionResult = Utility.checkPermission(this);
                    permissionId = 3;
                    if (permissionResult) {
                        shareImageUri(saveImage());
                    }
                } else {
                    Toast.makeText(ReceiptActivity.this, "Invalid document type. [Error-D001]", Toast.LENGTH_SHORT).show();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (Tag.equalsIgnoreCase("Share_SMS")) {
            try {
                JSONObject jsonObject = new JSONObject(data);
                JSONObject dataObject = jsonObject.getJSONObject("data");

                shareOnSms(dataObject.getString("responseAction"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Opens the SMS app addressed to the customer number with the body prefilled under the
     * sms_body extra; here the number is used as given, without the 91 prefix the other shares
     * add.
     */
    private void shareOnSms(String contentText) {
        Uri uri = Uri.parse("smsto:" + customerMobileNo);
        Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
        intent.putExtra("sms_body", contentText);
        startActivity(intent);
    }

    /**
     * Shows a dialog with an SMS option and an other-channels option; both build the same request
     * from transactionInfo and differ only in share_via and the reply tag.
     */
    private void showShareOption() {
        DisplayMetrics displaymetrics = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        int width = displaymetrics.widthPixels;

        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.share_receipt);
        LinearLayout smsButton = dialog.findViewById(R.id.smsButton);
        LinearLayout otherShare = dialog.findViewById(R.id.otherShare);
        dialog.setCancelable(true);

        smsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // transactionInfo must carry MerchantCode, AgentId, Mobile, merchantService
                    // and merchantKey; if any is missing, the lookup throws and the dialog stays
                    // open. email defaults to an empty string.
                    JSONObject txnInfo = new JSONObject(transactionInfo);
                    JSONObject jsonBody = new JSONObject();
                    jsonBody.put("merchantId", txnInfo.getString("MerchantCode"));
                    jsonBody.put("AgentId", txnInfo.getString("AgentId"));
                    jsonBody.put("Mobile", txnInfo.getString("Mobile"));
                    if (txnInfo.has("email"))
                        jsonBody.put("email", txnInfo.getString("email"));
                    else
                        jsonBody.put("email", "");
                    jsonBody.put("merchantService", txnInfo.getString("merchantService"));
                    jsonBody.put("transactionId", getIntent().getStringExtra("transactionId"));
                    jsonBody.put("share_via", "SMS");
                    jsonBody.put("mode", reportData.get("aepsmode"));

                    JSONObject jsonHeader = new JSONObject();
                    jsonHeader.put("merchantKey", txnInfo.getString("merchantKey"));
                    jsonHeader.put("merchantId", txnInfo.getString("MerchantCode"));
                    jsonHeader.put("Timestamp", Utility.getCurrentTimeStamp());

                    // Header and body are encrypted separately, each with its own key, before
                    // being handed to ServerVerification.
                    Utility utility = Utility.getInstance();
                    String headerData = utility.encryptHeader(jsonHeader.toString(), Utility.headerKey);
                    String bodyData = utility.encryptBody(jsonBody.toString(), Utility.bodyKey);

                    // The Share_SMS tag routes the reply through serverResponse to shareOnSms.
                    new ServerVerification(ReceiptActivity.this, headerData, bodyData, AepsHome.defaultShareUrl, "Share_SMS").execute();
                    dialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        otherShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    JSONObject txnInfo = new JSONObject(transactionInfo);
                    JSONObject jsonBody = new JSONObject();
                    jsonBody.put("merchantId", txnInfo.getString("MerchantCode"));
                    jsonBody.put("AgentId", txnInfo.getString("AgentId"));
                    jsonBody.put("Mobile", txnInfo.getString("Mobile"));
                    if (txnInfo.has("email"))
                        jsonBody.put("email", txnInfo.getString("email"));
                    else
                        jsonBody.put("email", "");
                    jsonBody.put("merchantService", txnInfo.getString("merchantService"));
                    jsonBody.put("transactionId", getIntent().getStringExtra("transactionId"));
                    jsonBody.put("share_via", "OTHER");
                    jsonBody.put("mode", reportData.get("aepsmode"));

                    JSONObject jsonHeader = new JSONObject();
                    jsonHeader.put("merchantKey", txnInfo.getString("merchantKey"));
                    jsonHeader.put("merchantId", txnInfo.getString("MerchantCode"));
                    jsonHeader.put("Timestamp", Utility.getCurrentTimeStamp());

                    Utility utility = Utility.getInstance();
                    String headerData = utility.encryptHeader(jsonHeader.toString(), Utility.headerKey);
                    String bodyData = utility.encryptBody(jsonBody.toString(), Utility.bodyKey);

                    // Tagged Share_Receipt, so serverResponse picks the channel from the reply's
                    // responseType.
                    new ServerVerification(ReceiptActivity.this, headerData,
                            bodyData, AepsHome.defaultShareUrl, "Share_Receipt").execute();
                    dialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        // Dialog width is 90 percent of the screen; a 1080-pixel screen gives 1080 minus 108,
        // which is 972.
        lp.width = width - (width / 10);
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        // The attributes are applied after show so the shown window takes the computed width.
        dialog.show();
        dialog.getWindow().setAttributes(lp);
    }

    /**
     * Downloads a file from a URL into external storage, then offers it through a share chooser.
     * doInBackground returns null on success and an error text otherwise, and onPostExecute either
     * toasts that text or starts the share.
     */
    private class DownloadAndShare extends AsyncTask<String, Integer, String> {

        private Context context;
        private PowerManager.WakeLock mWakeLock;
        private String fileName, extension;
        private ProgressDialog mProgressDialog;

        public DownloadAndShare(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // take CPU lock to prevent CPU from going off if the user
            // presses the power button during download
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
            mWakeLock.acquire();
            // Progress dialog from Utility; onProgressUpdate switches it to determinate once a
            // percentage is known.
            mProgressDialog = Utility.getProgressDialog(context);
        }

        @Override
        protected String doInBackground(String... sUrl) {
            InputStream input = null;
            OutputStream output = null;
            HttpURLConnection connection = null;
            try {
                URL url = new URL(sUrl[0]);
                Log.d("URL", url.toString());
                connection = (HttpURLConnection) url.openConnection();
                connection.connect();

                // expect HTTP 200 OK, so we don't mistakenly save error report
                // instead of the file
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return "Server returned HTTP " + connection.getResponseCode()
                            + " " + connection.getResponseMessage();
                }

                // this will be useful to display download percentage
                // might be -1: server did not report the length
                int fileLength = connection.getContentLength();

                // download the file
                input = connection.getInputStream();

                // The file name comes from the last path segment: receipt.pdf gives extension pdf
                // and a saved name of receipt, the current millis and .pdf. With a.b.pdf only a
                // and pdf are kept, and a name without a dot is used whole as both stem and
                // extension.
                String[] arr = url.toString().split("/");
                String name = arr[arr.length - 1];
                String[] extensionArr = name.split("\\.");
                extension = extensionArr[extensionArr.length - 1];
                fileName = extensionArr[0] + System.currentTimeMillis() + "." + extension;
                output = new FileOutputStream(new File(Environment.getExternalStorageDirectory(), fileName));

                // Copies in 4 KB chunks and checks for cancellation before each write.
                byte data[] = new byte[4096];
                long total = 0;
                int count;
                while ((count = input.read(data)) != -1) {
                    // allow canceling
                    if (isCancelled()) {
                        input.close();
                        return null;
                    }
                    // The percentage is total times 100 over the length, so 2048 of 4096 bytes
                    // gives 50; total is a long, so the product does not overflow int for large
                    // files.
                    total += count;
                    // publishing the progress....
                    if (fileLength > 0) // only if total length is known
                        publishProgress((int) (total * 100 / fileLength));
                    output.write(data, 0, count);
                }
            } catch (Exception e) {
                // Any exception becomes its text, which onPostExecute shows as the download error.
                return e.toString();
            } finally {
                // Streams are closed and the connection is dropped on every exit path, including
                // the early returns above.
                try {
                    if (output != null)
                        output.close();
                    if (input != null)
                        input.close();
                } catch (IOException ignored) {
                }

                if (connection != null)
                    connection.disconnect();
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
            // Each update sets a 0 to 100 range and the current percentage.
            mProgressDialog.setIndeterminate(false);
            mProgressDialog.setMax(100);
            mProgressDialog.setProgress(progress[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            // Releases the wake lock taken in onPreExecute before handling the result.
            mWakeLock.release();
            mProgressDialog.dismiss();
            if (result != null) {
                Toast.makeText(context, "Download error: " + result, Toast.LENGTH_LONG).show();
            } else {
                // Rebuilds the path from the fileName set in doInBackground; the field is shared
                // with onActivityResult, which deletes the file.
                downloadedFile = new File(Environment.getExternalStorageDirectory(), fileName);

                Uri path = FileProvider.getUriForFile(context, "misavia.com.aepslib.lib_provider", downloadedFile);
                if (downloadedFile.exists()) {
                    Intent intentShareFile = new Intent(Intent.ACTION_SEND);
                    intentShareFile.setType("application/pdf");
                    intentShareFile.putExtra(Intent.EXTRA_STREAM, path);
                    // The jid extra names the customer chat as 91 plus the mobile number; apps
                    // that do not read that extra ignore it.
                    intentShareFile.putExtra("jid", "91" + customerMobileNo + "@s.whatsapp.net");
                    intentShareFile.putExtra(Intent.EXTRA_SUBJECT, "");
                    intentShareFile.putExtra(Intent.EXTRA_TEXT, "");

                    // Request code 1 brings control back to onActivityResult when the chooser
                    // closes.
                    startActivityForResult(Intent.createChooser(intentShareFile, "Share File"), 1);
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.e(TAG, "onActivityResult: " + requestCode);
        Log.e(TAG, "onActivityResult: " + resultCode);

        try {
            if (downloadedFile.exists()) {
                downloadedFile.delete();
            }
        } catch (Exception e) {
            Log.d(TAG, "Some error happened?");
        }
    }
}
