/*
 * Holds a pair of Long sequence bounds, compared by value.
 */
package com.veltevel.compliance.journal

data class SequenceRange(val from: Long, val to: Long)
