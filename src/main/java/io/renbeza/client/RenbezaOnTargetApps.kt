/*
 * Single-method callback given target apps, answering through a RenbezaOnTargetsCallback.
 */
package io.renbeza.client

import android.content.Context

fun interface RenbezaOnTargetApps : CallbackMethod
{
    fun onTargets( context : Context, targetApps : Set<RenbezaTargetApp>, callback : RenbezaOnTargetsCallback )
}
