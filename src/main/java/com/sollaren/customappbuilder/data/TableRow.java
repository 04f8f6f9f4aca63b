package com.sollaren.customappbuilder.data;

import java.util.Locale;

/**
 * One column of a table definition; toString yields its fragment of a create table statement.
 */
public class TableRow {
	/**
	 * The type of data to store into a database table
	 */
	public enum DbType {
		PRIMARY_KEY, PRIMARY_KEY_TEXT, INT, LONG, TEXT, BLOB, REAL, NUMERIC;

		@Override
		public String toString() {
			String str;

			// Maps to SQLite type names: PRIMARY_KEY, INT and LONG all become integer.
			if (ordinal() == PRIMARY_KEY.ordinal() || ordinal() == INT.ordinal() || ordinal() == LONG.ordinal()) {
				str = "integer";
			} else if (ordinal() == PRIMARY_KEY_TEXT.ordinal() || ordinal() == TEXT.ordinal()) {
				str = "text";
			} else {
				if (ordinal() == BLOB.ordinal()) {
					str = "blob";
				} else {
					if (ordinal() == REAL.ordinal()) {
						str = "real";
					} else {
						str = "numeric";
					}
				}
			}

			return str;
		}
	}

	public enum Delete {
		TRUE, FALSE
	}

	/**
	 * whether the row can be null or not
	 */
	public enum Nullable {
		TRUE, FALSE;

		@Override
		public String toString() {
			// FALSE becomes "not null" and TRUE becomes "null" in the column definition.
			return ordinal() == FALSE.ordinal() ? "not null" : "null";
		}
	}

	private int tableVersion;       // provides "marker" for upgradable tables (using temp)
	private String name;
	private DbType type;
	private Nullable nullable;
	private Delete delete;
	private Object defaultValue;

	public TableRow(int tableVersion, String name, Delete delete) {
		// type and nullable stay null, so toString would throw on such a row. createTable and
		// getColumnNames skip rows marked Delete.TRUE.
		this.tableVersion = tableVersion;
		this.name = name;
		this.delete = delete;
	}

	/**
	 * Creates a table version row that can be null if no default exists
	 * @param name
	 * @param type
	 * @param nullable
	 */
	public TableRow(int tableVersion, String name, DbType type, Nullable nullable) {
		this(tableVersion, name, type, nullable, null);
	}

	/**
	 * Creates a table version row that must have a default
	 * @param name
	 * @param type
	 * @param nullable
	 * @param defaultValue
	 */
	public TableRow(int tableVersion, String name, DbType type, Nullable nullable, Object defaultValue) {
		this.tableVersion = tableVersion;
		this.name = name;
		this.type = type;
		this.nullable = nullable;
		// delete stays null here, which isDelete reads as not deleted.
		this.defaultValue = defaultValue;
	}

	/**
	 * the default value or null (if nullable)
	 * @return
	 */
	public Object getDefaultValue() {
		return defaultValue;
	}

	public Delete getDelete() {
		return delete;
	}

	public String getName() {
		return name;
	}

	public Nullable getNullabe() {
		return nullable;
	}

	/**
	 * This is a "marker" for when to create or destroy the column since all tables are created at once.
	 * @return
	 */
	public int getTableVersion() {
		return tableVersion;
	}

	/**
	 * the type the value of the row
	 * @return
	 */
	public DbType getType() {
		return type;
	}

	public boolean isDelete() {
		return delete == Delete.TRUE;
	}

	/**
	 * True if {@link #getType()} is either {@link DbType#PRIMARY_KEY} or {@link DbType#PRIMARY_KEY_TEXT}
	 * @return
	 */
	public boolean isPrimaryKey() {
		return type == DbType.PRIMARY_KEY || type == DbType.PRIMARY_KEY_TEXT;
	}

	/**
	 * {@link #getName()} {@link #getType()} {@link #getNullabe()}
	 */
	public String toString() {
		// Example: "created_timestamp integer not null default 0,". createTable strips the
		// trailing comma after the last column.
		StringBuffer str = new StringBuffer(String.format(Locale.US, "%s %s %s", name, type.toString(), nullable.toString()));

		if (defaultValue != null) {
			str.append(" default ");
			// String defaults are single-quoted, while Integer and Long defaults are written as
			// digits.
			if (defaultValue instanceof String) {
				str.append(String.format(Locale.US, "'%s'", defaultValue.toString()));
			} else if (defaultValue instanceof Integer || defaultValue instanceof Long) {
				str.append(String.format(Locale.US, "%d", defaultValue));
			}
		}

		str.append(',');

		return str.toString();
	}
}
