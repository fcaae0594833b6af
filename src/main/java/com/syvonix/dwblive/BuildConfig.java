package com.syvonix.dwblive;

public final class BuildConfig {
    public final static boolean DEBUG = Boolean.parseBoolean(null);
}
