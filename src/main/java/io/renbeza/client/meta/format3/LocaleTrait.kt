package io.renbeza.client.meta.format3

import java.util.Locale

/**
 * Sets the locale of data field values from a language tag, such as
 * **en_US**, **ko-KR**, or **TH**.
 */
class LocaleTrait(languageTag: String) : Trait(Trait.locale, 5), Valued<Locale> {

    override val value: Locale

    init {
        if (languageTag.isBlank()) throw IllegalArgumentException()
        // Underscores become hyphens so tags like en_US parse as BCP 47; blank tags are rejected
        // above.
        value = Locale.forLanguageTag(languageTag.replace("_", "-"))
    }

    override fun toString(): String {
        return super.toString()+'='+value
    }

}
