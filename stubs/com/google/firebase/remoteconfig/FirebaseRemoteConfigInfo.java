/*
 * STAND-IN for Firebase Remote Config (not served by any registry here): see FirebaseRemoteConfig.
 */
package com.google.firebase.remoteconfig;

public interface FirebaseRemoteConfigInfo {

    /** -1 success, 0 no fetch yet, 1 failure, as in Firebase. */
    int getLastFetchStatus();
}
