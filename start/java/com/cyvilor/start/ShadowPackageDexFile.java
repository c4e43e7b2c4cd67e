// Stand-in for the app's dex file (which Robolectric, the host here, lacks): entries() lists the
// classes of the app's compiled code, the class folders on the class path, by name as a dex file
// lists them. All else is Robolectric's own DexFile shadow. Registered in robolectric.properties.
package com.cyvilor.start;

import dalvik.system.DexFile;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.stream.Stream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDexFile;

@Implements(DexFile.class)
public class ShadowPackageDexFile extends ShadowDexFile {
	@Implementation
	protected Enumeration<String> entries() throws IOException {
		List<String> names = new ArrayList<String>();
		// Jars and missing entries fail the isDirectory test, so only classes compiled into
		// folders are listed.
		for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
			Path folder = new File(entry).toPath();
			if (!Files.isDirectory(folder))
				continue;
			try (Stream<Path> files = Files.walk(folder)) {
				// E.g. com/cyvilor/CyvilorSystem.class under a folder becomes
				// com.cyvilor.CyvilorSystem; 6 is the length of ".class", and inner classes keep
				// their $ names.
				files.map(f -> folder.relativize(f).toString()).filter(f -> f.endsWith(".class"))
						.forEach(f -> names.add(f.substring(0, f.length() - 6).replace(File.separatorChar, '.')));
			}
		}
		// A class found in two folders is listed twice.
		return Collections.enumeration(names);
	}
}
