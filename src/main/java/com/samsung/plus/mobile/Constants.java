/*
 * Holds one string constant, a shared-preferences name.
 */
package com.samsung.plus.mobile;

public class Constants {

    public static final String USER_PREFERENCES = "user_shared_preferences";
}
