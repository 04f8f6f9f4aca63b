/*
 * Stores Module records in an encrypted SQLite table keyed by company_module_id, and converts
 * between rows and Module objects. saveModule and saveModules replace whole rows. updateModule and
 * saveIcon change only some columns. Every reader builds its Module through createModule.
 * saveModule blanks the icon URI, so saveIcon must run after a module is saved for its icon to
 * stay. The modified column is written per module, overwritten for every row by
 * setModulesModifiedTime, and read back as the newest value by getModified.
 */
package com.sollaren.customappbuilder.data;

import android.content.ContentValues;
import android.text.TextUtils;

import com.sollaren.customappbuilder.models.BaseModel;
import com.sollaren.customappbuilder.models.Module;
import com.sollaren.customappbuilder.models.ModuleList;
import com.sollaren.customappbuilder.models.ModuleType;

import java.util.Date;
import java.util.Locale;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

/**
 * A SQLite table which holds and serves up modules and module meta data
 */
public class ModulesTable extends Table {

    /**
     * The table name for modules
     */
    public static final String TABLE_NAME = "modules";
    public static final String KEY_COMPANY_MODULE_ID = "company_module_id";
    public static final String KEY_MODULE_ID = "module_id";
    public static final String KEY_POSITION = "position";
    public static final String KEY_NAME = "name";
    public static final String KEY_DESCRIPTION = "description";
    public static final String KEY_SMALL_ICON_URL = "small_icon_url";
    public static final String KEY_MEDIUM_ICON_URL = "medium_icon_url";
    public static final String KEY_LARGE_ICON_URL = "large_icon_url";
    public static final String KEY_SVG_ICON = "svg_icon";
    public static final String KEY_TYPE = "type";
    public static final String KEY_VERSION = "version";
    public static final String KEY_MODIFIED = "modified";
    public static final String KEY_NEEDS_MODULE_UPDATE = "needs_module_update";
    public static final String KEY_NEEDS_ICON_UPDATE = "needs_icon_update";
    public static final String KEY_ICON_URI = "icon_uri";
    public static final String KEY_DEFAULT_LANGUAGE_PACK = "default_language_pack";
    public static final String KEY_LANGUAGE_PACKS = "language_packs";
    public static final String KEY_API_MODULE_ID = "api_module_id";

    /**
     * The leading number on each TableRow below runs from 1 up to this value, and open passes both
     * the version and the definitions to Table.open.
     */
    private static final int TABLE_VERSION = 3;

    /**
     * Columns tagged 2 and 3 hold the language packs and the API module id. They are nullable, as
     * are the description, the three icon URLs and the SVG icon. The two update flags default to 1
     * and icon_uri defaults to the empty string.
     */
    private TableRow[] tableDef = new TableRow[]{
            new TableRow(1, KEY_COMPANY_MODULE_ID,     TableRow.DbType.PRIMARY_KEY,     TableRow.Nullable.FALSE				      ),
            new TableRow(1, KEY_MODULE_ID,             TableRow.DbType.LONG,            TableRow.Nullable.FALSE				      ),
            new TableRow(1, KEY_POSITION,              TableRow.DbType.INT,             TableRow.Nullable.FALSE				      ),
            new TableRow(1, KEY_NAME,                  TableRow.DbType.TEXT,            TableRow.Nullable.FALSE				      ),
            new TableRow(1, KEY_DESCRIPTION,           TableRow.DbType.TEXT,            TableRow.Nullable.TRUE				      ),
            new TableRow(1, KEY_SMALL_ICON_URL,        TableRow.DbType.TEXT,            TableRow.Nullable.TRUE				      ),
            new TableRow(1, KEY_MEDIUM_ICON_URL,       TableRow.DbType.TEXT,            TableRow.Nullable.TRUE				      ),
            new TableRow(1, KEY_LARGE_ICON_URL,        TableRow.DbType.TEXT,            TableRow.Nullable.TRUE				      ),
            new TableRow(1, KEY_SVG_ICON,              TableRow.DbType.TEXT,            TableRow.Nullable.TRUE				      ),
            new TableRow(1, KEY_TYPE,                  TableRow.DbType.TEXT,            TableRow.Nullable.FALSE				      ),
            new TableRow(1, KEY_VERSION,               TableRow.DbType.TEXT,            TableRow.Nullable.FALSE				      ),
            new TableRow(1, KEY_NEEDS_MODULE_UPDATE,   TableRow.DbType.INT,             TableRow.Nullable.FALSE, 	      	     1),
            new TableRow(1, KEY_NEEDS_ICON_UPDATE,     TableRow.DbType.INT,             TableRow.Nullable.FALSE, 	      	     1),
            new TableRow(1, KEY_ICON_URI,              TableRow.DbType.TEXT,            TableRow.Nullable.FALSE,                ""),
            new TableRow(1, KEY_MODIFIED,              TableRow.DbType.LONG,            TableRow.Nullable.FALSE),
            new TableRow(2, KEY_DEFAULT_LANGUAGE_PACK, TableRow.DbType.TEXT,            TableRow.Nullable.TRUE),
            new TableRow(2, KEY_LANGUAGE_PACKS,        TableRow.DbType.TEXT,            TableRow.Nullable.TRUE),
            new TableRow(3, KEY_API_MODULE_ID,         TableRow.DbType.TEXT,            TableRow.Nullable.TRUE),
    };

