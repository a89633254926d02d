/*
 * Keeps staff users in the staff_users table, each mapped to a StaffUserEntity with seven columns,
 * one of them an optional venueId. insertAll upserts a batch in one transaction, getAll lists
 * every user sorted by full name regardless of case, getCount returns the number of rows, and
 * deleteAll clears the table. Each DAO method is a suspend function that hands a Callable to
 * CoroutinesRoom.execute; writes run on the transaction path and reads pass a cancellation signal.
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
import androidx.sqlite.db.SupportSQLiteStatement;

import com.veltevel.data.entities.StaffUserEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

/**
 * Room data access for staff_users, listed by name.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class StaffUserDao_Impl implements StaffUserDao {
  private final RoomDatabase __db;

  // Binds one StaffUserEntity per execution of the upsert; insertAll sends the whole list through
  // it.
  private final EntityInsertionAdapter<StaffUserEntity> __insertionAdapterOfStaffUserEntity;

  // A reusable DELETE statement that deleteAll acquires and must release afterwards.
  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public StaffUserDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfStaffUserEntity = new EntityInsertionAdapter<StaffUserEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // INSERT OR REPLACE: a user whose row clashes on a unique key is overwritten with the new
        // values, syncedAt included, instead of causing an error.
        return "INSERT OR REPLACE INTO `staff_users` (`id`,`fullName`,`email`,`role`,`venueId`,`posPin`,`syncedAt`) VALUES (?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final StaffUserEntity entity) {
        statement.bindString(1, entity.getId());
        statement.bindString(2, entity.getFullName());
        statement.bindString(3, entity.getEmail());
        statement.bindString(4, entity.getRole());
        // venueId is optional and is stored as SQL NULL when absent; every other text column is
        // bound as a non-null string.
        if (entity.getVenueId() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.getVenueId());
        }
        statement.bindString(6, entity.getPosPin());
        // syncedAt is a long and is stored as is; this class does not interpret its unit.
        statement.bindLong(7, entity.getSyncedAt());
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM staff_users";
        return _query;
      }
    };
  }

  @Override
  public Object insertAll(final List<StaffUserEntity> users,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          // One transaction makes the batch all-or-nothing; a failing row rolls back every earlier
          // insert made by this call.
          __insertionAdapterOfStaffUserEntity.insert(users);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object getAll(
      final Continuation<? super List<StaffUserEntity>> $completion) {
    // COLLATE NOCASE folds ASCII letter case when sorting, so "alice" comes before "Bob". Default
    // binary order would put "Bob" first, because 'B' is 66 and 'a' is 97.
    final String _sql = "SELECT * FROM staff_users ORDER BY fullName COLLATE NOCASE ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // Lets Room abort the query if the calling coroutine is cancelled.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<StaffUserEntity>>() {
      @Override
      @NonNull
      public List<StaffUserEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Column indexes are looked up by name before the loop, so the mapping does not depend
          // on the column order that SELECT * returns.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfFullName = CursorUtil.getColumnIndexOrThrow(_cursor, "fullName");
          final int _cursorIndexOfEmail = CursorUtil.getColumnIndexOrThrow(_cursor, "email");
          final int _cursorIndexOfRole = CursorUtil.getColumnIndexOrThrow(_cursor, "role");
          final int _cursorIndexOfVenueId = CursorUtil.getColumnIndexOrThrow(_cursor, "venueId");
          final int _cursorIndexOfPosPin = CursorUtil.getColumnIndexOrThrow(_cursor, "posPin");
          final int _cursorIndexOfSyncedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "syncedAt");
          final List<StaffUserEntity> _result = new ArrayList<StaffUserEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final StaffUserEntity _item;
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            final String _tmpFullName;
            _tmpFullName = _cursor.getString(_cursorIndexOfFullName);
            final String _tmpEmail;
            _tmpEmail = _cursor.getString(_cursorIndexOfEmail);
            final String _tmpRole;
            _tmpRole = _cursor.getString(_cursorIndexOfRole);
            final String _tmpVenueId;
            // isNull keeps a missing venue as null in the entity.
            if (_cursor.isNull(_cursorIndexOfVenueId)) {
              _tmpVenueId = null;
            } else {
              _tmpVenueId = _cursor.getString(_cursorIndexOfVenueId);
            }
            final String _tmpPosPin;
            _tmpPosPin = _cursor.getString(_cursorIndexOfPosPin);
            final long _tmpSyncedAt;
            _tmpSyncedAt = _cursor.getLong(_cursorIndexOfSyncedAt);
            // The arguments must follow the StaffUserEntity constructor's parameter order, which
            // matches the insert column order.
            _item = new StaffUserEntity(_tmpId,_tmpFullName,_tmpEmail,_tmpRole,_tmpVenueId,_tmpPosPin,_tmpSyncedAt);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          // The cursor is closed and the pooled query returned even when mapping a row throws.
          _statement.release();
        }
      }
    }, $completion);
  }

  @Override
  public Object getCount(
      final Continuation<? super Integer> $completion) {
    // COUNT(*) returns exactly one row, even on an empty table, so the value read below is the row
    // count, and 0 when no users are stored.
    final String _sql = "SELECT COUNT(*) FROM staff_users";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Integer>() {
      @Override
      @Nullable
      public Integer call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Integer _result;
          // The null result covers a query that returns no row or a NULL value, which the declared
          // result type, a nullable Integer, allows.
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

  @Override
  public Object deleteAll(final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // The statement is acquired before the transaction and released in the outer finally,
        // after endTransaction, so it is returned even if the delete or the commit throws.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
        try {
          __db.beginTransaction();
          try {
            // Removes every staff user; the returned row count is ignored.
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

  // Returns an empty list because every column maps to a String or a long, so no type converters
  // are needed.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
