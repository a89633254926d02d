package io.renbeza.client.domain

/** The PSP. */
public interface PaymentServiceProvider {

    /** The PSP identifier. */
    public val id: String

    /** The PSP name. */
    public val name: String?
}
