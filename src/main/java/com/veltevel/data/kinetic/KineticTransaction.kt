package com.veltevel.data.kinetic

import org.json.JSONObject
import java.util.UUID

/** One card transaction run by the Kinetic payment engine; [amount] is in minor units. */
sealed class KineticTransaction(internal val type: String) {
    val id: String = UUID.randomUUID().toString()
    var amount: Int = 0

    class Sale : KineticTransaction("sale")
    class Refund : KineticTransaction("refund")

    /**
     * Sends the transaction to the engine. Status events may follow; the transaction ends with
     * onCompleted (the terminal's result, approved or not) or onError (it could not run).
     */
    fun start(
        engine: PaymentEngine,
        onStatusChanged: (JSONObject) -> Unit,
        onCompleted: (JSONObject) -> Unit,
        onError: (JSONObject) -> Unit,
    ) {
        engine.run(this, onStatusChanged, onCompleted, onError)
    }
}
