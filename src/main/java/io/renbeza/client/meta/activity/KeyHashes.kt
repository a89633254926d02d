/*
 * Four ints whose decimal strings name BundleResponse's keys; the vals mirror the constants.
 */
package io.renbeza.client.meta.activity

object KeyHashes {

    const val SIZE = 4

    const val FIRST_HASH = 669121636

    const val SECOND_HASH = 1980891799

    const val THIRD_HASH = 1681019539

    const val FOURTH_HASH = -1920013017

    val firstHash = FIRST_HASH

    val secondHash = SECOND_HASH

    val thirdHash = THIRD_HASH

    val fourthHash = FOURTH_HASH

}
