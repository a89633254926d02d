/*
 * Keeps product configurator rows in the product_configurators table through Room, with each
 * operation exposed as a suspending call that finishes through a Continuation. insertAll writes a
 * batch with INSERT OR REPLACE inside one transaction, deleteAll empties the table through a
 * shared prepared statement, and getById reads back a single row or null. The boolean isActive is
 * stored as 1 or 0 and read back with any non-zero value meaning true.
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

import com.veltevel.data.entities.ProductConfigurator;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

@SuppressWarnings({"unchecked", "deprecation", "SuspiciousIndentAfterControlStatement"})
public final class ProductConfiguratorDao_Impl implements ProductConfiguratorDao {
  private final RoomDatabase db;

  // Built once and reused for every batch passed to insertAll.
  private final EntityInsertionAdapter<ProductConfigurator> __insertionAdapterOfProductConfigurator;

  // The DELETE takes no parameters, so it is acquired and released without any binding step.
  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public ProductConfiguratorDao_Impl(@NonNull final RoomDatabase __db) {
    this.db = __db;
    // INSERT OR REPLACE makes a configurator that clashes with an existing row on a key replace
    // that row instead of failing the batch.
    this.__insertionAdapterOfProductConfigurator = new EntityInsertionAdapter<ProductConfigurator>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        return "INSERT OR REPLACE INTO `product_configurators` (`id`,`venueId`,`name`,`description`,`isActive`,`definitionJson`,`updatedAt`) VALUES (?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final ProductConfigurator entity) {
        // Only description is checked for null; id, venueId, name and definitionJson are bound as
        // strings directly.
        statement.bindString(1, entity.getId());
        statement.bindString(2, entity.getVenueId());
        statement.bindString(3, entity.getName());
        if (entity.getDescription() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getDescription());
        }
        // isActive true is stored as 1, false as 0.
        final int _tmp = entity.isActive() ? 1 : 0;
        statement.bindLong(5, _tmp);
        statement.bindString(6, entity.getDefinitionJson());
        statement.bindLong(7, entity.getUpdatedAt());
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM product_configurators";
        return _query;
      }
    };
  }

  @Override
  public Object insertAll(final List<ProductConfigurator> rows,
      final Continuation<? super Unit> continuation) {
    return CoroutinesRoom.execute(db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // The whole list goes in under one transaction: if any row throws, endTransaction rolls
        // back every row from this call, and an empty list commits with no change.
        db.beginTransaction();
        try {
          __insertionAdapterOfProductConfigurator.insert(rows);
          db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          db.endTransaction();
        }
      }
    }, continuation);
  }

  @Override
  public Object deleteAll(final Continuation<? super Unit> continuation) {
    return CoroutinesRoom.execute(db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // No WHERE clause, so every configurator row for every venueId is removed.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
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
          // Released in the outer finally so the statement returns for reuse even if the delete
          // throws.
          __preparedStmtOfDeleteAll.release(_stmt);
        }
      }
    }, continuation);
  }

  @Override
  public Object getById(final String id,
      final Continuation<? super ProductConfigurator> continuation) {
    // LIMIT 1 stops after the first match on id; no match yields null through the else branch
    // below.
    final String _sql = "SELECT * FROM product_configurators WHERE id = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, id);
    // Lets a cancelled coroutine abort the query while it runs.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(db, false, _cancellationSignal, new Callable<ProductConfigurator>() {
      @Override
      @Nullable
      public ProductConfigurator call() throws Exception {
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfVenueId = CursorUtil.getColumnIndexOrThrow(_cursor, "venueId");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
          final int _cursorIndexOfIsActive = CursorUtil.getColumnIndexOrThrow(_cursor, "isActive");
          final int _cursorIndexOfDefinitionJson = CursorUtil.getColumnIndexOrThrow(_cursor, "definitionJson");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAt");
          final ProductConfigurator _result;
          if (_cursor.moveToFirst()) {
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            final String _tmpVenueId;
            _tmpVenueId = _cursor.getString(_cursorIndexOfVenueId);
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfName);
            final String _tmpDescription;
            if (_cursor.isNull(_cursorIndexOfDescription)) {
              _tmpDescription = null;
            } else {
              _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
            }
            final boolean _tmpIsActive;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsActive);
            // Non-zero counts as active: a stored 1 gives true and 0 gives false.
            _tmpIsActive = _tmp != 0;
            final String _tmpDefinitionJson;
            _tmpDefinitionJson = _cursor.getString(_cursorIndexOfDefinitionJson);
            final long _tmpUpdatedAt;
            _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
            _result = new ProductConfigurator(_tmpId,_tmpVenueId,_tmpName,_tmpDescription,_tmpIsActive,_tmpDefinitionJson,_tmpUpdatedAt);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          // The statement serves this one lookup only, so it is released as soon as the cursor is
          // closed.
          _statement.release();
        }
      }
    }, continuation);
  }

  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    // Empty list: each column maps to a string, a long or a 0/1 flag without converters.
    return Collections.emptyList();
  }
}
