/*
 * Reads and writes selling_variations rows through a RoomDatabase, mapping each row to and from a
 * SellingVariation with ten columns. insertAll and deleteAll change the table inside a database
 * transaction. getByProduct and getByProductIds read the variations of one product or of several
 * products, sorted by description. The four DAO methods are Kotlin suspend functions called from
 * Java: each hands a Callable to CoroutinesRoom.execute along with the caller's continuation, and
 * returns what that call returns. The insertion adapter and the delete statement are built once in
 * the constructor and shared by every call on this instance.
 */
package com.veltevel.data.db;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.annotation.NonNull;
import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.veltevel.data.entities.SellingVariation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

/**
 * Room data access for selling_variations; description is the variation's name.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class SellingVariationDao_Impl implements SellingVariationDao {
  // Every query, statement and transaction in this class runs against this database, which the
  // constructor supplies.
  private final RoomDatabase __db;

  // Holds the upsert statement and binds one SellingVariation per execution; insertAll passes the
  // whole list through it.
  private final EntityInsertionAdapter<SellingVariation> __insertionAdapterOfSellingVariation;

  // A reusable DELETE statement; deleteAll must acquire it and hand it back with release so that
  // later calls can use it again.
  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public SellingVariationDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfSellingVariation = new EntityInsertionAdapter<SellingVariation>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // INSERT OR REPLACE makes this an upsert. A row that clashes on a unique key, such as the
        // primary key, is deleted and the new row is written in its place, so inserting the same
        // variation again does not fail.
        return "INSERT OR REPLACE INTO `selling_variations` (`id`,`productId`,`description`,`qty`,`unitType`,`taxRate`,`price`,`costPrice`,`sortOrder`,`priceLevelsJson`) VALUES (?,?,?,?,?,?,?,?,?,?)";
      }

      // Placeholders are 1-based and follow the column list above, from id at 1 to priceLevelsJson
      // at 10. Changing one list without the other shifts values into the wrong columns.
      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final SellingVariation entity) {
        statement.bindString(1, entity.getId());
        statement.bindString(2, entity.getProductId());
        statement.bindString(3, entity.getDescription());
        statement.bindDouble(4, entity.getQty());
        statement.bindString(5, entity.getUnitType());
        statement.bindDouble(6, entity.getTaxRate());
        statement.bindDouble(7, entity.getPrice());
        // costPrice is a nullable Double, so a null is stored as SQL NULL instead of being
        // unboxed, which would throw NullPointerException.
        if (entity.getCostPrice() == null) {
          statement.bindNull(8);
        } else {
          statement.bindDouble(8, entity.getCostPrice());
        }
        // sortOrder is an int widened to long for binding; the read paths get it back with getInt.
        statement.bindLong(9, entity.getSortOrder());
        // The optional price-level JSON uses the same null handling; it is stored as text exactly
        // as given and is not parsed here.
        if (entity.getPriceLevelsJson() == null) {
          statement.bindNull(10);
        } else {
          statement.bindString(10, entity.getPriceLevelsJson());
        }
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM selling_variations";
        return _query;
      }
    };
  }

  @Override
  public Object insertAll(final List<SellingVariation> variations,
      final Continuation<? super Unit> $completion) {
    // The true flag runs the callable on Room's transaction path, so this write does not
    // interleave with other transactional work on the same database.
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // One transaction makes the batch all-or-nothing. If any row fails, endTransaction runs
        // without setTransactionSuccessful and every earlier insert from this call is rolled back.
        // An empty list writes nothing and commits an empty transaction.
        __db.beginTransaction();
        try {
          __insertionAdapterOfSellingVariation.insert(variations);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object getByProduct(final String productId, 
      final Continuation<? super List<SellingVariation>> $completion) {
    // Binds one parameter, the product id. Rows come back sorted by description under SQLite's
    // default binary collation, so "Zebra" sorts before "apple".
    final String _sql = "SELECT * FROM selling_variations WHERE productId = ? ORDER BY description ASC";
    // The query object comes from Room's pool; the 1 is the number of bind arguments, and release
    // in the finally block returns the object to the pool.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, productId);
    _argIndex++;
    // Lets Room abort the running SQLite query if the calling coroutine is cancelled.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<SellingVariation>>() {
      @Override
      @NonNull
      public List<SellingVariation> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Column indexes are looked up by name once, before the loop, so the mapping does not
          // depend on the column order that SELECT * returns; a missing column throws
          // IllegalArgumentException.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfProductId = CursorUtil.getColumnIndexOrThrow(_cursor, "productId");
          final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
          final int _cursorIndexOfQty = CursorUtil.getColumnIndexOrThrow(_cursor, "qty");
          final int _cursorIndexOfUnitType = CursorUtil.getColumnIndexOrThrow(_cursor, "unitType");
          final int _cursorIndexOfTaxRate = CursorUtil.getColumnIndexOrThrow(_cursor, "taxRate");
          final int _cursorIndexOfPrice = CursorUtil.getColumnIndexOrThrow(_cursor, "price");
          final int _cursorIndexOfCostPrice = CursorUtil.getColumnIndexOrThrow(_cursor, "costPrice");
          final int _cursorIndexOfSortOrder = CursorUtil.getColumnIndexOrThrow(_cursor, "sortOrder");
          final int _cursorIndexOfPriceLevelsJson = CursorUtil.getColumnIndexOrThrow(_cursor, "priceLevelsJson");
          // getCount sizes the list up front. A product with no variations gives an empty list,
          // not null.
          final List<SellingVariation> _result = new ArrayList<SellingVariation>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final SellingVariation _item;
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            final String _tmpProductId;
            _tmpProductId = _cursor.getString(_cursorIndexOfProductId);
            final String _tmpDescription;
            _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
            final double _tmpQty;
            _tmpQty = _cursor.getDouble(_cursorIndexOfQty);
            final String _tmpUnitType;
            _tmpUnitType = _cursor.getString(_cursorIndexOfUnitType);
            final double _tmpTaxRate;
            _tmpTaxRate = _cursor.getDouble(_cursorIndexOfTaxRate);
            final double _tmpPrice;
            _tmpPrice = _cursor.getDouble(_cursorIndexOfPrice);
            final Double _tmpCostPrice;
            // isNull is checked first because getDouble reads a NULL column as 0.0, which would
            // turn an unknown cost price into a real zero.
            if (_cursor.isNull(_cursorIndexOfCostPrice)) {
              _tmpCostPrice = null;
            } else {
              _tmpCostPrice = _cursor.getDouble(_cursorIndexOfCostPrice);
            }
            final int _tmpSortOrder;
            _tmpSortOrder = _cursor.getInt(_cursorIndexOfSortOrder);
            final String _tmpPriceLevelsJson;
            if (_cursor.isNull(_cursorIndexOfPriceLevelsJson)) {
              _tmpPriceLevelsJson = null;
            } else {
              _tmpPriceLevelsJson = _cursor.getString(_cursorIndexOfPriceLevelsJson);
            }
            // The arguments must follow the SellingVariation constructor's parameter order, which
            // here matches the insert column order.
            _item = new SellingVariation(_tmpId,_tmpProductId,_tmpDescription,_tmpQty,_tmpUnitType,_tmpTaxRate,_tmpPrice,_tmpCostPrice,_tmpSortOrder,_tmpPriceLevelsJson);
            _result.add(_item);
          }
          return _result;
        } finally {
          // The cursor is closed and the pooled query released even when mapping a row throws.
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  @Override
  public Object getByProductIds(final List<String> productIds, 
      final Continuation<? super List<SellingVariation>> $completion) {
    // The SQL is built at run time because the IN list needs one placeholder per id. For example,
    // three ids give "IN (?,?,?)", bound at indexes 1 to 3.
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT * FROM selling_variations WHERE productId IN (");
    // An empty list writes no placeholders and gives "IN ()", which SQLite accepts as matching no
    // row, so the result is an empty list.
    final int _inputSize = productIds.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    // Rows are grouped by productId in ascending id order, whatever order productIds arrived in,
    // and sorted by description within each product.
    _stringBuilder.append(") ORDER BY productId ASC, description ASC");
    final String _sql = _stringBuilder.toString();
    // The argument count equals the list size because the query has no other parameters.
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    // A duplicated id gets its own placeholder but still matches each row only once, because IN
    // tests membership.
    for (String _item : productIds) {
      _statement.bindString(_argIndex, _item);
      _argIndex++;
    }
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<SellingVariation>>() {
      @Override
      @NonNull
      public List<SellingVariation> call() throws Exception {
        // Maps rows the same way getByProduct does; when a column is added, both loops must change
        // together.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfProductId = CursorUtil.getColumnIndexOrThrow(_cursor, "productId");
          final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
          final int _cursorIndexOfQty = CursorUtil.getColumnIndexOrThrow(_cursor, "qty");
          final int _cursorIndexOfUnitType = CursorUtil.getColumnIndexOrThrow(_cursor, "unitType");
          final int _cursorIndexOfTaxRate = CursorUtil.getColumnIndexOrThrow(_cursor, "taxRate");
          final int _cursorIndexOfPrice = CursorUtil.getColumnIndexOrThrow(_cursor, "price");
          final int _cursorIndexOfCostPrice = CursorUtil.getColumnIndexOrThrow(_cursor, "costPrice");
          final int _cursorIndexOfSortOrder = CursorUtil.getColumnIndexOrThrow(_cursor, "sortOrder");
          final int _cursorIndexOfPriceLevelsJson = CursorUtil.getColumnIndexOrThrow(_cursor, "priceLevelsJson");
          final List<SellingVariation> _result = new ArrayList<SellingVariation>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final SellingVariation _item;
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            final String _tmpProductId;
            _tmpProductId = _cursor.getString(_cursorIndexOfProductId);
            final String _tmpDescription;
            _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
            final double _tmpQty;
            _tmpQty = _cursor.getDouble(_cursorIndexOfQty);
            final String _tmpUnitType;
            _tmpUnitType = _cursor.getString(_cursorIndexOfUnitType);
            final double _tmpTaxRate;
            _tmpTaxRate = _cursor.getDouble(_cursorIndexOfTaxRate);
            final double _tmpPrice;
            _tmpPrice = _cursor.getDouble(_cursorIndexOfPrice);
            final Double _tmpCostPrice;
            if (_cursor.isNull(_cursorIndexOfCostPrice)) {
              _tmpCostPrice = null;
            } else {
              _tmpCostPrice = _cursor.getDouble(_cursorIndexOfCostPrice);
            }
            final int _tmpSortOrder;
            _tmpSortOrder = _cursor.getInt(_cursorIndexOfSortOrder);
            final String _tmpPriceLevelsJson;
            if (_cursor.isNull(_cursorIndexOfPriceLevelsJson)) {
              _tmpPriceLevelsJson = null;
            } else {
              _tmpPriceLevelsJson = _cursor.getString(_cursorIndexOfPriceLevelsJson);
            }
            _item = new SellingVariation(_tmpId,_tmpProductId,_tmpDescription,_tmpQty,_tmpUnitType,_tmpTaxRate,_tmpPrice,_tmpCostPrice,_tmpSortOrder,_tmpPriceLevelsJson);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  @Override
  public Object deleteAll(final Continuation<? super Unit> $completion) {
    // Uses the same transactional path as insertAll, so a clear never overlaps a batch insert from
    // this DAO.
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // The shared statement is acquired before the transaction starts and released in the outer
        // finally, after endTransaction, so it is handed back even if the delete or the commit
        // throws.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
        try {
          __db.beginTransaction();
          try {
            // Removes every row in the table; the returned row count is ignored.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfDeleteAll.release(_stmt);
        }
      }
    }, $completion);
  }

  // Returns an empty list because every column maps to a String, a number, or a nullable one of
  // these, so no type converters are needed.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
