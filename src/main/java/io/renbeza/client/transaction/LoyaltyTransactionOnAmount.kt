package io.renbeza.client.transaction

import io.renbeza.client.Action
import io.renbeza.client.CallbackMethod
import io.renbeza.client.Request
import io.renbeza.client.domain.Amount
import io.renbeza.client.domain.LoyaltyToken

/**
 * Asked for the amount to charge once the customer's loyalty token is known; the amount goes back
 * through [callback].
 */
fun interface LoyaltyTransactionOnAmount : CallbackMethod {

  fun onAmount(request: Request, loyaltyToken: LoyaltyToken, callback: Action.Callback<Amount>)

}
