package io.renbeza.client.meta.logging;

/**
 * Every field is a compile-time constant inlined into callers, so changing one needs those callers
 * recompiled.
 */
public final class LoggingBuildInfo {
    public static final String BUILD_TYPE = "release"; // lintok
    public static final String LIBRARY_PACKAGE_NAME = "io.renbeza.common.logging"; // lintok
    /**
     * General debug flag
     */
    public static final boolean DEBUG = false; // lintok
    public static final long BUILD_TIME = 1749812180226L; // lintok
    
    // The following fields are set from the build.gradle file:
    public static final String VERSION_NAME = "0.81.1"; // lintok
}
