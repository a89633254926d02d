/*
 * Environment of a target app; RenbezaTargetApp defaults to ANY.
 */
package io.renbeza.client

enum class RenbezaTarget
{
    ANY,
    SANDBOX,
    PRODUCTION
}
