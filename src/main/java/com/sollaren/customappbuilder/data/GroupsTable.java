package com.sollaren.customappbuilder.data;

import android.content.ContentValues;
import android.text.TextUtils;

import com.sollaren.customappbuilder.models.BaseModel;
import com.sollaren.customappbuilder.models.Group;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.sqlcipher.Cursor;

/**
 * The company's group tree, stored flat: each group after its parent, with its parent id and its
 * depth (indent). Sub groups are not kept in the stored json, they are rows of their own.
 */
public class GroupsTable extends Table {
	public static final String TABLE_NAME = "groups";
	public static final String KEY_GROUP_ID = "group_id";
	public static final String KEY_DATA = "data";		// json of the Group

	private static final int TABLE_VERSION = 1;
	private TableRow[] tableDef = {
			new TableRow(1, KEY_ID, TableRow.DbType.PRIMARY_KEY, TableRow.Nullable.FALSE),		// saved order
			new TableRow(1, KEY_GROUP_ID, TableRow.DbType.LONG, TableRow.Nullable.FALSE),
			new TableRow(1, KEY_DATA, TableRow.DbType.TEXT, TableRow.Nullable.FALSE),
	};

	public GroupsTable(Database database) {
		super(database);
		open();
	}

	public void open() {
		super.open(TABLE_NAME, TABLE_VERSION, tableDef);
	}

	/**
	 * Saves the groups and, depth first, their sub groups.
	 * @param parentGroupId -1 for top level groups
	 * @param indent depth of these groups, 0 at top level
	 * @param parentFullName full name of the parent, "" at top level; names a group that has no
	 *                       full name of its own
	 */
	public void save(List<Group> groups, long parentGroupId, int indent, String parentFullName) {
		if (groups == null) {
			return;
		}
		for (Group group : groups) {
			List<Group> subGroups = group.getSubGroups();
			group.setParentGroupId(parentGroupId);
			group.setIndent(indent);
			if (TextUtils.isEmpty(group.getFullName())) {
				group.setFullName(TextUtils.isEmpty(parentFullName) ? group.getName() : parentFullName + "/" + group.getName());
			}
			group.setSubGroups(null);
			ContentValues values = new ContentValues();
			values.put(KEY_GROUP_ID, group.getGroupId());
			values.put(KEY_DATA, group.toJson());
			database.get().insertOrThrow(TABLE_NAME, null, values);
			save(subGroups, group.getGroupId(), indent + 1, group.getFullName());
		}
	}

	/**
	 * All groups in saved order (each parent before its sub groups).
	 */
	public List<Group> getList() {
		List<Group> groups = new ArrayList<>();
		String sql = String.format(Locale.US, "select %s from %s order by %s", KEY_DATA, TABLE_NAME, KEY_ID);
		Cursor cursor = checkCursor(database.get().rawQuery(sql, null));
		if (cursor != null) {
			try {
				do {
					groups.add(BaseModel.fromJson(cursor.getString(0), Group.class));
				} while (cursor.moveToNext());
			} finally {
				cursor.close();
			}
		}
		return groups;
	}

	/**
	 * How many of the ids in the csv are stored.
	 */
	public int groupsExistCount(String idsCsv) {
		String[] ids = idsCsv.split(" *, *");
		return getInt("count(*)", 0, KEY_GROUP_ID + " in (" + placeholders(ids.length) + ")", ids);
	}
}
