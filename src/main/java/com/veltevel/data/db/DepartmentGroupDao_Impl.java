/*
 * Stores and observes department groups in SQLite through Room. getAllFlow maps rows into
 * DepartmentGroup objects ordered by sortOrder and re-emits after each change to
 * department_groups, while insertAll and deleteAll each run one write transaction. When an
 * inserted group's key already exists, the stored row is replaced, not rejected. The constructor
 * prepares the insert adapter and the shared delete statement that these writes reuse.
 */
package com.veltevel.data.db;

import android.database.Cursor;

import androidx.annotation.NonNull;
import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.veltevel.data.entities.DepartmentGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;

/**
 * Room data access for the department_groups table.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class DepartmentGroupDao_Impl implements DepartmentGroupDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<DepartmentGroup> __insertionAdapterOfDepartmentGroup;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public DepartmentGroupDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfDepartmentGroup = new EntityInsertionAdapter<DepartmentGroup>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // Four columns, listed in bind order. OR REPLACE overwrites a group whose key already
        // exists, so re-inserting a group with a changed name updates the stored group.
        return "INSERT OR REPLACE INTO `department_groups` (`id`,`name`,`color`,`sortOrder`) VALUES (?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final DepartmentGroup entity) {
        statement.bindString(1, entity.getId());
        statement.bindString(2, entity.getName());
        // color is the only nullable value and is bound as SQL NULL when absent; id and name go
        // straight to bindString.
        if (entity.getColor() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getColor());
        }
        statement.bindLong(4, entity.getSortOrder());
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM department_groups";
        return _query;
      }
    };
  }

  // Emits the ordered groups on collection and after every change to department_groups; department
  // rows are not tracked, so editing departments alone causes no emission.
  @Override
  public Flow<List<DepartmentGroup>> getAllFlow() {
    final String _sql = "SELECT * FROM department_groups ORDER BY sortOrder ASC";
    // Kept for the lifetime of the flow and released in finalize, because each re-run reuses it.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return CoroutinesRoom.createFlow(__db, false, new String[] {"department_groups"}, new Callable<List<DepartmentGroup>>() {
      @Override
      @NonNull
      public List<DepartmentGroup> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfColor = CursorUtil.getColumnIndexOrThrow(_cursor, "color");
          final int _cursorIndexOfSortOrder = CursorUtil.getColumnIndexOrThrow(_cursor, "sortOrder");
          // Sized to the row count; an empty table gives an empty list.
          final List<DepartmentGroup> _result = new ArrayList<DepartmentGroup>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final DepartmentGroup _item;
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfName);
            final String _tmpColor;
            if (_cursor.isNull(_cursorIndexOfColor)) {
              _tmpColor = null;
            } else {
              _tmpColor = _cursor.getString(_cursorIndexOfColor);
            }
            final int _tmpSortOrder;
            _tmpSortOrder = _cursor.getInt(_cursorIndexOfSortOrder);
            _item = new DepartmentGroup(_tmpId,_tmpName,_tmpColor,_tmpSortOrder);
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

  // Writes the whole list in one transaction: an exception on any row rolls back every row of this
  // call, and when the list repeats a key, the later group wins.
  @Override
  public Object insertAll(final List<DepartmentGroup> groups,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          __insertionAdapterOfDepartmentGroup.insert(groups);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Removes every group row in one transaction, after which getAllFlow collectors receive an empty
  // list.
  @Override
  public Object deleteAll(final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // Borrowed before the transaction and released in the outer finally, whatever the outcome.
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

  // No type converters are needed, because every column here is a String or an int.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
