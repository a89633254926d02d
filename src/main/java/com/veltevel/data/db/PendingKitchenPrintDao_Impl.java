/*
 * Holds kitchen print jobs in SQLite and moves them through their status values. insert adds a job
 * and returns its row id, getPending lists the jobs waiting to print oldest first, updateStatus
 * records the outcome of an attempt with an optional sent time, and resetFailedToPending puts
 * every failed job back in the queue. getAllForList returns every job newest first, and
 * getUnprintedCountFlow emits the count of jobs not yet printed, re-emitting after each change to
 * the table. Each write runs in its own transaction, using either the insert adapter or one of the
 * shared statements prepared in the constructor.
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

import com.veltevel.data.entities.PendingKitchenPrint;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;

/**
 * Room data access for pending_kitchen_prints. status: 0 pending, 1 printed, 2 failed.
 * markPrinted and markFailed are the interface's own default methods over updateStatus.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class PendingKitchenPrintDao_Impl implements PendingKitchenPrintDao {
  // Database that runs every statement here; it also drives the change tracking behind
  // getUnprintedCountFlow.
  private final RoomDatabase __db;

  // Binds and inserts a PendingKitchenPrint, and can report the row id it wrote; insert is its
  // only user here.
  private final EntityInsertionAdapter<PendingKitchenPrint> __insertionAdapterOfPendingKitchenPrint;

  // Compiled once with three placeholders, filled in the order status, sentAt, id.
  private final SharedSQLiteStatement __preparedStmtOfUpdateStatus;

  // Parameterless update from status 2 to 0, reused on every resetFailedToPending call.
  private final SharedSQLiteStatement __preparedStmtOfResetFailedToPending;

  // Deletes a single job by id.
  private final SharedSQLiteStatement __preparedStmtOfDelete;

  // Unfiltered delete of every job.
  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public PendingKitchenPrintDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfPendingKitchenPrint = new EntityInsertionAdapter<PendingKitchenPrint>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // nullif(?, 0) lets SQLite assign the id of a new job, whose id is still 0.
        return "INSERT OR REPLACE INTO `pending_kitchen_prints` (`id`,`printerStationId`,`linesJson`,`tableName`,`orderNumber`,`tillName`,`createdAt`,`status`,`sentAt`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final PendingKitchenPrint entity) {
        // A new job carries id 0, which the nullif in the query turns into NULL. Any other id is
        // written as given and, under OR REPLACE, replaces a row whose key it collides with.
        statement.bindLong(1, entity.getId());
        statement.bindString(2, entity.getPrinterStationId());
        statement.bindString(3, entity.getLinesJson());
        // tableName, orderNumber and tillName are each optional and are bound as SQL NULL when
        // absent.
        if (entity.getTableName() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getTableName());
        }
        if (entity.getOrderNumber() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.getOrderNumber());
        }
        if (entity.getTillName() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.getTillName());
        }
        statement.bindLong(7, entity.getCreatedAt());
        statement.bindLong(8, entity.getStatus());
        // sentAt is a nullable Long, so a job not yet sent stores NULL rather than 0.
        if (entity.getSentAt() == null) {
          statement.bindNull(9);
        } else {
          statement.bindLong(9, entity.getSentAt());
        }
      }
    };
    this.__preparedStmtOfUpdateStatus = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "UPDATE pending_kitchen_prints SET status = ?, sentAt = ? WHERE id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfResetFailedToPending = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "UPDATE pending_kitchen_prints SET status = 0 WHERE status = 2";
        return _query;
      }
    };
    this.__preparedStmtOfDelete = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM pending_kitchen_prints WHERE id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM pending_kitchen_prints";
        return _query;
      }
    };
  }

  // Inserts one job in a transaction and returns the row id SQLite used. For a job passed with id
  // 0, that is the newly assigned id, which later updateStatus or delete calls need.
  @Override
  public Object insert(final PendingKitchenPrint job,
      final Continuation<? super Long> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Long>() {
      @Override
      @NonNull
      public Long call() throws Exception {
        __db.beginTransaction();
        try {
          // insertAndReturnId returns the rowid of the row just written, boxed as a Long for the
          // coroutine result.
          final Long _result = __insertionAdapterOfPendingKitchenPrint.insertAndReturnId(job);
          __db.setTransactionSuccessful();
          return _result;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object getPending(
      final Continuation<? super List<PendingKitchenPrint>> $completion) {
    // Selects only status 0 rows, ordered by createdAt ascending so the earliest-created job comes
    // first; failed jobs with status 2 stay out until resetFailedToPending sets them back to 0.
    final String _sql = "SELECT * FROM pending_kitchen_prints WHERE status = 0 ORDER BY createdAt ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<PendingKitchenPrint>>() {
      @Override
      @NonNull
      public List<PendingKitchenPrint> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfPrinterStationId = CursorUtil.getColumnIndexOrThrow(_cursor, "printerStationId");
          final int _cursorIndexOfLinesJson = CursorUtil.getColumnIndexOrThrow(_cursor, "linesJson");
          final int _cursorIndexOfTableName = CursorUtil.getColumnIndexOrThrow(_cursor, "tableName");
          final int _cursorIndexOfOrderNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "orderNumber");
          final int _cursorIndexOfTillName = CursorUtil.getColumnIndexOrThrow(_cursor, "tillName");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfSentAt = CursorUtil.getColumnIndexOrThrow(_cursor, "sentAt");
          final List<PendingKitchenPrint> _result = new ArrayList<PendingKitchenPrint>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final PendingKitchenPrint _item;
            final long _tmpId;
            // id is read as a long, the same type as the rowid that insert returns.
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final String _tmpPrinterStationId;
            _tmpPrinterStationId = _cursor.getString(_cursorIndexOfPrinterStationId);
            final String _tmpLinesJson;
            _tmpLinesJson = _cursor.getString(_cursorIndexOfLinesJson);
            final String _tmpTableName;
            if (_cursor.isNull(_cursorIndexOfTableName)) {
              _tmpTableName = null;
            } else {
              _tmpTableName = _cursor.getString(_cursorIndexOfTableName);
            }
            final String _tmpOrderNumber;
            if (_cursor.isNull(_cursorIndexOfOrderNumber)) {
              _tmpOrderNumber = null;
            } else {
              _tmpOrderNumber = _cursor.getString(_cursorIndexOfOrderNumber);
            }
            final String _tmpTillName;
            if (_cursor.isNull(_cursorIndexOfTillName)) {
              _tmpTillName = null;
            } else {
              _tmpTillName = _cursor.getString(_cursorIndexOfTillName);
            }
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            final int _tmpStatus;
            _tmpStatus = _cursor.getInt(_cursorIndexOfStatus);
            final Long _tmpSentAt;
            // A NULL sentAt comes back as null, not 0, so an unsent job stays distinguishable from
            // one sent at time 0.
            if (_cursor.isNull(_cursorIndexOfSentAt)) {
              _tmpSentAt = null;
            } else {
              _tmpSentAt = _cursor.getLong(_cursorIndexOfSentAt);
            }
            // Arguments follow the entity constructor's order, which is the same as the insert's
            // column order.
            _item = new PendingKitchenPrint(_tmpId,_tmpPrinterStationId,_tmpLinesJson,_tmpTableName,_tmpOrderNumber,_tmpTillName,_tmpCreatedAt,_tmpStatus,_tmpSentAt);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          // Released right after the single read; each call acquires a fresh pooled query.
          _statement.release();
        }
      }
    }, $completion);
  }

  // Sets status and sentAt on one job. Passing a null sentAt writes NULL and clears any earlier
  // time, so updateStatus(7, 2, null) marks job 7 failed with no sent time. An id that matches no
  // row changes nothing and raises no error.
  @Override
  public Object updateStatus(final long id, final int status, final Long sentAt, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateStatus.acquire();
        int _argIndex = 1;
        // Placeholders are filled in query order: status at 1, sentAt at 2 and id at 3.
        _stmt.bindLong(_argIndex, status);
        _argIndex++;
        if (sentAt == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindLong(_argIndex, sentAt);
        }
        _argIndex++;
        _stmt.bindLong(_argIndex, id);
        _argIndex++;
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
          // Returning the statement in the outer finally lets the next caller reuse it, whether or
          // not the update committed.
          __preparedStmtOfUpdateStatus.release(_stmt);
        }
      }
    }, $completion);
  }

  // Moves every failed job (status 2) back to pending with one statement and leaves sentAt as it
  // was; when there are no failed jobs, nothing changes.
  @Override
  public Object resetFailedToPending(final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfResetFailedToPending.acquire();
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
          __preparedStmtOfResetFailedToPending.release(_stmt);
        }
      }
    }, $completion);
  }

  // Removes one job by id; an id with no row deletes nothing.
  @Override
  public Object delete(final long id, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfDelete.acquire();
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, id);
        _argIndex++;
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
          __preparedStmtOfDelete.release(_stmt);
        }
      }
    }, $completion);
  }

  // Returns every job regardless of status, newest createdAt first, the reverse of getPending's
  // order; it is a one-shot read that does not follow later changes.
  @Override
  public Object getAllForList(
      final Continuation<? super List<PendingKitchenPrint>> $completion) {
    final String _sql = "SELECT * FROM pending_kitchen_prints ORDER BY createdAt DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<PendingKitchenPrint>>() {
      @Override
      @NonNull
      public List<PendingKitchenPrint> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfPrinterStationId = CursorUtil.getColumnIndexOrThrow(_cursor, "printerStationId");
          final int _cursorIndexOfLinesJson = CursorUtil.getColumnIndexOrThrow(_cursor, "linesJson");
          final int _cursorIndexOfTableName = CursorUtil.getColumnIndexOrThrow(_cursor, "tableName");
          final int _cursorIndexOfOrderNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "orderNumber");
          final int _cursorIndexOfTillName = CursorUtil.getColumnIndexOrThrow(_cursor, "tillName");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfSentAt = CursorUtil.getColumnIndexOrThrow(_cursor, "sentAt");
          final List<PendingKitchenPrint> _result = new ArrayList<PendingKitchenPrint>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final PendingKitchenPrint _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final String _tmpPrinterStationId;
            _tmpPrinterStationId = _cursor.getString(_cursorIndexOfPrinterStationId);
            final String _tmpLinesJson;
            _tmpLinesJson = _cursor.getString(_cursorIndexOfLinesJson);
            final String _tmpTableName;
            if (_cursor.isNull(_cursorIndexOfTableName)) {
              _tmpTableName = null;
            } else {
              _tmpTableName = _cursor.getString(_cursorIndexOfTableName);
            }
            final String _tmpOrderNumber;
            if (_cursor.isNull(_cursorIndexOfOrderNumber)) {
              _tmpOrderNumber = null;
            } else {
              _tmpOrderNumber = _cursor.getString(_cursorIndexOfOrderNumber);
            }
            final String _tmpTillName;
            if (_cursor.isNull(_cursorIndexOfTillName)) {
              _tmpTillName = null;
            } else {
              _tmpTillName = _cursor.getString(_cursorIndexOfTillName);
            }
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            final int _tmpStatus;
            _tmpStatus = _cursor.getInt(_cursorIndexOfStatus);
            final Long _tmpSentAt;
            if (_cursor.isNull(_cursorIndexOfSentAt)) {
              _tmpSentAt = null;
            } else {
              _tmpSentAt = _cursor.getLong(_cursorIndexOfSentAt);
            }
            _item = new PendingKitchenPrint(_tmpId,_tmpPrinterStationId,_tmpLinesJson,_tmpTableName,_tmpOrderNumber,_tmpTillName,_tmpCreatedAt,_tmpStatus,_tmpSentAt);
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

  // Counts jobs whose status is anything but 1, so pending (0) and failed (2) jobs both count. For
  // example, two pending, one failed and three printed jobs give 3. The count re-emits after each
  // change to the table, including this DAO's own writes.
  @Override
  public Flow<Integer> getUnprintedCountFlow() {
    final String _sql = "SELECT COUNT(*) FROM pending_kitchen_prints WHERE status != 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return CoroutinesRoom.createFlow(__db, false, new String[] {"pending_kitchen_prints"}, new Callable<Integer>() {
      @Override
      @Nullable
      public Integer call() throws Exception {
        // COUNT(*) always yields exactly one row, so an empty table makes the flow emit 0 rather
        // than null.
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
        // Released only when this callable is garbage-collected, because the flow reuses the
        // statement on every re-run.
        _statement.release();
      }
    });
  }

  // Clears the whole queue, printed and unprinted jobs alike; getUnprintedCountFlow then emits 0.
  @Override
  public Object deleteAll(final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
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

  // No converters are needed: the int status and the nullable Long sentAt map directly to SQLite
  // integers.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
