/*
 * Holds the shared "*" package, which IntentResolver treats as addressing any package.
 */
package io.renbeza.client.meta.bundle2

object WildcardName {

    val WILDCARD  = RemotePackage("*")

}
