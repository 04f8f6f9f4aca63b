// Stand-in for SQLCipher for Android's net.sqlcipher.CursorWrapper: wraps a cursor of android.database.sqlite.
package net.sqlcipher;

public class CursorWrapper extends android.database.CursorWrapper implements Cursor {
    public CursorWrapper(android.database.Cursor cursor) {
        super(cursor);
    }
}
