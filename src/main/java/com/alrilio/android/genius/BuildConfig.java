package com.alrilio.android.genius;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
