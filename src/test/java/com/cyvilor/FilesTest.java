/*
 * Takes files out of the package and manages them on the device through CyvilorSystem, working
 * under its DataFolder. One asset is extracted by name, then all assets, then the whole package. A
 * library comes from a handmade zip, and copy, listing, chmod, class loading and recursive delete
 * are checked.
 */
package com.cyvilor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.cyvilor.start.Launcher;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** Files out of the package and on the device, as the engine asks for them. */
@RunWith(RobolectricTestRunner.class)
public class FilesTest {
	@Test
	public void filesComeOutOfThePackageAndAreManaged() throws Exception {
		Launcher.launch();
		CyvilorSystem system = (CyvilorSystem) NativeFunction.systemListener;
		File data = new File(system.DataFolder);
		// The asset's contents, 6 bytes, compared after each extraction.
		byte[] okText = "28\n30\n".getBytes();

		File one = new File(data, "one/ok.txt");
		// The folder "one" does not exist first, so extractFile creates the parent folders.
		CyvilorSystem.extractFile("assets/updateboard_event_ok.txt", one.getPath());
		assertArrayEquals(okText, Files.readAllBytes(one.toPath()));

		File assets = new File(data, "assets");
		assets.mkdirs();
		assertTrue(system.extractAllAssetFileFromApk2("", 0, assets.getPath()));
		assertArrayEquals(okText, Files.readAllBytes(new File(assets, "updateboard_event_ok.txt").toPath()));

		CyvilorSystem.CreateFolder(data + "/all");
		// The empty prefix copies the whole package into "all", manifest included, not only its
		// assets.
		system.extractAssetFileFromApk3("", "all");
		assertArrayEquals(okText, Files.readAllBytes(new File(data, "all/assets/updateboard_event_ok.txt").toPath()));
		assertTrue(new File(data, "all/AndroidManifest.xml").isFile());

		// A zip with one entry under lib/armeabi serves as the package to pull libextra.so from.
		File apk = new File(data, "with-lib.apk");
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
			zip.putNextEntry(new ZipEntry("lib/armeabi/libextra.so"));
			zip.write("engine part".getBytes());
		}
		String packageFile = system.PackageSourcePath;
		system.PackageSourcePath = apk.getPath();
		system.extractLib("libextra.so");
		// The real package path is restored at once, so the next extraction reads the real
		// package.
		system.PackageSourcePath = packageFile;
		assertEquals("engine part", new String(Files.readAllBytes(new File(data, "lib/libextra.so").toPath())));
		system.extractLib("libCyvilorLib.so");
		// The library from the real package has the same length as the one on java.library.path.
		assertEquals(new File(System.getProperty("java.library.path"), "libCyvilorLib.so").length(), new File(data, "lib/libCyvilorLib.so").length());

		CyvilorSystem.CreateFolder(data + "/work/deep");
		CyvilorSystem.CopyFile(one.getPath(), data + "/work/deep/copy.txt");
		assertArrayEquals(okText, Files.readAllBytes(new File(data, "work/deep/copy.txt").toPath()));
		CyvilorSystem.showDataFileList("work/deep");
		// Listing logs each file relative to DataFolder with its size, 6 here.
		assertTrue(ShadowLog.getLogs().stream().anyMatch(l -> l.msg.equals("file : work/deep/copy.txt   size : 6")));
		CyvilorSystem.chmod(new File(data, "work/deep/copy.txt"), 0600);
		// A class already loaded comes back as is, and an unknown name gives null instead of
		// throwing.
		assertEquals(Font.class, system.loadClassDynamically("com.cyvilor.Font", apk.getPath()));
		assertNull(system.loadClassDynamically("com.cyvilor.NoSuchClass", apk.getPath()));
		CyvilorSystem.deleteRecursive(data + "/work");
		assertFalse(new File(data, "work").exists());
	}
}