    public ModulesTable(Database database) {
        super(database);
        // The constructor opens the table itself, so a new instance is ready for queries.
        open();
    }

    /**
     * Reads the row the cursor is on, so the cursor must carry every column, as the select *
     * queries here do. If the stored type text is not a ModuleType constant name, valueOf throws
     * IllegalArgumentException. saveModule writes name(), so rows it saved read back cleanly.
     */
    private Module createModule(Cursor cursor) {
        Module m = new Module();
        m.setCompanyModuleId(cursor.getLong(cursor.getColumnIndex(KEY_COMPANY_MODULE_ID)));
        m.setModuleId(cursor.getLong(cursor.getColumnIndex(KEY_MODULE_ID)));
        m.setPosition(cursor.getInt(cursor.getColumnIndex(KEY_POSITION)));
        m.setName(cursor.getString(cursor.getColumnIndex(KEY_NAME)));
        m.setDescription(cursor.getString(cursor.getColumnIndex(KEY_DESCRIPTION)));
        m.setSmallIconUrl(cursor.getString(cursor.getColumnIndex(KEY_SMALL_ICON_URL)));
        m.setMediumIconUrl(cursor.getString(cursor.getColumnIndex(KEY_MEDIUM_ICON_URL)));
        m.setLargeIconUrl(cursor.getString(cursor.getColumnIndex(KEY_LARGE_ICON_URL)));
        m.setSvgIcon(cursor.getString(cursor.getColumnIndex(KEY_SVG_ICON)));
        String module_type = cursor.getString(cursor.getColumnIndex(KEY_TYPE));
        m.setType(ModuleType.valueOf(module_type));
        m.setVersion(cursor.getString(cursor.getColumnIndex(KEY_VERSION)));
        // A stored 0 gives the epoch Date here, not null as in getModified.
        m.setModifiedDate(new Date(cursor.getLong(cursor.getColumnIndex(KEY_MODIFIED))));
        // Flags are stored as integers, and any value above 0 reads as true.
        m.setNeedsModuleUpdate(cursor.getInt(cursor.getColumnIndex(KEY_NEEDS_MODULE_UPDATE)) > 0);
        m.setNeedsIconUpdate(cursor.getInt(cursor.getColumnIndex(KEY_NEEDS_ICON_UPDATE)) > 0);
        m.setIconUri(cursor.getString(cursor.getColumnIndex(KEY_ICON_URI)));

        m.setDefaultLangPack(cursor.getString(cursor.getColumnIndex(KEY_DEFAULT_LANGUAGE_PACK)));
        String langPacks = cursor.getString(cursor.getColumnIndex(KEY_LANGUAGE_PACKS));
        // Null or empty text leaves the language packs unset. Otherwise the column holds the JSON
        // string array that saveModule wrote.
        if ((!TextUtils.isEmpty(langPacks))) {
            m.setLangPacks(BaseModel.fromJson(langPacks, String[].class));
        }

        m.setApiModuleId(cursor.getString(cursor.getColumnIndex(KEY_API_MODULE_ID)));

        return m;
    }

