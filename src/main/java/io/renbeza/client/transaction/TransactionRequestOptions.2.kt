@file:JvmName("TransactionUtil")
@file:JvmMultifileClass

package io.renbeza.client.transaction

/** Sets the app [text] for a specific [id]. */
operator fun TransactionRequestOptions.set(id: Int, text: Int?) {
    appText(id, text)
}

/** Sets the app [text] for a specific [id]. */
operator fun TransactionRequestOptions.set(id: Int, text: String?) {
    appText(id, text)
}

/** Sets the app title and text from [titleAndText] for a specific [id]. */
operator fun TransactionRequestOptions.set(id: Int, titleAndText: Pair<Any?, Any?>) {
    when (val title = titleAndText.first) {
        is String -> appTitle(id, title)
        is Int -> appTitle(id, title)
        // The cast picks the String overload, since a bare null would match both the Int and
        // String overloads.
        null -> appTitle(id, null as String?)
        else -> throw IllegalArgumentException("title !~ $title")
    }
    // The title is already set if an unsupported text type throws here.
    when (val text = titleAndText.second) {
        is String -> appText(id, text)
        is Int -> appText(id, text)
        null -> appText(id, null as String?)
        else -> throw IllegalArgumentException("text !~ $text")
    }
}
