/*
 * Loads native-lib on class initialization; the constructor ignores its activity.
 */
package com.samsung.plus.mobile.hookdetection;

import android.app.Activity;

public class HookDetection {

    public  HookDetection(Activity activity) {

    }


    static {
        System.loadLibrary("native-lib");
    }
}
