/*
 * Keeps a local SQLite table of sales transactions and exposes it to Kotlin coroutine code as
 * suspend functions and one Flow. Each write runs its SQL inside a Room database transaction on a
 * statement built once in the constructor, and each read maps cursor rows into Transaction objects
 * column by column. A row's upload state lives in two columns that the methods share: uploadedAt
 * is NULL until markAsUploaded stamps it, and holdSyncUntilPhone keeps a row out of the upload
 * queue until releaseSyncHold or updateCustomerPhone clears it. A typical cycle is insert, then
 * getPendingUpload to collect eligible rows oldest first, then markAsUploaded for each row the
 * caller has sent.
 */
package com.veltevel.data.db;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.veltevel.data.entities.Transaction;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;

/**
 * Implements TransactionDao over a single RoomDatabase. Every public method except the Flow
 * returns Object because each one is the Java form of a Kotlin suspend function: it either returns
 * the result directly or returns the coroutine-suspended marker and later resumes $completion. All
 * SQL names the transactions table, so the change tracking behind getPendingUploadCountFlow sees
 * every write made here.
 */
public final class TransactionDao_Impl implements TransactionDao {
  /**
   * The database shared by every statement and query in this class; all transactions begin and end
   * on it.
   */
  private final RoomDatabase __db;

  /**
   * Builds and binds the INSERT used by insert; one adapter is reused for every call, and it
   * compiles its statement once and rebinds it each time.
   */
  private final EntityInsertionAdapter<Transaction> __insertionAdapterOfTransaction;

  /**
   * Each SharedSQLiteStatement keeps one compiled statement that callers borrow with acquire and
   * must hand back with release, so two calls do not bind into the same statement at the same
   * time.
   */
  private final SharedSQLiteStatement __preparedStmtOfMarkAsUploaded;

  /**
   * Used only by updateCustomerPhone; besides the phone, it also re-queues the row for upload.
   */
  private final SharedSQLiteStatement __preparedStmtOfUpdateCustomerPhone;

  /**
   * Used only by releaseSyncHold to clear the upload hold without touching any other column.
   */
  private final SharedSQLiteStatement __preparedStmtOfReleaseSyncHold;

