package io.renbeza.client.transaction

import io.renbeza.client.MustRemainInBackground
import io.renbeza.client.Request
import io.renbeza.client.domain.CardData
import io.renbeza.client.domain.TransactionType

/**
 * A [TransactionAction] that must always remain in background and ignores card data by default.
 */
interface CardTransactionAction<T> : CardTransactionActionOnCardData, TransactionAction<T>, MustRemainInBackground<T> {

  /**
   * This is a no-op default, so implementers receive card data only if they override it.
   */
  override fun onCardData(request: Request, type: TransactionType, cardData: CardData) = Unit

}
