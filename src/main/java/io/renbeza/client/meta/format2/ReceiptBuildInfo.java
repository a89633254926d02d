package io.renbeza.client.meta.format2;

public final class ReceiptBuildInfo {
    public static final String BUILD_TYPE = "release"; // lintok
    public static final String LIBRARY_PACKAGE_NAME = "io.renbeza.common.receipt"; // lintok
    /**
     * General debug flag
     */
    public static final boolean DEBUG = false; // lintok
    /**
     * Build time in epoch milliseconds; like every field here, it is inlined into callers at
     * compile time.
     */
    public static final long BUILD_TIME = 1749116319704L; // lintok
    
    // The following fields are set from the build.gradle file:
    public static final String VERSION_NAME = "0.30.0"; // lintok
}
