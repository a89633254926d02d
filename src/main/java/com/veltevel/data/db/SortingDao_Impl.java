/*
 * Stores and reads sortings rows, each mapped to a Sorting with an id, a name, an int sortOrder
 * and an optional sortingGroupId. The two read methods run the same query with the same mapping:
 * getAllFlow returns a Flow that re-runs the query whenever the sortings table changes, and getAll
 * reads once. insertAll upserts a list in one transaction and deleteAll empties the table; both
 * run through CoroutinesRoom.execute with the transaction flag set.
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

import com.veltevel.data.entities.Sorting;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;

/**
 * Room data access for the sortings table.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class SortingDao_Impl implements SortingDao {
  private final RoomDatabase __db;

  // Binds one Sorting per execution of the upsert below; insertAll sends the whole list through
  // it.
  private final EntityInsertionAdapter<Sorting> __insertionAdapterOfSorting;

  // A reusable DELETE statement; callers must release it after use so the next deleteAll can
  // acquire it.
  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public SortingDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfSorting = new EntityInsertionAdapter<Sorting>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // INSERT OR REPLACE: an incoming row that clashes on a unique key replaces the stored row
        // instead of failing.
        return "INSERT OR REPLACE INTO `sortings` (`id`,`name`,`sortOrder`,`sortingGroupId`) VALUES (?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final Sorting entity) {
        statement.bindString(1, entity.getId());
        statement.bindString(2, entity.getName());
        statement.bindLong(3, entity.getSortOrder());
        // sortingGroupId is optional. A null is stored as SQL NULL, and the read paths turn it
        // back into null.
        if (entity.getSortingGroupId() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getSortingGroupId());
        }
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM sortings";
        return _query;
      }
    };
  }

  @Override
  public Flow<List<Sorting>> getAllFlow() {
    // Sorted by ascending sortOrder; rows with equal sortOrder come back in no guaranteed order.
    final String _sql = "SELECT * FROM sortings ORDER BY sortOrder ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // The table array tells Room which invalidations re-run the callable. A write to sortings
    // through this database makes the Flow emit a freshly read list, while writes to other tables
    // do not.
    return CoroutinesRoom.createFlow(__db, false, new String[] {"sortings"}, new Callable<List<Sorting>>() {
      @Override
      @NonNull
      public List<Sorting> call() throws Exception {
        // This runs once per emission, so the same statement is queried again after every change
        // to the table.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfSortOrder = CursorUtil.getColumnIndexOrThrow(_cursor, "sortOrder");
          final int _cursorIndexOfSortingGroupId = CursorUtil.getColumnIndexOrThrow(_cursor, "sortingGroupId");
          final List<Sorting> _result = new ArrayList<Sorting>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final Sorting _item;
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfName);
            final int _tmpSortOrder;
            _tmpSortOrder = _cursor.getInt(_cursorIndexOfSortOrder);
            final String _tmpSortingGroupId;
            if (_cursor.isNull(_cursorIndexOfSortingGroupId)) {
              _tmpSortingGroupId = null;
            } else {
              _tmpSortingGroupId = _cursor.getString(_cursorIndexOfSortingGroupId);
            }
            _item = new Sorting(_tmpId,_tmpName,_tmpSortOrder,_tmpSortingGroupId);
            _result.add(_item);
          }
          return _result;
        } finally {
          // Only the cursor is closed here; the statement must stay usable for later emissions.
          _cursor.close();
        }
      }

      // The statement is released only when this callable is garbage collected, because the Flow
      // can re-run the query at any point until then.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public Object getAll(
      final Continuation<? super List<Sorting>> $completion) {
    final String _sql = "SELECT * FROM sortings ORDER BY sortOrder ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // Lets Room abort the query if the calling coroutine is cancelled.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<Sorting>>() {
      @Override
      @NonNull
      public List<Sorting> call() throws Exception {
        // The mapping is the same as in getAllFlow, but here the statement is released together
        // with the cursor because the query runs only once.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfSortOrder = CursorUtil.getColumnIndexOrThrow(_cursor, "sortOrder");
          final int _cursorIndexOfSortingGroupId = CursorUtil.getColumnIndexOrThrow(_cursor, "sortingGroupId");
          final List<Sorting> _result = new ArrayList<Sorting>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final Sorting _item;
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfName);
            final int _tmpSortOrder;
            _tmpSortOrder = _cursor.getInt(_cursorIndexOfSortOrder);
            final String _tmpSortingGroupId;
            if (_cursor.isNull(_cursorIndexOfSortingGroupId)) {
              _tmpSortingGroupId = null;
            } else {
              _tmpSortingGroupId = _cursor.getString(_cursorIndexOfSortingGroupId);
            }
            _item = new Sorting(_tmpId,_tmpName,_tmpSortOrder,_tmpSortingGroupId);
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
  public Object insertAll(final List<Sorting> items,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // The whole list commits together or not at all. If one row fails, endTransaction rolls
        // back every insert made by this call.
        __db.beginTransaction();
        try {
          __insertionAdapterOfSorting.insert(items);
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
        // The statement is acquired before the transaction and released after it ends, even when
        // the delete or commit throws.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
        try {
          __db.beginTransaction();
          try {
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

  // Returns an empty list because every column maps to a String, an int or a nullable String, so
  // no type converters are needed.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
