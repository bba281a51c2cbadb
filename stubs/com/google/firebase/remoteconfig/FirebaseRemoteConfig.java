/*
 * STAND-IN for Firebase Remote Config, which no registry here serves: a small working replacement
 * of the members the app calls. fetch() reads a JSON object of key/values from the address in the
 * system property "remote_config_url" (none set: the fetch fails); activate() makes the fetched
 * values win over the defaults. The last fetch status (Firebase's values: -1 success, 0 no fetch
 * yet, 1 failure) and the activated values are kept in the app's preferences, so they outlast a
 * restart as in Firebase. Tasks are the served play-services-tasks; listeners run on the main thread.
 */
package com.google.firebase.remoteconfig;

import android.app.ActivityThread;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FirebaseRemoteConfig {

    public static final int LAST_FETCH_STATUS_SUCCESS = -1;
    private static final int LAST_FETCH_STATUS_NO_FETCH_YET = 0;
    private static final int LAST_FETCH_STATUS_FAILURE = 1;
    private static FirebaseRemoteConfig instance;
    private final Map<String, Object> defaults = new HashMap<String, Object>();

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) {
            instance = new FirebaseRemoteConfig();
        }
        return instance;
    }

    private static SharedPreferences store() {
        return ActivityThread.currentApplication().getSharedPreferences("remote_config_stand_in", Context.MODE_PRIVATE);
    }

    public Task<Void> setDefaultsAsync(Map<String, Object> defaults) {
        this.defaults.putAll(defaults);
        return Tasks.forResult(null);
    }

    public Task<Void> fetch() {
        final TaskCompletionSource<Void> source = new TaskCompletionSource<Void>();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(System.getProperty("remote_config_url")).openConnection();
                    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        throw new IOException("HTTP " + connection.getResponseCode());
                    }
                    ByteArrayOutputStream body = new ByteArrayOutputStream();
                    try (InputStream in = connection.getInputStream()) {
                        byte[] buffer = new byte[8192];
                        int bytesRead;
                        while ((bytesRead = in.read(buffer)) != -1) {
                            body.write(buffer, 0, bytesRead);
                        }
                    }
                    String values = new JSONObject(body.toString("UTF-8")).toString();
                    store().edit().putString("fetched", values).putInt("status", LAST_FETCH_STATUS_SUCCESS).commit();
                    source.setResult(null);
                } catch (Exception e) {
                    store().edit().putInt("status", LAST_FETCH_STATUS_FAILURE).commit();
                    source.setException(e);
                }
            }
        }).start();
        return source.getTask();
    }

    public Task<Boolean> activate() {
        String fetched = store().getString("fetched", null);
        if (fetched != null) {
            store().edit().putString("active", fetched).remove("fetched").commit();
        }
        return Tasks.forResult(fetched != null);
    }

    public FirebaseRemoteConfigInfo getInfo() {
        final int status = store().getInt("status", LAST_FETCH_STATUS_NO_FETCH_YET);
        return new FirebaseRemoteConfigInfo() {
            @Override
            public int getLastFetchStatus() {
                return status;
            }
        };
    }

    public boolean getBoolean(String key) {
        return Boolean.parseBoolean(getString(key));
    }

    public String getString(String key) {
        try {
            JSONObject active = new JSONObject(store().getString("active", "{}"));
            Object value = active.has(key) ? active.get(key) : defaults.get(key);
            return value == null ? "" : value.toString();
        } catch (JSONException e) {
            return "";
        }
    }
}
