package io.renbeza.client

import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.os.PersistableBundle
import io.renbeza.client.meta.activity.TimedBundles
import java.util.concurrent.TimeUnit
import kotlin.jvm.JvmStatic

/**
 * A `Request` represents an action performed by its [Manager].
 */
interface Request : Chunkable, LogProvider, Output {

  /**
   * Extras keys and readers. Every reader takes a max age, defaulting to 2 minutes, and
   * TimedBundles does the age check before the value is read.
   */
  companion object Extras {
    const val EXTRA_APP_ID = "RENBEZA_APP_ID"
    const val EXTRA_REQUEST_ID = "RENBEZA_REQUEST_ID"
    const val EXTRA_REQUEST_STATE = "RENBEZA_REQUEST_STATE"
    const val EXTRA_TIME = "RENBEZA_TIME"
    const val EXTRA_TOKEN = "RENBEZA_TOKEN"
    const val EXTRA_LOCALE = "RENBEZA_LOCALE"
    const val EXTRA_POS_DATA = "RENBEZA_POS_DATA"
    const val EXTRA_SUPPORT_CODE = "RENBEZA_CODE"

    /** Returns the age of the extras in minutes. */
    @JvmStatic
    fun age(intent: Intent?): Long? =
      age(intent, TimeUnit.MINUTES)

    /** Returns the age of the extras in the given unit. */
    @JvmStatic
    fun age(intent: Intent?, unit: TimeUnit): Long? =
      age(intent?.extras, unit)

    /** Returns the age of the extras in minutes. */
    @JvmStatic
    fun age(bundle: Bundle?): Long? =
      age(bundle, TimeUnit.MINUTES)

    /** Returns the age of the extras in the given unit. */
    @JvmStatic
    fun age(bundle: Bundle?, unit: TimeUnit): Long? =
      TimedBundles.getElapsed(bundle, unit)

    /**
     * Overloads without maxAge use 2 minutes. Without a unit, maxAge counts in minutes, so
     * getBundle(intent, name, 5) allows 5 minutes. Intent variants read intent.extras, so a null
     * intent passes a null bundle on.
     */
    @JvmStatic
    fun getBundle(intent: Intent?, name: String): PersistableBundle? =
      getBundle(intent, name, 2L, TimeUnit.MINUTES)

    @JvmStatic
    fun getBundle(intent: Intent?, name: String, maxAge: Long): PersistableBundle? =
      getBundle(intent, name, maxAge, TimeUnit.MINUTES)

    @JvmStatic
    fun getBundle(intent: Intent?, name: String, maxAge: Long, unit: TimeUnit): PersistableBundle? =
      getBundle(intent?.extras, name, maxAge, unit)

    @JvmStatic
    fun getBundle(bundle: Bundle?, name: String): PersistableBundle? =
      getBundle(bundle, name, 2L, TimeUnit.MINUTES)

    @JvmStatic
    fun getBundle(bundle: Bundle?, name: String, maxAge: Long): PersistableBundle? =
      getBundle(bundle, name, maxAge, TimeUnit.MINUTES)

    /**
     * The value is read as any Parcelable and cast with as?, so a parcelable of another type gives
     * null instead of throwing.
     */
    @JvmStatic
    fun getBundle(bundle: Bundle?, name: String, maxAge: Long, unit: TimeUnit): PersistableBundle? =
      TimedBundles.ifWithinAge(bundle, maxAge, unit) { it.getParcelable<Parcelable>(name) as? PersistableBundle }

    @JvmStatic
    fun getLong(intent: Intent?, name: String): Long? =
      getLong(intent, name, 2L, TimeUnit.MINUTES)

    @JvmStatic
    fun getLong(intent: Intent?, name: String, maxAge: Long): Long? =
      getLong(intent, name, maxAge, TimeUnit.MINUTES)

    @JvmStatic
    fun getLong(intent: Intent?, name: String, maxAge: Long, unit: TimeUnit): Long? =
      getLong(intent?.extras, name, maxAge, unit)

    @JvmStatic
    fun getLong(bundle: Bundle?, name: String): Long? =
      getLong(bundle, name, 2L, TimeUnit.MINUTES)

    @JvmStatic
    fun getLong(bundle: Bundle?, name: String, maxAge: Long): Long? =
      getLong(bundle, name, maxAge, TimeUnit.MINUTES)

    /**
     * Any Number is widened to Long, so an Int stored under the name is read too: 42 gives 42L. A
     * non-numeric value gives null.
     */
    @JvmStatic
    fun getLong(bundle: Bundle?, name: String, maxAge: Long, unit: TimeUnit): Long? =
      TimedBundles.ifWithinAge(bundle, maxAge, unit) { (it.get(name) as? Number)?.toLong() }

    @JvmStatic
    fun getString(intent: Intent?, name: String): String? =
      getString(intent, name, 2L, TimeUnit.MINUTES)

    @JvmStatic
    fun getString(intent: Intent?, name: String, maxAge: Long): String? =
      getString(intent, name, maxAge, TimeUnit.MINUTES)

    @JvmStatic
    fun getString(intent: Intent?, name: String, maxAge: Long, unit: TimeUnit): String? =
      getString(intent?.extras, name, maxAge, unit)

    @JvmStatic
    fun getString(bundle: Bundle?, name: String): String? =
      getString(bundle, name, 2L, TimeUnit.MINUTES)

    @JvmStatic
    fun getString(bundle: Bundle?, name: String, maxAge: Long): String? =
      getString(bundle, name, maxAge, TimeUnit.MINUTES)

    /**
     * Bundle.getString gives null when the name is absent or holds a value that is not a String.
     */
    @JvmStatic
    fun getString(bundle: Bundle?, name: String, maxAge: Long, unit: TimeUnit): String? =
      TimedBundles.ifWithinAge(bundle, maxAge, unit) { it.getString(name) }

    /**
     * POS data is included by default. Only the four-argument overloads can leave it out.
     */
    @JvmStatic
    fun toString(intent: Intent?): String =
      toString(intent, 2L, TimeUnit.MINUTES, true)

    @JvmStatic
    fun toString(intent: Intent?, maxAge: Long): String =
      toString(intent, maxAge, TimeUnit.MINUTES, true)

    @JvmStatic
    fun toString(intent: Intent?, maxAge: Long, unit: TimeUnit): String =
      toString(intent, maxAge, unit, true)

    /**
     * Passing false keeps POS data out of the text, for example when the result is logged.
     */
    @JvmStatic
    fun toString(intent: Intent?, maxAge: Long, unit: TimeUnit, includePosData: Boolean): String =
      toString(intent?.extras, maxAge, unit, includePosData)

    @JvmStatic
    fun toString(bundle: Bundle?): String =
      toString(bundle, 2L, TimeUnit.MINUTES, true)

    @JvmStatic
    fun toString(bundle: Bundle?, maxAge: Long): String =
      toString(bundle, maxAge, TimeUnit.MINUTES, true)

    @JvmStatic
    fun toString(bundle: Bundle?, maxAge: Long, unit: TimeUnit): String =
      toString(bundle, maxAge, unit, true)

    @JvmStatic
    fun toString(bundle: Bundle?, maxAge: Long, unit: TimeUnit, includePosData: Boolean): String =
      TimedBundles.describeBundle(bundle, maxAge, unit, includePosData).toString()
  }

