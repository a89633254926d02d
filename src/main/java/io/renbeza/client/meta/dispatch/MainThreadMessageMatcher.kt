/*
 * Returns true when a message contains any phrase in SAMPLES as a case-sensitive substring,
 * stopping at the first hit; null or blank messages give false.
 */
package io.renbeza.client.meta.dispatch

internal object MainThreadMessageMatcher : (String?) -> Boolean {
  val SAMPLES = arrayOf("on the main thread", "from main thread", "original thread", "Already resumed", "Already suspended")
  override fun invoke(message: String?): Boolean {
    return when {
      message.isNullOrBlank() -> false
      else -> {
        var i = 0
        var found = false
        while (i < SAMPLES.size && !found) {
          found = message.contains(SAMPLES[i])
          i++
        }
        found
      }
    }
  }
}
