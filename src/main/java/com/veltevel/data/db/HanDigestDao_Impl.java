/*
 * Keeps HAN digest rows in known_han_digests and reads them back. upsert writes a HanDigestEntity
 * in its own transaction and replaces any row with the same key, and findByDigest suspends and
 * then returns the matching entity or null. The registered flag is stored as the integer 1 or 0
 * and turned back into a boolean on read.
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

import com.veltevel.data.entities.HanDigestEntity;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

/**
 * Room data access for known_han_digests, the table the migrations build for HAN digests.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class HanDigestDao_Impl implements HanDigestDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<HanDigestEntity> __insertionAdapterOfHanDigestEntity;

  public HanDigestDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfHanDigestEntity = new EntityInsertionAdapter<HanDigestEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // OR REPLACE turns this insert into an upsert: a write that conflicts with a stored row on
        // its key rewrites every column of that row, including firstSeenAt, so a caller who wants
        // to keep the first sighting must copy the stored value into the entity it writes.
        return "INSERT OR REPLACE INTO `known_han_digests` (`hanDigest`,`firstSeenAt`,`lastSeenAt`,`registered`,`customerPhone`) VALUES (?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final HanDigestEntity entity) {
        statement.bindString(1, entity.getHanDigest());
        statement.bindLong(2, entity.getFirstSeenAt());
        statement.bindLong(3, entity.getLastSeenAt());
        // SQLite has no boolean type, so true is stored as 1 and false as 0.
        final int _tmp4 = entity.getRegistered() ? 1 : 0;
        statement.bindLong(4, _tmp4);
        // customerPhone is optional and is bound as SQL NULL when absent.
        if (entity.getCustomerPhone() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.getCustomerPhone());
        }
      }
    };
  }

  // Runs the single insert in a transaction that commits only if the insert returns normally;
  // otherwise the write is rolled back and the exception propagates.
  @Override
  public Object upsert(final HanDigestEntity entity,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          __insertionAdapterOfHanDigestEntity.insert(entity);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object findByDigest(final String digest, 
      final Continuation<? super HanDigestEntity> $completion) {
    // LIMIT 1 stops at the first match, so at most one row is mapped even if several rows share
    // the digest.
    final String _sql = "SELECT * FROM known_han_digests WHERE hanDigest = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, digest);
    _argIndex++;
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<HanDigestEntity>() {
      @Override
      @Nullable
      public HanDigestEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfHanDigest = CursorUtil.getColumnIndexOrThrow(_cursor, "hanDigest");
          final int _cursorIndexOfFirstSeenAt = CursorUtil.getColumnIndexOrThrow(_cursor, "firstSeenAt");
          final int _cursorIndexOfLastSeenAt = CursorUtil.getColumnIndexOrThrow(_cursor, "lastSeenAt");
          final int _cursorIndexOfRegistered = CursorUtil.getColumnIndexOrThrow(_cursor, "registered");
          final int _cursorIndexOfCustomerPhone = CursorUtil.getColumnIndexOrThrow(_cursor, "customerPhone");
          final HanDigestEntity _result;
          // moveToFirst returns false when nothing matched, leaving the result null; callers must
          // treat null as no row stored for that digest.
          if (_cursor.moveToFirst()) {
            final String _tmpHanDigest;
            _tmpHanDigest = _cursor.getString(_cursorIndexOfHanDigest);
            final long _tmpFirstSeenAt;
            _tmpFirstSeenAt = _cursor.getLong(_cursorIndexOfFirstSeenAt);
            final long _tmpLastSeenAt;
            _tmpLastSeenAt = _cursor.getLong(_cursorIndexOfLastSeenAt);
            final boolean _tmpRegistered;
            final int _tmpRegisteredInt;
            _tmpRegisteredInt = _cursor.getInt(_cursorIndexOfRegistered);
            // Any non-zero integer reads as true, so a stored 1 gives true and a stored 0 gives
            // false.
            _tmpRegistered = _tmpRegisteredInt != 0;
            final String _tmpCustomerPhone;
            if (_cursor.isNull(_cursorIndexOfCustomerPhone)) {
              _tmpCustomerPhone = null;
            } else {
              _tmpCustomerPhone = _cursor.getString(_cursorIndexOfCustomerPhone);
            }
            _result = new HanDigestEntity(_tmpHanDigest,_tmpFirstSeenAt,_tmpLastSeenAt,_tmpRegistered,_tmpCustomerPhone);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          // Released right after this one read, since a suspending query runs only once.
          _statement.release();
        }
      }
    }, $completion);
  }

  // No converters are required, because the boolean is mapped to an integer inline.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
