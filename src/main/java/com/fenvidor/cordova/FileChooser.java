/*
 * Cordova plugin with three actions: "open" shows the system file picker and returns metadata for
 * the chosen file, "getLatestPic" returns metadata for the image with the highest MediaStore ID,
 * and "getArrayBuffer" returns the raw bytes of a file at a given path. Before acting, execute
 * checks both storage permissions; if either is missing it requests them under an action-specific
 * code, and onRequestPermissionResult reruns the matching action with the args saved from execute.
 * Each action first sends a kept-alive NO_RESULT so a later success or error can still reach
 * JavaScript. Slow work runs off the calling thread and answers through the callback it captured
 * at start.
 */
package com.fenvidor.cordova;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import cordova.plugin.sumtotal.generic.CustomProgressBar;
import cordova.plugin.sumtotal.sketch.socialsharing.PermissionHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONException;
import org.json.JSONObject;

public class FileChooser extends CordovaPlugin {

    private static final String TAG = "FileChooser";
    private static final String ACTION_OPEN = "open";
    private static final int PICK_FILE_REQUEST = 1;
    /**
     * Shared across calls: execute overwrites it on every invocation, and onActivityResult and
     * onRequestPermissionResult reply through whatever value it holds when they run.
     */
    CallbackContext callback;
    /**
     * Both entries are checked together in execute and requested together, so one denied
     * permission blocks every action.
     */
    private String[] PERMISSIONS = { "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE" };
    /**
     * Sent to JavaScript as the error payload when any requested permission is refused.
     */
    private int PERMISSION_DENIED_ERROR = 20;
    /**
     * Request codes passed to the permission request and compared in onRequestPermissionResult to
     * decide which action to resume.
     */
    protected final int FILE_CHOOSER = 21;
    protected final int GET_LAST_TAKEN_PIC = 22;
    protected final int GET_BYTE_ARRAY = 23;
    /**
     * Kept so a permission callback can replay the action; element 0 is read as the options
     * object.
     */
    private CordovaArgs args;


    @Override
    public boolean execute(String action, CordovaArgs args, CallbackContext callbackContext) throws JSONException {

        callback = callbackContext;
        this.args = args;
        // Each action replies later through the callback, so true is returned straight away, even
        // when only a permission request was made.
        if (action.equals(ACTION_OPEN)) {
            if (PermissionHelper.hasPermission(this, PERMISSIONS[0]) && PermissionHelper.hasPermission(this,PERMISSIONS[1])){
                chooseFileFromFolder(args.getJSONObject(0));
            }else {
                // The action is not run here; it resumes in onRequestPermissionResult with code
                // FILE_CHOOSER once the user answers.
                PermissionHelper.requestPermissions(this, FILE_CHOOSER, PERMISSIONS);
            }
            return true;
        }else if (action.equals("getLatestPic")) {
            if (PermissionHelper.hasPermission(this, PERMISSIONS[0]) && PermissionHelper.hasPermission(this,PERMISSIONS[1])){
                getLastTakenPic();
            } else {
                PermissionHelper.requestPermissions(this, GET_LAST_TAKEN_PIC, PERMISSIONS);
            }
            return true;
        } else if (action.equals("getArrayBuffer")) {
            if (PermissionHelper.hasPermission(this, PERMISSIONS[0]) && PermissionHelper.hasPermission(this,PERMISSIONS[1])){
                getArrayBuffer(args.getJSONObject(0));
            } else {
                PermissionHelper.requestPermissions(this, GET_BYTE_ARRAY, PERMISSIONS);
            }
            return true;
        }


        // False tells Cordova the action name is not handled by this plugin.
        return false;
    }

