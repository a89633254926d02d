/*
 * Holds the result of a report request: string type fields, a response flag, paired count and
 * amount totals per transaction kind, optional receipt lines and, for APACS reports, current and
 * previous reconciliation figures. Callers set the fields and then call getJSONObject, which
 * serializes everything with Gson and prunes keys. It always drops the APACS flag, drops the
 * reconciliation objects unless that flag is true, and drops the receipt when it is null or empty.
 * The flag must therefore be set before getJSONObject runs.
 */
package com.brivaro.libpositive.wrappers;

import com.google.gson.Gson;

import org.json.JSONObject;

public class PositiveReportResult {
    private String resultType;

    private String reportType;

    private String reportTotals;

    private boolean reportResponse = false;
    /**
     * Totals default to zero, and Gson always writes primitive longs, so every count and amount
     * key appears in the JSON even when its setter was never called.
     */
    private long saleCount = 0;
    private long saleAmount = 0;
    private long refundCount = 0;
    private long refundAmount = 0;
    private long completionCount = 0;
    private long completionAmount = 0;
    private long cashbackCount = 0;
    private long cashbackAmount = 0;
    private long gratuityCount = 0;
    private long gratuityAmount = 0;
    private long penniesCount = 0;
    private long penniesAmount = 0;
    private long surchargeAmount = 0;
    private long surchargeCount = 0;

    /**
     * Decides in getJSONObject whether the reconciliation objects are kept, and is itself never
     * exported.
     */
    private boolean isApacsReport = false;
    /**
     * Serialized by Gson reflection into a nested object that holds every PositiveApacsReport
     * field, including the private ones. A null reference is omitted.
     */
    private PositiveApacsReport currentReconciliationFigures;
    private PositiveApacsReport previousReconciliationFigures;

    /**
     * Package-private but still serialized, because Gson includes fields regardless of access. It
     * is kept in the JSON only when it holds at least one line.
     */
    String[] receipt;
    /**
     * Like the string type fields above, this appears in the JSON only when it was set to a
     * non-null value.
     */
    String reportSendStatusError;

    public void setApacsReport(boolean isApacsReport) {
        this.isApacsReport = isApacsReport;
    }

    public void setCashbackAmount(long cashbackAmount) {
        this.cashbackAmount = cashbackAmount;
    }

    public void setCashbackCount(long cashbackCount) {
        this.cashbackCount = cashbackCount;
    }

    public void setCompletionAmount(long completionAmount) {
        this.completionAmount = completionAmount;
    }

    public void setCompletionCount(long completionCount) {
        this.completionCount = completionCount;
    }

    public void setCurrentReconciliationFigures(PositiveApacsReport currentReconciliationFigures) {
        this.currentReconciliationFigures = currentReconciliationFigures;
    }

    public void setGratuityAmount(long gratuityAmount) {
        this.gratuityAmount = gratuityAmount;
    }

    public void setGratuityCount(long gratuityCount) {
        this.gratuityCount = gratuityCount;
    }

    public void setPenniesAmount(long penniesAmount) {
        this.penniesAmount = penniesAmount;
    }

    public void setPenniesCount(long penniesCount) {
        this.penniesCount = penniesCount;
    }

    public void setPreviousReconciliationFigures(PositiveApacsReport previousReconciliationFigures) {
        this.previousReconciliationFigures = previousReconciliationFigures;
    }

    public void setReceipt(String[] receipt) {
        this.receipt = receipt;
    }

    public void setRefundAmount(long refundAmount) {
        this.refundAmount = refundAmount;
    }

    public void setRefundCount(long refundCount) {
        this.refundCount = refundCount;
    }

    public void setReportResponse(boolean reportResponse) {
        this.reportResponse = reportResponse;
    }

    public void setReportSendStatusError(String reportSendStatusError) {
        this.reportSendStatusError = reportSendStatusError;
    }

    public void setReportTotals(String reportTotals) {
        this.reportTotals = reportTotals;
    }

    public void setReportType(String reportType) {
        this.reportType = reportType;
    }

    public void setResultType(String resultType) {
        this.resultType = resultType;
    }

    public void setSaleAmount(long saleAmount) {
        this.saleAmount = saleAmount;
    }

    public void setSaleCount(long saleCount) {
        this.saleCount = saleCount;
    }

    public void setSurchargeAmount(long surchargeAmount) {
        this.surchargeAmount = surchargeAmount;
    }

    public void setSurchargeCount(long surchargeCount) {
        this.surchargeCount = surchargeCount;
    }

    public String getResultType() {
        return resultType;
    }

    public String getReportType() {
        return reportType;
    }

    public String getReportTotals() {
        return reportTotals;
    }

    public boolean isReportResponse() {
        return reportResponse;
    }

    public long getSaleCount() {
        return saleCount;
    }

    public long getSaleAmount() {
        return saleAmount;
    }

    public long getRefundCount() {
        return refundCount;
    }

    public long getRefundAmount() {
        return refundAmount;
    }

    public long getCompletionCount() {
        return completionCount;
    }

    public long getCompletionAmount() {
        return completionAmount;
    }

    public long getCashbackCount() {
        return cashbackCount;
    }

    public long getCashbackAmount() {
        return cashbackAmount;
    }

    public long getGratuityCount() {
        return gratuityCount;
    }

    public long getGratuityAmount() {
        return gratuityAmount;
    }

    public long getPenniesCount() {
        return penniesCount;
    }

    public long getPenniesAmount() {
        return penniesAmount;
    }

    public long getSurchargeAmount() {
        return surchargeAmount;
    }

    public long getSurchargeCount() {
        return surchargeCount;
    }

    public String getReportSendStatusError() {
        return reportSendStatusError;
    }

    public String[] getReceipt() {
        return receipt;
    }

    public boolean isApacsReport() {
        return isApacsReport;
    }

    public PositiveApacsReport getPreviousReconciliationFigures() {
        return previousReconciliationFigures;
    }

    public PositiveApacsReport getCurrentReconciliationFigures() {
        return currentReconciliationFigures;
    }

    /**
     * Returns null on any failure while building or editing the JSON, so callers must check the
     * result before use.
     */
    public JSONObject getJSONObject(){
        try {
            Gson gson = new Gson();

            // Gson drops null fields by default, so resultType, reportType, reportTotals and
            // reportSendStatusError become keys only when set.
            JSONObject jsSale = new JSONObject( gson.toJson(this,PositiveReportResult.class) );

            // reconciliation figures are only exposed for APACS reports
            if (jsSale.has("isApacsReport")) jsSale.remove("isApacsReport");
            // Tests the Java field, not the JSON. With isApacsReport false, both figure keys are
            // removed even if setters supplied objects; with true they stay, and are absent only
            // when the references are null.
            if (isApacsReport == false) {
                if (jsSale.has("previousReconciliationFigures")) jsSale.remove("previousReconciliationFigures");
                if (jsSale.has("currentReconciliationFigures")) jsSale.remove("currentReconciliationFigures");
            }
            // An empty array would serialize as an empty JSON array, so it is pruned along with
            // null, which Gson already leaves out. For example, new String[0] yields no receipt
            // key.
            if (receipt == null || receipt.length == 0) {
                if (jsSale.has("receipt")) jsSale.remove("receipt");
            }
            return jsSale;
        }catch (Exception ex){
            return null;
        }
    }
}
