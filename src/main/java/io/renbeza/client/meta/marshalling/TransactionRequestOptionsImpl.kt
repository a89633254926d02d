/*
 * Holds the transaction-specific request settings on top of RequestOptionsImpl and renders them as
 * a bundle, JSON, CSV or text. Each public render method hands off to a companion function, and
 * the bundle, JSON and CSV forms share appendFields, which writes the base fields through
 * toBuilder and then the transaction fields. The property setters and the text setters pass the
 * new and old values through guardedSet at level 0 or 1. lock raises the level and can return a
 * copy built by copyTo. App titles and texts live in two insertion-ordered maps that callers only
 * see through read-only views.
 */
package io.renbeza.client.meta.marshalling

import android.app.Application
import android.os.PersistableBundle
import io.renbeza.client.LocalisedTextIds
import io.renbeza.client.Tier
import io.renbeza.client.domain.Aid
import io.renbeza.client.domain.BatchType
import io.renbeza.client.meta.bundle3.MessageRecord
import io.renbeza.client.meta.dispatch.BundleOutput
import io.renbeza.client.meta.dispatch.CsvBuilder
import io.renbeza.client.meta.dispatch.FailureImpl
import io.renbeza.client.meta.dispatch.JsonOutput
import io.renbeza.client.meta.dispatch.OutputBuilder
import io.renbeza.client.meta.dispatch.RequestOptionsImpl
import io.renbeza.client.meta.dispatch.RequestOptionsImpl.Companion.toBuilder
import io.renbeza.client.meta.util.formatNamed
import io.renbeza.client.transaction.TransactionRequestOptions
import java.util.Collections
import java.util.Locale

internal open class TransactionRequestOptionsImpl(private val application: Application, requestId: MessageRecord) : RequestOptionsImpl(requestId), TransactionRequestOptions {

    override fun toBundle(alternate: Boolean): PersistableBundle =
        toBundle(this, alternate)

    override fun toJson(alternate: Boolean): String =
        toJson(this, alternate)

    /**
     * The CSV form is built by toKey, which gives the optional row index to a CsvBuilder.
     */
    override fun toCsv(alternate: Boolean, index: Int?): String =
        toKey(this, alternate, index)

    override fun <T : Any?> buildOutput(builder: OutputBuilder<T>, alternate: Boolean, index: Int?): OutputBuilder<T> =
        builder.appendFields(this, alternate, index)

    override fun toText(alternate: Boolean): String =
        describe(this, alternate)

    override fun toShortString(): String =
        hashKey(this)

    /**
     * LinkedHashMap keeps ids in the order they were first set, so outputs list them that way;
     * replacing an existing id keeps its position.
     */
    private val _appTitles = LinkedHashMap<Int, String>()
    private val _appTexts = LinkedHashMap<Int, String>()
    /**
     * Collections.unmodifiableMap returns a live view, so a view made once still shows later puts
     * and removals; PUBLICATION may build it twice under contention, but either copy views the
     * same map.
     */
    private val lazyAppTitles = lazy(LazyThreadSafetyMode.PUBLICATION) { Collections.unmodifiableMap(_appTitles) }
    private val lazyAppTexts = lazy(LazyThreadSafetyMode.PUBLICATION) { Collections.unmodifiableMap(_appTexts) }

    /**
     * The single-text properties are shorthand for id 100 in the keyed maps.
     */
    override var appText: String?
        get() = appTexts[100]
        set(text) {
            setAppText(100, text)
        }

    override var appTitle: String?
        get() = appTitles[100]
        set(title) {
            setAppTitle(100, title)
        }

    override val appTexts: Map<Int, String> get() = lazyAppTexts.value

    override val appTitles: Map<Int, String> get() = lazyAppTitles.value

    /**
     * The resource is resolved once, with the cardHolderLocale current at call time; changing the
     * locale later does not re-resolve a stored text.
     */
    override fun setAppText(id: Int, text: Int?): TransactionRequestOptionsImpl =
        setAppText(id, text?.let { LocaleResources.getString2(application, cardHolderLocale, it) })

