/*
 * Clears the embedded journal selection when nothing is selected or the index has no basket item;
 * otherwise it refreshes the highlight.
 */
package com.veltevel

internal class LandscapeSelectionRefresh(
    private val activity: MainActivity,
    private val selected: Int?,
) {
    operator fun invoke() {
        if (selected?.let { activity.viewModel.basketItemAtDisplayIndex(it) } == null) {
            activity.clearEmbeddedJournalSelection()
        } else {
            activity.refreshEmbeddedJournalSelectionHighlight()
        }
    }
}
