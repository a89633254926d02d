package com.veltevel.data.db

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.util.Log
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import com.veltevel.data.entities.Department
import com.veltevel.data.entities.DepartmentGroup
import com.veltevel.data.entities.ElectronicJournalEntry
import com.veltevel.data.entities.HanDigestEntity
import com.veltevel.data.entities.PendingKitchenPrint
import com.veltevel.data.entities.PendingOnlineOrder
import com.veltevel.data.entities.Product
import com.veltevel.data.entities.ProductConfigurator
import com.veltevel.data.entities.ProductGroup
import com.veltevel.data.entities.SellingVariation
import com.veltevel.data.entities.Sorting
import com.veltevel.data.entities.SortingGroup
import com.veltevel.data.entities.StaffUserEntity
import com.veltevel.data.entities.StoredSaleSummary
import com.veltevel.data.entities.Transaction
import java.io.File

/**
 * Room migrates or recreates the file by this version, while the startup bootstrap compares its
 * stored value with SCHEMA_VERSION, a separate constant with the same number. exportSchema asks
 * Room to write the schema as JSON at build time when the build configures a schema location.
 */
@Database(
    entities = [
        Product::class,
        ProductConfigurator::class,
        Transaction::class,
        StoredSaleSummary::class,
        SellingVariation::class,
        ProductGroup::class,
        Department::class,
        DepartmentGroup::class,
        HanDigestEntity::class,
        PendingKitchenPrint::class,
        PendingOnlineOrder::class,
        SortingGroup::class,
        Sorting::class,
        StaffUserEntity::class,
        ElectronicJournalEntry::class,
    ],
    version = 39,
    exportSchema = true
)
/**
 * Room applies the conversions in Converters to entity field types it cannot store in a column
 * directly.
 */
@TypeConverters(Converters::class)
abstract class AppDatabase : RoomDatabase() {
    /**
     * Room generates the bodies of these accessors. Callers reach them through the instance
     * returned by getInstance or forceReset, so after an in-memory fallback nothing the DAOs write
     * reaches disk.
     */
    abstract fun productDao(): ProductDao
    abstract fun productConfiguratorDao(): ProductConfiguratorDao
    abstract fun transactionDao(): TransactionDao
    abstract fun storedSaleSummaryDao(): StoredSaleSummaryDao
    abstract fun sellingVariationDao(): SellingVariationDao
    abstract fun productGroupDao(): ProductGroupDao
    abstract fun departmentDao(): DepartmentDao
    abstract fun departmentGroupDao(): DepartmentGroupDao
    abstract fun hanDigestDao(): HanDigestDao
    abstract fun pendingKitchenPrintDao(): PendingKitchenPrintDao
    abstract fun onlineOrderDao(): PendingOnlineOrderDao
    abstract fun sortingGroupDao(): SortingGroupDao
    abstract fun sortingDao(): SortingDao
    abstract fun staffUserDao(): StaffUserDao
    abstract fun electronicJournalDao(): ElectronicJournalDao

