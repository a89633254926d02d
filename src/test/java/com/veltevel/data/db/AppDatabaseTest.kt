/*
 * Checks the Room database AppDatabase through its DAOs and its raw SQLite schema. setUp rebuilds
 * the database, and tearDown closes it and clears the cached static instance so the next test
 * opens a new one. The migration test writes a version-4 file by hand, opens it through Room, and
 * compares its schema with a fresh install's, using schemaOf's order-free sets of columns and
 * indices. The remaining tests store rows through each DAO and check the filters, ordering, counts
 * and status changes that its queries apply.
 */
package com.veltevel.data.db

import android.app.Application
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import org.robolectric.RuntimeEnvironment
import com.veltevel.data.entities.HanDigestEntity
import com.veltevel.data.entities.PendingKitchenPrint
import com.veltevel.data.entities.Product
import com.veltevel.data.entities.ProductGroup
import com.veltevel.data.entities.StaffUserEntity
import com.veltevel.data.entities.StoredSaleSummary
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppDatabaseTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        // Each test starts from a freshly rebuilt database.
        AppDatabase.forceReset(app)
    }

    @After
    fun tearDown() {
        dropCachedInstance()
    }

    /** Closes and forgets the process-wide instance, as a restart of the till would. */
    private fun dropCachedInstance() {
        // The static `instance` field is reached by reflection; it is closed before it is cleared
        // so the file is not left open.
        val field = AppDatabase::class.java.getDeclaredField("instance").apply { isAccessible = true }
        (field.get(null) as AppDatabase?)?.close()
        field.set(null, null)
    }

    /** Every table's columns (name, type, not-null, default, pk position) and indices, order-free. */
    private fun schemaOf(db: AppDatabase): Map<String, Set<String>> {
        val sql = db.openHelper.readableDatabase
        // Room's and Android's own bookkeeping tables are left out, so only the app's tables are
        // compared.
        val tables = sql.query("SELECT name FROM sqlite_master WHERE type='table' AND name NOT LIKE 'sqlite_%' AND name NOT IN ('android_metadata','room_master_table')")
            .use { c -> buildList { while (c.moveToNext()) add(c.getString(0)) } }
        return tables.associateWith { t ->
            val cols = sql.query("PRAGMA table_info(`$t`)").use { c ->
                buildSet { while (c.moveToNext()) add("col ${c.getString(1)} ${c.getString(2)} nn=${c.getInt(3)} d=${c.getString(4)} pk=${c.getInt(5)}") }
            }
            // Auto-created indices have no SQL text and are skipped; only declared indices are
            // compared, by their CREATE statement.
            val idx = sql.query("SELECT sql FROM sqlite_master WHERE type='index' AND tbl_name=? AND sql IS NOT NULL", arrayOf(t)).use { c ->
                buildSet { while (c.moveToNext()) add("idx ${c.getString(0)}") }
            }
            cols + idx
        }
    }

    /**
     * A version-4 file: the tables the migrations alter but never create, without the columns the
     * later steps add, and one unsent sale.
     */
    private fun writeVersion4File(context: Context) {
        // This is the same file name AppDatabase opens, so getInstance finds the hand-written
        // file.
        val file = context.getDatabasePath("flint_pos.db")
        file.parentFile?.mkdirs()
        SQLiteDatabase.openOrCreateDatabase(file, null).use { db ->
            db.execSQL("CREATE TABLE products (id TEXT NOT NULL, name TEXT NOT NULL, longName TEXT, otherLanguageName TEXT, description TEXT, barcode TEXT, imageUrl TEXT, color TEXT, isOpenItem INTEGER NOT NULL, isActive INTEGER NOT NULL, departmentId TEXT, productGroupId TEXT, logicalPrinterId TEXT, standardUnitName TEXT, standardUnitQty REAL, standardUnitType TEXT, sortOrder INTEGER NOT NULL, createdDate TEXT, updatedDate TEXT, createdAt INTEGER NOT NULL, updatedAt INTEGER NOT NULL, PRIMARY KEY(id))")
            db.execSQL("CREATE TABLE transactions (id TEXT NOT NULL, clientTxnId TEXT NOT NULL, reference TEXT NOT NULL, itemsJson TEXT NOT NULL, subtotal REAL NOT NULL, taxTotal REAL NOT NULL, total REAL NOT NULL, paymentMethod TEXT NOT NULL, paymentsJson TEXT, changeGiven REAL NOT NULL, storedSaleId TEXT, status TEXT NOT NULL, uploadedAt INTEGER, saleUuid TEXT, parentSaleUuid TEXT, createdAt INTEGER NOT NULL, PRIMARY KEY(id))")
            db.execSQL("CREATE TABLE stored_sale_summaries (venueId TEXT NOT NULL, ssuuid TEXT NOT NULL, name TEXT NOT NULL, total REAL NOT NULL, PRIMARY KEY(ssuuid))")
            db.execSQL("CREATE TABLE selling_variations (id TEXT NOT NULL, productId TEXT NOT NULL, description TEXT NOT NULL, qty REAL NOT NULL, unitType TEXT NOT NULL, taxRate REAL NOT NULL, price REAL NOT NULL, costPrice REAL, sortOrder INTEGER NOT NULL, PRIMARY KEY(id))")
            db.execSQL("CREATE TABLE product_groups (id TEXT NOT NULL, name TEXT NOT NULL, parentId TEXT, color TEXT, sortOrder INTEGER NOT NULL, PRIMARY KEY(id))")
            db.execSQL("CREATE TABLE departments (id TEXT NOT NULL, name TEXT NOT NULL, departmentGroupId TEXT, color TEXT, sortOrder INTEGER NOT NULL, createdAt INTEGER NOT NULL, updatedAt INTEGER NOT NULL, PRIMARY KEY(id))")
            db.execSQL("CREATE TABLE department_groups (id TEXT NOT NULL, name TEXT NOT NULL, color TEXT, sortOrder INTEGER NOT NULL, PRIMARY KEY(id))")
            // The single sale has no uploadedAt, so it counts as pending upload, and it has no
            // transactionKind column yet.
            db.execSQL("INSERT INTO transactions (id, clientTxnId, reference, itemsJson, subtotal, taxTotal, total, paymentMethod, changeGiven, status, createdAt) VALUES ('t1', 'c1', 'R1', '[]', 8.0, 2.0, 10.0, 'cash', 0.0, 'completed', 1000)")
            // Setting the SQLite user_version to 4 makes Room run every migration from version 4
            // up.
            db.version = 4
        }
    }

    @Test
    fun upgradedFileAndFreshInstallEndWithTheSameSchema() = runBlocking {
        // The cached instance is closed first so the file can be deleted and rewritten.
        dropCachedInstance()
        app.deleteDatabase("flint_pos.db")
        writeVersion4File(app)
        // The boot marker already says 39, so the file is migrated instead of wiped.
        app.getSharedPreferences("flint_db_boot", Context.MODE_PRIVATE).edit().putInt("schema_version", 39).commit()

        // Opening through Room runs the migrations on the version-4 file.
        val migrated = AppDatabase.getInstance(app)
        val migratedSchema = schemaOf(migrated)
        // Migration kept the unsent sale: it was validated, not wiped and recreated.
        val pending = migrated.transactionDao().getPendingUpload()
        assertEquals(listOf("c1"), pending.map { it.clientTxnId })
        // The transactionKind column, which the migration adds, reads "sale" for the old row.
        assertEquals("sale", pending.single().transactionKind)

        val fresh = AppDatabase.forceReset(app)
        // A migrated file and a fresh install must end with the same columns, types, defaults,
        // keys and indices.
        assertEquals(migratedSchema, schemaOf(fresh))
        // The fresh database has no rows, which shows it was recreated rather than reused.
        assertTrue(fresh.transactionDao().getPendingUpload().isEmpty())
    }

    @Test
    fun productGroupScopesCoverChildAndGrandchildGroups() = runBlocking {
        val db = AppDatabase.getInstance(app)
        db.productGroupDao().insertAll(
            listOf(
                ProductGroup(id = "drinks", name = "Drinks"),
                ProductGroup(id = "hot", name = "Hot", parentId = "drinks"),
                ProductGroup(id = "tea", name = "Tea", parentId = "hot"),
                ProductGroup(id = "food", name = "Food"),
            ),
        )
        db.productDao().insertAll(
            listOf(
                Product(id = "p1", name = "Espresso", productGroupId = "hot"),
                Product(id = "p2", name = "Earl Grey", productGroupId = "tea"),
                Product(id = "p3", name = "Soup", productGroupId = "food"),
                Product(id = "p4", name = "Old tea", productGroupId = "tea", isActive = false),
            ),
        )
        val dao = db.productDao()
        // The master group "drinks" covers its child "hot" and grandchild "tea" but not "food",
        // and the inactive product is left out; the result is sorted by name.
        assertEquals(listOf("Earl Grey", "Espresso"), dao.getByMasterProductGroup("drinks").map { it.name })
        assertEquals(listOf("Earl Grey", "Espresso"), dao.getByParentProductGroup("hot").map { it.name })
        // Tea has no child groups, so only its own active product is returned.
        assertEquals(listOf("Earl Grey"), dao.getByParentProductGroup("tea").map { it.name })
        assertEquals(2, dao.getProductCountByMaster("drinks"))
        // A null parent matches no products.
        assertEquals(0, dao.getProductCountByParent(null))
        // Four products were stored and one is inactive, so 3 are active.
        assertEquals(3, dao.getActiveCountFlow().first())
        // Unknown ids are skipped without error.
        assertEquals(listOf("p3"), dao.getByIds(listOf("p3", "missing")).map { it.id })
        // The name lookup ignores surrounding spaces and case.
        assertEquals("p1", dao.getActiveByNameIgnoreCase("  espresso ")?.id)
        // Inactive products are not found by name.
        assertNull(dao.getActiveByNameIgnoreCase("old tea"))
    }

    @Test
    fun kitchenJobsMoveBetweenPendingPrintedAndFailed() = runBlocking {
        val dao = AppDatabase.getInstance(app).pendingKitchenPrintDao()
        // insert returns the new row's id.
        val first = dao.insert(PendingKitchenPrint(printerStationId = "bar", linesJson = "[]", createdAt = 1))
        val second = dao.insert(PendingKitchenPrint(printerStationId = "kitchen", linesJson = "[]", createdAt = 2))
        assertNotEquals(first, second)

        dao.markPrinted(first)
        dao.markFailed(second, "Print failed")
        // A failed job is no longer pending.
        assertTrue(dao.getPending().isEmpty())
        // The failed job still counts as unprinted, and the printed one does not.
        assertEquals(1, dao.getUnprintedCountFlow().first())
        val printed = dao.getAllForList().single { it.id == first }
        // Status 1 is what markPrinted sets, along with a sent time.
        assertEquals(1, printed.status)
        assertTrue(printed.sentAt != null)

        dao.resetFailedToPending()
        // Resetting failed jobs makes only the failed one pending again.
        assertEquals(listOf(second), dao.getPending().map { it.id })
    }

    @Test
    fun cachedTablesAndDigestsReadBackFromTheirTables() = runBlocking {
        val db = AppDatabase.getInstance(app)
        val summaries = db.storedSaleSummaryDao()
        summaries.insertAll(listOf(StoredSaleSummary("v1", "a", "Table 1", 10.0)))
        summaries.insertAll(listOf(StoredSaleSummary("v1", "b", "Table 2", 5.0), StoredSaleSummary("v2", "c", "Bar", 1.0)))
        // Re-storing a table moves it to the front.
        summaries.insertAll(listOf(StoredSaleSummary("v1", "a", "Table 1", 12.5, itemQtyCount = 3)))
        // Table "a", stored again last, comes before "b", and venue v2's row is not listed.
        assertEquals(listOf("a", "b"), summaries.getByVenue("v1").map { it.ssuuid })
        summaries.delete("v1", "a")
        assertEquals(listOf("b"), summaries.getByVenue("v1").map { it.ssuuid })
        // Deleting by venue leaves the other venue's rows in place.
        summaries.deleteByVenue("v1")
        assertEquals(listOf("c"), summaries.getByVenue("v2").map { it.ssuuid })

        // The digest row is stored and read back by its digest key.
        db.hanDigestDao().upsert(HanDigestEntity("d1", firstSeenAt = 1, lastSeenAt = 2, registered = true, customerPhone = "+4700000000"))
        assertEquals("+4700000000", db.hanDigestDao().findByDigest("d1")?.customerPhone)
        // An unknown digest gives null.
        assertNull(db.hanDigestDao().findByDigest("d2"))

        db.staffUserDao().insertAll(
            listOf(
                StaffUserEntity("u1", "bob", "b@x", "staff", "v1", "1111"),
                StaffUserEntity("u2", "Alice", "a@x", "manager", null, "2222"),
            ),
        )
        // getAll returns the staff ordered by full name, so "Alice" comes first.
        assertEquals(listOf("Alice", "bob"), db.staffUserDao().getAll().map { it.fullName })
    }
}
