/*
 * Implements the stored-sale-summary DAO on Room. The constructor prepares one insert adapter and
 * two shared delete statements tied to the given database. Each DAO method hands its SQL to
 * CoroutinesRoom.execute, so callers suspend while the work runs. The three writes pass true as
 * the transaction flag and also wrap their statement in begin, setTransactionSuccessful and end,
 * so a write that throws is rolled back. getByVenue maps one venue's rows into StoredSaleSummary
 * objects by column name. Deletes match rows by venueId, alone or together with ssuuid.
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

import com.veltevel.data.entities.StoredSaleSummary;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

/**
 * Room data access for stored_sale_summaries, the local list of open tables per venue.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class StoredSaleSummaryDao_Impl implements StoredSaleSummaryDao {
  private final RoomDatabase __db;

  // Uses INSERT OR REPLACE, so a summary that collides with an existing row on a unique key
  // replaces that row instead of failing the insert.
  private final EntityInsertionAdapter<StoredSaleSummary> __insertionAdapterOfStoredSaleSummary;

  // Shared statements are compiled once and handed out by acquire; every acquire is paired with a
  // release in a finally block so the next call can reuse the statement.
  private final SharedSQLiteStatement __preparedStmtOfDelete;

  private final SharedSQLiteStatement __preparedStmtOfDeleteByVenue;

  public StoredSaleSummaryDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfStoredSaleSummary = new EntityInsertionAdapter<StoredSaleSummary>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        return "INSERT OR REPLACE INTO `stored_sale_summaries` (`venueId`,`ssuuid`,`name`,`total`,`discountPercentage`,`itemQtyCount`) VALUES (?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final StoredSaleSummary entity) {
        // Bind indexes follow the column list in createQuery: 1 venueId, 2 ssuuid, 3 name, 4
        // total, 5 discountPercentage, 6 itemQtyCount.
        statement.bindString(1, entity.getVenueId());
        statement.bindString(2, entity.getSsuuid());
        statement.bindString(3, entity.getName());
        // Money and percentage go in as REAL doubles; the int item count is widened to a long for
        // bindLong.
        statement.bindDouble(4, entity.getTotal());
        statement.bindDouble(5, entity.getDiscountPercentage());
        statement.bindLong(6, entity.getItemQtyCount());
      }
    };
    this.__preparedStmtOfDelete = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM stored_sale_summaries WHERE venueId = ? AND ssuuid = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteByVenue = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM stored_sale_summaries WHERE venueId = ?";
        return _query;
      }
    };
  }

  @Override
  public Object insertAll(final List<StoredSaleSummary> summaries,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // The whole list goes in one transaction. If any insert throws, setTransactionSuccessful
        // is never reached, and endTransaction rolls back every row already written in this call.
        __db.beginTransaction();
        try {
          // Rebinds and executes the one prepared insert for each entity in list order; an empty
          // list writes nothing and commits an empty transaction.
          __insertionAdapterOfStoredSaleSummary.insert(summaries);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // The table keeps no stored-at time; OR REPLACE gives a re-stored row a new rowid, so rowid
  // order is the order the summaries were stored in, newest first.
  @Override
  public Object getByVenue(final String venueId, 
      final Continuation<? super List<StoredSaleSummary>> $completion) {
    final String _sql = "SELECT * FROM stored_sale_summaries WHERE venueId = ? ORDER BY rowid DESC";
    // The pooled query has room for exactly one argument, the venue id; the finally block releases
    // it only after the cursor is closed.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, venueId);
    _argIndex++;
    // The signal lets cancelling the calling coroutine cancel a query that is still running.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<StoredSaleSummary>>() {
      @Override
      @NonNull
      public List<StoredSaleSummary> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Column positions are looked up once by name, before the loop. A missing column throws
          // here, so a schema mismatch fails the whole call instead of reading the wrong fields.
          final int _cursorIndexOfVenueId = CursorUtil.getColumnIndexOrThrow(_cursor, "venueId");
          final int _cursorIndexOfSsuuid = CursorUtil.getColumnIndexOrThrow(_cursor, "ssuuid");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfTotal = CursorUtil.getColumnIndexOrThrow(_cursor, "total");
          final int _cursorIndexOfDiscountPercentage = CursorUtil.getColumnIndexOrThrow(_cursor, "discountPercentage");
          final int _cursorIndexOfItemQtyCount = CursorUtil.getColumnIndexOrThrow(_cursor, "itemQtyCount");
          // Presized to the row count; a venue with no rows gives an empty list, never null.
          final List<StoredSaleSummary> _result = new ArrayList<StoredSaleSummary>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final StoredSaleSummary _item;
            final String _tmpVenueId;
            _tmpVenueId = _cursor.getString(_cursorIndexOfVenueId);
            final String _tmpSsuuid;
            _tmpSsuuid = _cursor.getString(_cursorIndexOfSsuuid);
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfName);
            final double _tmpTotal;
            _tmpTotal = _cursor.getDouble(_cursorIndexOfTotal);
            final double _tmpDiscountPercentage;
            _tmpDiscountPercentage = _cursor.getDouble(_cursorIndexOfDiscountPercentage);
            final int _tmpItemQtyCount;
            _tmpItemQtyCount = _cursor.getInt(_cursorIndexOfItemQtyCount);
            // Constructor arguments follow the table's column order, the same order the insert
            // binds.
            _item = new StoredSaleSummary(_tmpVenueId,_tmpSsuuid,_tmpName,_tmpTotal,_tmpDiscountPercentage,_tmpItemQtyCount);
            _result.add(_item);
          }
          return _result;
        } finally {
          // Runs even when mapping a row throws, so the cursor is closed and the query goes back
          // to Room's pool; the statement must not be used after release.
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  @Override
  public Object delete(final String venueId, final String ssuuid, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // The shared statement is bound before the transaction opens. The outer finally releases
        // it whether the delete succeeds or throws.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDelete.acquire();
        int _argIndex = 1;
        _stmt.bindString(_argIndex, venueId);
        _argIndex++;
        _stmt.bindString(_argIndex, ssuuid);
        _argIndex++;
        try {
          __db.beginTransaction();
          try {
            // No matching row is not an error. The affected-row count is discarded, so a caller
            // can't tell whether anything was removed.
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

  @Override
  public Object deleteByVenue(final String venueId, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteByVenue.acquire();
        int _argIndex = 1;
        _stmt.bindString(_argIndex, venueId);
        _argIndex++;
        try {
          __db.beginTransaction();
          try {
            // Removes every row of the venue in a single statement; an unknown venue changes
            // nothing.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfDeleteByVenue.release(_stmt);
        }
      }
    }, $completion);
  }

  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    // Every column is a string or a number, so no type converters are needed.
    return Collections.emptyList();
  }
}
