package com.allanix.allanix;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
