/*
 * Parses a receipt template from text, then renders it against bound values for a given
 * `BatchStatus`. A `TemplateStore` caches parsed templates and sends parse errors to an optional
 * handler. `TemplateRenderer` lays the rows out with a `TextFormatter` at the template's minimum
 * width or a larger one that is asked for. The header block is always rendered, while only the
 * body block named for the state appears.
 */
package io.renbeza.client.meta.format2

import io.renbeza.client.meta.format3.FormatTemplate
import io.renbeza.client.meta.format4.TextFormatter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import java.util.Locale

class ReceiptTemplateTest {

    /**
     * `AUTH_CODE` is never bound in `data`, and its row is missing from the COMPLETED output. So a
     * row whose field has no binding is left out, not printed empty.
     */
    private val text = """
        @minwidth=20
        # store
        [HEADER]<centre>
        {STORE_NAME}<bold>
        [BODY:COMPLETED]
        {TERM:name}{TERM}<right>
        Card{PAN}<right,maskstart=4>
        {AUTH_CODE:name}{AUTH_CODE}<right>
        [BODY:DECLINED]
        DECLINED
    """.trimIndent()

    /**
     * `putRaw(key, name, value)`: the name fills `{KEY:name}` and the value fills `{KEY}`; "TERM"
     * binds both.
     */
    private fun data(state: BatchStatus) = Bindings(Localiser.localiserFor(Locale.UK), state)
        .putRaw("STORE_NAME", null, "Shop")
        .putRaw("TERM", "Terminal", "T-1")
        .putRaw("PAN", null, "4111111111111111")

    private fun render(template: FormatTemplate, state: BatchStatus, width: Int? = null) =
        TemplateRenderer(template, TextFormatter()).render(data(state), width)

    @Test
    fun storeParsesTemplateTextAndRendersTheBlocksOfTheState() {
        val store = TemplateStore(keepParsedRows = true)
        val template = store.loadFromText("NETS", "A0000000031010", Locale.UK, text)

        assertEquals(20, template.minWidth)
        // 20 columns: the bold "*Shop*" is 6 characters, centred with 7 spaces each side.
        // "Terminal" (8) and the right-aligned "T-1" (3) are split by 9 spaces. The 16-digit PAN
        // shows only its last 4 digits after 12 asterisks.
        assertEquals(
            "       *Shop*       \n" +
            "Terminal         T-1\n" +
            "Card************1111\n",
            render(template, BatchStatus.COMPLETED))
        // A DECLINED render keeps the header, and its fixed text is padded to the full 20 columns.
        assertEquals("       *Shop*       \nDECLINED            \n", render(template, BatchStatus.DECLINED))
        // stored under its id: a second load doesn't parse again
        assertSame(template, store.loadFromText("NETS", "A0000000031010", Locale.UK, "unused"))
    }

    @Test
    fun widerRenderingAndTooNarrowWidth() {
        val template = ExecutionStat().parse(text, "t")!!
        // `lines()` yields a trailing empty string after the last newline, hence `isEmpty()`;
        // every other line must be exactly 30 wide.
        assertTrue(render(template, BatchStatus.COMPLETED, 30).lines().all { it.isEmpty() || it.length == 30 })
        try {
            // 10 is narrower than the template's minimum width of 20, so rendering throws instead
            // of truncating.
            render(template, BatchStatus.COMPLETED, 10)
            fail()
        } catch (e: FormatterException) {
            assertTrue(e.message!!.contains("illegal receipt width"))
        }
    }

    @Test
    fun parseErrorsGoToTheErrorHandler() {
        val store = TemplateStore(false)
        val id = ReceiptConfig("NETS")
        var seen: Exception? = null
        // The unclosed "[BODY" fails to parse. The handler gets the exception plus a fallback and
        // returns that fallback, which is the store's default template.
        val template = store.loadCharSequence(id, "[BODY\n{TERM}") { e, fallback -> seen = e; fallback }
        assertSame(store.getDefaultTemplate(), template)
        assertTrue(seen is ParseException)
        try {
            // With no handler the `ParseException` propagates; "size" is not an accepted specifier
            // after a field name.
            store.loadCharSequence(ReceiptConfig("X"), "{TERM:size}")
            fail()
        } catch (e: ParseException) {
            assertTrue(e.details().contains("illegal field specifier"))
        }
    }
}