    override fun setAppText(id: Int, text: String?): TransactionRequestOptionsImpl =
        putText(id, text, 256, _appTexts)

    override fun setAppTitle(id: Int, title: Int?): TransactionRequestOptionsImpl =
        setAppTitle(id, title?.let { LocaleResources.getString2(application, cardHolderLocale, it) })

    override fun setAppTitle(id: Int, title: String?): TransactionRequestOptionsImpl =
        putText(id, title, 128, _appTitles)

    /**
     * Both checks throw before the monitor is taken: an id outside LocalisedTextIds fails with
     * detail 1150, and a text over maxLength fails with detail 1151. For example, 130 characters
     * pass as an app text (limit 256) but fail as a title (limit 128). A null text counts as
     * length 0.
     */
    private fun putText(id: Int, text: String?, maxLength: Int, texts: LinkedHashMap<Int, String>) = this.also {
        if (!LocalisedTextIds.contains(id))
            throw FailureImpl(code = 320, detailedCode = 1150, message = "no such text: $id").asFailureException()
        val length = text?.length ?: 0
        if (length > maxLength)
            throw FailureImpl(code = 320, detailedCode = 1151, message = "text too long: $length > $maxLength").asFailureException()
        synchronized(this) {
            // Ids 100 and 110 pass level 1 to guardedSet, as amountIsoCodes and cardHolderLocale
            // do; all other ids pass 0.
            guardedSet(if (id == 100 || id == 110) 1 else 0, text, texts[id]) {
                // a null or blank text removes the entry
                if (!text.isNullOrBlank()) texts[id] = text else texts.remove(id)
            }
        }
    }

    /**
     * raiseLevel runs before any copy, so the level applies to this instance whether or not a copy
     * is returned.
     */
    override fun lock(level: Int, returnCopy: Boolean): TransactionRequestOptionsImpl {
        raiseLevel(level)
        return if (returnCopy) copyTo(TransactionRequestOptionsImpl(application, requestIdentity)) else this
    }

    private var _cardSelection: Boolean? = null
    private var _batchType: BatchType? = null
    private var _receipt: Tier? = null
    /**
     * defaultLocale is the fallback locale, and localeOverride only takes effect while it differs
     * from defaultLocale.
     */
    private var defaultLocale: Locale? = null
    private var localeOverride: Locale? = null

    private var _amountIsoCodes: Boolean? = null

    override var amountIsoCodes: Boolean?
        get() = synchronized(this) { _amountIsoCodes }
        set(value) {
            guardedSet(1, value, _amountIsoCodes) { _amountIsoCodes = value }
        }

    /**
     * Stored as an unmodifiable set, so duplicates collapse; for example [A, A, B] becomes {A, B}.
     */
    private var _applicationIds: Collection<Aid> = emptySet()

    override var applicationIds: Collection<Aid>
        get() = synchronized(this) { _applicationIds }
        set(value) {
            guardedSet(0, value, _applicationIds) { _applicationIds = Collections.unmodifiableSet(value.toSet()) }
        }

    override var batchType: BatchType?
        get() = synchronized(this) { _batchType }
        set(value) {
            guardedSet(0, value, _batchType) { _batchType = value }
        }

    /**
     * The override wins when it counts. With default de and override fr the value is fr. With
     * override de it is de, because the override equals the default and getLocaleOverride returns
     * null.
     */
    override var cardHolderLocale: Locale?
        get() = synchronized(this) { getLocaleOverride() ?: defaultLocale }
        set(value) {
            guardedSet(1, value, getLocaleOverride()) { setLocaleOverride(value) }
        }

    override var cardSelection: Boolean?
        get() = synchronized(this) { _cardSelection }
        set(value) {
            guardedSet(0, value, _cardSelection) { _cardSelection = value }
        }

