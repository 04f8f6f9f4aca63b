package com.sollaren.customappbuilder.data;

/**
 * Device-wide values kept in the util database, outside any user: a single row with one column per
 * value, read and written through Table.getString/getInt/getLong(column) and Table.set(column, value).
 */
public class UtilTable extends Table {
	public static final String TABLE_NAME = "util";

	private static final int TABLE_VERSION = 1;
	private TableRow[] tableDef = {
			new TableRow(1, KEY_ID, TableRow.DbType.PRIMARY_KEY, TableRow.Nullable.FALSE),
			new TableRow(1, "debug_logging_enabled", TableRow.DbType.INT, TableRow.Nullable.FALSE, 0),
			new TableRow(1, "device_id", TableRow.DbType.TEXT, TableRow.Nullable.TRUE),
			new TableRow(1, "gcm_reg_id", TableRow.DbType.TEXT, TableRow.Nullable.TRUE),
			new TableRow(1, "last_device_time_check_at_ms", TableRow.DbType.LONG, TableRow.Nullable.FALSE, 0),
			new TableRow(1, "permissions_history", TableRow.DbType.TEXT, TableRow.Nullable.TRUE),		// json String[]
	};

	public UtilTable(Database database) {
		super(database);
		open();
	}

	/**
	 * Also creates the single row the values live in.
	 */
	public void open() {
		super.open(TABLE_NAME, TABLE_VERSION, tableDef);
		database.get().execSQL(String.format("insert or ignore into %s(%s) values (1)", TABLE_NAME, KEY_ID));
	}
}
