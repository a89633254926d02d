package com.veltevel.print

import android.app.Application
import org.robolectric.RuntimeEnvironment
import com.veltevel.compliance.norwaySale
import com.veltevel.compliance.receipts.ReceiptPrintPolicy
import com.veltevel.compliance.receipts.TransactionReceiptPrinter
import com.veltevel.compliance.resetJournal
import com.veltevel.data.prefs.TillConfigStore
import com.veltevel.stubs.hosts.EscPosNetworkPrinterStub
import java.net.ServerSocket
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ReceiptPrintTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val printer = EscPosNetworkPrinterStub()
    private lateinit var store: TillConfigStore

    @Before
    fun setUp() {
        store = TillConfigStore(app)
        store.assignedPrinterAddress = "127.0.0.1"
        store.assignedPrinterPort = printer.port
    }

    @After
    fun tearDown() = printer.close()

    private fun text(bytes: ByteArray) = String(bytes, Charsets.UTF_8)

    @Test
    fun receiptIsPrintedAsEscPosToTheNetworkPrinter() {
        val done = CountDownLatch(1)
        // The callback sets this value on another thread; the latch await below makes it visible
        // before it is read.
        var result: Pair<Boolean, String?>? = null
        ReceiptPrintHelper.executePrint(
            context = app,
            tillConfigStore = store,
            paymentEngine = null,
            lines = listOf(ReceiptPrintHelper.ReceiptLine("Flat white", quantity = 2, unitPrice = 3.2, lineTotal = 6.4)),
            total = 6.4,
            discountTotal = 0.0,
            changeGiven = 0.0,
            paymentMethod = "card",
        ) { ok, err ->
            result = ok to err
            done.countDown()
        }
        assertTrue(done.await(10, TimeUnit.SECONDS))
        // true with a null error means the print succeeded.
        assertEquals(true to null, result)
        val job = printer.awaitJob()!!
        // ESC @ (initialise) first, then the receipt text.
        assertEquals(0x1B.toByte(), job[0])
        assertEquals(0x40.toByte(), job[1])
        assertTrue(text(job).contains("Flat white"))
        // The 6.4 total is printed with two decimals as 6.40, and the payment method is printed in
        // upper case.
        assertTrue(text(job).contains("6.40"))
        assertTrue(text(job).contains("CARD"))
    }

    @Test
    fun kitchenTicketReachesTheKitchenPrinter() {
        val done = CountDownLatch(1)
        var ok = false
        KitchenTicketPrinter("127.0.0.1", printer.port, context = app).printKitchenTicket(
            listOf(
                KitchenTicketPrinter.KitchenLine("Burger", "Medium", 2, sectionHeader = "MAINS", condimentLines = listOf("No onion")),
            ),
            tableName = "Table 4",
        ) { success, _ ->
            ok = success
            done.countDown()
        }
        assertTrue(done.await(10, TimeUnit.SECONDS))
        assertTrue(ok)
        val ticket = text(printer.awaitJob()!!)
        assertTrue(ticket.contains("Table 4"))
        // The ticket line joins the product name and the variation in brackets.
        assertTrue(ticket.contains("Burger (Medium)"))
        assertTrue(ticket.contains("No onion"))
    }

    @Test
    fun unreachablePrinterReportsFailure() {
        // The socket is closed at once, so nothing listens on this port and the connect fails.
        val closedPort = ServerSocket(0).use { it.localPort }
        store.assignedPrinterPort = closedPort
        val done = CountDownLatch(1)
        var ok = true
        ReceiptPrintHelper.executePrint(app, store, null, listOf(ReceiptPrintHelper.ReceiptLine("Tea", quantity = 1, unitPrice = 2.0, lineTotal = 2.0)), 2.0, 0.0, 0.0, "cash") { success, _ ->
            ok = success
            done.countDown()
        }
        // A longer wait than the success tests, to leave time for the failed connect to report.
        assertTrue(done.await(15, TimeUnit.SECONDS))
        assertFalse(ok)
    }

    /**
     * Prints norwaySale(txnRef, 45.0), waits up to 10 seconds for the callback and returns its
     * outcome.
     */
    private fun printStored(txnRef: String): TransactionReceiptPrinter.PrintOutcome = runBlocking {
        var outcome: TransactionReceiptPrinter.PrintOutcome? = null
        val done = CountDownLatch(1)
        TransactionReceiptPrinter.print(app, store, null, norwaySale(txnRef, 45.0)) {
            outcome = it
            done.countDown()
        }
        assertTrue(done.await(10, TimeUnit.SECONDS))
        outcome!!
    }

    @Test
    fun norwayAllowsTheOriginalAndOneKopiOnly() {
        store.venueCurrency = "NOK"
        // Resetting the journal clears earlier prints, so R7 starts with none.
        resetJournal(app)
        // For the same sale, the first print is the original without KOPI, the second is marked
        // KOPI, and the third is refused with CopyLimitReached.
        assertEquals(TransactionReceiptPrinter.PrintOutcome.Sent, printStored("R7"))
        assertFalse(text(printer.awaitJob()!!).contains("KOPI"))
        assertEquals(TransactionReceiptPrinter.PrintOutcome.Sent, printStored("R7"))
        assertTrue(text(printer.awaitJob()!!).contains("KOPI"))
        assertEquals(TransactionReceiptPrinter.PrintOutcome.CopyLimitReached, printStored("R7"))
        // A 500 ms wait returning null shows the refused copy sent nothing.
        assertNull(printer.awaitJob(500))
    }

    @Test
    fun electronicReceiptLocksPaperPrinting() {
        store.venueCurrency = "NOK"
        resetJournal(app)
        // An electronic delivery recorded under c-R8 before any print makes printing R8 return
        // ElectronicDeliveryLocked, and no job reaches the printer.
        ReceiptPrintPolicy.recordElectronicDelivery(app, "c-R8")
        assertEquals(TransactionReceiptPrinter.PrintOutcome.ElectronicDeliveryLocked, printStored("R8"))
        assertNull(printer.awaitJob(500))
    }
}