  /**
   * Used only by deletePendingById; its WHERE clause protects rows already stamped as uploaded.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeletePendingById;

  /**
   * Used only by deleteAll; it takes no arguments, so nothing is bound before it runs.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  /**
   * Builds the insertion adapter and the five shared statements but runs no SQL; each query string
   * is compiled on first acquire.
   */
  public TransactionDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    // The adapter owns the mapping from a Transaction object to the 31 columns; the column list in
    // createQuery and the indices in bind must stay in the same order.
    this.__insertionAdapterOfTransaction = new EntityInsertionAdapter<Transaction>(__db) {
      @Override
      protected String createQuery() {
        // With OR REPLACE, a row that clashes on a primary key or unique constraint is deleted and
        // the new one inserted, so re-inserting an object overwrites every column, including
        // uploadedAt and holdSyncUntilPhone, with the object's values rather than keeping what is
        // already stored.
        return "INSERT OR REPLACE INTO `transactions` (`id`,`clientTxnId`,`reference`,`itemsJson`,`subtotal`,`taxTotal`,`total`,`paymentMethod`,`paymentsJson`,`changeGiven`,`storedSaleId`,`transactionKind`,`transactionType`,`status`,`uploadedAt`,`saleUuid`,`parentSaleUuid`,`staffUserId`,`customerPhone`,`customerEmail`,`ecomCustomerName`,`ecomType`,`hansDigest`,`memberId`,`memberNumber`,`priceLevelName`,`holdSyncUntilPhone`,`transactionDescription`,`discountLinesJson`,`tenderLinesJson`,`createdAt`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(SupportSQLiteStatement stmt, Transaction value) {
        // Parameter indices start at 1 and follow the column list exactly, so id is 1 and
        // createdAt is 31. Non-nullable fields are bound directly without a null check.
        stmt.bindString(1, value.getId());
        stmt.bindString(2, value.getClientTxnId());
        stmt.bindString(3, value.getReference());
        stmt.bindString(4, value.getItemsJson());
        // The three amounts and changeGiven are bound as doubles, so they are stored as SQLite
        // REAL values and read back with getDouble.
        stmt.bindDouble(5, value.getSubtotal());
        stmt.bindDouble(6, value.getTaxTotal());
        stmt.bindDouble(7, value.getTotal());
        stmt.bindString(8, value.getPaymentMethod());
        // Nullable fields need an explicit branch because the Android binding API does not accept
        // a null String in bindString; NULL is bound instead.
        if (value.getPaymentsJson() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getPaymentsJson());
        }
        stmt.bindDouble(10, value.getChangeGiven());
        if (value.getStoredSaleId() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.getStoredSaleId());
        }
        stmt.bindString(12, value.getTransactionKind());
        stmt.bindString(13, value.getTransactionType());
        stmt.bindString(14, value.getStatus());
        // uploadedAt is a boxed Long, and NULL here is the state that getPendingUpload,
        // getPendingUploadCountFlow and deletePendingById treat as not yet uploaded.
        if (value.getUploadedAt() == null) {
          stmt.bindNull(15);
        } else {
          stmt.bindLong(15, value.getUploadedAt());
        }
        if (value.getSaleUuid() == null) {
          stmt.bindNull(16);
        } else {
          stmt.bindString(16, value.getSaleUuid());
        }
        if (value.getParentSaleUuid() == null) {
          stmt.bindNull(17);
        } else {
          stmt.bindString(17, value.getParentSaleUuid());
        }
        if (value.getStaffUserId() == null) {
          stmt.bindNull(18);
        } else {
          stmt.bindString(18, value.getStaffUserId());
        }
        if (value.getCustomerPhone() == null) {
          stmt.bindNull(19);
        } else {
          stmt.bindString(19, value.getCustomerPhone());
        }
        if (value.getCustomerEmail() == null) {
          stmt.bindNull(20);
        } else {
          stmt.bindString(20, value.getCustomerEmail());
        }
        if (value.getEcomCustomerName() == null) {
          stmt.bindNull(21);
        } else {
          stmt.bindString(21, value.getEcomCustomerName());
        }
        if (value.getEcomType() == null) {
          stmt.bindNull(22);
        } else {
          stmt.bindString(22, value.getEcomType());
        }
        if (value.getHansDigest() == null) {
          stmt.bindNull(23);
        } else {
          stmt.bindString(23, value.getHansDigest());
        }
        if (value.getMemberId() == null) {
          stmt.bindNull(24);
        } else {
          stmt.bindString(24, value.getMemberId());
        }
        if (value.getMemberNumber() == null) {
          stmt.bindNull(25);
        } else {
          stmt.bindString(25, value.getMemberNumber());
        }
        if (value.getPriceLevelName() == null) {
          stmt.bindNull(26);
        } else {
          stmt.bindString(26, value.getPriceLevelName());
        }
        // SQLite has no boolean type, so the flag is stored as the integer 1 for true and 0 for
        // false; getPendingUpload filters on holdSyncUntilPhone = 0, which matches this encoding.
        final int _tmp;
        _tmp = value.getHoldSyncUntilPhone() ? 1 : 0;
        stmt.bindLong(27, _tmp);
        if (value.getTransactionDescription() == null) {
          stmt.bindNull(28);
        } else {
          stmt.bindString(28, value.getTransactionDescription());
        }
        if (value.getDiscountLinesJson() == null) {
          stmt.bindNull(29);
        } else {
          stmt.bindString(29, value.getDiscountLinesJson());
        }
        if (value.getTenderLinesJson() == null) {
          stmt.bindNull(30);
        } else {
          stmt.bindString(30, value.getTenderLinesJson());
        }
        // createdAt is the sort key for both list queries: oldest first in getPendingUpload and
        // newest first in getRecentTransactions.
        stmt.bindLong(31, value.getCreatedAt());
      }
    };
    // Stamps one row, matched by id, with the given upload time; a non-NULL uploadedAt takes the
    // row out of the pending queue and the pending count.
    this.__preparedStmtOfMarkAsUploaded = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE transactions SET uploadedAt = ? WHERE id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateCustomerPhone = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Matched by clientTxnId rather than id, and it touches every row with that value. Setting
        // uploadedAt back to NULL and holdSyncUntilPhone to 0 in one statement makes the row
        // eligible for getPendingUpload again, so it is sent once more with the new phone.
        final String _query = "\n        UPDATE transactions\n        SET customerPhone = ?, uploadedAt = NULL, holdSyncUntilPhone = 0\n        WHERE clientTxnId = ?\n        ";
        return _query;
      }
    };
    this.__preparedStmtOfReleaseSyncHold = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Only clears the hold, so a row whose uploadedAt is still NULL then appears in
        // getPendingUpload; a row that was already uploaded stays out.
        final String _query = "UPDATE transactions SET holdSyncUntilPhone = 0 WHERE clientTxnId = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeletePendingById = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // The uploadedAt IS NULL condition means a row that has been stamped is never deleted
        // here; asking to delete it removes zero rows and raises no error.
        final String _query = "DELETE FROM transactions WHERE id = ? AND uploadedAt IS NULL";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Removes every row, uploaded or not, with no filter.
        final String _query = "DELETE FROM transactions";
        return _query;
      }
    };
  }

  /**
   * Adds or overwrites one row through the adapter. Passing true to CoroutinesRoom.execute marks
   * this as write work that runs inside a database transaction, off the caller's thread.
   */
  @Override
  public Object insert(final Transaction txn, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        // The explicit begin, setTransactionSuccessful and end steps mean a failure inside insert
        // skips the success mark, so endTransaction rolls the insert back instead of committing.
        __db.beginTransaction();
        try {
          // The adapter acquires its statement, binds the object through bind, executes it and
          // releases the statement.
          __insertionAdapterOfTransaction.insert(txn);
          __db.setTransactionSuccessful();
          // Unit.INSTANCE is the Kotlin Unit value that the suspend function resumes with.
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  /**
   * Sets uploadedAt for the row whose id matches. The timestamp is stored as given, with no unit
   * conversion, so callers must use the same unit as createdAt if the two are compared.
   */
  @Override
  public Object markAsUploaded(final String id, final long timestamp,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        // Borrows the shared compiled statement; the outer finally returns it even if binding-time
        // work or execution throws.
        final SupportSQLiteStatement _stmt = __preparedStmtOfMarkAsUploaded.acquire();
        int _argIndex = 1;
        // Argument 1 is the first ? in the SET clause and argument 2 the id in WHERE; swapping
        // them would write the id into uploadedAt.
        _stmt.bindLong(_argIndex, timestamp);
        _argIndex = 2;
        _stmt.bindString(_argIndex, id);
        try {
          __db.beginTransaction();
          try {
            // The number of changed rows is discarded, so an unknown id is a silent no-op rather
            // than an error.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          // release must run after endTransaction so the statement is not handed to another caller
          // while this transaction still uses it.
          __preparedStmtOfMarkAsUploaded.release(_stmt);
        }
      }
    }, $completion);
  }

  /**
   * Changes the customer phone for a clientTxnId and puts the row back into the upload queue; see
   * the statement built in the constructor for the columns it resets.
   */
  @Override
  public Object updateCustomerPhone(final String clientTxnId, final String phone,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateCustomerPhone.acquire();
        int _argIndex = 1;
        // A null phone is bound as NULL, which clears the stored phone while still resetting
        // uploadedAt and the hold, so the row is re-queued either way.
        if (phone == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, phone);
        }
        _argIndex = 2;
        // clientTxnId is bound with bindString, so it must be non-null.
        _stmt.bindString(_argIndex, clientTxnId);
        try {
          __db.beginTransaction();
          try {
            // If no row has that clientTxnId, zero rows change and the call still completes
            // normally.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfUpdateCustomerPhone.release(_stmt);
        }
      }
    }, $completion);
  }

  /**
   * Clears the upload hold for every row with this clientTxnId, leaving the phone and uploadedAt
   * unchanged.
   */
  @Override
  public Object releaseSyncHold(final String clientTxnId,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfReleaseSyncHold.acquire();
        int _argIndex = 1;
        // The single argument fills the only ? in the WHERE clause.
        _stmt.bindString(_argIndex, clientTxnId);
        try {
          __db.beginTransaction();
          try {
            // Runs inside its own transaction like every other write here, so the hold change
            // commits on its own.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfReleaseSyncHold.release(_stmt);
        }
      }
    }, $completion);
  }

  /**
   * Deletes a row by id only while it is still pending; once markAsUploaded has stamped it, this
   * call removes nothing.
   */
  @Override
  public Object deletePendingById(final String id, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeletePendingById.acquire();
        int _argIndex = 1;
        // id must be non-null because it is bound with bindString.
        _stmt.bindString(_argIndex, id);
        try {
          __db.beginTransaction();
          try {
            // The affected-row count is ignored, so a caller cannot tell whether a row was deleted
            // or was protected because it was already uploaded.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfDeletePendingById.release(_stmt);
        }
      }
    }, $completion);
  }

  /**
   * Empties the transactions table, including rows that are pending upload; the Flow from
   * getPendingUploadCountFlow then emits 0.
   */
  @Override
  public Object deleteAll(final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        // Nothing is bound because the statement has no placeholders.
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

  /**
   * Returns the rows ready to send: not yet uploaded and not held, oldest first. Example: row A
   * with createdAt 100, uploadedAt NULL and hold 0; row B with createdAt 50, uploadedAt NULL and
   * hold 1; row C with createdAt 200 and uploadedAt 1700. Only A is returned, and B joins the list
   * once its hold is cleared.
   */
  @Override
  public Object getPendingUpload(final Continuation<? super List<Transaction>> $completion) {
    // Held rows are filtered out here but still counted by getPendingUploadCountFlow, so the list
    // can be shorter than that count.
    final String _sql = "\n        SELECT * FROM transactions\n        WHERE uploadedAt IS NULL AND holdSyncUntilPhone = 0\n        ORDER BY createdAt ASC\n        ";
    // The query object comes from Room's pool with zero arguments and must be released exactly
    // once, which the finally block below does.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // The signal lets Room cancel the running query when the calling coroutine is cancelled.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // false means the read runs without wrapping it in a transaction.
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<Transaction>>() {
      @Override
      public List<Transaction> call() throws Exception {
        // The query is not wrapped in a transaction, and the open cursor must be closed in the
        // finally block.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Column positions are looked up by name once, before the loop, and reused for every
          // row; if a column is missing from the result, the lookup throws instead of reading the
          // wrong column.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfClientTxnId = CursorUtil.getColumnIndexOrThrow(_cursor, "clientTxnId");
          final int _cursorIndexOfReference = CursorUtil.getColumnIndexOrThrow(_cursor, "reference");
          final int _cursorIndexOfItemsJson = CursorUtil.getColumnIndexOrThrow(_cursor, "itemsJson");
          final int _cursorIndexOfSubtotal = CursorUtil.getColumnIndexOrThrow(_cursor, "subtotal");
          final int _cursorIndexOfTaxTotal = CursorUtil.getColumnIndexOrThrow(_cursor, "taxTotal");
          final int _cursorIndexOfTotal = CursorUtil.getColumnIndexOrThrow(_cursor, "total");
          final int _cursorIndexOfPaymentMethod = CursorUtil.getColumnIndexOrThrow(_cursor, "paymentMethod");
          final int _cursorIndexOfPaymentsJson = CursorUtil.getColumnIndexOrThrow(_cursor, "paymentsJson");
          final int _cursorIndexOfChangeGiven = CursorUtil.getColumnIndexOrThrow(_cursor, "changeGiven");
          final int _cursorIndexOfStoredSaleId = CursorUtil.getColumnIndexOrThrow(_cursor, "storedSaleId");
          final int _cursorIndexOfTransactionKind = CursorUtil.getColumnIndexOrThrow(_cursor, "transactionKind");
          final int _cursorIndexOfTransactionType = CursorUtil.getColumnIndexOrThrow(_cursor, "transactionType");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfUploadedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "uploadedAt");
          final int _cursorIndexOfSaleUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "saleUuid");
          final int _cursorIndexOfParentSaleUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "parentSaleUuid");
          final int _cursorIndexOfStaffUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "staffUserId");
          final int _cursorIndexOfCustomerPhone = CursorUtil.getColumnIndexOrThrow(_cursor, "customerPhone");
          final int _cursorIndexOfCustomerEmail = CursorUtil.getColumnIndexOrThrow(_cursor, "customerEmail");
          final int _cursorIndexOfEcomCustomerName = CursorUtil.getColumnIndexOrThrow(_cursor, "ecomCustomerName");
          final int _cursorIndexOfEcomType = CursorUtil.getColumnIndexOrThrow(_cursor, "ecomType");
          final int _cursorIndexOfHansDigest = CursorUtil.getColumnIndexOrThrow(_cursor, "hansDigest");
          final int _cursorIndexOfMemberId = CursorUtil.getColumnIndexOrThrow(_cursor, "memberId");
          final int _cursorIndexOfMemberNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "memberNumber");
          final int _cursorIndexOfPriceLevelName = CursorUtil.getColumnIndexOrThrow(_cursor, "priceLevelName");
          final int _cursorIndexOfHoldSyncUntilPhone = CursorUtil.getColumnIndexOrThrow(_cursor, "holdSyncUntilPhone");
          final int _cursorIndexOfTransactionDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "transactionDescription");
          final int _cursorIndexOfDiscountLinesJson = CursorUtil.getColumnIndexOrThrow(_cursor, "discountLinesJson");
          final int _cursorIndexOfTenderLinesJson = CursorUtil.getColumnIndexOrThrow(_cursor, "tenderLinesJson");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          // getCount is used only to size the list; with no matching rows, the loop never runs and
          // an empty list is returned, never null.
          final List<Transaction> _result = new ArrayList<Transaction>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final Transaction _item;
            final String _tmpId;
            // Columns that are non-null in Transaction are read with no isNull check, so the
            // mapping relies on the table never holding NULL in them.
            _tmpId = _cursor.getString(_cursorIndexOfId);
            final String _tmpClientTxnId;
            _tmpClientTxnId = _cursor.getString(_cursorIndexOfClientTxnId);
            final String _tmpReference;
            _tmpReference = _cursor.getString(_cursorIndexOfReference);
            final String _tmpItemsJson;
            _tmpItemsJson = _cursor.getString(_cursorIndexOfItemsJson);
            final double _tmpSubtotal;
            _tmpSubtotal = _cursor.getDouble(_cursorIndexOfSubtotal);
            final double _tmpTaxTotal;
            _tmpTaxTotal = _cursor.getDouble(_cursorIndexOfTaxTotal);
            final double _tmpTotal;
            _tmpTotal = _cursor.getDouble(_cursorIndexOfTotal);
            final String _tmpPaymentMethod;
            _tmpPaymentMethod = _cursor.getString(_cursorIndexOfPaymentMethod);
            final String _tmpPaymentsJson;
            // Nullable text columns are checked with isNull first so that SQL NULL becomes Java
            // null.
            if (_cursor.isNull(_cursorIndexOfPaymentsJson)) {
              _tmpPaymentsJson = null;
            } else {
              _tmpPaymentsJson = _cursor.getString(_cursorIndexOfPaymentsJson);
            }
            final double _tmpChangeGiven;
            // changeGiven is read as a double, matching the bindDouble used on insert.
            _tmpChangeGiven = _cursor.getDouble(_cursorIndexOfChangeGiven);
            final String _tmpStoredSaleId;
            if (_cursor.isNull(_cursorIndexOfStoredSaleId)) {
              _tmpStoredSaleId = null;
            } else {
              _tmpStoredSaleId = _cursor.getString(_cursorIndexOfStoredSaleId);
            }
            final String _tmpTransactionKind;
            _tmpTransactionKind = _cursor.getString(_cursorIndexOfTransactionKind);
            final String _tmpTransactionType;
            _tmpTransactionType = _cursor.getString(_cursorIndexOfTransactionType);
            final String _tmpStatus;
            _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
            // uploadedAt is read into a boxed Long after an isNull check so that NULL stays null;
            // reading it with getLong alone would turn a pending row's NULL into a number.
            final Long _tmpUploadedAt;
            if (_cursor.isNull(_cursorIndexOfUploadedAt)) {
              _tmpUploadedAt = null;
            } else {
              _tmpUploadedAt = _cursor.getLong(_cursorIndexOfUploadedAt);
            }
            final String _tmpSaleUuid;
            if (_cursor.isNull(_cursorIndexOfSaleUuid)) {
              _tmpSaleUuid = null;
            } else {
              _tmpSaleUuid = _cursor.getString(_cursorIndexOfSaleUuid);
            }
            final String _tmpParentSaleUuid;
            if (_cursor.isNull(_cursorIndexOfParentSaleUuid)) {
              _tmpParentSaleUuid = null;
            } else {
              _tmpParentSaleUuid = _cursor.getString(_cursorIndexOfParentSaleUuid);
            }
            final String _tmpStaffUserId;
            if (_cursor.isNull(_cursorIndexOfStaffUserId)) {
              _tmpStaffUserId = null;
            } else {
              _tmpStaffUserId = _cursor.getString(_cursorIndexOfStaffUserId);
            }
            final String _tmpCustomerPhone;
            if (_cursor.isNull(_cursorIndexOfCustomerPhone)) {
              _tmpCustomerPhone = null;
            } else {
              _tmpCustomerPhone = _cursor.getString(_cursorIndexOfCustomerPhone);
            }
            final String _tmpCustomerEmail;
            if (_cursor.isNull(_cursorIndexOfCustomerEmail)) {
              _tmpCustomerEmail = null;
            } else {
              _tmpCustomerEmail = _cursor.getString(_cursorIndexOfCustomerEmail);
            }
            final String _tmpEcomCustomerName;
            if (_cursor.isNull(_cursorIndexOfEcomCustomerName)) {
              _tmpEcomCustomerName = null;
            } else {
              _tmpEcomCustomerName = _cursor.getString(_cursorIndexOfEcomCustomerName);
            }
            final String _tmpEcomType;
            if (_cursor.isNull(_cursorIndexOfEcomType)) {
              _tmpEcomType = null;
            } else {
              _tmpEcomType = _cursor.getString(_cursorIndexOfEcomType);
            }
            final String _tmpHansDigest;
            if (_cursor.isNull(_cursorIndexOfHansDigest)) {
              _tmpHansDigest = null;
            } else {
              _tmpHansDigest = _cursor.getString(_cursorIndexOfHansDigest);
            }
            final String _tmpMemberId;
            if (_cursor.isNull(_cursorIndexOfMemberId)) {
              _tmpMemberId = null;
            } else {
              _tmpMemberId = _cursor.getString(_cursorIndexOfMemberId);
            }
            final String _tmpMemberNumber;
            if (_cursor.isNull(_cursorIndexOfMemberNumber)) {
              _tmpMemberNumber = null;
            } else {
              _tmpMemberNumber = _cursor.getString(_cursorIndexOfMemberNumber);
            }
            final String _tmpPriceLevelName;
            if (_cursor.isNull(_cursorIndexOfPriceLevelName)) {
              _tmpPriceLevelName = null;
            } else {
              _tmpPriceLevelName = _cursor.getString(_cursorIndexOfPriceLevelName);
            }
            final boolean _tmpHoldSyncUntilPhone;
            final int _tmp;
            // The stored integer becomes a boolean by testing against zero, so 1 maps to true and
            // 0 to false, mirroring the encoding used in bind.
            _tmp = _cursor.getInt(_cursorIndexOfHoldSyncUntilPhone);
            _tmpHoldSyncUntilPhone = _tmp != 0;
            final String _tmpTransactionDescription;
            if (_cursor.isNull(_cursorIndexOfTransactionDescription)) {
              _tmpTransactionDescription = null;
            } else {
              _tmpTransactionDescription = _cursor.getString(_cursorIndexOfTransactionDescription);
            }
            final String _tmpDiscountLinesJson;
            if (_cursor.isNull(_cursorIndexOfDiscountLinesJson)) {
              _tmpDiscountLinesJson = null;
            } else {
              _tmpDiscountLinesJson = _cursor.getString(_cursorIndexOfDiscountLinesJson);
            }
            final String _tmpTenderLinesJson;
            if (_cursor.isNull(_cursorIndexOfTenderLinesJson)) {
              _tmpTenderLinesJson = null;
            } else {
              _tmpTenderLinesJson = _cursor.getString(_cursorIndexOfTenderLinesJson);
            }
            final long _tmpCreatedAt;
            // createdAt is read as a primitive long with no null check, like the other non-null
            // columns.
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            // Arguments are passed by position, so their order must match the Transaction
            // constructor's parameter order exactly.
            _item = new Transaction(_tmpId,_tmpClientTxnId,_tmpReference,_tmpItemsJson,_tmpSubtotal,_tmpTaxTotal,_tmpTotal,_tmpPaymentMethod,_tmpPaymentsJson,_tmpChangeGiven,_tmpStoredSaleId,_tmpTransactionKind,_tmpTransactionType,_tmpStatus,_tmpUploadedAt,_tmpSaleUuid,_tmpParentSaleUuid,_tmpStaffUserId,_tmpCustomerPhone,_tmpCustomerEmail,_tmpEcomCustomerName,_tmpEcomType,_tmpHansDigest,_tmpMemberId,_tmpMemberNumber,_tmpPriceLevelName,_tmpHoldSyncUntilPhone,_tmpTransactionDescription,_tmpDiscountLinesJson,_tmpTenderLinesJson,_tmpCreatedAt);
            _result.add(_item);
          }
          // Rows are added in cursor order, which is the ORDER BY createdAt ASC order of the
          // query.
          return _result;
        } finally {
          // Closing the cursor and then releasing the pooled query object happen even when mapping
          // throws, so neither leaks.
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  /**
   * Returns up to limit rows, newest first, whatever their upload state. Example: with 30 rows and
   * limit 20, the 20 with the largest createdAt come back in descending order; with limit 0 the
   * list is empty.
   */
  @Override
  public Object getRecentTransactions(final int limit,
      final Continuation<? super List<Transaction>> $completion) {
    // In SQLite, a negative LIMIT value means no upper bound, so a negative limit returns every
    // row.
    final String _sql = "SELECT * FROM transactions ORDER BY createdAt DESC LIMIT ?";
    // The pooled query has one argument slot, filled before the callable runs.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // The int limit is widened to a long for binding.
    _statement.bindLong(_argIndex, limit);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // Same read path as getPendingUpload: no transaction, and cancellable through the signal.
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<Transaction>>() {
      @Override
      public List<Transaction> call() throws Exception {
        // The cursor is opened inside the callable, so the query runs when CoroutinesRoom.execute
        // invokes it.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // These index lookups repeat those in getPendingUpload because each method maps from its
          // own cursor.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfClientTxnId = CursorUtil.getColumnIndexOrThrow(_cursor, "clientTxnId");
          final int _cursorIndexOfReference = CursorUtil.getColumnIndexOrThrow(_cursor, "reference");
          final int _cursorIndexOfItemsJson = CursorUtil.getColumnIndexOrThrow(_cursor, "itemsJson");
          final int _cursorIndexOfSubtotal = CursorUtil.getColumnIndexOrThrow(_cursor, "subtotal");
          final int _cursorIndexOfTaxTotal = CursorUtil.getColumnIndexOrThrow(_cursor, "taxTotal");
          final int _cursorIndexOfTotal = CursorUtil.getColumnIndexOrThrow(_cursor, "total");
          final int _cursorIndexOfPaymentMethod = CursorUtil.getColumnIndexOrThrow(_cursor, "paymentMethod");
          final int _cursorIndexOfPaymentsJson = CursorUtil.getColumnIndexOrThrow(_cursor, "paymentsJson");
          final int _cursorIndexOfChangeGiven = CursorUtil.getColumnIndexOrThrow(_cursor, "changeGiven");
          final int _cursorIndexOfStoredSaleId = CursorUtil.getColumnIndexOrThrow(_cursor, "storedSaleId");
          final int _cursorIndexOfTransactionKind = CursorUtil.getColumnIndexOrThrow(_cursor, "transactionKind");
          final int _cursorIndexOfTransactionType = CursorUtil.getColumnIndexOrThrow(_cursor, "transactionType");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfUploadedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "uploadedAt");
          final int _cursorIndexOfSaleUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "saleUuid");
          final int _cursorIndexOfParentSaleUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "parentSaleUuid");
          final int _cursorIndexOfStaffUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "staffUserId");
          final int _cursorIndexOfCustomerPhone = CursorUtil.getColumnIndexOrThrow(_cursor, "customerPhone");
          final int _cursorIndexOfCustomerEmail = CursorUtil.getColumnIndexOrThrow(_cursor, "customerEmail");
          final int _cursorIndexOfEcomCustomerName = CursorUtil.getColumnIndexOrThrow(_cursor, "ecomCustomerName");
          final int _cursorIndexOfEcomType = CursorUtil.getColumnIndexOrThrow(_cursor, "ecomType");
          final int _cursorIndexOfHansDigest = CursorUtil.getColumnIndexOrThrow(_cursor, "hansDigest");
          final int _cursorIndexOfMemberId = CursorUtil.getColumnIndexOrThrow(_cursor, "memberId");
          final int _cursorIndexOfMemberNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "memberNumber");
          final int _cursorIndexOfPriceLevelName = CursorUtil.getColumnIndexOrThrow(_cursor, "priceLevelName");
          final int _cursorIndexOfHoldSyncUntilPhone = CursorUtil.getColumnIndexOrThrow(_cursor, "holdSyncUntilPhone");
          final int _cursorIndexOfTransactionDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "transactionDescription");
          final int _cursorIndexOfDiscountLinesJson = CursorUtil.getColumnIndexOrThrow(_cursor, "discountLinesJson");
          final int _cursorIndexOfTenderLinesJson = CursorUtil.getColumnIndexOrThrow(_cursor, "tenderLinesJson");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          // An empty table gives an empty list.
          final List<Transaction> _result = new ArrayList<Transaction>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final Transaction _item;
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            final String _tmpClientTxnId;
            _tmpClientTxnId = _cursor.getString(_cursorIndexOfClientTxnId);
            final String _tmpReference;
            _tmpReference = _cursor.getString(_cursorIndexOfReference);
            final String _tmpItemsJson;
            _tmpItemsJson = _cursor.getString(_cursorIndexOfItemsJson);
            final double _tmpSubtotal;
            _tmpSubtotal = _cursor.getDouble(_cursorIndexOfSubtotal);
            final double _tmpTaxTotal;
            _tmpTaxTotal = _cursor.getDouble(_cursorIndexOfTaxTotal);
            final double _tmpTotal;
            _tmpTotal = _cursor.getDouble(_cursorIndexOfTotal);
            final String _tmpPaymentMethod;
            _tmpPaymentMethod = _cursor.getString(_cursorIndexOfPaymentMethod);
            final String _tmpPaymentsJson;
            if (_cursor.isNull(_cursorIndexOfPaymentsJson)) {
              _tmpPaymentsJson = null;
            } else {
              _tmpPaymentsJson = _cursor.getString(_cursorIndexOfPaymentsJson);
            }
            final double _tmpChangeGiven;
            _tmpChangeGiven = _cursor.getDouble(_cursorIndexOfChangeGiven);
            final String _tmpStoredSaleId;
            if (_cursor.isNull(_cursorIndexOfStoredSaleId)) {
              _tmpStoredSaleId = null;
            } else {
              _tmpStoredSaleId = _cursor.getString(_cursorIndexOfStoredSaleId);
            }
            final String _tmpTransactionKind;
            _tmpTransactionKind = _cursor.getString(_cursorIndexOfTransactionKind);
            final String _tmpTransactionType;
            _tmpTransactionType = _cursor.getString(_cursorIndexOfTransactionType);
            final String _tmpStatus;
            _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
            // As in getPendingUpload, uploadedAt keeps NULL as null so the caller can tell pending
            // rows from uploaded ones.
            final Long _tmpUploadedAt;
            if (_cursor.isNull(_cursorIndexOfUploadedAt)) {
              _tmpUploadedAt = null;
            } else {
              _tmpUploadedAt = _cursor.getLong(_cursorIndexOfUploadedAt);
            }
            final String _tmpSaleUuid;
            if (_cursor.isNull(_cursorIndexOfSaleUuid)) {
              _tmpSaleUuid = null;
            } else {
              _tmpSaleUuid = _cursor.getString(_cursorIndexOfSaleUuid);
            }
            final String _tmpParentSaleUuid;
            if (_cursor.isNull(_cursorIndexOfParentSaleUuid)) {
              _tmpParentSaleUuid = null;
            } else {
              _tmpParentSaleUuid = _cursor.getString(_cursorIndexOfParentSaleUuid);
            }
            final String _tmpStaffUserId;
            if (_cursor.isNull(_cursorIndexOfStaffUserId)) {
              _tmpStaffUserId = null;
            } else {
              _tmpStaffUserId = _cursor.getString(_cursorIndexOfStaffUserId);
            }
            final String _tmpCustomerPhone;
            if (_cursor.isNull(_cursorIndexOfCustomerPhone)) {
              _tmpCustomerPhone = null;
            } else {
              _tmpCustomerPhone = _cursor.getString(_cursorIndexOfCustomerPhone);
            }
            final String _tmpCustomerEmail;
            if (_cursor.isNull(_cursorIndexOfCustomerEmail)) {
              _tmpCustomerEmail = null;
            } else {
              _tmpCustomerEmail = _cursor.getString(_cursorIndexOfCustomerEmail);
            }
            final String _tmpEcomCustomerName;
            if (_cursor.isNull(_cursorIndexOfEcomCustomerName)) {
              _tmpEcomCustomerName = null;
            } else {
              _tmpEcomCustomerName = _cursor.getString(_cursorIndexOfEcomCustomerName);
            }
            final String _tmpEcomType;
            if (_cursor.isNull(_cursorIndexOfEcomType)) {
              _tmpEcomType = null;
            } else {
              _tmpEcomType = _cursor.getString(_cursorIndexOfEcomType);
            }
            final String _tmpHansDigest;
            if (_cursor.isNull(_cursorIndexOfHansDigest)) {
              _tmpHansDigest = null;
            } else {
              _tmpHansDigest = _cursor.getString(_cursorIndexOfHansDigest);
            }
            final String _tmpMemberId;
            if (_cursor.isNull(_cursorIndexOfMemberId)) {
              _tmpMemberId = null;
            } else {
              _tmpMemberId = _cursor.getString(_cursorIndexOfMemberId);
            }
            final String _tmpMemberNumber;
            if (_cursor.isNull(_cursorIndexOfMemberNumber)) {
              _tmpMemberNumber = null;
            } else {
              _tmpMemberNumber = _cursor.getString(_cursorIndexOfMemberNumber);
            }
            final String _tmpPriceLevelName;
            if (_cursor.isNull(_cursorIndexOfPriceLevelName)) {
              _tmpPriceLevelName = null;
            } else {
              _tmpPriceLevelName = _cursor.getString(_cursorIndexOfPriceLevelName);
            }
            final boolean _tmpHoldSyncUntilPhone;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfHoldSyncUntilPhone);
            // Any nonzero stored value reads back as true.
            _tmpHoldSyncUntilPhone = _tmp != 0;
            final String _tmpTransactionDescription;
            if (_cursor.isNull(_cursorIndexOfTransactionDescription)) {
              _tmpTransactionDescription = null;
            } else {
              _tmpTransactionDescription = _cursor.getString(_cursorIndexOfTransactionDescription);
            }
            final String _tmpDiscountLinesJson;
            if (_cursor.isNull(_cursorIndexOfDiscountLinesJson)) {
              _tmpDiscountLinesJson = null;
            } else {
              _tmpDiscountLinesJson = _cursor.getString(_cursorIndexOfDiscountLinesJson);
            }
            final String _tmpTenderLinesJson;
            if (_cursor.isNull(_cursorIndexOfTenderLinesJson)) {
              _tmpTenderLinesJson = null;
            } else {
              _tmpTenderLinesJson = _cursor.getString(_cursorIndexOfTenderLinesJson);
            }
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            // The row-to-object mapping is identical to getPendingUpload; a new column must be
            // added in both places, in getByClientTxnId and in the adapter's bind.
            _item = new Transaction(_tmpId,_tmpClientTxnId,_tmpReference,_tmpItemsJson,_tmpSubtotal,_tmpTaxTotal,_tmpTotal,_tmpPaymentMethod,_tmpPaymentsJson,_tmpChangeGiven,_tmpStoredSaleId,_tmpTransactionKind,_tmpTransactionType,_tmpStatus,_tmpUploadedAt,_tmpSaleUuid,_tmpParentSaleUuid,_tmpStaffUserId,_tmpCustomerPhone,_tmpCustomerEmail,_tmpEcomCustomerName,_tmpEcomType,_tmpHansDigest,_tmpMemberId,_tmpMemberNumber,_tmpPriceLevelName,_tmpHoldSyncUntilPhone,_tmpTransactionDescription,_tmpDiscountLinesJson,_tmpTenderLinesJson,_tmpCreatedAt);
            _result.add(_item);
          }
          // Results follow the query's descending createdAt order.
          return _result;
        } finally {
          // The cursor closes and the pooled statement is released on every path.
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  /**
   * Emits the number of rows whose uploadedAt is NULL and emits again after each write to the
   * transactions table. Held rows are counted, so with rows A and B from the getPendingUpload
   * example, this count is 2 while getPendingUpload returns only A.
   */
  @Override
  public Flow<Integer> getPendingUploadCountFlow() {
    // There is no holdSyncUntilPhone filter here, unlike getPendingUpload.
    final String _sql = "SELECT COUNT(*) FROM transactions WHERE uploadedAt IS NULL";
    // The statement is acquired once and reused for every re-query of the Flow, so it is not
    // released after each run.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // The table-name array tells Room which table's invalidations should re-run the query.
    return CoroutinesRoom.createFlow(__db, false, new String[] {"transactions"}, new Callable<Integer>() {
      @Override
      public Integer call() throws Exception {
        // No cancellation signal is passed; the query is re-run from scratch on each emission.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Integer _result;
          // A COUNT query yields one row, so the else branch only guards against an empty cursor
          // and reports 0.
          if (_cursor.moveToFirst()) {
            final int _tmp;
            _tmp = _cursor.getInt(0);
            _result = _tmp;
          } else {
            _result = 0;
          }
          return _result;
        } finally {
          // Only the cursor is closed here, because the statement must survive for the next
          // emission.
          _cursor.close();
        }
      }

      // The pooled statement is released when the callable is garbage collected, since the Flow
      // can run the query any number of times before then.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  /**
   * Finds one row by clientTxnId and resumes with null when none matches.
   */
  @Override
  public Object getByClientTxnId(final String clientTxnId,
      final Continuation<? super Transaction> $completion) {
    // Several rows can share a clientTxnId, since updateCustomerPhone and releaseSyncHold update
    // every match. With LIMIT 1 and no ORDER BY, which one is returned is not defined by the
    // query.
    final String _sql = "SELECT * FROM transactions WHERE clientTxnId = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // clientTxnId is bound with bindString, so it must be non-null.
    _statement.bindString(_argIndex, clientTxnId);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Transaction>() {
      @Override
      public Transaction call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfClientTxnId = CursorUtil.getColumnIndexOrThrow(_cursor, "clientTxnId");
          final int _cursorIndexOfReference = CursorUtil.getColumnIndexOrThrow(_cursor, "reference");
          final int _cursorIndexOfItemsJson = CursorUtil.getColumnIndexOrThrow(_cursor, "itemsJson");
          final int _cursorIndexOfSubtotal = CursorUtil.getColumnIndexOrThrow(_cursor, "subtotal");
          final int _cursorIndexOfTaxTotal = CursorUtil.getColumnIndexOrThrow(_cursor, "taxTotal");
          final int _cursorIndexOfTotal = CursorUtil.getColumnIndexOrThrow(_cursor, "total");
          final int _cursorIndexOfPaymentMethod = CursorUtil.getColumnIndexOrThrow(_cursor, "paymentMethod");
          final int _cursorIndexOfPaymentsJson = CursorUtil.getColumnIndexOrThrow(_cursor, "paymentsJson");
          final int _cursorIndexOfChangeGiven = CursorUtil.getColumnIndexOrThrow(_cursor, "changeGiven");
          final int _cursorIndexOfStoredSaleId = CursorUtil.getColumnIndexOrThrow(_cursor, "storedSaleId");
          final int _cursorIndexOfTransactionKind = CursorUtil.getColumnIndexOrThrow(_cursor, "transactionKind");
          final int _cursorIndexOfTransactionType = CursorUtil.getColumnIndexOrThrow(_cursor, "transactionType");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfUploadedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "uploadedAt");
          final int _cursorIndexOfSaleUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "saleUuid");
          final int _cursorIndexOfParentSaleUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "parentSaleUuid");
          final int _cursorIndexOfStaffUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "staffUserId");
          final int _cursorIndexOfCustomerPhone = CursorUtil.getColumnIndexOrThrow(_cursor, "customerPhone");
          final int _cursorIndexOfCustomerEmail = CursorUtil.getColumnIndexOrThrow(_cursor, "customerEmail");
          final int _cursorIndexOfEcomCustomerName = CursorUtil.getColumnIndexOrThrow(_cursor, "ecomCustomerName");
          final int _cursorIndexOfEcomType = CursorUtil.getColumnIndexOrThrow(_cursor, "ecomType");
          final int _cursorIndexOfHansDigest = CursorUtil.getColumnIndexOrThrow(_cursor, "hansDigest");
          final int _cursorIndexOfMemberId = CursorUtil.getColumnIndexOrThrow(_cursor, "memberId");
          final int _cursorIndexOfMemberNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "memberNumber");
          final int _cursorIndexOfPriceLevelName = CursorUtil.getColumnIndexOrThrow(_cursor, "priceLevelName");
          final int _cursorIndexOfHoldSyncUntilPhone = CursorUtil.getColumnIndexOrThrow(_cursor, "holdSyncUntilPhone");
          final int _cursorIndexOfTransactionDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "transactionDescription");
          final int _cursorIndexOfDiscountLinesJson = CursorUtil.getColumnIndexOrThrow(_cursor, "discountLinesJson");
          final int _cursorIndexOfTenderLinesJson = CursorUtil.getColumnIndexOrThrow(_cursor, "tenderLinesJson");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          final Transaction _result;
          // moveToFirst is false for an empty result, which leads to the null branch below.
          if (_cursor.moveToFirst()) {
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            final String _tmpClientTxnId;
            _tmpClientTxnId = _cursor.getString(_cursorIndexOfClientTxnId);
            final String _tmpReference;
            _tmpReference = _cursor.getString(_cursorIndexOfReference);
            final String _tmpItemsJson;
            _tmpItemsJson = _cursor.getString(_cursorIndexOfItemsJson);
            final double _tmpSubtotal;
            _tmpSubtotal = _cursor.getDouble(_cursorIndexOfSubtotal);
            final double _tmpTaxTotal;
            _tmpTaxTotal = _cursor.getDouble(_cursorIndexOfTaxTotal);
            final double _tmpTotal;
            _tmpTotal = _cursor.getDouble(_cursorIndexOfTotal);
            final String _tmpPaymentMethod;
            _tmpPaymentMethod = _cursor.getString(_cursorIndexOfPaymentMethod);
            final String _tmpPaymentsJson;
            if (_cursor.isNull(_cursorIndexOfPaymentsJson)) {
              _tmpPaymentsJson = null;
            } else {
              _tmpPaymentsJson = _cursor.getString(_cursorIndexOfPaymentsJson);
            }
            final double _tmpChangeGiven;
            _tmpChangeGiven = _cursor.getDouble(_cursorIndexOfChangeGiven);
            final String _tmpStoredSaleId;
            if (_cursor.isNull(_cursorIndexOfStoredSaleId)) {
              _tmpStoredSaleId = null;
            } else {
              _tmpStoredSaleId = _cursor.getString(_cursorIndexOfStoredSaleId);
            }
            final String _tmpTransactionKind;
            _tmpTransactionKind = _cursor.getString(_cursorIndexOfTransactionKind);
            final String _tmpTransactionType;
            _tmpTransactionType = _cursor.getString(_cursorIndexOfTransactionType);
            final String _tmpStatus;
            _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
            final Long _tmpUploadedAt;
            if (_cursor.isNull(_cursorIndexOfUploadedAt)) {
              _tmpUploadedAt = null;
            } else {
              _tmpUploadedAt = _cursor.getLong(_cursorIndexOfUploadedAt);
            }
            final String _tmpSaleUuid;
            if (_cursor.isNull(_cursorIndexOfSaleUuid)) {
              _tmpSaleUuid = null;
            } else {
              _tmpSaleUuid = _cursor.getString(_cursorIndexOfSaleUuid);
            }
            final String _tmpParentSaleUuid;
            if (_cursor.isNull(_cursorIndexOfParentSaleUuid)) {
              _tmpParentSaleUuid = null;
            } else {
              _tmpParentSaleUuid = _cursor.getString(_cursorIndexOfParentSaleUuid);
            }
            final String _tmpStaffUserId;
            if (_cursor.isNull(_cursorIndexOfStaffUserId)) {
              _tmpStaffUserId = null;
            } else {
              _tmpStaffUserId = _cursor.getString(_cursorIndexOfStaffUserId);
            }
            final String _tmpCustomerPhone;
            if (_cursor.isNull(_cursorIndexOfCustomerPhone)) {
              _tmpCustomerPhone = null;
            } else {
              _tmpCustomerPhone = _cursor.getString(_cursorIndexOfCustomerPhone);
            }
            final String _tmpCustomerEmail;
            if (_cursor.isNull(_cursorIndexOfCustomerEmail)) {
              _tmpCustomerEmail = null;
            } else {
              _tmpCustomerEmail = _cursor.getString(_cursorIndexOfCustomerEmail);
            }
            final String _tmpEcomCustomerName;
            if (_cursor.isNull(_cursorIndexOfEcomCustomerName)) {
              _tmpEcomCustomerName = null;
            } else {
              _tmpEcomCustomerName = _cursor.getString(_cursorIndexOfEcomCustomerName);
            }
            final String _tmpEcomType;
            if (_cursor.isNull(_cursorIndexOfEcomType)) {
              _tmpEcomType = null;
            } else {
              _tmpEcomType = _cursor.getString(_cursorIndexOfEcomType);
            }
            final String _tmpHansDigest;
            if (_cursor.isNull(_cursorIndexOfHansDigest)) {
              _tmpHansDigest = null;
            } else {
              _tmpHansDigest = _cursor.getString(_cursorIndexOfHansDigest);
            }
            final String _tmpMemberId;
            if (_cursor.isNull(_cursorIndexOfMemberId)) {
              _tmpMemberId = null;
            } else {
              _tmpMemberId = _cursor.getString(_cursorIndexOfMemberId);
            }
            final String _tmpMemberNumber;
            if (_cursor.isNull(_cursorIndexOfMemberNumber)) {
              _tmpMemberNumber = null;
            } else {
              _tmpMemberNumber = _cursor.getString(_cursorIndexOfMemberNumber);
            }
            final String _tmpPriceLevelName;
            if (_cursor.isNull(_cursorIndexOfPriceLevelName)) {
              _tmpPriceLevelName = null;
            } else {
              _tmpPriceLevelName = _cursor.getString(_cursorIndexOfPriceLevelName);
            }
            final boolean _tmpHoldSyncUntilPhone;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfHoldSyncUntilPhone);
            _tmpHoldSyncUntilPhone = _tmp != 0;
            final String _tmpTransactionDescription;
            if (_cursor.isNull(_cursorIndexOfTransactionDescription)) {
              _tmpTransactionDescription = null;
            } else {
              _tmpTransactionDescription = _cursor.getString(_cursorIndexOfTransactionDescription);
            }
            final String _tmpDiscountLinesJson;
            if (_cursor.isNull(_cursorIndexOfDiscountLinesJson)) {
              _tmpDiscountLinesJson = null;
            } else {
              _tmpDiscountLinesJson = _cursor.getString(_cursorIndexOfDiscountLinesJson);
            }
            final String _tmpTenderLinesJson;
            if (_cursor.isNull(_cursorIndexOfTenderLinesJson)) {
              _tmpTenderLinesJson = null;
            } else {
              _tmpTenderLinesJson = _cursor.getString(_cursorIndexOfTenderLinesJson);
            }
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            // Builds the single result with the same positional constructor call as the list
            // queries.
            _result = new Transaction(_tmpId,_tmpClientTxnId,_tmpReference,_tmpItemsJson,_tmpSubtotal,_tmpTaxTotal,_tmpTotal,_tmpPaymentMethod,_tmpPaymentsJson,_tmpChangeGiven,_tmpStoredSaleId,_tmpTransactionKind,_tmpTransactionType,_tmpStatus,_tmpUploadedAt,_tmpSaleUuid,_tmpParentSaleUuid,_tmpStaffUserId,_tmpCustomerPhone,_tmpCustomerEmail,_tmpEcomCustomerName,_tmpEcomType,_tmpHansDigest,_tmpMemberId,_tmpMemberNumber,_tmpPriceLevelName,_tmpHoldSyncUntilPhone,_tmpTransactionDescription,_tmpDiscountLinesJson,_tmpTenderLinesJson,_tmpCreatedAt);
          } else {
            // No matching row gives null rather than an exception, so callers must handle a
            // missing transaction.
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

  /**
   * Counts rows linked to a stored sale whose transactionKind is exactly tab_settlement. Example:
   * three rows with storedSaleId set to the argument, two of them with kind tab_settlement, give
   * 2; an unknown id gives 0.
   */
  @Override
  public Object countSettlementsForStoredSale(final String ssuuid,
      final Continuation<? super Integer> $completion) {
    // The kind is compared as an exact, case-sensitive string literal, and rows whose storedSaleId
    // is NULL never match because NULL = ? is not true in SQL.
    final String _sql = "\n        SELECT COUNT(*) FROM transactions\n        WHERE storedSaleId = ? AND transactionKind = 'tab_settlement'\n        ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // ssuuid is bound with bindString, so a null argument is not accepted.
    _statement.bindString(_argIndex, ssuuid);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Integer>() {
      @Override
      public Integer call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Integer _result;
          // COUNT returns a single row, so the fallback to 0 covers only an empty cursor.
          if (_cursor.moveToFirst()) {
            final int _tmp;
            _tmp = _cursor.getInt(0);
            _result = _tmp;
          } else {
            _result = 0;
          }
          return _result;
        } finally {
          // This one-shot query releases its statement right away, unlike the Flow above.
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  /**
   * Returns an empty list because every column here maps to a String, a double, a long, a boxed
   * Long or an int-encoded boolean, which this class handles itself without any type converter.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
