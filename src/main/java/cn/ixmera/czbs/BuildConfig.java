package cn.ixmera.czbs;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
