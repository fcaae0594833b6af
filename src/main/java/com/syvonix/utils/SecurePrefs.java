/*
 * Wraps a private SharedPreferences file so that every value passes through an Encryptor. Writes
 * go through SecureEditor, which tags each value with its type and encrypts it as one string.
 * Reads decrypt that string and turn the tag back into a typed object. Both paths lock on the same
 * encryptor. Registered listeners are wrapped so they receive this wrapper instead of the raw
 * store. getAllEncrypted and setAlreadyEncrypted bypass the cipher and move stored text unchanged.
 */
package com.syvonix.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.syvonix.utils.crypto.Encryptor;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * SharedPreferences in the private file named encryptor.getFilename(). Keys are stored plain;
 * each value is stored as the encrypted text "T:value", T being its type: b boolean, i int, l
 * long, f float, s String, S string set (a JSON array).
 */
public class SecurePrefs implements SharedPreferences {
	private final SharedPreferences prefs;
	private final Encryptor encryptor;
	// the underlying prefs keep listeners weakly; the wrappers are held here, for as long as they
	// are registered, whichever SecurePrefs instance Prefs holds by then
	private static final Map<OnSharedPreferenceChangeListener, OnSharedPreferenceChangeListener> listeners =
			new HashMap<OnSharedPreferenceChangeListener, OnSharedPreferenceChangeListener>();

	public SecurePrefs(Context context, Encryptor encryptor) {
		this.encryptor = encryptor;
		prefs = context.getSharedPreferences(encryptor.getFilename(), Context.MODE_PRIVATE);
	}

	/** The stored map, key to encrypted String. */
	public Map getAllEncrypted() {
		return prefs.getAll();
	}

	public void setAlreadyEncrypted(String key, String value) {
		// The value must already be in stored form, encrypted "T:value" text; it is written as it
		// is and committed at once.
		prefs.edit().putString(key, value).commit();
	}

	private Object decode(Object stored) {
		String s;
		// An encryptor's ciphers keep state between calls, so threads take turns with it.
		synchronized (encryptor) {
			s = encryptor.decrypt((String) stored);
		}
		// Text without a type tag is returned whole as a String. For example, "ab" has no colon
		// second, so it comes back unchanged.
		if (s.length() < 2 || s.charAt(1) != ':') {
			return s;
		}
		// For "i:42", v is "42" and the result is Integer 42; a malformed number throws
		// NumberFormatException here.
		String v = s.substring(2);
		switch (s.charAt(0)) {
		case 'b': return Boolean.valueOf(v);
		case 'i': return Integer.valueOf(v);
		case 'l': return Long.valueOf(v);
		case 'f': return Float.valueOf(v);
		case 'S':
			try {
				JSONArray a = new JSONArray(v);
				Set<String> set = new HashSet<String>();
				for (int i = 0; i < a.length(); i++) {
					set.add(a.getString(i));
				}
				return set;
			} catch (JSONException e) {
				return null;
			}
		// 's' and any unknown tag give the text after the colon.
		default: return v;
		}
	}

	private Object value(String key) {
		// Every value was written with putString, so it is read back as a String whatever its
		// type.
		String stored = prefs.getString(key, null);
		return stored == null ? null : decode(stored);
	}

	@Override
	public Map<String, ?> getAll() {
		Map<String, Object> all = new HashMap<String, Object>();
		// Each stored entry is decrypted and decoded in turn, so getAll costs one decryption per
		// key.
		for (Map.Entry<String, ?> e : prefs.getAll().entrySet()) {
			all.put(e.getKey(), decode(e.getValue()));
		}
		return all;
	}

	/**
	 * The typed getters cast the decoded object. Asking with the wrong type throws
	 * ClassCastException; for example, getInt on a value stored as "s:5" gets the String "5".
	 */
	@Override public String getString(String key, String defValue) { Object v = value(key); return v == null ? defValue : (String) v; }
	@SuppressWarnings("unchecked")
	@Override public Set<String> getStringSet(String key, Set<String> defValues) { Object v = value(key); return v == null ? defValues : (Set<String>) v; }
	@Override public int getInt(String key, int defValue) { Object v = value(key); return v == null ? defValue : (Integer) v; }
	@Override public long getLong(String key, long defValue) { Object v = value(key); return v == null ? defValue : (Long) v; }
	@Override public float getFloat(String key, float defValue) { Object v = value(key); return v == null ? defValue : (Float) v; }
	@Override public boolean getBoolean(String key, boolean defValue) { Object v = value(key); return v == null ? defValue : (Boolean) v; }
	/**
	 * Keys are stored plain, so contains needs no decryption.
	 */
	@Override public boolean contains(String key) { return prefs.contains(key); }
	@Override public Editor edit() { return new SecureEditor(prefs.edit()); }

	@Override
	public void registerOnSharedPreferenceChangeListener(final OnSharedPreferenceChangeListener listener) {
		OnSharedPreferenceChangeListener wrapper = new OnSharedPreferenceChangeListener() {
			@Override
			public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
				// Listeners receive this SecurePrefs rather than the raw store, so the values they
				// read back are decrypted.
				listener.onSharedPreferenceChanged(SecurePrefs.this, key);
			}
		};
		synchronized (listeners) {
			// The map is what lets unregister find the wrapper for the listener it is given.
			listeners.put(listener, wrapper);
		}
		prefs.registerOnSharedPreferenceChangeListener(wrapper);
	}

	@Override
	public void unregisterOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {
		OnSharedPreferenceChangeListener wrapper;
		synchronized (listeners) {
			wrapper = listeners.remove(listener);
		}
		// A listener that was never registered here has no wrapper and is ignored.
		if (wrapper != null) {
			prefs.unregisterOnSharedPreferenceChangeListener(wrapper);
		}
	}

	private class SecureEditor implements Editor {
		private final Editor editor;

		SecureEditor(Editor editor) {
			this.editor = editor;
		}

		private Editor put(String key, char type, Object value) {
			// A null String or set removes the key. Otherwise, for example, putInt(k, 7) stores
			// encrypt("i:7").
			if (value == null) {
				editor.remove(key);
			} else {
				synchronized (encryptor) {
					editor.putString(key, encryptor.encrypt(type + ":" + value));
				}
			}
			return this;
		}

		@Override public Editor putString(String key, String value) { return put(key, 's', value); }
		/**
		 * The set is stored as its JSON array text; for example, {"a"} becomes S:["a"].
		 */
		@Override public Editor putStringSet(String key, Set<String> values) { return put(key, 'S', values == null ? null : new JSONArray(values)); }
		@Override public Editor putInt(String key, int value) { return put(key, 'i', value); }
		@Override public Editor putLong(String key, long value) { return put(key, 'l', value); }
		@Override public Editor putFloat(String key, float value) { return put(key, 'f', value); }
		@Override public Editor putBoolean(String key, boolean value) { return put(key, 'b', value); }
		/**
		 * Keys are stored plain, so remove and clear need no encryption.
		 */
		@Override public Editor remove(String key) { editor.remove(key); return this; }
		@Override public Editor clear() { editor.clear(); return this; }
		@Override public boolean commit() { return editor.commit(); }
		@Override public void apply() { editor.apply(); }
	}
}
