/*
 * Stores and reads rows of the electronic_journal table for the ElectronicJournalDao interface on
 * Room, turning each ElectronicJournalEntry into 27 bound columns on the way in and rebuilding a
 * new entry from the same 27 columns on the way out. Writes go through one insertion adapter,
 * built in the constructor and run inside a database transaction. Each read acquires a pooled
 * RoomSQLiteQuery, binds its arguments and hands a Callable to CoroutinesRoom.execute, so the
 * suspending caller receives the result through its Continuation. Every read closes its cursor and
 * releases its statement in a finally block. Most queries are limited to one registerId and
 * ordered by sequenceNumber, so callers see one register's entries in sequence order.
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
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.veltevel.data.entities.ElectronicJournalEntry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.coroutines.Continuation;

/**
 * Implements the DAO against a single RoomDatabase. An instance keeps no state beyond the database
 * handle and the insertion adapter, both final and set once in the constructor, so concurrent
 * callers share only those two objects and whatever pooling RoomSQLiteQuery does internally.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class ElectronicJournalDao_Impl implements ElectronicJournalDao {
  // The database every method runs against. It is passed to CoroutinesRoom.execute to pick the
  // dispatcher, to DBUtil.query to run reads, and to the transaction calls in insert.
  private final RoomDatabase __db;

  // Built once in the constructor and reused by every insert call. It owns the INSERT statement
  // text and the mapping from entity getters to the 27 placeholders.
  private final EntityInsertionAdapter<ElectronicJournalEntry> __insertionAdapterOfElectronicJournalEntry;

  // Only stores the database and builds the adapter. No query runs here, so constructing the DAO
  // costs nothing until a method is called.
  public ElectronicJournalDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    // The anonymous adapter supplies two pieces to Room: the SQL text in createQuery and the
    // per-entity binding in bind. Room prepares the statement from createQuery and calls bind with
    // each entity before executing it.
    this.__insertionAdapterOfElectronicJournalEntry = new EntityInsertionAdapter<ElectronicJournalEntry>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // Lists 27 columns and 27 placeholders in the same order that bind uses. The first
        // placeholder is wrapped in nullif(?, 0), so an id of 0 reaches the table as NULL while
        // any other id is written as given: id 0 becomes NULL, id 42 stays 42. OR ABORT means a
        // constraint violation stops this statement with an error instead of replacing or skipping
        // the row, and that error rolls back the transaction in insert.
        return "INSERT OR ABORT INTO `electronic_journal` (`id`,`registerId`,`sequenceNumber`,`eventType`,`eventDate`,`eventTime`,`receiptNo`,`amount`,`prevSignature`,`signature`,`keyTier`,`signingString`,`payloadJson`,`payloadEncrypted`,`payloadIvB64`,`isTrainingMode`,`isVoid`,`isReturn`,`isReprint`,`drawerOpened`,`hasDiscount`,`discountAmount`,`employeeId`,`clientTxnId`,`correctsSequence`,`syncedAtMs`,`createdAtMs`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final ElectronicJournalEntry entity) {
        // Index 1 feeds the nullif placeholder. Indexes 2 to 27 follow the column list in
        // createQuery one for one, so reordering either the columns or these binds without the
        // other writes values into the wrong columns.
        statement.bindLong(1, entity.getId());
        // Required text columns are bound with no null check, so the entity's getters for these
        // fields are relied on to return a value. Only the optional fields further down go through
        // bindNull.
        statement.bindString(2, entity.getRegisterId());
        statement.bindLong(3, entity.getSequenceNumber());
        statement.bindString(4, entity.getEventType());
        statement.bindString(5, entity.getEventDate());
        statement.bindString(6, entity.getEventTime());
        statement.bindString(7, entity.getReceiptNo());
        // The amount is bound as text and read back with getString, so it round-trips as the same
        // string the entity held rather than being handled as a number by this class.
        statement.bindString(8, entity.getAmount());
        // The previous signature, own signature, key tier and signing string are stored exactly as
        // passed. Nothing in this class compares them across rows or checks them against
        // neighbouring sequence numbers.
        statement.bindString(9, entity.getPrevSignature());
        statement.bindString(10, entity.getSignature());
        statement.bindString(11, entity.getKeyTier());
        statement.bindString(12, entity.getSigningString());
        statement.bindString(13, entity.getPayloadJson());
        // Booleans are written as 1 or 0 integers. The readers turn any nonzero integer back into
        // true, so a stored 1 reads as true and a stored 0 as false.
        final int _tmp = entity.getPayloadEncrypted() ? 1 : 0;
        statement.bindLong(14, _tmp);
        // The IV column is optional. A null getter result is written as SQL NULL, and the readers
        // map NULL back to null instead of an empty string.
        if (entity.getPayloadIvB64() == null) {
          statement.bindNull(15);
        } else {
          statement.bindString(15, entity.getPayloadIvB64());
        }
        // The six flags use the same 1/0 encoding as payloadEncrypted. Their bind indexes 16 to 21
        // must stay aligned with isTrainingMode, isVoid, isReturn, isReprint, drawerOpened and
        // hasDiscount in the column list.
        final int _tmp_1 = entity.isTrainingMode() ? 1 : 0;
        statement.bindLong(16, _tmp_1);
        final int _tmp_2 = entity.isVoid() ? 1 : 0;
        statement.bindLong(17, _tmp_2);
        final int _tmp_3 = entity.isReturn() ? 1 : 0;
        statement.bindLong(18, _tmp_3);
        final int _tmp_4 = entity.isReprint() ? 1 : 0;
        statement.bindLong(19, _tmp_4);
        final int _tmp_5 = entity.getDrawerOpened() ? 1 : 0;
        statement.bindLong(20, _tmp_5);
        final int _tmp_6 = entity.getHasDiscount() ? 1 : 0;
        statement.bindLong(21, _tmp_6);
        // The discount amount is a required text column like amount and is bound without a null
        // check, even when hasDiscount is false.
        statement.bindString(22, entity.getDiscountAmount());
        // Employee id and client transaction id are optional strings: null becomes SQL NULL, so a
        // lookup by clientTxnId cannot match these rows.
        if (entity.getEmployeeId() == null) {
          statement.bindNull(23);
        } else {
          statement.bindString(23, entity.getEmployeeId());
        }
        if (entity.getClientTxnId() == null) {
          statement.bindNull(24);
        } else {
          statement.bindString(24, entity.getClientTxnId());
        }
        // correctsSequence is a boxed Long. Null is written as SQL NULL, and any other value is
        // unboxed by bindLong. The check must come first, because passing a null Long to bindLong
        // would fail with a NullPointerException on unboxing.
        if (entity.getCorrectsSequence() == null) {
          statement.bindNull(25);
        } else {
          statement.bindLong(25, entity.getCorrectsSequence());
        }
        // syncedAtMs stays NULL until some caller records a sync time. getUnsynced selects rows by
        // exactly this NULL, so writing 0 here instead of null would take the row out of that
        // list.
        if (entity.getSyncedAtMs() == null) {
          statement.bindNull(26);
        } else {
          statement.bindLong(26, entity.getSyncedAtMs());
        }
        // createdAtMs is a primitive and is always bound. getForRegisterInRange filters on this
        // column.
        statement.bindLong(27, entity.getCreatedAtMs());
      }
    };
  }

  // Returns Object because this is the Java form of a suspend function: the new row id is
  // delivered through $completion, and the return value only signals suspension or an immediate
  // result.
  @Override
  public Object insert(final ElectronicJournalEntry entry, final Continuation<? super Long> $completion) {
    // The true flag asks CoroutinesRoom to run the callable as a transactional operation. The
    // callable still opens and closes the transaction itself below.
    return CoroutinesRoom.execute(__db, true, new Callable<Long>() {
      @Override
      @NonNull
      public Long call() throws Exception {
        // Begin, mark successful, then end in finally. If insertAndReturnId throws, for example on
        // an OR ABORT constraint error, endTransaction runs without the success mark and the
        // insert is rolled back before the exception reaches the caller.
        __db.beginTransaction();
        try {
          // insertAndReturnId binds the entry through the adapter, executes the statement and
          // returns the row id SQLite assigned to the new row, boxed as a Long.
          final Long _result = __insertionAdapterOfElectronicJournalEntry.insertAndReturnId(entry);
          // Must come after the insert and before endTransaction. Leaving it out would roll back
          // every insert even though no error was thrown.
          __db.setTransactionSuccessful();
          return _result;
        } finally {
          // Runs on both success and failure, so the transaction is never left open on this
          // thread.
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Returns every entry of one register, ordered from lowest to highest sequenceNumber. A register
  // with no rows yields an empty list, never null.
  @Override
  public Object getAllForRegister(final String registerId,
      final Continuation<? super List<ElectronicJournalEntry>> $completion) {
    // Only rows whose registerId equals the argument are returned. Ascending order makes list
    // position follow the sequence, so sequences 3, 1, 2 stored in that order come back as 1, 2,
    // 3.
    final String _sql = "SELECT * FROM electronic_journal WHERE registerId = ? ORDER BY sequenceNumber ASC";
    // Acquires a pooled statement sized for one argument. The finally block must release it after
    // the cursor is closed, and it must not be used after release because the pool may hand it to
    // another query.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, registerId);
    // CoroutinesRoom.execute receives this signal and cancels it when the calling coroutine is
    // cancelled.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // The false flag runs the read outside a transaction on Room's query dispatcher, so the
    // suspending caller does not block its own thread while the cursor is read.
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<ElectronicJournalEntry>>() {
      @Override
      @NonNull
      public List<ElectronicJournalEntry> call() throws Exception {
        // Runs the bound query. maybeCopy is false, so the cursor is used as returned rather than
        // first being copied into memory.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Looks up each column by name once, before the loop, and reuses the index for every
          // row. This works whatever column order SELECT * produces, and a missing column throws
          // here before any row is read.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfRegisterId = CursorUtil.getColumnIndexOrThrow(_cursor, "registerId");
          final int _cursorIndexOfSequenceNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "sequenceNumber");
          final int _cursorIndexOfEventType = CursorUtil.getColumnIndexOrThrow(_cursor, "eventType");
          final int _cursorIndexOfEventDate = CursorUtil.getColumnIndexOrThrow(_cursor, "eventDate");
          final int _cursorIndexOfEventTime = CursorUtil.getColumnIndexOrThrow(_cursor, "eventTime");
          final int _cursorIndexOfReceiptNo = CursorUtil.getColumnIndexOrThrow(_cursor, "receiptNo");
          final int _cursorIndexOfAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "amount");
          final int _cursorIndexOfPrevSignature = CursorUtil.getColumnIndexOrThrow(_cursor, "prevSignature");
          final int _cursorIndexOfSignature = CursorUtil.getColumnIndexOrThrow(_cursor, "signature");
          final int _cursorIndexOfKeyTier = CursorUtil.getColumnIndexOrThrow(_cursor, "keyTier");
          final int _cursorIndexOfSigningString = CursorUtil.getColumnIndexOrThrow(_cursor, "signingString");
          final int _cursorIndexOfPayloadJson = CursorUtil.getColumnIndexOrThrow(_cursor, "payloadJson");
          final int _cursorIndexOfPayloadEncrypted = CursorUtil.getColumnIndexOrThrow(_cursor, "payloadEncrypted");
          final int _cursorIndexOfPayloadIvB64 = CursorUtil.getColumnIndexOrThrow(_cursor, "payloadIvB64");
          final int _cursorIndexOfIsTrainingMode = CursorUtil.getColumnIndexOrThrow(_cursor, "isTrainingMode");
          final int _cursorIndexOfIsVoid = CursorUtil.getColumnIndexOrThrow(_cursor, "isVoid");
          final int _cursorIndexOfIsReturn = CursorUtil.getColumnIndexOrThrow(_cursor, "isReturn");
          final int _cursorIndexOfIsReprint = CursorUtil.getColumnIndexOrThrow(_cursor, "isReprint");
          final int _cursorIndexOfDrawerOpened = CursorUtil.getColumnIndexOrThrow(_cursor, "drawerOpened");
          final int _cursorIndexOfHasDiscount = CursorUtil.getColumnIndexOrThrow(_cursor, "hasDiscount");
          final int _cursorIndexOfDiscountAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "discountAmount");
          final int _cursorIndexOfEmployeeId = CursorUtil.getColumnIndexOrThrow(_cursor, "employeeId");
          final int _cursorIndexOfClientTxnId = CursorUtil.getColumnIndexOrThrow(_cursor, "clientTxnId");
          final int _cursorIndexOfCorrectsSequence = CursorUtil.getColumnIndexOrThrow(_cursor, "correctsSequence");
          final int _cursorIndexOfSyncedAtMs = CursorUtil.getColumnIndexOrThrow(_cursor, "syncedAtMs");
          final int _cursorIndexOfCreatedAtMs = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAtMs");
          // Sizes the list from the cursor's row count so adding rows does not trigger regrowth.
          // For zero rows the list starts and stays empty.
          final List<ElectronicJournalEntry> _result = new ArrayList<ElectronicJournalEntry>(_cursor.getCount());
          // moveToNext starts before the first row, so the loop visits each row exactly once and
          // is skipped entirely when the register has no entries.
          while (_cursor.moveToNext()) {
            final ElectronicJournalEntry _item;
            final long _tmpId;
            // The id is read as a plain long. For rows inserted with id 0 this is the value SQLite
            // stored in place of the NULL from nullif.
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final String _tmpRegisterId;
            _tmpRegisterId = _cursor.getString(_cursorIndexOfRegisterId);
            final long _tmpSequenceNumber;
            _tmpSequenceNumber = _cursor.getLong(_cursorIndexOfSequenceNumber);
            final String _tmpEventType;
            _tmpEventType = _cursor.getString(_cursorIndexOfEventType);
            final String _tmpEventDate;
            _tmpEventDate = _cursor.getString(_cursorIndexOfEventDate);
            final String _tmpEventTime;
            _tmpEventTime = _cursor.getString(_cursorIndexOfEventTime);
            final String _tmpReceiptNo;
            _tmpReceiptNo = _cursor.getString(_cursorIndexOfReceiptNo);
            final String _tmpAmount;
            _tmpAmount = _cursor.getString(_cursorIndexOfAmount);
            final String _tmpPrevSignature;
            _tmpPrevSignature = _cursor.getString(_cursorIndexOfPrevSignature);
            final String _tmpSignature;
            _tmpSignature = _cursor.getString(_cursorIndexOfSignature);
            final String _tmpKeyTier;
            _tmpKeyTier = _cursor.getString(_cursorIndexOfKeyTier);
            final String _tmpSigningString;
            _tmpSigningString = _cursor.getString(_cursorIndexOfSigningString);
            final String _tmpPayloadJson;
            _tmpPayloadJson = _cursor.getString(_cursorIndexOfPayloadJson);
            final boolean _tmpPayloadEncrypted;
            final int _tmp;
            // Reads the 0/1 flag as an int and treats any nonzero value as true, matching the
            // encoding used by bind.
            _tmp = _cursor.getInt(_cursorIndexOfPayloadEncrypted);
            _tmpPayloadEncrypted = _tmp != 0;
            final String _tmpPayloadIvB64;
            // Optional text columns are checked with isNull so SQL NULL becomes Java null,
            // matching how the adapter wrote a null getter result.
            if (_cursor.isNull(_cursorIndexOfPayloadIvB64)) {
              _tmpPayloadIvB64 = null;
            } else {
              _tmpPayloadIvB64 = _cursor.getString(_cursorIndexOfPayloadIvB64);
            }
            final boolean _tmpIsTrainingMode;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfIsTrainingMode);
            _tmpIsTrainingMode = _tmp_1 != 0;
            final boolean _tmpIsVoid;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfIsVoid);
            _tmpIsVoid = _tmp_2 != 0;
            final boolean _tmpIsReturn;
            final int _tmp_3;
            _tmp_3 = _cursor.getInt(_cursorIndexOfIsReturn);
            _tmpIsReturn = _tmp_3 != 0;
            final boolean _tmpIsReprint;
            final int _tmp_4;
            _tmp_4 = _cursor.getInt(_cursorIndexOfIsReprint);
            _tmpIsReprint = _tmp_4 != 0;
            final boolean _tmpDrawerOpened;
            final int _tmp_5;
            _tmp_5 = _cursor.getInt(_cursorIndexOfDrawerOpened);
            _tmpDrawerOpened = _tmp_5 != 0;
            final boolean _tmpHasDiscount;
            final int _tmp_6;
            _tmp_6 = _cursor.getInt(_cursorIndexOfHasDiscount);
            _tmpHasDiscount = _tmp_6 != 0;
            final String _tmpDiscountAmount;
            _tmpDiscountAmount = _cursor.getString(_cursorIndexOfDiscountAmount);
            final String _tmpEmployeeId;
            if (_cursor.isNull(_cursorIndexOfEmployeeId)) {
              _tmpEmployeeId = null;
            } else {
              _tmpEmployeeId = _cursor.getString(_cursorIndexOfEmployeeId);
            }
            final String _tmpClientTxnId;
            if (_cursor.isNull(_cursorIndexOfClientTxnId)) {
              _tmpClientTxnId = null;
            } else {
              _tmpClientTxnId = _cursor.getString(_cursorIndexOfClientTxnId);
            }
            final Long _tmpCorrectsSequence;
            // The isNull check is what keeps an absent value distinct from zero: getLong on a NULL
            // column returns 0, so without it a row with no correctsSequence would come back as
            // correctsSequence 0.
            if (_cursor.isNull(_cursorIndexOfCorrectsSequence)) {
              _tmpCorrectsSequence = null;
            } else {
              _tmpCorrectsSequence = _cursor.getLong(_cursorIndexOfCorrectsSequence);
            }
            final Long _tmpSyncedAtMs;
            if (_cursor.isNull(_cursorIndexOfSyncedAtMs)) {
              _tmpSyncedAtMs = null;
            } else {
              _tmpSyncedAtMs = _cursor.getLong(_cursorIndexOfSyncedAtMs);
            }
            final long _tmpCreatedAtMs;
            _tmpCreatedAtMs = _cursor.getLong(_cursorIndexOfCreatedAtMs);
            // Passes the 27 values in the same order as the insert's column list. The entity's
            // constructor must take its parameters in this order, since adjacent String parameters
            // would be swapped silently if that order changed.
            _item = new ElectronicJournalEntry(_tmpId,_tmpRegisterId,_tmpSequenceNumber,_tmpEventType,_tmpEventDate,_tmpEventTime,_tmpReceiptNo,_tmpAmount,_tmpPrevSignature,_tmpSignature,_tmpKeyTier,_tmpSigningString,_tmpPayloadJson,_tmpPayloadEncrypted,_tmpPayloadIvB64,_tmpIsTrainingMode,_tmpIsVoid,_tmpIsReturn,_tmpIsReprint,_tmpDrawerOpened,_tmpHasDiscount,_tmpDiscountAmount,_tmpEmployeeId,_tmpClientTxnId,_tmpCorrectsSequence,_tmpSyncedAtMs,_tmpCreatedAtMs);
            _result.add(_item);
          }
          return _result;
        } finally {
          // Closes the cursor and then releases the pooled statement whether mapping succeeded or
          // threw, so no cursor window stays open and the statement returns to the pool.
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Returns one register's entries whose createdAtMs falls in the half-open window from startMs up
  // to but not including endMs, in sequence order.
  @Override
  public Object getForRegisterInRange(final String registerId, final long startMs, final long endMs,
      final Continuation<? super List<ElectronicJournalEntry>> $completion) {
    // With startMs 1000 and endMs 2000, rows created at 1000 and 1999 match and a row created at
    // 2000 does not, so back-to-back windows such as 1000–2000 and 2000–3000 never return the same
    // row. If startMs is not below endMs the result is empty.
    final String _sql = "SELECT * FROM electronic_journal WHERE registerId = ? AND createdAtMs >= ? AND createdAtMs < ? ORDER BY sequenceNumber ASC";
    // Three placeholders are bound in the order they appear in the SQL: registerId at 1, the
    // inclusive start at 2, the exclusive end at 3.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    _statement.bindString(_argIndex, registerId);
    _argIndex = 2;
    _statement.bindLong(_argIndex, startMs);
    _argIndex = 3;
    _statement.bindLong(_argIndex, endMs);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<ElectronicJournalEntry>>() {
      @Override
      @NonNull
      public List<ElectronicJournalEntry> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfRegisterId = CursorUtil.getColumnIndexOrThrow(_cursor, "registerId");
          final int _cursorIndexOfSequenceNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "sequenceNumber");
          final int _cursorIndexOfEventType = CursorUtil.getColumnIndexOrThrow(_cursor, "eventType");
          final int _cursorIndexOfEventDate = CursorUtil.getColumnIndexOrThrow(_cursor, "eventDate");
          final int _cursorIndexOfEventTime = CursorUtil.getColumnIndexOrThrow(_cursor, "eventTime");
          final int _cursorIndexOfReceiptNo = CursorUtil.getColumnIndexOrThrow(_cursor, "receiptNo");
          final int _cursorIndexOfAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "amount");
          final int _cursorIndexOfPrevSignature = CursorUtil.getColumnIndexOrThrow(_cursor, "prevSignature");
          final int _cursorIndexOfSignature = CursorUtil.getColumnIndexOrThrow(_cursor, "signature");
          final int _cursorIndexOfKeyTier = CursorUtil.getColumnIndexOrThrow(_cursor, "keyTier");
          final int _cursorIndexOfSigningString = CursorUtil.getColumnIndexOrThrow(_cursor, "signingString");
          final int _cursorIndexOfPayloadJson = CursorUtil.getColumnIndexOrThrow(_cursor, "payloadJson");
          final int _cursorIndexOfPayloadEncrypted = CursorUtil.getColumnIndexOrThrow(_cursor, "payloadEncrypted");
          final int _cursorIndexOfPayloadIvB64 = CursorUtil.getColumnIndexOrThrow(_cursor, "payloadIvB64");
          final int _cursorIndexOfIsTrainingMode = CursorUtil.getColumnIndexOrThrow(_cursor, "isTrainingMode");
          final int _cursorIndexOfIsVoid = CursorUtil.getColumnIndexOrThrow(_cursor, "isVoid");
          final int _cursorIndexOfIsReturn = CursorUtil.getColumnIndexOrThrow(_cursor, "isReturn");
          final int _cursorIndexOfIsReprint = CursorUtil.getColumnIndexOrThrow(_cursor, "isReprint");
          final int _cursorIndexOfDrawerOpened = CursorUtil.getColumnIndexOrThrow(_cursor, "drawerOpened");
          final int _cursorIndexOfHasDiscount = CursorUtil.getColumnIndexOrThrow(_cursor, "hasDiscount");
          final int _cursorIndexOfDiscountAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "discountAmount");
          final int _cursorIndexOfEmployeeId = CursorUtil.getColumnIndexOrThrow(_cursor, "employeeId");
          final int _cursorIndexOfClientTxnId = CursorUtil.getColumnIndexOrThrow(_cursor, "clientTxnId");
          final int _cursorIndexOfCorrectsSequence = CursorUtil.getColumnIndexOrThrow(_cursor, "correctsSequence");
          final int _cursorIndexOfSyncedAtMs = CursorUtil.getColumnIndexOrThrow(_cursor, "syncedAtMs");
          final int _cursorIndexOfCreatedAtMs = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAtMs");
          // The list follows sequenceNumber, not createdAtMs, so callers get sequence order even
          // where creation times do not rise with the sequence.
          final List<ElectronicJournalEntry> _result = new ArrayList<ElectronicJournalEntry>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final ElectronicJournalEntry _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final String _tmpRegisterId;
            _tmpRegisterId = _cursor.getString(_cursorIndexOfRegisterId);
            final long _tmpSequenceNumber;
            _tmpSequenceNumber = _cursor.getLong(_cursorIndexOfSequenceNumber);
            final String _tmpEventType;
            _tmpEventType = _cursor.getString(_cursorIndexOfEventType);
            final String _tmpEventDate;
            _tmpEventDate = _cursor.getString(_cursorIndexOfEventDate);
            final String _tmpEventTime;
            _tmpEventTime = _cursor.getString(_cursorIndexOfEventTime);
            final String _tmpReceiptNo;
            _tmpReceiptNo = _cursor.getString(_cursorIndexOfReceiptNo);
            final String _tmpAmount;
            _tmpAmount = _cursor.getString(_cursorIndexOfAmount);
            final String _tmpPrevSignature;
            _tmpPrevSignature = _cursor.getString(_cursorIndexOfPrevSignature);
            final String _tmpSignature;
            _tmpSignature = _cursor.getString(_cursorIndexOfSignature);
            final String _tmpKeyTier;
            _tmpKeyTier = _cursor.getString(_cursorIndexOfKeyTier);
            final String _tmpSigningString;
            _tmpSigningString = _cursor.getString(_cursorIndexOfSigningString);
            final String _tmpPayloadJson;
            _tmpPayloadJson = _cursor.getString(_cursorIndexOfPayloadJson);
            final boolean _tmpPayloadEncrypted;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfPayloadEncrypted);
            _tmpPayloadEncrypted = _tmp != 0;
            final String _tmpPayloadIvB64;
            if (_cursor.isNull(_cursorIndexOfPayloadIvB64)) {
              _tmpPayloadIvB64 = null;
            } else {
              _tmpPayloadIvB64 = _cursor.getString(_cursorIndexOfPayloadIvB64);
            }
            final boolean _tmpIsTrainingMode;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfIsTrainingMode);
            _tmpIsTrainingMode = _tmp_1 != 0;
            final boolean _tmpIsVoid;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfIsVoid);
            _tmpIsVoid = _tmp_2 != 0;
            final boolean _tmpIsReturn;
            final int _tmp_3;
            _tmp_3 = _cursor.getInt(_cursorIndexOfIsReturn);
            _tmpIsReturn = _tmp_3 != 0;
            final boolean _tmpIsReprint;
            final int _tmp_4;
            _tmp_4 = _cursor.getInt(_cursorIndexOfIsReprint);
            _tmpIsReprint = _tmp_4 != 0;
            final boolean _tmpDrawerOpened;
            final int _tmp_5;
            _tmp_5 = _cursor.getInt(_cursorIndexOfDrawerOpened);
            _tmpDrawerOpened = _tmp_5 != 0;
            final boolean _tmpHasDiscount;
            final int _tmp_6;
            _tmp_6 = _cursor.getInt(_cursorIndexOfHasDiscount);
            _tmpHasDiscount = _tmp_6 != 0;
            final String _tmpDiscountAmount;
            _tmpDiscountAmount = _cursor.getString(_cursorIndexOfDiscountAmount);
            final String _tmpEmployeeId;
            if (_cursor.isNull(_cursorIndexOfEmployeeId)) {
              _tmpEmployeeId = null;
            } else {
              _tmpEmployeeId = _cursor.getString(_cursorIndexOfEmployeeId);
            }
            final String _tmpClientTxnId;
            if (_cursor.isNull(_cursorIndexOfClientTxnId)) {
              _tmpClientTxnId = null;
            } else {
              _tmpClientTxnId = _cursor.getString(_cursorIndexOfClientTxnId);
            }
            final Long _tmpCorrectsSequence;
            if (_cursor.isNull(_cursorIndexOfCorrectsSequence)) {
              _tmpCorrectsSequence = null;
            } else {
              _tmpCorrectsSequence = _cursor.getLong(_cursorIndexOfCorrectsSequence);
            }
            final Long _tmpSyncedAtMs;
            if (_cursor.isNull(_cursorIndexOfSyncedAtMs)) {
              _tmpSyncedAtMs = null;
            } else {
              _tmpSyncedAtMs = _cursor.getLong(_cursorIndexOfSyncedAtMs);
            }
            final long _tmpCreatedAtMs;
            // This is the column the window filtered on, so every returned entry has startMs <=
            // createdAtMs < endMs.
            _tmpCreatedAtMs = _cursor.getLong(_cursorIndexOfCreatedAtMs);
            _item = new ElectronicJournalEntry(_tmpId,_tmpRegisterId,_tmpSequenceNumber,_tmpEventType,_tmpEventDate,_tmpEventTime,_tmpReceiptNo,_tmpAmount,_tmpPrevSignature,_tmpSignature,_tmpKeyTier,_tmpSigningString,_tmpPayloadJson,_tmpPayloadEncrypted,_tmpPayloadIvB64,_tmpIsTrainingMode,_tmpIsVoid,_tmpIsReturn,_tmpIsReprint,_tmpDrawerOpened,_tmpHasDiscount,_tmpDiscountAmount,_tmpEmployeeId,_tmpClientTxnId,_tmpCorrectsSequence,_tmpSyncedAtMs,_tmpCreatedAtMs);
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

  // Returns one register's entries with sequence numbers from fromSeq to toSeq, both ends
  // included, in ascending order.
  @Override
  public Object getSequenceRange(final String registerId, final long fromSeq, final long toSeq,
      final Continuation<? super List<ElectronicJournalEntry>> $completion) {
    // With fromSeq 5 and toSeq 8, up to four rows come back: 5, 6, 7 and 8. If some of those
    // numbers have no row, the list is shorter, with no placeholder for the gap. If fromSeq is
    // greater than toSeq the list is empty.
    final String _sql = "SELECT * FROM electronic_journal WHERE registerId = ? AND sequenceNumber >= ? AND sequenceNumber <= ? ORDER BY sequenceNumber ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    _statement.bindString(_argIndex, registerId);
    _argIndex = 2;
    _statement.bindLong(_argIndex, fromSeq);
    _argIndex = 3;
    // Both bounds are bound as longs at indexes 2 and 3 after the registerId at index 1, matching
    // the order of the placeholders.
    _statement.bindLong(_argIndex, toSeq);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<ElectronicJournalEntry>>() {
      @Override
      @NonNull
      public List<ElectronicJournalEntry> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfRegisterId = CursorUtil.getColumnIndexOrThrow(_cursor, "registerId");
          final int _cursorIndexOfSequenceNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "sequenceNumber");
          final int _cursorIndexOfEventType = CursorUtil.getColumnIndexOrThrow(_cursor, "eventType");
          final int _cursorIndexOfEventDate = CursorUtil.getColumnIndexOrThrow(_cursor, "eventDate");
          final int _cursorIndexOfEventTime = CursorUtil.getColumnIndexOrThrow(_cursor, "eventTime");
          final int _cursorIndexOfReceiptNo = CursorUtil.getColumnIndexOrThrow(_cursor, "receiptNo");
          final int _cursorIndexOfAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "amount");
          final int _cursorIndexOfPrevSignature = CursorUtil.getColumnIndexOrThrow(_cursor, "prevSignature");
          final int _cursorIndexOfSignature = CursorUtil.getColumnIndexOrThrow(_cursor, "signature");
          final int _cursorIndexOfKeyTier = CursorUtil.getColumnIndexOrThrow(_cursor, "keyTier");
          final int _cursorIndexOfSigningString = CursorUtil.getColumnIndexOrThrow(_cursor, "signingString");
          final int _cursorIndexOfPayloadJson = CursorUtil.getColumnIndexOrThrow(_cursor, "payloadJson");
          final int _cursorIndexOfPayloadEncrypted = CursorUtil.getColumnIndexOrThrow(_cursor, "payloadEncrypted");
          final int _cursorIndexOfPayloadIvB64 = CursorUtil.getColumnIndexOrThrow(_cursor, "payloadIvB64");
          final int _cursorIndexOfIsTrainingMode = CursorUtil.getColumnIndexOrThrow(_cursor, "isTrainingMode");
          final int _cursorIndexOfIsVoid = CursorUtil.getColumnIndexOrThrow(_cursor, "isVoid");
          final int _cursorIndexOfIsReturn = CursorUtil.getColumnIndexOrThrow(_cursor, "isReturn");
          final int _cursorIndexOfIsReprint = CursorUtil.getColumnIndexOrThrow(_cursor, "isReprint");
          final int _cursorIndexOfDrawerOpened = CursorUtil.getColumnIndexOrThrow(_cursor, "drawerOpened");
          final int _cursorIndexOfHasDiscount = CursorUtil.getColumnIndexOrThrow(_cursor, "hasDiscount");
          final int _cursorIndexOfDiscountAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "discountAmount");
          final int _cursorIndexOfEmployeeId = CursorUtil.getColumnIndexOrThrow(_cursor, "employeeId");
          final int _cursorIndexOfClientTxnId = CursorUtil.getColumnIndexOrThrow(_cursor, "clientTxnId");
          final int _cursorIndexOfCorrectsSequence = CursorUtil.getColumnIndexOrThrow(_cursor, "correctsSequence");
          final int _cursorIndexOfSyncedAtMs = CursorUtil.getColumnIndexOrThrow(_cursor, "syncedAtMs");
          final int _cursorIndexOfCreatedAtMs = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAtMs");
          // The list size equals the number of matching rows, which can be anywhere from 0 to
          // toSeq − fromSeq + 1: for 5 to 8, at most 4.
          final List<ElectronicJournalEntry> _result = new ArrayList<ElectronicJournalEntry>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final ElectronicJournalEntry _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final String _tmpRegisterId;
            _tmpRegisterId = _cursor.getString(_cursorIndexOfRegisterId);
            final long _tmpSequenceNumber;
            // Every sequenceNumber read here lies between fromSeq and toSeq, because the WHERE
            // clause bounds it on both sides.
            _tmpSequenceNumber = _cursor.getLong(_cursorIndexOfSequenceNumber);
            final String _tmpEventType;
            _tmpEventType = _cursor.getString(_cursorIndexOfEventType);
            final String _tmpEventDate;
            _tmpEventDate = _cursor.getString(_cursorIndexOfEventDate);
            final String _tmpEventTime;
            _tmpEventTime = _cursor.getString(_cursorIndexOfEventTime);
            final String _tmpReceiptNo;
            _tmpReceiptNo = _cursor.getString(_cursorIndexOfReceiptNo);
            final String _tmpAmount;
            _tmpAmount = _cursor.getString(_cursorIndexOfAmount);
            final String _tmpPrevSignature;
            _tmpPrevSignature = _cursor.getString(_cursorIndexOfPrevSignature);
            final String _tmpSignature;
            _tmpSignature = _cursor.getString(_cursorIndexOfSignature);
            final String _tmpKeyTier;
            _tmpKeyTier = _cursor.getString(_cursorIndexOfKeyTier);
            final String _tmpSigningString;
            _tmpSigningString = _cursor.getString(_cursorIndexOfSigningString);
            final String _tmpPayloadJson;
            _tmpPayloadJson = _cursor.getString(_cursorIndexOfPayloadJson);
            final boolean _tmpPayloadEncrypted;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfPayloadEncrypted);
            _tmpPayloadEncrypted = _tmp != 0;
            final String _tmpPayloadIvB64;
            if (_cursor.isNull(_cursorIndexOfPayloadIvB64)) {
              _tmpPayloadIvB64 = null;
            } else {
              _tmpPayloadIvB64 = _cursor.getString(_cursorIndexOfPayloadIvB64);
            }
            final boolean _tmpIsTrainingMode;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfIsTrainingMode);
            _tmpIsTrainingMode = _tmp_1 != 0;
            final boolean _tmpIsVoid;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfIsVoid);
            _tmpIsVoid = _tmp_2 != 0;
            final boolean _tmpIsReturn;
            final int _tmp_3;
            _tmp_3 = _cursor.getInt(_cursorIndexOfIsReturn);
            _tmpIsReturn = _tmp_3 != 0;
            final boolean _tmpIsReprint;
            final int _tmp_4;
            _tmp_4 = _cursor.getInt(_cursorIndexOfIsReprint);
            _tmpIsReprint = _tmp_4 != 0;
            final boolean _tmpDrawerOpened;
            final int _tmp_5;
            _tmp_5 = _cursor.getInt(_cursorIndexOfDrawerOpened);
            _tmpDrawerOpened = _tmp_5 != 0;
            final boolean _tmpHasDiscount;
            final int _tmp_6;
            _tmp_6 = _cursor.getInt(_cursorIndexOfHasDiscount);
            _tmpHasDiscount = _tmp_6 != 0;
            final String _tmpDiscountAmount;
            _tmpDiscountAmount = _cursor.getString(_cursorIndexOfDiscountAmount);
            final String _tmpEmployeeId;
            if (_cursor.isNull(_cursorIndexOfEmployeeId)) {
              _tmpEmployeeId = null;
            } else {
              _tmpEmployeeId = _cursor.getString(_cursorIndexOfEmployeeId);
            }
            final String _tmpClientTxnId;
            if (_cursor.isNull(_cursorIndexOfClientTxnId)) {
              _tmpClientTxnId = null;
            } else {
              _tmpClientTxnId = _cursor.getString(_cursorIndexOfClientTxnId);
            }
            final Long _tmpCorrectsSequence;
            if (_cursor.isNull(_cursorIndexOfCorrectsSequence)) {
              _tmpCorrectsSequence = null;
            } else {
              _tmpCorrectsSequence = _cursor.getLong(_cursorIndexOfCorrectsSequence);
            }
            final Long _tmpSyncedAtMs;
            if (_cursor.isNull(_cursorIndexOfSyncedAtMs)) {
              _tmpSyncedAtMs = null;
            } else {
              _tmpSyncedAtMs = _cursor.getLong(_cursorIndexOfSyncedAtMs);
            }
            final long _tmpCreatedAtMs;
            _tmpCreatedAtMs = _cursor.getLong(_cursorIndexOfCreatedAtMs);
            _item = new ElectronicJournalEntry(_tmpId,_tmpRegisterId,_tmpSequenceNumber,_tmpEventType,_tmpEventDate,_tmpEventTime,_tmpReceiptNo,_tmpAmount,_tmpPrevSignature,_tmpSignature,_tmpKeyTier,_tmpSigningString,_tmpPayloadJson,_tmpPayloadEncrypted,_tmpPayloadIvB64,_tmpIsTrainingMode,_tmpIsVoid,_tmpIsReturn,_tmpIsReprint,_tmpDrawerOpened,_tmpHasDiscount,_tmpDiscountAmount,_tmpEmployeeId,_tmpClientTxnId,_tmpCorrectsSequence,_tmpSyncedAtMs,_tmpCreatedAtMs);
            _result.add(_item);
          }
          return _result;
        } finally {
          // The cursor and statement are freed even when a column read or the entity constructor
          // throws partway through the rows.
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Returns the highest sequenceNumber stored for one register, or null when the register has no
  // rows. A register holding sequences 1 to 5 yields 5.
  @Override
  public Object getMaxSequence(final String registerId,
      final Continuation<? super Long> $completion) {
    // MAX over no matching rows still produces one row whose single column is NULL, so an empty
    // register reaches the isNull branch below rather than the missing-row branch.
    final String _sql = "SELECT MAX(sequenceNumber) FROM electronic_journal WHERE registerId = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, registerId);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Long>() {
      @Override
      @Nullable
      public Long call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Long _result;
          // The outer check covers a cursor with no rows. The inner isNull check turns MAX over
          // zero rows into null instead of the 0 that getLong would give, so callers can tell an
          // empty register from one whose highest sequence is 0.
          if (_cursor.moveToFirst()) {
            if (_cursor.isNull(0)) {
              _result = null;
            } else {
              // Column 0 is read by position because the query returns the single MAX value.
              _result = _cursor.getLong(0);
            }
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

  // Returns the entry with the highest sequenceNumber for one register, or null when it has none.
  @Override
  public Object getLastEntry(final String registerId,
      final Continuation<? super ElectronicJournalEntry> $completion) {
    // Descending order with LIMIT 1 picks the largest sequence number: for sequences 1, 2 and 7,
    // the row with 7 is returned.
    final String _sql = "SELECT * FROM electronic_journal WHERE registerId = ? ORDER BY sequenceNumber DESC LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, registerId);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<ElectronicJournalEntry>() {
      @Override
      @Nullable
      public ElectronicJournalEntry call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfRegisterId = CursorUtil.getColumnIndexOrThrow(_cursor, "registerId");
          final int _cursorIndexOfSequenceNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "sequenceNumber");
          final int _cursorIndexOfEventType = CursorUtil.getColumnIndexOrThrow(_cursor, "eventType");
          final int _cursorIndexOfEventDate = CursorUtil.getColumnIndexOrThrow(_cursor, "eventDate");
          final int _cursorIndexOfEventTime = CursorUtil.getColumnIndexOrThrow(_cursor, "eventTime");
          final int _cursorIndexOfReceiptNo = CursorUtil.getColumnIndexOrThrow(_cursor, "receiptNo");
          final int _cursorIndexOfAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "amount");
          final int _cursorIndexOfPrevSignature = CursorUtil.getColumnIndexOrThrow(_cursor, "prevSignature");
          final int _cursorIndexOfSignature = CursorUtil.getColumnIndexOrThrow(_cursor, "signature");
          final int _cursorIndexOfKeyTier = CursorUtil.getColumnIndexOrThrow(_cursor, "keyTier");
          final int _cursorIndexOfSigningString = CursorUtil.getColumnIndexOrThrow(_cursor, "signingString");
          final int _cursorIndexOfPayloadJson = CursorUtil.getColumnIndexOrThrow(_cursor, "payloadJson");
          final int _cursorIndexOfPayloadEncrypted = CursorUtil.getColumnIndexOrThrow(_cursor, "payloadEncrypted");
          final int _cursorIndexOfPayloadIvB64 = CursorUtil.getColumnIndexOrThrow(_cursor, "payloadIvB64");
          final int _cursorIndexOfIsTrainingMode = CursorUtil.getColumnIndexOrThrow(_cursor, "isTrainingMode");
          final int _cursorIndexOfIsVoid = CursorUtil.getColumnIndexOrThrow(_cursor, "isVoid");
          final int _cursorIndexOfIsReturn = CursorUtil.getColumnIndexOrThrow(_cursor, "isReturn");
          final int _cursorIndexOfIsReprint = CursorUtil.getColumnIndexOrThrow(_cursor, "isReprint");
          final int _cursorIndexOfDrawerOpened = CursorUtil.getColumnIndexOrThrow(_cursor, "drawerOpened");
          final int _cursorIndexOfHasDiscount = CursorUtil.getColumnIndexOrThrow(_cursor, "hasDiscount");
          final int _cursorIndexOfDiscountAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "discountAmount");
          final int _cursorIndexOfEmployeeId = CursorUtil.getColumnIndexOrThrow(_cursor, "employeeId");
          final int _cursorIndexOfClientTxnId = CursorUtil.getColumnIndexOrThrow(_cursor, "clientTxnId");
          final int _cursorIndexOfCorrectsSequence = CursorUtil.getColumnIndexOrThrow(_cursor, "correctsSequence");
          final int _cursorIndexOfSyncedAtMs = CursorUtil.getColumnIndexOrThrow(_cursor, "syncedAtMs");
          final int _cursorIndexOfCreatedAtMs = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAtMs");
          final ElectronicJournalEntry _result;
          // At most one row can come back, so moveToFirst decides between building the entry and
          // returning null.
          if (_cursor.moveToFirst()) {
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final String _tmpRegisterId;
            _tmpRegisterId = _cursor.getString(_cursorIndexOfRegisterId);
            final long _tmpSequenceNumber;
            _tmpSequenceNumber = _cursor.getLong(_cursorIndexOfSequenceNumber);
            final String _tmpEventType;
            _tmpEventType = _cursor.getString(_cursorIndexOfEventType);
            final String _tmpEventDate;
            _tmpEventDate = _cursor.getString(_cursorIndexOfEventDate);
            final String _tmpEventTime;
            _tmpEventTime = _cursor.getString(_cursorIndexOfEventTime);
            final String _tmpReceiptNo;
            _tmpReceiptNo = _cursor.getString(_cursorIndexOfReceiptNo);
            final String _tmpAmount;
            _tmpAmount = _cursor.getString(_cursorIndexOfAmount);
            final String _tmpPrevSignature;
            _tmpPrevSignature = _cursor.getString(_cursorIndexOfPrevSignature);
            final String _tmpSignature;
            _tmpSignature = _cursor.getString(_cursorIndexOfSignature);
            final String _tmpKeyTier;
            _tmpKeyTier = _cursor.getString(_cursorIndexOfKeyTier);
            final String _tmpSigningString;
            _tmpSigningString = _cursor.getString(_cursorIndexOfSigningString);
            final String _tmpPayloadJson;
            _tmpPayloadJson = _cursor.getString(_cursorIndexOfPayloadJson);
            final boolean _tmpPayloadEncrypted;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfPayloadEncrypted);
            _tmpPayloadEncrypted = _tmp != 0;
            final String _tmpPayloadIvB64;
            if (_cursor.isNull(_cursorIndexOfPayloadIvB64)) {
              _tmpPayloadIvB64 = null;
            } else {
              _tmpPayloadIvB64 = _cursor.getString(_cursorIndexOfPayloadIvB64);
            }
            final boolean _tmpIsTrainingMode;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfIsTrainingMode);
            _tmpIsTrainingMode = _tmp_1 != 0;
            final boolean _tmpIsVoid;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfIsVoid);
            _tmpIsVoid = _tmp_2 != 0;
            final boolean _tmpIsReturn;
            final int _tmp_3;
            _tmp_3 = _cursor.getInt(_cursorIndexOfIsReturn);
            _tmpIsReturn = _tmp_3 != 0;
            final boolean _tmpIsReprint;
            final int _tmp_4;
            _tmp_4 = _cursor.getInt(_cursorIndexOfIsReprint);
            _tmpIsReprint = _tmp_4 != 0;
            final boolean _tmpDrawerOpened;
            final int _tmp_5;
            _tmp_5 = _cursor.getInt(_cursorIndexOfDrawerOpened);
            _tmpDrawerOpened = _tmp_5 != 0;
            final boolean _tmpHasDiscount;
            final int _tmp_6;
            _tmp_6 = _cursor.getInt(_cursorIndexOfHasDiscount);
            _tmpHasDiscount = _tmp_6 != 0;
            final String _tmpDiscountAmount;
            _tmpDiscountAmount = _cursor.getString(_cursorIndexOfDiscountAmount);
            final String _tmpEmployeeId;
            if (_cursor.isNull(_cursorIndexOfEmployeeId)) {
              _tmpEmployeeId = null;
            } else {
              _tmpEmployeeId = _cursor.getString(_cursorIndexOfEmployeeId);
            }
            final String _tmpClientTxnId;
            if (_cursor.isNull(_cursorIndexOfClientTxnId)) {
              _tmpClientTxnId = null;
            } else {
              _tmpClientTxnId = _cursor.getString(_cursorIndexOfClientTxnId);
            }
            final Long _tmpCorrectsSequence;
            if (_cursor.isNull(_cursorIndexOfCorrectsSequence)) {
              _tmpCorrectsSequence = null;
            } else {
              _tmpCorrectsSequence = _cursor.getLong(_cursorIndexOfCorrectsSequence);
            }
            final Long _tmpSyncedAtMs;
            if (_cursor.isNull(_cursorIndexOfSyncedAtMs)) {
              _tmpSyncedAtMs = null;
            } else {
              _tmpSyncedAtMs = _cursor.getLong(_cursorIndexOfSyncedAtMs);
            }
            final long _tmpCreatedAtMs;
            _tmpCreatedAtMs = _cursor.getLong(_cursorIndexOfCreatedAtMs);
            _result = new ElectronicJournalEntry(_tmpId,_tmpRegisterId,_tmpSequenceNumber,_tmpEventType,_tmpEventDate,_tmpEventTime,_tmpReceiptNo,_tmpAmount,_tmpPrevSignature,_tmpSignature,_tmpKeyTier,_tmpSigningString,_tmpPayloadJson,_tmpPayloadEncrypted,_tmpPayloadIvB64,_tmpIsTrainingMode,_tmpIsVoid,_tmpIsReturn,_tmpIsReprint,_tmpDrawerOpened,_tmpHasDiscount,_tmpDiscountAmount,_tmpEmployeeId,_tmpClientTxnId,_tmpCorrectsSequence,_tmpSyncedAtMs,_tmpCreatedAtMs);
          } else {
            // An empty register reaches this branch, so callers must handle null rather than
            // expect an entry with default values.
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

  // Returns how many entries one register holds; an empty register yields 0.
  @Override
  public Object countForRegister(final String registerId,
      final Continuation<? super Long> $completion) {
    // COUNT(*) always produces exactly one row, even when nothing matches, so the value is read by
    // position from column 0.
    final String _sql = "SELECT COUNT(*) FROM electronic_journal WHERE registerId = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, registerId);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Long>() {
      @Override
      @NonNull
      public Long call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Long _result;
          // The row is always present for COUNT, so the 0 fallback only applies if the cursor
          // unexpectedly has no row. Either way the method never returns null.
          if (_cursor.moveToFirst()) {
            final long _tmp;
            _tmp = _cursor.getLong(0);
            _result = _tmp;
          } else {
            _result = 0L;
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Counts entries across every register in the table, with no filter.
  @Override
  public Object countAll(final Continuation<? super Long> $completion) {
    final String _sql = "SELECT COUNT(*) FROM electronic_journal";
    // The statement is acquired with zero arguments because the SQL has no placeholders, so
    // nothing is bound before execution.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Long>() {
      @Override
      @NonNull
      public Long call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Long _result;
          // Same single-row read as countForRegister: the count is in column 0, with 0 returned if
          // the cursor has no row.
          if (_cursor.moveToFirst()) {
            final long _tmp;
            _tmp = _cursor.getLong(0);
            _result = _tmp;
          } else {
            _result = 0L;
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Returns one register's entries whose syncedAtMs is NULL, in ascending sequence order.
  @Override
  public Object getUnsynced(final String registerId,
      final Continuation<? super List<ElectronicJournalEntry>> $completion) {
    // IS NULL is used because comparing with = NULL matches nothing in SQL. A row with any stored
    // value, including 0, counts as synced and is left out, so recording a sync time of 0 would
    // hide the row from this list.
    final String _sql = "SELECT * FROM electronic_journal WHERE registerId = ? AND syncedAtMs IS NULL ORDER BY sequenceNumber ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, registerId);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<ElectronicJournalEntry>>() {
      @Override
      @NonNull
      public List<ElectronicJournalEntry> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfRegisterId = CursorUtil.getColumnIndexOrThrow(_cursor, "registerId");
          final int _cursorIndexOfSequenceNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "sequenceNumber");
          final int _cursorIndexOfEventType = CursorUtil.getColumnIndexOrThrow(_cursor, "eventType");
          final int _cursorIndexOfEventDate = CursorUtil.getColumnIndexOrThrow(_cursor, "eventDate");
          final int _cursorIndexOfEventTime = CursorUtil.getColumnIndexOrThrow(_cursor, "eventTime");
          final int _cursorIndexOfReceiptNo = CursorUtil.getColumnIndexOrThrow(_cursor, "receiptNo");
          final int _cursorIndexOfAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "amount");
          final int _cursorIndexOfPrevSignature = CursorUtil.getColumnIndexOrThrow(_cursor, "prevSignature");
          final int _cursorIndexOfSignature = CursorUtil.getColumnIndexOrThrow(_cursor, "signature");
          final int _cursorIndexOfKeyTier = CursorUtil.getColumnIndexOrThrow(_cursor, "keyTier");
          final int _cursorIndexOfSigningString = CursorUtil.getColumnIndexOrThrow(_cursor, "signingString");
          final int _cursorIndexOfPayloadJson = CursorUtil.getColumnIndexOrThrow(_cursor, "payloadJson");
          final int _cursorIndexOfPayloadEncrypted = CursorUtil.getColumnIndexOrThrow(_cursor, "payloadEncrypted");
          final int _cursorIndexOfPayloadIvB64 = CursorUtil.getColumnIndexOrThrow(_cursor, "payloadIvB64");
          final int _cursorIndexOfIsTrainingMode = CursorUtil.getColumnIndexOrThrow(_cursor, "isTrainingMode");
          final int _cursorIndexOfIsVoid = CursorUtil.getColumnIndexOrThrow(_cursor, "isVoid");
          final int _cursorIndexOfIsReturn = CursorUtil.getColumnIndexOrThrow(_cursor, "isReturn");
          final int _cursorIndexOfIsReprint = CursorUtil.getColumnIndexOrThrow(_cursor, "isReprint");
          final int _cursorIndexOfDrawerOpened = CursorUtil.getColumnIndexOrThrow(_cursor, "drawerOpened");
          final int _cursorIndexOfHasDiscount = CursorUtil.getColumnIndexOrThrow(_cursor, "hasDiscount");
          final int _cursorIndexOfDiscountAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "discountAmount");
          final int _cursorIndexOfEmployeeId = CursorUtil.getColumnIndexOrThrow(_cursor, "employeeId");
          final int _cursorIndexOfClientTxnId = CursorUtil.getColumnIndexOrThrow(_cursor, "clientTxnId");
          final int _cursorIndexOfCorrectsSequence = CursorUtil.getColumnIndexOrThrow(_cursor, "correctsSequence");
          final int _cursorIndexOfSyncedAtMs = CursorUtil.getColumnIndexOrThrow(_cursor, "syncedAtMs");
          final int _cursorIndexOfCreatedAtMs = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAtMs");
          final List<ElectronicJournalEntry> _result = new ArrayList<ElectronicJournalEntry>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final ElectronicJournalEntry _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final String _tmpRegisterId;
            _tmpRegisterId = _cursor.getString(_cursorIndexOfRegisterId);
            final long _tmpSequenceNumber;
            _tmpSequenceNumber = _cursor.getLong(_cursorIndexOfSequenceNumber);
            final String _tmpEventType;
            _tmpEventType = _cursor.getString(_cursorIndexOfEventType);
            final String _tmpEventDate;
            _tmpEventDate = _cursor.getString(_cursorIndexOfEventDate);
            final String _tmpEventTime;
            _tmpEventTime = _cursor.getString(_cursorIndexOfEventTime);
            final String _tmpReceiptNo;
            _tmpReceiptNo = _cursor.getString(_cursorIndexOfReceiptNo);
            final String _tmpAmount;
            _tmpAmount = _cursor.getString(_cursorIndexOfAmount);
            final String _tmpPrevSignature;
            _tmpPrevSignature = _cursor.getString(_cursorIndexOfPrevSignature);
            final String _tmpSignature;
            _tmpSignature = _cursor.getString(_cursorIndexOfSignature);
            final String _tmpKeyTier;
            _tmpKeyTier = _cursor.getString(_cursorIndexOfKeyTier);
            final String _tmpSigningString;
            _tmpSigningString = _cursor.getString(_cursorIndexOfSigningString);
            final String _tmpPayloadJson;
            _tmpPayloadJson = _cursor.getString(_cursorIndexOfPayloadJson);
            final boolean _tmpPayloadEncrypted;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfPayloadEncrypted);
            _tmpPayloadEncrypted = _tmp != 0;
            final String _tmpPayloadIvB64;
            if (_cursor.isNull(_cursorIndexOfPayloadIvB64)) {
              _tmpPayloadIvB64 = null;
            } else {
              _tmpPayloadIvB64 = _cursor.getString(_cursorIndexOfPayloadIvB64);
            }
            final boolean _tmpIsTrainingMode;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfIsTrainingMode);
            _tmpIsTrainingMode = _tmp_1 != 0;
            final boolean _tmpIsVoid;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfIsVoid);
            _tmpIsVoid = _tmp_2 != 0;
            final boolean _tmpIsReturn;
            final int _tmp_3;
            _tmp_3 = _cursor.getInt(_cursorIndexOfIsReturn);
            _tmpIsReturn = _tmp_3 != 0;
            final boolean _tmpIsReprint;
            final int _tmp_4;
            _tmp_4 = _cursor.getInt(_cursorIndexOfIsReprint);
            _tmpIsReprint = _tmp_4 != 0;
            final boolean _tmpDrawerOpened;
            final int _tmp_5;
            _tmp_5 = _cursor.getInt(_cursorIndexOfDrawerOpened);
            _tmpDrawerOpened = _tmp_5 != 0;
            final boolean _tmpHasDiscount;
            final int _tmp_6;
            _tmp_6 = _cursor.getInt(_cursorIndexOfHasDiscount);
            _tmpHasDiscount = _tmp_6 != 0;
            final String _tmpDiscountAmount;
            _tmpDiscountAmount = _cursor.getString(_cursorIndexOfDiscountAmount);
            final String _tmpEmployeeId;
            if (_cursor.isNull(_cursorIndexOfEmployeeId)) {
              _tmpEmployeeId = null;
            } else {
              _tmpEmployeeId = _cursor.getString(_cursorIndexOfEmployeeId);
            }
            final String _tmpClientTxnId;
            if (_cursor.isNull(_cursorIndexOfClientTxnId)) {
              _tmpClientTxnId = null;
            } else {
              _tmpClientTxnId = _cursor.getString(_cursorIndexOfClientTxnId);
            }
            final Long _tmpCorrectsSequence;
            if (_cursor.isNull(_cursorIndexOfCorrectsSequence)) {
              _tmpCorrectsSequence = null;
            } else {
              _tmpCorrectsSequence = _cursor.getLong(_cursorIndexOfCorrectsSequence);
            }
            final Long _tmpSyncedAtMs;
            // Because of the IS NULL filter, this branch sets null for every returned row, so each
            // entry in the result has a null syncedAtMs.
            if (_cursor.isNull(_cursorIndexOfSyncedAtMs)) {
              _tmpSyncedAtMs = null;
            } else {
              _tmpSyncedAtMs = _cursor.getLong(_cursorIndexOfSyncedAtMs);
            }
            final long _tmpCreatedAtMs;
            _tmpCreatedAtMs = _cursor.getLong(_cursorIndexOfCreatedAtMs);
            _item = new ElectronicJournalEntry(_tmpId,_tmpRegisterId,_tmpSequenceNumber,_tmpEventType,_tmpEventDate,_tmpEventTime,_tmpReceiptNo,_tmpAmount,_tmpPrevSignature,_tmpSignature,_tmpKeyTier,_tmpSigningString,_tmpPayloadJson,_tmpPayloadEncrypted,_tmpPayloadIvB64,_tmpIsTrainingMode,_tmpIsVoid,_tmpIsReturn,_tmpIsReprint,_tmpDrawerOpened,_tmpHasDiscount,_tmpDiscountAmount,_tmpEmployeeId,_tmpClientTxnId,_tmpCorrectsSequence,_tmpSyncedAtMs,_tmpCreatedAtMs);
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

  // Returns one register's entries with a sequence number strictly greater than afterSequence,
  // ascending.
  @Override
  public Object getAfterSequence(final String registerId, final long afterSequence,
      final Continuation<? super List<ElectronicJournalEntry>> $completion) {
    // The strict > excludes the given number itself: afterSequence 10 returns 11, 12 and onward.
    // Passing the value from getMaxSequence returns an empty list until a higher sequence is
    // stored.
    final String _sql = "SELECT * FROM electronic_journal WHERE registerId = ? AND sequenceNumber > ? ORDER BY sequenceNumber ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindString(_argIndex, registerId);
    _argIndex = 2;
    // afterSequence is a primitive long bound at index 2, after the registerId at index 1. A
    // caller with no previous position has to choose a starting number, since null cannot be
    // passed.
    _statement.bindLong(_argIndex, afterSequence);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<ElectronicJournalEntry>>() {
      @Override
      @NonNull
      public List<ElectronicJournalEntry> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfRegisterId = CursorUtil.getColumnIndexOrThrow(_cursor, "registerId");
          final int _cursorIndexOfSequenceNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "sequenceNumber");
          final int _cursorIndexOfEventType = CursorUtil.getColumnIndexOrThrow(_cursor, "eventType");
          final int _cursorIndexOfEventDate = CursorUtil.getColumnIndexOrThrow(_cursor, "eventDate");
          final int _cursorIndexOfEventTime = CursorUtil.getColumnIndexOrThrow(_cursor, "eventTime");
          final int _cursorIndexOfReceiptNo = CursorUtil.getColumnIndexOrThrow(_cursor, "receiptNo");
          final int _cursorIndexOfAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "amount");
          final int _cursorIndexOfPrevSignature = CursorUtil.getColumnIndexOrThrow(_cursor, "prevSignature");
          final int _cursorIndexOfSignature = CursorUtil.getColumnIndexOrThrow(_cursor, "signature");
          final int _cursorIndexOfKeyTier = CursorUtil.getColumnIndexOrThrow(_cursor, "keyTier");
          final int _cursorIndexOfSigningString = CursorUtil.getColumnIndexOrThrow(_cursor, "signingString");
          final int _cursorIndexOfPayloadJson = CursorUtil.getColumnIndexOrThrow(_cursor, "payloadJson");
          final int _cursorIndexOfPayloadEncrypted = CursorUtil.getColumnIndexOrThrow(_cursor, "payloadEncrypted");
          final int _cursorIndexOfPayloadIvB64 = CursorUtil.getColumnIndexOrThrow(_cursor, "payloadIvB64");
          final int _cursorIndexOfIsTrainingMode = CursorUtil.getColumnIndexOrThrow(_cursor, "isTrainingMode");
          final int _cursorIndexOfIsVoid = CursorUtil.getColumnIndexOrThrow(_cursor, "isVoid");
          final int _cursorIndexOfIsReturn = CursorUtil.getColumnIndexOrThrow(_cursor, "isReturn");
          final int _cursorIndexOfIsReprint = CursorUtil.getColumnIndexOrThrow(_cursor, "isReprint");
          final int _cursorIndexOfDrawerOpened = CursorUtil.getColumnIndexOrThrow(_cursor, "drawerOpened");
          final int _cursorIndexOfHasDiscount = CursorUtil.getColumnIndexOrThrow(_cursor, "hasDiscount");
          final int _cursorIndexOfDiscountAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "discountAmount");
          final int _cursorIndexOfEmployeeId = CursorUtil.getColumnIndexOrThrow(_cursor, "employeeId");
          final int _cursorIndexOfClientTxnId = CursorUtil.getColumnIndexOrThrow(_cursor, "clientTxnId");
          final int _cursorIndexOfCorrectsSequence = CursorUtil.getColumnIndexOrThrow(_cursor, "correctsSequence");
          final int _cursorIndexOfSyncedAtMs = CursorUtil.getColumnIndexOrThrow(_cursor, "syncedAtMs");
          final int _cursorIndexOfCreatedAtMs = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAtMs");
          final List<ElectronicJournalEntry> _result = new ArrayList<ElectronicJournalEntry>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final ElectronicJournalEntry _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final String _tmpRegisterId;
            _tmpRegisterId = _cursor.getString(_cursorIndexOfRegisterId);
            final long _tmpSequenceNumber;
            // Every sequence number read here is greater than afterSequence, and the rows arrive
            // in ascending order, so the last entry's sequence number can be passed as
            // afterSequence to fetch only later entries.
            _tmpSequenceNumber = _cursor.getLong(_cursorIndexOfSequenceNumber);
            final String _tmpEventType;
            _tmpEventType = _cursor.getString(_cursorIndexOfEventType);
            final String _tmpEventDate;
            _tmpEventDate = _cursor.getString(_cursorIndexOfEventDate);
            final String _tmpEventTime;
            _tmpEventTime = _cursor.getString(_cursorIndexOfEventTime);
            final String _tmpReceiptNo;
            _tmpReceiptNo = _cursor.getString(_cursorIndexOfReceiptNo);
            final String _tmpAmount;
            _tmpAmount = _cursor.getString(_cursorIndexOfAmount);
            final String _tmpPrevSignature;
            _tmpPrevSignature = _cursor.getString(_cursorIndexOfPrevSignature);
            final String _tmpSignature;
            _tmpSignature = _cursor.getString(_cursorIndexOfSignature);
            final String _tmpKeyTier;
            _tmpKeyTier = _cursor.getString(_cursorIndexOfKeyTier);
            final String _tmpSigningString;
            _tmpSigningString = _cursor.getString(_cursorIndexOfSigningString);
            final String _tmpPayloadJson;
            _tmpPayloadJson = _cursor.getString(_cursorIndexOfPayloadJson);
            final boolean _tmpPayloadEncrypted;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfPayloadEncrypted);
            _tmpPayloadEncrypted = _tmp != 0;
            final String _tmpPayloadIvB64;
            if (_cursor.isNull(_cursorIndexOfPayloadIvB64)) {
              _tmpPayloadIvB64 = null;
            } else {
              _tmpPayloadIvB64 = _cursor.getString(_cursorIndexOfPayloadIvB64);
            }
            final boolean _tmpIsTrainingMode;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfIsTrainingMode);
            _tmpIsTrainingMode = _tmp_1 != 0;
            final boolean _tmpIsVoid;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfIsVoid);
            _tmpIsVoid = _tmp_2 != 0;
            final boolean _tmpIsReturn;
            final int _tmp_3;
            _tmp_3 = _cursor.getInt(_cursorIndexOfIsReturn);
            _tmpIsReturn = _tmp_3 != 0;
            final boolean _tmpIsReprint;
            final int _tmp_4;
            _tmp_4 = _cursor.getInt(_cursorIndexOfIsReprint);
            _tmpIsReprint = _tmp_4 != 0;
            final boolean _tmpDrawerOpened;
            final int _tmp_5;
            _tmp_5 = _cursor.getInt(_cursorIndexOfDrawerOpened);
            _tmpDrawerOpened = _tmp_5 != 0;
            final boolean _tmpHasDiscount;
            final int _tmp_6;
            _tmp_6 = _cursor.getInt(_cursorIndexOfHasDiscount);
            _tmpHasDiscount = _tmp_6 != 0;
            final String _tmpDiscountAmount;
            _tmpDiscountAmount = _cursor.getString(_cursorIndexOfDiscountAmount);
            final String _tmpEmployeeId;
            if (_cursor.isNull(_cursorIndexOfEmployeeId)) {
              _tmpEmployeeId = null;
            } else {
              _tmpEmployeeId = _cursor.getString(_cursorIndexOfEmployeeId);
            }
            final String _tmpClientTxnId;
            if (_cursor.isNull(_cursorIndexOfClientTxnId)) {
              _tmpClientTxnId = null;
            } else {
              _tmpClientTxnId = _cursor.getString(_cursorIndexOfClientTxnId);
            }
            final Long _tmpCorrectsSequence;
            if (_cursor.isNull(_cursorIndexOfCorrectsSequence)) {
              _tmpCorrectsSequence = null;
            } else {
              _tmpCorrectsSequence = _cursor.getLong(_cursorIndexOfCorrectsSequence);
            }
            final Long _tmpSyncedAtMs;
            if (_cursor.isNull(_cursorIndexOfSyncedAtMs)) {
              _tmpSyncedAtMs = null;
            } else {
              _tmpSyncedAtMs = _cursor.getLong(_cursorIndexOfSyncedAtMs);
            }
            final long _tmpCreatedAtMs;
            _tmpCreatedAtMs = _cursor.getLong(_cursorIndexOfCreatedAtMs);
            _item = new ElectronicJournalEntry(_tmpId,_tmpRegisterId,_tmpSequenceNumber,_tmpEventType,_tmpEventDate,_tmpEventTime,_tmpReceiptNo,_tmpAmount,_tmpPrevSignature,_tmpSignature,_tmpKeyTier,_tmpSigningString,_tmpPayloadJson,_tmpPayloadEncrypted,_tmpPayloadIvB64,_tmpIsTrainingMode,_tmpIsVoid,_tmpIsReturn,_tmpIsReprint,_tmpDrawerOpened,_tmpHasDiscount,_tmpDiscountAmount,_tmpEmployeeId,_tmpClientTxnId,_tmpCorrectsSequence,_tmpSyncedAtMs,_tmpCreatedAtMs);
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

  // Looks up one entry by its client transaction id across all registers, returning null when no
  // row matches.
  @Override
  public Object findByClientTxnId(final String clientTxnId,
      final Continuation<? super ElectronicJournalEntry> $completion) {
    // There is no registerId filter and no ORDER BY. If several rows share a clientTxnId, LIMIT 1
    // returns one of them and the query does not fix which one. Rows with a NULL clientTxnId never
    // match, because = does not match NULL.
    final String _sql = "SELECT * FROM electronic_journal WHERE clientTxnId = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // The id is bound as text at the single placeholder, so matching is an exact string comparison
    // under the column's collation.
    _statement.bindString(_argIndex, clientTxnId);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<ElectronicJournalEntry>() {
      @Override
      @Nullable
      public ElectronicJournalEntry call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfRegisterId = CursorUtil.getColumnIndexOrThrow(_cursor, "registerId");
          final int _cursorIndexOfSequenceNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "sequenceNumber");
          final int _cursorIndexOfEventType = CursorUtil.getColumnIndexOrThrow(_cursor, "eventType");
          final int _cursorIndexOfEventDate = CursorUtil.getColumnIndexOrThrow(_cursor, "eventDate");
          final int _cursorIndexOfEventTime = CursorUtil.getColumnIndexOrThrow(_cursor, "eventTime");
          final int _cursorIndexOfReceiptNo = CursorUtil.getColumnIndexOrThrow(_cursor, "receiptNo");
          final int _cursorIndexOfAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "amount");
          final int _cursorIndexOfPrevSignature = CursorUtil.getColumnIndexOrThrow(_cursor, "prevSignature");
          final int _cursorIndexOfSignature = CursorUtil.getColumnIndexOrThrow(_cursor, "signature");
          final int _cursorIndexOfKeyTier = CursorUtil.getColumnIndexOrThrow(_cursor, "keyTier");
          final int _cursorIndexOfSigningString = CursorUtil.getColumnIndexOrThrow(_cursor, "signingString");
          final int _cursorIndexOfPayloadJson = CursorUtil.getColumnIndexOrThrow(_cursor, "payloadJson");
          final int _cursorIndexOfPayloadEncrypted = CursorUtil.getColumnIndexOrThrow(_cursor, "payloadEncrypted");
          final int _cursorIndexOfPayloadIvB64 = CursorUtil.getColumnIndexOrThrow(_cursor, "payloadIvB64");
          final int _cursorIndexOfIsTrainingMode = CursorUtil.getColumnIndexOrThrow(_cursor, "isTrainingMode");
          final int _cursorIndexOfIsVoid = CursorUtil.getColumnIndexOrThrow(_cursor, "isVoid");
          final int _cursorIndexOfIsReturn = CursorUtil.getColumnIndexOrThrow(_cursor, "isReturn");
          final int _cursorIndexOfIsReprint = CursorUtil.getColumnIndexOrThrow(_cursor, "isReprint");
          final int _cursorIndexOfDrawerOpened = CursorUtil.getColumnIndexOrThrow(_cursor, "drawerOpened");
          final int _cursorIndexOfHasDiscount = CursorUtil.getColumnIndexOrThrow(_cursor, "hasDiscount");
          final int _cursorIndexOfDiscountAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "discountAmount");
          final int _cursorIndexOfEmployeeId = CursorUtil.getColumnIndexOrThrow(_cursor, "employeeId");
          final int _cursorIndexOfClientTxnId = CursorUtil.getColumnIndexOrThrow(_cursor, "clientTxnId");
          final int _cursorIndexOfCorrectsSequence = CursorUtil.getColumnIndexOrThrow(_cursor, "correctsSequence");
          final int _cursorIndexOfSyncedAtMs = CursorUtil.getColumnIndexOrThrow(_cursor, "syncedAtMs");
          final int _cursorIndexOfCreatedAtMs = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAtMs");
          final ElectronicJournalEntry _result;
          // moveToFirst is true only when a matching row exists. In that case the same 27-column
          // mapping as the list queries builds the single entry.
          if (_cursor.moveToFirst()) {
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final String _tmpRegisterId;
            _tmpRegisterId = _cursor.getString(_cursorIndexOfRegisterId);
            final long _tmpSequenceNumber;
            _tmpSequenceNumber = _cursor.getLong(_cursorIndexOfSequenceNumber);
            final String _tmpEventType;
            _tmpEventType = _cursor.getString(_cursorIndexOfEventType);
            final String _tmpEventDate;
            _tmpEventDate = _cursor.getString(_cursorIndexOfEventDate);
            final String _tmpEventTime;
            _tmpEventTime = _cursor.getString(_cursorIndexOfEventTime);
            final String _tmpReceiptNo;
            _tmpReceiptNo = _cursor.getString(_cursorIndexOfReceiptNo);
            final String _tmpAmount;
            _tmpAmount = _cursor.getString(_cursorIndexOfAmount);
            final String _tmpPrevSignature;
            _tmpPrevSignature = _cursor.getString(_cursorIndexOfPrevSignature);
            final String _tmpSignature;
            _tmpSignature = _cursor.getString(_cursorIndexOfSignature);
            final String _tmpKeyTier;
            _tmpKeyTier = _cursor.getString(_cursorIndexOfKeyTier);
            final String _tmpSigningString;
            _tmpSigningString = _cursor.getString(_cursorIndexOfSigningString);
            final String _tmpPayloadJson;
            _tmpPayloadJson = _cursor.getString(_cursorIndexOfPayloadJson);
            final boolean _tmpPayloadEncrypted;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfPayloadEncrypted);
            _tmpPayloadEncrypted = _tmp != 0;
            final String _tmpPayloadIvB64;
            if (_cursor.isNull(_cursorIndexOfPayloadIvB64)) {
              _tmpPayloadIvB64 = null;
            } else {
              _tmpPayloadIvB64 = _cursor.getString(_cursorIndexOfPayloadIvB64);
            }
            final boolean _tmpIsTrainingMode;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfIsTrainingMode);
            _tmpIsTrainingMode = _tmp_1 != 0;
            final boolean _tmpIsVoid;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfIsVoid);
            _tmpIsVoid = _tmp_2 != 0;
            final boolean _tmpIsReturn;
            final int _tmp_3;
            _tmp_3 = _cursor.getInt(_cursorIndexOfIsReturn);
            _tmpIsReturn = _tmp_3 != 0;
            final boolean _tmpIsReprint;
            final int _tmp_4;
            _tmp_4 = _cursor.getInt(_cursorIndexOfIsReprint);
            _tmpIsReprint = _tmp_4 != 0;
            final boolean _tmpDrawerOpened;
            final int _tmp_5;
            _tmp_5 = _cursor.getInt(_cursorIndexOfDrawerOpened);
            _tmpDrawerOpened = _tmp_5 != 0;
            final boolean _tmpHasDiscount;
            final int _tmp_6;
            _tmp_6 = _cursor.getInt(_cursorIndexOfHasDiscount);
            _tmpHasDiscount = _tmp_6 != 0;
            final String _tmpDiscountAmount;
            _tmpDiscountAmount = _cursor.getString(_cursorIndexOfDiscountAmount);
            final String _tmpEmployeeId;
            if (_cursor.isNull(_cursorIndexOfEmployeeId)) {
              _tmpEmployeeId = null;
            } else {
              _tmpEmployeeId = _cursor.getString(_cursorIndexOfEmployeeId);
            }
            final String _tmpClientTxnId;
            if (_cursor.isNull(_cursorIndexOfClientTxnId)) {
              _tmpClientTxnId = null;
            } else {
              _tmpClientTxnId = _cursor.getString(_cursorIndexOfClientTxnId);
            }
            final Long _tmpCorrectsSequence;
            if (_cursor.isNull(_cursorIndexOfCorrectsSequence)) {
              _tmpCorrectsSequence = null;
            } else {
              _tmpCorrectsSequence = _cursor.getLong(_cursorIndexOfCorrectsSequence);
            }
            final Long _tmpSyncedAtMs;
            if (_cursor.isNull(_cursorIndexOfSyncedAtMs)) {
              _tmpSyncedAtMs = null;
            } else {
              _tmpSyncedAtMs = _cursor.getLong(_cursorIndexOfSyncedAtMs);
            }
            final long _tmpCreatedAtMs;
            _tmpCreatedAtMs = _cursor.getLong(_cursorIndexOfCreatedAtMs);
            _result = new ElectronicJournalEntry(_tmpId,_tmpRegisterId,_tmpSequenceNumber,_tmpEventType,_tmpEventDate,_tmpEventTime,_tmpReceiptNo,_tmpAmount,_tmpPrevSignature,_tmpSignature,_tmpKeyTier,_tmpSigningString,_tmpPayloadJson,_tmpPayloadEncrypted,_tmpPayloadIvB64,_tmpIsTrainingMode,_tmpIsVoid,_tmpIsReturn,_tmpIsReprint,_tmpDrawerOpened,_tmpHasDiscount,_tmpDiscountAmount,_tmpEmployeeId,_tmpClientTxnId,_tmpCorrectsSequence,_tmpSyncedAtMs,_tmpCreatedAtMs);
          } else {
            // No matching row gives null, so callers must handle null.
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

  // Returns an empty list because no column needs a Room type converter: every field maps directly
  // to a string, a long, a nullable Long or a 0/1 integer flag.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
