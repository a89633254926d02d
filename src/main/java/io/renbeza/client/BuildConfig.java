package io.renbeza.client;

/**
 * Automatically generated file. DO NOT MODIFY 
 */
public final class BuildConfig { // lintok
	public static final String BUILD_TYPE = "release";
	public static final String LIBRARY_PACKAGE_NAME = "io.renbeza.client";
	public static final boolean DEBUG = false;
	public static final long BUILD_TIME = 1752149880874L;
	
	// fields set in build.gradle files
	public static final String SDK_NAME = "Renbeza AppSwitch SDK";
	public static final int SDK_VERSION_MAJOR = 1;
	public static final int SDK_VERSION_MINOR = 7;
	public static final int SDK_VERSION_BUILD = 1;
	public static final String SDK_VERSION_PATCH = "1";
	
	// fields set in build.gradle files
	public static final boolean INTERNAL = false;
	
}
