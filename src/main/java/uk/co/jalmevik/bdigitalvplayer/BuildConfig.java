package uk.co.jalmevik.bdigitalvplayer;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
