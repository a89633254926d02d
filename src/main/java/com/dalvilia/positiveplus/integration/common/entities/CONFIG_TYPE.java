/*
 * Key names for the String-to-String "args" maps; callers use each constant's name() as the key,
 * with boolean flags stored as "true" or "false".
 */
package com.dalvilia.positiveplus.integration.common.entities;

public enum CONFIG_TYPE {
    CT_REFERENCE,
    CT_USERID,
    CT_USERPWD,
    CT_DEPARTMENTID,
    CT_AMOUNT,
    CT_AMOUNT_GRATUITY, //Gratuity
    CT_AMOUNT_CASHBACK, //Cashback
    CT_UTI,
    CT_RECEIPTNUMBER,
    CT_DISABLEPRINTING, //boolean
    CT_SILENT,
    CT_RRN,
    CT_CANCELLED_TIMEOUT,
    CT_SUPERVISOR,
    CT_USERNAME,
    CT_LANGUAGE,
    CT_REPORT_TYPE,
    CT_ISAMEX, // boolean
}
