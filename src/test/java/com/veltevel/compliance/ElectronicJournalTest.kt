/*
 * Exercises the electronic journal for a venue priced in NOK under Robolectric: provisioning,
 * signing each appended entry into a chain, the boot checks that block sales or log a reset or a
 * gap, the audit XML export and reprovisioning. Every test starts from setUp, which sets the
 * currency and then rebuilds the journal service and database singletons through resetJournal.
 * Entries are linked by copying the previous signature into prevSignature, and each one is checked
 * with TransactionSigner.verify against the alias the service reports. Exported files are read by
 * registering an output stream on the MediaStore Downloads URI that the export's own insert is
 * expected to get.
 */
package com.veltevel.compliance

import android.app.Application
import android.content.ContentValues
import android.net.Uri
import android.provider.MediaStore
import org.robolectric.RuntimeEnvironment
import com.veltevel.compliance.crypto.KeyProtectionTier
import com.veltevel.compliance.crypto.TransactionSigner
import com.veltevel.compliance.journal.ElectronicJournalService
import com.veltevel.compliance.provisioning.JournalProvisioner
import com.veltevel.compliance.provisioning.ProvisioningOutcome
import com.veltevel.compliance.provisioning.ReprovisioningHandler
import com.veltevel.compliance.saft.CompanyInfo
import com.veltevel.compliance.saft.LocationInfo
import com.veltevel.compliance.redress.ChainRedressValidator
import com.veltevel.compliance.saft.AuditExportHandler
import com.veltevel.FlintApplication
import com.veltevel.data.db.AppDatabase
import com.veltevel.data.entities.Transaction
import com.veltevel.data.prefs.TillConfigStore
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.Job
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Drops the journal service and database singletons so each test starts with a fresh register,
 * once the app's own boot check (FlintApplication.onCreate, in the background) has finished.
 */
internal fun resetJournal(app: Application) {
    // The application scope's Job children are joined first because background boot work still
    // running could recreate the singletons or write entries after they are dropped; the `!!`
    // fails fast if that scope has no Job.
    runBlocking { (app as FlintApplication).applicationScope.coroutineContext[Job]!!.children.forEach { it.join() } }
    // The private static `instance` field is cleared by reflection, with a null receiver because
    // it is static, so the next getInstance builds a new service.
    ElectronicJournalService::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    // The database is rebuilt as well, so the rebuilt service starts with empty journal tables.
    AppDatabase.forceReset(app)
}

/**
 * The subtotal and tax split the total 80/20, which matches the 25% line rate: for 45.0 the
 * subtotal is 36.0 and the tax 9.0, and 36 × 1.25 = 45. The id, clientTxnId and reference all come
 * from ref, so "R2" gives "id-R2", "c-R2" and "R2"; the reprovisioning test expects the
 * clientTxnId in the export's transID.
 */
internal fun norwaySale(ref: String, total: Double, type: String = "sale") = Transaction(
    id = "id-$ref",
    clientTxnId = "c-$ref",
    reference = ref,
    itemsJson = JSONArray().put(
        JSONObject().put("product_name", "Coffee").put("name", "Coffee").put("quantity", 1)
            .put("unit_price", total).put("line_total", total).put("tax_rate", 25.0),
    ).toString(),
    subtotal = total * 0.8,
    taxTotal = total * 0.2,
    total = total,
    paymentMethod = "card",
    transactionType = type,
    status = "completed",
)

