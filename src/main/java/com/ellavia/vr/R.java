package com.ellavia.vr;

public final class R {
    private R() {}
    public static final class drawable { public static int ellavia_icon = 0x7f010000; private drawable() {} }
}
