@file:JvmName("TransactionUtil")
@file:JvmMultifileClass

package io.renbeza.client.transaction

/**
 * Lowest and highest supported transaction failure code.
 */
public const val TRANSACTION_FAILURE_CODE_MIN : Int = 1000
/**
 * The range is inclusive, 1000..1999; every code in TransactionFailures, 1000 to 1810, lies within
 * it.
 */
public const val TRANSACTION_FAILURE_CODE_MAX : Int = 1999

/**
 * Sets only the app text; the title is left as it is.
 */
public fun set(options: TransactionRequestOptions, id: Int, value: Int?) {
    options.setAppText(id, value)
}

public fun set(options: TransactionRequestOptions, id: Int, value: String?) {
    options.setAppText(id, value)
}

// The first value is the title and the second the text, each either a resource id or a string
public fun set(options: TransactionRequestOptions, id: Int, value: Pair<Any, Any>?) {
    // A null pair passes null for both the title and the text. A value that is not an Int is
    // passed as its toString().
    when (val title = value?.first) {
        is Int -> options.setAppTitle(id, title)
        else -> options.setAppTitle(id, title?.toString())
    }
    when (val text = value?.second) {
        is Int -> options.setAppText(id, text)
        else -> options.setAppText(id, text?.toString())
    }
}