  /** Request identifier. */
  val id: String

  /** The manager that owns this request. */
  val manager: Manager<out Action<*>>

  /** The request action to be performed. */
  val action: Action<*>

  /** Returns the request action as the given generic [Action] type. */
  fun <R, T: Action<R>> action() : T

  /** Request options, if any. */
  val options: RequestOptions?

  /** Returns the request options as the given [RequestOptions] type. */
  fun <T: RequestOptions> options(): T?

  /** Returns the current request state. */
  val state: RequestState

  /** Request code, if any. */
  val requestCode: Long?

  /** Callback currently being dispatched, if any. */
  val dispatchingCallback: Int?

  /** Returns true if this requests should remain in background, false otherwise. */
  val mustRemainInBackground: Boolean

  /** Returns the transaction request identifier. */
  val transactionRequestId: String

  val abortAttempted: Long?

  /** Returns the request creation time. */
  val created: Long

  /** Returns the last update time. */
  val updated: Long

  /** Returns the time the request was processed, if any. */
  val processed: Long?

  /** Returns the request duration, if any. */
  val duration: Long?

  /** Returns the request capabilities. */
  val capabilities: Capabilities

  /** The log of the owning manager. */
  override val log: Logger
    get() = manager.log

  /** Returns true if this request is immutable. */
  override fun immutable(): Boolean

  /** Returns true if this request is read only. */
  val readOnly: Boolean

  /** Returns true if this request was marked for abortion. */
  fun abort(detailedCode: Int, reason: String? = null): Boolean =
    abort(detailedCode, reason, null)

  /** Returns true if this request was marked for abortion; [onAbort] is notified of the outcome. */
  fun abort(detailedCode: Int, reason: String? = null, onAbort: RequestHandlerOnAbort?): Boolean

  /**
   * Processes this request if necessary.
   *
   * @return True if successful, false otherwise.
   */
  fun process(): Boolean

  override fun processChunk(current: ChunkedList.Chunk): Boolean

  override fun <T> toOutput(type: OutputType<T>, alternate: Boolean, index: Int?, logLevel: Int?, tag: String?): T

}
