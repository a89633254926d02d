/*
 * Stores and reads pending online orders in the pending_online_orders table through Room, exposing
 * each write as a suspending call that finishes through a Continuation and runs in its own
 * transaction. Inserts go through one insertion adapter that binds all ten columns. markPaid,
 * setKitchenQueued and updatePayloadMeta each reuse a shared prepared UPDATE keyed by orderId,
 * acquired per call and released afterwards. Reads rebuild PendingOnlineOrder objects column by
 * column: observeAll streams the whole table newest first and runs the query again when the table
 * changes, while getById does a one-shot lookup that yields null when nothing matches.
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

import com.veltevel.data.entities.PendingOnlineOrder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;

@SuppressWarnings({"unchecked", "deprecation", "SuspiciousIndentAfterControlStatement"})
public final class PendingOnlineOrderDao_Impl implements PendingOnlineOrderDao {
  // Database that every query and transaction goes through; the adapter and the shared statements
  // below are bound to it as well.
  private final RoomDatabase db;

  // Writes a whole PendingOnlineOrder row; built once in the constructor and reused by every
  // insert call.
  private final EntityInsertionAdapter<PendingOnlineOrder> __insertionAdapterOfPendingOnlineOrder;

  // Each shared UPDATE is handed out by acquire and must be given back with release after use so
  // the next caller can reuse the same compiled statement.
  private final SharedSQLiteStatement __preparedStmtOfMarkPaid;

  private final SharedSQLiteStatement __preparedStmtOfSetKitchenQueued;

  private final SharedSQLiteStatement __preparedStmtOfUpdatePayloadMeta;

  public PendingOnlineOrderDao_Impl(@NonNull final RoomDatabase __db) {
    this.db = __db;
    // INSERT OR REPLACE means inserting an order that clashes with an existing row on a key
    // deletes the old row and writes the new one, so insert also acts as a full overwrite of every
    // column, kitchenQueued and paidAt included.
    this.__insertionAdapterOfPendingOnlineOrder = new EntityInsertionAdapter<PendingOnlineOrder>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        return "INSERT OR REPLACE INTO `pending_online_orders` (`orderId`,`payloadJson`,`reference`,`notes`,`total`,`status`,`kitchenQueued`,`createdAt`,`paidAt`,`paymentTxnId`) VALUES (?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final PendingOnlineOrder entity) {
        // Placeholders are 1-based and follow the column list above; orderId, payloadJson and
        // status are bound as strings with no null check.
        statement.bindString(1, entity.getOrderId());
        statement.bindString(2, entity.getPayloadJson());
        // Optional text columns become SQL NULL when unset rather than an empty string.
        if (entity.getReference() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getReference());
        }
        if (entity.getNotes() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getNotes());
        }
        statement.bindDouble(5, entity.getTotal());
        statement.bindString(6, entity.getStatus());
        // SQLite has no boolean type, so kitchenQueued is stored as 1 for true and 0 for false.
        final int _tmp = entity.getKitchenQueued() ? 1 : 0;
        statement.bindLong(7, _tmp);
        statement.bindLong(8, entity.getCreatedAt());
        // paidAt is a boxed Long; null is stored as NULL, any other value is written as the long
        // it holds.
        if (entity.getPaidAt() == null) {
          statement.bindNull(9);
        } else {
          statement.bindLong(9, entity.getPaidAt());
        }
        if (entity.getPaymentTxnId() == null) {
          statement.bindNull(10);
        } else {
          statement.bindString(10, entity.getPaymentTxnId());
        }
      }
    };
    // Sets the three payment fields of one order in one statement; the status text comes from the
    // caller and is not fixed here.
    this.__preparedStmtOfMarkPaid = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "\n        UPDATE pending_online_orders\n        SET status = ?, paidAt = ?, paymentTxnId = ?\n        WHERE orderId = ?\n        ";
        return _query;
      }
    };
    // Touches only the kitchenQueued flag of the order named by orderId.
    this.__preparedStmtOfSetKitchenQueued = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "\n        UPDATE pending_online_orders\n        SET kitchenQueued = ?\n        WHERE orderId = ?\n        ";
        return _query;
      }
    };
    // Rewrites the payload and display fields of an existing order but leaves orderId,
    // kitchenQueued, createdAt, paidAt and paymentTxnId unchanged.
    this.__preparedStmtOfUpdatePayloadMeta = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "\n        UPDATE pending_online_orders\n        SET payloadJson = ?, total = ?, status = ?,\n            reference = ?, notes = ?\n        WHERE orderId = ?\n        ";
        return _query;
      }
    };
  }

  @Override
  public Object insert(final PendingOnlineOrder row, final Continuation<? super Unit> continuation) {
    // With the true flag Room runs the callable on its transaction path; setTransactionSuccessful
    // is reached only if the insert returns normally, so an exception makes endTransaction roll
    // the insert back.
    return CoroutinesRoom.execute(db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        db.beginTransaction();
        try {
          __insertionAdapterOfPendingOnlineOrder.insert(row);
          db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          db.endTransaction();
        }
      }
    }, continuation);
  }

  @Override
  public Object markPaid(final String orderId, final String status, final long paidAt,
      final String paymentTxnId, final Continuation<? super Unit> continuation) {
    return CoroutinesRoom.execute(db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // Arguments are bound before the transaction opens, in the order of the ? marks in the
        // SQL: status, then paidAt, then paymentTxnId, with orderId last for the WHERE clause.
        final SupportSQLiteStatement _stmt = __preparedStmtOfMarkPaid.acquire();
        int _argIndex = 1;
        _stmt.bindString(_argIndex, status);
        _argIndex = 2;
        _stmt.bindLong(_argIndex, paidAt);
        _argIndex = 3;
        // A null paymentTxnId writes NULL over any stored transaction id; there is no way to keep
        // the old one through this call.
        if (paymentTxnId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, paymentTxnId);
        }
        _argIndex = 4;
        _stmt.bindString(_argIndex, orderId);
        try {
          db.beginTransaction();
          try {
            // The affected row count is discarded, so an orderId with no matching row changes
            // nothing and still completes normally.
            _stmt.executeUpdateDelete();
            db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            db.endTransaction();
          }
        } finally {
          // Released in the outer finally so the shared statement goes back for reuse even when
          // the update or the transaction throws.
          __preparedStmtOfMarkPaid.release(_stmt);
        }
      }
    }, continuation);
  }

  @Override
  public Object setKitchenQueued(final String orderId, final boolean queued,
      final Continuation<? super Unit> continuation) {
    return CoroutinesRoom.execute(db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfSetKitchenQueued.acquire();
        int _argIndex = 1;
        // true becomes 1 and false 0, the same encoding the insertion adapter uses for this
        // column.
        final int _tmp = queued ? 1 : 0;
        _stmt.bindLong(_argIndex, _tmp);
        _argIndex = 2;
        _stmt.bindString(_argIndex, orderId);
        try {
          db.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            db.endTransaction();
          }
        } finally {
          __preparedStmtOfSetKitchenQueued.release(_stmt);
        }
      }
    }, continuation);
  }

  @Override
  public Object updatePayloadMeta(final String orderId, final String payloadJson,
      final double total, final String status, final String reference, final String notes,
      final Continuation<? super Unit> continuation) {
    return CoroutinesRoom.execute(db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfUpdatePayloadMeta.acquire();
        int _argIndex = 1;
        // Binding order is payloadJson, total, status, reference, notes and finally orderId,
        // matching the SET list then the WHERE clause.
        _stmt.bindString(_argIndex, payloadJson);
        _argIndex = 2;
        _stmt.bindDouble(_argIndex, total);
        _argIndex = 3;
        _stmt.bindString(_argIndex, status);
        _argIndex = 4;
        // Null reference or notes overwrite the stored values with NULL; this call cannot leave
        // one of them as it was.
        if (reference == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, reference);
        }
        _argIndex = 5;
        if (notes == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, notes);
        }
        _argIndex = 6;
        _stmt.bindString(_argIndex, orderId);
        try {
          db.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            db.endTransaction();
          }
        } finally {
          __preparedStmtOfUpdatePayloadMeta.release(_stmt);
        }
      }
    }, continuation);
  }

  @Override
  public Flow<List<PendingOnlineOrder>> observeAll() {
    // Newest orders come first by createdAt; rows with equal createdAt come back in no guaranteed
    // order.
    final String _sql = "SELECT * FROM pending_online_orders ORDER BY createdAt DESC";
    // The query has no parameters and is kept for the whole life of the flow, because it is run
    // again for each emission.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // false means the read is not wrapped in a transaction; the table name tells Room which
    // changes trigger a new query, so any insert or update through this class makes the flow emit
    // a fresh list.
    return CoroutinesRoom.createFlow(db, false, new String[] {"pending_online_orders"}, new Callable<List<PendingOnlineOrder>>() {
      @Override
      @NonNull
      public List<PendingOnlineOrder> call() throws Exception {
        // Each run opens a new cursor and closes it in the finally below, so no cursor outlives a
        // single emission.
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          // Column positions are looked up by name once per run; a missing column throws instead
          // of reading the wrong field.
          final int _cursorIndexOfOrderId = CursorUtil.getColumnIndexOrThrow(_cursor, "orderId");
          final int _cursorIndexOfPayloadJson = CursorUtil.getColumnIndexOrThrow(_cursor, "payloadJson");
          final int _cursorIndexOfReference = CursorUtil.getColumnIndexOrThrow(_cursor, "reference");
          final int _cursorIndexOfNotes = CursorUtil.getColumnIndexOrThrow(_cursor, "notes");
          final int _cursorIndexOfTotal = CursorUtil.getColumnIndexOrThrow(_cursor, "total");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfKitchenQueued = CursorUtil.getColumnIndexOrThrow(_cursor, "kitchenQueued");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          final int _cursorIndexOfPaidAt = CursorUtil.getColumnIndexOrThrow(_cursor, "paidAt");
          final int _cursorIndexOfPaymentTxnId = CursorUtil.getColumnIndexOrThrow(_cursor, "paymentTxnId");
          // Presized to the row count; an empty table yields an empty list, never null.
          final List<PendingOnlineOrder> _result = new ArrayList<PendingOnlineOrder>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final PendingOnlineOrder _item;
            final String _tmpOrderId;
            _tmpOrderId = _cursor.getString(_cursorIndexOfOrderId);
            final String _tmpPayloadJson;
            _tmpPayloadJson = _cursor.getString(_cursorIndexOfPayloadJson);
            final String _tmpReference;
            if (_cursor.isNull(_cursorIndexOfReference)) {
              _tmpReference = null;
            } else {
              _tmpReference = _cursor.getString(_cursorIndexOfReference);
            }
            final String _tmpNotes;
            if (_cursor.isNull(_cursorIndexOfNotes)) {
              _tmpNotes = null;
            } else {
              _tmpNotes = _cursor.getString(_cursorIndexOfNotes);
            }
            final double _tmpTotal;
            _tmpTotal = _cursor.getDouble(_cursorIndexOfTotal);
            final String _tmpStatus;
            _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
            final boolean _tmpKitchenQueued;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfKitchenQueued);
            // Any non-zero stored value reads as true, so both 1 and 2 give kitchenQueued = true,
            // and only 0 gives false.
            _tmpKitchenQueued = _tmp != 0;
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            final Long _tmpPaidAt;
            // isNull is checked first because getLong on a NULL column returns 0, which would be
            // indistinguishable from a real paidAt of 0.
            if (_cursor.isNull(_cursorIndexOfPaidAt)) {
              _tmpPaidAt = null;
            } else {
              _tmpPaidAt = _cursor.getLong(_cursorIndexOfPaidAt);
            }
            final String _tmpPaymentTxnId;
            if (_cursor.isNull(_cursorIndexOfPaymentTxnId)) {
              _tmpPaymentTxnId = null;
            } else {
              _tmpPaymentTxnId = _cursor.getString(_cursorIndexOfPaymentTxnId);
            }
            // Arguments follow the PendingOnlineOrder constructor's parameter order, the same
            // order as the table's columns.
            _item = new PendingOnlineOrder(_tmpOrderId,_tmpPayloadJson,_tmpReference,_tmpNotes,_tmpTotal,_tmpStatus,_tmpKitchenQueued,_tmpCreatedAt,_tmpPaidAt,_tmpPaymentTxnId);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // Unlike getById, the query object goes back to Room's pool only when this callable is
        // finalized by the garbage collector, since the flow may run it many times.
        _statement.release();
      }
    });
  }

  @Override
  public Object getById(final String id,
      final Continuation<? super PendingOnlineOrder> continuation) {
    // LIMIT 1 stops after the first match; an unknown orderId leads to a null result.
    final String _sql = "SELECT * FROM pending_online_orders WHERE orderId = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, id);
    // The signal lets a cancelled coroutine abort the query while it is running.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(db, false, _cancellationSignal, new Callable<PendingOnlineOrder>() {
      @Override
      @Nullable
      public PendingOnlineOrder call() throws Exception {
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          final int _cursorIndexOfOrderId = CursorUtil.getColumnIndexOrThrow(_cursor, "orderId");
          final int _cursorIndexOfPayloadJson = CursorUtil.getColumnIndexOrThrow(_cursor, "payloadJson");
          final int _cursorIndexOfReference = CursorUtil.getColumnIndexOrThrow(_cursor, "reference");
          final int _cursorIndexOfNotes = CursorUtil.getColumnIndexOrThrow(_cursor, "notes");
          final int _cursorIndexOfTotal = CursorUtil.getColumnIndexOrThrow(_cursor, "total");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfKitchenQueued = CursorUtil.getColumnIndexOrThrow(_cursor, "kitchenQueued");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          final int _cursorIndexOfPaidAt = CursorUtil.getColumnIndexOrThrow(_cursor, "paidAt");
          final int _cursorIndexOfPaymentTxnId = CursorUtil.getColumnIndexOrThrow(_cursor, "paymentTxnId");
          final PendingOnlineOrder _result;
          // moveToFirst returns false for an empty cursor, which is the not-found case handled by
          // the else branch.
          if (_cursor.moveToFirst()) {
            final String _tmpOrderId;
            _tmpOrderId = _cursor.getString(_cursorIndexOfOrderId);
            final String _tmpPayloadJson;
            _tmpPayloadJson = _cursor.getString(_cursorIndexOfPayloadJson);
            final String _tmpReference;
            if (_cursor.isNull(_cursorIndexOfReference)) {
              _tmpReference = null;
            } else {
              _tmpReference = _cursor.getString(_cursorIndexOfReference);
            }
            final String _tmpNotes;
            if (_cursor.isNull(_cursorIndexOfNotes)) {
              _tmpNotes = null;
            } else {
              _tmpNotes = _cursor.getString(_cursorIndexOfNotes);
            }
            final double _tmpTotal;
            _tmpTotal = _cursor.getDouble(_cursorIndexOfTotal);
            final String _tmpStatus;
            _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
            final boolean _tmpKitchenQueued;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfKitchenQueued);
            _tmpKitchenQueued = _tmp != 0;
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            final Long _tmpPaidAt;
            if (_cursor.isNull(_cursorIndexOfPaidAt)) {
              _tmpPaidAt = null;
            } else {
              _tmpPaidAt = _cursor.getLong(_cursorIndexOfPaidAt);
            }
            final String _tmpPaymentTxnId;
            if (_cursor.isNull(_cursorIndexOfPaymentTxnId)) {
              _tmpPaymentTxnId = null;
            } else {
              _tmpPaymentTxnId = _cursor.getString(_cursorIndexOfPaymentTxnId);
            }
            _result = new PendingOnlineOrder(_tmpOrderId,_tmpPayloadJson,_tmpReference,_tmpNotes,_tmpTotal,_tmpStatus,_tmpKitchenQueued,_tmpCreatedAt,_tmpPaidAt,_tmpPaymentTxnId);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          // This query runs once, so the statement is released right after the cursor is closed.
          _statement.release();
        }
      }
    }, continuation);
  }

  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    // Empty list: every column maps to a string, a number or a 0/1 flag without any type
    // converter.
    return Collections.emptyList();
  }
}
