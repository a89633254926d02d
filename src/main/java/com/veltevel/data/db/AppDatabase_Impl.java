/*
 * Defines the version 39 SQLite schema for fifteen tables and connects it to Room's open path.
 * createOpenHelper gives RoomOpenHelper a delegate with several jobs: createAllTables builds a
 * fresh file, dropAllTables wipes the file on a destructive fallback, and onValidateSchema checks
 * every table on disk against the expected columns and indices. The identity hash that
 * createAllTables writes into room_master_table must equal the hash arguments passed to the
 * helper, or Room rejects the file on open. createInvalidationTracker and clearAllTables name the
 * same fifteen tables, so a new table needs an entry in each of these places. Each DAO getter
 * builds its implementation once, on first use, and keeps it for the life of this database object.
 */
package com.veltevel.data.db;

import androidx.annotation.NonNull;
import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Room implementation of [AppDatabase], in the form Room 2.6 generates. createAllTables builds the
 * schema that MIGRATION_4_5 .. MIGRATION_38_39 and the repair helpers leave on an upgraded file: the
 * same tables, column types, NOT NULL defaults and indices, so a fresh install and an upgraded till
 * hold the same tables. onValidateSchema checks an upgraded file against that schema after migrating.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class AppDatabase_Impl extends AppDatabase {
  // Every DAO field starts null and is filled by its getter on first call. volatile means a value
  // written under the lock is seen fully built by a later unlocked read on another thread. Without
  // it, the fast path in the getter could observe a reference before the object's constructor had
  // finished.
  private volatile ProductDao _productDao;

  private volatile ProductConfiguratorDao _productConfiguratorDao;

  private volatile TransactionDao _transactionDao;

  private volatile StoredSaleSummaryDao _storedSaleSummaryDao;

  private volatile SellingVariationDao _sellingVariationDao;

  private volatile ProductGroupDao _productGroupDao;

  private volatile DepartmentDao _departmentDao;

  private volatile DepartmentGroupDao _departmentGroupDao;

  private volatile HanDigestDao _hanDigestDao;

  private volatile PendingKitchenPrintDao _pendingKitchenPrintDao;

  // Holds the PendingOnlineOrderDao handed out by onlineOrderDao(). The field is named after that
  // getter, not after the DAO type, so searching for the type name alone will not find it.
  private volatile PendingOnlineOrderDao _onlineOrderDao;

  private volatile SortingGroupDao _sortingGroupDao;

  private volatile SortingDao _sortingDao;

  private volatile StaffUserDao _staffUserDao;

  private volatile ElectronicJournalDao _electronicJournalDao;

  // RoomDatabase calls this during init with the builder's configuration. The returned helper does
  // not open the file itself; the file is opened on the first readable or writable database
  // request, and that is when the delegate callbacks below run.
  @Override
  @NonNull
  protected SupportSQLiteOpenHelper createOpenHelper(@NonNull final DatabaseConfiguration config) {
    // The 39 is the schema version. A file at a lower version goes through the builder's
    // migrations and then onValidateSchema. A new file is built by createAllTables and stamped as
    // 39. The two hash strings passed after the delegate are the identity hash and the legacy
    // hash. RoomOpenHelper accepts a stored hash equal to either one, so both must match the value
    // inserted into room_master_table below.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(39) {
      @Override
      public void createAllTables(@NonNull final SupportSQLiteDatabase db) {
        // Runs only for a file with no Room tables yet, or straight after dropAllTables. The
        // DEFAULT 0 on isConfiguratorModifier lets an INSERT that does not name that column still
        // satisfy NOT NULL; such a row stores 0. Every other NOT NULL column here has no default,
        // so an insert that omits one of them fails with a constraint error.
        db.execSQL("CREATE TABLE IF NOT EXISTS `products` (`id` TEXT NOT NULL, `name` TEXT NOT NULL, `longName` TEXT, `otherLanguageName` TEXT, `description` TEXT, `barcode` TEXT, `imageUrl` TEXT, `color` TEXT, `isOpenItem` INTEGER NOT NULL, `isConfiguratorModifier` INTEGER NOT NULL DEFAULT 0, `isActive` INTEGER NOT NULL, `departmentId` TEXT, `productGroupId` TEXT, `productConfiguratorId` TEXT, `sortingId` TEXT, `logicalPrinterId` TEXT, `standardUnitName` TEXT, `standardUnitQty` REAL, `standardUnitType` TEXT, `basePrice` REAL, `sortOrder` INTEGER NOT NULL, `createdDate` TEXT, `updatedDate` TEXT, `createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, `syncExtrasJson` TEXT, PRIMARY KEY(`id`))");
        // definitionJson is NOT NULL with no default, so every configurator row must carry a
        // definition string; an insert without one is rejected by SQLite.
        db.execSQL("CREATE TABLE IF NOT EXISTS `product_configurators` (`id` TEXT NOT NULL, `venueId` TEXT NOT NULL, `name` TEXT NOT NULL, `description` TEXT, `isActive` INTEGER NOT NULL, `definitionJson` TEXT NOT NULL, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`id`))");
        // transactionKind and transactionType both default to the text 'sale', and
        // holdSyncUntilPhone defaults to 0. An insert that omits all three therefore stores
        // 'sale', 'sale' and 0. uploadedAt, saleUuid and the customer columns allow null and stay
        // null until something writes them.
        db.execSQL("CREATE TABLE IF NOT EXISTS `transactions` (`id` TEXT NOT NULL, `clientTxnId` TEXT NOT NULL, `reference` TEXT NOT NULL, `itemsJson` TEXT NOT NULL, `subtotal` REAL NOT NULL, `taxTotal` REAL NOT NULL, `total` REAL NOT NULL, `paymentMethod` TEXT NOT NULL, `paymentsJson` TEXT, `changeGiven` REAL NOT NULL, `storedSaleId` TEXT, `transactionKind` TEXT NOT NULL DEFAULT 'sale', `transactionType` TEXT NOT NULL DEFAULT 'sale', `status` TEXT NOT NULL, `uploadedAt` INTEGER, `saleUuid` TEXT, `parentSaleUuid` TEXT, `staffUserId` TEXT, `customerPhone` TEXT, `customerEmail` TEXT, `ecomCustomerName` TEXT, `ecomType` TEXT, `hansDigest` TEXT, `memberId` TEXT, `memberNumber` TEXT, `priceLevelName` TEXT, `holdSyncUntilPhone` INTEGER NOT NULL DEFAULT 0, `transactionDescription` TEXT, `discountLinesJson` TEXT, `tenderLinesJson` TEXT, `createdAt` INTEGER NOT NULL, PRIMARY KEY(`id`))");
        // The key is ssuuid alone, not the pair with venueId. Two summaries with the same ssuuid
        // under different venues cannot coexist: the second insert hits the primary key constraint
        // unless the DAO uses a replace strategy.
        db.execSQL("CREATE TABLE IF NOT EXISTS `stored_sale_summaries` (`venueId` TEXT NOT NULL, `ssuuid` TEXT NOT NULL, `name` TEXT NOT NULL, `total` REAL NOT NULL, `discountPercentage` REAL NOT NULL DEFAULT 0, `itemQtyCount` INTEGER NOT NULL DEFAULT 0, PRIMARY KEY(`ssuuid`))");
        // productId ties a variation to a product by value only. No foreign key or index is
        // declared, so a lookup by productId scans the table, and deleting a product leaves its
        // variations in place.
        db.execSQL("CREATE TABLE IF NOT EXISTS `selling_variations` (`id` TEXT NOT NULL, `productId` TEXT NOT NULL, `description` TEXT NOT NULL, `qty` REAL NOT NULL, `unitType` TEXT NOT NULL, `taxRate` REAL NOT NULL, `price` REAL NOT NULL, `costPrice` REAL, `sortOrder` INTEGER NOT NULL, `priceLevelsJson` TEXT, PRIMARY KEY(`id`))");
        // parentId and the three scope ids are plain nullable text with no foreign keys. The four
        // indices created next make filtering on any one of them fast.
        db.execSQL("CREATE TABLE IF NOT EXISTS `product_groups` (`id` TEXT NOT NULL, `name` TEXT NOT NULL, `parentId` TEXT, `color` TEXT, `sortOrder` INTEGER NOT NULL, `venueId` TEXT, `businessId` TEXT, `locationId` TEXT, PRIMARY KEY(`id`))");
        // Each index name here must match the name listed in onValidateSchema. An index with the
        // same column but another name makes validation of an upgraded file fail.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_product_groups_parentId` ON `product_groups` (`parentId`)");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_product_groups_venueId` ON `product_groups` (`venueId`)");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_product_groups_businessId` ON `product_groups` (`businessId`)");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_product_groups_locationId` ON `product_groups` (`locationId`)");
        // departmentGroupId points at department_groups by value only. No foreign key is declared,
        // so a department may name a group id that has no row.
        db.execSQL("CREATE TABLE IF NOT EXISTS `departments` (`id` TEXT NOT NULL, `name` TEXT NOT NULL, `departmentGroupId` TEXT, `color` TEXT, `sortOrder` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`id`))");
        db.execSQL("CREATE TABLE IF NOT EXISTS `department_groups` (`id` TEXT NOT NULL, `name` TEXT NOT NULL, `color` TEXT, `sortOrder` INTEGER NOT NULL, PRIMARY KEY(`id`))");
        // The key is the hanDigest text itself, so recording the same digest a second time needs
        // an update or a conflict strategy rather than a plain insert. registered defaults to 0
        // for rows inserted without it.
        db.execSQL("CREATE TABLE IF NOT EXISTS `known_han_digests` (`hanDigest` TEXT NOT NULL, `firstSeenAt` INTEGER NOT NULL, `lastSeenAt` INTEGER NOT NULL, `registered` INTEGER NOT NULL DEFAULT 0, `customerPhone` TEXT, PRIMARY KEY(`hanDigest`))");
        // AUTOINCREMENT makes SQLite record the highest id used in sqlite_sequence and never hand
        // out a lower or reused id, even after rows are deleted. status is an integer that
        // defaults to 0, and sentAt stays null until set.
        db.execSQL("CREATE TABLE IF NOT EXISTS `pending_kitchen_prints` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `printerStationId` TEXT NOT NULL, `linesJson` TEXT NOT NULL, `tableName` TEXT, `createdAt` INTEGER NOT NULL, `status` INTEGER NOT NULL DEFAULT 0, `sentAt` INTEGER, `orderNumber` TEXT, `tillName` TEXT)");
        // Rows are keyed by the orderId text. kitchenQueued defaults to 0, while paidAt and
        // paymentTxnId stay null until a payment is recorded against the order.
        db.execSQL("CREATE TABLE IF NOT EXISTS `pending_online_orders` (`orderId` TEXT NOT NULL, `payloadJson` TEXT NOT NULL, `reference` TEXT, `notes` TEXT, `total` REAL NOT NULL, `status` TEXT NOT NULL, `kitchenQueued` INTEGER NOT NULL DEFAULT 0, `createdAt` INTEGER NOT NULL, `paidAt` INTEGER, `paymentTxnId` TEXT, PRIMARY KEY(`orderId`))");
        db.execSQL("CREATE TABLE IF NOT EXISTS `sorting_groups` (`id` TEXT NOT NULL, `name` TEXT NOT NULL, `sortOrder` INTEGER NOT NULL DEFAULT 0, PRIMARY KEY(`id`))");
        // sortingGroupId refers to sorting_groups by value only, and sortOrder defaults to 0 in
        // both sorting tables when an insert omits it.
        db.execSQL("CREATE TABLE IF NOT EXISTS `sortings` (`id` TEXT NOT NULL, `name` TEXT NOT NULL, `sortOrder` INTEGER NOT NULL DEFAULT 0, `sortingGroupId` TEXT, PRIMARY KEY(`id`))");
        // posPin is NOT NULL with no default, so every staff row must carry a value for it, even
        // an empty string.
        db.execSQL("CREATE TABLE IF NOT EXISTS `staff_users` (`id` TEXT NOT NULL, `fullName` TEXT NOT NULL, `email` TEXT NOT NULL, `role` TEXT NOT NULL, `venueId` TEXT, `posPin` TEXT NOT NULL, `syncedAt` INTEGER NOT NULL, PRIMARY KEY(`id`))");
        // amount and discountAmount are TEXT, so each keeps the exact string it was written with.
        // The default for discountAmount is the text '0', not a number. An insert that omits any
        // of the seven flag columns, from payloadEncrypted to hasDiscount, stores 0 in each.
        // payloadIvB64, employeeId, clientTxnId, correctsSequence and syncedAtMs may be null.
        db.execSQL("CREATE TABLE IF NOT EXISTS `electronic_journal` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `registerId` TEXT NOT NULL, `sequenceNumber` INTEGER NOT NULL, `eventType` TEXT NOT NULL, `eventDate` TEXT NOT NULL, `eventTime` TEXT NOT NULL, `receiptNo` TEXT NOT NULL, `amount` TEXT NOT NULL, `prevSignature` TEXT NOT NULL, `signature` TEXT NOT NULL, `keyTier` TEXT NOT NULL, `signingString` TEXT NOT NULL, `payloadJson` TEXT NOT NULL, `payloadEncrypted` INTEGER NOT NULL DEFAULT 0, `payloadIvB64` TEXT, `isTrainingMode` INTEGER NOT NULL DEFAULT 0, `isVoid` INTEGER NOT NULL DEFAULT 0, `isReturn` INTEGER NOT NULL DEFAULT 0, `isReprint` INTEGER NOT NULL DEFAULT 0, `drawerOpened` INTEGER NOT NULL DEFAULT 0, `hasDiscount` INTEGER NOT NULL DEFAULT 0, `discountAmount` TEXT NOT NULL DEFAULT '0', `employeeId` TEXT, `clientTxnId` TEXT, `correctsSequence` INTEGER, `syncedAtMs` INTEGER, `createdAtMs` INTEGER NOT NULL)");
        // Allows at most one row per (registerId, sequenceNumber) pair. Writing sequence 7 twice
        // for register R1 fails with a unique constraint error, while sequence 7 for register R2
        // is accepted.
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_electronic_journal_registerId_sequenceNumber` ON `electronic_journal` (`registerId`, `sequenceNumber`)");
        // The columns are in this order so that queries filtering on one registerId and ordering
        // or ranging on createdAtMs can use the index.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_electronic_journal_registerId_createdAtMs` ON `electronic_journal` (`registerId`, `createdAtMs`)");
        // This index is not unique, so several journal rows may share a clientTxnId. Rows with a
        // null clientTxnId are indexed too.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_electronic_journal_clientTxnId` ON `electronic_journal` (`clientTxnId`)");
        // This table is Room's own bookkeeping table and is not one of the entities, so
        // dropAllTables, clearAllTables and the invalidation tracker all leave it out.
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // Row 42 holds the identity hash. On every open, RoomOpenHelper reads this row back and
        // compares it with the hash arguments. A mismatch stops the open with an exception. INSERT
        // OR REPLACE overwrites the existing row after a destructive rebuild instead of failing on
        // the key already present.
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'f33489d2c1bead3842de0049859c474f')");
      }

      // Used only when Room falls back to a destructive migration. Every row in all fifteen tables
      // is lost, and each table's indices go with it. Room then calls createAllTables to rebuild
      // the schema at version 39.
      @Override
      public void dropAllTables(@NonNull final SupportSQLiteDatabase db) {
        // The drop order does not matter, because no table here declares a foreign key that could
        // block a drop.
        db.execSQL("DROP TABLE IF EXISTS `products`");
        db.execSQL("DROP TABLE IF EXISTS `product_configurators`");
        db.execSQL("DROP TABLE IF EXISTS `transactions`");
        db.execSQL("DROP TABLE IF EXISTS `stored_sale_summaries`");
        db.execSQL("DROP TABLE IF EXISTS `selling_variations`");
        db.execSQL("DROP TABLE IF EXISTS `product_groups`");
        db.execSQL("DROP TABLE IF EXISTS `departments`");
        db.execSQL("DROP TABLE IF EXISTS `department_groups`");
        db.execSQL("DROP TABLE IF EXISTS `known_han_digests`");
        db.execSQL("DROP TABLE IF EXISTS `pending_kitchen_prints`");
        db.execSQL("DROP TABLE IF EXISTS `pending_online_orders`");
        db.execSQL("DROP TABLE IF EXISTS `sorting_groups`");
        db.execSQL("DROP TABLE IF EXISTS `sortings`");
        db.execSQL("DROP TABLE IF EXISTS `staff_users`");
        db.execSQL("DROP TABLE IF EXISTS `electronic_journal`");
        // Builder callbacks are told after the tables are gone, so any handler sees an already
        // empty schema. mCallbacks is null when the builder was given no callbacks, hence the null
        // check.
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onDestructiveMigration(db);
          }
        }
      }

      // Fires only for a newly created file, after createAllTables has run. An upgraded file never
      // reaches this method.
      @Override
      public void onCreate(@NonNull final SupportSQLiteDatabase db) {
        // The same null guard as in dropAllTables applies here: the list comes from the builder
        // and is absent when no callback was added.
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onCreate(db);
          }
        }
      }

      // Runs on every open, after creation or migration and after the identity check has passed.
      @Override
      public void onOpen(@NonNull final SupportSQLiteDatabase db) {
        // Stores the open handle on RoomDatabase first, so queries issued later, including from
        // the callbacks below, go through this connection.
        mDatabase = db;
        // Sets up the invalidation tracker's change log on this connection. It precedes the user
        // callbacks so that writes they make are already tracked for observers.
        internalInitInvalidationTracker(db);
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onOpen(db);
          }
        }
      }

      @Override
      public void onPreMigrate(@NonNull final SupportSQLiteDatabase db) {
        // Removes Room's FTS content-sync triggers before migrations run. This schema has no FTS
        // tables (the shadow table map in createInvalidationTracker is empty), so none are
        // expected.
        DBUtil.dropFtsSyncTriggers(db);
      }

      // Left empty: with no FTS tables, there are no sync triggers to rebuild once the migrations
      // finish.
      @Override
      public void onPostMigrate(@NonNull final SupportSQLiteDatabase db) {
      }

      // Checks each table in turn and returns at the first mismatch, so when two tables are wrong
      // only the first in this order is reported. RoomOpenHelper turns a false result into an
      // IllegalStateException that carries the message built here, and the database fails to open.
      @Override
      @NonNull
      public RoomOpenHelper.ValidationResult onValidateSchema(@NonNull final SupportSQLiteDatabase db) {
        // The capacity of 26 only sizes the map. What validation uses is the map's contents, keyed
        // by column name, so the column order on disk does not matter, while an extra or missing
        // column does. A 27th column left behind by a migration makes equals fail.
        final HashMap<String, TableInfo.Column> _columnsProducts = new HashMap<String, TableInfo.Column>(26);
        // The arguments are: name, declared type, not-null flag, primary-key position, expected
        // default, and origin. Position 1 marks the only key column and 0 the rest. Types are
        // compared by SQLite affinity. A null expected default means the column's DEFAULT on disk
        // is not compared at all.
        _columnsProducts.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProducts.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProducts.put("longName", new TableInfo.Column("longName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProducts.put("otherLanguageName", new TableInfo.Column("otherLanguageName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProducts.put("description", new TableInfo.Column("description", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProducts.put("barcode", new TableInfo.Column("barcode", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProducts.put("imageUrl", new TableInfo.Column("imageUrl", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProducts.put("color", new TableInfo.Column("color", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProducts.put("isOpenItem", new TableInfo.Column("isOpenItem", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProducts.put("isConfiguratorModifier", new TableInfo.Column("isConfiguratorModifier", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProducts.put("isActive", new TableInfo.Column("isActive", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProducts.put("departmentId", new TableInfo.Column("departmentId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProducts.put("productGroupId", new TableInfo.Column("productGroupId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProducts.put("productConfiguratorId", new TableInfo.Column("productConfiguratorId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProducts.put("sortingId", new TableInfo.Column("sortingId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProducts.put("logicalPrinterId", new TableInfo.Column("logicalPrinterId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProducts.put("standardUnitName", new TableInfo.Column("standardUnitName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProducts.put("standardUnitQty", new TableInfo.Column("standardUnitQty", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProducts.put("standardUnitType", new TableInfo.Column("standardUnitType", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProducts.put("basePrice", new TableInfo.Column("basePrice", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProducts.put("sortOrder", new TableInfo.Column("sortOrder", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProducts.put("createdDate", new TableInfo.Column("createdDate", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProducts.put("updatedDate", new TableInfo.Column("updatedDate", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProducts.put("createdAt", new TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProducts.put("updatedAt", new TableInfo.Column("updatedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProducts.put("syncExtrasJson", new TableInfo.Column("syncExtrasJson", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // Both sets are empty because products declares no foreign keys and no indices. An index
        // created on this table by a migration therefore counts as a mismatch.
        final HashSet<TableInfo.ForeignKey> _foreignKeysProducts = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesProducts = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoProducts = new TableInfo("products", _columnsProducts, _foreignKeysProducts, _indicesProducts);
        final TableInfo _existingProducts = TableInfo.read(db, "products");
        // Equality covers the name, the column map, the foreign keys and the indices. A single
        // differing not-null flag or type affinity on any column is enough to fail.
        if (!_infoProducts.equals(_existingProducts)) {
          // The message names the table and its entity class, then prints the Expected and Found
          // descriptions one after the other. Comparing the two column lists shows which column
          // differs.
          return new RoomOpenHelper.ValidationResult(false, "products(com.veltevel.data.entities.Product).\n"
                  + " Expected:\n" + _infoProducts + "\n"
                  + " Found:\n" + _existingProducts);
        }
        // All seven configurator columns are checked. definitionJson and venueId must be NOT NULL
        // on disk, as createAllTables declares them.
        final HashMap<String, TableInfo.Column> _columnsProductConfigurators = new HashMap<String, TableInfo.Column>(7);
        _columnsProductConfigurators.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProductConfigurators.put("venueId", new TableInfo.Column("venueId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProductConfigurators.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProductConfigurators.put("description", new TableInfo.Column("description", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProductConfigurators.put("isActive", new TableInfo.Column("isActive", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProductConfigurators.put("definitionJson", new TableInfo.Column("definitionJson", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProductConfigurators.put("updatedAt", new TableInfo.Column("updatedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysProductConfigurators = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesProductConfigurators = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoProductConfigurators = new TableInfo("product_configurators", _columnsProductConfigurators, _foreignKeysProductConfigurators, _indicesProductConfigurators);
        final TableInfo _existingProductConfigurators = TableInfo.read(db, "product_configurators");
        if (!_infoProductConfigurators.equals(_existingProductConfigurators)) {
          return new RoomOpenHelper.ValidationResult(false, "product_configurators(com.veltevel.data.entities.ProductConfigurator).\n"
                  + " Expected:\n" + _infoProductConfigurators + "\n"
                  + " Found:\n" + _existingProductConfigurators);
        }
        // All 31 transaction columns are checked. transactionKind, transactionType and
        // holdSyncUntilPhone have a null expected default, so an upgraded file passes whatever
        // DEFAULT its migration gave them, as long as each column is NOT NULL with the right
        // affinity.
        final HashMap<String, TableInfo.Column> _columnsTransactions = new HashMap<String, TableInfo.Column>(31);
        _columnsTransactions.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTransactions.put("clientTxnId", new TableInfo.Column("clientTxnId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTransactions.put("reference", new TableInfo.Column("reference", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTransactions.put("itemsJson", new TableInfo.Column("itemsJson", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTransactions.put("subtotal", new TableInfo.Column("subtotal", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTransactions.put("taxTotal", new TableInfo.Column("taxTotal", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTransactions.put("total", new TableInfo.Column("total", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTransactions.put("paymentMethod", new TableInfo.Column("paymentMethod", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTransactions.put("paymentsJson", new TableInfo.Column("paymentsJson", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTransactions.put("changeGiven", new TableInfo.Column("changeGiven", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTransactions.put("storedSaleId", new TableInfo.Column("storedSaleId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTransactions.put("transactionKind", new TableInfo.Column("transactionKind", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTransactions.put("transactionType", new TableInfo.Column("transactionType", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTransactions.put("status", new TableInfo.Column("status", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTransactions.put("uploadedAt", new TableInfo.Column("uploadedAt", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTransactions.put("saleUuid", new TableInfo.Column("saleUuid", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTransactions.put("parentSaleUuid", new TableInfo.Column("parentSaleUuid", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTransactions.put("staffUserId", new TableInfo.Column("staffUserId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTransactions.put("customerPhone", new TableInfo.Column("customerPhone", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTransactions.put("customerEmail", new TableInfo.Column("customerEmail", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTransactions.put("ecomCustomerName", new TableInfo.Column("ecomCustomerName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTransactions.put("ecomType", new TableInfo.Column("ecomType", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTransactions.put("hansDigest", new TableInfo.Column("hansDigest", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTransactions.put("memberId", new TableInfo.Column("memberId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTransactions.put("memberNumber", new TableInfo.Column("memberNumber", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTransactions.put("priceLevelName", new TableInfo.Column("priceLevelName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // Expected as a NOT NULL integer. A migration that added this column as nullable would
        // fail here even though every stored value is 0 or 1.
        _columnsTransactions.put("holdSyncUntilPhone", new TableInfo.Column("holdSyncUntilPhone", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTransactions.put("transactionDescription", new TableInfo.Column("transactionDescription", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTransactions.put("discountLinesJson", new TableInfo.Column("discountLinesJson", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTransactions.put("tenderLinesJson", new TableInfo.Column("tenderLinesJson", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTransactions.put("createdAt", new TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysTransactions = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesTransactions = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoTransactions = new TableInfo("transactions", _columnsTransactions, _foreignKeysTransactions, _indicesTransactions);
        final TableInfo _existingTransactions = TableInfo.read(db, "transactions");
        if (!_infoTransactions.equals(_existingTransactions)) {
          return new RoomOpenHelper.ValidationResult(false, "transactions(com.veltevel.data.entities.Transaction).\n"
                  + " Expected:\n" + _infoTransactions + "\n"
                  + " Found:\n" + _existingTransactions);
        }
        // The summary table is checked with six columns. discountPercentage and itemQtyCount must
        // be NOT NULL, and their DEFAULT 0 on disk is not compared.
        final HashMap<String, TableInfo.Column> _columnsStoredSaleSummaries = new HashMap<String, TableInfo.Column>(6);
        _columnsStoredSaleSummaries.put("venueId", new TableInfo.Column("venueId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // ssuuid carries primary-key position 1 even though it is put second. The position, not
        // the order of the put calls, decides which column is the key.
        _columnsStoredSaleSummaries.put("ssuuid", new TableInfo.Column("ssuuid", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStoredSaleSummaries.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStoredSaleSummaries.put("total", new TableInfo.Column("total", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStoredSaleSummaries.put("discountPercentage", new TableInfo.Column("discountPercentage", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStoredSaleSummaries.put("itemQtyCount", new TableInfo.Column("itemQtyCount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysStoredSaleSummaries = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesStoredSaleSummaries = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoStoredSaleSummaries = new TableInfo("stored_sale_summaries", _columnsStoredSaleSummaries, _foreignKeysStoredSaleSummaries, _indicesStoredSaleSummaries);
        final TableInfo _existingStoredSaleSummaries = TableInfo.read(db, "stored_sale_summaries");
        if (!_infoStoredSaleSummaries.equals(_existingStoredSaleSummaries)) {
          return new RoomOpenHelper.ValidationResult(false, "stored_sale_summaries(com.veltevel.data.entities.StoredSaleSummary).\n"
                  + " Expected:\n" + _infoStoredSaleSummaries + "\n"
                  + " Found:\n" + _existingStoredSaleSummaries);
        }
        // productId, description, qty, unitType, taxRate and price must all be NOT NULL, while
        // costPrice and priceLevelsJson may be null.
        final HashMap<String, TableInfo.Column> _columnsSellingVariations = new HashMap<String, TableInfo.Column>(10);
        _columnsSellingVariations.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSellingVariations.put("productId", new TableInfo.Column("productId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSellingVariations.put("description", new TableInfo.Column("description", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSellingVariations.put("qty", new TableInfo.Column("qty", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSellingVariations.put("unitType", new TableInfo.Column("unitType", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSellingVariations.put("taxRate", new TableInfo.Column("taxRate", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSellingVariations.put("price", new TableInfo.Column("price", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSellingVariations.put("costPrice", new TableInfo.Column("costPrice", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSellingVariations.put("sortOrder", new TableInfo.Column("sortOrder", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSellingVariations.put("priceLevelsJson", new TableInfo.Column("priceLevelsJson", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysSellingVariations = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesSellingVariations = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoSellingVariations = new TableInfo("selling_variations", _columnsSellingVariations, _foreignKeysSellingVariations, _indicesSellingVariations);
        final TableInfo _existingSellingVariations = TableInfo.read(db, "selling_variations");
        if (!_infoSellingVariations.equals(_existingSellingVariations)) {
          return new RoomOpenHelper.ValidationResult(false, "selling_variations(com.veltevel.data.entities.SellingVariation).\n"
                  + " Expected:\n" + _infoSellingVariations + "\n"
                  + " Found:\n" + _existingSellingVariations);
        }
        final HashMap<String, TableInfo.Column> _columnsProductGroups = new HashMap<String, TableInfo.Column>(8);
        _columnsProductGroups.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProductGroups.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProductGroups.put("parentId", new TableInfo.Column("parentId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProductGroups.put("color", new TableInfo.Column("color", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProductGroups.put("sortOrder", new TableInfo.Column("sortOrder", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProductGroups.put("venueId", new TableInfo.Column("venueId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProductGroups.put("businessId", new TableInfo.Column("businessId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProductGroups.put("locationId", new TableInfo.Column("locationId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysProductGroups = new HashSet<TableInfo.ForeignKey>(0);
        // The capacity of 4 matches the four indices that createAllTables creates on
        // product_groups.
        final HashSet<TableInfo.Index> _indicesProductGroups = new HashSet<TableInfo.Index>(4);
        // The index arguments are: name, unique flag, columns, and sort orders. The name must
        // match exactly, so an index on parentId created under another name still fails
        // validation.
        _indicesProductGroups.add(new TableInfo.Index("index_product_groups_parentId", false, Arrays.asList("parentId"), Arrays.asList("ASC")));
        _indicesProductGroups.add(new TableInfo.Index("index_product_groups_venueId", false, Arrays.asList("venueId"), Arrays.asList("ASC")));
        _indicesProductGroups.add(new TableInfo.Index("index_product_groups_businessId", false, Arrays.asList("businessId"), Arrays.asList("ASC")));
        _indicesProductGroups.add(new TableInfo.Index("index_product_groups_locationId", false, Arrays.asList("locationId"), Arrays.asList("ASC")));
        final TableInfo _infoProductGroups = new TableInfo("product_groups", _columnsProductGroups, _foreignKeysProductGroups, _indicesProductGroups);
        final TableInfo _existingProductGroups = TableInfo.read(db, "product_groups");
        if (!_infoProductGroups.equals(_existingProductGroups)) {
          return new RoomOpenHelper.ValidationResult(false, "product_groups(com.veltevel.data.entities.ProductGroup).\n"
                  + " Expected:\n" + _infoProductGroups + "\n"
                  + " Found:\n" + _existingProductGroups);
        }
        // departments must have seven columns, with createdAt and updatedAt as NOT NULL integers.
        final HashMap<String, TableInfo.Column> _columnsDepartments = new HashMap<String, TableInfo.Column>(7);
        _columnsDepartments.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDepartments.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDepartments.put("departmentGroupId", new TableInfo.Column("departmentGroupId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDepartments.put("color", new TableInfo.Column("color", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDepartments.put("sortOrder", new TableInfo.Column("sortOrder", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDepartments.put("createdAt", new TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDepartments.put("updatedAt", new TableInfo.Column("updatedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysDepartments = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesDepartments = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoDepartments = new TableInfo("departments", _columnsDepartments, _foreignKeysDepartments, _indicesDepartments);
        final TableInfo _existingDepartments = TableInfo.read(db, "departments");
        if (!_infoDepartments.equals(_existingDepartments)) {
          return new RoomOpenHelper.ValidationResult(false, "departments(com.veltevel.data.entities.Department).\n"
                  + " Expected:\n" + _infoDepartments + "\n"
                  + " Found:\n" + _existingDepartments);
        }
        final HashMap<String, TableInfo.Column> _columnsDepartmentGroups = new HashMap<String, TableInfo.Column>(4);
        _columnsDepartmentGroups.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDepartmentGroups.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDepartmentGroups.put("color", new TableInfo.Column("color", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDepartmentGroups.put("sortOrder", new TableInfo.Column("sortOrder", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysDepartmentGroups = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesDepartmentGroups = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoDepartmentGroups = new TableInfo("department_groups", _columnsDepartmentGroups, _foreignKeysDepartmentGroups, _indicesDepartmentGroups);
        final TableInfo _existingDepartmentGroups = TableInfo.read(db, "department_groups");
        if (!_infoDepartmentGroups.equals(_existingDepartmentGroups)) {
          return new RoomOpenHelper.ValidationResult(false, "department_groups(com.veltevel.data.entities.DepartmentGroup).\n"
                  + " Expected:\n" + _infoDepartmentGroups + "\n"
                  + " Found:\n" + _existingDepartmentGroups);
        }
        // hanDigest is the key at position 1. registered must be a NOT NULL integer, and its
        // DEFAULT 0 is not compared.
        final HashMap<String, TableInfo.Column> _columnsKnownHanDigests = new HashMap<String, TableInfo.Column>(5);
        _columnsKnownHanDigests.put("hanDigest", new TableInfo.Column("hanDigest", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsKnownHanDigests.put("firstSeenAt", new TableInfo.Column("firstSeenAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsKnownHanDigests.put("lastSeenAt", new TableInfo.Column("lastSeenAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsKnownHanDigests.put("registered", new TableInfo.Column("registered", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsKnownHanDigests.put("customerPhone", new TableInfo.Column("customerPhone", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysKnownHanDigests = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesKnownHanDigests = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoKnownHanDigests = new TableInfo("known_han_digests", _columnsKnownHanDigests, _foreignKeysKnownHanDigests, _indicesKnownHanDigests);
        final TableInfo _existingKnownHanDigests = TableInfo.read(db, "known_han_digests");
        if (!_infoKnownHanDigests.equals(_existingKnownHanDigests)) {
          return new RoomOpenHelper.ValidationResult(false, "known_han_digests(com.veltevel.data.entities.HanDigestEntity).\n"
                  + " Expected:\n" + _infoKnownHanDigests + "\n"
                  + " Found:\n" + _existingKnownHanDigests);
        }
        // The id column of pending_kitchen_prints is expected to be an INTEGER key at position 1.
        // The AUTOINCREMENT keyword is not part of what TableInfo compares.
        final HashMap<String, TableInfo.Column> _columnsPendingKitchenPrints = new HashMap<String, TableInfo.Column>(9);
        _columnsPendingKitchenPrints.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPendingKitchenPrints.put("printerStationId", new TableInfo.Column("printerStationId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPendingKitchenPrints.put("linesJson", new TableInfo.Column("linesJson", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPendingKitchenPrints.put("tableName", new TableInfo.Column("tableName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPendingKitchenPrints.put("createdAt", new TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPendingKitchenPrints.put("status", new TableInfo.Column("status", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPendingKitchenPrints.put("sentAt", new TableInfo.Column("sentAt", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPendingKitchenPrints.put("orderNumber", new TableInfo.Column("orderNumber", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPendingKitchenPrints.put("tillName", new TableInfo.Column("tillName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysPendingKitchenPrints = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesPendingKitchenPrints = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoPendingKitchenPrints = new TableInfo("pending_kitchen_prints", _columnsPendingKitchenPrints, _foreignKeysPendingKitchenPrints, _indicesPendingKitchenPrints);
        final TableInfo _existingPendingKitchenPrints = TableInfo.read(db, "pending_kitchen_prints");
        if (!_infoPendingKitchenPrints.equals(_existingPendingKitchenPrints)) {
          return new RoomOpenHelper.ValidationResult(false, "pending_kitchen_prints(com.veltevel.data.entities.PendingKitchenPrint).\n"
                  + " Expected:\n" + _infoPendingKitchenPrints + "\n"
                  + " Found:\n" + _existingPendingKitchenPrints);
        }
        // orderId is the text key. status is NOT NULL text here, unlike the integer status in
        // pending_kitchen_prints.
        final HashMap<String, TableInfo.Column> _columnsPendingOnlineOrders = new HashMap<String, TableInfo.Column>(10);
        _columnsPendingOnlineOrders.put("orderId", new TableInfo.Column("orderId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPendingOnlineOrders.put("payloadJson", new TableInfo.Column("payloadJson", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPendingOnlineOrders.put("reference", new TableInfo.Column("reference", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPendingOnlineOrders.put("notes", new TableInfo.Column("notes", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPendingOnlineOrders.put("total", new TableInfo.Column("total", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPendingOnlineOrders.put("status", new TableInfo.Column("status", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPendingOnlineOrders.put("kitchenQueued", new TableInfo.Column("kitchenQueued", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPendingOnlineOrders.put("createdAt", new TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPendingOnlineOrders.put("paidAt", new TableInfo.Column("paidAt", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPendingOnlineOrders.put("paymentTxnId", new TableInfo.Column("paymentTxnId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysPendingOnlineOrders = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesPendingOnlineOrders = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoPendingOnlineOrders = new TableInfo("pending_online_orders", _columnsPendingOnlineOrders, _foreignKeysPendingOnlineOrders, _indicesPendingOnlineOrders);
        final TableInfo _existingPendingOnlineOrders = TableInfo.read(db, "pending_online_orders");
        if (!_infoPendingOnlineOrders.equals(_existingPendingOnlineOrders)) {
          return new RoomOpenHelper.ValidationResult(false, "pending_online_orders(com.veltevel.data.entities.PendingOnlineOrder).\n"
                  + " Expected:\n" + _infoPendingOnlineOrders + "\n"
                  + " Found:\n" + _existingPendingOnlineOrders);
        }
        // sorting_groups must have exactly these three columns. sortOrder is expected to be NOT
        // NULL, and its DEFAULT 0 is ignored.
        final HashMap<String, TableInfo.Column> _columnsSortingGroups = new HashMap<String, TableInfo.Column>(3);
        _columnsSortingGroups.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSortingGroups.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSortingGroups.put("sortOrder", new TableInfo.Column("sortOrder", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysSortingGroups = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesSortingGroups = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoSortingGroups = new TableInfo("sorting_groups", _columnsSortingGroups, _foreignKeysSortingGroups, _indicesSortingGroups);
        final TableInfo _existingSortingGroups = TableInfo.read(db, "sorting_groups");
        if (!_infoSortingGroups.equals(_existingSortingGroups)) {
          return new RoomOpenHelper.ValidationResult(false, "sorting_groups(com.veltevel.data.entities.SortingGroup).\n"
                  + " Expected:\n" + _infoSortingGroups + "\n"
                  + " Found:\n" + _existingSortingGroups);
        }
        // sortingGroupId is the only nullable column of sortings.
        final HashMap<String, TableInfo.Column> _columnsSortings = new HashMap<String, TableInfo.Column>(4);
        _columnsSortings.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSortings.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSortings.put("sortOrder", new TableInfo.Column("sortOrder", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSortings.put("sortingGroupId", new TableInfo.Column("sortingGroupId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysSortings = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesSortings = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoSortings = new TableInfo("sortings", _columnsSortings, _foreignKeysSortings, _indicesSortings);
        final TableInfo _existingSortings = TableInfo.read(db, "sortings");
        if (!_infoSortings.equals(_existingSortings)) {
          return new RoomOpenHelper.ValidationResult(false, "sortings(com.veltevel.data.entities.Sorting).\n"
                  + " Expected:\n" + _infoSortings + "\n"
                  + " Found:\n" + _existingSortings);
        }
        // staff_users is checked with seven columns; venueId alone may be null.
        final HashMap<String, TableInfo.Column> _columnsStaffUsers = new HashMap<String, TableInfo.Column>(7);
        _columnsStaffUsers.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStaffUsers.put("fullName", new TableInfo.Column("fullName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStaffUsers.put("email", new TableInfo.Column("email", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStaffUsers.put("role", new TableInfo.Column("role", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStaffUsers.put("venueId", new TableInfo.Column("venueId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStaffUsers.put("posPin", new TableInfo.Column("posPin", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStaffUsers.put("syncedAt", new TableInfo.Column("syncedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysStaffUsers = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesStaffUsers = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoStaffUsers = new TableInfo("staff_users", _columnsStaffUsers, _foreignKeysStaffUsers, _indicesStaffUsers);
        final TableInfo _existingStaffUsers = TableInfo.read(db, "staff_users");
        if (!_infoStaffUsers.equals(_existingStaffUsers)) {
          return new RoomOpenHelper.ValidationResult(false, "staff_users(com.veltevel.data.entities.StaffUserEntity).\n"
                  + " Expected:\n" + _infoStaffUsers + "\n"
                  + " Found:\n" + _existingStaffUsers);
        }
        // All 27 journal columns are checked, including the seven flag columns whose DEFAULT 0 on
        // disk is not compared.
        final HashMap<String, TableInfo.Column> _columnsElectronicJournal = new HashMap<String, TableInfo.Column>(27);
        _columnsElectronicJournal.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsElectronicJournal.put("registerId", new TableInfo.Column("registerId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsElectronicJournal.put("sequenceNumber", new TableInfo.Column("sequenceNumber", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsElectronicJournal.put("eventType", new TableInfo.Column("eventType", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsElectronicJournal.put("eventDate", new TableInfo.Column("eventDate", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsElectronicJournal.put("eventTime", new TableInfo.Column("eventTime", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsElectronicJournal.put("receiptNo", new TableInfo.Column("receiptNo", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsElectronicJournal.put("amount", new TableInfo.Column("amount", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsElectronicJournal.put("prevSignature", new TableInfo.Column("prevSignature", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsElectronicJournal.put("signature", new TableInfo.Column("signature", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsElectronicJournal.put("keyTier", new TableInfo.Column("keyTier", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsElectronicJournal.put("signingString", new TableInfo.Column("signingString", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsElectronicJournal.put("payloadJson", new TableInfo.Column("payloadJson", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsElectronicJournal.put("payloadEncrypted", new TableInfo.Column("payloadEncrypted", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsElectronicJournal.put("payloadIvB64", new TableInfo.Column("payloadIvB64", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsElectronicJournal.put("isTrainingMode", new TableInfo.Column("isTrainingMode", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsElectronicJournal.put("isVoid", new TableInfo.Column("isVoid", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsElectronicJournal.put("isReturn", new TableInfo.Column("isReturn", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsElectronicJournal.put("isReprint", new TableInfo.Column("isReprint", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsElectronicJournal.put("drawerOpened", new TableInfo.Column("drawerOpened", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsElectronicJournal.put("hasDiscount", new TableInfo.Column("hasDiscount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // discountAmount is expected to be TEXT and NOT NULL. Its DEFAULT '0' on disk is ignored
        // because the expected default is null.
        _columnsElectronicJournal.put("discountAmount", new TableInfo.Column("discountAmount", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsElectronicJournal.put("employeeId", new TableInfo.Column("employeeId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsElectronicJournal.put("clientTxnId", new TableInfo.Column("clientTxnId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsElectronicJournal.put("correctsSequence", new TableInfo.Column("correctsSequence", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsElectronicJournal.put("syncedAtMs", new TableInfo.Column("syncedAtMs", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsElectronicJournal.put("createdAtMs", new TableInfo.Column("createdAtMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysElectronicJournal = new HashSet<TableInfo.ForeignKey>(0);
        // The capacity of 3 matches the three journal indices that createAllTables creates.
        final HashSet<TableInfo.Index> _indicesElectronicJournal = new HashSet<TableInfo.Index>(3);
        // The unique flag is part of the comparison. If the (registerId, sequenceNumber) index
        // exists on disk without UNIQUE, validation fails even though the name and columns agree.
        _indicesElectronicJournal.add(new TableInfo.Index("index_electronic_journal_registerId_sequenceNumber", true, Arrays.asList("registerId", "sequenceNumber"), Arrays.asList("ASC", "ASC")));
        // The column order counts: an index on (createdAtMs, registerId) under this name would not
        // match.
        _indicesElectronicJournal.add(new TableInfo.Index("index_electronic_journal_registerId_createdAtMs", false, Arrays.asList("registerId", "createdAtMs"), Arrays.asList("ASC", "ASC")));
        _indicesElectronicJournal.add(new TableInfo.Index("index_electronic_journal_clientTxnId", false, Arrays.asList("clientTxnId"), Arrays.asList("ASC")));
        final TableInfo _infoElectronicJournal = new TableInfo("electronic_journal", _columnsElectronicJournal, _foreignKeysElectronicJournal, _indicesElectronicJournal);
        final TableInfo _existingElectronicJournal = TableInfo.read(db, "electronic_journal");
        if (!_infoElectronicJournal.equals(_existingElectronicJournal)) {
          return new RoomOpenHelper.ValidationResult(false, "electronic_journal(com.veltevel.data.entities.ElectronicJournalEntry).\n"
                  + " Expected:\n" + _infoElectronicJournal + "\n"
                  + " Found:\n" + _existingElectronicJournal);
        }
        // Reached only when all fifteen tables matched, which lets RoomOpenHelper finish the
        // migration and open the database.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "f33489d2c1bead3842de0049859c474f", "f33489d2c1bead3842de0049859c474f");
    // config.name is the builder's file name. The SupportSQLite helpers treat a null name as an
    // in-memory database. The callback set here is what gets invoked on create, upgrade and open.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build();
    // The factory comes from the builder, so the concrete SQLite layer is chosen outside this
    // class.
    final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  // Lists the tables whose writes Room reports to observers such as LiveData or Flow queries. Both
  // maps are empty because the schema has no FTS shadow tables and no views. Registering an
  // observer on a table missing from this list throws.
  @Override
  @NonNull
  protected InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "products","product_configurators","transactions","stored_sale_summaries","selling_variations","product_groups","departments","department_groups","known_han_digests","pending_kitchen_prints","pending_online_orders","sorting_groups","sortings","staff_users","electronic_journal");
  }

  // Deletes every row from the fifteen tables while keeping the tables, their indices and
  // room_master_table. All deletes run in one transaction, so a failure part way through rolls all
  // of them back.
  @Override
  public void clearAllTables() {
    // Throws when called on the main thread, unless the builder allowed main-thread queries.
    super.assertNotMainThread();
    // Opening the writable database here also runs any pending create or migration before the
    // deletes start.
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // The transaction is started through RoomDatabase rather than _db, so the invalidation
      // tracker syncs its triggers first and notifies observers once the transaction ends.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `products`");
      _db.execSQL("DELETE FROM `product_configurators`");
      _db.execSQL("DELETE FROM `transactions`");
      _db.execSQL("DELETE FROM `stored_sale_summaries`");
      _db.execSQL("DELETE FROM `selling_variations`");
      _db.execSQL("DELETE FROM `product_groups`");
      _db.execSQL("DELETE FROM `departments`");
      _db.execSQL("DELETE FROM `department_groups`");
      _db.execSQL("DELETE FROM `known_han_digests`");
      _db.execSQL("DELETE FROM `pending_kitchen_prints`");
      _db.execSQL("DELETE FROM `pending_online_orders`");
      _db.execSQL("DELETE FROM `sorting_groups`");
      _db.execSQL("DELETE FROM `sortings`");
      _db.execSQL("DELETE FROM `staff_users`");
      // A plain DELETE does not reset sqlite_sequence. After a clear, the next id in
      // pending_kitchen_prints or electronic_journal continues from the old highest one; for
      // example, it is 501 if 500 was the last id handed out.
      _db.execSQL("DELETE FROM `electronic_journal`");
      // Success is marked only after all fifteen deletes. If any of them throws, this line is
      // skipped and endTransaction rolls the earlier deletes back.
      super.setTransactionSuccessful();
    } finally {
      // Runs in finally, so the transaction is closed even on failure, and the checkpoint and
      // VACUUM below still run after a rollback.
      super.endTransaction();
      // A full WAL checkpoint writes committed pages back into the main file before VACUUM
      // rebuilds it. The returned cursor is closed at once, because only the side effect is
      // needed.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // SQLite refuses to VACUUM inside a transaction. If the caller wrapped clearAllTables in an
      // outer transaction, endTransaction leaves that transaction open, and this check skips the
      // VACUUM instead of letting it fail.
      if (!_db.inTransaction()) {
        // Rebuilds the file so the space freed by the deletes goes back to the file system.
        _db.execSQL("VACUUM");
      }
    }
  }

  // Maps each DAO interface to the type converter classes its implementation needs. RoomDatabase
  // reads this map during init and checks it against the converters supplied on the builder; a
  // missing one stops init with an exception.
  @Override
  @NonNull
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(ProductDao.class, ProductDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(ProductConfiguratorDao.class, ProductConfiguratorDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(TransactionDao.class, TransactionDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(StoredSaleSummaryDao.class, StoredSaleSummaryDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(SellingVariationDao.class, SellingVariationDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(ProductGroupDao.class, ProductGroupDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(DepartmentDao.class, DepartmentDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(DepartmentGroupDao.class, DepartmentGroupDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(HanDigestDao.class, HanDigestDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(PendingKitchenPrintDao.class, PendingKitchenPrintDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(PendingOnlineOrderDao.class, PendingOnlineOrderDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(SortingGroupDao.class, SortingGroupDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(SortingDao.class, SortingDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(StaffUserDao.class, StaffUserDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(ElectronicJournalDao.class, ElectronicJournalDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  // Empty, because this database defines no automatic migrations and so needs no AutoMigrationSpec
  // classes.
  @Override
  @NonNull
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  // Returns no automatic migrations, so every step up to version 39 must come from migrations
  // added on the builder. Without a path, Room falls back to dropAllTables if the builder allows
  // it; otherwise it fails to open.
  @Override
  @NonNull
  public List<Migration> getAutoMigrations(
      @NonNull final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    final List<Migration> _autoMigrations = new ArrayList<Migration>();
    return _autoMigrations;
  }

  // Double-checked creation. Once the field is set, calls return it without locking. If two
  // threads arrive while it is still null, both may enter the else branch, but the second to get
  // the lock finds the field already filled and returns the same instance, so only one
  // ProductDao_Impl is ever built.
  @Override
  public ProductDao productDao() {
    if (_productDao != null) {
      return _productDao;
    } else {
      // The lock is this database object, shared by all fifteen getters. First calls to different
      // DAOs therefore wait on each other briefly, but never on each other's queries.
      synchronized(this) {
        // This second check inside the lock is what stops a thread that waited on the lock from
        // replacing an instance another thread has just stored.
        if(_productDao == null) {
          _productDao = new ProductDao_Impl(this);
        }
        return _productDao;
      }
    }
  }

  // Follows the same pattern as productDao(). The configurator DAO is constructed with this
  // database and runs its queries through it.
  @Override
  public ProductConfiguratorDao productConfiguratorDao() {
    if (_productConfiguratorDao != null) {
      return _productConfiguratorDao;
    } else {
      synchronized(this) {
        if(_productConfiguratorDao == null) {
          _productConfiguratorDao = new ProductConfiguratorDao_Impl(this);
        }
        return _productConfiguratorDao;
      }
    }
  }

  // Follows the same pattern as productDao(). Every caller shares one TransactionDao_Impl for the
  // life of this database object.
  @Override
  public TransactionDao transactionDao() {
    if (_transactionDao != null) {
      return _transactionDao;
    } else {
      synchronized(this) {
        if(_transactionDao == null) {
          _transactionDao = new TransactionDao_Impl(this);
        }
        return _transactionDao;
      }
    }
  }

  // Follows the same lazy, locked creation as the other getters, for the stored sale summary DAO.
  @Override
  public StoredSaleSummaryDao storedSaleSummaryDao() {
    if (_storedSaleSummaryDao != null) {
      return _storedSaleSummaryDao;
    } else {
      synchronized(this) {
        if(_storedSaleSummaryDao == null) {
          _storedSaleSummaryDao = new StoredSaleSummaryDao_Impl(this);
        }
        return _storedSaleSummaryDao;
      }
    }
  }

  // Follows the same pattern as productDao(). The selling variation DAO is built once, on first
  // call.
  @Override
  public SellingVariationDao sellingVariationDao() {
    if (_sellingVariationDao != null) {
      return _sellingVariationDao;
    } else {
      synchronized(this) {
        if(_sellingVariationDao == null) {
          _sellingVariationDao = new SellingVariationDao_Impl(this);
        }
        return _sellingVariationDao;
      }
    }
  }

  // Follows the same pattern as productDao(), for product groups.
  @Override
  public ProductGroupDao productGroupDao() {
    if (_productGroupDao != null) {
      return _productGroupDao;
    } else {
      synchronized(this) {
        if(_productGroupDao == null) {
          _productGroupDao = new ProductGroupDao_Impl(this);
        }
        return _productGroupDao;
      }
    }
  }

  // Follows the same pattern as productDao(), for departments.
  @Override
  public DepartmentDao departmentDao() {
    if (_departmentDao != null) {
      return _departmentDao;
    } else {
      synchronized(this) {
        if(_departmentDao == null) {
          _departmentDao = new DepartmentDao_Impl(this);
        }
        return _departmentDao;
      }
    }
  }

  // Follows the same pattern as productDao(), for department groups.
  @Override
  public DepartmentGroupDao departmentGroupDao() {
    if (_departmentGroupDao != null) {
      return _departmentGroupDao;
    } else {
      synchronized(this) {
        if(_departmentGroupDao == null) {
          _departmentGroupDao = new DepartmentGroupDao_Impl(this);
        }
        return _departmentGroupDao;
      }
    }
  }

  // Follows the same pattern as productDao(). The DAO reads and writes the known_han_digests
  // table.
  @Override
  public HanDigestDao hanDigestDao() {
    if (_hanDigestDao != null) {
      return _hanDigestDao;
    } else {
      synchronized(this) {
        if(_hanDigestDao == null) {
          _hanDigestDao = new HanDigestDao_Impl(this);
        }
        return _hanDigestDao;
      }
    }
  }

  // Follows the same pattern as productDao(). The DAO reads and writes the pending_kitchen_prints
  // table.
  @Override
  public PendingKitchenPrintDao pendingKitchenPrintDao() {
    if (_pendingKitchenPrintDao != null) {
      return _pendingKitchenPrintDao;
    } else {
      synchronized(this) {
        if(_pendingKitchenPrintDao == null) {
          _pendingKitchenPrintDao = new PendingKitchenPrintDao_Impl(this);
        }
        return _pendingKitchenPrintDao;
      }
    }
  }

  // The getter name differs from the returned type: onlineOrderDao() hands out the single
  // PendingOnlineOrderDao_Impl, which is stored in _onlineOrderDao.
  @Override
  public PendingOnlineOrderDao onlineOrderDao() {
    if (_onlineOrderDao != null) {
      return _onlineOrderDao;
    } else {
      synchronized(this) {
        if(_onlineOrderDao == null) {
          _onlineOrderDao = new PendingOnlineOrderDao_Impl(this);
        }
        return _onlineOrderDao;
      }
    }
  }

  // Follows the same pattern as productDao(), for sorting groups.
  @Override
  public SortingGroupDao sortingGroupDao() {
    if (_sortingGroupDao != null) {
      return _sortingGroupDao;
    } else {
      synchronized(this) {
        if(_sortingGroupDao == null) {
          _sortingGroupDao = new SortingGroupDao_Impl(this);
        }
        return _sortingGroupDao;
      }
    }
  }

  // Follows the same pattern as productDao(), for sortings.
  @Override
  public SortingDao sortingDao() {
    if (_sortingDao != null) {
      return _sortingDao;
    } else {
      synchronized(this) {
        if(_sortingDao == null) {
          _sortingDao = new SortingDao_Impl(this);
        }
        return _sortingDao;
      }
    }
  }

  // Follows the same pattern as productDao(). The DAO reads and writes the staff_users table.
  @Override
  public StaffUserDao staffUserDao() {
    if (_staffUserDao != null) {
      return _staffUserDao;
    } else {
      synchronized(this) {
        if(_staffUserDao == null) {
          _staffUserDao = new StaffUserDao_Impl(this);
        }
        return _staffUserDao;
      }
    }
  }

  // This is the last lazy getter. The journal DAO instance is shared by all callers, like the
  // others.
  @Override
  public ElectronicJournalDao electronicJournalDao() {
    if (_electronicJournalDao != null) {
      return _electronicJournalDao;
    } else {
      synchronized(this) {
        if(_electronicJournalDao == null) {
          _electronicJournalDao = new ElectronicJournalDao_Impl(this);
        }
        return _electronicJournalDao;
      }
    }
  }
}
