// Stand-in for SQLCipher for Android's net.sqlcipher.database.SQLiteConstraintException, thrown by the
// stand-in SQLiteDatabase/SQLiteStatement when a constraint fails.
package net.sqlcipher.database;

public class SQLiteConstraintException extends android.database.sqlite.SQLiteConstraintException {
    public SQLiteConstraintException(String message) {
        super(message);
    }
}
