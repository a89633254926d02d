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

}
