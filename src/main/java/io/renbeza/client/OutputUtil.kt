@file:JvmName("OutputUtil")

package io.renbeza.client

import io.renbeza.client.domain.Country
import java.util.Locale

/**
 * Returns the locale of a [LocalisedOutputType].
 *
 * @return the locale
 */
operator fun LocalisedOutputType<*>.component1() =
  locale

/**
 * Returns the display currency of a [LocalisedOutputType].
 *
 * @return the display currency
 */
operator fun LocalisedOutputType<*>.component2() =
  displayCurrency

/**
 * Returns the innermost non-localised [OutputType] of this one.
 */
fun <T> OutputType<T>.delegate(): OutputType<T> =
  if (this is LocalisedOutputType<T>) delegate.delegate() else this

/**
 * Wraps this [OutputType] with one that when an output is requested replaces appropriate objects with new representations
 * relative to the provided country and display currency. If no matching country is found, the returned instance is the
 * same object upon which this is called.
 */
@JvmOverloads
fun <T> OutputType<T>.localised(countryCode: Any?, displayCurrency: Int? = null): OutputType<T> {
  // A Locale is used directly; anything else is looked up as a country. No match gives a null
  // locale, so the type comes back unwrapped.
  val locale = countryCode as? Locale
    ?: Country.Countries[countryCode]?.locale()
  return localised(locale, displayCurrency)
}

/**
 * Wraps this [OutputType] with one that when an output is requested replaces appropriate objects with new representations
 * relative to the provided locale and display currency. If no locale is given, the returned instance is the
 * same object upon which this is called.
 */
@JvmOverloads
fun <T> OutputType<T>.localised(locale: Locale?, displayCurrency: Int? = null): OutputType<T> {
  // Without a locale there is nothing to localise, so the same instance is returned and no wrapper
  // is created.
  locale ?: return this
  // A missing display currency is treated as 1, so null and 1 count as the same setting.
  val displayCurrency = displayCurrency ?: 1
  val outputType = this as? LocalisedOutputType
  val delegate = outputType?.delegate()
  return if (outputType != null && delegate == this && outputType.locale == locale && outputType.displayCurrency == displayCurrency) {
    outputType
  } else {
    // The wrapper always wraps the innermost non-localised type. Localising an already localised
    // type replaces its locale and currency instead of stacking another layer.
    LocalisedOutputType(delegate ?: this, locale, displayCurrency)
  }
}

/**
 * Returns a bundle representation of this [Output], if not null.
 * @param countryCode country code to represent monetary values and locale formatted values in
 * @param displayCurrency currency code display format
 * @param index the index of the Output in a collection
 * @return bundle representation
 */
@JvmOverloads
fun Output?.toBundle(countryCode: Any? = null, displayCurrency: Int? = null, index: Int? = null) =
  this?.toOutput(OutputTypes.BUNDLE.localised(countryCode, displayCurrency), index)

/**
 * Returns a CSV representation of this [Output], if not null.
 * @param countryCode country code to represent monetary values and locale formatted values in
 * @param displayCurrency currency code display format
 * @param index the index of the Output in a collection
 * @return CSV representation
 */
@JvmOverloads
fun Output?.toCsv(countryCode: Any? = null, displayCurrency: Int? = null, index: Int? = null) =
  this?.toOutput(OutputTypes.CSV.localised(countryCode, displayCurrency), index)

/**
 * Returns a CSV representation of this [Output] collection, one line per element.
 * @param countryCode country code to represent monetary values and locale formatted values in
 * @param displayCurrency currency code display format
 * @return CSV representation
 */
@JvmOverloads
fun <O : Output> Collection<O>.toCsv(countryCode: Any? = null, displayCurrency: Int? = null): String {
  val type = OutputTypes.CSV.localised(countryCode, displayCurrency)
  // A collection that is itself an Output converts as a whole. Otherwise elements are joined with
  // newlines and no trailing newline: two rows a and b give "a\nb", and an empty collection gives
  // "".
  return (if (this is Output) toOutput(type) else StringBuilder().also { n ->
    toOutput(type) { csv, i ->
      if (i > 0) n.append('\n')
      n.append(csv)
    }
  }).toString()
}

/**
 * Returns a JSON representation of this [Output], if not null.
 * @param countryCode country code to represent monetary values and locale formatted values in
 * @param displayCurrency currency code display format
 * @param index the index of the Output in a collection
 * @return JSON representation
 */
@JvmOverloads
fun Output?.toJson(countryCode: Any? = null, displayCurrency: Int? = null, index: Int? = null) =
  this?.toOutput(OutputTypes.JSON.localised(countryCode, displayCurrency), index)

/**
 * Returns a JSON array representation of this [Output] collection.
 * @param countryCode country code to represent monetary values and locale formatted values in
 * @param displayCurrency currency code display format
 * @return JSON representation
 */
@JvmOverloads
fun <O : Output> Collection<O>.toJson(countryCode: Any? = null, displayCurrency: Int? = null): String {
  val type = OutputTypes.JSON.localised(countryCode, displayCurrency)
  // A collection that is itself an Output converts as a whole. Otherwise elements are comma-joined
  // inside brackets: a and b give "[a,b]", and an empty collection gives "[]".
  return (if (this is Output) toOutput(type) else StringBuilder("[").apply {
    toOutput(type) { json, i ->
      if (i > 0) append(',')
      append(json)
    }
    append(']')
  }).toString()
}

/**
 * Returns a JSON object representation of this [Output], if not null.
 * @param countryCode country code to represent monetary values and locale formatted values in
 * @param displayCurrency currency code display format
 * @param index the index of the Output in a collection
 * @return JSON representation
 */
@JvmOverloads
fun Output?.toJsonObject(countryCode: Any? = null, displayCurrency: Int? = null, index: Int? = null) =
  this?.toOutput(OutputTypes.JSON_OBJECT.localised(countryCode, displayCurrency), index)

/**
 * Calls [callback] for each element in the collection by converting each to the requested [OutputType], localised by
 * [countryCode] and [displayCurrency]. If the collection is an [Output] by itself, [Output.toOutput] is called
 * first, and the elements are only converted if that returns null.
 */
fun <O : Output, T> Collection<O>.toOutput(
  type: OutputType<out T>,
  countryCode: Any? = null,
  displayCurrency: Int? = null,
  callback: OutputCallback<in T>
): OutputType<out T> {
  val t = type.localised(countryCode, displayCurrency)
  // The collection's own conversion wins. Elements are converted one by one only when that is
  // unavailable or returns null.
  if ((this as? Output)?.toOutput(t) == null) {
    // The same index goes to the element's conversion and to the callback, so each output can tell
    // its position.
    forEachIndexed { i, got -> callback.invoke(got.toOutput(t, i), i) }
  }
  // The localised type is returned so a caller can reuse it without localising again.
  return t
}

/**
 * Dumps the [Output] to a very short, minimalistic string. See [OutputTypes.SHORT_STRING] for more details.
 */
fun Output?.toShortString(): String? =
  this?.toOutput(OutputTypes.SHORT_STRING)
