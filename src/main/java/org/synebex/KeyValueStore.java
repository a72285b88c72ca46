package org.synebex;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Strings and serialized objects kept as one file per key under the host's cache, so that a new
 * process reads what the last one wrote.
 */
class KeyValueStore {
	private final File dir;

	private KeyValueStore(File dir) {
		this.dir = dir;
		// The directory is created up front so that put can write without checking. Nothing
		// happens when it already exists.
		dir.mkdirs();
	}

	static KeyValueStore get(Context context) {
		return new KeyValueStore(new File(context.getCacheDir(), "KeyValueStore"));
	}

	private File file(String key) {
		// The file name is the key's hashCode in hex: "a" gives "61". Keys with the same hash
		// share one file.
		return new File(dir, Integer.toHexString(key.hashCode()));
	}

	void put(String key, String value) {
		try {
			// Failures are logged, not thrown, so a value that was not stored later reads back as
			// null.
			ModuleWire.copy(new java.io.ByteArrayInputStream(value.getBytes("UTF-8")), new FileOutputStream(file(key)));
		} catch (IOException e) {
			Framework.log("Unable to store " + key, e);
		}
	}

	/**
	 * Null when nothing is stored under the key.
	 */
	String getAsString(String key) {
		if (!file(key).exists()) {
			return null;
		}
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ModuleWire.copy(new FileInputStream(file(key)), out);
			return out.toString("UTF-8");
		} catch (IOException e) {
			Framework.log("Unable to read " + key, e);
			return null;
		}
	}

	void putObject(String key, Serializable value) {
		try {
			// The stream is closed in finally, so a failed writeObject does not leave the file
			// open.
			ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file(key)));
			try {
				out.writeObject(value);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			Framework.log("Unable to store " + key, e);
		}
	}

	/**
	 * Null when nothing is stored under the key; what isn't a serialized object throws.
	 */
	Object getAsObject(String key) {
		if (!file(key).exists()) {
			return null;
		}
		try {
			ObjectInputStream in = new ObjectInputStream(new FileInputStream(file(key)));
			try {
				return in.readObject();
			} finally {
				in.close();
			}
		} catch (Exception e) {
			throw new IllegalStateException("Unreadable value of " + key, e);
		}
	}
}
