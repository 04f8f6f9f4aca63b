// Stand-in for SQLCipher for Android's net.sqlcipher.database.SQLiteStatement: delegates to
// android.database.sqlite.SQLiteStatement.
package net.sqlcipher.database;

/**
 * Forwards each call to the wrapped Android statement; only executeInsert converts constraint
 * exceptions, through SQLiteDatabase.constraintFailure.
 */
public class SQLiteStatement {
    private final android.database.sqlite.SQLiteStatement statement;

    SQLiteStatement(android.database.sqlite.SQLiteStatement statement) {
        this.statement = statement;
    }

    public void bindLong(int index, long value) {
        statement.bindLong(index, value);
    }

    public void bindNull(int index) {
        statement.bindNull(index);
    }

    public void bindString(int index, String value) {
        statement.bindString(index, value);
    }

    public void clearBindings() {
        statement.clearBindings();
    }

    public long executeInsert() {
        try {
            return statement.executeInsert();
        } catch (android.database.sqlite.SQLiteConstraintException e) {
            throw SQLiteDatabase.constraintFailure(e);
        }
    }

    public void close() {
        statement.close();
    }
}
