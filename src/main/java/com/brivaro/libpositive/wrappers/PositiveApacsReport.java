/*
 * Groups reconciliation counters, amounts, message numbers and first and last times, each a long
 * that starts at zero. The class has no accessors, so its private fields are reachable only
 * through reflection-based serialization, such as the Gson call in PositiveReportResult that
 * writes them when it embeds this object.
 */
package com.brivaro.libpositive.wrappers;

public class PositiveApacsReport {
    private long creditsNumber = 0;
    private long creditsReversalNumber = 0;
    private long debitsNumber = 0;
    private long debitsReversalNumber = 0;
    private long authorisationsNumber = 0;
    private long creditsAmount = 0;
    private long creditsReversalAmount = 0;
    private long debitsAmount = 0;
    private long debitsReversalAmount = 0;
    private long netReconciliationAmount = 0;
    private long netReconciliationNumber = 0;
    private long apacsFirstMessageNumber = 0;
    private long apacsLastMessageNumber = 0;
    private long transFirstDateTime = 0;
    private long transLastDateTime = 0;
}