    companion object {
        private const val TAG = "AppDatabase"
        /**
         * File name under the app's databases directory. The Room builder, the raw pre-open repair
         * and the wipe all find the file by this name.
         */
        private const val DB_NAME = "flint_pos.db"
        /**
         * Compared at startup with the value saved under BOOT_SCHEMA_KEY. A mismatch deletes any
         * existing database file. Raising this number therefore discards local data on the next
         * launch instead of running migrations.
         */
        private const val SCHEMA_VERSION = 39
        /**
         * SharedPreferences file and key that hold the SCHEMA_VERSION recorded by the last
         * bootstrap; -1 is read when nothing has been stored yet.
         */
        private const val BOOT_PREFS = "flint_db_boot"
        private const val BOOT_SCHEMA_KEY = "schema_version"

        /**
         * Room runs these steps one after another, from the on-disk version up to the declared
         * one. A file at 30, for example, runs 30_31 through 38_39 in order. A file below 4 has no
         * path and falls to the destructive fallback set in buildDatabase.
         */
        private val MIGRATION_4_5 = object : Migration(4, 5) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // CREATE TABLE IF NOT EXISTS lets this step run on a file that already has the
                // table without failing.
                db.execSQL("CREATE TABLE IF NOT EXISTS `pending_kitchen_prints` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `printerStationId` TEXT NOT NULL, `linesJson` TEXT NOT NULL, `tableName` TEXT, `createdAt` INTEGER NOT NULL)")
            }
        }

        private val MIGRATION_5_6 = object : Migration(5, 6) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // sortOrder defaults to 0, so inserts that omit it still meet NOT NULL.
                // sortingGroupId on sortings is nullable, so a sorting row can exist without a
                // group.
                db.execSQL("CREATE TABLE IF NOT EXISTS `sorting_groups` (`id` TEXT NOT NULL, `name` TEXT NOT NULL, `sortOrder` INTEGER NOT NULL DEFAULT 0, PRIMARY KEY(`id`))")
                db.execSQL("CREATE TABLE IF NOT EXISTS `sortings` (`id` TEXT NOT NULL, `name` TEXT NOT NULL, `sortOrder` INTEGER NOT NULL DEFAULT 0, `sortingGroupId` TEXT, PRIMARY KEY(`id`))")
            }
        }
        private val MIGRATION_6_7 = object : Migration(6, 7) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // SQLite rejects ADD COLUMN for a column that already exists, and the empty catch
                // turns that into a no-op. The step completes whether or not the ALTER succeeded.
                // A NOT NULL column added to a table that may hold rows needs a default, hence
                // DEFAULT 0.
                try { db.execSQL("ALTER TABLE pending_kitchen_prints ADD COLUMN status INTEGER NOT NULL DEFAULT 0") } catch (_: Exception) {}
                try { db.execSQL("ALTER TABLE pending_kitchen_prints ADD COLUMN sentAt INTEGER") } catch (_: Exception) {}
            }
        }
        private val MIGRATION_7_8 = object : Migration(7, 8) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Each ALTER has its own try, so an orderNumber column that already exists does
                // not stop tillName from being added.
                try { db.execSQL("ALTER TABLE pending_kitchen_prints ADD COLUMN orderNumber TEXT") } catch (_: Exception) {}
                try { db.execSQL("ALTER TABLE pending_kitchen_prints ADD COLUMN tillName TEXT") } catch (_: Exception) {}
            }
        }
        private val MIGRATION_8_9 = object : Migration(8, 9) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Nullable, so existing product rows simply get NULL and no default is needed.
                try { db.execSQL("ALTER TABLE products ADD COLUMN sortingId TEXT") } catch (_: Exception) {}
            }
        }

        private val MIGRATION_9_10 = object : Migration(9, 10) {
            override fun migrate(db: SupportSQLiteDatabase) {
                try { db.execSQL("ALTER TABLE transactions ADD COLUMN staffUserId TEXT") } catch (_: Exception) {}
            }
        }

        private val MIGRATION_10_11 = object : Migration(10, 11) {
            override fun migrate(db: SupportSQLiteDatabase) {
                try {
                    // Existing rows receive 'sale'. The literal default is required because the
                    // new column is NOT NULL.
                    db.execSQL("ALTER TABLE transactions ADD COLUMN transactionKind TEXT NOT NULL DEFAULT 'sale'")
                } catch (_: Exception) {}
            }
        }

        private val MIGRATION_11_12 = object : Migration(11, 12) {
            override fun migrate(db: SupportSQLiteDatabase) {
                try {
                    // Adds a second, separate column with the same 'sale' default; transactionKind
                    // is neither renamed nor copied into it.
                    db.execSQL("ALTER TABLE transactions ADD COLUMN transactionType TEXT NOT NULL DEFAULT 'sale'")
                } catch (_: Exception) {}
            }
        }

        private val MIGRATION_12_13 = object : Migration(12, 13) {
            override fun migrate(db: SupportSQLiteDatabase) {
                try {
                    // Earlier summaries read as 0. ensureStoredSaleSummaryColumns repeats this
                    // check on every open, so a file where this ALTER did not take is patched
                    // later.
                    db.execSQL("ALTER TABLE stored_sale_summaries ADD COLUMN discountPercentage REAL NOT NULL DEFAULT 0")
                } catch (_: Exception) {}
            }
        }

        private val MIGRATION_13_14 = object : Migration(13, 14) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Keyed by the text orderId. kitchenQueued is an integer flag that starts at 0,
                // and paidAt and paymentTxnId are the only nullable columns besides reference and
                // notes.
                db.execSQL("""
                    CREATE TABLE IF NOT EXISTS `pending_online_orders` (
                        `orderId` TEXT NOT NULL,
                        `payloadJson` TEXT NOT NULL,
                        `reference` TEXT,
                        `notes` TEXT,
                        `total` REAL NOT NULL,
                        `status` TEXT NOT NULL,
                        `kitchenQueued` INTEGER NOT NULL DEFAULT 0,
                        `createdAt` INTEGER NOT NULL,
                        `paidAt` INTEGER,
                        `paymentTxnId` TEXT,
                        PRIMARY KEY(`orderId`)
                    )
                """.trimIndent())
            }
        }

        private val MIGRATION_14_15 = object : Migration(14, 15) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS `product_configurators` (
                        `id` TEXT NOT NULL,
                        `venueId` TEXT NOT NULL,
                        `name` TEXT NOT NULL,
                        `description` TEXT,
                        `isActive` INTEGER NOT NULL,
                        `definitionJson` TEXT NOT NULL,
                        `updatedAt` INTEGER NOT NULL,
                        PRIMARY KEY(`id`)
                    )
                    """.trimIndent()
                )
                // The CREATE TABLE above runs outside any try, so a failure there fails the whole
                // step; only this products ALTER is tolerated.
                try {
                    db.execSQL("ALTER TABLE products ADD COLUMN productConfiguratorId TEXT")
                } catch (_: Exception) {}
            }
        }

        private val MIGRATION_15_16 = object : Migration(15, 16) {
            override fun migrate(db: SupportSQLiteDatabase) {
                try {
                    // Nullable REAL, so existing products get NULL rather than a price of 0.
                    db.execSQL("ALTER TABLE products ADD COLUMN basePrice REAL")
                } catch (_: Exception) {}
            }
        }

        private val MIGRATION_16_17 = object : Migration(16, 17) {
            override fun migrate(db: SupportSQLiteDatabase) {
                try {
                    db.execSQL("ALTER TABLE products ADD COLUMN syncExtrasJson TEXT")
                } catch (_: Exception) {}
            }
        }

        private val MIGRATION_17_18 = object : Migration(17, 18) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // staff_users is keyed by the text id, and venueId is its only nullable column.
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS `staff_users` (
                        `id` TEXT NOT NULL,
                        `fullName` TEXT NOT NULL,
                        `email` TEXT NOT NULL,
                        `role` TEXT NOT NULL,
                        `venueId` TEXT,
                        `posPin` TEXT NOT NULL,
                        `syncedAt` INTEGER NOT NULL,
                        PRIMARY KEY(`id`)
                    )
                    """.trimIndent(),
                )
            }
        }
        private val MIGRATION_18_19 = object : Migration(18, 19) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // customerPhone is also among the columns ensureTransactionSyncColumns adds when
                // missing, so later steps cover a file where this one had no effect.
                try { db.execSQL("ALTER TABLE transactions ADD COLUMN customerPhone TEXT") } catch (_: Exception) {}
            }
        }
        private val MIGRATION_19_20 = object : Migration(19, 20) {
            // Steps 19 to 21 each rebuild known_han_digests without checking first. A file
            // starting at 19 rebuilds it three times, and each pass copies every row into the same
            // five-column layout.
            override fun migrate(db: SupportSQLiteDatabase) = migrateKnownHanDigestsToCurrentSchema(db)
        }
        private val MIGRATION_20_21 = object : Migration(20, 21) {
            override fun migrate(db: SupportSQLiteDatabase) = migrateKnownHanDigestsToCurrentSchema(db)
        }
        private val MIGRATION_21_22 = object : Migration(21, 22) {
            override fun migrate(db: SupportSQLiteDatabase) = migrateKnownHanDigestsToCurrentSchema(db)
        }
        private val MIGRATION_22_23 = object : Migration(22, 23) {
            // Steps 22 to 24 share ensureTransactionSyncColumns, which checks every column before
            // adding it, so running it again adds nothing.
            override fun migrate(db: SupportSQLiteDatabase) = ensureTransactionSyncColumns(db)
        }
        private val MIGRATION_23_24 = object : Migration(23, 24) {
            override fun migrate(db: SupportSQLiteDatabase) = ensureTransactionSyncColumns(db)
        }
        private val MIGRATION_24_25 = object : Migration(24, 25) {
            override fun migrate(db: SupportSQLiteDatabase) {
                ensureTransactionSyncColumns(db)
                // Unlike steps 19 to 21, the rebuild here runs only when the table exists and has
                // a column outside the current five. A missing table is left missing, and a table
                // already in shape is left alone.
                if (tableExists(db, "known_han_digests") && knownHanDigestsHasExtraColumns(db)) {
                    migrateKnownHanDigestsToCurrentSchema(db)
                }
            }
        }

        private val MIGRATION_25_26 = object : Migration(25, 26) {
            // Steps 25 and 26 share the same check-then-add helper, so the second run finds
            // everything in place.
            override fun migrate(db: SupportSQLiteDatabase) = ensureProductGroupSchema(db)
        }

        private val MIGRATION_26_27 = object : Migration(26, 27) {
            override fun migrate(db: SupportSQLiteDatabase) = ensureProductGroupSchema(db)
        }

        private val MIGRATION_27_28 = object : Migration(27, 28) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // From this step on, columnExists is checked first instead of catching the ALTER
                // error, so any failure of the ALTER itself propagates and fails the migration.
                if (!columnExists(db, "transactions", "memberId")) {
                    db.execSQL("ALTER TABLE transactions ADD COLUMN memberId TEXT")
                }
            }
        }

        private val MIGRATION_28_29 = object : Migration(28, 29) {
            override fun migrate(db: SupportSQLiteDatabase) {
                if (!columnExists(db, "transactions", "priceLevelName")) {
                    db.execSQL("ALTER TABLE transactions ADD COLUMN priceLevelName TEXT")
                }
            }
        }

        private val MIGRATION_29_30 = object : Migration(29, 30) {
            override fun migrate(db: SupportSQLiteDatabase) {
                if (!columnExists(db, "transactions", "memberNumber")) {
                    db.execSQL("ALTER TABLE transactions ADD COLUMN memberNumber TEXT")
                }
            }
        }

        private val MIGRATION_30_31 = object : Migration(30, 31) {
            // Steps 30 and 31 share the summary-column helper; the second run only finds columns
            // that are already present.
            override fun migrate(db: SupportSQLiteDatabase) = ensureStoredSaleSummaryColumns(db)
        }

        private val MIGRATION_31_32 = object : Migration(31, 32) {
            override fun migrate(db: SupportSQLiteDatabase) = ensureStoredSaleSummaryColumns(db)
        }

        private val MIGRATION_32_33 = object : Migration(32, 33) {
            // Steps 32 to 37 all run the full idempotent repair, so a file entering at any of them
            // ends up with the same columns and indexes.
            override fun migrate(db: SupportSQLiteDatabase) = repairAllSchemas(db)
        }

        private val MIGRATION_33_34 = object : Migration(33, 34) {
            override fun migrate(db: SupportSQLiteDatabase) = repairAllSchemas(db)
        }

        private val MIGRATION_34_35 = object : Migration(34, 35) {
            override fun migrate(db: SupportSQLiteDatabase) = repairAllSchemas(db)
        }

        private val MIGRATION_35_36 = object : Migration(35, 36) {
            override fun migrate(db: SupportSQLiteDatabase) = repairAllSchemas(db)
        }

        private val MIGRATION_36_37 = object : Migration(36, 37) {
            override fun migrate(db: SupportSQLiteDatabase) = repairAllSchemas(db)
        }
        private val MIGRATION_37_38 = object : Migration(37, 38) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // ensureProductColumns runs again inside repairAllSchemas, and that second call
                // finds the column and does nothing.
                ensureProductColumns(db)
                repairAllSchemas(db)
            }
        }

        private val MIGRATION_38_39 = object : Migration(38, 39) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Room checks the migrated table against the entity, so these column types,
                // nullability and defaults must match what Room expects for the journal entity.
                // amount and discountAmount are stored as TEXT, and discountAmount defaults to the
                // string '0'.
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS `electronic_journal` (
                        `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                        `registerId` TEXT NOT NULL,
                        `sequenceNumber` INTEGER NOT NULL,
                        `eventType` TEXT NOT NULL,
                        `eventDate` TEXT NOT NULL,
                        `eventTime` TEXT NOT NULL,
                        `receiptNo` TEXT NOT NULL,
                        `amount` TEXT NOT NULL,
                        `prevSignature` TEXT NOT NULL,
                        `signature` TEXT NOT NULL,
                        `keyTier` TEXT NOT NULL,
                        `signingString` TEXT NOT NULL,
                        `payloadJson` TEXT NOT NULL,
                        `payloadEncrypted` INTEGER NOT NULL DEFAULT 0,
                        `payloadIvB64` TEXT,
                        `isTrainingMode` INTEGER NOT NULL DEFAULT 0,
                        `isVoid` INTEGER NOT NULL DEFAULT 0,
                        `isReturn` INTEGER NOT NULL DEFAULT 0,
                        `isReprint` INTEGER NOT NULL DEFAULT 0,
                        `drawerOpened` INTEGER NOT NULL DEFAULT 0,
                        `hasDiscount` INTEGER NOT NULL DEFAULT 0,
                        `discountAmount` TEXT NOT NULL DEFAULT '0',
                        `employeeId` TEXT,
                        `clientTxnId` TEXT,
                        `correctsSequence` INTEGER,
                        `syncedAtMs` INTEGER,
                        `createdAtMs` INTEGER NOT NULL
                    )
                    """.trimIndent(),
                )
                // Unique over registerId and sequenceNumber together. A second row with the same
                // pair for one register fails with a constraint error, while different registers
                // may use the same number. The name follows Room's index_<table>_<columns> pattern
                // so it matches the generated schema.
                db.execSQL(
                    "CREATE UNIQUE INDEX IF NOT EXISTS `index_electronic_journal_registerId_sequenceNumber` " +
                        "ON `electronic_journal` (`registerId`, `sequenceNumber`)",
                )
                // Serves queries that fix registerId and filter or order by createdAtMs within
                // that register.
                db.execSQL(
                    "CREATE INDEX IF NOT EXISTS `index_electronic_journal_registerId_createdAtMs` " +
                        "ON `electronic_journal` (`registerId`, `createdAtMs`)",
                )
                // Non-unique, so several journal rows may carry the same clientTxnId.
                db.execSQL(
                    "CREATE INDEX IF NOT EXISTS `index_electronic_journal_clientTxnId` " +
                        "ON `electronic_journal` (`clientTxnId`)",
                )
            }
        }

        private val MIGRATION_39_40 = object : Migration(39, 40) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Delegates to the selling_variations check that the open callback also runs
                // through repairAllSchemas.
                ensureSellingVariationColumns(db)
            }
        }

        /**
         * Registered only on the file-backed builder, so the in-memory fallback gets neither this
         * repair nor the warning.
         */
        private val onOpenRepairCallback = object : RoomDatabase.Callback() {
            override fun onOpen(db: SupportSQLiteDatabase) {
                // Room calls onOpen on every open, after any create or migration. Every ensure
                // helper therefore runs against the file at each launch and fills in columns
                // whichever path the file took to its current version.
                repairAllSchemas(db)
            }

            override fun onDestructiveMigration(db: SupportSQLiteDatabase) {
                // Fires when a fallback to destructive migration drops and recreates the tables,
                // for example a file at version 3, which has no migration path. Only a warning is
                // logged.
                Log.w(TAG, "Room destructive migration — local catalog cache was reset")
            }
        }

        /**
         * Returns early when the table is absent. Otherwise each missing column is added under its
         * own try, and a failed ALTER is logged rather than thrown.
         */
        private fun ensureStoredSaleSummaryColumns(db: SupportSQLiteDatabase) {
            if (!tableExists(db, "stored_sale_summaries")) return
            if (!columnExists(db, "stored_sale_summaries", "discountPercentage")) {
                try {
                    db.execSQL("ALTER TABLE stored_sale_summaries ADD COLUMN discountPercentage REAL NOT NULL DEFAULT 0")
                } catch (e: Exception) {
                    Log.w(DB_NAME, "ensureStoredSaleSummaryColumns: discountPercentage", e)
                }
            }
            // No numbered step adds itemQtyCount by itself; this check and the raw pre-open repair
            // are where it is added.
            if (!columnExists(db, "stored_sale_summaries", "itemQtyCount")) {
                try {
                    db.execSQL("ALTER TABLE stored_sale_summaries ADD COLUMN itemQtyCount INTEGER NOT NULL DEFAULT 0")
                } catch (e: Exception) {
                    Log.w(DB_NAME, "ensureStoredSaleSummaryColumns: itemQtyCount", e)
                }
            }
        }

        /**
         * Unlike the other ensure helpers, these ALTER and CREATE INDEX calls are not wrapped in a
         * try. A failure propagates into the migration, or into onOpen, where it fails the open
         * and sends openDatabaseWithRecovery to its next fallback level.
         */
        private fun ensureProductGroupSchema(db: SupportSQLiteDatabase) {
            if (!tableExists(db, "product_groups")) return
            if (!columnExists(db, "product_groups", "venueId")) {
                db.execSQL("ALTER TABLE product_groups ADD COLUMN venueId TEXT")
            }
            if (!columnExists(db, "product_groups", "businessId")) {
                db.execSQL("ALTER TABLE product_groups ADD COLUMN businessId TEXT")
            }
            if (!columnExists(db, "product_groups", "locationId")) {
                db.execSQL("ALTER TABLE product_groups ADD COLUMN locationId TEXT")
            }
            // parentId is not added here, so this index relies on product_groups already having
            // that column. All four statements use IF NOT EXISTS, so repeat runs change nothing.
            db.execSQL("CREATE INDEX IF NOT EXISTS `index_product_groups_parentId` ON `product_groups` (`parentId`)")
            db.execSQL("CREATE INDEX IF NOT EXISTS `index_product_groups_venueId` ON `product_groups` (`venueId`)")
            db.execSQL("CREATE INDEX IF NOT EXISTS `index_product_groups_businessId` ON `product_groups` (`businessId`)")
            db.execSQL("CREATE INDEX IF NOT EXISTS `index_product_groups_locationId` ON `product_groups` (`locationId`)")
        }

        /**
         * Each transaction column is checked and added on its own. A failed ALTER is logged and
         * the remaining columns are still attempted, so one bad column never blocks the others.
         */
        private fun ensureTransactionSyncColumns(db: SupportSQLiteDatabase) {
            if (!tableExists(db, "transactions")) return
            if (!columnExists(db, "transactions", "hansDigest")) {
                try {
                    db.execSQL("ALTER TABLE transactions ADD COLUMN hansDigest TEXT")
                } catch (e: Exception) {
                    Log.w(DB_NAME, "ensureTransactionSyncColumns: hansDigest", e)
                }
            }
            if (!columnExists(db, "transactions", "holdSyncUntilPhone")) {
                try {
                    // holdSyncUntilPhone is the only NOT NULL column in this set, so it carries
                    // DEFAULT 0 for rows that already exist.
                    db.execSQL("ALTER TABLE transactions ADD COLUMN holdSyncUntilPhone INTEGER NOT NULL DEFAULT 0")
                } catch (e: Exception) {
                    Log.w(DB_NAME, "ensureTransactionSyncColumns: holdSyncUntilPhone", e)
                }
            }
            if (!columnExists(db, "transactions", "customerPhone")) {
                try {
                    db.execSQL("ALTER TABLE transactions ADD COLUMN customerPhone TEXT")
                } catch (e: Exception) {
                    Log.w(DB_NAME, "ensureTransactionSyncColumns: customerPhone", e)
                }
            }
            if (!columnExists(db, "transactions", "memberId")) {
                try {
                    db.execSQL("ALTER TABLE transactions ADD COLUMN memberId TEXT")
                } catch (e: Exception) {
                    Log.w(DB_NAME, "ensureTransactionSyncColumns: memberId", e)
                }
            }
            if (!columnExists(db, "transactions", "priceLevelName")) {
                try {
                    db.execSQL("ALTER TABLE transactions ADD COLUMN priceLevelName TEXT")
                } catch (e: Exception) {
                    Log.w(DB_NAME, "ensureTransactionSyncColumns: priceLevelName", e)
                }
            }
            if (!columnExists(db, "transactions", "memberNumber")) {
                try {
                    db.execSQL("ALTER TABLE transactions ADD COLUMN memberNumber TEXT")
                } catch (e: Exception) {
                    Log.w(DB_NAME, "ensureTransactionSyncColumns: memberNumber", e)
                }
            }
            if (!columnExists(db, "transactions", "customerEmail")) {
                try {
                    db.execSQL("ALTER TABLE transactions ADD COLUMN customerEmail TEXT")
                } catch (e: Exception) {
                    Log.w(DB_NAME, "ensureTransactionSyncColumns: customerEmail", e)
                }
            }
            if (!columnExists(db, "transactions", "ecomCustomerName")) {
                try {
                    db.execSQL("ALTER TABLE transactions ADD COLUMN ecomCustomerName TEXT")
                } catch (e: Exception) {
                    Log.w(DB_NAME, "ensureTransactionSyncColumns: ecomCustomerName", e)
                }
            }
            if (!columnExists(db, "transactions", "ecomType")) {
                try {
                    db.execSQL("ALTER TABLE transactions ADD COLUMN ecomType TEXT")
                } catch (e: Exception) {
                    Log.w(DB_NAME, "ensureTransactionSyncColumns: ecomType", e)
                }
            }
            if (!columnExists(db, "transactions", "transactionDescription")) {
                try {
                    db.execSQL("ALTER TABLE transactions ADD COLUMN transactionDescription TEXT")
                } catch (e: Exception) {
                    Log.w(DB_NAME, "ensureTransactionSyncColumns: transactionDescription", e)
                }
            }
            if (!columnExists(db, "transactions", "discountLinesJson")) {
                try {
                    db.execSQL("ALTER TABLE transactions ADD COLUMN discountLinesJson TEXT")
                } catch (e: Exception) {
                    Log.w(DB_NAME, "ensureTransactionSyncColumns: discountLinesJson", e)
                }
            }
            if (!columnExists(db, "transactions", "tenderLinesJson")) {
                try {
                    db.execSQL("ALTER TABLE transactions ADD COLUMN tenderLinesJson TEXT")
                } catch (e: Exception) {
                    Log.w(DB_NAME, "ensureTransactionSyncColumns: tenderLinesJson", e)
                }
            }
        }

        /** Idempotent repair of missing columns and indices. */
        private fun repairAllSchemas(db: SupportSQLiteDatabase) {
            // Order matters only when something throws. ensureProductGroupSchema does not catch
            // its errors, so a failure there skips the products, selling-variation and han-digest
            // checks that follow.
            ensureTransactionSyncColumns(db)
            ensureStoredSaleSummaryColumns(db)
            ensureProductGroupSchema(db)
            ensureProductColumns(db)
            ensureSellingVariationColumns(db)
            // The han-digest table is rebuilt only when it has a column outside the current five,
            // so an ordinary open copies no rows.
            if (tableExists(db, "known_han_digests") && knownHanDigestsHasExtraColumns(db)) {
                Log.w(TAG, "known_han_digests has legacy columns; rebuilding")
                migrateKnownHanDigestsToCurrentSchema(db)
            }
        }

        private fun ensureProductColumns(db: SupportSQLiteDatabase) {
            if (!tableExists(db, "products")) return
            // INTEGER with DEFAULT 0, so existing products read as not being configurator
            // modifiers.
            if (!columnExists(db, "products", "isConfiguratorModifier")) {
                try {
                    db.execSQL(
                        "ALTER TABLE products ADD COLUMN isConfiguratorModifier INTEGER NOT NULL DEFAULT 0",
                    )
                } catch (e: Exception) {
                    Log.w(DB_NAME, "ensureProductColumns: isConfiguratorModifier", e)
                }
            }
        }

        private fun ensureSellingVariationColumns(db: SupportSQLiteDatabase) {
            if (!tableExists(db, "selling_variations")) return
            // Nullable TEXT, so existing selling variations get NULL.
            if (!columnExists(db, "selling_variations", "priceLevelsJson")) {
                try {
                    db.execSQL(
                        "ALTER TABLE selling_variations ADD COLUMN priceLevelsJson TEXT",
                    )
                } catch (e: Exception) {
                    Log.w(DB_NAME, "ensureSellingVariationColumns: priceLevelsJson", e)
                }
            }
        }

        /**
         * Runs on a raw handle before Room opens the database.
         */
        private fun preOpenSchemaRepair(context: Context) {
            // getDatabasePath only builds the path. isFile is false on a first install or after a
            // wipe, where there is nothing to repair and Room will create the file.
            val dbFile = context.getDatabasePath(DB_NAME)
            if (!dbFile.isFile) return
            var raw: SQLiteDatabase? = null
            try {
                // Opens the file with Android's SQLiteDatabase directly, not through Room, so no
                // version check, migration or callback runs; only missing columns are added.
                raw = SQLiteDatabase.openDatabase(
                    dbFile.absolutePath,
                    null,
                    SQLiteDatabase.OPEN_READWRITE,
                )
                repairCoreColumnsOnRawDb(raw)
            } catch (e: Exception) {
                Log.w(TAG, "preOpenSchemaRepair failed", e)
            } finally {
                // Closed in finally so the raw handle is released before Room opens the same file.
                raw?.close()
            }
        }

        /**
         * Looks in sqlite_master for a table with exactly this name; moveToFirst is true when a
         * matching row exists.
         */
        private fun rawTableExists(db: SQLiteDatabase, table: String): Boolean =
            db.rawQuery(
                "SELECT name FROM sqlite_master WHERE type='table' AND name=?",
                arrayOf(table),
            ).use { it.moveToFirst() }

        private fun rawColumnExists(db: SQLiteDatabase, table: String, column: String): Boolean =
            db.rawQuery("PRAGMA table_info(`$table`)", null).use { cursor ->
                val nameIdx = cursor.getColumnIndex("name")
                if (nameIdx < 0) return@use false
                while (cursor.moveToNext()) {
                    if (column.equals(cursor.getString(nameIdx), ignoreCase = true)) return@use true
                }
                false
            }

        /**
         * The column argument is used only for the existence checks, while sql is run as given.
         * Both must name the same column, or the check and the ALTER refer to different things.
         */
        private fun rawAddColumn(db: SQLiteDatabase, table: String, column: String, sql: String) {
            if (!rawTableExists(db, table)) return
            if (rawColumnExists(db, table, column)) return
            try {
                db.execSQL(sql)
            } catch (e: Exception) {
                Log.w(TAG, "repairCoreColumns: $table.$column", e)
            }
        }

        /**
         * Covers the same transaction, summary, product, selling-variation and product-group
         * columns as the ensure helpers. customerEmail, ecomCustomerName, ecomType and the
         * han-digest rebuild are left to the onOpen callback.
         */
        private fun repairCoreColumnsOnRawDb(db: SQLiteDatabase) {
            rawAddColumn(db, "transactions", "hansDigest", "ALTER TABLE transactions ADD COLUMN hansDigest TEXT")
            rawAddColumn(
                db, "transactions", "holdSyncUntilPhone",
                "ALTER TABLE transactions ADD COLUMN holdSyncUntilPhone INTEGER NOT NULL DEFAULT 0",
            )
            rawAddColumn(db, "transactions", "customerPhone", "ALTER TABLE transactions ADD COLUMN customerPhone TEXT")
            rawAddColumn(db, "transactions", "memberId", "ALTER TABLE transactions ADD COLUMN memberId TEXT")
            rawAddColumn(db, "transactions", "priceLevelName", "ALTER TABLE transactions ADD COLUMN priceLevelName TEXT")
            rawAddColumn(db, "transactions", "memberNumber", "ALTER TABLE transactions ADD COLUMN memberNumber TEXT")
            rawAddColumn(
                db, "transactions", "transactionDescription",
                "ALTER TABLE transactions ADD COLUMN transactionDescription TEXT",
            )
            rawAddColumn(
                db, "transactions", "discountLinesJson",
                "ALTER TABLE transactions ADD COLUMN discountLinesJson TEXT",
            )
            rawAddColumn(
                db, "transactions", "tenderLinesJson",
                "ALTER TABLE transactions ADD COLUMN tenderLinesJson TEXT",
            )
            rawAddColumn(
                db, "stored_sale_summaries", "discountPercentage",
                "ALTER TABLE stored_sale_summaries ADD COLUMN discountPercentage REAL NOT NULL DEFAULT 0",
            )
            rawAddColumn(
                db, "stored_sale_summaries", "itemQtyCount",
                "ALTER TABLE stored_sale_summaries ADD COLUMN itemQtyCount INTEGER NOT NULL DEFAULT 0",
            )
            rawAddColumn(
                db, "products", "isConfiguratorModifier",
                "ALTER TABLE products ADD COLUMN isConfiguratorModifier INTEGER NOT NULL DEFAULT 0",
            )
            rawAddColumn(
                db, "selling_variations", "priceLevelsJson",
                "ALTER TABLE selling_variations ADD COLUMN priceLevelsJson TEXT",
            )
            // The table check is repeated because the index statements below run outside
            // rawAddColumn and need the table to exist.
            if (rawTableExists(db, "product_groups")) {
                rawAddColumn(db, "product_groups", "venueId", "ALTER TABLE product_groups ADD COLUMN venueId TEXT")
                rawAddColumn(db, "product_groups", "businessId", "ALTER TABLE product_groups ADD COLUMN businessId TEXT")
                rawAddColumn(db, "product_groups", "locationId", "ALTER TABLE product_groups ADD COLUMN locationId TEXT")
                // One try covers all four indexes, so the first failing statement skips the ones
                // after it.
                try {
                    db.execSQL("CREATE INDEX IF NOT EXISTS `index_product_groups_parentId` ON `product_groups` (`parentId`)")
                    db.execSQL("CREATE INDEX IF NOT EXISTS `index_product_groups_venueId` ON `product_groups` (`venueId`)")
                    db.execSQL("CREATE INDEX IF NOT EXISTS `index_product_groups_businessId` ON `product_groups` (`businessId`)")
                    db.execSQL("CREATE INDEX IF NOT EXISTS `index_product_groups_locationId` ON `product_groups` (`locationId`)")
                } catch (e: Exception) {
                    Log.w(TAG, "repairCoreColumns: product_groups indices", e)
                }
            }
        }

        /** True when the table has columns outside the current schema. */
        private fun knownHanDigestsHasExtraColumns(db: SupportSQLiteDatabase): Boolean {
            // The comparison is exact and case-sensitive, unlike columnExists. A column named
            // loyaltyJoined, or Registered with a capital letter, counts as extra.
            val allowed = setOf("hanDigest", "firstSeenAt", "lastSeenAt", "registered", "customerPhone")
            db.query("PRAGMA table_info(`known_han_digests`)").use { cursor ->
                val nameIdx = cursor.getColumnIndex("name")
                // This early false, together with a cursor that has no rows, means a missing table
                // is reported as having no extra columns.
                if (nameIdx < 0) return false
                while (cursor.moveToNext()) {
                    val col = cursor.getString(nameIdx) ?: continue
                    if (col !in allowed) return true
                }
            }
            return false
        }

        /**
         * Rebuilds the table in the current schema, merging legacy loyaltyJoined flags into registered.
         */
        private fun migrateKnownHanDigestsToCurrentSchema(db: SupportSQLiteDatabase) {
            // With no table yet, only the current layout is created and there is nothing to copy.
            if (!tableExists(db, "known_han_digests")) {
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS `known_han_digests` (
                        `hanDigest` TEXT NOT NULL,
                        `firstSeenAt` INTEGER NOT NULL,
                        `lastSeenAt` INTEGER NOT NULL,
                        `registered` INTEGER NOT NULL DEFAULT 0,
                        `customerPhone` TEXT,
                        PRIMARY KEY(`hanDigest`)
                    )
                    """.trimIndent(),
                )
                return
            }
            // The replacement is built beside the old table so rows can be copied across before
            // the old one is dropped and the new one renamed.
            db.execSQL(
                """
                CREATE TABLE IF NOT EXISTS `known_han_digests_new` (
                    `hanDigest` TEXT NOT NULL,
                    `firstSeenAt` INTEGER NOT NULL,
                    `lastSeenAt` INTEGER NOT NULL,
                    `registered` INTEGER NOT NULL DEFAULT 0,
                    `customerPhone` TEXT,
                    PRIMARY KEY(`hanDigest`)
                )
                """.trimIndent(),
            )
            val hasRegistered = columnExists(db, "known_han_digests", "registered")
            val hasLoyaltyJoined = columnExists(db, "known_han_digests", "loyaltyJoined")
            val hasCustomerPhone = columnExists(db, "known_han_digests", "customerPhone")
            // Chooses how registered is filled. With both flags, a row is registered if either is
            // 1; for example, registered 0 and loyaltyJoined 1 gives 1. With one flag, that flag
            // is copied. With neither, every row gets 0.
            val registeredExpr = when {
                hasRegistered && hasLoyaltyJoined ->
                    "CASE WHEN registered = 1 OR loyaltyJoined = 1 THEN 1 ELSE 0 END"
                hasRegistered -> "registered"
                hasLoyaltyJoined -> "loyaltyJoined"
                else -> "0"
            }
            // customerPhone is copied when the old table has it; otherwise the new column is NULL
            // for every row.
            val phoneExpr = if (hasCustomerPhone) "`customerPhone`" else "NULL"
            // hanDigest, firstSeenAt and lastSeenAt are selected unconditionally, so the old table
            // must have them or this statement fails. INSERT OR REPLACE collapses rows that share
            // a hanDigest into one instead of failing on the primary key.
            db.execSQL(
                """
                INSERT OR REPLACE INTO `known_han_digests_new`
                    (`hanDigest`, `firstSeenAt`, `lastSeenAt`, `registered`, `customerPhone`)
                SELECT `hanDigest`, `firstSeenAt`, `lastSeenAt`, $registeredExpr, $phoneExpr
                FROM `known_han_digests`
                """.trimIndent(),
            )
            // Dropping then renaming leaves the table under its original name in the current
            // layout, and indexes on the old table are dropped along with it.
            db.execSQL("DROP TABLE `known_han_digests`")
            db.execSQL("ALTER TABLE `known_han_digests_new` RENAME TO `known_han_digests`")
        }

        /**
         * Same lookup as rawTableExists, but through Room's SupportSQLiteDatabase, for use inside
         * migrations and the open callback.
         */
        private fun tableExists(db: SupportSQLiteDatabase, table: String): Boolean =
            db.query(
                "SELECT name FROM sqlite_master WHERE type='table' AND name=?",
                arrayOf(table),
            ).use { it.moveToFirst() }

        private fun columnExists(db: SupportSQLiteDatabase, table: String, column: String): Boolean =
            db.query("PRAGMA table_info(`$table`)").use { cursor ->
                val nameIdx = cursor.getColumnIndex("name")
                if (nameIdx < 0) return@use false
                while (cursor.moveToNext()) {
                    if (column.equals(cursor.getString(nameIdx), ignoreCase = true)) return@use true
                }
                false
            }

        /**
         * Volatile so that a value written inside the synchronized block is seen by readers on the
         * unlocked fast path in getInstance.
         */
        @Volatile
        private var instance: AppDatabase? = null

        fun getInstance(context: Context): AppDatabase {
            // The singleton keeps the application context rather than whatever context the caller
            // passed in.
            val appContext = context.applicationContext
            // Double-checked locking: the first read skips the lock once an instance exists, and
            // the second read under the lock stops two threads that both saw null from each
            // opening the file.
            return instance ?: synchronized(this) {
                instance ?: run {
                    // Runs before any open so that a wipe happens before Room or the raw repair
                    // touches the file.
                    ensureSchemaVersionBootstrapped(appContext)
                    // instance is assigned only after an open succeeds, so if every fallback
                    // throws it stays null and the next call starts over.
                    openDatabaseWithRecovery(appContext).also { instance = it }
                }
            }
        }

        /** Detects outdated on-disk [flint_pos.db] before Room touches the file. */
        private fun ensureSchemaVersionBootstrapped(context: Context) {
            // Private to the app; the stored key survives until the app's data is cleared.
            val prefs = context.getSharedPreferences(BOOT_PREFS, Context.MODE_PRIVATE)
            val stored = prefs.getInt(BOOT_SCHEMA_KEY, -1)
            // When the stored version matches, the file was already bootstrapped for this schema
            // and Room opens it as usual, with migrations if needed.
            if (stored == SCHEMA_VERSION) return
            val dbExists = context.getDatabasePath(DB_NAME).exists()
            // Any other value deletes an existing file, so Room builds the schema fresh instead of
            // migrating. This includes -1 when nothing was stored. Stored 38 with a file present
            // wipes it, while stored -1 with no file only records 39.
            if (dbExists) {
                Log.w(TAG, "Local DB schema $stored -> $SCHEMA_VERSION; wiping $DB_NAME before open")
                wipeDatabaseFiles(context)
            }
            // apply writes to disk asynchronously, but later reads in this process already see the
            // new value.
            prefs.edit().putInt(BOOT_SCHEMA_KEY, SCHEMA_VERSION).apply()
        }

        /** Drops the local cache file and re-opens with a fresh schema. */
        fun forceReset(context: Context): AppDatabase {
            // Holds the companion lock for the whole reset so getInstance cannot hand out the old
            // instance in the meantime.
            val appContext = context.applicationContext
            synchronized(this) {
                wipeDatabaseFiles(appContext)
                // Level 1 skips the pre-open repair, which would find no file, and sends any
                // failure straight to the in-memory fallback.
                instance = openDatabaseWithRecovery(appContext, fallbackLevel = 1)
                // Non-null here because it was assigned just above under the same lock.
                return instance!!
            }
        }

        private fun closeCachedInstance() {
            synchronized(this) {
                // Close errors are ignored so the reference is always cleared. The lock is the
                // same monitor getInstance holds, and JVM monitors are reentrant, so calling this
                // from inside getInstance does not deadlock.
                try {
                    instance?.close()
                } catch (_: Exception) {
                }
                instance = null
            }
        }

        private fun openDatabaseWithRecovery(context: Context, fallbackLevel: Int = 0): AppDatabase {
            // Level 0 is a normal file open, 1 a file open after a wipe, 2 an in-memory database.
            // check throws IllegalStateException for any level above 2.
            check(fallbackLevel <= 2) { "Could not open $DB_NAME after automatic repair attempts" }
            // The raw repair runs only on the first attempt; level 1 follows a wipe and level 2
            // never uses the file.
            if (fallbackLevel == 0) preOpenSchemaRepair(context)
            return try {
                val db = if (fallbackLevel < 2) {
                    buildFileDatabase(context)
                } else {
                    buildInMemoryDatabase(context)
                }
                // Room opens lazily, so reading writableDatabase here forces the open, migrations
                // and onOpen callback to run inside this try rather than at the first DAO call.
                db.openHelper.writableDatabase
                Log.i(TAG, "Opened Room (recovery attempt=$fallbackLevel, inMemory=${fallbackLevel >= 2})")
                db
            } catch (e: Exception) {
                Log.e(TAG, "Room open failed (attempt=$fallbackLevel)", e)
                // Clears any cached instance before the retry so nothing keeps a handle to the
                // file about to be wiped.
                closeCachedInstance()
                // Trace: a corrupt file fails at 0, is wiped and reopened at 1 as a fresh file. If
                // level 1 also fails, level 2 returns an in-memory database whose data is lost
                // when the process ends. A failure at 2 rethrows the original error.
                when (fallbackLevel) {
                    0 -> {
                        Log.e(TAG, "Wiping $DB_NAME and creating a fresh local database")
                        wipeDatabaseFiles(context)
                        openDatabaseWithRecovery(context, fallbackLevel = 1)
                    }
                    1 -> {
                        Log.e(TAG, "File DB still failing; using in-memory Room fallback")
                        openDatabaseWithRecovery(context, fallbackLevel = 2)
                    }
                    else -> throw e
                }
            }
        }

        private fun buildFileDatabase(context: Context): AppDatabase = buildDatabase(context, false)

        private fun buildInMemoryDatabase(context: Context): AppDatabase = buildDatabase(context, true)

        /**
         * Reached from the bootstrap, forceReset and the level-0 recovery, each time before a
         * fresh file is created.
         */
        private fun wipeDatabaseFiles(context: Context) {
            // Closes the cached instance first so no open Room connection keeps using files
            // deleted underneath it.
            closeCachedInstance()
            val dbFile = context.getDatabasePath(DB_NAME)
            // Each delete is attempted in turn and its failure ignored, so the wipe continues
            // through the main file and its journal, WAL and shared-memory side files.
            runCatching { SQLiteDatabase.deleteDatabase(dbFile) }
            context.deleteDatabase(DB_NAME)
            listOf(
                "${dbFile.absolutePath}-journal",
                "${dbFile.absolutePath}-wal",
                "${dbFile.absolutePath}-shm",
            ).forEach { path ->
                runCatching { File(path).delete() }
            }
        }

        private fun openDatabase(context: Context): AppDatabase = openDatabaseWithRecovery(context)

        /**
         * Both builder variants go through this one method, and the inMemory flag picks which Room
         * factory is used.
         */
        private fun buildDatabase(context: Context, inMemory: Boolean): AppDatabase {
            val builder = if (inMemory) {
                Room.inMemoryDatabaseBuilder(context, AppDatabase::class.java)
            } else {
                // Only the file builder registers the migrations, the repair callback and the
                // destructive fallbacks. An in-memory build starts empty every time and needs none
                // of them. The destructive fallbacks recreate the tables when no migration path
                // exists or when the file's version is higher than the declared one.
                Room.databaseBuilder(context, AppDatabase::class.java, DB_NAME)
                    .addMigrations(
                        MIGRATION_4_5,
                        MIGRATION_5_6,
                        MIGRATION_6_7,
                        MIGRATION_7_8,
                        MIGRATION_8_9,
                        MIGRATION_9_10,
                        MIGRATION_10_11,
                        MIGRATION_11_12,
                        MIGRATION_12_13,
                        MIGRATION_13_14,
                        MIGRATION_14_15,
                        MIGRATION_15_16,
                        MIGRATION_16_17,
                        MIGRATION_17_18,
                        MIGRATION_18_19,
                        MIGRATION_19_20,
                        MIGRATION_20_21,
                        MIGRATION_21_22,
                        MIGRATION_22_23,
                        MIGRATION_23_24,
                        MIGRATION_24_25,
                        MIGRATION_25_26,
                        MIGRATION_26_27,
                        MIGRATION_27_28,
                        MIGRATION_28_29,
                        MIGRATION_29_30,
                        MIGRATION_30_31,
                        MIGRATION_31_32,
                        MIGRATION_32_33,
                        MIGRATION_33_34,
                        MIGRATION_34_35,
                        MIGRATION_35_36,
                        MIGRATION_36_37,
                        MIGRATION_37_38,
                        MIGRATION_38_39,
                        MIGRATION_39_40,
                    )
                    .addCallback(onOpenRepairCallback)
                    .fallbackToDestructiveMigration()
                    .fallbackToDestructiveMigrationOnDowngrade()
            }
            // build only creates the object; the file is opened on first access, which
            // openDatabaseWithRecovery forces.
            return builder.build()
        }
    }
}
