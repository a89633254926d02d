/*
 * Maps the products table to and from Product objects over a Room database. One insertion adapter
 * writes whole rows with INSERT OR REPLACE, and one shared statement empties the table. Every read
 * builds its own RoomSQLiteQuery, runs it through DBUtil.query, and the Product-returning reads
 * all turn cursor rows into objects with the same 26-column mapping. Methods returning Flow hand
 * their Callable to CoroutinesRoom.createFlow, which reruns it whenever an observed table changes;
 * methods taking a Continuation hand it to CoroutinesRoom.execute for a single run. All list reads
 * except getByIds keep only rows with isActive = 1 ordered by name, and all three writes run
 * inside an explicit transaction so a failure rolls back the whole write.
 */
package com.veltevel.data.db;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.veltevel.data.entities.Product;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;

/**
 * Room data access for the products table. Group scopes follow product_groups.parentId: a parent
 * scope covers the group and its children, a master scope two levels below it.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class ProductDao_Impl implements ProductDao {
  // The Room database behind every statement in this class. Reads open cursors on it through
  // DBUtil.query, writes begin and end transactions on it, and both helper statements built in the
  // constructor are bound to it, so one instance of this class serves exactly one database.
  private final RoomDatabase __db;

  // Write path for Product rows, shared by insert and insertAll. It owns the INSERT OR REPLACE
  // text and the bind routine that copies a Product's 26 properties into the placeholders, so both
  // write methods store rows in exactly the same shape.
  private final EntityInsertionAdapter<Product> __insertionAdapterOfProduct;

  // Reusable DELETE statement used only by deleteAll. A caller takes it with acquire and must hand
  // it back with release; deleteAll does that in a finally block so a failing delete does not
  // leave the statement checked out for the next caller.
  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  // Builds the two write helpers against the given database before any method can run. The read
  // methods need no setup here because each one acquires and binds its own RoomSQLiteQuery on
  // every call.
  public ProductDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    // Anonymous adapter: createQuery supplies the SQL and bind fills it from one entity; the
    // adapter runs bind and executes the statement once for each entity it is given.
    this.__insertionAdapterOfProduct = new EntityInsertionAdapter<Product>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // Twenty-six columns and twenty-six placeholders, in the order bind uses. OR REPLACE makes
        // a row that clashes with an existing row on a primary or unique key replace it whole, so
        // a resent product overwrites every stored column, including ones it now carries as null:
        // re-inserting a product whose description is null clears the description stored before.
        // Adding a column means extending this list, the placeholders, bind, and every Product
        // constructor call in the reads.
        return "INSERT OR REPLACE INTO `products` (`id`,`name`,`longName`,`otherLanguageName`,`description`,`barcode`,`imageUrl`,`color`,`isOpenItem`,`isConfiguratorModifier`,`isActive`,`departmentId`,`productGroupId`,`productConfiguratorId`,`sortingId`,`logicalPrinterId`,`standardUnitName`,`standardUnitQty`,`standardUnitType`,`basePrice`,`sortOrder`,`createdDate`,`updatedDate`,`createdAt`,`updatedAt`,`syncExtrasJson`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      // Placeholder indexes are 1-based and follow the column list in createQuery: 1 is id, 9 to
      // 11 are the three flags, 20 is basePrice and 26 is syncExtrasJson. Inserting a column in
      // the middle of the list shifts every later index, and a mismatch would store values in the
      // wrong columns without any error.
      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final Product entity) {
        // Id and name are bound with no null branch, unlike the optional text columns that follow;
        // the read side likewise reads them with no isNull test.
        statement.bindString(1, entity.getId());
        statement.bindString(2, entity.getName());
        // An optional text value goes in as SQL NULL rather than as some string, which lets the
        // reads' isNull checks hand null back to Product. The same two-way pattern repeats for
        // each nullable column below.
        if (entity.getLongName() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getLongName());
        }
        if (entity.getOtherLanguageName() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getOtherLanguageName());
        }
        if (entity.getDescription() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.getDescription());
        }
        if (entity.getBarcode() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.getBarcode());
        }
        if (entity.getImageUrl() == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, entity.getImageUrl());
        }
        if (entity.getColor() == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, entity.getColor());
        }
        // Booleans are stored as integers, true as 1 and false as 0. The read side maps any
        // nonzero value back to true, and the isActive = 1 conditions in the queries rely on true
        // being written as exactly 1.
        final int _tmp9 = entity.isOpenItem() ? 1 : 0;
        statement.bindLong(9, _tmp9);
        final int _tmp10 = entity.isConfiguratorModifier() ? 1 : 0;
        statement.bindLong(10, _tmp10);
        final int _tmp11 = entity.isActive() ? 1 : 0;
        statement.bindLong(11, _tmp11);
        // departmentId and productGroupId are the values the filtered reads match on. A product
        // stored with NULL productGroupId fails productGroupId = ? for every argument, because
        // comparing with NULL is never true in SQL, so no group-scoped list or count ever includes
        // it.
        if (entity.getDepartmentId() == null) {
          statement.bindNull(12);
        } else {
          statement.bindString(12, entity.getDepartmentId());
        }
        if (entity.getProductGroupId() == null) {
          statement.bindNull(13);
        } else {
          statement.bindString(13, entity.getProductGroupId());
        }
        if (entity.getProductConfiguratorId() == null) {
          statement.bindNull(14);
        } else {
          statement.bindString(14, entity.getProductConfiguratorId());
        }
        if (entity.getSortingId() == null) {
          statement.bindNull(15);
        } else {
          statement.bindString(15, entity.getSortingId());
        }
        if (entity.getLogicalPrinterId() == null) {
          statement.bindNull(16);
        } else {
          statement.bindString(16, entity.getLogicalPrinterId());
        }
        if (entity.getStandardUnitName() == null) {
          statement.bindNull(17);
        } else {
          statement.bindString(17, entity.getStandardUnitName());
        }
        // The quantity is a boxed Double: null becomes SQL NULL, anything else is unboxed and
        // bound as a double, so a missing quantity stays distinct from a quantity of 0.0.
        if (entity.getStandardUnitQty() == null) {
          statement.bindNull(18);
        } else {
          statement.bindDouble(18, entity.getStandardUnitQty());
        }
        if (entity.getStandardUnitType() == null) {
          statement.bindNull(19);
        } else {
          statement.bindString(19, entity.getStandardUnitType());
        }
        // Base price follows the same boxed-Double rule, so an unpriced product reads back as null
        // and is never confused with a price of 0.0.
        if (entity.getBasePrice() == null) {
          statement.bindNull(20);
        } else {
          statement.bindDouble(20, entity.getBasePrice());
        }
        // sortOrder is a primitive int, widened to long for bindLong; there is no null case to
        // handle.
        statement.bindLong(21, entity.getSortOrder());
        // createdDate and updatedDate are text values kept separately from the numeric createdAt
        // and updatedAt bound at 24 and 25; nothing here parses or checks their format.
        if (entity.getCreatedDate() == null) {
          statement.bindNull(22);
        } else {
          statement.bindString(22, entity.getCreatedDate());
        }
        if (entity.getUpdatedDate() == null) {
          statement.bindNull(23);
        } else {
          statement.bindString(23, entity.getUpdatedDate());
        }
        // createdAt and updatedAt are primitive longs bound as integers with no null case; the
        // reads get them back with getLong, so the full 64-bit value round-trips.
        statement.bindLong(24, entity.getCreatedAt());
        statement.bindLong(25, entity.getUpdatedAt());
        // The extras JSON is stored as opaque text; this class neither parses nor validates it.
        if (entity.getSyncExtrasJson() == null) {
          statement.bindNull(26);
        } else {
          statement.bindString(26, entity.getSyncExtrasJson());
        }
      }
    };
    // Shared delete statement. Its text has no placeholders, so the same compiled statement can be
    // handed out by acquire for every deleteAll call without rebinding.
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // No WHERE clause: every products row is removed, active or not, while product_groups is
        // left as it is.
        final String _query = "DELETE FROM products";
        return _query;
      }
    };
  }

  // Live list of active products sorted by name. The Flow emits a new list every time the products
  // table changes, not just once, so collectors see inserts, replacements and deletions as they
  // happen.
  @Override
  public Flow<List<Product>> getAllActiveFlow() {
    // Only rows whose isActive holds 1 are returned. Rows are sorted by name alone, so products
    // with equal names have no defined order between them and may swap places between emissions.
    final String _sql = "SELECT * FROM products WHERE isActive = 1 ORDER BY name ASC";
    // No arguments to bind. The query object is taken from Room's pool here and kept for the whole
    // life of the Flow, because every rerun executes this same statement again.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // false runs each query outside a transaction. The table array is what Room's invalidation
    // tracker watches: any insert, replace or delete touching products reruns call and the Flow
    // emits the resulting list.
    return CoroutinesRoom.createFlow(__db, false, new String[] {"products"}, new Callable<List<Product>>() {
      @Override
      @NonNull
      public List<Product> call() throws Exception {
        // Opens a cursor for this run; it is read in place, without copying and without a
        // cancellation signal.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Column positions are looked up by name once per run, so the physical order of columns
          // in the table does not matter to the loop. A missing column throws here before any row
          // is read, instead of letting the loop read the wrong column.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfLongName = CursorUtil.getColumnIndexOrThrow(_cursor, "longName");
          final int _cursorIndexOfOtherLanguageName = CursorUtil.getColumnIndexOrThrow(_cursor, "otherLanguageName");
          final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
          final int _cursorIndexOfBarcode = CursorUtil.getColumnIndexOrThrow(_cursor, "barcode");
          final int _cursorIndexOfImageUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "imageUrl");
          final int _cursorIndexOfColor = CursorUtil.getColumnIndexOrThrow(_cursor, "color");
          final int _cursorIndexOfIsOpenItem = CursorUtil.getColumnIndexOrThrow(_cursor, "isOpenItem");
          final int _cursorIndexOfIsConfiguratorModifier = CursorUtil.getColumnIndexOrThrow(_cursor, "isConfiguratorModifier");
          final int _cursorIndexOfIsActive = CursorUtil.getColumnIndexOrThrow(_cursor, "isActive");
          final int _cursorIndexOfDepartmentId = CursorUtil.getColumnIndexOrThrow(_cursor, "departmentId");
          final int _cursorIndexOfProductGroupId = CursorUtil.getColumnIndexOrThrow(_cursor, "productGroupId");
          final int _cursorIndexOfProductConfiguratorId = CursorUtil.getColumnIndexOrThrow(_cursor, "productConfiguratorId");
          final int _cursorIndexOfSortingId = CursorUtil.getColumnIndexOrThrow(_cursor, "sortingId");
          final int _cursorIndexOfLogicalPrinterId = CursorUtil.getColumnIndexOrThrow(_cursor, "logicalPrinterId");
          final int _cursorIndexOfStandardUnitName = CursorUtil.getColumnIndexOrThrow(_cursor, "standardUnitName");
          final int _cursorIndexOfStandardUnitQty = CursorUtil.getColumnIndexOrThrow(_cursor, "standardUnitQty");
          final int _cursorIndexOfStandardUnitType = CursorUtil.getColumnIndexOrThrow(_cursor, "standardUnitType");
          final int _cursorIndexOfBasePrice = CursorUtil.getColumnIndexOrThrow(_cursor, "basePrice");
          final int _cursorIndexOfSortOrder = CursorUtil.getColumnIndexOrThrow(_cursor, "sortOrder");
          final int _cursorIndexOfCreatedDate = CursorUtil.getColumnIndexOrThrow(_cursor, "createdDate");
          final int _cursorIndexOfUpdatedDate = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedDate");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAt");
          final int _cursorIndexOfSyncExtrasJson = CursorUtil.getColumnIndexOrThrow(_cursor, "syncExtrasJson");
          // The list is sized from the row count up front. Zero rows still yields an empty list
          // rather than null, which matches the @NonNull on call.
          final List<Product> _result = new ArrayList<Product>(_cursor.getCount());
          // A fresh cursor sits before the first row, so moveToNext visits row one first and
          // returns false after the last; with no rows the loop body never runs.
          while (_cursor.moveToNext()) {
            final Product _item;
            final String _tmpId;
            // Id and name are read with no isNull test, mirroring bind, which writes them with no
            // null branch.
            _tmpId = _cursor.getString(_cursorIndexOfId);
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfName);
            final String _tmpLongName;
            // Each nullable text column is tested with isNull before it is read, so a stored NULL
            // is handed to Product as null.
            if (_cursor.isNull(_cursorIndexOfLongName)) {
              _tmpLongName = null;
            } else {
              _tmpLongName = _cursor.getString(_cursorIndexOfLongName);
            }
            final String _tmpOtherLanguageName;
            if (_cursor.isNull(_cursorIndexOfOtherLanguageName)) {
              _tmpOtherLanguageName = null;
            } else {
              _tmpOtherLanguageName = _cursor.getString(_cursorIndexOfOtherLanguageName);
            }
            final String _tmpDescription;
            if (_cursor.isNull(_cursorIndexOfDescription)) {
              _tmpDescription = null;
            } else {
              _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
            }
            final String _tmpBarcode;
            if (_cursor.isNull(_cursorIndexOfBarcode)) {
              _tmpBarcode = null;
            } else {
              _tmpBarcode = _cursor.getString(_cursorIndexOfBarcode);
            }
            final String _tmpImageUrl;
            if (_cursor.isNull(_cursorIndexOfImageUrl)) {
              _tmpImageUrl = null;
            } else {
              _tmpImageUrl = _cursor.getString(_cursorIndexOfImageUrl);
            }
            final String _tmpColor;
            if (_cursor.isNull(_cursorIndexOfColor)) {
              _tmpColor = null;
            } else {
              _tmpColor = _cursor.getString(_cursorIndexOfColor);
            }
            final boolean _tmpIsOpenItem;
            final int _tmpIsOpenItemInt;
            _tmpIsOpenItemInt = _cursor.getInt(_cursorIndexOfIsOpenItem);
            // Any nonzero integer counts as true: a row holding 1, or even 2, gives true, and only
            // 0 gives false.
            _tmpIsOpenItem = _tmpIsOpenItemInt != 0;
            final boolean _tmpIsConfiguratorModifier;
            final int _tmpIsConfiguratorModifierInt;
            _tmpIsConfiguratorModifierInt = _cursor.getInt(_cursorIndexOfIsConfiguratorModifier);
            _tmpIsConfiguratorModifier = _tmpIsConfiguratorModifierInt != 0;
            final boolean _tmpIsActive;
            final int _tmpIsActiveInt;
            _tmpIsActiveInt = _cursor.getInt(_cursorIndexOfIsActive);
            _tmpIsActive = _tmpIsActiveInt != 0;
            final String _tmpDepartmentId;
            if (_cursor.isNull(_cursorIndexOfDepartmentId)) {
              _tmpDepartmentId = null;
            } else {
              _tmpDepartmentId = _cursor.getString(_cursorIndexOfDepartmentId);
            }
            final String _tmpProductGroupId;
            if (_cursor.isNull(_cursorIndexOfProductGroupId)) {
              _tmpProductGroupId = null;
            } else {
              _tmpProductGroupId = _cursor.getString(_cursorIndexOfProductGroupId);
            }
            final String _tmpProductConfiguratorId;
            if (_cursor.isNull(_cursorIndexOfProductConfiguratorId)) {
              _tmpProductConfiguratorId = null;
            } else {
              _tmpProductConfiguratorId = _cursor.getString(_cursorIndexOfProductConfiguratorId);
            }
            final String _tmpSortingId;
            if (_cursor.isNull(_cursorIndexOfSortingId)) {
              _tmpSortingId = null;
            } else {
              _tmpSortingId = _cursor.getString(_cursorIndexOfSortingId);
            }
            final String _tmpLogicalPrinterId;
            if (_cursor.isNull(_cursorIndexOfLogicalPrinterId)) {
              _tmpLogicalPrinterId = null;
            } else {
              _tmpLogicalPrinterId = _cursor.getString(_cursorIndexOfLogicalPrinterId);
            }
            final String _tmpStandardUnitName;
            if (_cursor.isNull(_cursorIndexOfStandardUnitName)) {
              _tmpStandardUnitName = null;
            } else {
              _tmpStandardUnitName = _cursor.getString(_cursorIndexOfStandardUnitName);
            }
            // The isNull test is what keeps the boxed Double nullable: getDouble returns a
            // primitive and cannot return null, so without the test a NULL column would come back
            // as a number and lose the difference between no quantity and 0.0.
            final Double _tmpStandardUnitQty;
            if (_cursor.isNull(_cursorIndexOfStandardUnitQty)) {
              _tmpStandardUnitQty = null;
            } else {
              _tmpStandardUnitQty = _cursor.getDouble(_cursorIndexOfStandardUnitQty);
            }
            final String _tmpStandardUnitType;
            if (_cursor.isNull(_cursorIndexOfStandardUnitType)) {
              _tmpStandardUnitType = null;
            } else {
              _tmpStandardUnitType = _cursor.getString(_cursorIndexOfStandardUnitType);
            }
            final Double _tmpBasePrice;
            if (_cursor.isNull(_cursorIndexOfBasePrice)) {
              _tmpBasePrice = null;
            } else {
              _tmpBasePrice = _cursor.getDouble(_cursorIndexOfBasePrice);
            }
            // sortOrder, like the other primitive columns, is read without a null test.
            final int _tmpSortOrder;
            _tmpSortOrder = _cursor.getInt(_cursorIndexOfSortOrder);
            final String _tmpCreatedDate;
            if (_cursor.isNull(_cursorIndexOfCreatedDate)) {
              _tmpCreatedDate = null;
            } else {
              _tmpCreatedDate = _cursor.getString(_cursorIndexOfCreatedDate);
            }
            final String _tmpUpdatedDate;
            if (_cursor.isNull(_cursorIndexOfUpdatedDate)) {
              _tmpUpdatedDate = null;
            } else {
              _tmpUpdatedDate = _cursor.getString(_cursorIndexOfUpdatedDate);
            }
            // Timestamps come back through getLong, matching bindLong on the write side.
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            final long _tmpUpdatedAt;
            _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
            final String _tmpSyncExtrasJson;
            if (_cursor.isNull(_cursorIndexOfSyncExtrasJson)) {
              _tmpSyncExtrasJson = null;
            } else {
              _tmpSyncExtrasJson = _cursor.getString(_cursorIndexOfSyncExtrasJson);
            }
            // Arguments are positional and must follow Product's constructor order. Many
            // neighbouring parameters are Strings, so swapping two of them would still compile
            // while putting values in the wrong properties; any change to Product's constructor
            // must be mirrored in every read here.
            _item = new Product(_tmpId,_tmpName,_tmpLongName,_tmpOtherLanguageName,_tmpDescription,_tmpBarcode,_tmpImageUrl,_tmpColor,_tmpIsOpenItem,_tmpIsConfiguratorModifier,_tmpIsActive,_tmpDepartmentId,_tmpProductGroupId,_tmpProductConfiguratorId,_tmpSortingId,_tmpLogicalPrinterId,_tmpStandardUnitName,_tmpStandardUnitQty,_tmpStandardUnitType,_tmpBasePrice,_tmpSortOrder,_tmpCreatedDate,_tmpUpdatedDate,_tmpCreatedAt,_tmpUpdatedAt,_tmpSyncExtrasJson);
            _result.add(_item);
          }
          // Each run returns a new list; the Flow passes it downstream and the next table change
          // produces another.
          return _result;
        } finally {
          // Only the cursor is closed after a run. The statement must stay usable, because the
          // Flow reruns it on the next change to products.
          _cursor.close();
        }
      }

      // Since no single run can know it is the last one, the pooled statement is returned in
      // finalize; that can happen only once the garbage collector reclaims this Callable, after
      // the Flow holding it is no longer referenced.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // Active products of one department, sorted by name, re-emitted whenever products changes.
  @Override
  public Flow<List<Product>> getByDepartmentFlow(final String departmentId) {
    // Both conditions must hold: a product in the department but inactive, or active but in
    // another department, is left out.
    final String _sql = "SELECT * FROM products WHERE departmentId = ? AND isActive = 1 ORDER BY name ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // The department id is bound once, when the Flow is created; every rerun reuses that binding,
    // so watching a different department needs a new call to this method.
    _statement.bindString(_argIndex, departmentId);
    _argIndex++;
    // Only products is observed. Moving a product to another department changes its products row
    // and reruns the query; changes to any other table do not.
    return CoroutinesRoom.createFlow(__db, false, new String[] {"products"}, new Callable<List<Product>>() {
      @Override
      @NonNull
      public List<Product> call() throws Exception {
        // Each rerun executes the statement with the department binding set at creation time; the
        // mapping below matches getAllActiveFlow column for column.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfLongName = CursorUtil.getColumnIndexOrThrow(_cursor, "longName");
          final int _cursorIndexOfOtherLanguageName = CursorUtil.getColumnIndexOrThrow(_cursor, "otherLanguageName");
          final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
          final int _cursorIndexOfBarcode = CursorUtil.getColumnIndexOrThrow(_cursor, "barcode");
          final int _cursorIndexOfImageUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "imageUrl");
          final int _cursorIndexOfColor = CursorUtil.getColumnIndexOrThrow(_cursor, "color");
          final int _cursorIndexOfIsOpenItem = CursorUtil.getColumnIndexOrThrow(_cursor, "isOpenItem");
          final int _cursorIndexOfIsConfiguratorModifier = CursorUtil.getColumnIndexOrThrow(_cursor, "isConfiguratorModifier");
          final int _cursorIndexOfIsActive = CursorUtil.getColumnIndexOrThrow(_cursor, "isActive");
          final int _cursorIndexOfDepartmentId = CursorUtil.getColumnIndexOrThrow(_cursor, "departmentId");
          final int _cursorIndexOfProductGroupId = CursorUtil.getColumnIndexOrThrow(_cursor, "productGroupId");
          final int _cursorIndexOfProductConfiguratorId = CursorUtil.getColumnIndexOrThrow(_cursor, "productConfiguratorId");
          final int _cursorIndexOfSortingId = CursorUtil.getColumnIndexOrThrow(_cursor, "sortingId");
          final int _cursorIndexOfLogicalPrinterId = CursorUtil.getColumnIndexOrThrow(_cursor, "logicalPrinterId");
          final int _cursorIndexOfStandardUnitName = CursorUtil.getColumnIndexOrThrow(_cursor, "standardUnitName");
          final int _cursorIndexOfStandardUnitQty = CursorUtil.getColumnIndexOrThrow(_cursor, "standardUnitQty");
          final int _cursorIndexOfStandardUnitType = CursorUtil.getColumnIndexOrThrow(_cursor, "standardUnitType");
          final int _cursorIndexOfBasePrice = CursorUtil.getColumnIndexOrThrow(_cursor, "basePrice");
          final int _cursorIndexOfSortOrder = CursorUtil.getColumnIndexOrThrow(_cursor, "sortOrder");
          final int _cursorIndexOfCreatedDate = CursorUtil.getColumnIndexOrThrow(_cursor, "createdDate");
          final int _cursorIndexOfUpdatedDate = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedDate");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAt");
          final int _cursorIndexOfSyncExtrasJson = CursorUtil.getColumnIndexOrThrow(_cursor, "syncExtrasJson");
          // Sized from the current row count; a department with no active products gives an empty
          // list.
          final List<Product> _result = new ArrayList<Product>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final Product _item;
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfName);
            final String _tmpLongName;
            if (_cursor.isNull(_cursorIndexOfLongName)) {
              _tmpLongName = null;
            } else {
              _tmpLongName = _cursor.getString(_cursorIndexOfLongName);
            }
            final String _tmpOtherLanguageName;
            if (_cursor.isNull(_cursorIndexOfOtherLanguageName)) {
              _tmpOtherLanguageName = null;
            } else {
              _tmpOtherLanguageName = _cursor.getString(_cursorIndexOfOtherLanguageName);
            }
            final String _tmpDescription;
            if (_cursor.isNull(_cursorIndexOfDescription)) {
              _tmpDescription = null;
            } else {
              _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
            }
            final String _tmpBarcode;
            if (_cursor.isNull(_cursorIndexOfBarcode)) {
              _tmpBarcode = null;
            } else {
              _tmpBarcode = _cursor.getString(_cursorIndexOfBarcode);
            }
            final String _tmpImageUrl;
            if (_cursor.isNull(_cursorIndexOfImageUrl)) {
              _tmpImageUrl = null;
            } else {
              _tmpImageUrl = _cursor.getString(_cursorIndexOfImageUrl);
            }
            final String _tmpColor;
            if (_cursor.isNull(_cursorIndexOfColor)) {
              _tmpColor = null;
            } else {
              _tmpColor = _cursor.getString(_cursorIndexOfColor);
            }
            final boolean _tmpIsOpenItem;
            final int _tmpIsOpenItemInt;
            _tmpIsOpenItemInt = _cursor.getInt(_cursorIndexOfIsOpenItem);
            _tmpIsOpenItem = _tmpIsOpenItemInt != 0;
            final boolean _tmpIsConfiguratorModifier;
            final int _tmpIsConfiguratorModifierInt;
            _tmpIsConfiguratorModifierInt = _cursor.getInt(_cursorIndexOfIsConfiguratorModifier);
            _tmpIsConfiguratorModifier = _tmpIsConfiguratorModifierInt != 0;
            final boolean _tmpIsActive;
            final int _tmpIsActiveInt;
            _tmpIsActiveInt = _cursor.getInt(_cursorIndexOfIsActive);
            // The WHERE clause admits only rows holding 1 here, so every Product emitted by this
            // Flow has isActive true.
            _tmpIsActive = _tmpIsActiveInt != 0;
            final String _tmpDepartmentId;
            if (_cursor.isNull(_cursorIndexOfDepartmentId)) {
              _tmpDepartmentId = null;
            } else {
              // For every row emitted here departmentId equals the bound argument, so this read
              // never produces null for it.
              _tmpDepartmentId = _cursor.getString(_cursorIndexOfDepartmentId);
            }
            final String _tmpProductGroupId;
            if (_cursor.isNull(_cursorIndexOfProductGroupId)) {
              _tmpProductGroupId = null;
            } else {
              _tmpProductGroupId = _cursor.getString(_cursorIndexOfProductGroupId);
            }
            final String _tmpProductConfiguratorId;
            if (_cursor.isNull(_cursorIndexOfProductConfiguratorId)) {
              _tmpProductConfiguratorId = null;
            } else {
              _tmpProductConfiguratorId = _cursor.getString(_cursorIndexOfProductConfiguratorId);
            }
            final String _tmpSortingId;
            if (_cursor.isNull(_cursorIndexOfSortingId)) {
              _tmpSortingId = null;
            } else {
              _tmpSortingId = _cursor.getString(_cursorIndexOfSortingId);
            }
            final String _tmpLogicalPrinterId;
            if (_cursor.isNull(_cursorIndexOfLogicalPrinterId)) {
              _tmpLogicalPrinterId = null;
            } else {
              _tmpLogicalPrinterId = _cursor.getString(_cursorIndexOfLogicalPrinterId);
            }
            final String _tmpStandardUnitName;
            if (_cursor.isNull(_cursorIndexOfStandardUnitName)) {
              _tmpStandardUnitName = null;
            } else {
              _tmpStandardUnitName = _cursor.getString(_cursorIndexOfStandardUnitName);
            }
            final Double _tmpStandardUnitQty;
            if (_cursor.isNull(_cursorIndexOfStandardUnitQty)) {
              _tmpStandardUnitQty = null;
            } else {
              _tmpStandardUnitQty = _cursor.getDouble(_cursorIndexOfStandardUnitQty);
            }
            final String _tmpStandardUnitType;
            if (_cursor.isNull(_cursorIndexOfStandardUnitType)) {
              _tmpStandardUnitType = null;
            } else {
              _tmpStandardUnitType = _cursor.getString(_cursorIndexOfStandardUnitType);
            }
            final Double _tmpBasePrice;
            if (_cursor.isNull(_cursorIndexOfBasePrice)) {
              _tmpBasePrice = null;
            } else {
              _tmpBasePrice = _cursor.getDouble(_cursorIndexOfBasePrice);
            }
            final int _tmpSortOrder;
            _tmpSortOrder = _cursor.getInt(_cursorIndexOfSortOrder);
            final String _tmpCreatedDate;
            if (_cursor.isNull(_cursorIndexOfCreatedDate)) {
              _tmpCreatedDate = null;
            } else {
              _tmpCreatedDate = _cursor.getString(_cursorIndexOfCreatedDate);
            }
            final String _tmpUpdatedDate;
            if (_cursor.isNull(_cursorIndexOfUpdatedDate)) {
              _tmpUpdatedDate = null;
            } else {
              _tmpUpdatedDate = _cursor.getString(_cursorIndexOfUpdatedDate);
            }
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            final long _tmpUpdatedAt;
            _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
            final String _tmpSyncExtrasJson;
            if (_cursor.isNull(_cursorIndexOfSyncExtrasJson)) {
              _tmpSyncExtrasJson = null;
            } else {
              _tmpSyncExtrasJson = _cursor.getString(_cursorIndexOfSyncExtrasJson);
            }
            _item = new Product(_tmpId,_tmpName,_tmpLongName,_tmpOtherLanguageName,_tmpDescription,_tmpBarcode,_tmpImageUrl,_tmpColor,_tmpIsOpenItem,_tmpIsConfiguratorModifier,_tmpIsActive,_tmpDepartmentId,_tmpProductGroupId,_tmpProductConfiguratorId,_tmpSortingId,_tmpLogicalPrinterId,_tmpStandardUnitName,_tmpStandardUnitQty,_tmpStandardUnitType,_tmpBasePrice,_tmpSortOrder,_tmpCreatedDate,_tmpUpdatedDate,_tmpCreatedAt,_tmpUpdatedAt,_tmpSyncExtrasJson);
            _result.add(_item);
          }
          return _result;
        } finally {
          // Cursor closed per run; the statement stays for the next rerun and is released in
          // finalize below.
          _cursor.close();
        }
      }

      // Same finalize-based release as getAllActiveFlow; releasing the statement any earlier would
      // break later reruns of this Flow.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // One-shot read of all active products sorted by name. Unlike getAllActiveFlow it returns a
  // single snapshot and does not react to later changes.
  @Override
  public Object getAllActive(
      final Continuation<? super List<Product>> $completion) {
    final String _sql = "SELECT * FROM products WHERE isActive = 1 ORDER BY name ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // The cancellation signal goes to CoroutinesRoom.execute, which links the database work to the
    // calling coroutine's cancellation.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // false marks this as a plain read with no transaction; execute runs call away from the
    // caller's thread and resumes the suspended caller with its result through $completion.
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<Product>>() {
      @Override
      @NonNull
      public List<Product> call() throws Exception {
        // Same query and mapping as getAllActiveFlow, but the statement is used only once, so it
        // is released together with the cursor at the end.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfLongName = CursorUtil.getColumnIndexOrThrow(_cursor, "longName");
          final int _cursorIndexOfOtherLanguageName = CursorUtil.getColumnIndexOrThrow(_cursor, "otherLanguageName");
          final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
          final int _cursorIndexOfBarcode = CursorUtil.getColumnIndexOrThrow(_cursor, "barcode");
          final int _cursorIndexOfImageUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "imageUrl");
          final int _cursorIndexOfColor = CursorUtil.getColumnIndexOrThrow(_cursor, "color");
          final int _cursorIndexOfIsOpenItem = CursorUtil.getColumnIndexOrThrow(_cursor, "isOpenItem");
          final int _cursorIndexOfIsConfiguratorModifier = CursorUtil.getColumnIndexOrThrow(_cursor, "isConfiguratorModifier");
          final int _cursorIndexOfIsActive = CursorUtil.getColumnIndexOrThrow(_cursor, "isActive");
          final int _cursorIndexOfDepartmentId = CursorUtil.getColumnIndexOrThrow(_cursor, "departmentId");
          final int _cursorIndexOfProductGroupId = CursorUtil.getColumnIndexOrThrow(_cursor, "productGroupId");
          final int _cursorIndexOfProductConfiguratorId = CursorUtil.getColumnIndexOrThrow(_cursor, "productConfiguratorId");
          final int _cursorIndexOfSortingId = CursorUtil.getColumnIndexOrThrow(_cursor, "sortingId");
          final int _cursorIndexOfLogicalPrinterId = CursorUtil.getColumnIndexOrThrow(_cursor, "logicalPrinterId");
          final int _cursorIndexOfStandardUnitName = CursorUtil.getColumnIndexOrThrow(_cursor, "standardUnitName");
          final int _cursorIndexOfStandardUnitQty = CursorUtil.getColumnIndexOrThrow(_cursor, "standardUnitQty");
          final int _cursorIndexOfStandardUnitType = CursorUtil.getColumnIndexOrThrow(_cursor, "standardUnitType");
          final int _cursorIndexOfBasePrice = CursorUtil.getColumnIndexOrThrow(_cursor, "basePrice");
          final int _cursorIndexOfSortOrder = CursorUtil.getColumnIndexOrThrow(_cursor, "sortOrder");
          final int _cursorIndexOfCreatedDate = CursorUtil.getColumnIndexOrThrow(_cursor, "createdDate");
          final int _cursorIndexOfUpdatedDate = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedDate");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAt");
          final int _cursorIndexOfSyncExtrasJson = CursorUtil.getColumnIndexOrThrow(_cursor, "syncExtrasJson");
          // An empty or fully inactive table gives an empty list, never null.
          final List<Product> _result = new ArrayList<Product>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final Product _item;
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfName);
            final String _tmpLongName;
            if (_cursor.isNull(_cursorIndexOfLongName)) {
              _tmpLongName = null;
            } else {
              _tmpLongName = _cursor.getString(_cursorIndexOfLongName);
            }
            final String _tmpOtherLanguageName;
            if (_cursor.isNull(_cursorIndexOfOtherLanguageName)) {
              _tmpOtherLanguageName = null;
            } else {
              _tmpOtherLanguageName = _cursor.getString(_cursorIndexOfOtherLanguageName);
            }
            final String _tmpDescription;
            if (_cursor.isNull(_cursorIndexOfDescription)) {
              _tmpDescription = null;
            } else {
              _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
            }
            final String _tmpBarcode;
            if (_cursor.isNull(_cursorIndexOfBarcode)) {
              _tmpBarcode = null;
            } else {
              _tmpBarcode = _cursor.getString(_cursorIndexOfBarcode);
            }
            final String _tmpImageUrl;
            if (_cursor.isNull(_cursorIndexOfImageUrl)) {
              _tmpImageUrl = null;
            } else {
              _tmpImageUrl = _cursor.getString(_cursorIndexOfImageUrl);
            }
            final String _tmpColor;
            if (_cursor.isNull(_cursorIndexOfColor)) {
              _tmpColor = null;
            } else {
              _tmpColor = _cursor.getString(_cursorIndexOfColor);
            }
            final boolean _tmpIsOpenItem;
            final int _tmpIsOpenItemInt;
            _tmpIsOpenItemInt = _cursor.getInt(_cursorIndexOfIsOpenItem);
            _tmpIsOpenItem = _tmpIsOpenItemInt != 0;
            final boolean _tmpIsConfiguratorModifier;
            final int _tmpIsConfiguratorModifierInt;
            _tmpIsConfiguratorModifierInt = _cursor.getInt(_cursorIndexOfIsConfiguratorModifier);
            _tmpIsConfiguratorModifier = _tmpIsConfiguratorModifierInt != 0;
            final boolean _tmpIsActive;
            final int _tmpIsActiveInt;
            _tmpIsActiveInt = _cursor.getInt(_cursorIndexOfIsActive);
            _tmpIsActive = _tmpIsActiveInt != 0;
            final String _tmpDepartmentId;
            if (_cursor.isNull(_cursorIndexOfDepartmentId)) {
              _tmpDepartmentId = null;
            } else {
              _tmpDepartmentId = _cursor.getString(_cursorIndexOfDepartmentId);
            }
            final String _tmpProductGroupId;
            if (_cursor.isNull(_cursorIndexOfProductGroupId)) {
              _tmpProductGroupId = null;
            } else {
              _tmpProductGroupId = _cursor.getString(_cursorIndexOfProductGroupId);
            }
            final String _tmpProductConfiguratorId;
            if (_cursor.isNull(_cursorIndexOfProductConfiguratorId)) {
              _tmpProductConfiguratorId = null;
            } else {
              _tmpProductConfiguratorId = _cursor.getString(_cursorIndexOfProductConfiguratorId);
            }
            final String _tmpSortingId;
            if (_cursor.isNull(_cursorIndexOfSortingId)) {
              _tmpSortingId = null;
            } else {
              _tmpSortingId = _cursor.getString(_cursorIndexOfSortingId);
            }
            final String _tmpLogicalPrinterId;
            if (_cursor.isNull(_cursorIndexOfLogicalPrinterId)) {
              _tmpLogicalPrinterId = null;
            } else {
              _tmpLogicalPrinterId = _cursor.getString(_cursorIndexOfLogicalPrinterId);
            }
            final String _tmpStandardUnitName;
            if (_cursor.isNull(_cursorIndexOfStandardUnitName)) {
              _tmpStandardUnitName = null;
            } else {
              _tmpStandardUnitName = _cursor.getString(_cursorIndexOfStandardUnitName);
            }
            final Double _tmpStandardUnitQty;
            if (_cursor.isNull(_cursorIndexOfStandardUnitQty)) {
              _tmpStandardUnitQty = null;
            } else {
              _tmpStandardUnitQty = _cursor.getDouble(_cursorIndexOfStandardUnitQty);
            }
            final String _tmpStandardUnitType;
            if (_cursor.isNull(_cursorIndexOfStandardUnitType)) {
              _tmpStandardUnitType = null;
            } else {
              _tmpStandardUnitType = _cursor.getString(_cursorIndexOfStandardUnitType);
            }
            final Double _tmpBasePrice;
            if (_cursor.isNull(_cursorIndexOfBasePrice)) {
              _tmpBasePrice = null;
            } else {
              _tmpBasePrice = _cursor.getDouble(_cursorIndexOfBasePrice);
            }
            final int _tmpSortOrder;
            _tmpSortOrder = _cursor.getInt(_cursorIndexOfSortOrder);
            final String _tmpCreatedDate;
            if (_cursor.isNull(_cursorIndexOfCreatedDate)) {
              _tmpCreatedDate = null;
            } else {
              _tmpCreatedDate = _cursor.getString(_cursorIndexOfCreatedDate);
            }
            final String _tmpUpdatedDate;
            if (_cursor.isNull(_cursorIndexOfUpdatedDate)) {
              _tmpUpdatedDate = null;
            } else {
              _tmpUpdatedDate = _cursor.getString(_cursorIndexOfUpdatedDate);
            }
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            final long _tmpUpdatedAt;
            _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
            final String _tmpSyncExtrasJson;
            if (_cursor.isNull(_cursorIndexOfSyncExtrasJson)) {
              _tmpSyncExtrasJson = null;
            } else {
              _tmpSyncExtrasJson = _cursor.getString(_cursorIndexOfSyncExtrasJson);
            }
            _item = new Product(_tmpId,_tmpName,_tmpLongName,_tmpOtherLanguageName,_tmpDescription,_tmpBarcode,_tmpImageUrl,_tmpColor,_tmpIsOpenItem,_tmpIsConfiguratorModifier,_tmpIsActive,_tmpDepartmentId,_tmpProductGroupId,_tmpProductConfiguratorId,_tmpSortingId,_tmpLogicalPrinterId,_tmpStandardUnitName,_tmpStandardUnitQty,_tmpStandardUnitType,_tmpBasePrice,_tmpSortOrder,_tmpCreatedDate,_tmpUpdatedDate,_tmpCreatedAt,_tmpUpdatedAt,_tmpSyncExtrasJson);
            _result.add(_item);
          }
          // Returns the snapshot; the finally block below still runs before the caller resumes.
          return _result;
        } finally {
          _cursor.close();
          // The statement is released right after its single run and goes back to Room's pool;
          // this call must not touch it afterwards.
          _statement.release();
        }
      }
    }, $completion);
  }

  // Looks up one product by id, whether it is active or not; the result is null when no row has
  // that id.
  @Override
  public Object getById(final String id, 
      final Continuation<? super Product> $completion) {
    // No isActive condition, so deactivated products are still found here, unlike the list reads.
    final String _sql = "SELECT * FROM products WHERE id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, id);
    _argIndex++;
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Product>() {
      @Override
      @Nullable
      public Product call() throws Exception {
        // The id was bound before the Callable was built, so the query runs with it as soon as
        // execute calls call.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfLongName = CursorUtil.getColumnIndexOrThrow(_cursor, "longName");
          final int _cursorIndexOfOtherLanguageName = CursorUtil.getColumnIndexOrThrow(_cursor, "otherLanguageName");
          final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
          final int _cursorIndexOfBarcode = CursorUtil.getColumnIndexOrThrow(_cursor, "barcode");
          final int _cursorIndexOfImageUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "imageUrl");
          final int _cursorIndexOfColor = CursorUtil.getColumnIndexOrThrow(_cursor, "color");
          final int _cursorIndexOfIsOpenItem = CursorUtil.getColumnIndexOrThrow(_cursor, "isOpenItem");
          final int _cursorIndexOfIsConfiguratorModifier = CursorUtil.getColumnIndexOrThrow(_cursor, "isConfiguratorModifier");
          final int _cursorIndexOfIsActive = CursorUtil.getColumnIndexOrThrow(_cursor, "isActive");
          final int _cursorIndexOfDepartmentId = CursorUtil.getColumnIndexOrThrow(_cursor, "departmentId");
          final int _cursorIndexOfProductGroupId = CursorUtil.getColumnIndexOrThrow(_cursor, "productGroupId");
          final int _cursorIndexOfProductConfiguratorId = CursorUtil.getColumnIndexOrThrow(_cursor, "productConfiguratorId");
          final int _cursorIndexOfSortingId = CursorUtil.getColumnIndexOrThrow(_cursor, "sortingId");
          final int _cursorIndexOfLogicalPrinterId = CursorUtil.getColumnIndexOrThrow(_cursor, "logicalPrinterId");
          final int _cursorIndexOfStandardUnitName = CursorUtil.getColumnIndexOrThrow(_cursor, "standardUnitName");
          final int _cursorIndexOfStandardUnitQty = CursorUtil.getColumnIndexOrThrow(_cursor, "standardUnitQty");
          final int _cursorIndexOfStandardUnitType = CursorUtil.getColumnIndexOrThrow(_cursor, "standardUnitType");
          final int _cursorIndexOfBasePrice = CursorUtil.getColumnIndexOrThrow(_cursor, "basePrice");
          final int _cursorIndexOfSortOrder = CursorUtil.getColumnIndexOrThrow(_cursor, "sortOrder");
          final int _cursorIndexOfCreatedDate = CursorUtil.getColumnIndexOrThrow(_cursor, "createdDate");
          final int _cursorIndexOfUpdatedDate = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedDate");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAt");
          final int _cursorIndexOfSyncExtrasJson = CursorUtil.getColumnIndexOrThrow(_cursor, "syncExtrasJson");
          final Product _result;
          // Only the first row is mapped; with no match moveToFirst returns false and the method
          // yields null, as the @Nullable on call allows.
          if (_cursor.moveToFirst()) {
            final String _tmpId;
            // On a hit this id equals the bound argument.
            _tmpId = _cursor.getString(_cursorIndexOfId);
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfName);
            final String _tmpLongName;
            if (_cursor.isNull(_cursorIndexOfLongName)) {
              _tmpLongName = null;
            } else {
              _tmpLongName = _cursor.getString(_cursorIndexOfLongName);
            }
            final String _tmpOtherLanguageName;
            if (_cursor.isNull(_cursorIndexOfOtherLanguageName)) {
              _tmpOtherLanguageName = null;
            } else {
              _tmpOtherLanguageName = _cursor.getString(_cursorIndexOfOtherLanguageName);
            }
            final String _tmpDescription;
            if (_cursor.isNull(_cursorIndexOfDescription)) {
              _tmpDescription = null;
            } else {
              _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
            }
            final String _tmpBarcode;
            if (_cursor.isNull(_cursorIndexOfBarcode)) {
              _tmpBarcode = null;
            } else {
              _tmpBarcode = _cursor.getString(_cursorIndexOfBarcode);
            }
            final String _tmpImageUrl;
            if (_cursor.isNull(_cursorIndexOfImageUrl)) {
              _tmpImageUrl = null;
            } else {
              _tmpImageUrl = _cursor.getString(_cursorIndexOfImageUrl);
            }
            final String _tmpColor;
            if (_cursor.isNull(_cursorIndexOfColor)) {
              _tmpColor = null;
            } else {
              _tmpColor = _cursor.getString(_cursorIndexOfColor);
            }
            final boolean _tmpIsOpenItem;
            final int _tmpIsOpenItemInt;
            _tmpIsOpenItemInt = _cursor.getInt(_cursorIndexOfIsOpenItem);
            _tmpIsOpenItem = _tmpIsOpenItemInt != 0;
            final boolean _tmpIsConfiguratorModifier;
            final int _tmpIsConfiguratorModifierInt;
            _tmpIsConfiguratorModifierInt = _cursor.getInt(_cursorIndexOfIsConfiguratorModifier);
            _tmpIsConfiguratorModifier = _tmpIsConfiguratorModifierInt != 0;
            final boolean _tmpIsActive;
            final int _tmpIsActiveInt;
            _tmpIsActiveInt = _cursor.getInt(_cursorIndexOfIsActive);
            _tmpIsActive = _tmpIsActiveInt != 0;
            final String _tmpDepartmentId;
            if (_cursor.isNull(_cursorIndexOfDepartmentId)) {
              _tmpDepartmentId = null;
            } else {
              _tmpDepartmentId = _cursor.getString(_cursorIndexOfDepartmentId);
            }
            final String _tmpProductGroupId;
            if (_cursor.isNull(_cursorIndexOfProductGroupId)) {
              _tmpProductGroupId = null;
            } else {
              _tmpProductGroupId = _cursor.getString(_cursorIndexOfProductGroupId);
            }
            final String _tmpProductConfiguratorId;
            if (_cursor.isNull(_cursorIndexOfProductConfiguratorId)) {
              _tmpProductConfiguratorId = null;
            } else {
              _tmpProductConfiguratorId = _cursor.getString(_cursorIndexOfProductConfiguratorId);
            }
            final String _tmpSortingId;
            if (_cursor.isNull(_cursorIndexOfSortingId)) {
              _tmpSortingId = null;
            } else {
              _tmpSortingId = _cursor.getString(_cursorIndexOfSortingId);
            }
            final String _tmpLogicalPrinterId;
            if (_cursor.isNull(_cursorIndexOfLogicalPrinterId)) {
              _tmpLogicalPrinterId = null;
            } else {
              _tmpLogicalPrinterId = _cursor.getString(_cursorIndexOfLogicalPrinterId);
            }
            final String _tmpStandardUnitName;
            if (_cursor.isNull(_cursorIndexOfStandardUnitName)) {
              _tmpStandardUnitName = null;
            } else {
              _tmpStandardUnitName = _cursor.getString(_cursorIndexOfStandardUnitName);
            }
            final Double _tmpStandardUnitQty;
            if (_cursor.isNull(_cursorIndexOfStandardUnitQty)) {
              _tmpStandardUnitQty = null;
            } else {
              _tmpStandardUnitQty = _cursor.getDouble(_cursorIndexOfStandardUnitQty);
            }
            final String _tmpStandardUnitType;
            if (_cursor.isNull(_cursorIndexOfStandardUnitType)) {
              _tmpStandardUnitType = null;
            } else {
              _tmpStandardUnitType = _cursor.getString(_cursorIndexOfStandardUnitType);
            }
            final Double _tmpBasePrice;
            if (_cursor.isNull(_cursorIndexOfBasePrice)) {
              _tmpBasePrice = null;
            } else {
              _tmpBasePrice = _cursor.getDouble(_cursorIndexOfBasePrice);
            }
            final int _tmpSortOrder;
            _tmpSortOrder = _cursor.getInt(_cursorIndexOfSortOrder);
            final String _tmpCreatedDate;
            if (_cursor.isNull(_cursorIndexOfCreatedDate)) {
              _tmpCreatedDate = null;
            } else {
              _tmpCreatedDate = _cursor.getString(_cursorIndexOfCreatedDate);
            }
            final String _tmpUpdatedDate;
            if (_cursor.isNull(_cursorIndexOfUpdatedDate)) {
              _tmpUpdatedDate = null;
            } else {
              _tmpUpdatedDate = _cursor.getString(_cursorIndexOfUpdatedDate);
            }
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            final long _tmpUpdatedAt;
            _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
            final String _tmpSyncExtrasJson;
            if (_cursor.isNull(_cursorIndexOfSyncExtrasJson)) {
              _tmpSyncExtrasJson = null;
            } else {
              _tmpSyncExtrasJson = _cursor.getString(_cursorIndexOfSyncExtrasJson);
            }
            _result = new Product(_tmpId,_tmpName,_tmpLongName,_tmpOtherLanguageName,_tmpDescription,_tmpBarcode,_tmpImageUrl,_tmpColor,_tmpIsOpenItem,_tmpIsConfiguratorModifier,_tmpIsActive,_tmpDepartmentId,_tmpProductGroupId,_tmpProductConfiguratorId,_tmpSortingId,_tmpLogicalPrinterId,_tmpStandardUnitName,_tmpStandardUnitQty,_tmpStandardUnitType,_tmpBasePrice,_tmpSortOrder,_tmpCreatedDate,_tmpUpdatedDate,_tmpCreatedAt,_tmpUpdatedAt,_tmpSyncExtrasJson);
          } else {
            // No row for the id: the suspend call resumes with null rather than throwing.
            _result = null;
          }
          return _result;
        } finally {
          // Cursor and statement are both released after the single run, on success or on failure.
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Active products whose productGroupId equals the given id exactly. Products sitting in child
  // groups are not included; the parent and master variants cover those.
  @Override
  public Flow<List<Product>> getByProductGroupFlow(final String productGroupId) {
    // Plain equality on productGroupId with no lookup in product_groups, so only the named group's
    // own products come back.
    final String _sql = "SELECT * FROM products WHERE productGroupId = ? AND isActive = 1 ORDER BY name ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // Bound once at creation; every emission of this Flow concerns the same group.
    _statement.bindString(_argIndex, productGroupId);
    _argIndex++;
    // Only products is watched, which is enough because this result depends on no other table.
    return CoroutinesRoom.createFlow(__db, false, new String[] {"products"}, new Callable<List<Product>>() {
      @Override
      @NonNull
      public List<Product> call() throws Exception {
        // Each rerun maps rows with the same 26-column code as the other list reads.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfLongName = CursorUtil.getColumnIndexOrThrow(_cursor, "longName");
          final int _cursorIndexOfOtherLanguageName = CursorUtil.getColumnIndexOrThrow(_cursor, "otherLanguageName");
          final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
          final int _cursorIndexOfBarcode = CursorUtil.getColumnIndexOrThrow(_cursor, "barcode");
          final int _cursorIndexOfImageUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "imageUrl");
          final int _cursorIndexOfColor = CursorUtil.getColumnIndexOrThrow(_cursor, "color");
          final int _cursorIndexOfIsOpenItem = CursorUtil.getColumnIndexOrThrow(_cursor, "isOpenItem");
          final int _cursorIndexOfIsConfiguratorModifier = CursorUtil.getColumnIndexOrThrow(_cursor, "isConfiguratorModifier");
          final int _cursorIndexOfIsActive = CursorUtil.getColumnIndexOrThrow(_cursor, "isActive");
          final int _cursorIndexOfDepartmentId = CursorUtil.getColumnIndexOrThrow(_cursor, "departmentId");
          final int _cursorIndexOfProductGroupId = CursorUtil.getColumnIndexOrThrow(_cursor, "productGroupId");
          final int _cursorIndexOfProductConfiguratorId = CursorUtil.getColumnIndexOrThrow(_cursor, "productConfiguratorId");
          final int _cursorIndexOfSortingId = CursorUtil.getColumnIndexOrThrow(_cursor, "sortingId");
          final int _cursorIndexOfLogicalPrinterId = CursorUtil.getColumnIndexOrThrow(_cursor, "logicalPrinterId");
          final int _cursorIndexOfStandardUnitName = CursorUtil.getColumnIndexOrThrow(_cursor, "standardUnitName");
          final int _cursorIndexOfStandardUnitQty = CursorUtil.getColumnIndexOrThrow(_cursor, "standardUnitQty");
          final int _cursorIndexOfStandardUnitType = CursorUtil.getColumnIndexOrThrow(_cursor, "standardUnitType");
          final int _cursorIndexOfBasePrice = CursorUtil.getColumnIndexOrThrow(_cursor, "basePrice");
          final int _cursorIndexOfSortOrder = CursorUtil.getColumnIndexOrThrow(_cursor, "sortOrder");
          final int _cursorIndexOfCreatedDate = CursorUtil.getColumnIndexOrThrow(_cursor, "createdDate");
          final int _cursorIndexOfUpdatedDate = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedDate");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAt");
          final int _cursorIndexOfSyncExtrasJson = CursorUtil.getColumnIndexOrThrow(_cursor, "syncExtrasJson");
          final List<Product> _result = new ArrayList<Product>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final Product _item;
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfName);
            final String _tmpLongName;
            if (_cursor.isNull(_cursorIndexOfLongName)) {
              _tmpLongName = null;
            } else {
              _tmpLongName = _cursor.getString(_cursorIndexOfLongName);
            }
            final String _tmpOtherLanguageName;
            if (_cursor.isNull(_cursorIndexOfOtherLanguageName)) {
              _tmpOtherLanguageName = null;
            } else {
              _tmpOtherLanguageName = _cursor.getString(_cursorIndexOfOtherLanguageName);
            }
            final String _tmpDescription;
            if (_cursor.isNull(_cursorIndexOfDescription)) {
              _tmpDescription = null;
            } else {
              _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
            }
            final String _tmpBarcode;
            if (_cursor.isNull(_cursorIndexOfBarcode)) {
              _tmpBarcode = null;
            } else {
              _tmpBarcode = _cursor.getString(_cursorIndexOfBarcode);
            }
            final String _tmpImageUrl;
            if (_cursor.isNull(_cursorIndexOfImageUrl)) {
              _tmpImageUrl = null;
            } else {
              _tmpImageUrl = _cursor.getString(_cursorIndexOfImageUrl);
            }
            final String _tmpColor;
            if (_cursor.isNull(_cursorIndexOfColor)) {
              _tmpColor = null;
            } else {
              _tmpColor = _cursor.getString(_cursorIndexOfColor);
            }
            final boolean _tmpIsOpenItem;
            final int _tmpIsOpenItemInt;
            _tmpIsOpenItemInt = _cursor.getInt(_cursorIndexOfIsOpenItem);
            _tmpIsOpenItem = _tmpIsOpenItemInt != 0;
            final boolean _tmpIsConfiguratorModifier;
            final int _tmpIsConfiguratorModifierInt;
            _tmpIsConfiguratorModifierInt = _cursor.getInt(_cursorIndexOfIsConfiguratorModifier);
            _tmpIsConfiguratorModifier = _tmpIsConfiguratorModifierInt != 0;
            final boolean _tmpIsActive;
            final int _tmpIsActiveInt;
            _tmpIsActiveInt = _cursor.getInt(_cursorIndexOfIsActive);
            _tmpIsActive = _tmpIsActiveInt != 0;
            final String _tmpDepartmentId;
            if (_cursor.isNull(_cursorIndexOfDepartmentId)) {
              _tmpDepartmentId = null;
            } else {
              _tmpDepartmentId = _cursor.getString(_cursorIndexOfDepartmentId);
            }
            final String _tmpProductGroupId;
            if (_cursor.isNull(_cursorIndexOfProductGroupId)) {
              _tmpProductGroupId = null;
            } else {
              // productGroupId of every row here equals the bound argument, so it is never null in
              // this result.
              _tmpProductGroupId = _cursor.getString(_cursorIndexOfProductGroupId);
            }
            final String _tmpProductConfiguratorId;
            if (_cursor.isNull(_cursorIndexOfProductConfiguratorId)) {
              _tmpProductConfiguratorId = null;
            } else {
              _tmpProductConfiguratorId = _cursor.getString(_cursorIndexOfProductConfiguratorId);
            }
            final String _tmpSortingId;
            if (_cursor.isNull(_cursorIndexOfSortingId)) {
              _tmpSortingId = null;
            } else {
              _tmpSortingId = _cursor.getString(_cursorIndexOfSortingId);
            }
            final String _tmpLogicalPrinterId;
            if (_cursor.isNull(_cursorIndexOfLogicalPrinterId)) {
              _tmpLogicalPrinterId = null;
            } else {
              _tmpLogicalPrinterId = _cursor.getString(_cursorIndexOfLogicalPrinterId);
            }
            final String _tmpStandardUnitName;
            if (_cursor.isNull(_cursorIndexOfStandardUnitName)) {
              _tmpStandardUnitName = null;
            } else {
              _tmpStandardUnitName = _cursor.getString(_cursorIndexOfStandardUnitName);
            }
            final Double _tmpStandardUnitQty;
            if (_cursor.isNull(_cursorIndexOfStandardUnitQty)) {
              _tmpStandardUnitQty = null;
            } else {
              _tmpStandardUnitQty = _cursor.getDouble(_cursorIndexOfStandardUnitQty);
            }
            final String _tmpStandardUnitType;
            if (_cursor.isNull(_cursorIndexOfStandardUnitType)) {
              _tmpStandardUnitType = null;
            } else {
              _tmpStandardUnitType = _cursor.getString(_cursorIndexOfStandardUnitType);
            }
            final Double _tmpBasePrice;
            if (_cursor.isNull(_cursorIndexOfBasePrice)) {
              _tmpBasePrice = null;
            } else {
              _tmpBasePrice = _cursor.getDouble(_cursorIndexOfBasePrice);
            }
            final int _tmpSortOrder;
            _tmpSortOrder = _cursor.getInt(_cursorIndexOfSortOrder);
            final String _tmpCreatedDate;
            if (_cursor.isNull(_cursorIndexOfCreatedDate)) {
              _tmpCreatedDate = null;
            } else {
              _tmpCreatedDate = _cursor.getString(_cursorIndexOfCreatedDate);
            }
            final String _tmpUpdatedDate;
            if (_cursor.isNull(_cursorIndexOfUpdatedDate)) {
              _tmpUpdatedDate = null;
            } else {
              _tmpUpdatedDate = _cursor.getString(_cursorIndexOfUpdatedDate);
            }
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            final long _tmpUpdatedAt;
            _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
            final String _tmpSyncExtrasJson;
            if (_cursor.isNull(_cursorIndexOfSyncExtrasJson)) {
              _tmpSyncExtrasJson = null;
            } else {
              _tmpSyncExtrasJson = _cursor.getString(_cursorIndexOfSyncExtrasJson);
            }
            _item = new Product(_tmpId,_tmpName,_tmpLongName,_tmpOtherLanguageName,_tmpDescription,_tmpBarcode,_tmpImageUrl,_tmpColor,_tmpIsOpenItem,_tmpIsConfiguratorModifier,_tmpIsActive,_tmpDepartmentId,_tmpProductGroupId,_tmpProductConfiguratorId,_tmpSortingId,_tmpLogicalPrinterId,_tmpStandardUnitName,_tmpStandardUnitQty,_tmpStandardUnitType,_tmpBasePrice,_tmpSortOrder,_tmpCreatedDate,_tmpUpdatedDate,_tmpCreatedAt,_tmpUpdatedAt,_tmpSyncExtrasJson);
            _result.add(_item);
          }
          return _result;
        } finally {
          // Only the cursor closes per run; the statement lives until finalize releases it.
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // One-shot form of getByProductGroupFlow with the same single-group filter and sort order.
  @Override
  public Object getByProductGroup(final String productGroupId, 
      final Continuation<? super List<Product>> $completion) {
    final String _sql = "SELECT * FROM products WHERE productGroupId = ? AND isActive = 1 ORDER BY name ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // The group id fills the single placeholder before the query runs.
    _statement.bindString(_argIndex, productGroupId);
    _argIndex++;
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<Product>>() {
      @Override
      @NonNull
      public List<Product> call() throws Exception {
        // One run, one cursor; the result is a fixed snapshot of the group's active products.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfLongName = CursorUtil.getColumnIndexOrThrow(_cursor, "longName");
          final int _cursorIndexOfOtherLanguageName = CursorUtil.getColumnIndexOrThrow(_cursor, "otherLanguageName");
          final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
          final int _cursorIndexOfBarcode = CursorUtil.getColumnIndexOrThrow(_cursor, "barcode");
          final int _cursorIndexOfImageUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "imageUrl");
          final int _cursorIndexOfColor = CursorUtil.getColumnIndexOrThrow(_cursor, "color");
          final int _cursorIndexOfIsOpenItem = CursorUtil.getColumnIndexOrThrow(_cursor, "isOpenItem");
          final int _cursorIndexOfIsConfiguratorModifier = CursorUtil.getColumnIndexOrThrow(_cursor, "isConfiguratorModifier");
          final int _cursorIndexOfIsActive = CursorUtil.getColumnIndexOrThrow(_cursor, "isActive");
          final int _cursorIndexOfDepartmentId = CursorUtil.getColumnIndexOrThrow(_cursor, "departmentId");
          final int _cursorIndexOfProductGroupId = CursorUtil.getColumnIndexOrThrow(_cursor, "productGroupId");
          final int _cursorIndexOfProductConfiguratorId = CursorUtil.getColumnIndexOrThrow(_cursor, "productConfiguratorId");
          final int _cursorIndexOfSortingId = CursorUtil.getColumnIndexOrThrow(_cursor, "sortingId");
          final int _cursorIndexOfLogicalPrinterId = CursorUtil.getColumnIndexOrThrow(_cursor, "logicalPrinterId");
          final int _cursorIndexOfStandardUnitName = CursorUtil.getColumnIndexOrThrow(_cursor, "standardUnitName");
          final int _cursorIndexOfStandardUnitQty = CursorUtil.getColumnIndexOrThrow(_cursor, "standardUnitQty");
          final int _cursorIndexOfStandardUnitType = CursorUtil.getColumnIndexOrThrow(_cursor, "standardUnitType");
          final int _cursorIndexOfBasePrice = CursorUtil.getColumnIndexOrThrow(_cursor, "basePrice");
          final int _cursorIndexOfSortOrder = CursorUtil.getColumnIndexOrThrow(_cursor, "sortOrder");
          final int _cursorIndexOfCreatedDate = CursorUtil.getColumnIndexOrThrow(_cursor, "createdDate");
          final int _cursorIndexOfUpdatedDate = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedDate");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAt");
          final int _cursorIndexOfSyncExtrasJson = CursorUtil.getColumnIndexOrThrow(_cursor, "syncExtrasJson");
          final List<Product> _result = new ArrayList<Product>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final Product _item;
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfName);
            final String _tmpLongName;
            if (_cursor.isNull(_cursorIndexOfLongName)) {
              _tmpLongName = null;
            } else {
              _tmpLongName = _cursor.getString(_cursorIndexOfLongName);
            }
            final String _tmpOtherLanguageName;
            if (_cursor.isNull(_cursorIndexOfOtherLanguageName)) {
              _tmpOtherLanguageName = null;
            } else {
              _tmpOtherLanguageName = _cursor.getString(_cursorIndexOfOtherLanguageName);
            }
            final String _tmpDescription;
            if (_cursor.isNull(_cursorIndexOfDescription)) {
              _tmpDescription = null;
            } else {
              _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
            }
            final String _tmpBarcode;
            if (_cursor.isNull(_cursorIndexOfBarcode)) {
              _tmpBarcode = null;
            } else {
              _tmpBarcode = _cursor.getString(_cursorIndexOfBarcode);
            }
            final String _tmpImageUrl;
            if (_cursor.isNull(_cursorIndexOfImageUrl)) {
              _tmpImageUrl = null;
            } else {
              _tmpImageUrl = _cursor.getString(_cursorIndexOfImageUrl);
            }
            final String _tmpColor;
            if (_cursor.isNull(_cursorIndexOfColor)) {
              _tmpColor = null;
            } else {
              _tmpColor = _cursor.getString(_cursorIndexOfColor);
            }
            final boolean _tmpIsOpenItem;
            final int _tmpIsOpenItemInt;
            _tmpIsOpenItemInt = _cursor.getInt(_cursorIndexOfIsOpenItem);
            _tmpIsOpenItem = _tmpIsOpenItemInt != 0;
            final boolean _tmpIsConfiguratorModifier;
            final int _tmpIsConfiguratorModifierInt;
            _tmpIsConfiguratorModifierInt = _cursor.getInt(_cursorIndexOfIsConfiguratorModifier);
            _tmpIsConfiguratorModifier = _tmpIsConfiguratorModifierInt != 0;
            final boolean _tmpIsActive;
            final int _tmpIsActiveInt;
            _tmpIsActiveInt = _cursor.getInt(_cursorIndexOfIsActive);
            _tmpIsActive = _tmpIsActiveInt != 0;
            final String _tmpDepartmentId;
            if (_cursor.isNull(_cursorIndexOfDepartmentId)) {
              _tmpDepartmentId = null;
            } else {
              _tmpDepartmentId = _cursor.getString(_cursorIndexOfDepartmentId);
            }
            final String _tmpProductGroupId;
            if (_cursor.isNull(_cursorIndexOfProductGroupId)) {
              _tmpProductGroupId = null;
            } else {
              _tmpProductGroupId = _cursor.getString(_cursorIndexOfProductGroupId);
            }
            final String _tmpProductConfiguratorId;
            if (_cursor.isNull(_cursorIndexOfProductConfiguratorId)) {
              _tmpProductConfiguratorId = null;
            } else {
              _tmpProductConfiguratorId = _cursor.getString(_cursorIndexOfProductConfiguratorId);
            }
            final String _tmpSortingId;
            if (_cursor.isNull(_cursorIndexOfSortingId)) {
              _tmpSortingId = null;
            } else {
              _tmpSortingId = _cursor.getString(_cursorIndexOfSortingId);
            }
            final String _tmpLogicalPrinterId;
            if (_cursor.isNull(_cursorIndexOfLogicalPrinterId)) {
              _tmpLogicalPrinterId = null;
            } else {
              _tmpLogicalPrinterId = _cursor.getString(_cursorIndexOfLogicalPrinterId);
            }
            final String _tmpStandardUnitName;
            if (_cursor.isNull(_cursorIndexOfStandardUnitName)) {
              _tmpStandardUnitName = null;
            } else {
              _tmpStandardUnitName = _cursor.getString(_cursorIndexOfStandardUnitName);
            }
            final Double _tmpStandardUnitQty;
            if (_cursor.isNull(_cursorIndexOfStandardUnitQty)) {
              _tmpStandardUnitQty = null;
            } else {
              _tmpStandardUnitQty = _cursor.getDouble(_cursorIndexOfStandardUnitQty);
            }
            final String _tmpStandardUnitType;
            if (_cursor.isNull(_cursorIndexOfStandardUnitType)) {
              _tmpStandardUnitType = null;
            } else {
              _tmpStandardUnitType = _cursor.getString(_cursorIndexOfStandardUnitType);
            }
            final Double _tmpBasePrice;
            if (_cursor.isNull(_cursorIndexOfBasePrice)) {
              _tmpBasePrice = null;
            } else {
              _tmpBasePrice = _cursor.getDouble(_cursorIndexOfBasePrice);
            }
            final int _tmpSortOrder;
            _tmpSortOrder = _cursor.getInt(_cursorIndexOfSortOrder);
            final String _tmpCreatedDate;
            if (_cursor.isNull(_cursorIndexOfCreatedDate)) {
              _tmpCreatedDate = null;
            } else {
              _tmpCreatedDate = _cursor.getString(_cursorIndexOfCreatedDate);
            }
            final String _tmpUpdatedDate;
            if (_cursor.isNull(_cursorIndexOfUpdatedDate)) {
              _tmpUpdatedDate = null;
            } else {
              _tmpUpdatedDate = _cursor.getString(_cursorIndexOfUpdatedDate);
            }
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            final long _tmpUpdatedAt;
            _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
            final String _tmpSyncExtrasJson;
            if (_cursor.isNull(_cursorIndexOfSyncExtrasJson)) {
              _tmpSyncExtrasJson = null;
            } else {
              _tmpSyncExtrasJson = _cursor.getString(_cursorIndexOfSyncExtrasJson);
            }
            _item = new Product(_tmpId,_tmpName,_tmpLongName,_tmpOtherLanguageName,_tmpDescription,_tmpBarcode,_tmpImageUrl,_tmpColor,_tmpIsOpenItem,_tmpIsConfiguratorModifier,_tmpIsActive,_tmpDepartmentId,_tmpProductGroupId,_tmpProductConfiguratorId,_tmpSortingId,_tmpLogicalPrinterId,_tmpStandardUnitName,_tmpStandardUnitQty,_tmpStandardUnitType,_tmpBasePrice,_tmpSortOrder,_tmpCreatedDate,_tmpUpdatedDate,_tmpCreatedAt,_tmpUpdatedAt,_tmpSyncExtrasJson);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          // Released after the single run because this query will not execute again.
          _statement.release();
        }
      }
    }, $completion);
  }

  // Products of the group itself and of its child groups.
  @Override
  public Flow<List<Product>> getByParentProductGroupFlow(final String parentId) {
    // With groups A (no parent), B (parent A) and C (parent B): for parentId A the subquery yields
    // B, so products of A and B match and products of C do not; for parentId B it yields C, giving
    // products of B and C. An id with no child groups reduces the filter to products of that group
    // alone.
    final String _sql = "SELECT * FROM products WHERE (productGroupId = ? OR productGroupId IN (SELECT id FROM product_groups WHERE parentId = ?)) AND isActive = 1 ORDER BY name ASC";
    // Two placeholders, both filled with the same parentId: the first matches the group itself,
    // the second the subquery's parentId.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindString(_argIndex, parentId);
    _argIndex++;
    _statement.bindString(_argIndex, parentId);
    _argIndex++;
    // Both tables are watched because the result also depends on product_groups: moving a group
    // under or away from parentId changes which products match even though no products row
    // changed.
    return CoroutinesRoom.createFlow(__db, false, new String[] {"products", "product_groups"}, new Callable<List<Product>>() {
      @Override
      @NonNull
      public List<Product> call() throws Exception {
        // Runs the two-level query against the current contents of both tables on every
        // invalidation.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfLongName = CursorUtil.getColumnIndexOrThrow(_cursor, "longName");
          final int _cursorIndexOfOtherLanguageName = CursorUtil.getColumnIndexOrThrow(_cursor, "otherLanguageName");
          final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
          final int _cursorIndexOfBarcode = CursorUtil.getColumnIndexOrThrow(_cursor, "barcode");
          final int _cursorIndexOfImageUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "imageUrl");
          final int _cursorIndexOfColor = CursorUtil.getColumnIndexOrThrow(_cursor, "color");
          final int _cursorIndexOfIsOpenItem = CursorUtil.getColumnIndexOrThrow(_cursor, "isOpenItem");
          final int _cursorIndexOfIsConfiguratorModifier = CursorUtil.getColumnIndexOrThrow(_cursor, "isConfiguratorModifier");
          final int _cursorIndexOfIsActive = CursorUtil.getColumnIndexOrThrow(_cursor, "isActive");
          final int _cursorIndexOfDepartmentId = CursorUtil.getColumnIndexOrThrow(_cursor, "departmentId");
          final int _cursorIndexOfProductGroupId = CursorUtil.getColumnIndexOrThrow(_cursor, "productGroupId");
          final int _cursorIndexOfProductConfiguratorId = CursorUtil.getColumnIndexOrThrow(_cursor, "productConfiguratorId");
          final int _cursorIndexOfSortingId = CursorUtil.getColumnIndexOrThrow(_cursor, "sortingId");
          final int _cursorIndexOfLogicalPrinterId = CursorUtil.getColumnIndexOrThrow(_cursor, "logicalPrinterId");
          final int _cursorIndexOfStandardUnitName = CursorUtil.getColumnIndexOrThrow(_cursor, "standardUnitName");
          final int _cursorIndexOfStandardUnitQty = CursorUtil.getColumnIndexOrThrow(_cursor, "standardUnitQty");
          final int _cursorIndexOfStandardUnitType = CursorUtil.getColumnIndexOrThrow(_cursor, "standardUnitType");
          final int _cursorIndexOfBasePrice = CursorUtil.getColumnIndexOrThrow(_cursor, "basePrice");
          final int _cursorIndexOfSortOrder = CursorUtil.getColumnIndexOrThrow(_cursor, "sortOrder");
          final int _cursorIndexOfCreatedDate = CursorUtil.getColumnIndexOrThrow(_cursor, "createdDate");
          final int _cursorIndexOfUpdatedDate = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedDate");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAt");
          final int _cursorIndexOfSyncExtrasJson = CursorUtil.getColumnIndexOrThrow(_cursor, "syncExtrasJson");
          final List<Product> _result = new ArrayList<Product>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final Product _item;
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfName);
            final String _tmpLongName;
            if (_cursor.isNull(_cursorIndexOfLongName)) {
              _tmpLongName = null;
            } else {
              _tmpLongName = _cursor.getString(_cursorIndexOfLongName);
            }
            final String _tmpOtherLanguageName;
            if (_cursor.isNull(_cursorIndexOfOtherLanguageName)) {
              _tmpOtherLanguageName = null;
            } else {
              _tmpOtherLanguageName = _cursor.getString(_cursorIndexOfOtherLanguageName);
            }
            final String _tmpDescription;
            if (_cursor.isNull(_cursorIndexOfDescription)) {
              _tmpDescription = null;
            } else {
              _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
            }
            final String _tmpBarcode;
            if (_cursor.isNull(_cursorIndexOfBarcode)) {
              _tmpBarcode = null;
            } else {
              _tmpBarcode = _cursor.getString(_cursorIndexOfBarcode);
            }
            final String _tmpImageUrl;
            if (_cursor.isNull(_cursorIndexOfImageUrl)) {
              _tmpImageUrl = null;
            } else {
              _tmpImageUrl = _cursor.getString(_cursorIndexOfImageUrl);
            }
            final String _tmpColor;
            if (_cursor.isNull(_cursorIndexOfColor)) {
              _tmpColor = null;
            } else {
              _tmpColor = _cursor.getString(_cursorIndexOfColor);
            }
            final boolean _tmpIsOpenItem;
            final int _tmpIsOpenItemInt;
            _tmpIsOpenItemInt = _cursor.getInt(_cursorIndexOfIsOpenItem);
            _tmpIsOpenItem = _tmpIsOpenItemInt != 0;
            final boolean _tmpIsConfiguratorModifier;
            final int _tmpIsConfiguratorModifierInt;
            _tmpIsConfiguratorModifierInt = _cursor.getInt(_cursorIndexOfIsConfiguratorModifier);
            _tmpIsConfiguratorModifier = _tmpIsConfiguratorModifierInt != 0;
            final boolean _tmpIsActive;
            final int _tmpIsActiveInt;
            _tmpIsActiveInt = _cursor.getInt(_cursorIndexOfIsActive);
            _tmpIsActive = _tmpIsActiveInt != 0;
            final String _tmpDepartmentId;
            if (_cursor.isNull(_cursorIndexOfDepartmentId)) {
              _tmpDepartmentId = null;
            } else {
              _tmpDepartmentId = _cursor.getString(_cursorIndexOfDepartmentId);
            }
            final String _tmpProductGroupId;
            if (_cursor.isNull(_cursorIndexOfProductGroupId)) {
              _tmpProductGroupId = null;
            } else {
              // In this result productGroupId holds either parentId or the id of one of its direct
              // child groups, which lets callers tell the two apart.
              _tmpProductGroupId = _cursor.getString(_cursorIndexOfProductGroupId);
            }
            final String _tmpProductConfiguratorId;
            if (_cursor.isNull(_cursorIndexOfProductConfiguratorId)) {
              _tmpProductConfiguratorId = null;
            } else {
              _tmpProductConfiguratorId = _cursor.getString(_cursorIndexOfProductConfiguratorId);
            }
            final String _tmpSortingId;
            if (_cursor.isNull(_cursorIndexOfSortingId)) {
              _tmpSortingId = null;
            } else {
              _tmpSortingId = _cursor.getString(_cursorIndexOfSortingId);
            }
            final String _tmpLogicalPrinterId;
            if (_cursor.isNull(_cursorIndexOfLogicalPrinterId)) {
              _tmpLogicalPrinterId = null;
            } else {
              _tmpLogicalPrinterId = _cursor.getString(_cursorIndexOfLogicalPrinterId);
            }
            final String _tmpStandardUnitName;
            if (_cursor.isNull(_cursorIndexOfStandardUnitName)) {
              _tmpStandardUnitName = null;
            } else {
              _tmpStandardUnitName = _cursor.getString(_cursorIndexOfStandardUnitName);
            }
            final Double _tmpStandardUnitQty;
            if (_cursor.isNull(_cursorIndexOfStandardUnitQty)) {
              _tmpStandardUnitQty = null;
            } else {
              _tmpStandardUnitQty = _cursor.getDouble(_cursorIndexOfStandardUnitQty);
            }
            final String _tmpStandardUnitType;
            if (_cursor.isNull(_cursorIndexOfStandardUnitType)) {
              _tmpStandardUnitType = null;
            } else {
              _tmpStandardUnitType = _cursor.getString(_cursorIndexOfStandardUnitType);
            }
            final Double _tmpBasePrice;
            if (_cursor.isNull(_cursorIndexOfBasePrice)) {
              _tmpBasePrice = null;
            } else {
              _tmpBasePrice = _cursor.getDouble(_cursorIndexOfBasePrice);
            }
            final int _tmpSortOrder;
            _tmpSortOrder = _cursor.getInt(_cursorIndexOfSortOrder);
            final String _tmpCreatedDate;
            if (_cursor.isNull(_cursorIndexOfCreatedDate)) {
              _tmpCreatedDate = null;
            } else {
              _tmpCreatedDate = _cursor.getString(_cursorIndexOfCreatedDate);
            }
            final String _tmpUpdatedDate;
            if (_cursor.isNull(_cursorIndexOfUpdatedDate)) {
              _tmpUpdatedDate = null;
            } else {
              _tmpUpdatedDate = _cursor.getString(_cursorIndexOfUpdatedDate);
            }
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            final long _tmpUpdatedAt;
            _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
            final String _tmpSyncExtrasJson;
            if (_cursor.isNull(_cursorIndexOfSyncExtrasJson)) {
              _tmpSyncExtrasJson = null;
            } else {
              _tmpSyncExtrasJson = _cursor.getString(_cursorIndexOfSyncExtrasJson);
            }
            _item = new Product(_tmpId,_tmpName,_tmpLongName,_tmpOtherLanguageName,_tmpDescription,_tmpBarcode,_tmpImageUrl,_tmpColor,_tmpIsOpenItem,_tmpIsConfiguratorModifier,_tmpIsActive,_tmpDepartmentId,_tmpProductGroupId,_tmpProductConfiguratorId,_tmpSortingId,_tmpLogicalPrinterId,_tmpStandardUnitName,_tmpStandardUnitQty,_tmpStandardUnitType,_tmpBasePrice,_tmpSortOrder,_tmpCreatedDate,_tmpUpdatedDate,_tmpCreatedAt,_tmpUpdatedAt,_tmpSyncExtrasJson);
            _result.add(_item);
          }
          return _result;
        } finally {
          // The cursor closes after each run; the statement is kept for the next invalidation.
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // Released only when this Callable is collected, for the same reason as the other Flow
        // reads.
        _statement.release();
      }
    });
  }

  // Suspend counterpart of getByParentProductGroupFlow; the same two-placeholder query is
  // evaluated once against the current group tree.
  @Override
  public Object getByParentProductGroup(final String parentId, 
      final Continuation<? super List<Product>> $completion) {
    final String _sql = "SELECT * FROM products WHERE (productGroupId = ? OR productGroupId IN (SELECT id FROM product_groups WHERE parentId = ?)) AND isActive = 1 ORDER BY name ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    // The first placeholder takes the group's own id.
    _statement.bindString(_argIndex, parentId);
    _argIndex++;
    // The second placeholder repeats the same id for the child lookup in product_groups.
    _statement.bindString(_argIndex, parentId);
    _argIndex++;
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<Product>>() {
      @Override
      @NonNull
      public List<Product> call() throws Exception {
        // A single query, so a group moved while this runs is seen either before or after the
        // move, never half-way.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfLongName = CursorUtil.getColumnIndexOrThrow(_cursor, "longName");
          final int _cursorIndexOfOtherLanguageName = CursorUtil.getColumnIndexOrThrow(_cursor, "otherLanguageName");
          final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
          final int _cursorIndexOfBarcode = CursorUtil.getColumnIndexOrThrow(_cursor, "barcode");
          final int _cursorIndexOfImageUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "imageUrl");
          final int _cursorIndexOfColor = CursorUtil.getColumnIndexOrThrow(_cursor, "color");
          final int _cursorIndexOfIsOpenItem = CursorUtil.getColumnIndexOrThrow(_cursor, "isOpenItem");
          final int _cursorIndexOfIsConfiguratorModifier = CursorUtil.getColumnIndexOrThrow(_cursor, "isConfiguratorModifier");
          final int _cursorIndexOfIsActive = CursorUtil.getColumnIndexOrThrow(_cursor, "isActive");
          final int _cursorIndexOfDepartmentId = CursorUtil.getColumnIndexOrThrow(_cursor, "departmentId");
          final int _cursorIndexOfProductGroupId = CursorUtil.getColumnIndexOrThrow(_cursor, "productGroupId");
          final int _cursorIndexOfProductConfiguratorId = CursorUtil.getColumnIndexOrThrow(_cursor, "productConfiguratorId");
          final int _cursorIndexOfSortingId = CursorUtil.getColumnIndexOrThrow(_cursor, "sortingId");
          final int _cursorIndexOfLogicalPrinterId = CursorUtil.getColumnIndexOrThrow(_cursor, "logicalPrinterId");
          final int _cursorIndexOfStandardUnitName = CursorUtil.getColumnIndexOrThrow(_cursor, "standardUnitName");
          final int _cursorIndexOfStandardUnitQty = CursorUtil.getColumnIndexOrThrow(_cursor, "standardUnitQty");
          final int _cursorIndexOfStandardUnitType = CursorUtil.getColumnIndexOrThrow(_cursor, "standardUnitType");
          final int _cursorIndexOfBasePrice = CursorUtil.getColumnIndexOrThrow(_cursor, "basePrice");
          final int _cursorIndexOfSortOrder = CursorUtil.getColumnIndexOrThrow(_cursor, "sortOrder");
          final int _cursorIndexOfCreatedDate = CursorUtil.getColumnIndexOrThrow(_cursor, "createdDate");
          final int _cursorIndexOfUpdatedDate = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedDate");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAt");
          final int _cursorIndexOfSyncExtrasJson = CursorUtil.getColumnIndexOrThrow(_cursor, "syncExtrasJson");
          final List<Product> _result = new ArrayList<Product>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final Product _item;
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfName);
            final String _tmpLongName;
            if (_cursor.isNull(_cursorIndexOfLongName)) {
              _tmpLongName = null;
            } else {
              _tmpLongName = _cursor.getString(_cursorIndexOfLongName);
            }
            final String _tmpOtherLanguageName;
            if (_cursor.isNull(_cursorIndexOfOtherLanguageName)) {
              _tmpOtherLanguageName = null;
            } else {
              _tmpOtherLanguageName = _cursor.getString(_cursorIndexOfOtherLanguageName);
            }
            final String _tmpDescription;
            if (_cursor.isNull(_cursorIndexOfDescription)) {
              _tmpDescription = null;
            } else {
              _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
            }
            final String _tmpBarcode;
            if (_cursor.isNull(_cursorIndexOfBarcode)) {
              _tmpBarcode = null;
            } else {
              _tmpBarcode = _cursor.getString(_cursorIndexOfBarcode);
            }
            final String _tmpImageUrl;
            if (_cursor.isNull(_cursorIndexOfImageUrl)) {
              _tmpImageUrl = null;
            } else {
              _tmpImageUrl = _cursor.getString(_cursorIndexOfImageUrl);
            }
            final String _tmpColor;
            if (_cursor.isNull(_cursorIndexOfColor)) {
              _tmpColor = null;
            } else {
              _tmpColor = _cursor.getString(_cursorIndexOfColor);
            }
            final boolean _tmpIsOpenItem;
            final int _tmpIsOpenItemInt;
            _tmpIsOpenItemInt = _cursor.getInt(_cursorIndexOfIsOpenItem);
            _tmpIsOpenItem = _tmpIsOpenItemInt != 0;
            final boolean _tmpIsConfiguratorModifier;
            final int _tmpIsConfiguratorModifierInt;
            _tmpIsConfiguratorModifierInt = _cursor.getInt(_cursorIndexOfIsConfiguratorModifier);
            _tmpIsConfiguratorModifier = _tmpIsConfiguratorModifierInt != 0;
            final boolean _tmpIsActive;
            final int _tmpIsActiveInt;
            _tmpIsActiveInt = _cursor.getInt(_cursorIndexOfIsActive);
            _tmpIsActive = _tmpIsActiveInt != 0;
            final String _tmpDepartmentId;
            if (_cursor.isNull(_cursorIndexOfDepartmentId)) {
              _tmpDepartmentId = null;
            } else {
              _tmpDepartmentId = _cursor.getString(_cursorIndexOfDepartmentId);
            }
            final String _tmpProductGroupId;
            if (_cursor.isNull(_cursorIndexOfProductGroupId)) {
              _tmpProductGroupId = null;
            } else {
              _tmpProductGroupId = _cursor.getString(_cursorIndexOfProductGroupId);
            }
            final String _tmpProductConfiguratorId;
            if (_cursor.isNull(_cursorIndexOfProductConfiguratorId)) {
              _tmpProductConfiguratorId = null;
            } else {
              _tmpProductConfiguratorId = _cursor.getString(_cursorIndexOfProductConfiguratorId);
            }
            final String _tmpSortingId;
            if (_cursor.isNull(_cursorIndexOfSortingId)) {
              _tmpSortingId = null;
            } else {
              _tmpSortingId = _cursor.getString(_cursorIndexOfSortingId);
            }
            final String _tmpLogicalPrinterId;
            if (_cursor.isNull(_cursorIndexOfLogicalPrinterId)) {
              _tmpLogicalPrinterId = null;
            } else {
              _tmpLogicalPrinterId = _cursor.getString(_cursorIndexOfLogicalPrinterId);
            }
            final String _tmpStandardUnitName;
            if (_cursor.isNull(_cursorIndexOfStandardUnitName)) {
              _tmpStandardUnitName = null;
            } else {
              _tmpStandardUnitName = _cursor.getString(_cursorIndexOfStandardUnitName);
            }
            final Double _tmpStandardUnitQty;
            if (_cursor.isNull(_cursorIndexOfStandardUnitQty)) {
              _tmpStandardUnitQty = null;
            } else {
              _tmpStandardUnitQty = _cursor.getDouble(_cursorIndexOfStandardUnitQty);
            }
            final String _tmpStandardUnitType;
            if (_cursor.isNull(_cursorIndexOfStandardUnitType)) {
              _tmpStandardUnitType = null;
            } else {
              _tmpStandardUnitType = _cursor.getString(_cursorIndexOfStandardUnitType);
            }
            final Double _tmpBasePrice;
            if (_cursor.isNull(_cursorIndexOfBasePrice)) {
              _tmpBasePrice = null;
            } else {
              _tmpBasePrice = _cursor.getDouble(_cursorIndexOfBasePrice);
            }
            final int _tmpSortOrder;
            _tmpSortOrder = _cursor.getInt(_cursorIndexOfSortOrder);
            final String _tmpCreatedDate;
            if (_cursor.isNull(_cursorIndexOfCreatedDate)) {
              _tmpCreatedDate = null;
            } else {
              _tmpCreatedDate = _cursor.getString(_cursorIndexOfCreatedDate);
            }
            final String _tmpUpdatedDate;
            if (_cursor.isNull(_cursorIndexOfUpdatedDate)) {
              _tmpUpdatedDate = null;
            } else {
              _tmpUpdatedDate = _cursor.getString(_cursorIndexOfUpdatedDate);
            }
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            final long _tmpUpdatedAt;
            _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
            final String _tmpSyncExtrasJson;
            if (_cursor.isNull(_cursorIndexOfSyncExtrasJson)) {
              _tmpSyncExtrasJson = null;
            } else {
              _tmpSyncExtrasJson = _cursor.getString(_cursorIndexOfSyncExtrasJson);
            }
            _item = new Product(_tmpId,_tmpName,_tmpLongName,_tmpOtherLanguageName,_tmpDescription,_tmpBarcode,_tmpImageUrl,_tmpColor,_tmpIsOpenItem,_tmpIsConfiguratorModifier,_tmpIsActive,_tmpDepartmentId,_tmpProductGroupId,_tmpProductConfiguratorId,_tmpSortingId,_tmpLogicalPrinterId,_tmpStandardUnitName,_tmpStandardUnitQty,_tmpStandardUnitType,_tmpBasePrice,_tmpSortOrder,_tmpCreatedDate,_tmpUpdatedDate,_tmpCreatedAt,_tmpUpdatedAt,_tmpSyncExtrasJson);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          // Both cursor and statement are freed after the single run.
          _statement.release();
        }
      }
    }, $completion);
  }

  // Products of the master group, its child groups and their children.
  @Override
  public Flow<List<Product>> getByMasterProductGroupFlow(final String masterId) {
    // With groups A, B (parent A), C (parent B) and D (parent C): masterId A matches A directly, B
    // through parentId = A and C through parentId IN the children of A; D sits three levels down
    // and is not reached. masterId B covers B, C and D.
    final String _sql = "SELECT * FROM products WHERE (productGroupId = ? OR productGroupId IN (SELECT id FROM product_groups WHERE parentId = ? OR parentId IN (SELECT id FROM product_groups WHERE parentId = ?))) AND isActive = 1 ORDER BY name ASC";
    // Three placeholders, all bound to masterId, one for each level: the group itself, its
    // children, and its grandchildren.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    _statement.bindString(_argIndex, masterId);
    _argIndex++;
    _statement.bindString(_argIndex, masterId);
    _argIndex++;
    _statement.bindString(_argIndex, masterId);
    _argIndex++;
    // product_groups is watched as well, since moving a group into or out of the two levels below
    // masterId changes the result without touching products.
    return CoroutinesRoom.createFlow(__db, false, new String[] {"products", "product_groups"}, new Callable<List<Product>>() {
      @Override
      @NonNull
      public List<Product> call() throws Exception {
        // Each rerun evaluates the nested subqueries against the group tree as it is at that
        // moment.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfLongName = CursorUtil.getColumnIndexOrThrow(_cursor, "longName");
          final int _cursorIndexOfOtherLanguageName = CursorUtil.getColumnIndexOrThrow(_cursor, "otherLanguageName");
          final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
          final int _cursorIndexOfBarcode = CursorUtil.getColumnIndexOrThrow(_cursor, "barcode");
          final int _cursorIndexOfImageUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "imageUrl");
          final int _cursorIndexOfColor = CursorUtil.getColumnIndexOrThrow(_cursor, "color");
          final int _cursorIndexOfIsOpenItem = CursorUtil.getColumnIndexOrThrow(_cursor, "isOpenItem");
          final int _cursorIndexOfIsConfiguratorModifier = CursorUtil.getColumnIndexOrThrow(_cursor, "isConfiguratorModifier");
          final int _cursorIndexOfIsActive = CursorUtil.getColumnIndexOrThrow(_cursor, "isActive");
          final int _cursorIndexOfDepartmentId = CursorUtil.getColumnIndexOrThrow(_cursor, "departmentId");
          final int _cursorIndexOfProductGroupId = CursorUtil.getColumnIndexOrThrow(_cursor, "productGroupId");
          final int _cursorIndexOfProductConfiguratorId = CursorUtil.getColumnIndexOrThrow(_cursor, "productConfiguratorId");
          final int _cursorIndexOfSortingId = CursorUtil.getColumnIndexOrThrow(_cursor, "sortingId");
          final int _cursorIndexOfLogicalPrinterId = CursorUtil.getColumnIndexOrThrow(_cursor, "logicalPrinterId");
          final int _cursorIndexOfStandardUnitName = CursorUtil.getColumnIndexOrThrow(_cursor, "standardUnitName");
          final int _cursorIndexOfStandardUnitQty = CursorUtil.getColumnIndexOrThrow(_cursor, "standardUnitQty");
          final int _cursorIndexOfStandardUnitType = CursorUtil.getColumnIndexOrThrow(_cursor, "standardUnitType");
          final int _cursorIndexOfBasePrice = CursorUtil.getColumnIndexOrThrow(_cursor, "basePrice");
          final int _cursorIndexOfSortOrder = CursorUtil.getColumnIndexOrThrow(_cursor, "sortOrder");
          final int _cursorIndexOfCreatedDate = CursorUtil.getColumnIndexOrThrow(_cursor, "createdDate");
          final int _cursorIndexOfUpdatedDate = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedDate");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAt");
          final int _cursorIndexOfSyncExtrasJson = CursorUtil.getColumnIndexOrThrow(_cursor, "syncExtrasJson");
          final List<Product> _result = new ArrayList<Product>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final Product _item;
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfName);
            final String _tmpLongName;
            if (_cursor.isNull(_cursorIndexOfLongName)) {
              _tmpLongName = null;
            } else {
              _tmpLongName = _cursor.getString(_cursorIndexOfLongName);
            }
            final String _tmpOtherLanguageName;
            if (_cursor.isNull(_cursorIndexOfOtherLanguageName)) {
              _tmpOtherLanguageName = null;
            } else {
              _tmpOtherLanguageName = _cursor.getString(_cursorIndexOfOtherLanguageName);
            }
            final String _tmpDescription;
            if (_cursor.isNull(_cursorIndexOfDescription)) {
              _tmpDescription = null;
            } else {
              _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
            }
            final String _tmpBarcode;
            if (_cursor.isNull(_cursorIndexOfBarcode)) {
              _tmpBarcode = null;
            } else {
              _tmpBarcode = _cursor.getString(_cursorIndexOfBarcode);
            }
            final String _tmpImageUrl;
            if (_cursor.isNull(_cursorIndexOfImageUrl)) {
              _tmpImageUrl = null;
            } else {
              _tmpImageUrl = _cursor.getString(_cursorIndexOfImageUrl);
            }
            final String _tmpColor;
            if (_cursor.isNull(_cursorIndexOfColor)) {
              _tmpColor = null;
            } else {
              _tmpColor = _cursor.getString(_cursorIndexOfColor);
            }
            final boolean _tmpIsOpenItem;
            final int _tmpIsOpenItemInt;
            _tmpIsOpenItemInt = _cursor.getInt(_cursorIndexOfIsOpenItem);
            _tmpIsOpenItem = _tmpIsOpenItemInt != 0;
            final boolean _tmpIsConfiguratorModifier;
            final int _tmpIsConfiguratorModifierInt;
            _tmpIsConfiguratorModifierInt = _cursor.getInt(_cursorIndexOfIsConfiguratorModifier);
            _tmpIsConfiguratorModifier = _tmpIsConfiguratorModifierInt != 0;
            final boolean _tmpIsActive;
            final int _tmpIsActiveInt;
            _tmpIsActiveInt = _cursor.getInt(_cursorIndexOfIsActive);
            _tmpIsActive = _tmpIsActiveInt != 0;
            final String _tmpDepartmentId;
            if (_cursor.isNull(_cursorIndexOfDepartmentId)) {
              _tmpDepartmentId = null;
            } else {
              _tmpDepartmentId = _cursor.getString(_cursorIndexOfDepartmentId);
            }
            final String _tmpProductGroupId;
            if (_cursor.isNull(_cursorIndexOfProductGroupId)) {
              _tmpProductGroupId = null;
            } else {
              // productGroupId in this result is masterId, the id of a child group or the id of a
              // grandchild group.
              _tmpProductGroupId = _cursor.getString(_cursorIndexOfProductGroupId);
            }
            final String _tmpProductConfiguratorId;
            if (_cursor.isNull(_cursorIndexOfProductConfiguratorId)) {
              _tmpProductConfiguratorId = null;
            } else {
              _tmpProductConfiguratorId = _cursor.getString(_cursorIndexOfProductConfiguratorId);
            }
            final String _tmpSortingId;
            if (_cursor.isNull(_cursorIndexOfSortingId)) {
              _tmpSortingId = null;
            } else {
              _tmpSortingId = _cursor.getString(_cursorIndexOfSortingId);
            }
            final String _tmpLogicalPrinterId;
            if (_cursor.isNull(_cursorIndexOfLogicalPrinterId)) {
              _tmpLogicalPrinterId = null;
            } else {
              _tmpLogicalPrinterId = _cursor.getString(_cursorIndexOfLogicalPrinterId);
            }
            final String _tmpStandardUnitName;
            if (_cursor.isNull(_cursorIndexOfStandardUnitName)) {
              _tmpStandardUnitName = null;
            } else {
              _tmpStandardUnitName = _cursor.getString(_cursorIndexOfStandardUnitName);
            }
            final Double _tmpStandardUnitQty;
            if (_cursor.isNull(_cursorIndexOfStandardUnitQty)) {
              _tmpStandardUnitQty = null;
            } else {
              _tmpStandardUnitQty = _cursor.getDouble(_cursorIndexOfStandardUnitQty);
            }
            final String _tmpStandardUnitType;
            if (_cursor.isNull(_cursorIndexOfStandardUnitType)) {
              _tmpStandardUnitType = null;
            } else {
              _tmpStandardUnitType = _cursor.getString(_cursorIndexOfStandardUnitType);
            }
            final Double _tmpBasePrice;
            if (_cursor.isNull(_cursorIndexOfBasePrice)) {
              _tmpBasePrice = null;
            } else {
              _tmpBasePrice = _cursor.getDouble(_cursorIndexOfBasePrice);
            }
            final int _tmpSortOrder;
            _tmpSortOrder = _cursor.getInt(_cursorIndexOfSortOrder);
            final String _tmpCreatedDate;
            if (_cursor.isNull(_cursorIndexOfCreatedDate)) {
              _tmpCreatedDate = null;
            } else {
              _tmpCreatedDate = _cursor.getString(_cursorIndexOfCreatedDate);
            }
            final String _tmpUpdatedDate;
            if (_cursor.isNull(_cursorIndexOfUpdatedDate)) {
              _tmpUpdatedDate = null;
            } else {
              _tmpUpdatedDate = _cursor.getString(_cursorIndexOfUpdatedDate);
            }
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            final long _tmpUpdatedAt;
            _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
            final String _tmpSyncExtrasJson;
            if (_cursor.isNull(_cursorIndexOfSyncExtrasJson)) {
              _tmpSyncExtrasJson = null;
            } else {
              _tmpSyncExtrasJson = _cursor.getString(_cursorIndexOfSyncExtrasJson);
            }
            _item = new Product(_tmpId,_tmpName,_tmpLongName,_tmpOtherLanguageName,_tmpDescription,_tmpBarcode,_tmpImageUrl,_tmpColor,_tmpIsOpenItem,_tmpIsConfiguratorModifier,_tmpIsActive,_tmpDepartmentId,_tmpProductGroupId,_tmpProductConfiguratorId,_tmpSortingId,_tmpLogicalPrinterId,_tmpStandardUnitName,_tmpStandardUnitQty,_tmpStandardUnitType,_tmpBasePrice,_tmpSortOrder,_tmpCreatedDate,_tmpUpdatedDate,_tmpCreatedAt,_tmpUpdatedAt,_tmpSyncExtrasJson);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // Released with the Callable, as in the other Flow reads; the statement keeps its three
        // bindings until then.
        _statement.release();
      }
    });
  }

  // Single-shot form of getByMasterProductGroupFlow; it reads the current group tree once and does
  // not follow later changes.
  @Override
  public Object getByMasterProductGroup(final String masterId, 
      final Continuation<? super List<Product>> $completion) {
    final String _sql = "SELECT * FROM products WHERE (productGroupId = ? OR productGroupId IN (SELECT id FROM product_groups WHERE parentId = ? OR parentId IN (SELECT id FROM product_groups WHERE parentId = ?))) AND isActive = 1 ORDER BY name ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    // All three placeholders get the same masterId, one per level of the nested filter.
    _statement.bindString(_argIndex, masterId);
    _argIndex++;
    _statement.bindString(_argIndex, masterId);
    _argIndex++;
    _statement.bindString(_argIndex, masterId);
    _argIndex++;
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<Product>>() {
      @Override
      @NonNull
      public List<Product> call() throws Exception {
        // Runs once with the three bindings; the mapping is the same as in every other list read.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfLongName = CursorUtil.getColumnIndexOrThrow(_cursor, "longName");
          final int _cursorIndexOfOtherLanguageName = CursorUtil.getColumnIndexOrThrow(_cursor, "otherLanguageName");
          final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
          final int _cursorIndexOfBarcode = CursorUtil.getColumnIndexOrThrow(_cursor, "barcode");
          final int _cursorIndexOfImageUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "imageUrl");
          final int _cursorIndexOfColor = CursorUtil.getColumnIndexOrThrow(_cursor, "color");
          final int _cursorIndexOfIsOpenItem = CursorUtil.getColumnIndexOrThrow(_cursor, "isOpenItem");
          final int _cursorIndexOfIsConfiguratorModifier = CursorUtil.getColumnIndexOrThrow(_cursor, "isConfiguratorModifier");
          final int _cursorIndexOfIsActive = CursorUtil.getColumnIndexOrThrow(_cursor, "isActive");
          final int _cursorIndexOfDepartmentId = CursorUtil.getColumnIndexOrThrow(_cursor, "departmentId");
          final int _cursorIndexOfProductGroupId = CursorUtil.getColumnIndexOrThrow(_cursor, "productGroupId");
          final int _cursorIndexOfProductConfiguratorId = CursorUtil.getColumnIndexOrThrow(_cursor, "productConfiguratorId");
          final int _cursorIndexOfSortingId = CursorUtil.getColumnIndexOrThrow(_cursor, "sortingId");
          final int _cursorIndexOfLogicalPrinterId = CursorUtil.getColumnIndexOrThrow(_cursor, "logicalPrinterId");
          final int _cursorIndexOfStandardUnitName = CursorUtil.getColumnIndexOrThrow(_cursor, "standardUnitName");
          final int _cursorIndexOfStandardUnitQty = CursorUtil.getColumnIndexOrThrow(_cursor, "standardUnitQty");
          final int _cursorIndexOfStandardUnitType = CursorUtil.getColumnIndexOrThrow(_cursor, "standardUnitType");
          final int _cursorIndexOfBasePrice = CursorUtil.getColumnIndexOrThrow(_cursor, "basePrice");
          final int _cursorIndexOfSortOrder = CursorUtil.getColumnIndexOrThrow(_cursor, "sortOrder");
          final int _cursorIndexOfCreatedDate = CursorUtil.getColumnIndexOrThrow(_cursor, "createdDate");
          final int _cursorIndexOfUpdatedDate = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedDate");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAt");
          final int _cursorIndexOfSyncExtrasJson = CursorUtil.getColumnIndexOrThrow(_cursor, "syncExtrasJson");
          final List<Product> _result = new ArrayList<Product>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final Product _item;
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfName);
            final String _tmpLongName;
            if (_cursor.isNull(_cursorIndexOfLongName)) {
              _tmpLongName = null;
            } else {
              _tmpLongName = _cursor.getString(_cursorIndexOfLongName);
            }
            final String _tmpOtherLanguageName;
            if (_cursor.isNull(_cursorIndexOfOtherLanguageName)) {
              _tmpOtherLanguageName = null;
            } else {
              _tmpOtherLanguageName = _cursor.getString(_cursorIndexOfOtherLanguageName);
            }
            final String _tmpDescription;
            if (_cursor.isNull(_cursorIndexOfDescription)) {
              _tmpDescription = null;
            } else {
              _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
            }
            final String _tmpBarcode;
            if (_cursor.isNull(_cursorIndexOfBarcode)) {
              _tmpBarcode = null;
            } else {
              _tmpBarcode = _cursor.getString(_cursorIndexOfBarcode);
            }
            final String _tmpImageUrl;
            if (_cursor.isNull(_cursorIndexOfImageUrl)) {
              _tmpImageUrl = null;
            } else {
              _tmpImageUrl = _cursor.getString(_cursorIndexOfImageUrl);
            }
            final String _tmpColor;
            if (_cursor.isNull(_cursorIndexOfColor)) {
              _tmpColor = null;
            } else {
              _tmpColor = _cursor.getString(_cursorIndexOfColor);
            }
            final boolean _tmpIsOpenItem;
            final int _tmpIsOpenItemInt;
            _tmpIsOpenItemInt = _cursor.getInt(_cursorIndexOfIsOpenItem);
            _tmpIsOpenItem = _tmpIsOpenItemInt != 0;
            final boolean _tmpIsConfiguratorModifier;
            final int _tmpIsConfiguratorModifierInt;
            _tmpIsConfiguratorModifierInt = _cursor.getInt(_cursorIndexOfIsConfiguratorModifier);
            _tmpIsConfiguratorModifier = _tmpIsConfiguratorModifierInt != 0;
            final boolean _tmpIsActive;
            final int _tmpIsActiveInt;
            _tmpIsActiveInt = _cursor.getInt(_cursorIndexOfIsActive);
            _tmpIsActive = _tmpIsActiveInt != 0;
            final String _tmpDepartmentId;
            if (_cursor.isNull(_cursorIndexOfDepartmentId)) {
              _tmpDepartmentId = null;
            } else {
              _tmpDepartmentId = _cursor.getString(_cursorIndexOfDepartmentId);
            }
            final String _tmpProductGroupId;
            if (_cursor.isNull(_cursorIndexOfProductGroupId)) {
              _tmpProductGroupId = null;
            } else {
              _tmpProductGroupId = _cursor.getString(_cursorIndexOfProductGroupId);
            }
            final String _tmpProductConfiguratorId;
            if (_cursor.isNull(_cursorIndexOfProductConfiguratorId)) {
              _tmpProductConfiguratorId = null;
            } else {
              _tmpProductConfiguratorId = _cursor.getString(_cursorIndexOfProductConfiguratorId);
            }
            final String _tmpSortingId;
            if (_cursor.isNull(_cursorIndexOfSortingId)) {
              _tmpSortingId = null;
            } else {
              _tmpSortingId = _cursor.getString(_cursorIndexOfSortingId);
            }
            final String _tmpLogicalPrinterId;
            if (_cursor.isNull(_cursorIndexOfLogicalPrinterId)) {
              _tmpLogicalPrinterId = null;
            } else {
              _tmpLogicalPrinterId = _cursor.getString(_cursorIndexOfLogicalPrinterId);
            }
            final String _tmpStandardUnitName;
            if (_cursor.isNull(_cursorIndexOfStandardUnitName)) {
              _tmpStandardUnitName = null;
            } else {
              _tmpStandardUnitName = _cursor.getString(_cursorIndexOfStandardUnitName);
            }
            final Double _tmpStandardUnitQty;
            if (_cursor.isNull(_cursorIndexOfStandardUnitQty)) {
              _tmpStandardUnitQty = null;
            } else {
              _tmpStandardUnitQty = _cursor.getDouble(_cursorIndexOfStandardUnitQty);
            }
            final String _tmpStandardUnitType;
            if (_cursor.isNull(_cursorIndexOfStandardUnitType)) {
              _tmpStandardUnitType = null;
            } else {
              _tmpStandardUnitType = _cursor.getString(_cursorIndexOfStandardUnitType);
            }
            final Double _tmpBasePrice;
            if (_cursor.isNull(_cursorIndexOfBasePrice)) {
              _tmpBasePrice = null;
            } else {
              _tmpBasePrice = _cursor.getDouble(_cursorIndexOfBasePrice);
            }
            final int _tmpSortOrder;
            _tmpSortOrder = _cursor.getInt(_cursorIndexOfSortOrder);
            final String _tmpCreatedDate;
            if (_cursor.isNull(_cursorIndexOfCreatedDate)) {
              _tmpCreatedDate = null;
            } else {
              _tmpCreatedDate = _cursor.getString(_cursorIndexOfCreatedDate);
            }
            final String _tmpUpdatedDate;
            if (_cursor.isNull(_cursorIndexOfUpdatedDate)) {
              _tmpUpdatedDate = null;
            } else {
              _tmpUpdatedDate = _cursor.getString(_cursorIndexOfUpdatedDate);
            }
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            final long _tmpUpdatedAt;
            _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
            final String _tmpSyncExtrasJson;
            if (_cursor.isNull(_cursorIndexOfSyncExtrasJson)) {
              _tmpSyncExtrasJson = null;
            } else {
              _tmpSyncExtrasJson = _cursor.getString(_cursorIndexOfSyncExtrasJson);
            }
            _item = new Product(_tmpId,_tmpName,_tmpLongName,_tmpOtherLanguageName,_tmpDescription,_tmpBarcode,_tmpImageUrl,_tmpColor,_tmpIsOpenItem,_tmpIsConfiguratorModifier,_tmpIsActive,_tmpDepartmentId,_tmpProductGroupId,_tmpProductConfiguratorId,_tmpSortingId,_tmpLogicalPrinterId,_tmpStandardUnitName,_tmpStandardUnitQty,_tmpStandardUnitType,_tmpBasePrice,_tmpSortOrder,_tmpCreatedDate,_tmpUpdatedDate,_tmpCreatedAt,_tmpUpdatedAt,_tmpSyncExtrasJson);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          // Statement released here, since this query object is never executed again.
          _statement.release();
        }
      }
    }, $completion);
  }

  // A null id matches no row, so the count is 0.
  @Override
  public Object getProductCountByParent(final String parentId, 
      final Continuation<? super Integer> $completion) {
    // The parent scope, counted rather than listed, with no ORDER BY since order does not affect a
    // count. If A holds 2 active products and its child B holds 3 active and 1 inactive, parentId
    // A counts 5.
    final String _sql = "SELECT COUNT(*) FROM products WHERE (productGroupId = ? OR productGroupId IN (SELECT id FROM product_groups WHERE parentId = ?)) AND isActive = 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    // Unlike the list reads, this method binds NULL when the id is missing, and each of the two
    // placeholders gets its own check.
    if (parentId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, parentId);
    }
    _argIndex++;
    // Second placeholder, checked for null on its own so both positions always hold the same
    // value.
    if (parentId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, parentId);
    }
    _argIndex++;
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Integer>() {
      @Override
      @Nullable
      public Integer call() throws Exception {
        // COUNT(*) reads no product columns, so no column indexes need looking up.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Integer _result;
          // COUNT(*) returns one row, so moveToFirst succeeds and column 0 holds the count; the
          // value is boxed because the suspend function's result type is a generic Integer.
          if (_cursor.moveToFirst()) {
            final Integer _tmp;
            if (_cursor.isNull(0)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getInt(0);
            }
            _result = _tmp;
          } else {
            _result = null;
          }
          // Returns the count; with no matching products it is 0.
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Counts active products in the master scope: the group, its children and its grandchildren.
  // With A holding 1 active product, child B 2 and grandchild C 4, masterId A gives 7.
  @Override
  public Object getProductCountByMaster(final String masterId, 
      final Continuation<? super Integer> $completion) {
    final String _sql = "SELECT COUNT(*) FROM products WHERE (productGroupId = ? OR productGroupId IN (SELECT id FROM product_groups WHERE parentId = ? OR parentId IN (SELECT id FROM product_groups WHERE parentId = ?))) AND isActive = 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    // A null masterId puts NULL in all three placeholders, so no level matches and the count comes
    // back as 0.
    if (masterId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, masterId);
    }
    _argIndex++;
    // Second level: the same id, checked for null separately.
    if (masterId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, masterId);
    }
    _argIndex++;
    // Third level: again the same id, so all three positions hold the same value.
    if (masterId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, masterId);
    }
    _argIndex++;
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Integer>() {
      @Override
      @Nullable
      public Integer call() throws Exception {
        // One run; the count reflects the group tree and products as they are right now.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Integer _result;
          if (_cursor.moveToFirst()) {
            final Integer _tmp;
            if (_cursor.isNull(0)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getInt(0);
            }
            _result = _tmp;
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Fetches the products whose ids appear in the list, in one query. No isActive filter and no
  // ORDER BY are applied, so inactive products are included and rows come back in whatever order
  // SQLite produces.
  @Override
  public Object getByIds(final List<String> ids, 
      final Continuation<? super List<Product>> $completion) {
    // The SQL is built per call because the number of placeholders depends on the size of the
    // list.
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT * FROM products WHERE id IN (");
    final int _inputSize = ids.size();
    // One placeholder per id: three ids give SELECT * FROM products WHERE id IN (?,?,?) and an
    // argument count of 3.
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    // The argument count equals the list size; the query has no other placeholders, hence the
    // leading 0.
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    // Ids are bound in list order to indexes 1 through n. A duplicate id takes two placeholders,
    // but IN tests membership, so its row comes back once; ids with no row simply add nothing, so
    // the result can be shorter than the list.
    for (String _item : ids) {
      _statement.bindString(_argIndex, _item);
      _argIndex++;
    }
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<Product>>() {
      @Override
      @NonNull
      public List<Product> call() throws Exception {
        // Same mapping as the other list reads; each matching row yields one Product.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfLongName = CursorUtil.getColumnIndexOrThrow(_cursor, "longName");
          final int _cursorIndexOfOtherLanguageName = CursorUtil.getColumnIndexOrThrow(_cursor, "otherLanguageName");
          final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
          final int _cursorIndexOfBarcode = CursorUtil.getColumnIndexOrThrow(_cursor, "barcode");
          final int _cursorIndexOfImageUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "imageUrl");
          final int _cursorIndexOfColor = CursorUtil.getColumnIndexOrThrow(_cursor, "color");
          final int _cursorIndexOfIsOpenItem = CursorUtil.getColumnIndexOrThrow(_cursor, "isOpenItem");
          final int _cursorIndexOfIsConfiguratorModifier = CursorUtil.getColumnIndexOrThrow(_cursor, "isConfiguratorModifier");
          final int _cursorIndexOfIsActive = CursorUtil.getColumnIndexOrThrow(_cursor, "isActive");
          final int _cursorIndexOfDepartmentId = CursorUtil.getColumnIndexOrThrow(_cursor, "departmentId");
          final int _cursorIndexOfProductGroupId = CursorUtil.getColumnIndexOrThrow(_cursor, "productGroupId");
          final int _cursorIndexOfProductConfiguratorId = CursorUtil.getColumnIndexOrThrow(_cursor, "productConfiguratorId");
          final int _cursorIndexOfSortingId = CursorUtil.getColumnIndexOrThrow(_cursor, "sortingId");
          final int _cursorIndexOfLogicalPrinterId = CursorUtil.getColumnIndexOrThrow(_cursor, "logicalPrinterId");
          final int _cursorIndexOfStandardUnitName = CursorUtil.getColumnIndexOrThrow(_cursor, "standardUnitName");
          final int _cursorIndexOfStandardUnitQty = CursorUtil.getColumnIndexOrThrow(_cursor, "standardUnitQty");
          final int _cursorIndexOfStandardUnitType = CursorUtil.getColumnIndexOrThrow(_cursor, "standardUnitType");
          final int _cursorIndexOfBasePrice = CursorUtil.getColumnIndexOrThrow(_cursor, "basePrice");
          final int _cursorIndexOfSortOrder = CursorUtil.getColumnIndexOrThrow(_cursor, "sortOrder");
          final int _cursorIndexOfCreatedDate = CursorUtil.getColumnIndexOrThrow(_cursor, "createdDate");
          final int _cursorIndexOfUpdatedDate = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedDate");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAt");
          final int _cursorIndexOfSyncExtrasJson = CursorUtil.getColumnIndexOrThrow(_cursor, "syncExtrasJson");
          final List<Product> _result = new ArrayList<Product>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final Product _item;
            final String _tmpId;
            // The id read back is one of the requested ids, so callers can match results to their
            // list by id rather than by position.
            _tmpId = _cursor.getString(_cursorIndexOfId);
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfName);
            final String _tmpLongName;
            if (_cursor.isNull(_cursorIndexOfLongName)) {
              _tmpLongName = null;
            } else {
              _tmpLongName = _cursor.getString(_cursorIndexOfLongName);
            }
            final String _tmpOtherLanguageName;
            if (_cursor.isNull(_cursorIndexOfOtherLanguageName)) {
              _tmpOtherLanguageName = null;
            } else {
              _tmpOtherLanguageName = _cursor.getString(_cursorIndexOfOtherLanguageName);
            }
            final String _tmpDescription;
            if (_cursor.isNull(_cursorIndexOfDescription)) {
              _tmpDescription = null;
            } else {
              _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
            }
            final String _tmpBarcode;
            if (_cursor.isNull(_cursorIndexOfBarcode)) {
              _tmpBarcode = null;
            } else {
              _tmpBarcode = _cursor.getString(_cursorIndexOfBarcode);
            }
            final String _tmpImageUrl;
            if (_cursor.isNull(_cursorIndexOfImageUrl)) {
              _tmpImageUrl = null;
            } else {
              _tmpImageUrl = _cursor.getString(_cursorIndexOfImageUrl);
            }
            final String _tmpColor;
            if (_cursor.isNull(_cursorIndexOfColor)) {
              _tmpColor = null;
            } else {
              _tmpColor = _cursor.getString(_cursorIndexOfColor);
            }
            final boolean _tmpIsOpenItem;
            final int _tmpIsOpenItemInt;
            _tmpIsOpenItemInt = _cursor.getInt(_cursorIndexOfIsOpenItem);
            _tmpIsOpenItem = _tmpIsOpenItemInt != 0;
            final boolean _tmpIsConfiguratorModifier;
            final int _tmpIsConfiguratorModifierInt;
            _tmpIsConfiguratorModifierInt = _cursor.getInt(_cursorIndexOfIsConfiguratorModifier);
            _tmpIsConfiguratorModifier = _tmpIsConfiguratorModifierInt != 0;
            final boolean _tmpIsActive;
            final int _tmpIsActiveInt;
            _tmpIsActiveInt = _cursor.getInt(_cursorIndexOfIsActive);
            _tmpIsActive = _tmpIsActiveInt != 0;
            final String _tmpDepartmentId;
            if (_cursor.isNull(_cursorIndexOfDepartmentId)) {
              _tmpDepartmentId = null;
            } else {
              _tmpDepartmentId = _cursor.getString(_cursorIndexOfDepartmentId);
            }
            final String _tmpProductGroupId;
            if (_cursor.isNull(_cursorIndexOfProductGroupId)) {
              _tmpProductGroupId = null;
            } else {
              _tmpProductGroupId = _cursor.getString(_cursorIndexOfProductGroupId);
            }
            final String _tmpProductConfiguratorId;
            if (_cursor.isNull(_cursorIndexOfProductConfiguratorId)) {
              _tmpProductConfiguratorId = null;
            } else {
              _tmpProductConfiguratorId = _cursor.getString(_cursorIndexOfProductConfiguratorId);
            }
            final String _tmpSortingId;
            if (_cursor.isNull(_cursorIndexOfSortingId)) {
              _tmpSortingId = null;
            } else {
              _tmpSortingId = _cursor.getString(_cursorIndexOfSortingId);
            }
            final String _tmpLogicalPrinterId;
            if (_cursor.isNull(_cursorIndexOfLogicalPrinterId)) {
              _tmpLogicalPrinterId = null;
            } else {
              _tmpLogicalPrinterId = _cursor.getString(_cursorIndexOfLogicalPrinterId);
            }
            final String _tmpStandardUnitName;
            if (_cursor.isNull(_cursorIndexOfStandardUnitName)) {
              _tmpStandardUnitName = null;
            } else {
              _tmpStandardUnitName = _cursor.getString(_cursorIndexOfStandardUnitName);
            }
            final Double _tmpStandardUnitQty;
            if (_cursor.isNull(_cursorIndexOfStandardUnitQty)) {
              _tmpStandardUnitQty = null;
            } else {
              _tmpStandardUnitQty = _cursor.getDouble(_cursorIndexOfStandardUnitQty);
            }
            final String _tmpStandardUnitType;
            if (_cursor.isNull(_cursorIndexOfStandardUnitType)) {
              _tmpStandardUnitType = null;
            } else {
              _tmpStandardUnitType = _cursor.getString(_cursorIndexOfStandardUnitType);
            }
            final Double _tmpBasePrice;
            if (_cursor.isNull(_cursorIndexOfBasePrice)) {
              _tmpBasePrice = null;
            } else {
              _tmpBasePrice = _cursor.getDouble(_cursorIndexOfBasePrice);
            }
            final int _tmpSortOrder;
            _tmpSortOrder = _cursor.getInt(_cursorIndexOfSortOrder);
            final String _tmpCreatedDate;
            if (_cursor.isNull(_cursorIndexOfCreatedDate)) {
              _tmpCreatedDate = null;
            } else {
              _tmpCreatedDate = _cursor.getString(_cursorIndexOfCreatedDate);
            }
            final String _tmpUpdatedDate;
            if (_cursor.isNull(_cursorIndexOfUpdatedDate)) {
              _tmpUpdatedDate = null;
            } else {
              _tmpUpdatedDate = _cursor.getString(_cursorIndexOfUpdatedDate);
            }
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            final long _tmpUpdatedAt;
            _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
            final String _tmpSyncExtrasJson;
            if (_cursor.isNull(_cursorIndexOfSyncExtrasJson)) {
              _tmpSyncExtrasJson = null;
            } else {
              _tmpSyncExtrasJson = _cursor.getString(_cursorIndexOfSyncExtrasJson);
            }
            _item = new Product(_tmpId,_tmpName,_tmpLongName,_tmpOtherLanguageName,_tmpDescription,_tmpBarcode,_tmpImageUrl,_tmpColor,_tmpIsOpenItem,_tmpIsConfiguratorModifier,_tmpIsActive,_tmpDepartmentId,_tmpProductGroupId,_tmpProductConfiguratorId,_tmpSortingId,_tmpLogicalPrinterId,_tmpStandardUnitName,_tmpStandardUnitQty,_tmpStandardUnitType,_tmpBasePrice,_tmpSortOrder,_tmpCreatedDate,_tmpUpdatedDate,_tmpCreatedAt,_tmpUpdatedAt,_tmpSyncExtrasJson);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          // Statement freed after the single run; a later call builds a fresh SQL string and query
          // object.
          _statement.release();
        }
      }
    }, $completion);
  }

  // Counts every products row, active and inactive alike, unlike the other counts here.
  @Override
  public Object getCount(
      final Continuation<? super Integer> $completion) {
    final String _sql = "SELECT COUNT(*) FROM products";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Integer>() {
      @Override
      @Nullable
      public Integer call() throws Exception {
        // One run; the result is a snapshot of the table size at this moment.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Integer _result;
          if (_cursor.moveToFirst()) {
            final Integer _tmp;
            if (_cursor.isNull(0)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getInt(0);
            }
            _result = _tmp;
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Live count of active products; it re-emits whenever products changes, including when a
  // product's isActive flag flips from 1 to 0 or back.
  @Override
  public Flow<Integer> getActiveCountFlow() {
    final String _sql = "SELECT COUNT(*) FROM products WHERE isActive = 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // Observes products only; each emission is the result of one fresh COUNT query.
    return CoroutinesRoom.createFlow(__db, false, new String[] {"products"}, new Callable<Integer>() {
      @Override
      @Nullable
      public Integer call() throws Exception {
        // Reruns the count on every invalidation of products.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Integer _result;
          if (_cursor.moveToFirst()) {
            final Integer _tmp;
            if (_cursor.isNull(0)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getInt(0);
            }
            _result = _tmp;
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // Same finalize-based release as the list Flows, since this count query is rerun on every
        // change.
        _statement.release();
      }
    });
  }

  // Writes the whole list in one transaction: either every product is stored or, if any insert
  // throws, none of them are.
  @Override
  public Object insertAll(final List<Product> products,
      final Continuation<? super Unit> $completion) {
    // true marks this as a transactional write for CoroutinesRoom.execute, which runs the Callable
    // away from the caller's thread and resumes the caller when it finishes.
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // beginTransaction must come before the inserts so that all of them commit together;
        // endTransaction in the finally block commits only if setTransactionSuccessful was reached
        // and otherwise rolls back.
        __db.beginTransaction();
        try {
          // The adapter binds and executes once per product, in list order. Two products that
          // clash on a primary or unique key leave the later one stored, because OR REPLACE lets
          // each insert overwrite the row before it. An empty list inserts nothing and the
          // transaction commits without change.
          __insertionAdapterOfProduct.insert(products);
          // Reached only when every insert succeeded; an exception skips it, so the endTransaction
          // in finally rolls the whole batch back.
          __db.setTransactionSuccessful();
          // Kotlin's Unit is the result because the suspend caller expects no value.
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Single-product write; it still opens its own transaction, so its commit and rollback behave
  // like insertAll's.
  @Override
  public Object insert(final Product product,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          // A row that clashes on a primary or unique key is replaced, as set out at createQuery;
          // inserting the same product twice leaves one row holding the second call's values.
          __insertionAdapterOfProduct.insert(product);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          // Commits if the insert succeeded and rolls back otherwise.
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Empties products in one transaction; product_groups is untouched, so afterwards the
  // group-scoped reads return empty lists and the counts return 0.
  @Override
  public Object deleteAll(final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // The shared statement is taken before the transaction begins and returned after it ends;
        // the outer try/finally releases it even if beginTransaction or the delete throws.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
        try {
          __db.beginTransaction();
          try {
            // executeUpdateDelete returns how many rows were deleted, but the number is not passed
            // back; callers receive Unit.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            // Commits the delete if setTransactionSuccessful ran; otherwise the table keeps its
            // rows.
            __db.endTransaction();
          }
        } finally {
          // Release comes last, after endTransaction, so the statement goes back for reuse only
          // once this delete's transaction is closed.
          __preparedStmtOfDeleteAll.release(_stmt);
        }
      }
    }, $completion);
  }

  // Finds one active product by name, comparing without regard to case and ignoring spaces at
  // either end; the result is null when none matches.
  @Override
  public Object getActiveByNameIgnoreCase(final String name, 
      final Continuation<? super Product> $completion) {
    // Both sides are trimmed and lowercased before comparing: a stored name '  Cola Zero ' matches
    // the argument 'cola zero'. Inner spaces are kept, so a stored 'Cola  Zero' with two spaces
    // does not match. LIMIT 1 without ORDER BY means that when several active products share the
    // normalised name, the query does not define which one is returned.
    final String _sql = "SELECT * FROM products WHERE LOWER(TRIM(name)) = LOWER(TRIM(?)) AND isActive = 1 LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // The name is bound as given; the SQL does the trimming and lowercasing, so callers need not
    // normalise it first.
    _statement.bindString(_argIndex, name);
    _argIndex++;
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Product>() {
      @Override
      @Nullable
      public Product call() throws Exception {
        // One run with the bound name; LIMIT 1 keeps the cursor to at most one row.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfLongName = CursorUtil.getColumnIndexOrThrow(_cursor, "longName");
          final int _cursorIndexOfOtherLanguageName = CursorUtil.getColumnIndexOrThrow(_cursor, "otherLanguageName");
          final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
          final int _cursorIndexOfBarcode = CursorUtil.getColumnIndexOrThrow(_cursor, "barcode");
          final int _cursorIndexOfImageUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "imageUrl");
          final int _cursorIndexOfColor = CursorUtil.getColumnIndexOrThrow(_cursor, "color");
          final int _cursorIndexOfIsOpenItem = CursorUtil.getColumnIndexOrThrow(_cursor, "isOpenItem");
          final int _cursorIndexOfIsConfiguratorModifier = CursorUtil.getColumnIndexOrThrow(_cursor, "isConfiguratorModifier");
          final int _cursorIndexOfIsActive = CursorUtil.getColumnIndexOrThrow(_cursor, "isActive");
          final int _cursorIndexOfDepartmentId = CursorUtil.getColumnIndexOrThrow(_cursor, "departmentId");
          final int _cursorIndexOfProductGroupId = CursorUtil.getColumnIndexOrThrow(_cursor, "productGroupId");
          final int _cursorIndexOfProductConfiguratorId = CursorUtil.getColumnIndexOrThrow(_cursor, "productConfiguratorId");
          final int _cursorIndexOfSortingId = CursorUtil.getColumnIndexOrThrow(_cursor, "sortingId");
          final int _cursorIndexOfLogicalPrinterId = CursorUtil.getColumnIndexOrThrow(_cursor, "logicalPrinterId");
          final int _cursorIndexOfStandardUnitName = CursorUtil.getColumnIndexOrThrow(_cursor, "standardUnitName");
          final int _cursorIndexOfStandardUnitQty = CursorUtil.getColumnIndexOrThrow(_cursor, "standardUnitQty");
          final int _cursorIndexOfStandardUnitType = CursorUtil.getColumnIndexOrThrow(_cursor, "standardUnitType");
          final int _cursorIndexOfBasePrice = CursorUtil.getColumnIndexOrThrow(_cursor, "basePrice");
          final int _cursorIndexOfSortOrder = CursorUtil.getColumnIndexOrThrow(_cursor, "sortOrder");
          final int _cursorIndexOfCreatedDate = CursorUtil.getColumnIndexOrThrow(_cursor, "createdDate");
          final int _cursorIndexOfUpdatedDate = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedDate");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAt");
          final int _cursorIndexOfSyncExtrasJson = CursorUtil.getColumnIndexOrThrow(_cursor, "syncExtrasJson");
          final Product _result;
          // At most one row because of LIMIT 1; no row gives null.
          if (_cursor.moveToFirst()) {
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            final String _tmpName;
            // The returned name is the stored text with its original case and spaces, not the
            // normalised form used for matching.
            _tmpName = _cursor.getString(_cursorIndexOfName);
            final String _tmpLongName;
            if (_cursor.isNull(_cursorIndexOfLongName)) {
              _tmpLongName = null;
            } else {
              _tmpLongName = _cursor.getString(_cursorIndexOfLongName);
            }
            final String _tmpOtherLanguageName;
            if (_cursor.isNull(_cursorIndexOfOtherLanguageName)) {
              _tmpOtherLanguageName = null;
            } else {
              _tmpOtherLanguageName = _cursor.getString(_cursorIndexOfOtherLanguageName);
            }
            final String _tmpDescription;
            if (_cursor.isNull(_cursorIndexOfDescription)) {
              _tmpDescription = null;
            } else {
              _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
            }
            final String _tmpBarcode;
            if (_cursor.isNull(_cursorIndexOfBarcode)) {
              _tmpBarcode = null;
            } else {
              _tmpBarcode = _cursor.getString(_cursorIndexOfBarcode);
            }
            final String _tmpImageUrl;
            if (_cursor.isNull(_cursorIndexOfImageUrl)) {
              _tmpImageUrl = null;
            } else {
              _tmpImageUrl = _cursor.getString(_cursorIndexOfImageUrl);
            }
            final String _tmpColor;
            if (_cursor.isNull(_cursorIndexOfColor)) {
              _tmpColor = null;
            } else {
              _tmpColor = _cursor.getString(_cursorIndexOfColor);
            }
            final boolean _tmpIsOpenItem;
            final int _tmpIsOpenItemInt;
            _tmpIsOpenItemInt = _cursor.getInt(_cursorIndexOfIsOpenItem);
            _tmpIsOpenItem = _tmpIsOpenItemInt != 0;
            final boolean _tmpIsConfiguratorModifier;
            final int _tmpIsConfiguratorModifierInt;
            _tmpIsConfiguratorModifierInt = _cursor.getInt(_cursorIndexOfIsConfiguratorModifier);
            _tmpIsConfiguratorModifier = _tmpIsConfiguratorModifierInt != 0;
            final boolean _tmpIsActive;
            final int _tmpIsActiveInt;
            _tmpIsActiveInt = _cursor.getInt(_cursorIndexOfIsActive);
            _tmpIsActive = _tmpIsActiveInt != 0;
            final String _tmpDepartmentId;
            if (_cursor.isNull(_cursorIndexOfDepartmentId)) {
              _tmpDepartmentId = null;
            } else {
              _tmpDepartmentId = _cursor.getString(_cursorIndexOfDepartmentId);
            }
            final String _tmpProductGroupId;
            if (_cursor.isNull(_cursorIndexOfProductGroupId)) {
              _tmpProductGroupId = null;
            } else {
              _tmpProductGroupId = _cursor.getString(_cursorIndexOfProductGroupId);
            }
            final String _tmpProductConfiguratorId;
            if (_cursor.isNull(_cursorIndexOfProductConfiguratorId)) {
              _tmpProductConfiguratorId = null;
            } else {
              _tmpProductConfiguratorId = _cursor.getString(_cursorIndexOfProductConfiguratorId);
            }
            final String _tmpSortingId;
            if (_cursor.isNull(_cursorIndexOfSortingId)) {
              _tmpSortingId = null;
            } else {
              _tmpSortingId = _cursor.getString(_cursorIndexOfSortingId);
            }
            final String _tmpLogicalPrinterId;
            if (_cursor.isNull(_cursorIndexOfLogicalPrinterId)) {
              _tmpLogicalPrinterId = null;
            } else {
              _tmpLogicalPrinterId = _cursor.getString(_cursorIndexOfLogicalPrinterId);
            }
            final String _tmpStandardUnitName;
            if (_cursor.isNull(_cursorIndexOfStandardUnitName)) {
              _tmpStandardUnitName = null;
            } else {
              _tmpStandardUnitName = _cursor.getString(_cursorIndexOfStandardUnitName);
            }
            final Double _tmpStandardUnitQty;
            if (_cursor.isNull(_cursorIndexOfStandardUnitQty)) {
              _tmpStandardUnitQty = null;
            } else {
              _tmpStandardUnitQty = _cursor.getDouble(_cursorIndexOfStandardUnitQty);
            }
            final String _tmpStandardUnitType;
            if (_cursor.isNull(_cursorIndexOfStandardUnitType)) {
              _tmpStandardUnitType = null;
            } else {
              _tmpStandardUnitType = _cursor.getString(_cursorIndexOfStandardUnitType);
            }
            final Double _tmpBasePrice;
            if (_cursor.isNull(_cursorIndexOfBasePrice)) {
              _tmpBasePrice = null;
            } else {
              _tmpBasePrice = _cursor.getDouble(_cursorIndexOfBasePrice);
            }
            final int _tmpSortOrder;
            _tmpSortOrder = _cursor.getInt(_cursorIndexOfSortOrder);
            final String _tmpCreatedDate;
            if (_cursor.isNull(_cursorIndexOfCreatedDate)) {
              _tmpCreatedDate = null;
            } else {
              _tmpCreatedDate = _cursor.getString(_cursorIndexOfCreatedDate);
            }
            final String _tmpUpdatedDate;
            if (_cursor.isNull(_cursorIndexOfUpdatedDate)) {
              _tmpUpdatedDate = null;
            } else {
              _tmpUpdatedDate = _cursor.getString(_cursorIndexOfUpdatedDate);
            }
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            final long _tmpUpdatedAt;
            _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
            final String _tmpSyncExtrasJson;
            if (_cursor.isNull(_cursorIndexOfSyncExtrasJson)) {
              _tmpSyncExtrasJson = null;
            } else {
              _tmpSyncExtrasJson = _cursor.getString(_cursorIndexOfSyncExtrasJson);
            }
            _result = new Product(_tmpId,_tmpName,_tmpLongName,_tmpOtherLanguageName,_tmpDescription,_tmpBarcode,_tmpImageUrl,_tmpColor,_tmpIsOpenItem,_tmpIsConfiguratorModifier,_tmpIsActive,_tmpDepartmentId,_tmpProductGroupId,_tmpProductConfiguratorId,_tmpSortingId,_tmpLogicalPrinterId,_tmpStandardUnitName,_tmpStandardUnitQty,_tmpStandardUnitType,_tmpBasePrice,_tmpSortOrder,_tmpCreatedDate,_tmpUpdatedDate,_tmpCreatedAt,_tmpUpdatedAt,_tmpSyncExtrasJson);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          // Cursor and statement are freed after the single lookup, whether or not a product was
          // found.
          _statement.release();
        }
      }
    }, $completion);
  }

  // No type converters are needed: every column maps to a type the cursor and statement handle
  // directly, with strings, longs, ints and doubles as they are and booleans stored as integers.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
