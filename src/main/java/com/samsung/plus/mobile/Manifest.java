/*
 * Holds one custom permission name as a string constant for code elsewhere to reference.
 */
package com.samsung.plus.mobile;

public final class Manifest {
    
    public static final class permission {

        /**
         * Specify a custom permission
         */
        public static final String CONFIG_PERMISSION = "com.mobileiron.CONFIG_PERMISSION";
    }
    
}
