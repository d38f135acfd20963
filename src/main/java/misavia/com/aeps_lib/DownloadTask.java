/*
 * Downloads one URL off the main thread and opens the result in a viewer app. onPreExecute shows a
 * non-cancelable progress dialog. doInBackground copies the HTTP body to a file in external
 * storage and returns null on success or an error text. onPostExecute dismisses the dialog and
 * either shows that text or starts ACTION_VIEW on the file; downloadedFile carries the file from
 * the background thread to it.
 */
package misavia.com.aeps_lib;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a URL into external storage under the URL's file name, then opens the file.
 */
public class DownloadTask extends AsyncTask<String, Integer, String> {
    private Context context;
    private ProgressDialog mProgressDialog;
    private File downloadedFile;

    public DownloadTask(Context context) {
        this.context = context;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        mProgressDialog = Utility.getProgressDialog(context);
    }

    @Override
    protected String doInBackground(String... sUrl) {
        // Declared outside the try so finally can close whatever was opened, whichever step fails.
        InputStream input = null;
        OutputStream output = null;
        HttpURLConnection connection = null;
        try {
            URL url = new URL(sUrl[0]);
            connection = (HttpURLConnection) url.openConnection();
            connection.connect();

            // expect HTTP 200 OK, so we don't mistakenly save error report instead of the file
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return "Server returned HTTP " + connection.getResponseCode()
                        + " " + connection.getResponseMessage();
            }

            input = connection.getInputStream();
            // Example: a URL path "/files/report.pdf" saves as report.pdf in the external storage
            // root; an existing file of that name is overwritten.
            String[] arr = url.getPath().split("/");
            downloadedFile = new File(Environment.getExternalStorageDirectory(), arr[arr.length - 1]);
            output = new FileOutputStream(downloadedFile);

            byte data[] = new byte[4096];
            int count;
            while ((count = input.read(data)) != -1) {
                output.write(data, 0, count);
            }
        } catch (Exception e) {
            // Any failure, including a file that cannot be created, becomes its toString text,
            // which the error toast shows.
            return e.toString();
        } finally {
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
    protected void onPostExecute(String result) {
        mProgressDialog.dismiss();
        if (result != null) {
            Toast.makeText(context, "Download error: " + result, Toast.LENGTH_LONG).show();
        } else {
            // The MIME type comes from the extension, so a name without a known extension leaves
            // the type null.
            String extension = MimeTypeMap.getFileExtensionFromUrl(downloadedFile.getName());
            // The authority must match a FileProvider the app declares whose paths cover external
            // storage, or getUriForFile throws IllegalArgumentException; the read grant lets the
            // viewer open the content URI.
            Uri path = FileProvider.getUriForFile(context, "misavia.com.aepslib.lib_provider", downloadedFile);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(path, MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension));
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            context.startActivity(intent);
        }
    }
}
