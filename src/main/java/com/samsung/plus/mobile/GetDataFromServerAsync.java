/*
 * Fetches a JSON list of activities over HTTP on a background thread and renders up to three of
 * them into home-screen widget RemoteViews, or shows an error or no-data message instead.
 * doInBackground takes a URL and a token and returns a ResponseData holding the status code and,
 * on 200, the body; any exception yields null. onPostExecute runs on the main thread, parses the
 * body, toggles slot layouts, fills each slot through updateWidgetData and ends by pushing
 * remoteViews to appWidgetManager. Image loads finish later through CustomAppWidgetTarget, which
 * shares the same RemoteViews and widget ids.
 */
package com.samsung.plus.mobile;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;
import android.widget.RemoteViews;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.json.JSONArray;

public class GetDataFromServerAsync extends AsyncTask<String, Void, ResponseData> {

    private AppWidgetManager appWidgetManager;
    private RemoteViews remoteViews;
    private int[] appWidgetIds;
    private Context mContext;
    private ComponentName componentName;
    private String requestUrl;
    private int mode;

    /**
     * Only mContext is set here, while onPostExecute dereferences remoteViews and
     * appWidgetManager, which this constructor leaves null.
     */
    GetDataFromServerAsync(Context context) {
        mContext = context;
    }

    /**
     * mode picks the no-data message: 1 gives the resume-learning text, and any other value gives
     * the learning-assignments text.
     */
    public GetDataFromServerAsync(Context context, RemoteViews remoteViews, AppWidgetManager appWidgetManager, int[] appWidgetIds, ComponentName componentName, int mode) {
        mContext = context;
        this.appWidgetManager = appWidgetManager;
        this.remoteViews = remoteViews;
        this.appWidgetIds = appWidgetIds;
        this.componentName = componentName;
        this.mode = mode;

    }

