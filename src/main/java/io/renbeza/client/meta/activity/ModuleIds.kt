/*
 * Module number constants; ResponseMessages adds 2 to SECOND_MODULE.
 */
package io.renbeza.client.meta.activity

object ModuleIds {

    const val FIRST_MODULE = 8

    const val SECOND_MODULE = 15

    const val THIRD_MODULE = 21

}
