package com.uc.tudoo.vlog;

public final class R {
    
    /**
     * <p>This class contains all of the string values used in the application
     */
    public static final class string {
        /** Application name. */
        public static final int app_name=2131165253;
    }
}
