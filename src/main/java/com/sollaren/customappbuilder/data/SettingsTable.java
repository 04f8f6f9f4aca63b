/*
 * Holds the user's settings in a single row with id 1, created by open and updated in place
 * afterwards. The save methods write groups of columns with a null where, which updates that one
 * row, while single values go through Table's column getters and setters. getTrackingSchedule
 * falls back to a fresh schedule when none is stored. getNewEntityId hands out increasing ids for
 * locally created entities and keeps the last one in the entity_id column.
 */
package com.sollaren.customappbuilder.data;

import android.content.ContentValues;
import android.graphics.Color;
import android.text.TextUtils;

import com.sollaren.customappbuilder.models.BaseModel;
import com.sollaren.customappbuilder.models.GpsSettings;
import com.sollaren.customappbuilder.models.Setup;
import com.sollaren.customappbuilder.models.TrackingSchedule;

/**
 * The user's settings: a single row with one column per setting, read and written through
 * Table.getString/getInt/getLong(column) and Table.set(column, value).
 */
public class SettingsTable extends Table {
	public static final String TABLE_NAME = "settings";
	public static final String KEY_USER_ID = "user_id";
	public static final String KEY_COMPANY_NAME = "company_name";
	public static final String KEY_LAYOUT = "layout";
	public static final String KEY_ACCENT_COLOR = "accent_color";
	public static final String KEY_ACCENT_TEXT_COLOR = "accent_text_color";
	public static final String KEY_BUTTON_COLOR = "button_color";
	public static final String KEY_BUTTON_TEXT_COLOR = "button_text_color";
	public static final String KEY_SMALL_LOGO_URL = "small_logo_url";
	public static final String KEY_MEDIUM_LOGO_URL = "medium_logo_url";
	public static final String KEY_LARGE_LOGO_URL = "large_logo_url";
	public static final String KEY_LOGO_URI = "logo_uri";
	public static final String KEY_HANDSET_SECURITY_LEVEL = "handset_security_level";
	public static final String KEY_TRACKING_ENABLED = "tracking_enabled";
	public static final String KEY_TRACKING_INTERVAL = "tracking_interval";
	public static final String KEY_TRACKING_SCHEDULE = "tracking_schedule";		// json of TrackingSchedule
	public static final String KEY_ENTITY_ID = "entity_id";					// last id handed out by getNewEntityId

	private static final int TABLE_VERSION = 1;
	/**
	 * Columns named by literal strings have no constant here; every non-nullable column other than
	 * id carries a default, e.g. -1 for both password expiration columns and Color.RED for
	 * brush_color, which the id-only insert in open depends on.
	 */
	private TableRow[] tableDef = {
			new TableRow(1, KEY_ID, TableRow.DbType.PRIMARY_KEY, TableRow.Nullable.FALSE),
			new TableRow(1, KEY_USER_ID, TableRow.DbType.TEXT, TableRow.Nullable.TRUE),
			new TableRow(1, KEY_COMPANY_NAME, TableRow.DbType.TEXT, TableRow.Nullable.TRUE),
			new TableRow(1, KEY_LAYOUT, TableRow.DbType.TEXT, TableRow.Nullable.TRUE),
			new TableRow(1, KEY_ACCENT_COLOR, TableRow.DbType.TEXT, TableRow.Nullable.TRUE),
			new TableRow(1, KEY_ACCENT_TEXT_COLOR, TableRow.DbType.TEXT, TableRow.Nullable.TRUE),
			new TableRow(1, KEY_BUTTON_COLOR, TableRow.DbType.TEXT, TableRow.Nullable.TRUE),
			new TableRow(1, KEY_BUTTON_TEXT_COLOR, TableRow.DbType.TEXT, TableRow.Nullable.TRUE),
			new TableRow(1, KEY_SMALL_LOGO_URL, TableRow.DbType.TEXT, TableRow.Nullable.TRUE),
			new TableRow(1, KEY_MEDIUM_LOGO_URL, TableRow.DbType.TEXT, TableRow.Nullable.TRUE),
			new TableRow(1, KEY_LARGE_LOGO_URL, TableRow.DbType.TEXT, TableRow.Nullable.TRUE),
			new TableRow(1, KEY_LOGO_URI, TableRow.DbType.TEXT, TableRow.Nullable.TRUE),
			new TableRow(1, KEY_HANDSET_SECURITY_LEVEL, TableRow.DbType.TEXT, TableRow.Nullable.TRUE),
			new TableRow(1, KEY_TRACKING_ENABLED, TableRow.DbType.INT, TableRow.Nullable.FALSE, 0),
			new TableRow(1, KEY_TRACKING_INTERVAL, TableRow.DbType.INT, TableRow.Nullable.FALSE, TrackingSchedule.DEFAULT_TRACKING_INTERVAL),
			new TableRow(1, KEY_TRACKING_SCHEDULE, TableRow.DbType.TEXT, TableRow.Nullable.TRUE),
			new TableRow(1, KEY_ENTITY_ID, TableRow.DbType.LONG, TableRow.Nullable.FALSE, 0),
			new TableRow(1, "selected_culture", TableRow.DbType.TEXT, TableRow.Nullable.TRUE),
			new TableRow(1, "messages_last_modified", TableRow.DbType.TEXT, TableRow.Nullable.TRUE),
			new TableRow(1, "users_last_modified", TableRow.DbType.TEXT, TableRow.Nullable.TRUE),
			new TableRow(1, "transfer_list_sort_options", TableRow.DbType.TEXT, TableRow.Nullable.TRUE),
			new TableRow(1, "app_version_code", TableRow.DbType.INT, TableRow.Nullable.FALSE, 0),
			new TableRow(1, "driver_punch_time", TableRow.DbType.LONG, TableRow.Nullable.FALSE, 0),
			new TableRow(1, "last_settings_refresh_at", TableRow.DbType.LONG, TableRow.Nullable.FALSE, 0),
			new TableRow(1, "history_data_purged_at", TableRow.DbType.LONG, TableRow.Nullable.FALSE, 0),
			new TableRow(1, "password_expiration_days", TableRow.DbType.INT, TableRow.Nullable.FALSE, -1),
			new TableRow(1, "password_expiration_days_shown", TableRow.DbType.INT, TableRow.Nullable.FALSE, -1),
			new TableRow(1, "logging_out", TableRow.DbType.INT, TableRow.Nullable.FALSE, 0),
			new TableRow(1, "brush_color", TableRow.DbType.INT, TableRow.Nullable.FALSE, Color.RED),
			new TableRow(1, "brush_size", TableRow.DbType.INT, TableRow.Nullable.FALSE, 0),
			new TableRow(1, "brush_style", TableRow.DbType.INT, TableRow.Nullable.FALSE, 0),
			new TableRow(1, "background_tracking_disclosure_shown", TableRow.DbType.INT, TableRow.Nullable.FALSE, 0),
			new TableRow(1, "form_help_shown", TableRow.DbType.INT, TableRow.Nullable.FALSE, 0),
			new TableRow(1, "form_options_help_shown", TableRow.DbType.INT, TableRow.Nullable.FALSE, 0),
			new TableRow(1, "form_time_help_shown", TableRow.DbType.INT, TableRow.Nullable.FALSE, 0),
			new TableRow(1, "main_menu_help_shown", TableRow.DbType.INT, TableRow.Nullable.FALSE, 0),
			new TableRow(1, "order_list_help_shown", TableRow.DbType.INT, TableRow.Nullable.FALSE, 0),
			new TableRow(1, "transfer_list_help_shown", TableRow.DbType.INT, TableRow.Nullable.FALSE, 0),
	};

