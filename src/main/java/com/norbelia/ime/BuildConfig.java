package com.norbelia.ime;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
