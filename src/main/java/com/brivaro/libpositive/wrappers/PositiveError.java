/*
 * Enumerates the three outcome codes stored in the error field of PositiveCardAcquisitionResult.
 */
package com.brivaro.libpositive.wrappers;

public enum PositiveError {
    NO_ERROR,
    INVALID_ARG,
    TRANSACTION_NOT_FOUND
}
