/*
 * Stores each job it receives in the shared reference, replacing any earlier one.
 */
package com.veltevel.postsale

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Job

private class ShowPostSaleQrDialogJobSetter(private val pollJob: Ref.ObjectRef<Job>) : (Job) -> Unit {
    override fun invoke(it: Job) {
        pollJob.element = it
    }
}
