package io.renbeza.client.domain

/**
 * Processors without arguments get prefix "N/A" and a maximum POS reference size of 32.
 */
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
     * The 23 is passed positionally as posReferenceNumberMaxSize.
     */
    SWEDBANK(terminalPrefix = "SWDB", 23),
    TELECASH,
    WORLDPAY,
    ;

    /**
     * The setter is private and nothing in this enum sets it, so listed processors report false.
     */
    public override var unknown: Boolean = false
        private set
}
