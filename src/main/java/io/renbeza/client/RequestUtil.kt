@file:JvmName( "RequestUtil" )

package io.renbeza.client

import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * Returns this string with its first character in title case if it is lower case.
 */
internal fun String.capitalize( locale : Locale ) = if ( isNotEmpty() ) buildString {
  // Only the first character changes. Titlecase may produce several characters, e.g. "ß" becomes
  // "Ss", so the result can be longer than the input.
  val first = this@capitalize[ 0 ]
  append(if ( first.isLowerCase() ) first.titlecase( locale ) else "$first" )
  append( this@capitalize.substring( 1 ) )
} else this

val Request.tier : Tier get() = action.tier

fun requestHandlerOf( onRequest : RequestHandlerOnRequest? = null,
                      onAbort : RequestHandlerOnAbort? = null,
                      onRequestOptions : RequestHandlerOnRequestOptions?
) = RequestHandler.of( onRequest, onAbort, onRequestOptions )

/**
 * Returns the time in [unit] since [Request.updated] of the passed [Request], or null if the request is null.
 */
@JvmOverloads
fun Request?.sinceLastUpdate( unit : TimeUnit = TimeUnit.MILLISECONDS ) = this?.let {
  // This is negative if updated lies in the future. Convert truncates, e.g. 1999 ms gives 1 in
  // SECONDS.
  unit.convert( System.currentTimeMillis() - it.updated, TimeUnit.MILLISECONDS )
}

/**
 * Constructs a pair of a title and a text.
 */
fun textOf( title : Int?, text : Int? ) : Pair<Int?, Int?> = Pair( title, text )
/**
 * The cast selects the String overload, which a bare null would leave ambiguous against the Int
 * one.
 */
fun textOf( text : String? ) : Pair<String?, String?> = textOf( null as String?, text )
fun textOf( title : String? = null, text : String? ) : Pair<String?, String?> = Pair( title, text )
