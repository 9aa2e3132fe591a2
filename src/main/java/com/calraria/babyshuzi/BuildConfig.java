package com.calraria.babyshuzi;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
