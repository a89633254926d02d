package io.renbeza.client.domain

/**
 * The object that represents a tip that was added for a purchase.
 */
interface Tip {

    /** The tip amount. */
    val amount: Amount

    /** The reference of the employee to credit for this tip. */
    val employeeReference: String?

    /** Returns the string representation of the tip. */
    override fun toString(): String
}
