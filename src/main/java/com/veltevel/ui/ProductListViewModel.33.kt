package com.veltevel.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.veltevel.data.membership.Member
import com.veltevel.data.vouchers.Voucher

class ProductListViewModel(application: Application) : AndroidViewModel(application) {

    data class ScannedTable(
        val ssuuid: String,
        val name: String,
        val total: Double,
    )

    private data class PendingTableSplitPay(
        val splitLines: List<TableSplitLineSelection>,
        val sourceSsuuid: String,
        val sourceName: String,
    )

    private data class SplitPayServerWork(
        val pending: PendingTableSplitPay,
        val serverLinesForRemoval: List<BasketItem>,
        val reference: String,
        val payments: List<PartPayment>,
        val changeGiven: Double,
        val saleUuid: String,
        val clientTxnId: String,
    )

    private data class MemberPriceLevelOverride(
        val id: String?,
        val name: String,
    )

    /**
     * Both fields default to null, which means no override; isSet is false then.
     */
    internal data class OrderPriceLevelOverride(
        val id: String? = null,
        val name: String? = null,
    ) {
        /**
         * An override counts as set when either the id or the name is non-null, so a name with no
         * id still applies.
         */
        val isSet: Boolean
            get() = id != null || name != null
    }

    /**
     * Found carries a single member and Matches carries a list, so callers must handle both.
     */
    sealed class LookupMemberResult {
        data class Found(val member: Member) : LookupMemberResult()
        data class Matches(val members: List<Member>) : LookupMemberResult()
        data class Error(val message: String) : LookupMemberResult()
    }

    sealed class LookupVoucherResult {
        data class Found(val voucher: Voucher) : LookupVoucherResult()
        data class Error(val message: String) : LookupVoucherResult()
    }

}
