/*
 * Holds the prefix that DefaultTemplatePolicy compares against a receipt's raw id, ignoring case.
 */
package io.renbeza.client.meta.marshalling

object TemplateConstants {
    const val TEMPLATE_PREFIX = "D5780000021010"
}
