/*
 * Carries a log message, its format arguments and an optional throwable as a LogEvent that can be
 * passed through an Android Parcel. writeToParcel flattens everything to strings in a fixed order:
 * message, each argument's toString, the throwable's class name and message, then one string per
 * stack frame. createFromParcel reads them back in that same order. It rebuilds a ParsedThrowable
 * that keeps only the class name, message and reparsed frames, so the original throwable and
 * argument types do not survive the round trip.
 */
package io.renbeza.client.meta.log

import android.os.Parcel
import android.os.Parcelable
import io.renbeza.client.meta.logging.LogEvent
import kotlin.text.Regex

/**
 * Throwable rebuilt from a parcel; the original class is not created, so its name is kept as a
 * string and toString prints the usual "Class: message" form.
 */
private class ParsedThrowable(
    message: String?,
    val className: String,
) : Exception(message) {
    override fun toString(): String = "$className: $message"
}

open class LogError(
    message: String? = null,
    override val args: Array<out Any?>,
    override val throwable: Throwable? = null,
) : LogEvent, Parcelable {

    constructor(message: String?, throwable: Throwable? = null) : this(message, arrayOf(), throwable)

    /**
     * A null message becomes the text "null", so it also reads back as "null" after parceling.
     */
    override val message: String = message ?: "null"

    override fun describeContents(): Int = 0

    /**
     * Messages and args are compared element by element, but throwables use their own equals,
     * which is identity for most Throwable classes; hashCode uses only the message, which still
     * agrees with equals.
     */
    override fun equals(other: Any?): Boolean {
        if (other !is LogError) return false
        if (this === other) return true
        else if (message != other.message) return false
        else if (throwable != other.throwable) return false
        else if (!args.contentEquals(other.args)) return false
        return true
    }

    override fun hashCode(): Int = message.hashCode()

    override fun toString(): String = message

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(message)

        // Each argument becomes its toString, and null entries stay null, so createFromParcel only
        // ever sees strings.
        val argsArray: Array<String?> = args.map { arg -> arg?.toString() }.toTypedArray()
        dest.writeStringArray(argsArray)

        // Both strings are written even when null, so the reader's field order never shifts.
        dest.writeString(throwable?.let { t -> t::class.java.name })
        dest.writeString(throwable?.message)

        // Each frame is written through StackTraceElement.toString, for example
        // "com.a.B.run(B.kt:12)", which FRAME_REGEX parses back.
        val stackTraceElementStrings: Array<String> = throwable?.stackTrace.orEmpty().map(Any?::toString).toTypedArray()
        dest.writeStringArray(stackTraceElementStrings)
    }

    companion object CREATOR : Parcelable.Creator<LogError> {
        /**
         * For "com.a.B.run(B.kt:12)" FRAME_REGEX gives class "com.a.B", method "run" and location
         * "B.kt:12"; LOCATION_REGEX then splits that location into "B.kt" and 12.
         */
        private val FRAME_REGEX: Regex = Regex("^(.+)\\.([^.]+)\\((.+)\\)$")
        private val LOCATION_REGEX: Regex = Regex("^([^:]+):(\\d+)$")

        override fun createFromParcel(parcel: Parcel): LogError {
            val messageOrNull: String? = parcel.readString()
            @Suppress("UNCHECKED_CAST")
            val argsOrNull: Array<Any?>? = parcel.createStringArray() as Array<Any?>?

            val throwableClassnameOrNull: String? = parcel.readString()
            val throwableClassMessageOrNull: String? = parcel.readString()
            val throwableStackTraceStringsOrNull: Array<String>? = parcel.createStringArray()

            // The throwable is rebuilt only when both the class name and the message are non-null,
            // so a throwable written with a null message reads back as none.
            val throwableOrNull: Throwable? = if (throwableClassnameOrNull == null || throwableClassMessageOrNull == null) null
            else ParsedThrowable(throwableClassMessageOrNull, throwableClassnameOrNull).also { exception ->
                if (!throwableStackTraceStringsOrNull.isNullOrEmpty()) {
                    exception.stackTrace = ArrayList<StackTraceElement>().apply {
                        for (s: String in throwableStackTraceStringsOrNull) {
                            // Frame strings that do not match the pattern are dropped.
                            val match: MatchResult = (FRAME_REGEX.find(s) ?: continue)
                            runCatching {
                                val (frameClass: String, frameMethod: String, frameLocation: String) = match.destructured
                                // A location without ":line", such as "Native Method", keeps the
                                // whole text as the file name; its line is -2 if it contains
                                // "Native", else -1. A line number too large for Int makes toInt
                                // throw, and runCatching skips that frame.
                                val (frameFile: String, frameLine: Int) = LOCATION_REGEX.find(frameLocation)
                                    ?.destructured?.let { (file, line) -> file to line.toInt() }
                                    ?: (frameLocation to if (frameLocation.contains("Native")) -2 else -1)
                                add(StackTraceElement(frameClass, frameMethod, frameFile, frameLine))
                            }.getOrNull()
                        }
                    }.toTypedArray()
                }
            }
            // A missing argument array becomes empty.
            return LogError(messageOrNull, argsOrNull ?: emptyArray(), throwableOrNull)
        }

        override fun newArray(size: Int): Array<LogError?> = arrayOfNulls(size)
    }

}
