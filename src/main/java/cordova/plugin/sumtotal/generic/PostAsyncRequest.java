/*
 * Sends a JSON POST on a background thread and hands the response body to an
 * OnServerRequestInterface on the main thread. doInBackground returns the body only for HTTP 200
 * and null for any other status or any exception, and onPostExecute passes that result on when a
 * listener is set.
 */
package cordova.plugin.sumtotal.generic;

import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class PostAsyncRequest extends AsyncTask<String, Void, String> {
    OnServerRequestInterface onServerRequestInterface;
    
    public PostAsyncRequest (OnServerRequestInterface onServerRequestInterface) {
        this.onServerRequestInterface = onServerRequestInterface;
    }
    
    @Override
    protected String doInBackground(String... params) {
        HttpURLConnection urlConnection = null;
        try {
            urlConnection = (HttpURLConnection)new URL(params[0]).openConnection();
            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("Content-Type", "application/json");
            urlConnection.setRequestProperty("HYBRID_CLIENT", "true");
            // 60000 ms applies to connecting and to each read.
            urlConnection.setConnectTimeout(60000);
            urlConnection.setReadTimeout(60000);
            urlConnection.setDoOutput(true);
            OutputStream os = new BufferedOutputStream(urlConnection.getOutputStream());
            // The body is encoded with the platform default charset, which on Android is UTF-8.
            os.write(params[1].getBytes());
            os.flush();
            os.close();
            urlConnection.connect();
            // Only HTTP 200 reads the body; any other status falls through to the null return
            // after the finally block.
            if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                InputStreamReader isw = new InputStreamReader(in);
                BufferedReader reader = new BufferedReader(isw);
                StringBuilder sb = new StringBuilder();
                String line;
                // readLine drops line breaks, so a multi-line body is joined into one line.
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
                in.close();
                isw.close();
                reader.close();
                return sb.toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            // The finally block disconnects on every path, including the early returns.
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return null;
        
    }
    
    @Override
    protected void onPostExecute (String result) {
        super.onPostExecute(result);
        if (this.onServerRequestInterface != null) {
            this.onServerRequestInterface.onCompletion(result);
        }
    }
    
}