    public void deleteModule(long companyModuleId) {
		// Deletes at most one row, since company_module_id is the primary key. An unknown id
		// deletes nothing.
		String query = String.format(Locale.US, "delete from %s where %s=%d", TABLE_NAME, KEY_COMPANY_MODULE_ID, companyModuleId);
        database.get().execSQL(query);
    }

    public Date getModified() {
        // The aggregate is passed as the column expression to the inherited getLong, with 0 as the
        // fallback. For example, rows with modified 1000 and 2500 give Date(2500), while a result
        // of 0, as from rows saved without a date, gives null.
        String query = String.format(Locale.US, "max(%s)", KEY_MODIFIED);
        long value = getLong(query, 0l, null);
        return value == 0 ? null : new Date(value);
    }

    public Module getModule(long companyModuleId) {
        String query = String.format(Locale.US, "select * from %s where %s=%d",
                TABLE_NAME,
                KEY_COMPANY_MODULE_ID,
                companyModuleId
        );

        Module module = null;
        // When checkCursor yields null the method returns null. Otherwise the current row is read,
        // and the cursor is closed even if parsing throws.
        Cursor cursor = checkCursor(database.get().rawQuery(query, null));

        if (cursor != null) {
            try {
                module = createModule(cursor);
            } finally {
                cursor.close();
            }
        }

        return module;
    }

    /**
     * Return the Module corresponding to apiModuleId. If there is more than one, then just return the first.
     * @param apiModuleId for the module
     * @return a Module or null if none found
     */
    public Module getModuleByApiModuleId(String apiModuleId) {
        // With limit 1 and no order by, SQLite decides which of several matching rows comes back.
        String query = String.format(Locale.US, "select * from %s where %s=? limit 1",
                TABLE_NAME, KEY_API_MODULE_ID
        );

        Module module = null;
        // String.valueOf turns a null id into the text "null", which matches only rows holding
        // that text, not SQL NULL.
        Cursor cursor = checkCursor(database.get().rawQuery(query, new String[] {String.valueOf(apiModuleId)}));

        if (cursor != null) {
            try {
                module = createModule(cursor);
            } finally {
                cursor.close();
            }
        }

        return module;
    }

    public String getModuleVersion(long companyModuleId) {
        // Reads only the version column, with the empty string passed to getString as the
        // fallback.
        return getString(KEY_VERSION, "", String.format(Locale.US, "%s=%d", KEY_COMPANY_MODULE_ID, companyModuleId));
    }

    public ModuleList getModules() {
        ModuleList moduleList = new ModuleList();
		// Ascending position sets the order of the list; modules with equal positions have no set
		// order among themselves.
		String query = String.format(Locale.US, "select * from %s order by %s asc", TABLE_NAME, KEY_POSITION);

        Cursor cursor = checkCursor(database.get().rawQuery(query, null));

        if (cursor != null) {
            try {
                // The do-while reads the row the cursor is on before moving, so that row is
                // included. A null cursor leaves the list empty.
                do {
                    Module module = createModule(cursor);
                    moduleList.getModules().add(module);
                } while (cursor.moveToNext());
            } finally {
                cursor.close();
            }
        }

        return moduleList;
    }

    public void open() {
        super.open(TABLE_NAME, TABLE_VERSION, tableDef);
    }

    /**
     * Stores the local icon URI and clears needs_icon_update for one module. If no row has the id,
     * nothing changes.
     */
    public void saveIcon(String iconUri, long companyModuleId) {
        ContentValues contentValues = new ContentValues();

        String whereClause = KEY_COMPANY_MODULE_ID + "=" + companyModuleId;
        contentValues.put(KEY_ICON_URI, iconUri);
        contentValues.put(KEY_NEEDS_ICON_UPDATE, 0);

        database.get().update(TABLE_NAME, contentValues, whereClause, null);
    }

