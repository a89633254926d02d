/*
 * Names a key type and flags whether that type is unknown.
 */
package io.renbeza.client

interface RenbezaKeyType
{
    val name : String
    val unknown : Boolean
    override fun toString() : String
}