@RunWith(RobolectricTestRunner::class)
class ElectronicJournalTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        // The journal only acts for NOK: with GBP, provisioning is NotApplicable, appends return
        // null and the export fails.
        TillConfigStore(app).venueCurrency = "NOK"
        resetJournal(app)
    }

    /** The XML the next Downloads (MediaStore) insert receives. */
    private fun captureNextDownload(): ByteArrayOutputStream {
        // An empty row is inserted into Downloads only to learn which id the resolver hands out.
        val probe = app.contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, ContentValues())!!
        // The next URI keeps everything before the last slash and adds one to the id, so a probe
        // ending in /5 gives /6.
        val next = Uri.parse(probe.toString().substringBeforeLast('/') + "/" + (probe.lastPathSegment!!.toLong() + 1))
        // Writes to that URI land in the returned buffer; this only works if the export's insert
        // is the very next one.
        return ByteArrayOutputStream().also { shadowOf(app.contentResolver).registerOutputStream(next, it) }
    }

    @Test
    fun salesAreAppendedAsASignedChainThatVerifies() = runBlocking {
        // No Android keystore under Robolectric: provisioning lands on the software tier.
        val outcome = JournalProvisioner.provisionIfRequired(app)
        // Passing the outcome's text as the message shows what came back when it is not
        // Provisioned.
        assertTrue(outcome.toString(), outcome is ProvisioningOutcome.Provisioned)
        assertEquals(KeyProtectionTier.SOFTWARE, (outcome as ProvisioningOutcome.Provisioned).keyTier)

        val ej = ElectronicJournalService.getInstance(app)
        // A non-null result means the entry was stored; null means the append was refused.
        assertNotNull(ej.appendFromTransaction(norwaySale("R1", 45.0)))
        assertNotNull(ej.appendFromTransaction(norwaySale("R2", 12.5, type = "return")))
        // A restarted till (new service instance) keeps signing with the register's stored keys.
        ElectronicJournalService::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        // Only the service was dropped, not the database, so the system event continues the same
        // chain as sequence 3.
        val restarted = ElectronicJournalService.getInstance(app)
        assertNotNull(restarted.appendSystemEvent("TRAINING_TOGGLE", "Training mode set to false"))

        val entries = restarted.getEntries()
        // The numbering runs 1 to 3 without a gap across the restart and across the sale, return
        // and system event.
        assertEquals(listOf(1L, 2L, 3L), entries.map { it.sequenceNumber })
        assertEquals("GENESIS", entries[0].prevSignature)
        // zipWithNext gives the pairs (1,2) and (2,3); each later entry's prevSignature must equal
        // the signature of the entry before it.
        entries.zipWithNext().forEach { (a, b) -> assertEquals(a.signature, b.prevSignature) }
        val first = entries[0]
        // The signed text is date|time|receipt|total to two decimals|previous signature, so R1 for
        // 45.0 ends in "|R1|45.00|GENESIS".
        assertEquals("${first.eventDate}|${first.eventTime}|R1|45.00|GENESIS", first.signingString)
        val alias = restarted.signingKeyAlias()
        entries.forEach {
            assertTrue(TransactionSigner.verify(alias, it.signingString, it.signature))
            // The software tier requires the payload to be encrypted.
            assertTrue(it.payloadEncrypted)
            assertEquals("SOFTWARE", it.keyTier)
        }
        // Changing only the amount in the signed text makes verification fail, which shows the
        // total is covered by the signature.
        assertFalse(TransactionSigner.verify(alias, first.signingString.replace("45.00", "46.00"), first.signature))

        // One view per entry, in order: views[1] is the R2 return and views[2] is the system
        // event.
        val views = restarted.toViews(entries)
        assertEquals(3, views.size)
        assertEquals("Coffee", views[0].lineItems.single().description)
        assertTrue(views[1].isReturn)
        // The public signing key is exported as PEM text.
        assertTrue(restarted.exportSigningPublicKeyPem()!!.startsWith("-----BEGIN PUBLIC KEY-----"))
    }

    @Test
    fun journalBehindCloudBlocksSalesUntilCleared() = runBlocking {
        val ej = ElectronicJournalService.getInstance(app)
        ej.appendFromTransaction(norwaySale("R1", 20.0))
        // The cloud's watermark is set to sequence 5 while the local journal holds one entry, so
        // the till is behind the cloud.
        ChainRedressValidator.updateCloudWatermark(app, 5L, "cloud-signature")

        val result = ChainRedressValidator.validateOnBoot(app)
        assertTrue(result.toString(), result is ChainRedressValidator.RedressResult.SalesBlocked)
        assertNotNull(ej.salesBlockedReason())
        // The blocked register refuses the sale: nothing is journalled.
        assertNull(ej.appendFromTransaction(norwaySale("R2", 20.0)))
        // Still one entry: the refused sale added nothing to the journal.
        assertEquals(1, ej.getEntries().size)

        // Once the block is cleared, the same receipt is accepted.
        ChainRedressValidator.clearSalesBlock(app)
        assertNotNull(ej.appendFromTransaction(norwaySale("R2", 20.0)))
    }

    @Test
    fun wipedJournalLogsAResetAndStartsANewSequence() = runBlocking {
        val ej = ElectronicJournalService.getInstance(app)
        ej.appendFromTransaction(norwaySale("R1", 20.0))
        // Only the database is wiped here; the service instance `ej` stays and reads the new,
        // empty tables.
        AppDatabase.forceReset(app)

        val result = ChainRedressValidator.validateOnBoot(app)
        // The result carries 1, and afterwards the journal holds only the reset event, which
        // starts a new chain.
        assertEquals(ChainRedressValidator.RedressResult.ResetLogged(1L), result)
        val entries = ej.getEntries()
        assertEquals("DATABASE_RESET", entries.single().eventType)
        assertEquals("GENESIS", entries.single().prevSignature)
    }

    @Test
    fun sequenceHoleIsLoggedAsChainGap() = runBlocking {
        val ej = ElectronicJournalService.getInstance(app)
        val e1 = ej.appendFromTransaction(norwaySale("R1", 20.0))!!
        val dao = AppDatabase.getInstance(app).electronicJournalDao()
        // Entry 1 is copied as sequence 3, so sequence 2 is missing from the stored chain.
        dao.insert(e1.copy(id = 0, sequenceNumber = 3, receiptNo = "R3"))

        val result = ChainRedressValidator.validateOnBoot(app)
        // The result carries 4, one past the highest stored sequence 3, and the gap event is the
        // newest entry.
        assertEquals(ChainRedressValidator.RedressResult.GapLogged(4L), result)
        assertEquals("CHAIN_GAP", ej.getEntries().last().eventType)
    }

    @Test
    fun saftExportWritesTheRegisterJournal() = runBlocking {
        val ej = ElectronicJournalService.getInstance(app)
        ej.appendFromTransaction(norwaySale("R1", 45.0))
        ej.appendFromTransaction(norwaySale("R2", 12.5, type = "return"))
        val out = captureNextDownload()

        // The export writes its XML through MediaStore into the buffer captured above.
        val result = AuditExportHandler(app).exportFullAudit()
        assertTrue(result.toString(), result is AuditExportHandler.ExportResult.Success)
        assertEquals(2, (result as AuditExportHandler.ExportResult.Success).entryCount)
        assertTrue(result.displayPath.startsWith("Downloads/Kestrel/SAFT_CashRegister_"))
        val xml = out.toString("UTF-8")
        assertTrue(xml.startsWith("<?xml"))
        assertTrue(xml.contains("<registerID>${ej.ensureRegisterId()}</registerID>"))
        // The entry count and the number of cashtransaction elements are both 2, so only the sale
        // and the return are in the file, not the AUDIT_EXPORT entry.
        assertEquals(2, Regex("<cashtransaction>").findAll(xml).count())
        assertTrue(xml.contains("<transType>RETURN</transType>"))
        // Never synced on the software tier: the export carries the audit flag.
        assertTrue(xml.contains("EXTENDED_OFFLINE_SOFTWARE_TIER"))
        // The export itself is journalled after the file is written.
        assertEquals("AUDIT_EXPORT", ej.getEntries().last().eventType)
    }

    @Test
    fun reprovisioningExportsUnsyncedRecordsAndStartsANewChain() = runBlocking {
        val ej = ElectronicJournalService.getInstance(app)
        ej.appendFromTransaction(norwaySale("R1", 45.0))
        ej.appendFromTransaction(norwaySale("R2", 5.0))
        // Marking sequence 1 as synced leaves only sequence 2 unsynced.
        ej.markJournalSyncedThrough(1L)
        val oldRegister = ej.ensureRegisterId()
        val out = captureNextDownload()

        // Reprovisioning receives the company number and name and the location, and returns the
        // new register id and the hand-off file name.
        val result = ReprovisioningHandler.handleReprovisioning(app, CompanyInfo("999888777", "Kafe AS"), LocationInfo("Oslo S"))

        assertTrue(result.newRegisterId != oldRegister)
        assertEquals(result.newRegisterId, ej.ensureRegisterId())
        // The hand-off file name carries the old register id after "preprovision_".
        assertTrue(result.pendingExportFileName!!.contains("preprovision_$oldRegister"))
        // Only the unsynced record (sequence 2) went into the hand-off export.
        val xml = out.toString("UTF-8")
        assertEquals(1, Regex("<cashtransaction>").findAll(xml).count())
        assertTrue(xml.contains("<transID>c-R2</transID>"))
        val dao = AppDatabase.getInstance(app).electronicJournalDao()
        // The old register's records stay in the table, and its chain ends with a REPROVISION
        // event.
        assertEquals("REPROVISION", dao.getAllForRegister(oldRegister).last().eventType)
        val fresh = ej.getEntries()
        // The new register's journal starts with a single ADMIN entry from GENESIS, signed under
        // the current key alias.
        assertEquals(listOf("ADMIN"), fresh.map { it.eventType })
        assertEquals("GENESIS", fresh.single().prevSignature)
        assertTrue(TransactionSigner.verify(ej.signingKeyAlias(), fresh.single().signingString, fresh.single().signature))
    }

    @Test
    fun outsideNorwayNothingIsJournalledOrExported() = runBlocking {
        // This overrides the NOK currency that setUp stored.
        TillConfigStore(app).venueCurrency = "GBP"
        assertTrue(JournalProvisioner.provisionIfRequired(app) is ProvisioningOutcome.NotApplicable)
        val ej = ElectronicJournalService.getInstance(app)
        assertNull(ej.appendFromTransaction(norwaySale("R1", 10.0)))
        assertTrue(AuditExportHandler(app).exportFullAudit() is AuditExportHandler.ExportResult.Failure)
    }
}
