/*
 * Known key types; the single entry PASSWORD is never unknown.
 */
package io.renbeza.client

enum class RenbezaKeyTypes : RenbezaKeyType
{
    PASSWORD;

    override val unknown : Boolean = false
}
