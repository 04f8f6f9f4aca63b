package com.sollaren.customappbuilder.data;

import android.content.ContentValues;
import android.text.TextUtils;

import com.sollaren.customappbuilder.models.BaseModel;
import com.sollaren.customappbuilder.models.ModuleType;
import com.sollaren.customappbuilder.models.User;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

/**
 * The company's users that messages and forms can be routed to, as downloaded, one json per user.
 */
public class UsersTable extends Table {
	public static final String TABLE_NAME = "users";
	public static final String KEY_NAME = "name";
	public static final String KEY_DATA = "data";		// json of the User

	private static final int TABLE_VERSION = 1;
	private TableRow[] tableDef = {
			new TableRow(1, KEY_ID, TableRow.DbType.PRIMARY_KEY, TableRow.Nullable.FALSE),
			new TableRow(1, KEY_NAME, TableRow.DbType.TEXT, TableRow.Nullable.TRUE),
			new TableRow(1, KEY_DATA, TableRow.DbType.TEXT, TableRow.Nullable.FALSE),
	};

	public UsersTable(Database database) {
		super(database);
		open();
	}

	public void open() {
		super.open(TABLE_NAME, TABLE_VERSION, tableDef);
	}

	/**
	 * Saves the users of a json array.
	 */
	public void save(String jsonUsers) {
		User[] users = BaseModel.fromJson(jsonUsers, User[].class);
		ContentValues values = new ContentValues();
		for (User user : users) {
			values.clear();
			values.put(KEY_ID, user.getId());
			values.put(KEY_NAME, user.getName());
			values.put(KEY_DATA, user.toJson());
			database.get().insertWithOnConflict(TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_REPLACE);
		}
	}

	/**
	 * The users with the routing module type whose name contains filter (all with an empty filter),
	 * by name.
	 */
	public List<User> getList(ModuleType type, String filter) {
		List<User> users = new ArrayList<>();
		String sql = String.format(Locale.US, "select %s from %s where ifnull(%s, '') like ? order by %s", KEY_DATA, TABLE_NAME, KEY_NAME, KEY_NAME);
		String pattern = "%" + (TextUtils.isEmpty(filter) ? "" : filter) + "%";
		Cursor cursor = checkCursor(database.get().rawQuery(sql, new String[] {pattern}));
		if (cursor != null) {
			try {
				do {
					User user = User.fromJson(cursor.getString(0));
					if (user.hasRoutingModuleType(type)) {
						users.add(user);
					}
				} while (cursor.moveToNext());
			} finally {
				cursor.close();
			}
		}
		return users;
	}

	/**
	 * How many of the ids in the csv are stored.
	 */
	public int usersExistCount(String idsCsv) {
		String[] ids = idsCsv.split(" *, *");
		return getInt("count(*)", 0, KEY_ID + " in (" + placeholders(ids.length) + ")", ids);
	}
}
