package com.sollaren.customappbuilder.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.sollaren.customappbuilder.data.encryption.EncryptDecrypt;
import com.sollaren.customappbuilder.data.encryption.EncryptedSharedPreferences;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Brings stored data up to what this version reads, before DataAccess is first used. Values that
 * were stored in clear in the DataAccess preferences are written again encrypted (floats and string
 * sets stay in clear, as EncryptedSharedPreferences keeps them). dataUpdatedAt, stored in clear,
 * records that this was done; until then the splash screen shows that the app is updating.
 */
public class DataUpdater {
	private static final Logger Log = LoggerFactory.getLogger(DataUpdater.class);
	private static final String DATA_UPDATED_AT_KEY = "dataUpdatedAt";

	private final Context context;
	private final EncryptDecrypt encryptDecrypt;

	public DataUpdater(Context context, EncryptDecrypt encryptDecrypt) {
		this.context = context;
		this.encryptDecrypt = encryptDecrypt;
	}

	public void update() {
		SharedPreferences prefs = context.getSharedPreferences(DataAccess.SHARED_PREF_KEY, Context.MODE_PRIVATE);
		if (prefs.contains(DATA_UPDATED_AT_KEY)) {
			return;
		}
		Log.debug("update(): encrypting stored preferences");
		SharedPreferences.Editor editor = new EncryptedSharedPreferences(context, DataAccess.SHARED_PREF_KEY, encryptDecrypt).edit();
		for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
			Object value = entry.getValue();
			if (value instanceof String) {
				editor.putString(entry.getKey(), (String) value);
			} else if (value instanceof Boolean) {
				editor.putBoolean(entry.getKey(), (Boolean) value);
			} else if (value instanceof Integer) {
				editor.putInt(entry.getKey(), (Integer) value);
			} else if (value instanceof Long) {
				editor.putLong(entry.getKey(), (Long) value);
			}
		}
		editor.commit();
		prefs.edit().putLong(DATA_UPDATED_AT_KEY, System.currentTimeMillis()).commit();
	}
}