    /**
     * Inserts the module or, when its company_module_id already exists, replaces the whole row.
     * SQLite's replace deletes the old row first, so any column not put here takes its default.
     * icon_uri is reset to "" every time, so a saved icon has to be stored again through saveIcon.
     */
    public void saveModule(Module module) {
        ContentValues contentValues = new ContentValues();

        contentValues.put(KEY_COMPANY_MODULE_ID, module.getCompanyModuleId());
        contentValues.put(KEY_MODULE_ID, module.getModuleId());
        contentValues.put(KEY_POSITION, module.getPosition());
        contentValues.put(KEY_NAME, module.getName());
        contentValues.put(KEY_DESCRIPTION, module.getDescription());
        contentValues.put(KEY_SMALL_ICON_URL, module.getSmallIconUrl());
        contentValues.put(KEY_MEDIUM_ICON_URL, module.getMediumIconUrl());
        contentValues.put(KEY_LARGE_ICON_URL, module.getLargeIconUrl());
        contentValues.put(KEY_SVG_ICON, module.getSvgIcon());
        contentValues.put(KEY_TYPE, module.getType().name());
        contentValues.put(KEY_VERSION, module.getVersion());
        // A missing modified date is stored as 0, which getModified treats as no date.
        contentValues.put(KEY_MODIFIED, module.getModifiedDate() != null ? module.getModifiedDate().getTime() : 0);
        // Booleans go in through ContentValues as 1 or 0, and createModule reads them back as
        // integers above 0.
        contentValues.put(KEY_NEEDS_MODULE_UPDATE, module.isNeedsModuleUpdate());
        contentValues.put(KEY_NEEDS_ICON_UPDATE, module.isNeedsIconUpdate());
        contentValues.put(KEY_ICON_URI, "");

        contentValues.put(KEY_DEFAULT_LANGUAGE_PACK, module.getDefaultLangPack());
        // With no language packs the column is left out, and the replacing row gets NULL there.
        if (module.getLangPacks() != null) {
            contentValues.put(KEY_LANGUAGE_PACKS, BaseModel.getGson().toJson(module.getLangPacks()));
        }

        contentValues.put(KEY_API_MODULE_ID, module.getApiModuleId());

        database.get().insertWithOnConflict(TABLE_NAME, null, contentValues, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void saveModules(ModuleList moduleList) {
        // Each module is saved by its own statement, with no enclosing transaction here.
        for (Module module : moduleList.getModules()) {
            saveModule(module);
        }
    }

    public void setModulesModifiedTime(long newTime) {
        // There is no where clause, so every row gets the same modified time. getModified then
        // returns it, or null when it is 0.
        String query = String.format(Locale.US, "update %s set %s=%d", TABLE_NAME, KEY_MODIFIED, newTime);
        database.get().execSQL(query);
    }

    /**
     * Updates the name, description, version and icon URLs of a module and clears its needs-update flag.
     * @param module the module to update
     */
    public void updateModule(Module module) {
        // Position, type, module id, SVG icon, icon URI, needs_icon_update, language packs and
        // modified time keep their stored values. An unknown company id updates no row.
        ContentValues contentValues = new ContentValues();

        contentValues.put(KEY_NAME, module.getName());
        contentValues.put(KEY_DESCRIPTION, module.getDescription());
        contentValues.put(KEY_SMALL_ICON_URL, module.getSmallIconUrl());
        contentValues.put(KEY_MEDIUM_ICON_URL, module.getMediumIconUrl());
        contentValues.put(KEY_LARGE_ICON_URL, module.getLargeIconUrl());
        contentValues.put(KEY_VERSION, module.getVersion());
        // Clearing the flag marks the module current. Of the methods here, only saveModule can set
        // it again.
        contentValues.put(KEY_NEEDS_MODULE_UPDATE, 0);

        database.get().update(TABLE_NAME, contentValues, String.format(Locale.US, "%s=%d", KEY_COMPANY_MODULE_ID, module.getCompanyModuleId()), null);
    }

    public Module getModule(ModuleType type) {
        // When several modules share a type, ordering by company_module_id returns the one with
        // the lowest id.
        String query = String.format(Locale.US, "select * from %s where %s='%s' order by %s limit 1",
                TABLE_NAME,
                KEY_TYPE,
                type.name(),
                KEY_COMPANY_MODULE_ID
        );

        Module module = null;
        Cursor cursor = checkCursor(database.get().rawQuery(query, null));

        if (cursor != null) {
            try {
                module = createModule(cursor);
            } finally {
                cursor.close();
            }
        }

        return module;
    }
}
