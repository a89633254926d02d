package io.renbeza.client.meta.terminal

import android.os.PersistableBundle
import io.renbeza.client.OutputType
import io.renbeza.client.OutputTypes
import io.renbeza.client.delegate
import io.renbeza.client.delegate
import io.renbeza.client.domain.Amount
import io.renbeza.client.domain.Batch
import io.renbeza.client.domain.BatchType
import io.renbeza.client.meta.dispatch.BundleOutput
import io.renbeza.client.meta.dispatch.CallbackOutput
import io.renbeza.client.meta.dispatch.CsvBuilder
import io.renbeza.client.meta.dispatch.JsonOutput
import io.renbeza.client.meta.dispatch.OutputBuilder
import io.renbeza.client.meta.dispatch.outputOrThrow
import java.util.Currency
import java.util.Objects

/**
 * A batch as the payment app reports it (GetBatches): its number and type, when it was closed,
 * and its totals in the batch currency.
 */
internal class BatchRecord(
    override val batchNumber: String,
    override val batchType: BatchType,
    override val date: Long,
    override val currency: Currency,
    override val amount: Amount,
    override val surcharges: Amount,
    override val tips: Amount,
) : Batch, CallbackOutput {

    /** Batches order by the time they were closed. */
    override fun compareTo(other: Batch): Int = date.compareTo(other.date)

    override fun <T> buildOutput(builder: OutputBuilder<T>, alternate: Boolean, index: Int?): OutputBuilder<T> =
        builder.append("batchNumber", batchNumber)
            .append("batchType", batchType)
            .append("date", date)
            .append("currency", currency.currencyCode)
            .append("amount", amount)
            .append("surcharges", surcharges)
            .append("tips", tips)

    @Suppress("UNCHECKED_CAST")
    override fun <T> toOutput(type: OutputType<T>, alternate: Boolean, index: Int?, logLevel: Int?, tag: String?): T = when (type.delegate()) {
        OutputTypes.STRING, OutputTypes.SHORT_STRING -> toString() as T
        OutputTypes.JSON -> buildOutput(JsonOutput(type as OutputType<String>), alternate).build() as T
        OutputTypes.CSV -> buildOutput(CsvBuilder(type as OutputType<String>, index), alternate, index).build() as T
        OutputTypes.BUNDLE -> buildOutput(BundleOutput(type as OutputType<PersistableBundle>), alternate).build() as T
        else -> outputOrThrow(type, this, alternate, index, logLevel, tag)
    }

    override fun hashCode(): Int = Objects.hash(batchNumber, batchType, date)

    override fun equals(other: Any?): Boolean = other is BatchRecord && (this === other
            || batchNumber == other.batchNumber && batchType == other.batchType && date == other.date
            && currency == other.currency && amount == other.amount && surcharges == other.surcharges && tips == other.tips)

    override fun toString(): String = "Batch($batchNumber, $batchType, $date, $amount)"
}
