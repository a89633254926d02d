package io.renbeza.client.meta.dispatch

import io.renbeza.client.meta.util.Version
import io.renbeza.client.meta.util.newVersion
import io.renbeza.client.meta.util.versionOf

/** Version constants */
internal object ProtocolVersions {

    /** Version 1.7.0 */
    val Version_1_7: Version = versionOf(1, 7, 0)

    /** Version 1.8.0 */
    val Version_1_8: Version = versionOf(1, 8, 0)

    /** Version 1.9.1 */
    val Version_1_9_1: Version = versionOf(1, 9, 1)

    /** Version 1.9.12 */
    val version1_9_12: Version = versionOf(1, 9, 12)

    /** Version 1.9.13 */
    val Version_1_9_13: Version = versionOf(1, 9, 13)

    /** Version 2.2 with the textual third part "00" */
    val Version_2_2: Version = newVersion(2, 2, "00")

    /** Payment and loyalty transactions are fully supported from this app version on. */
    val fullPaymentVersion: Version get() = Version_1_9_13

    /** GetTransactions is fully supported above this app version. */
    val fullGetTransactionsVersion: Version get() = version1_9_12

    /** Store actions (GetStore, GetStores, ConfigureRenbeza, LaunchRenbeza) are fully supported from this app version on. */
    val storeVersion: Version get() = Version_1_8

    /** ReleaseRenbeza is supported from this app version on. */
    val releaseVersion: Version get() = Version_2_2

}
