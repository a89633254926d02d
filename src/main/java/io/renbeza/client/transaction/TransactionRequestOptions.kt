package io.renbeza.client.transaction

import io.renbeza.client.OutputType
import io.renbeza.client.RequestOptions
import io.renbeza.client.Tier
import io.renbeza.client.domain.Aid
import io.renbeza.client.domain.BatchType
import io.renbeza.client.domain.Country
import java.util.Locale

/**
 * Request options of transaction actions.
 */
public interface TransactionRequestOptions : RequestOptions {

    /**
     * Returns the result of setAppText, so calls can be chained in the same way as the setters.
     */
    public fun appText(id: Int, text: Int?) = setAppText(id, text)

    public fun appText(id: Int, text: String?) = setAppText(id, text)

    public fun setAppText(id: Int, text: Int?): TransactionRequestOptions

    public fun setAppText(id: Int, text: String?): TransactionRequestOptions

    /**
     * App texts by text id.
     */
    @get:Suppress("UNUSED")
    public val appTexts: Map<Int, String>

    /**
     * The replacement reads the appTexts entry for the loyalty amount-change text id, not a single
     * global text.
     */
    @Deprecated(message = "As of 1.5.0, use TransactionRequestOptions.appTexts", replaceWith = ReplaceWith("appTexts[LocalisedTextIds.TEXT_CONFIRM_AMOUNT_CHANGE_LOYALTY]"))
    public var appText: String?

    public fun appTitle(id: Int, title: Int?) = setAppTitle(id, title)

    /**
     * Same chaining rule as appText, applied to titles.
     */
    public fun appTitle(id: Int, title: String?) = setAppTitle(id, title)

    public fun setAppTitle(id: Int, title: Int?): TransactionRequestOptions

    public fun setAppTitle(id: Int, title: String?): TransactionRequestOptions

    /**
     * App titles by text id.
     */
    @get:Suppress("UNUSED")
    public val appTitles: Map<Int, String>

    /**
     * The replacement reads the appTitles entry for the loyalty amount-change text id.
     */
    @Deprecated(message = "As of 1.5.0, use TransactionRequestOptions.appTitles", replaceWith = ReplaceWith("appTitles[LocalisedTextIds.TEXT_CONFIRM_AMOUNT_CHANGE_LOYALTY]"))
    public var appTitle: String?

    public fun setCardHolderLocale(countryCode: Any?) {
        // Uses the default appLocale of true, so the app locale is changed as well.
        cardHolderLocale(countryCode)
    }

    /**
     * Same as cardHolderLocale, with explicit control over whether the app locale also changes.
     */
    public fun setCardHolderLocale(countryCode: Any?, appLocale: Boolean) {
        cardHolderLocale(countryCode, appLocale)
    }

    /**
     * Sets the card holder locale to the locale of the country of [countryCode], or to `null` if no country
     * matches, and the app locale as well if [appLocale] is true.
     */
    public fun cardHolderLocale(countryCode: Any?, appLocale: Boolean = true) {
        // Any key type is accepted by the Countries lookup. If no country matches, the locale is
        // null, which clears the card holder locale.
        val locale = Country.Countries[countryCode]?.locale()
        // The card holder locale is set first. The app locale then receives the same value,
        // including null.
        this.cardHolderLocale = locale
        if (appLocale) {
            this.setAppLocale(locale)
        }
    }

    public var cardHolderLocale: Locale?

    /**
     * Card selection setting of the transaction.
     */
    @get:Suppress("UNUSED")
    public var cardSelection: Boolean?

    /**
     * Allowed AIDs (Application Identifiers) for the transaction.
     */
    @get:Suppress("UNUSED")
    public var applicationIds: Collection<Aid>

    /**
     * Receipt tier of the transaction.
     */
    @get:Suppress("UNUSED")
    public var receipt: Tier

    public var batchType: BatchType?

    public var amountIsoCodes: Boolean?

    override fun <T> toOutput(type: OutputType<T>, alternate: Boolean, index: Int?, logLevel: Int?, tag: String?): T

}
