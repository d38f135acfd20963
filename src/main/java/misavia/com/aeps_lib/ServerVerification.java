/*
 * Posts one request to the server on a background thread and turns the reply into either a
 * callback or a dialog. The constructor stores the encrypted header and body, the URL and a tag,
 * and it needs a Context that also implements OnFinish. onPreExecute shows a progress dialog, and
 * doInBackground sends a JSON POST and returns the raw reply text or null. onPostExecute dismisses
 * the dialog and decrypts the data field of a successful reply with Utility.bodyKey. It then
 * passes the result with the tag to serverResponse, and other replies are shown to the user in a
 * dialog or message.
 */
package misavia.com.aeps_lib;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class ServerVerification extends AsyncTask<String, Void, String> {
    public Context context;
    private ProgressDialog ringProgressDialog;
    private String reqUrl, header, body, TAG;
    private OnFinish onFinish;

    public ServerVerification(Context ctx, String header, String body, String url, String code) {
        // With no network the constructor returns here, keeping only the context: URL, callback
        // and tag stay null, so the request fails and ends in the "Empty Response!" message.
        this.context = ctx;
        if (!Utility.isNetworkConnected(ctx))
            return;
        this.header = header;
        this.body = body;
        this.reqUrl = url;
        this.TAG = code;
        // The cast throws ClassCastException unless the Context implements OnFinish. The tag comes
        // back unchanged in serverResponse, so one listener can tell several requests apart.
        this.onFinish = (OnFinish) ctx;
        Log.e(TAG, "ServerVerification: " + reqUrl);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        try {
            if (!Utility.isNetworkConnected(context)) {
                return;
            }
            ringProgressDialog = Utility.getProgressDialog(context);
            ringProgressDialog.setMessage("Getting Information...");
            ringProgressDialog.show();
        } catch (Exception ex) {
            ex.printStackTrace();
            AepsHome.showMessage(context, "Some error occurred.");
        }
    }

    @Override
    protected String doInBackground(String... params) {
        HttpURLConnection httpConn = null;
        StringBuilder response = new StringBuilder();
        try {
            URL url = new URL(reqUrl);
            httpConn = (HttpURLConnection) url.openConnection();
            httpConn.setRequestMethod("POST");
            httpConn.setDoOutput(true);
            // Connecting and each read are capped at 30 000 ms. A timeout raises an IOException,
            // and the task returns null.
            httpConn.setConnectTimeout(30 * 1000);
            httpConn.setReadTimeout(30 * 1000);
            httpConn.setRequestProperty("Content-Type", "application/json");
            // Wraps the two already-encrypted strings with the version code and name from
            // BuildConfig, e.g.
            // {"enc_header":h,"enc_parameters":b,"lib_version_code":27,"lib_version_name":"2.7.1"}.
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("enc_header", header);
            jsonObject.put("enc_parameters", body);
            jsonObject.put("lib_version_code", BuildConfig.VERSION_CODE);
            jsonObject.put("lib_version_name", BuildConfig.VERSION_NAME);

            OutputStreamWriter writer = new OutputStreamWriter(
                    httpConn.getOutputStream());
            writer.write(jsonObject.toString()); /// data will be json
            Log.d("request: ", "url:: " + reqUrl);
            Log.d("request: ", "data:: " + jsonObject.toString());
            // The flush pushes the buffered JSON to the connection before getResponseCode sends
            // the request and waits for the status.
            writer.flush();
            int statusCode = httpConn.getResponseCode();

            if (statusCode == HttpURLConnection.HTTP_OK) {
                BufferedReader br = new BufferedReader(
                        new InputStreamReader(httpConn.getInputStream()));
                String inputLine;
                while ((inputLine = br.readLine()) != null) {
                    response.append(inputLine);
                }
            } else {
                // Any status other than 200 yields this plain text. It is not JSON, so
                // onPostExecute shows it in the Error dialog.
                response = new StringBuilder("Failed to connect to server");
            }
            return response.toString();

        } catch (MalformedURLException ex) {
            Log.e("Wrong URL", ex.getMessage(), ex);
            // Every failure returns null, which onPostExecute reports as "Empty Response!".
            return null;
        } catch (IOException ex) {
            Log.e("Connection Issue", ex.getMessage(), ex);
            return null;
        } catch (JSONException e) {
            Log.e("Json Exception", e.getMessage(), e);
            return null;
        } finally {
            if (httpConn != null) {
                httpConn.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(String response) {
        Log.d("response: ", "api:: " + response);
        // Offline, onPreExecute created no dialog.
        if (ringProgressDialog != null)
            ringProgressDialog.dismiss();
        // The cases run as follows. An object with error true shows its message, and error false
        // does nothing. Without error, success true decrypts the data, and success false does
        // nothing. Neither key shows improper_response. Because error is checked first, a reply
        // carrying both keys never reaches the success branch.
        if (response != null && !response.isEmpty()) {
            try {
                JSONObject jsonObj = new JSONObject(response.trim());
                if (jsonObj.has("error")) {
                    if (jsonObj.getBoolean("error")) {
                        String msg = jsonObj.getString("message");
                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
                        alertDialogBuilder.setTitle("Message");
                        alertDialogBuilder
                                .setMessage(msg)
                                .setCancelable(false)
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                });

                        AlertDialog alertDialog = alertDialogBuilder.create();
                        alertDialog.show();
                    }
                } else if (jsonObj.has("success")) {
                    if (jsonObj.getBoolean("success")) {
                        String encData = jsonObj.getString("data");
                        Utility utility = Utility.getInstance();
                        // Only data is encrypted. If it decrypts to empty text, the plain message
                        // field is shown instead.
                        String responseData = utility.decrypt(encData, Utility.bodyKey);
                        if (responseData.length() > 0) {
                            onFinish.serverResponse(TAG, responseData);
                        } else {
                            AepsHome.showMessage(context, jsonObj.getString("message"));
                        }
                    }
                } else
                    AepsHome.showMessage(context, context.getResources().getString(R.string.improper_response));
            } catch (JSONException e) {
                // Reached by non-JSON text, such as the non-200 message, or by a missing or
                // non-boolean value under error, success, data or message. The raw reply is shown
                // as it is.
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
                alertDialogBuilder.setTitle("Error...");
                alertDialogBuilder
                        .setMessage(response)
                        .setCancelable(false)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });

                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
                Log.e("Server Error", "server Exp message: " + e.getMessage());
                Log.e("Server Error", "server Exp response: " + response);
                e.printStackTrace();
            }
        } else {
            AepsHome.showMessage(context, "Empty Response!");
        }
    }

    /**
     * Implemented by the Context given to the constructor. It receives that constructor's code
     * argument as TAG, along with the decrypted reply text, on the main thread.
     */
    public interface OnFinish {
        void serverResponse(String TAG, String srResponse);
    }
}
