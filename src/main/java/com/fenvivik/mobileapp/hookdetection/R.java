package com.fenvivik.mobileapp.hookdetection;

public final class R {
    private R() {
    }
}