    private void chooseFileFromFolder(JSONObject args) {
        try {
            // Keeps the JavaScript callback open before chooseFile sends its own kept-alive
            // NO_RESULT and the picker result arrives through onActivityResult.
            PluginResult pluginResult = new PluginResult(PluginResult.Status.NO_RESULT);
            pluginResult.setKeepCallback(true);
            callback.sendPluginResult(pluginResult);
            chooseFile(args,callback);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * This plugin launches an external Activity when the open() method is called. To detect when
     * the Activity is finished, onActivityResult() is called by the Android OS.
     * @param args A JSONObject argument that contains the `mime_type` filter.
     * @param callbackContext The callback id used when calling back into JavaScript.
     */
    public void chooseFile(JSONObject args, CallbackContext callbackContext) {
        PluginResult pluginResult = new PluginResult(PluginResult.Status.NO_RESULT);

        try {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            // A missing or empty "mime_type" falls back to any type; for example
            // {"mime_type":"application/pdf"} limits the picker to PDFs.
            if(args.has("mime_type") && args.getString("mime_type") != null && !args.getString("mime_type").equals("")) {
                intent.setType(args.getString("mime_type"));
            } else {
                intent.setType("*/*");
            }
            // CATEGORY_OPENABLE limits results to URIs that can be opened as streams, and
            // EXTRA_LOCAL_ONLY asks for data already on the device.
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);

            Intent chooser = Intent.createChooser(intent, "Select File");
            // The result comes back to onActivityResult with PICK_FILE_REQUEST, which is how it is
            // told apart from other activity results.
            cordova.startActivityForResult(this, chooser, PICK_FILE_REQUEST);

            pluginResult.setKeepCallback(true); // callback will be called again, from onActivityResult
            callbackContext.sendPluginResult(pluginResult);

        } catch (Exception e) {
            e.printStackTrace();
            // Without the keep flag this NO_RESULT closes the JavaScript callback, so it will get
            // no later answer.
            pluginResult.setKeepCallback(false); // release status callback in JS side
            callbackContext.sendPluginResult(pluginResult);
        }
    }

    /**
     * Get latest taken pic
     */
    private void getLastTakenPic() {

        try{

            PluginResult pluginResult = new PluginResult(PluginResult.Status.NO_RESULT);
            pluginResult.setKeepCallback(true);
            callback.sendPluginResult(pluginResult);

            // The resolver and projection are taken on the calling thread; the query itself runs
            // on Cordova's thread pool so the caller is not blocked.
            final ContentResolver cr = cordova.getActivity().getContentResolver();
            String[] projection = new String[]{MediaStore.Images.Media.DATA};
            // The call's own callback: a later call replaces the shared field before this read ends.
            final CallbackContext callbackContext = callback;
            cordova.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    Cursor cur = null;
                    try {

                        final int version = Build.VERSION.SDK_INT;

                        // API 30 and later take sort and limit as Bundle arguments; older releases
                        // get them as a single sort-order string.
                        if (version >= 30){
                            Bundle queryArgs = new Bundle();
                            // Limit 1 with _ID sorted descending yields only the row with the
                            // highest ID, taken here as the latest picture.
                            queryArgs.putInt( ContentResolver.QUERY_ARG_LIMIT, 1);
                            queryArgs.putStringArray(ContentResolver.QUERY_ARG_SORT_COLUMNS, new String[] { MediaStore.Files.FileColumns._ID });
                            queryArgs.putInt( ContentResolver.QUERY_ARG_SORT_DIRECTION, ContentResolver.QUERY_SORT_DIRECTION_DESCENDING);
                            cur = cr.query(MediaStore.Images.Media.getContentUri("external_primary"),projection, queryArgs, null);
                        }else {
                            // Produces "_id DESC LIMIT 1", which sorts newest-first and caps the
                            // result at one row.
                            String orderBy = MediaStore.Images.Media._ID + " DESC" + " LIMIT 1" ;
                            cur = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                    projection, null,
                                    null, orderBy);
                        }

                        // Only the first row is read; a missing DATA column makes
                        // getColumnIndexOrThrow throw, which lands in the catch below and reports
                        // the message as an error.
                        if (cur.getCount()>0 && cur.moveToFirst()) {
                            String filePath = cur.getString(cur.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
                            File file = new File(filePath);
                            callbackContext.success(getFileObject(file));
                            cur.close();
                        }else {
                            cur.close();
                            callbackContext.error("No records available");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        // The cursor stays null if the query itself threw, so it is closed only
                        // when it was assigned.
                        if (cur != null) {
                            cur.close();
                        }
                        callbackContext.error(e.getMessage());
                    }
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
            // Reached only for failures before the task is queued, such as building the kept-alive
            // result.
            callback.error(e.getMessage());
        }
    }


    private void getArrayBuffer(JSONObject args){
        try {

            PluginResult pluginResult = new PluginResult(PluginResult.Status.NO_RESULT);
            pluginResult.setKeepCallback(true);
            callback.sendPluginResult(pluginResult);

            // The path comes from the "file_path" key of the options object; a missing key or a
            // path that does not exist produces an error string instead of bytes.
            if (args.has("file_path")){
                File  file = new File(args.getString("file_path"));
                if (file.exists()){
                    // The stream is opened on the calling thread, so an open failure is caught by
                    // the outer handler, which only logs it; the worker thread closes the stream
                    // in its finally block.
                    final InputStream is = new FileInputStream(file);
                    // The call's own callback: a later call replaces the shared field before this read ends.
                    final CallbackContext callbackContext = callback;
                    try {
                        cordova.getThreadPool().execute(new Runnable() {
                            @Override
                            public void run() {
                                try {

                                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                    // Reads 8192 bytes at a time and appends them to the in-memory
                                    // buffer; read returns -1 at end of stream, ending the loop. A
                                    // 20000-byte file takes three reads: 8192, 8192 and 3616.
                                    byte[] buffer = new byte[8192];        // 8k at a time
                                    int bytesRead;

                                    while( (bytesRead = is.read(buffer,0,buffer.length)) > 0 )
                                    {
                                        baos.write(buffer, 0, bytesRead);
                                    }

                                    byte[] data = baos.toByteArray();
                                    // The whole file is held in memory and sent as a byte array,
                                    // which Cordova delivers to JavaScript as an ArrayBuffer.
                                    callbackContext.success(data);

                                }catch (Exception e){
                                    e.printStackTrace();
                                    callbackContext.error(e.getMessage());
                                } finally {
                                    try {
                                        is.close();
                                    } catch (IOException ignored) {
                                    }
                                }
                            }
                        });
                    }catch (Exception e){
                        e.printStackTrace();
                        callback.error(e.getMessage());
                    }
                }else {
                    callback.error("File not available");
                }
            }else {
                callback.error("not valid file path");
            }

        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Called when an activity you launched exits, giving you the requestCode you started it
     * with, the resultCode it returned, and any additional data from it. The <var>data</var>
     * returned from the activity processed by ImageFilePath.
     *
     * On success, the result object is JSON with the following fields:
     * {
     *      "path": The absolute path of the resolved file
     *      "name": The file name, without path information
     *      "type": The mime-type guessed from the file extension
     *      "size": The size of the file in bytes
     * }
     *
     * @param requestCode The request code originally supplied to startActivityForResult(),
     *                    allowing you to identify who this result came from.
     * @param resultCode  The integer result code returned by the child activity through its setResult().
     * @param intent      An Intent, which can return result data to the caller (various data can be
     *                    attached to Intent "extras")
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {

        // Results for other request codes, or arriving before any execute call, are ignored.
        if (requestCode == PICK_FILE_REQUEST && callback != null) {

            if (resultCode == Activity.RESULT_OK) {
                Uri uri = intent.getData();

                if (uri == null ) {
                    callback.error("File uri was null");
                } else {
                    try {
                        // resolve the selected file to a local file in the background
                        CopyFileToTempAsync copyFileToTempAsync = new CopyFileToTempAsync(cordova.getActivity(), uri,callback);
                        copyFileToTempAsync.execute();
                    } catch (Exception e){
                        e.printStackTrace();
                    }
                }

            } else if (resultCode ==  Activity.RESULT_CANCELED) {
                //no data present
                PluginResult pluginResult = new PluginResult(PluginResult.Status.NO_RESULT);
                callback.sendPluginResult(pluginResult);
            } else {
                // Any other result code is passed to JavaScript as the error value itself.
                callback.error(resultCode);
            }
        }
    }

    private JSONObject getFileObject(File copiedFile){
        JSONObject object = new JSONObject();
        try {
            object.put("path", copiedFile.getAbsolutePath());
            object.put("name", copiedFile.getName());
            // When no type is known for the extension, getMimeType returns null and JSONObject.put
            // removes the "type" key, so the key may be absent.
            object.put("type",getMimeType(copiedFile.getAbsolutePath()));
            // File.length gives 0 when the file does not exist.
            object.put("size", copiedFile.length());
        } catch (Exception e){
            e.printStackTrace();
        }
        return object;
    }

    private String getMimeType(String url) {
        String type = null;
        // The extension is read from the end of the path; for example
        // "/sdcard/Download/report.pdf" gives "pdf", which maps to "application/pdf".
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        if (extension != null) {
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }
        return type;
    }

    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) throws JSONException
    {
        // A single denied grant fails the whole request and returns before any action is replayed;
        // an empty result array passes this loop and the action is replayed.
        for(int r:grantResults)
        {
            if(r == PackageManager.PERMISSION_DENIED)
            {
                callback.sendPluginResult(new PluginResult(PluginResult.Status.ERROR,PERMISSION_DENIED_ERROR));
                return;
            }
        }
        switch(requestCode)
        {
            case FILE_CHOOSER:
                // args is set by execute before any permission request, so this guard only matters
                // if a permission result arrives before any execute call.
                if (args != null) {
                    chooseFileFromFolder(args.getJSONObject(0));
                }
                break;

            case GET_LAST_TAKEN_PIC:
                if (args != null) {
                    getLastTakenPic();
                }
                break;

            case GET_BYTE_ARRAY:
                if (args != null) {
                    getArrayBuffer(args.getJSONObject(0));
                }
                break;
        }
    }

     /**
      * Inner class so onPostExecute can reuse the outer getFileObject. onPreExecute and
      * onPostExecute run on the UI thread around doInBackground, so the progress indicator is
      * shown before the URI is resolved and hidden before the reply is sent.
      */
     public class CopyFileToTempAsync extends AsyncTask<Void, Void, File> {

        Uri uri;
        CallbackContext callbackContext;
        Context mContext;
        ProgressDialog progressDialog;

        CopyFileToTempAsync(Context context, Uri uri, CallbackContext callbackContext){
            this.uri = uri;
            this.callbackContext = callbackContext;
            this.mContext = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            CustomProgressBar.getInstance().showProgress(mContext);
        }

        @Override
        protected File doInBackground(Void... voids) {
            // The picked content URI is turned into a file path by ImageFilePath.getDriveFilePath
            // off the UI thread, and that path is wrapped as a File.
            String resolvedFilePath = ImageFilePath.getDriveFilePath(uri,mContext);
            return new File(resolvedFilePath);
        }

        @Override
        protected void onPostExecute(File copiedFile) {
            super.onPostExecute(copiedFile);
            CustomProgressBar.getInstance().hideProgress();
            // Replies with path, name, type and size of the resolved file through the callback
            // captured when the picker returned.
            callbackContext.success(getFileObject(copiedFile));
        }
    }


}
