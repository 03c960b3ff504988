package com.uc.network.lib;

public final class R {
    public static final class string {
        /**
         *  String resource
         */
        public static final int app_name=0x7f070045;
    }
}
