/*
 * Wraps the split line toggle as a lambda that forwards each line index.
 */
package com.veltevel

private fun MainActivity.tableSplitLineToggleHandler(): (Int) -> Unit = { index ->
    onTableSplitLineToggled(index)
}
