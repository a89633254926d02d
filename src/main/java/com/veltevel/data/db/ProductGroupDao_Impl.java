/*
 * Stores and reads ProductGroup rows in the product_groups table through Room. It offers two live
 * queries, one for groups whose parentId is NULL and one for the children of a given parent, plus
 * a one-shot read of every row, a bulk upsert and a full delete. Every read maps cursor rows into
 * ProductGroup objects the same way, turning SQL NULL into Java null for the optional columns.
 * Writes run inside a transaction on the shared RoomDatabase. The insert adapter and the delete
 * statement are built once in the constructor and reused by later calls.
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
import androidx.sqlite.db.SupportSQLiteStatement;

import com.veltevel.data.entities.ProductGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;

/**
 * Room data access for product_groups. A master group has no parentId.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class ProductGroupDao_Impl implements ProductGroupDao {
  // The database that every query, flow and transaction here runs against; the insert adapter and
  // the delete statement are also bound to it.
  private final RoomDatabase __db;

  // Compiles and binds the upsert statement; only insertAll uses it.
  private final EntityInsertionAdapter<ProductGroup> __insertionAdapterOfProductGroup;

  // Reusable delete statement, acquired and released on each deleteAll call.
  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public ProductGroupDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfProductGroup = new EntityInsertionAdapter<ProductGroup>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // With OR REPLACE, a row that hits a uniqueness conflict replaces the existing row instead
        // of failing. Every column takes the new value, so a null color in the new entity
        // overwrites a stored color.
        return "INSERT OR REPLACE INTO `product_groups` (`id`,`name`,`parentId`,`color`,`sortOrder`,`venueId`,`businessId`,`locationId`) VALUES (?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final ProductGroup entity) {
        // Positions 1 to 8 follow the column list in the INSERT text, so adding or reordering a
        // column means changing both. id and name have no null branch, so callers are expected to
        // supply non-null values.
        statement.bindString(1, entity.getId());
        statement.bindString(2, entity.getName());
        // Each nullable column gets an explicit bindNull, because bindString only takes a value.
        if (entity.getParentId() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getParentId());
        }
        if (entity.getColor() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getColor());
        }
        // The int sortOrder is widened to a long for binding.
        statement.bindLong(5, entity.getSortOrder());
        if (entity.getVenueId() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.getVenueId());
        }
        if (entity.getBusinessId() == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, entity.getBusinessId());
        }
        if (entity.getLocationId() == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, entity.getLocationId());
        }
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM product_groups";
        return _query;
      }
    };
  }

  @Override
  public Flow<List<ProductGroup>> getMastersFlow() {
    // IS NULL is needed here because "parentId = NULL" never matches in SQL, since a comparison
    // with NULL is unknown, not true.
    final String _sql = "SELECT * FROM product_groups WHERE parentId IS NULL ORDER BY sortOrder ASC";
    // The statement stays bound for the life of the flow and is released only in finalize below.
    // The callable re-runs it on every change, so releasing it after the first query would break
    // later emissions.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // Passing product_groups as the observed table makes Room re-run the query and emit a fresh
    // list whenever that table changes. false means the read is not wrapped in a transaction.
    return CoroutinesRoom.createFlow(__db, false, new String[] {"product_groups"}, new Callable<List<ProductGroup>>() {
      @Override
      @NonNull
      public List<ProductGroup> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Column indexes are looked up by name once, before the loop. getColumnIndexOrThrow
          // fails at once if the table lacks one of these columns.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfParentId = CursorUtil.getColumnIndexOrThrow(_cursor, "parentId");
          final int _cursorIndexOfColor = CursorUtil.getColumnIndexOrThrow(_cursor, "color");
          final int _cursorIndexOfSortOrder = CursorUtil.getColumnIndexOrThrow(_cursor, "sortOrder");
          final int _cursorIndexOfVenueId = CursorUtil.getColumnIndexOrThrow(_cursor, "venueId");
          final int _cursorIndexOfBusinessId = CursorUtil.getColumnIndexOrThrow(_cursor, "businessId");
          final int _cursorIndexOfLocationId = CursorUtil.getColumnIndexOrThrow(_cursor, "locationId");
          // The list is presized to the row count; an empty table yields an empty list, never
          // null.
          final List<ProductGroup> _result = new ArrayList<ProductGroup>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final ProductGroup _item;
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfName);
            final String _tmpParentId;
            // isNull is checked first so a SQL NULL becomes Java null rather than whatever
            // getString returns for it.
            if (_cursor.isNull(_cursorIndexOfParentId)) {
              _tmpParentId = null;
            } else {
              _tmpParentId = _cursor.getString(_cursorIndexOfParentId);
            }
            final String _tmpColor;
            if (_cursor.isNull(_cursorIndexOfColor)) {
              _tmpColor = null;
            } else {
              _tmpColor = _cursor.getString(_cursorIndexOfColor);
            }
            final int _tmpSortOrder;
            _tmpSortOrder = _cursor.getInt(_cursorIndexOfSortOrder);
            final String _tmpVenueId;
            if (_cursor.isNull(_cursorIndexOfVenueId)) {
              _tmpVenueId = null;
            } else {
              _tmpVenueId = _cursor.getString(_cursorIndexOfVenueId);
            }
            final String _tmpBusinessId;
            if (_cursor.isNull(_cursorIndexOfBusinessId)) {
              _tmpBusinessId = null;
            } else {
              _tmpBusinessId = _cursor.getString(_cursorIndexOfBusinessId);
            }
            final String _tmpLocationId;
            if (_cursor.isNull(_cursorIndexOfLocationId)) {
              _tmpLocationId = null;
            } else {
              _tmpLocationId = _cursor.getString(_cursorIndexOfLocationId);
            }
            // The constructor's argument order is id, name, parentId, color, sortOrder, venueId,
            // businessId, locationId, and it must stay in step with ProductGroup.
            _item = new ProductGroup(_tmpId,_tmpName,_tmpParentId,_tmpColor,_tmpSortOrder,_tmpVenueId,_tmpBusinessId,_tmpLocationId);
            _result.add(_item);
          }
          return _result;
        } finally {
          // Closing in finally frees the cursor even when mapping a row throws.
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // Returns the statement to Room's pool only when the callable is garbage collected, which
        // happens after the flow is no longer used.
        _statement.release();
      }
    });
  }

  @Override
  public Flow<List<ProductGroup>> getChildrenFlow(final String parentId) {
    // Matches by equality, so only direct children come back; grandchildren are not included.
    final String _sql = "SELECT * FROM product_groups WHERE parentId = ? ORDER BY sortOrder ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // The parent id is bound once, when the flow is built, so every re-run uses the same parent.
    // For example, getChildrenFlow("g1") keeps emitting only rows whose parentId is "g1", sorted
    // by sortOrder; watching another parent needs a new call.
    _statement.bindString(_argIndex, parentId);
    _argIndex++;
    return CoroutinesRoom.createFlow(__db, false, new String[] {"product_groups"}, new Callable<List<ProductGroup>>() {
      @Override
      @NonNull
      public List<ProductGroup> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfParentId = CursorUtil.getColumnIndexOrThrow(_cursor, "parentId");
          final int _cursorIndexOfColor = CursorUtil.getColumnIndexOrThrow(_cursor, "color");
          final int _cursorIndexOfSortOrder = CursorUtil.getColumnIndexOrThrow(_cursor, "sortOrder");
          final int _cursorIndexOfVenueId = CursorUtil.getColumnIndexOrThrow(_cursor, "venueId");
          final int _cursorIndexOfBusinessId = CursorUtil.getColumnIndexOrThrow(_cursor, "businessId");
          final int _cursorIndexOfLocationId = CursorUtil.getColumnIndexOrThrow(_cursor, "locationId");
          final List<ProductGroup> _result = new ArrayList<ProductGroup>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final ProductGroup _item;
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfName);
            final String _tmpParentId;
            if (_cursor.isNull(_cursorIndexOfParentId)) {
              _tmpParentId = null;
            } else {
              _tmpParentId = _cursor.getString(_cursorIndexOfParentId);
            }
            final String _tmpColor;
            if (_cursor.isNull(_cursorIndexOfColor)) {
              _tmpColor = null;
            } else {
              _tmpColor = _cursor.getString(_cursorIndexOfColor);
            }
            final int _tmpSortOrder;
            _tmpSortOrder = _cursor.getInt(_cursorIndexOfSortOrder);
            final String _tmpVenueId;
            if (_cursor.isNull(_cursorIndexOfVenueId)) {
              _tmpVenueId = null;
            } else {
              _tmpVenueId = _cursor.getString(_cursorIndexOfVenueId);
            }
            final String _tmpBusinessId;
            if (_cursor.isNull(_cursorIndexOfBusinessId)) {
              _tmpBusinessId = null;
            } else {
              _tmpBusinessId = _cursor.getString(_cursorIndexOfBusinessId);
            }
            final String _tmpLocationId;
            if (_cursor.isNull(_cursorIndexOfLocationId)) {
              _tmpLocationId = null;
            } else {
              _tmpLocationId = _cursor.getString(_cursorIndexOfLocationId);
            }
            _item = new ProductGroup(_tmpId,_tmpName,_tmpParentId,_tmpColor,_tmpSortOrder,_tmpVenueId,_tmpBusinessId,_tmpLocationId);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public Object getAll(
      final Continuation<? super List<ProductGroup>> $completion) {
    // Masters and children come back in one list ordered only by sortOrder. A child with sortOrder
    // 0 therefore comes before a master with sortOrder 1, so callers must rebuild any hierarchy
    // from parentId.
    final String _sql = "SELECT * FROM product_groups ORDER BY sortOrder ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // The signal lets Room cancel the running query when the calling coroutine is cancelled.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // A one-shot read: it runs the query once and hands the list to the continuation rather than
    // emitting updates.
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<ProductGroup>>() {
      @Override
      @NonNull
      public List<ProductGroup> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfParentId = CursorUtil.getColumnIndexOrThrow(_cursor, "parentId");
          final int _cursorIndexOfColor = CursorUtil.getColumnIndexOrThrow(_cursor, "color");
          final int _cursorIndexOfSortOrder = CursorUtil.getColumnIndexOrThrow(_cursor, "sortOrder");
          final int _cursorIndexOfVenueId = CursorUtil.getColumnIndexOrThrow(_cursor, "venueId");
          final int _cursorIndexOfBusinessId = CursorUtil.getColumnIndexOrThrow(_cursor, "businessId");
          final int _cursorIndexOfLocationId = CursorUtil.getColumnIndexOrThrow(_cursor, "locationId");
          final List<ProductGroup> _result = new ArrayList<ProductGroup>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final ProductGroup _item;
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfName);
            final String _tmpParentId;
            if (_cursor.isNull(_cursorIndexOfParentId)) {
              _tmpParentId = null;
            } else {
              _tmpParentId = _cursor.getString(_cursorIndexOfParentId);
            }
            final String _tmpColor;
            if (_cursor.isNull(_cursorIndexOfColor)) {
              _tmpColor = null;
            } else {
              _tmpColor = _cursor.getString(_cursorIndexOfColor);
            }
            final int _tmpSortOrder;
            _tmpSortOrder = _cursor.getInt(_cursorIndexOfSortOrder);
            final String _tmpVenueId;
            if (_cursor.isNull(_cursorIndexOfVenueId)) {
              _tmpVenueId = null;
            } else {
              _tmpVenueId = _cursor.getString(_cursorIndexOfVenueId);
            }
            final String _tmpBusinessId;
            if (_cursor.isNull(_cursorIndexOfBusinessId)) {
              _tmpBusinessId = null;
            } else {
              _tmpBusinessId = _cursor.getString(_cursorIndexOfBusinessId);
            }
            final String _tmpLocationId;
            if (_cursor.isNull(_cursorIndexOfLocationId)) {
              _tmpLocationId = null;
            } else {
              _tmpLocationId = _cursor.getString(_cursorIndexOfLocationId);
            }
            _item = new ProductGroup(_tmpId,_tmpName,_tmpParentId,_tmpColor,_tmpSortOrder,_tmpVenueId,_tmpBusinessId,_tmpLocationId);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          // Unlike the flows, this read runs only once, so the statement is released right after
          // use.
          _statement.release();
        }
      }
    }, $completion);
  }

  @Override
  public Object insertAll(final List<ProductGroup> groups,
      final Continuation<? super Unit> $completion) {
    // true asks Room to run the callable as a write inside a transaction context.
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // The whole list goes in one transaction. If any row fails, endTransaction runs without
        // setTransactionSuccessful, so the batch rolls back and none of it is kept.
        __db.beginTransaction();
        try {
          // An empty list inserts nothing, and the transaction commits with no change.
          __insertionAdapterOfProductGroup.insert(groups);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object deleteAll(final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // The statement is acquired before the transaction and released in the outer finally, so
        // it goes back to the shared pool even if the delete throws.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
        try {
          __db.beginTransaction();
          try {
            // There is no WHERE clause, so masters and children are all removed together, leaving
            // the table empty.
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

  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    // An empty list, because every column is a plain string or int that needs no type converter.
    return Collections.emptyList();
  }
}
