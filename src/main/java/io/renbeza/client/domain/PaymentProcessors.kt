/*
 * Lists known payment processors and implements PaymentProcessor through each constant's enum
 * name. Each carries a terminal prefix, which defaults to "N/A", and a POS reference length limit,
 * which defaults to 32. NETS, PAYCORE and SWEDBANK override the limit.
 */
package io.renbeza.client.domain

public enum class PaymentProcessors(
    public val terminalPrefix: String = "N/A",
    public val posReferenceNumberMaxSize: Int = 32
) : PaymentProcessor {

    AEVI,
    ELAVON(terminalPrefix = "ELVN"),
    JPMCHASE,
    LAVEGO,
    NETS(terminalPrefix = "ZPY", posReferenceNumberMaxSize = 18),
    PAYCORE(terminalPrefix = "PYCR", posReferenceNumberMaxSize = 0),
    PEP(terminalPrefix = "PEP0"),
    RAPYD(terminalPrefix = "VLTR"),
    SIA(terminalPrefix = "SIA0"),
    /**
     * The value 23 is passed by position, so it sets posReferenceNumberMaxSize.
     */
    SWEDBANK(terminalPrefix = "SWDB", 23),
    TELECASH,
    WORLDPAY,
    ;

    /**
     * Listed processors are never unknown, so they report false.
     */
    public override val unknown: Boolean = false
}
