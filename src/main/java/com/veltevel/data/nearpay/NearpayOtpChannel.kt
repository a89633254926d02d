/*
 * Selects whether a one-time code is sent by mobile or email.
 */
package com.veltevel.data.nearpay

enum class NearpayOtpChannel {
    MOBILE,
    EMAIL,
}
