/*
 * Declares read-only identity and build details for the running client, plus version checks and
 * rendering through Output. appVersionAtLeast may return null, unlike sdkVersionAtLeast, so
 * callers must handle an unknown answer.
 */
package io.renbeza.client

/**
 * Client and underlying services identity and build numbers.
 */
interface Descriptor : Output {

    val appId: String?
    val appName: String?
    val appPackage: String?
    val appVersion: String?

    // build

    val buildNumber: String?
    val buildTime: Long?

    // sdk

    val sdk: String?
    val sdkName: String?
    val sdkVersion: String?

    // app

    val app: String?



    val merchant: String?



    val origin: Tier?


    fun appVersionAtLeast(major: Int, minor: Int, patch: Int = 0): Boolean?
    fun sdkVersionAtLeast(major: Int, minor: Int, patch: Int = 0): Boolean

    override fun <T> toOutput(type: OutputType<T>, alternate: Boolean, index: Int?, logLevel: Int?, tag: String?): T

}
