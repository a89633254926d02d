/*
 * Commits a staged sale in the background only when the view model reports one, and otherwise does
 * nothing.
 */
package com.veltevel

import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class StagedSaleCommitCheck(private val activity: MainActivity) : () -> Unit {
                override fun invoke() {
                    if (activity.viewModel.hasStagedSale()) {
                        // Invoke returns at once without waiting for the commit, and cancelling
                        // the lifecycle scope cancels a commit that is still running.
                        activity.lifecycleScope.launch(Dispatchers.IO) {
                            activity.commitStagedSaleInBackground()
                        }
                    }
                }
            }
