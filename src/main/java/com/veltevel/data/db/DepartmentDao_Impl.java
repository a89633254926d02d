/*
 * Reads and writes department rows in SQLite through Room, with three observable queries and one
 * suspending query that map each cursor row into a Department, while insert, insertAll and
 * deleteAll each run a single write transaction. Every query orders rows by sortOrder ascending.
 * The flows re-run whenever Room reports a change to the departments table, so writes made through
 * insert, insertAll or deleteAll reach active collectors without extra calls. The constructor
 * builds the insert adapter and the shared delete statement once, and every method reuses them
 * through the single RoomDatabase held in __db.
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

import com.veltevel.data.entities.Department;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;

/**
 * Room data access for the departments table, ordered by sortOrder.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class DepartmentDao_Impl implements DepartmentDao {
  // Database that every query and transaction here runs against; the adapter and shared statement
  // below are bound to this same instance, so the writes and the flows' change tracking see one
  // database.
  private final RoomDatabase __db;

  // Compiles the INSERT OR REPLACE once and binds a Department on each call, for both single and
  // list inserts.
  private final EntityInsertionAdapter<Department> __insertionAdapterOfDepartment;

  // Holds one compiled DELETE that deleteAll borrows and returns on each call instead of compiling
  // it anew.
  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public DepartmentDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfDepartment = new EntityInsertionAdapter<Department>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // OR REPLACE makes an insert whose key matches an existing row overwrite that row instead
        // of failing, so insert also serves as an update; the columns are listed in the same order
        // as bind indices 1 to 7 below.
        return "INSERT OR REPLACE INTO `departments` (`id`,`name`,`departmentGroupId`,`color`,`sortOrder`,`createdAt`,`updatedAt`) VALUES (?,?,?,?,?,?,?)";
      }

      // Binds by position: index n fills the nth placeholder in the column list above, so
      // reordering one side without the other stores values in the wrong columns.
      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final Department entity) {
        statement.bindString(1, entity.getId());
        statement.bindString(2, entity.getName());
        // departmentGroupId and color may be null and are bound as SQL NULL; a row stored with a
        // NULL group is what getUngroupedFlow selects.
        if (entity.getDepartmentGroupId() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getDepartmentGroupId());
        }
        if (entity.getColor() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getColor());
        }
        // The int sortOrder is widened to long for binding; createdAt and updatedAt are stored
        // exactly as given, with no conversion.
        statement.bindLong(5, entity.getSortOrder());
        statement.bindLong(6, entity.getCreatedAt());
        statement.bindLong(7, entity.getUpdatedAt());
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM departments";
        return _query;
      }
    };
  }

  // Emits the full list once on collection and again after each committed change to departments;
  // the false argument means the query is not wrapped in a transaction.
  @Override
  public Flow<List<Department>> getAllFlow() {
    final String _sql = "SELECT * FROM departments ORDER BY sortOrder ASC";
    // Acquired once per flow and reused on every re-run, so it is released in finalize rather than
    // after the first read.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return CoroutinesRoom.createFlow(__db, false, new String[] {"departments"}, new Callable<List<Department>>() {
      @Override
      @NonNull
      public List<Department> call() throws Exception {
        // Runs on each emission; the try/finally closes the cursor even if mapping throws, while
        // the statement stays open for later runs.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Column positions are looked up by name on each run, so SELECT * maps correctly
          // whatever the table's column order is, and a missing column throws instead of reading
          // the wrong one.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfDepartmentGroupId = CursorUtil.getColumnIndexOrThrow(_cursor, "departmentGroupId");
          final int _cursorIndexOfColor = CursorUtil.getColumnIndexOrThrow(_cursor, "color");
          final int _cursorIndexOfSortOrder = CursorUtil.getColumnIndexOrThrow(_cursor, "sortOrder");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAt");
          // Capacity is set to the row count so the list does not grow while it fills; an empty
          // table yields an empty list, not null.
          final List<Department> _result = new ArrayList<Department>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final Department _item;
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfName);
            final String _tmpDepartmentGroupId;
            // Only departmentGroupId and color are checked with isNull, matching the two fields
            // the insert binder may write as NULL.
            if (_cursor.isNull(_cursorIndexOfDepartmentGroupId)) {
              _tmpDepartmentGroupId = null;
            } else {
              _tmpDepartmentGroupId = _cursor.getString(_cursorIndexOfDepartmentGroupId);
            }
            final String _tmpColor;
            if (_cursor.isNull(_cursorIndexOfColor)) {
              _tmpColor = null;
            } else {
              _tmpColor = _cursor.getString(_cursorIndexOfColor);
            }
            final int _tmpSortOrder;
            // sortOrder is read back as int and the timestamps as long, matching the types the
            // Department constructor takes.
            _tmpSortOrder = _cursor.getInt(_cursorIndexOfSortOrder);
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            final long _tmpUpdatedAt;
            _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
            // Arguments follow the entity constructor's parameter order, not the cursor's column
            // order.
            _item = new Department(_tmpId,_tmpName,_tmpDepartmentGroupId,_tmpColor,_tmpSortOrder,_tmpCreatedAt,_tmpUpdatedAt);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // Runs when this callable is garbage-collected, which can only happen once the flow holding
      // it is unreachable; releasing the pooled query any earlier would leave later re-runs
      // without a statement.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // Same mapping as getAllFlow, limited to one group. Because `= ?` never matches NULL in SQL,
  // departments with no group never appear here; getUngroupedFlow returns those.
  @Override
  public Flow<List<Department>> getByGroupFlow(final String groupId) {
    final String _sql = "SELECT * FROM departments WHERE departmentGroupId = ? ORDER BY sortOrder ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // The group id is bound once, when the flow is built, and every re-run reuses it, so watching
    // a different group needs a new call.
    _statement.bindString(_argIndex, groupId);
    _argIndex++;
    // Only departments is named in the table list, so a change to group rows alone does not make
    // this flow re-run.
    return CoroutinesRoom.createFlow(__db, false, new String[] {"departments"}, new Callable<List<Department>>() {
      @Override
      @NonNull
      public List<Department> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfDepartmentGroupId = CursorUtil.getColumnIndexOrThrow(_cursor, "departmentGroupId");
          final int _cursorIndexOfColor = CursorUtil.getColumnIndexOrThrow(_cursor, "color");
          final int _cursorIndexOfSortOrder = CursorUtil.getColumnIndexOrThrow(_cursor, "sortOrder");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAt");
          final List<Department> _result = new ArrayList<Department>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final Department _item;
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfName);
            final String _tmpDepartmentGroupId;
            if (_cursor.isNull(_cursorIndexOfDepartmentGroupId)) {
              _tmpDepartmentGroupId = null;
            } else {
              _tmpDepartmentGroupId = _cursor.getString(_cursorIndexOfDepartmentGroupId);
            }
            final String _tmpColor;
            if (_cursor.isNull(_cursorIndexOfColor)) {
              _tmpColor = null;
            } else {
              _tmpColor = _cursor.getString(_cursorIndexOfColor);
            }
            final int _tmpSortOrder;
            _tmpSortOrder = _cursor.getInt(_cursorIndexOfSortOrder);
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            final long _tmpUpdatedAt;
            _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
            _item = new Department(_tmpId,_tmpName,_tmpDepartmentGroupId,_tmpColor,_tmpSortOrder,_tmpCreatedAt,_tmpUpdatedAt);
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

  // IS NULL is the test that matches rows whose group is unset, covering exactly the rows that
  // getByGroupFlow cannot return for any id.
  @Override
  public Flow<List<Department>> getUngroupedFlow() {
    final String _sql = "SELECT * FROM departments WHERE departmentGroupId IS NULL ORDER BY sortOrder ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return CoroutinesRoom.createFlow(__db, false, new String[] {"departments"}, new Callable<List<Department>>() {
      @Override
      @NonNull
      public List<Department> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfDepartmentGroupId = CursorUtil.getColumnIndexOrThrow(_cursor, "departmentGroupId");
          final int _cursorIndexOfColor = CursorUtil.getColumnIndexOrThrow(_cursor, "color");
          final int _cursorIndexOfSortOrder = CursorUtil.getColumnIndexOrThrow(_cursor, "sortOrder");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAt");
          final List<Department> _result = new ArrayList<Department>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final Department _item;
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfName);
            final String _tmpDepartmentGroupId;
            if (_cursor.isNull(_cursorIndexOfDepartmentGroupId)) {
              _tmpDepartmentGroupId = null;
            } else {
              _tmpDepartmentGroupId = _cursor.getString(_cursorIndexOfDepartmentGroupId);
            }
            final String _tmpColor;
            if (_cursor.isNull(_cursorIndexOfColor)) {
              _tmpColor = null;
            } else {
              _tmpColor = _cursor.getString(_cursorIndexOfColor);
            }
            final int _tmpSortOrder;
            _tmpSortOrder = _cursor.getInt(_cursorIndexOfSortOrder);
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            final long _tmpUpdatedAt;
            _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
            _item = new Department(_tmpId,_tmpName,_tmpDepartmentGroupId,_tmpColor,_tmpSortOrder,_tmpCreatedAt,_tmpUpdatedAt);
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

  // One-shot read with the same query and order as getAllFlow, for callers that need a snapshot
  // without updates; it suspends until the rows are read.
  @Override
  public Object getAll(
      final Continuation<? super List<Department>> $completion) {
    final String _sql = "SELECT * FROM departments ORDER BY sortOrder ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // Created for this single call; CoroutinesRoom.execute cancels it if the calling coroutine is
    // cancelled.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<Department>>() {
      @Override
      @NonNull
      public List<Department> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfDepartmentGroupId = CursorUtil.getColumnIndexOrThrow(_cursor, "departmentGroupId");
          final int _cursorIndexOfColor = CursorUtil.getColumnIndexOrThrow(_cursor, "color");
          final int _cursorIndexOfSortOrder = CursorUtil.getColumnIndexOrThrow(_cursor, "sortOrder");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAt");
          final List<Department> _result = new ArrayList<Department>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final Department _item;
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfName);
            final String _tmpDepartmentGroupId;
            if (_cursor.isNull(_cursorIndexOfDepartmentGroupId)) {
              _tmpDepartmentGroupId = null;
            } else {
              _tmpDepartmentGroupId = _cursor.getString(_cursorIndexOfDepartmentGroupId);
            }
            final String _tmpColor;
            if (_cursor.isNull(_cursorIndexOfColor)) {
              _tmpColor = null;
            } else {
              _tmpColor = _cursor.getString(_cursorIndexOfColor);
            }
            final int _tmpSortOrder;
            _tmpSortOrder = _cursor.getInt(_cursorIndexOfSortOrder);
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            final long _tmpUpdatedAt;
            _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
            _item = new Department(_tmpId,_tmpName,_tmpDepartmentGroupId,_tmpColor,_tmpSortOrder,_tmpCreatedAt,_tmpUpdatedAt);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          // Unlike in the flows, this statement serves a single run, so it goes back to the pool
          // as soon as the cursor closes.
          _statement.release();
        }
      }
    }, $completion);
  }

  // Writes one department in its own transaction, replacing any existing row with the same key,
  // and suspends until the commit.
  @Override
  public Object insert(final Department department,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          __insertionAdapterOfDepartment.insert(department);
          // Marked successful only after the insert returns; if the insert throws, endTransaction
          // rolls back and the exception reaches the caller.
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Inserts the whole list in one transaction, so either every department is stored or, if any
  // insert throws, none is. An empty list commits nothing and succeeds. If two entries share a
  // key, for example the same id with names a and then b, the row ends up holding b.
  @Override
  public Object insertAll(final List<Department> departments,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          __insertionAdapterOfDepartment.insert(departments);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Empties the departments table with one statement; active flows then emit an empty list.
  @Override
  public Object deleteAll(final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // The shared statement is borrowed before the transaction and handed back in the outer
        // finally, so it returns to its holder whether the delete commits or throws.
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

  // Returns an empty list because no column here needs a type converter; every value is bound and
  // read with the native String, long and int accessors.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
