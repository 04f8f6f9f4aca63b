/*
 * Stand-in for SQLCipher for Android's net.sqlcipher.database.SQLiteDatabase. SQLCipher's native library
 * does not load on the JVM, so the SQL goes to Android's own android.database.sqlite. That engine has
 * no codec: the file is NOT encrypted. The password is still checked: the first open stores a digest
 * of it in the database header (PRAGMA user_version) and a later open with another password fails
 * like SQLCipher's "file is not a database".
 */
package net.sqlcipher.database;

import android.content.ContentValues;
import android.content.Context;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import net.sqlcipher.Cursor;
import net.sqlcipher.CursorWrapper;

/**
 * Wraps one Android database and forwards each call to it; execSQL, update and the insert methods
 * rethrow Android's constraint exceptions as this package's type through constraintFailure, and
 * queries come back wrapped in CursorWrapper.
 */
public class SQLiteDatabase {
    public static final int CONFLICT_IGNORE = android.database.sqlite.SQLiteDatabase.CONFLICT_IGNORE;
    public static final int CONFLICT_REPLACE = android.database.sqlite.SQLiteDatabase.CONFLICT_REPLACE;

    /**
     * Empty here, whereas SQLCipher's CursorFactory declares a newCursor method for building
     * custom cursors.
     */
    public interface CursorFactory {
    }

    private final android.database.sqlite.SQLiteDatabase db;

    private SQLiteDatabase(android.database.sqlite.SQLiteDatabase db) {
        this.db = db;
    }

    /** Nothing to load: the JVM engine is Android's own. */
    public static void loadLibs(Context context) {
    }

    public static SQLiteDatabase openOrCreateDatabase(File file, String password, CursorFactory factory) {
        // The factory argument is ignored and null is passed on, so queries get Android's default
        // cursors; SQLCipher would use a given factory to create them.
        android.database.sqlite.SQLiteDatabase db = android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(file, null);
        int keyCheck = keyCheck(password);
        int stored = (int) android.database.DatabaseUtils.longForQuery(db, "PRAGMA user_version", null);
        if (stored == 0) {
            db.setVersion(keyCheck);
        } else if (stored != keyCheck) {
            db.close();
            throw new android.database.sqlite.SQLiteException("file is not a database: " + file);
        }
        return new SQLiteDatabase(db);
    }

    private static int keyCheck(String password) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8));
            // user_version 0 means "no key stored yet", so the check value is never 0
            return ByteBuffer.wrap(digest).getInt() | 1;
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    static SQLiteConstraintException constraintFailure(android.database.sqlite.SQLiteConstraintException e) {
        SQLiteConstraintException failure = new SQLiteConstraintException(e.getMessage());
        failure.initCause(e);
        return failure;
    }

    public void beginTransaction() {
        db.beginTransaction();
    }

    public void setTransactionSuccessful() {
        db.setTransactionSuccessful();
    }

    public void endTransaction() {
        db.endTransaction();
    }

    public void execSQL(String sql) {
        try {
            db.execSQL(sql);
        } catch (android.database.sqlite.SQLiteConstraintException e) {
            throw constraintFailure(e);
        }
    }

    public void execSQL(String sql, Object[] bindArgs) {
        try {
            db.execSQL(sql, bindArgs);
        } catch (android.database.sqlite.SQLiteConstraintException e) {
            throw constraintFailure(e);
        }
    }

    public Cursor rawQuery(String sql, String[] selectionArgs) {
        return new CursorWrapper(db.rawQuery(sql, selectionArgs));
    }

    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy) {
        return new CursorWrapper(db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy));
    }

    public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        try {
            return db.update(table, values, whereClause, whereArgs);
        } catch (android.database.sqlite.SQLiteConstraintException e) {
            throw constraintFailure(e);
        }
    }

    public int delete(String table, String whereClause, String[] whereArgs) {
        return db.delete(table, whereClause, whereArgs);
    }

    public long insertOrThrow(String table, String nullColumnHack, ContentValues values) {
        try {
            return db.insertOrThrow(table, nullColumnHack, values);
        } catch (android.database.sqlite.SQLiteConstraintException e) {
            throw constraintFailure(e);
        }
    }

    public long insertWithOnConflict(String table, String nullColumnHack, ContentValues initialValues, int conflictAlgorithm) {
        try {
            return db.insertWithOnConflict(table, nullColumnHack, initialValues, conflictAlgorithm);
        } catch (android.database.sqlite.SQLiteConstraintException e) {
            throw constraintFailure(e);
        }
    }

    public SQLiteStatement compileStatement(String sql) {
        return new SQLiteStatement(db.compileStatement(sql));
    }

    public void close() {
        db.close();
    }
}
