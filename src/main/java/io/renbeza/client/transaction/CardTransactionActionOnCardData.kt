package io.renbeza.client.transaction

import io.renbeza.client.CallbackMethod
import io.renbeza.client.Request
import io.renbeza.client.domain.CardData
import io.renbeza.client.domain.TransactionType

/**
 * A [CallbackMethod] that is informed of card data received for a request.
 *
 * @see CardData
 */
interface CardTransactionActionOnCardData : CallbackMethod {

  /**
   * Invoked when card data is received.
   *
   * @param request the request invoking this callback
   * @param type the transaction type
   * @param cardData the card data received, possibly null
   */
  fun onCardData(request: Request, type: TransactionType, cardData: CardData)

}
