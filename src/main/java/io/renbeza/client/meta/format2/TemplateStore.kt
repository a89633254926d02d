package io.renbeza.client.meta.format2

import io.renbeza.client.meta.format3.FormatTemplate
import java.util.Locale
import java.util.Objects

/**
 * Holds templates by template id and parses them on demand with the given parser.
 * The default template always resides in the store.
 */
class TemplateStore @JvmOverloads constructor(
    /** Parser used to transform textual format templates. */
    val parser: ExecutionStat = ExecutionStat(),
    defaultTemplate: FormatTemplate? = null,
    defaultId: ReceiptConfig? = null,
    private val provider: TemplatePolicy? = null,
) : Iterable<ReceiptConfig> {
    /**
     * @param keepParsedRows passed on to the created parser
     * @param defaultTemplate optional default template; defaults to [FormatTemplate.defaultTemplate]
     * @param defaultId optional id of the default template
     * @param policy optional fallback source for templates
     */
    constructor(
        keepParsedRows: Boolean = false,
        defaultTemplate: FormatTemplate? = null,
        defaultId: ReceiptConfig? = null,
        policy: TemplatePolicy? = null,
    ) : this(ExecutionStat(keepParsedRows), defaultTemplate, defaultId, policy)

    /**
     * The default template is kept under this id, and reset() puts it back under the same id.
     */
    val defaultTemplateId: ReceiptConfig = defaultId ?: defaultReceiptConfig()

    /**
     * LinkedHashMap keeps insertion order, so iteration lists the default id first and then the
     * other ids in load order. Equality between stores ignores that order.
     */
    private val templates: LinkedHashMap<ReceiptConfig, FormatTemplate> =
        LinkedHashMap<ReceiptConfig, FormatTemplate>().also { map ->
            map[defaultTemplateId] = defaultTemplate ?: FormatTemplate.defaultTemplate()
        }

    /**
     * Returns the stored template for the id, or parses the source of the given provider,
     * else the source of the store's provider, else takes a compiled template from either.
     * A found template is stored. Errors are passed to [errorHandler] and rethrown
     * if it returns null.
     */
    fun loadTemplate(
        templateId: ReceiptConfig,
        provider: TemplatePolicy?,
        errorHandler: ActionContext,
    ): FormatTemplate? {
        return try {
            templates[templateId] ?: run {
                // The order is: the given provider's source, then the store provider's source,
                // then a compiled template from the given provider, then one from the store's
                // provider. If the store's provider has a source, its parse result is final even
                // when null.
                val parsed = (
                    provider?.fallbackText(templateId)?.let { recipe ->
                        return@let parser.parse(recipe, templateId.name)
                    } ?: run {
                        // A source of the store's provider is used even if parsing it gives nothing
                        this.provider?.fallbackText(templateId)?.let { recipe ->
                            return@run parser.parse(recipe, templateId.name)
                        }
                        // Lookup a precompiled template
                        provider?.templateFor(templateId) ?: this.provider?.templateFor(templateId)
                    }
                )
                // A null result is not stored, so the next call asks the providers again.
                parsed
            }?.also { resolved ->
                templates[templateId] = resolved
            }
        } catch (e: Exception) {
            // The handler receives the default template. Its non-null answer is returned but not
            // stored under templateId.
            return errorHandler.handle(e, getDefaultTemplate()) ?: throw e
        }
    }

    /**
     * Removes all loaded templates except the default template and
     * returns the number of removed templates.
     * @see provider#clear()
     */
    fun reset(clearProvider: Boolean = true): Int {
        // The default entry is always present, so this counts only the other templates. For
        // example, 4 stored gives 3.
        val size = size()-1
        // The default template is captured before the clear so it survives it.
        val defaultTemplate = getDefaultTemplate()
        templates.clear()
        templates[defaultTemplateId] = defaultTemplate
        if (clearProvider) {
            provider?.clear()
        }
        return size
    }

    /**
     * Loads the template for the given processor, aid and locale from text.
     * @param processor specifies the target component of the template
     * @param aid specifies the scheme for which the format template should apply
     * @param locale specifies the locale of the template
     * @param template text of the template, may be null
     */
    fun loadFromText(
        processor: String,
        aid: String,
        locale: Locale,
        template: CharSequence? = null,
        errorHandler: ActionContext = ActionContext.DEFAULT,
    ): FormatTemplate {
        val templateId = receiptConfigOf(processor, aid, locale)
        // The text is only read if no template is already stored for the id. If nothing loads,
        // resolveTemplate falls back to findTemplate.
        return loadFromSupplier(templateId, errorHandler) {
            template
        }
    }

    /**
     * Loads the template for the given processor, aid and locale from bytes decoded as UTF-8.
     * @param processor specifies the target component of the template
     * @param aid specifies the scheme for which the format template should apply
     * @param locale specifies the locale of the template
     * @param template bytes of the template
     */
    fun loadFromBytes(
        processor: String,
        aid: String,
        locale: Locale,
        template: ByteArray,
        errorHandler: ActionContext = ActionContext.DEFAULT,
    ): FormatTemplate {
        val templateId = receiptConfigOf(processor, aid, locale)
        return loadBytes(templateId, template, errorHandler)
    }

    /**
     * Loads the template with the given id from text.
     */
    fun loadCharSequence(
        templateId: ReceiptConfig,
        template: CharSequence,
        errorHandler: ActionContext = ActionContext.DEFAULT,
    ): FormatTemplate =
        loadFromSupplier(templateId, errorHandler) {
            template
        }

    /**
     * The supplier is wrapped as a provider for this call only. The store's own provider is still
     * consulted after it.
     */
    fun loadFromSupplier(
        templateId: ReceiptConfig,
        errorHandler: ActionContext = ActionContext.DEFAULT,
        template: () -> CharSequence?,
    ): FormatTemplate =
        resolveTemplate(
            templateId,
            TemplatePolicy { template() },
            errorHandler
        )

    /**
     * Computes a template given the template id using the the provided code,
     * assuming the template id does not resolve to an existing template.
     */
    fun getOrCompute(
        templateId: ReceiptConfig,
        template: () -> FormatTemplate
    ): FormatTemplate {
        // template() runs only on a miss. If it throws, nothing is stored.
        return templates[templateId] ?: template().also {
            templates[templateId] = it
        }
    }

    /**
     * Loads the template with the given id from the supplied bytes decoded as UTF-8.
     */
    fun loadFromByteSupplier(
        templateId: ReceiptConfig,
        template: () -> ByteArray?,
        errorHandler: ActionContext = ActionContext.DEFAULT,
    ): FormatTemplate =
        loadFromSupplier(templateId, errorHandler) {
            // Null bytes stay null instead of being decoded.
            template()?.decodeToString()
        }

    /**
     * Gets the assigned default template, which must reside in the store.
     */
    fun getDefaultTemplate(): FormatTemplate {
        // No method here removes the default entry: reset() restores it and loads can only replace
        // it.
        return templates[defaultTemplateId] ?: throw IllegalStateException()
    }

    /**
     * Scans for a template given the most specific identifiers first,
     * or else uses the default template.
     */
    fun findTemplate(templateId: ReceiptConfig, withPermutations: Boolean = true): FormatTemplate {
        // The first stored id in permutation order wins.
        val ids = if (withPermutations) templateId.permutations() else listOf(templateId)
        return ids.firstNotNullOfOrNull(templates::get) ?:
            getDefaultTemplate().let {
                // The inherited template is built on every call and never stored.
                if (it.parent != null) { // inherit the named parent
                    it.inherit(templateId.fallback())
                } else it
            }
    }

    /**
     * Loads the template with the given id from bytes decoded as UTF-8.
     */
    fun loadBytes(
        templateId: ReceiptConfig,
        template: ByteArray,
        errorHandler: ActionContext = ActionContext.DEFAULT,
    ): FormatTemplate =
        loadFromSupplier(templateId, errorHandler) {
            template.decodeToString()
        }

    /** Checks if the identifier is present. */
    fun contains2(templateId: ReceiptConfig): Boolean {
        return templates.containsKey(templateId)
    }

    /**
     * Loads the template with [loadTemplate] or, if none is found,
     * falls back to [findTemplate].
     * @param templateId id of the template; see also #findTemplate(.)
     * @param provider source of the recipe
     */
    fun resolveTemplate(
        templateId: ReceiptConfig,
        provider: TemplatePolicy? = null,
        errorHandler: ActionContext = ActionContext.DEFAULT
    ): FormatTemplate {
        // findTemplate never returns null, so resolveTemplate always yields a template unless the
        // error is rethrown.
        return loadTemplate(templateId, provider, errorHandler) ?: findTemplate(templateId)
    }

    fun getTemplateIds(withPermutations: Boolean = false): Set<ReceiptConfig> =
        templates.keys.let { keys ->
            if (withPermutations) {
                // This can include ids that are not stored. toSet drops duplicates shared by
                // several keys.
                keys.flatMap(ReceiptConfig::permutations).toSet()
            } else keys
        }

    /**
     * Reports the current number of stored templates, including the default template.
     */
    fun size(): Int = templates.size

    /**
     * Iterates the ids of the stored templates.
     */
    override fun iterator(): Iterator<ReceiptConfig> = getTemplateIds().iterator()

    override fun toString() = getTemplateIds().toString()

    /**
     * Only the stored templates are compared; the parser, provider and defaultTemplateId are
     * ignored.
     */
    override fun equals(other: Any?): Boolean {
        return other === this ||
            other is TemplateStore &&
            templates == other.templates
    }

    /**
     * This hashes the same map that equals compares, which keeps the two consistent.
     */
    override fun hashCode(): Int = Objects.hash(templates)
}
