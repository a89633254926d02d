/*
 * Stores and reads sorting_groups rows, each mapped to a SortingGroup with an id, a name and an
 * int sortOrder. getAllFlow and getAll run the same query ordered by sortOrder: the Flow re-reads
 * the list each time the table changes, and getAll reads it once. insertAll upserts a list in one
 * transaction and deleteAll clears the table, each through CoroutinesRoom.execute with the
 * transaction flag set.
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

import com.veltevel.data.entities.SortingGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;

/**
 * Room data access for the sorting_groups table.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class SortingGroupDao_Impl implements SortingGroupDao {
  private final RoomDatabase __db;

  // Binds one SortingGroup per execution of the upsert; insertAll sends the whole list through it.
  private final EntityInsertionAdapter<SortingGroup> __insertionAdapterOfSortingGroup;

  // A reusable DELETE statement that deleteAll acquires and must release.
  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public SortingGroupDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfSortingGroup = new EntityInsertionAdapter<SortingGroup>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // INSERT OR REPLACE turns a clash on a unique key into a replacement of the stored row
        // instead of an error.
        return "INSERT OR REPLACE INTO `sorting_groups` (`id`,`name`,`sortOrder`) VALUES (?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final SortingGroup entity) {
        // The three placeholders are 1-based and follow the column list: id, name, then sortOrder
        // widened to long.
        statement.bindString(1, entity.getId());
        statement.bindString(2, entity.getName());
        statement.bindLong(3, entity.getSortOrder());
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM sorting_groups";
        return _query;
      }
    };
  }

  @Override
  public Flow<List<SortingGroup>> getAllFlow() {
    // Sorted by ascending sortOrder; ties come back in no guaranteed order.
    final String _sql = "SELECT * FROM sorting_groups ORDER BY sortOrder ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // Only writes to sorting_groups through this database trigger a new emission; changes to other
    // tables leave the Flow silent.
    return CoroutinesRoom.createFlow(__db, false, new String[] {"sorting_groups"}, new Callable<List<SortingGroup>>() {
      @Override
      @NonNull
      public List<SortingGroup> call() throws Exception {
        // Runs again on every emission, reusing the one statement acquired above.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfSortOrder = CursorUtil.getColumnIndexOrThrow(_cursor, "sortOrder");
          final List<SortingGroup> _result = new ArrayList<SortingGroup>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final SortingGroup _item;
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfName);
            final int _tmpSortOrder;
            _tmpSortOrder = _cursor.getInt(_cursorIndexOfSortOrder);
            _item = new SortingGroup(_tmpId,_tmpName,_tmpSortOrder);
            _result.add(_item);
          }
          return _result;
        } finally {
          // Only the cursor is closed, because later emissions still need the statement.
          _cursor.close();
        }
      }

      // The statement is released only when this callable is garbage collected, which happens once
      // the Flow can no longer re-run the query.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public Object getAll(
      final Continuation<? super List<SortingGroup>> $completion) {
    final String _sql = "SELECT * FROM sorting_groups ORDER BY sortOrder ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // Lets Room abort the query if the calling coroutine is cancelled.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<SortingGroup>>() {
      @Override
      @NonNull
      public List<SortingGroup> call() throws Exception {
        // Uses the same mapping as getAllFlow; an empty table gives an empty list, not null.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfSortOrder = CursorUtil.getColumnIndexOrThrow(_cursor, "sortOrder");
          final List<SortingGroup> _result = new ArrayList<SortingGroup>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final SortingGroup _item;
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfName);
            final int _tmpSortOrder;
            _tmpSortOrder = _cursor.getInt(_cursorIndexOfSortOrder);
            _item = new SortingGroup(_tmpId,_tmpName,_tmpSortOrder);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          // Unlike the Flow version, this one-shot read returns the pooled statement right away.
          _statement.release();
        }
      }
    }, $completion);
  }

  @Override
  public Object insertAll(final List<SortingGroup> items,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // One transaction makes the batch all-or-nothing; a failing row rolls back every earlier
        // insert made by this call.
        __db.beginTransaction();
        try {
          __insertionAdapterOfSortingGroup.insert(items);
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
        // Acquired before the transaction and released in the outer finally, so the statement is
        // returned even if the delete or the commit throws.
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

  // Returns an empty list because every column maps to a String or an int, so no type converters
  // are needed.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
