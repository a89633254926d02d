package io.renbeza.client.meta.util;

/**
 * Major and minor are ints but patch is a String; all are constants inlined into callers.
 */
public final class UtilBuildInfo {
    public static final String BUILD_TYPE = "release"; // lintok
    public static final String LIBRARY_PACKAGE_NAME = "io.renbeza.common.util"; // lintok
    /**
     * General debug flag
     */
    public static final boolean DEBUG = false; // lintok
    public static final long BUILD_TIME = 1751629973477L; // lintok
    
    // The following fields are set from the build.gradle file:
    public static final int VERSION_MAJOR = 0; // lintok
    public static final int VERSION_MINOR = 162; // lintok
    public static final String VERSION_PATCH = "6"; // lintok
}
