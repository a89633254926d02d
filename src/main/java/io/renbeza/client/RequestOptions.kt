package io.renbeza.client

import android.content.ComponentName
import android.os.PersistableBundle
import io.renbeza.client.domain.Country
import io.renbeza.client.domain.Pos
import java.util.Locale

/**
 * Per-request options, also exposed as POS data through [Pos] and formattable through [Output].
 */
interface RequestOptions : Pos, Output
{

    /**
     * The request identifier.
     */
    val requestId : String?

    /**
     * Optional token for the request.
     */
    var token : String?

    /**
     * Optionally provide a [android.content.ComponentName] that is resumed after the request is completed.
     */
    var activityToResume : ComponentName?

    /**
     * Optionally provide a [java.util.Date] (as milliseconds) that is used as deadline before
     * [activityToResume] is launched.
     */
    var resumedDeadline : Long?

    /**
     * Optional timeout used when switching back.
     */
    var switchBackTimeout : Long?

    /**
     * Optionally provide a desired application locale.
     */
    var appLocale : Locale?

    /**
     * Optionally indicate whether processing updates are wanted.
     */
    var processingUpdates : Boolean?

    /**
     * Optional data that is available to the POS instance.
     */
    override var posData : PersistableBundle?

    /**
     * Optional application data, replaced by [posData].
     */
    @Deprecated( level = DeprecationLevel.ERROR, message = "As of 1.4.0, use RequestOptions.posData", replaceWith = ReplaceWith( "posData" ) )
    var appData : PersistableBundle?

    /**
     * Optionally provide a client compatibility for this request.
     */
    var compatibility : ClientCompatibility?

    /**
     * Adds a single entry to the POS data.
     */
    fun posData( key : String, value : Any? ) : RequestOptions

    /**
     * Sets [appLocale] to the locale of the country matching [countryCode], or null if there is none.
     */
    fun appLocale( countryCode : Any? )
    {
        // The lookup result is assigned even when null, so an unknown or null country code clears
        // any locale set before.
        appLocale = Country.Countries[ countryCode ]?.locale()
    }

    /**
     * Same as [appLocale] with a country code.
     */
    fun setAppLocale( countryCode : Any? ) = appLocale( countryCode )

    /**
     * Indicates whether the options have become immutable.
     */
    override fun immutable() : Boolean

    /**
     * Formats the options to the given [type].
     */
    override fun <T> toOutput( type : OutputType<T>, alternate : Boolean, index : Int?, logLevel : Int?, tag : String? ) : T

}
