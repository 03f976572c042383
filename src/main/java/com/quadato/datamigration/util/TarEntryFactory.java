package com.quadato.datamigration.util;

import java.io.File;

import tar.AlternateTarEntry;
import org.kamranzafar.jtar.TarEntry;

public class TarEntryFactory {

	/**
	 * Create a new header entry for a file.
	 * @param pathName the entry type; 1 selects a plain TarEntry.
	 * @param file the target file.
	 * @param name the file name.
	 * @return a new Tar header for file.
	 */
	public static TarEntry createEntry(int pathName, File file, String name) {
		TarEntry entry;
		// Only 1 selects a plain TarEntry; every other value, not just 2, gives AlternateTarEntry.
		if (pathName == 1) {
			entry = new TarEntry(file, name);
		} else {
			entry = new AlternateTarEntry(file, name);
		}
		return entry;
	}

	/**
	 * Create a new Tar header entry from a byte array.
	 * @param pathName the entry type; 1 selects a plain TarEntry.
	 * @param header the Tar entry in byte form.
	 * @return a new header based on the "header" entry.
	 */
	public static TarEntry createEntryFromBytes(int pathName, byte[] header) {
		TarEntry entry;
		// Must receive the same type as createEntry used, or the header is read with the other
		// layout.
		if (pathName == 1) {
			entry = new TarEntry(header);
		} else {
			entry = new AlternateTarEntry(header);
		}
		return entry;
	}

	/**
	 * Invert the entry header type.
	 * @param headerType the type control header.
	 * @return 1 for type 2, otherwise 2.
	 */
	public static int invertEntryType(int headerType) {
		// Not a strict inverse: 2 gives 1, and 1 or any unknown value gives 2.
		if (headerType == 2) {
			return 1;
		}
		return 2;
	}
}
