/*
 * Stores one object per file with Java serialization and loads it back. A failed write only prints
 * its stack trace, and a failed read gives null.
 */
package com.galnelix.base;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Saves an object with Java serialization to the file name in folder path, and reads it back.
 */
public class ZwyObjectSerilizer {

	public static void writeObject(Object obj, String path, String name) {
		ObjectOutputStream out = null;
		try {
			File dir = new File(path);
			// The folder is made first, so the first save into a new path doesn't fail on a
			// missing directory.
			dir.mkdirs();
			out = new ObjectOutputStream(new FileOutputStream(new File(dir, name)));
			out.writeObject(obj);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (out != null) {
					// Closing flushes the stream; an error on close is ignored.
					out.close();
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Null when the file is missing or can't be read.
	 */
	public static Object readObject(String path, String name) {
		ObjectInputStream in = null;
		try {
			File file = new File(path, name);
			if (!file.exists()) {
				return null;
			}
			in = new ObjectInputStream(new FileInputStream(file));
			// The caller casts the result. A file that doesn't hold a readable serialized object
			// lands in the catch and gives null.
			return in.readObject();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			try {
				if (in != null) {
					in.close();
				}
			} catch (Exception e) {
			}
		}
	}
}
