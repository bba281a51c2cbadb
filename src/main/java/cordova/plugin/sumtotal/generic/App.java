/*
 * On application start, seeds Firebase Remote Config with force-update defaults and fetches fresh
 * values when the last recorded sync is missing, older than 12 hours, or the last fetch failed. A
 * successful fetch stores the sync time in private shared preferences and then activates the
 * fetched values, so later reads of the force_update keys see them.
 */
package cordova.plugin.sumtotal.generic;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class App extends Application {


    private static final String TAG = App.class.getSimpleName();
    private SharedPreferences sharedpreferences;

    @Override
    public void onCreate() {
        super.onCreate();
        try{
            final FirebaseRemoteConfig firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
            Map<String,Object> remoteConfigDefaults = new HashMap<String, Object>();
            remoteConfigDefaults.put("force_update_required",false);
            remoteConfigDefaults.put("force_update_allow_user_legacy",false);
            remoteConfigDefaults.put("force_update_current_version","1.0.0");
            remoteConfigDefaults.put("force_update_store_url","https://play.google.com/store/apps/details?id="+getApplicationContext().getPackageName()+"&hl=en_IN");
            // These defaults apply until fetched values are activated, so force-update stays off
            // on a fresh install.
            firebaseRemoteConfig.setDefaultsAsync(remoteConfigDefaults);

            sharedpreferences = getSharedPreferences("remote_config_local_cache",
                    Context.MODE_PRIVATE);
            // A value of -1 means no successful sync has been recorded yet.
            long force_update_last_sync = sharedpreferences.getLong("force_update_last_sync",-1);
            
            // When no sync is recorded, the difference is computed against -1, but the -1 check
            // below already triggers the fetch.
            long fetchDiff = new Date().getTime() - force_update_last_sync;

            long fetchDiffSeconds = TimeUnit.MILLISECONDS.toSeconds(fetchDiff);

            // fetch when never synced, last sync older than 12 hours, or last fetch not successful
            if(force_update_last_sync == -1  || fetchDiffSeconds > 43200
                    || firebaseRemoteConfig.getInfo().getLastFetchStatus() != FirebaseRemoteConfig.LAST_FETCH_STATUS_SUCCESS){

                firebaseRemoteConfig.fetch().addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        // Only a successful fetch records the sync time and activates values; a
                        // failed fetch leaves the stored time as it was, so the next start retries
                        // through the fetch-status check.
                        if(task.isSuccessful()){
                            storeForceUpdateSyncedDateTime();
                            Log.d(TAG,"remote config is fetched.");
                            firebaseRemoteConfig.activate();
                        }
                    }
                });
            }

        }
        catch (Exception e){
            e.printStackTrace();
        }

    }


    /**
     * commit writes the timestamp synchronously, before activate is called.
     */
    private void storeForceUpdateSyncedDateTime(){
        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.putLong("force_update_last_sync", new Date().getTime());
        editor.commit();
    }
}
