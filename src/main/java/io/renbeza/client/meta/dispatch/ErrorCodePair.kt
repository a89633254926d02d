package io.renbeza.client.meta.dispatch

import io.renbeza.client.Failures
import java.util.Objects

/** A result code with an optional detailed code. */
class ErrorCodePair(val code: ResultCode, val detailedCode: ResultCode?) {

    /**
     * Formats the detailed code: local codes are described, other codes with 7 or more digits
     * get a '-' inserted after the third digit.
     */
    fun format(code: ResultCode, detailedCode: ResultCode?): String? {
        return if (detailedCode?.isLocal == true)
            // The main code is passed only when it is local as well, otherwise null.
            ErrorCodes.describe(if (code.isLocal) code.code else null, detailedCode.code, true)
        else if (detailedCode != null) {
            // skip the minus sign of negative codes
            val rem = if (detailedCode.code < 0) 1 else 0
            var txt = detailedCode.code.toString()
            // For example, 1234567 becomes "123-4567" and -1234567 becomes "-123-4567"; codes with
            // six or fewer digits stay unchanged.
            if (txt.length >= 7 + rem) txt = txt.substring(0, 3 + rem) + '-' + txt.substring(3 + rem)
            txt
        }
        else null
    }

    override fun equals(other: Any?): Boolean {
        if (other !is ErrorCodePair) return false
        if (other === this) return true
        return code == other.code && detailedCode == other.detailedCode
    }

    /**
     * Hashes the same two fields that equals compares.
     */
    override fun hashCode() = Objects.hash(code, detailedCode)

    override fun toString(): String {

        // local code, use its failure code name
        val codeTxt = if (code.isLocal) Failures.failureCodeName(code.code, true) else code
        val rightTxt = format(code,  detailedCode)

        // Without a detailed code, only the main code is shown.
        return if (rightTxt == null) codeTxt.toString() else "$codeTxt/$rightTxt"
    }

}