    @Override
    protected ResponseData doInBackground(String... params) {
        HttpURLConnection conn = null;
        try {
            ResponseData responseData = new ResponseData();

            // params[0] is the request URL and params[1] the token; fewer than two params throws
            // inside the try and the task returns null.
            URL url = new URL(params[0]);

            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("HYBRID_CLIENT", "true");
            // Falls back to en-us when no langCode preference is stored or it is empty.
            String langCode = Utility.getInstance().getStringFromPreference(mContext, "langCode");
            if (Utility.getInstance().isStringNotEmpty(langCode)) {
                conn.setRequestProperty("lang-code", langCode);
            } else {
                conn.setRequestProperty("lang-code", "en-us");
            }
            conn.setRequestProperty("Pragma", "no-cache");
            // The same token is sent under two header names.
            conn.setRequestProperty("sumtauth-header", params[1]);
            conn.setRequestProperty("ESBToken", params[1]);
            // Bounds the connect phase and each read, at 60 000 ms.
            conn.setConnectTimeout(60 * 1000);
            conn.setReadTimeout(60 * 1000);

            // getResponseCode sends the request, so a network failure throws here and the task
            // yields null rather than a ResponseData.
            int responseCode = conn.getResponseCode();

            responseData.setResponseCode(responseCode);

            // For any non-200 status jsonString stays unset, and onPostExecute picks a message
            // from the code alone.
            if (responseCode == HttpURLConnection.HTTP_OK) {

                InputStream in = new BufferedInputStream(conn.getInputStream());

                InputStreamReader inputStreamReader = new InputStreamReader(in);
                BufferedReader reader = new BufferedReader(inputStreamReader);
                String line = "";
                StringBuilder builder = new StringBuilder();
                // readLine drops line terminators, so the joined body has no newlines, which JSON
                // parsing does not need.
                while ((line = reader.readLine()) != null) {
                    builder.append(line);
                }
                in.close();
                inputStreamReader.close();
                reader.close();
                responseData.setJsonString(builder.toString());
            }
            return responseData;


        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        // Reached only after a caught exception, and onPostExecute shows the generic server error
        // for null.
        return null;
    }


    @Override
    protected void onPostExecute(ResponseData responseData) {
        super.onPostExecute(responseData);
        if (responseData != null) {
            // A 200 with an empty body falls to the else branch and, not being 401 or 403, gets
            // the generic server error.
            if (responseData.getResponseCode() == HttpURLConnection.HTTP_OK && Utility.getInstance().isStringNotEmpty(responseData.getJsonString())) {
                try {
                    // The body is parsed twice: JSONArray gives the element count used for slot
                    // layout and Gson gives the typed list. A body that is not a JSON array throws
                    // and is caught below, so the views keep their prior state before the final
                    // update.
                    JSONArray jsonArray = new JSONArray(responseData.getJsonString());
                    Gson gs = new Gson();
                    Type listType = new TypeToken<List<ActivityObj>>() {
                    }.getType();
                    List<ActivityObj> objectTypeList = gs.fromJson(responseData.getJsonString(), listType);
                    // An empty array shows the no-data message chosen by mode instead of any slot.
                    if (objectTypeList.size() > 0) {

                        // Once data exists, the progress section is hidden and the content shown.
                        remoteViews.setViewVisibility(R.id.widget_top_layout, View.VISIBLE);
                        remoteViews.setViewVisibility(R.id.widget_content_section, View.VISIBLE);
                        remoteViews.setViewVisibility(R.id.widget_progress_display_section, View.GONE);

                        // Slot layout by count: with one item, slots two and three show their
                        // empty shells; with two, slot two shows its layout and slot three its
                        // shell; with three or more, all three layouts show.
                        if (jsonArray.length() <= 2) {
                            if (jsonArray.length() == 1) {
                                remoteViews.setViewVisibility(R.id.widget_top_section, View.VISIBLE);
                                updateActivityViews(R.id.second_activity_layout, R.id.second_activity_empty_shell);
                                updateActivityViews(R.id.third_activity_layout, R.id.third_activity_empty_shell);
                            } else if (jsonArray.length() == 2) {
                                updateActivityViews(R.id.second_activity_empty_shell, R.id.second_activity_layout);
                                updateActivityViews(R.id.third_activity_layout, R.id.third_activity_empty_shell);
                            }
                        } else {
                            updateActivityViews(R.id.second_activity_empty_shell, R.id.second_activity_layout);
                            updateActivityViews(R.id.third_activity_empty_shell, R.id.third_activity_layout);
                        }


                        // Each item fills the slot matching its index. With three or more items
                        // the loop breaks after index 2, so five items fill slots one to three and
                        // the last two are not shown.
                        for (int i = 0; i < objectTypeList.size(); i++) {
                            ActivityObj activityObj = objectTypeList.get(i);
                            if (jsonArray.length() <= 2) {
                                if (jsonArray.length() == 1) {
                                    updateWidgetData(componentName, activityObj, R.id.first_activity_image, R.id.first_activity_name, R.id.first_activity_play, R.id.first_activity_duration);
                                } else if (jsonArray.length() == 2) {
                                    if (i == 0) {
                                        updateWidgetData(componentName, activityObj, R.id.first_activity_image, R.id.first_activity_name, R.id.first_activity_play, R.id.first_activity_duration);
                                    } else if (i == 1) {
                                        updateActivityViews(R.id.second_activity_empty_shell, R.id.second_activity_layout);
                                        updateWidgetData(componentName, activityObj, R.id.second_activity_image, R.id.second_activity_name, R.id.second_activity_play, R.id.second_activity_duration);
                                    }
                                }
                            } else {
                                if (i == 0) {
                                    updateWidgetData(componentName, activityObj, R.id.first_activity_image, R.id.first_activity_name, R.id.first_activity_play, R.id.first_activity_duration);
                                } else if (i == 1) {
                                    updateActivityViews(R.id.second_activity_empty_shell, R.id.second_activity_layout);
                                    updateWidgetData(componentName, activityObj, R.id.second_activity_image, R.id.second_activity_name, R.id.second_activity_play, R.id.second_activity_duration);
                                } else if (i == 2) {
                                    updateActivityViews(R.id.third_activity_empty_shell, R.id.third_activity_layout);
                                    updateWidgetData(componentName, activityObj, R.id.third_activity_image, R.id.third_activity_name, R.id.third_activity_play, R.id.third_activity_duration);
                                    break;
                                }

                            }

                        }

                    } else {
                        // Replaces the content with a message because the list is empty.
                        Utility.getInstance().showWidgetMessage(remoteViews);

                        if (mode == 1) {
                            Utility.getInstance().setTxtForRemoteView(remoteViews, mContext, mContext.getResources().getString(R.string.resume_learning_no_data), "t_resumelearning_widget_no_data");
                        } else {
                            Utility.getInstance().setTxtForRemoteView(remoteViews, mContext, mContext.getResources().getString(R.string.learning_assignments_no_data), "t_learning_assignments_widget_no_data");
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // 401 and 403 get their own messages, and every other failing status gets the
                // generic server error.
                if(responseData.getResponseCode()==HttpURLConnection.HTTP_UNAUTHORIZED) {
                    Utility.getInstance().setTxtForRemoteView(remoteViews, mContext, mContext.getResources().getString(R.string.unauthorized_error), "t_session_expired");
                }
                else if(responseData.getResponseCode()==HttpURLConnection.HTTP_FORBIDDEN){
                    Utility.getInstance().setTxtForRemoteView(remoteViews, mContext, mContext.getResources().getString(R.string.account_deactivated), "t_account_deactivated");
                }else {
                    Utility.getInstance().setTxtForRemoteView(remoteViews, mContext, mContext.getResources().getString(R.string.server_error_msg), "t_server_error_widget");
                }
                Utility.getInstance().showWidgetMessage(remoteViews);
            }
        } else {
            // A null response means doInBackground hit an exception, so no status code is
            // available.
            Utility.getInstance().showWidgetMessage(remoteViews);
            Utility.getInstance().setTxtForRemoteView(remoteViews, mContext, mContext.getResources().getString(R.string.server_error_msg), "t_server_error_widget");
        }
        // Reached after every branch above, including a caught parse error, so the widget always
        // receives the current remoteViews, while images arrive later through their own updates.
        appWidgetManager.updateAppWidget(appWidgetIds, remoteViews);
    }

    /**
     * Hides the first view and shows the second; callers swap the argument order to choose whether
     * a slot shows its layout or its empty shell.
     */
    private void updateActivityViews(int emptyShellId, int activityLayoutid) {
        remoteViews.setViewVisibility(emptyShellId, View.GONE);
        remoteViews.setViewVisibility(activityLayoutid, View.VISIBLE);
    }

    private void updateWidgetData(ComponentName comp, ActivityObj activityObj, int imageId, int nameId, int playId, int durationId) {
        // Glide loads the image asynchronously into a CustomAppWidgetTarget bound to imageId. A
        // blank media path starts no load, so the slot keeps whatever image it already had.
        if (Utility.getInstance().isStringNotEmpty(activityObj.getMediaPath())) {
            String imagePath = Utility.getInstance().getImagePath(activityObj.getMediaPath(), mContext);
            Glide.with(mContext.getApplicationContext())
                    .asBitmap()
                    .load(imagePath)
                    .apply(RequestOptions.bitmapTransform(new RoundedCorners(4)))
                    .into(new CustomAppWidgetTarget(mContext, imageId, remoteViews, comp, appWidgetManager, appWidgetIds));

        }
        // A blank name leaves the previous text in place, while a blank duration hides the
        // duration view.
        if (Utility.getInstance().isStringNotEmpty(activityObj.getName())) {
            remoteViews.setTextViewText(nameId, activityObj.getName());
        }
        if (Utility.getInstance().isStringNotEmpty(activityObj.getDuration())) {
            remoteViews.setViewVisibility(durationId, View.VISIBLE);
            remoteViews.setTextViewText(durationId, activityObj.getDuration());
        } else {
            remoteViews.setViewVisibility(durationId, View.GONE);
        }
        // Tapping the play view opens this deep link, which carries the activity's primary key as
        // ActivityId.
        String deepUri = "sumtotalmobileapp://?isFromNativeWidgets=true&deeplinkToActDetails=true&ActivityId=" + activityObj.getActivityPK();
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(deepUri));
        // All slots share request code 0, but intents with different data URIs count as distinct
        // PendingIntents, so each slot keeps its own ActivityId. FLAG_IMMUTABLE keeps the intent
        // from being altered by whoever fires it.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(
                mContext,
                0,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        remoteViews.setOnClickPendingIntent(playId, resultPendingIntent);


    }

}