    /**
     * An unset receipt reads as Tier.REMOTE.
     */
    override var receipt: Tier
        get() = synchronized(this) { _receipt ?: Tier.REMOTE }
        set(value) {
            guardedSet(0, value, _receipt) { _receipt = value }
        }

    fun setAppLocale2(locale: Locale?) {
        this.defaultLocale = locale
    }

    fun getAppLocale2(): Locale? =
        defaultLocale

    fun setLocaleOverride(locale: Locale?) {
        this.localeOverride = locale
    }

    /**
     * An override equal to the default reports as null, so setters and copies see it as absent.
     */
    fun getLocaleOverride(): Locale? =
        localeOverride.takeIf { it != defaultLocale }

    /**
     * Empty or null values are skipped, so they leave the target's current values. receipt is
     * always copied through its getter, so an unset source writes REMOTE explicitly. The locales
     * and text maps are written straight into the target's fields, so they do not go through
     * guardedSet or putText's checks.
     */
    override fun copyTo(options: RequestOptionsImpl): TransactionRequestOptionsImpl {
        (super.copyTo(options) as TransactionRequestOptionsImpl).let { o ->
            applicationIds.takeIf { it.isNotEmpty() }?.apply { o.applicationIds = this }
            cardSelection?.apply { o.cardSelection = this }
            o.receipt = receipt
            getLocaleOverride()?.apply { o.localeOverride = this }
            defaultLocale?.apply { o.defaultLocale = this }
            amountIsoCodes?.apply { o.amountIsoCodes = this }
            appTitles.takeIf { it.isNotEmpty() }?.apply { o._appTitles.putAll(this) }
            appTexts.takeIf { it.isNotEmpty() }?.apply { o._appTexts.putAll(this) }
            batchType?.apply { o.batchType = this }
            return o
        }
    }

    companion object {

        fun toBundle(o: TransactionRequestOptionsImpl, alternate: Boolean): PersistableBundle =
            BundleOutput().let { out -> out.appendFields(o, alternate).build() as PersistableBundle }

        /**
         * The base fields come first from toBuilder, then the seven transaction fields are added
         * in a fixed order; alternate is also passed to the two text maps.
         */
        fun <T> OutputBuilder<T>.appendFields(o: TransactionRequestOptionsImpl, alternate: Boolean, index: Int? = null): OutputBuilder<T> =
            toBuilder(o, alternate, index)
                .append("applicationIds", o.applicationIds, false)
                .append("cardSelection", o.cardSelection, false)
                .append("batchType", o.batchType, false)
                .append("appTitles", o.appTitles, false, alternate)
                .append("appTexts", o.appTexts, false, alternate)
                .append("cardHolderLocale", o.cardHolderLocale, false)
                .append("amountIsoCodes", o.amountIsoCodes, false)

        fun hashKey(o: TransactionRequestOptionsImpl): String =
            with(o) { formatNamed(this, "TransactionRequestOptions", compatibility, processingUpdates, switchBackTimeout) }

        fun toKey(o: TransactionRequestOptionsImpl, alternate: Boolean, index: Int?): String =
            CsvBuilder(index = index).let { out -> out.appendFields(o, alternate, index).build() as String }

        fun toJson(o: TransactionRequestOptionsImpl, alternate: Boolean): String =
            JsonOutput().let { out -> out.appendFields(o, alternate).build() as String }

        /**
         * With alternate set, the short hashKey form is returned; otherwise the long named form
         * adds locales, ids, selection, batch type, receipt, activity class name and posData.
         */
        fun describe(o: TransactionRequestOptionsImpl, alternate: Boolean): String =
            if (alternate) hashKey(o) else with(o) { formatNamed(this, "TransactionRequestOptions", compatibility, processingUpdates, switchBackTimeout, appLocale, cardHolderLocale, applicationIds, cardSelection, batchType, receipt, activityToResume?.className, posData) }

    }

}
