/*
 * Builds a receipt bundle in the shape the Renbeza app sends and reads it with
 * `TransactionMarshaller.readReceipt` under request id "req-1". It then checks the formatted text,
 * a single block, and field values and names. The `receipt` helper varies only the state and
 * whether template bytes are attached. When no template is attached, layout falls back to the
 * built-in template for the processor named in the config bundle. Each test gets its own client,
 * which `tearDown` disposes.
 */
package io.renbeza.client.meta.terminal

import android.app.Application
import android.os.PersistableBundle
import io.renbeza.client.ClientOptions
import io.renbeza.client.FailureException
import io.renbeza.client.Renbeza
import io.renbeza.client.domain.Integrator
import io.renbeza.client.domain.IntegratorEnvironment
import io.renbeza.client.domain.TransactionStates
import io.renbeza.client.meta.bundle.protocol30
import io.renbeza.client.meta.bundle3.putNamedValue
import io.renbeza.client.meta.bundle3.putValue
import io.renbeza.client.meta.dispatch.RenbezaClient
import io.renbeza.client.meta.marshalling.TransactionMarshaller
import io.renbeza.client.meta.protocol.keys.DataKeys
import io.renbeza.client.meta.schema.keys.domain.SchemeKeys
import io.renbeza.client.meta.schema.keys.domain.StoreKeys
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * A receipt as the Renbeza app sends it, read by the transaction marshaller and laid out by its
 * template: the template sent with it, else the processor's built-in one.
 */
@RunWith(RobolectricTestRunner::class)
class ReceiptTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private lateinit var client: RenbezaClient

    @Before
    fun setUp() {
        client = Renbeza.newClient(ClientOptions(app, Integrator("till", "merchant", charArrayOf(),
            IntegratorEnvironment.KotlinEnvironment("kotlin", app.packageName)))) as RenbezaClient
    }

    @After
    fun tearDown() {
        Renbeza.disposeClient()
    }

    /**
     * Unlike a template with `<bold>`, `STORE_NAME` here is plain, so "Shop" is centred unadorned:
     * 8 spaces, 4 letters, 8 spaces across 20 columns.
     */
    private val template = """
        @minwidth=20
        [HEADER]<centre>
        {STORE_NAME}
        [BODY:COMPLETED]
        {TERM:name}{TERM}<right>
        Card{PAN}<right,maskstart=4>
        [BODY:DECLINED]
        DECLINED
    """.trimIndent()

    /**
     * The marshaller gets a null log. `readReceipt` may return null, which fails the test with an
     * `AssertionError`.
     */
    private fun receipt(state: String, template: String?) = TransactionMarshaller(client, null).readReceipt(
        PersistableBundle().apply {
            putValue(DataKeys.Receipt.LANGUAGE, "en-GB")
            putValue(DataKeys.Receipt.STATE, state)
            putValue(DataKeys.Receipt.SCHEME, PersistableBundle().apply {
                putValue(SchemeKeys.ID, 1)
                putValue(SchemeKeys.NAME, "VISA")
            })
            putValue(DataKeys.ReceiptToken.TOKEN, "T-1-000001")
            putValue(DataKeys.Receipt.STORE, PersistableBundle().apply {
                putValue(StoreKeys.ID, "31")
                putValue(StoreKeys.PUBLIC_ID, "S00031")
                putValue(StoreKeys.COUNTRY, "GB")
                putValue(StoreKeys.LANGUAGE, "en")
                putValue(StoreKeys.CURRENCY, "GBP")
                putValue(StoreKeys.TIME_ZONE, "Europe/London")
            })
            // "NETS" names the processor whose built-in template is used when no template bytes
            // come with the receipt.
            putValue(DataKeys.Receipt.CONFIG, PersistableBundle().apply { putValue(DataKeys.ReceiptConfig.PROCESSOR, "NETS") })
            // The template travels as raw bytes under `RawData.BYTES`. With a null template the
            // `DATA` key is omitted altogether.
            if (template != null) putValue(DataKeys.Receipt.DATA, PersistableBundle().apply {
                putValue(DataKeys.RawData.BYTES, template.toByteArray())
            })
            putValue(DataKeys.Receipt.FIELDS, PersistableBundle().apply {
                // Field keys are the field name plus ".value" or ".name", matching `{FIELD}` and
                // `{FIELD:name}` in the template.
                putNamedValue("STORE_NAME.value", "Shop")
                putNamedValue("TERM.name", "Terminal")
                putNamedValue("TERM.value", "T-1")
                putNamedValue("PAN.value", "4111111111111111")
            })
        }, protocol30, "req-1") ?: throw AssertionError("no receipt")

    @Test
    fun receiptIsLaidOutByTheTemplateSentWithIt() {
        val receipt = receipt("COMPLETED", template)

        assertEquals(TransactionStates.COMPLETED, receipt.state)
        // `trimEnd` drops the trailing newlines so the comparison does not depend on how the last
        // line ends.
        assertEquals("        Shop        \nTerminal         T-1\nCard************1111", receipt.format().trimEnd('\n'))
        // `get('B')` returns only the rendered body rows, each ending in a newline, without the
        // header.
        assertEquals("Terminal         T-1\nCard************1111\n", receipt.get('B'))
        // `get` returns a field's bound value, and `name` returns its caption.
        assertEquals("T-1", receipt.get("TERM"))
        assertEquals("Terminal", receipt.name("TERM"))
        // The same template and fields with state DECLINED select the DECLINED body instead of the
        // COMPLETED one.
        assertEquals("        Shop        \nDECLINED            ", receipt("DECLINED", template).format().trimEnd('\n'))
    }

    @Test
    fun withoutATemplateTheProcessorsBuiltInOneIsUsed() {
        val text = receipt("COMPLETED", null).format()
        assertTrue(text, text.lines().any { it.startsWith("T-1") })
        assertTrue(text, text.contains("************1111"))
        // The built-in template lays every non-empty line out at 24 columns, wider than the 20 of
        // the sent template.
        assertTrue(text, text.lines().all { it.length == 24 || it.isEmpty() })
    }

    @Test
    fun unknownFieldsAndBlocksFail() {
        val receipt = receipt("COMPLETED", template)
        try {
            // An unknown field name throws a `FailureException` with detailed code 1100.
            receipt.get("NO_SUCH_FIELD")
            fail()
        } catch (e: FailureException) {
            assertEquals(1100, e.failure.detailedCode)
        }
        try {
            // An unknown block letter throws with detailed code 1120, distinct from the
            // unknown-field case.
            receipt.get('X')
            fail()
        } catch (e: FailureException) {
            assertEquals(1120, e.failure.detailedCode)
        }
    }
}
