package k.k.zerob.nailzerob;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