	public SettingsTable(Database database) {
		super(database);
		open();
	}

	/**
	 * Also creates the single row the settings live in.
	 */
	public void open() {
		super.open(TABLE_NAME, TABLE_VERSION, tableDef);
		// "insert or ignore" creates row 1 on the first open and is a no-op afterwards, so values
		// saved earlier survive later opens.
		database.get().execSQL(String.format("insert or ignore into %s(%s) values (1)", TABLE_NAME, KEY_ID));
	}

	public void saveSetup(Setup setup) {
		// logo_uri is not part of this set, so a stored logo uri is kept when a new setup is
		// saved.
		ContentValues values = new ContentValues();
		values.put(KEY_USER_ID, setup.getUserId());
		values.put(KEY_COMPANY_NAME, setup.getCompanyName());
		values.put(KEY_LAYOUT, setup.getLayout());
		values.put(KEY_ACCENT_COLOR, setup.getAccentColor());
		values.put(KEY_ACCENT_TEXT_COLOR, setup.getAccentTextColor());
		values.put(KEY_BUTTON_COLOR, setup.getButtonColor());
		values.put(KEY_BUTTON_TEXT_COLOR, setup.getButtonTextColor());
		values.put(KEY_SMALL_LOGO_URL, setup.getSmallLogoUrl());
		values.put(KEY_MEDIUM_LOGO_URL, setup.getMediumLogoUrl());
		values.put(KEY_LARGE_LOGO_URL, setup.getLargeLogoUrl());
		// The enum is stored by its name, or as null when no level is given.
		values.put(KEY_HANDSET_SECURITY_LEVEL, setup.getHandsetSecurityLevel() != null ? setup.getHandsetSecurityLevel().name() : null);
		set(values, null);
	}

	public void saveGpsSettings(GpsSettings gpsSettings) {
		ContentValues values = new ContentValues();
		values.put(KEY_TRACKING_ENABLED, gpsSettings.isEnabled() ? 1 : 0);
		// The interval is kept both in its own column and inside the schedule json written next.
		values.put(KEY_TRACKING_INTERVAL, gpsSettings.getTrackingSchedule().getInterval());
		values.put(KEY_TRACKING_SCHEDULE, gpsSettings.getTrackingSchedule().toJson());
		set(values, null);
	}

	/**
	 * The saved schedule, or a default one before any GPS settings were saved.
	 */
	public TrackingSchedule getTrackingSchedule() {
		String json = getString(KEY_TRACKING_SCHEDULE);
		// Before any GPS settings are saved the column is null, and a default-constructed schedule
		// is returned instead of parsing.
		return TextUtils.isEmpty(json) ? new TrackingSchedule() : BaseModel.fromJson(json, TrackingSchedule.class);
	}

	/**
	 * A new id for a locally created entity (form, event, message...). Ids only ever grow and are
	 * never below the current time in ms, so they do not repeat after the database is recreated.
	 */
	public synchronized long getNewEntityId() {
		// E.g. stored 5000 and current time 4000 give 5001; stored 1000 and current time 4000 give
		// 4000. synchronized keeps the read and the write together only for calls made on this
		// SettingsTable instance.
		long id = Math.max(getLong(KEY_ENTITY_ID) + 1, System.currentTimeMillis());
		set(KEY_ENTITY_ID, id);
		return id;
	}
}
