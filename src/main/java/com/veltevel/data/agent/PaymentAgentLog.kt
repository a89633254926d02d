package com.veltevel.data.agent

import android.content.Context
import android.util.Log
import com.veltevel.data.log.ComponentLogger

/** Payment-agent lines: card-capture traffic to the Payments log, gateway routing to the ConfigSync log. */
object PaymentAgentLog {
    private const val TAG = "PaymentAgent"

    fun payments(context: Context, message: String) {
        Log.i(TAG, message)
        ComponentLogger.log(context, ComponentLogger.Component.Payments, message)
    }

    fun config(context: Context, message: String) {
        Log.i(TAG, message)
        ComponentLogger.log(context, ComponentLogger.Component.ConfigSync, message)
    }
}
