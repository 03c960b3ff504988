package com.uc.vadda.parallaxbacklayout;

public final class R {

    public static final class id {
        public static final int pllayout = 0x7f0e0008;
    }
}
