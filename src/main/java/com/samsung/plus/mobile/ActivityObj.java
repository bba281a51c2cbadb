package com.samsung.plus.mobile;

/**
 * One activity of the server's JSON array, read by Gson.
 */
public class ActivityObj {

    private String activityPK;
    private String name;
    private String mediaPath;
    private String duration;

    public String getActivityPK() {
        return activityPK;
    }

    public String getName() {
        return name;
    }

    public String getMediaPath() {
        return mediaPath;
    }

    public String getDuration() {
        return duration;
    }
}
