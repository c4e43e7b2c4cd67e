/*
 * Drives one update run in steps the caller must take in order. CheckDownload diffs the lists into
 * Downloads and Deletes, CreateDownloadA makes the folders, CreateDownloadB deletes, and
 * RunDownload fetches and unpacks. Failures don't throw out of these steps: they set LastError,
 * and a bad file or the server's exit line lands in ExitCode and ExitParam. Another thread may
 * pause or stop a transfer through the volatile DoSleep and DoBreak, while progress and timeout
 * resets go to CyvilorUpdateView's static methods. Each new instance replaces the static Current
 * and InstallActivity.
 */
package com.cyvilor.update;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.cyvilor.NativeFunction;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * The update client that CyvilorUpdateView drives: reads the server's file list (update.lst),
 * compares it with the list last applied, deletes what is gone and downloads what is new or
 * changed, checks size and MD5, unpacks zips into the resource folder and keeps the new list.
 * The protocol is in shared/UPDATE.md.
 */
public class CyvilorUpdate {
	/**
	 * Name of the server's list, and of the local copy of the last applied list in ResFolder.
	 */
	static final String LIST = "update.lst";
	static final String FIRST_WRITE_MARKER = ".first_write";
	/**
	 * CertifyResFile strips this prefix to find a shipped copy, so r00000000n.a.dat falls back to
	 * a.dat.
	 */
	static final String BOARD_PREFIX = "r00000000n.";

	public Activity MyActivity;
	/** While set, the download waits. */
	public volatile boolean DoSleep = false;
	/** When set, the download stops without an error. */
	public volatile boolean DoBreak = false;

	/**
	 * Set by every constructor; ApkReinstallRequest starts the installer from it, so an instance
	 * must exist first.
	 */
	static Activity InstallActivity = null;
	/** The update of this run: the list its server sent vouches for downloaded code (IsListed). */
	static CyvilorUpdate Current = null;

	final String Domain, ApkFolder, ResFolder, CyvilorCode;
	final long AvailableSize;
	String Subject = "";
	boolean LastError = false;
	/**
	 * -9999 means the server's list had no exit line.
	 */
	int ExitCode = -9999;
	String ExitParam = "";
	/**
	 * Replaced by a permission line of the server's list.
	 */
	String Permission = "OPB";
	/**
	 * Raw text of the server's list, compared as a string with the applied list and saved as the
	 * new one.
	 */
	String NewList = null;
	final List<Item> Downloads = new ArrayList<Item>();
	final List<String> Deletes = new ArrayList<String>();
	/**
	 * -1 until CheckDownload sums the sizes of the non-APK files to fetch.
	 */
	int ResSize = -1;
	/**
	 * Path of the downloaded APK; empty until RunDownload has fetched one.
	 */
	String ApkPath = "";
	volatile boolean RunUnzip = false;
	/**
	 * Starts true; RunDownload clears it while zips wait to be unpacked.
	 */
	volatile boolean ZipDone = true;
	volatile int UnzipPercent = 0;

	/**
	 * One file line of a list: the name, the size in bytes and the hex MD5.
	 */
	static class Item {
		String name, md5;
		long size;

		boolean isApk() {
			return name.toLowerCase().endsWith(".apk");
		}
	}

	public CyvilorUpdate(Activity activity, String domain, String apkFolder, String resFolder, long availableSize, String cyvilorCode) {
		MyActivity = activity;
		InstallActivity = activity;
		Current = this;
		Domain = domain;
		ApkFolder = apkFolder;
		ResFolder = resFolder;
		AvailableSize = availableSize;
		CyvilorCode = cyvilorCode;
	}

	/** True on the first run only: the marker in the resource folder is written then. */
	public boolean IsFirstWriteSD() {
		File marker = new File(ResFolder, FIRST_WRITE_MARKER);
		if (marker.exists())
			return false;
		// A failed create is only logged and true is still returned, so the next run counts as the
		// first again.
		marker.getParentFile().mkdirs();
		try {
			marker.createNewFile();
		} catch (IOException e) {
			NativeFunction.AddLog("CyvilorUpdate.IsFirstWriteSD() " + e);
		}
		return true;
	}

	/** The next run counts as the first again. */
	public void DoEnableFirstWriteSD() {
		new File(ResFolder, FIRST_WRITE_MARKER).delete();
	}

	public void SetOption(String subdomain, String service) {
		// SetOption("a", "b") makes the subject a/b, the path under the domain.
		Subject = subdomain + "/" + service;
	}

	public String GetSubjectName() {
		return Subject;
	}

	public boolean IsLastError() {
		return LastError;
	}

	public int LastSendedExitCode() {
		return ExitCode;
	}

	public String LastSendedExitParam() {
		return ExitParam;
	}

	public String GetCyvilorPermission() {
		return Permission;
	}

	public int GetResSize() {
		return ResSize;
	}

	public long GetAvailableSize() {
		return AvailableSize;
	}

	public boolean IsRunUnzip() {
		return RunUnzip;
	}

	public int UnzipPercent() {
		return UnzipPercent;
	}

	public boolean IsZipDone() {
		return ZipDone;
	}

	public String CertifyApkInstall() {
		return ApkPath;
	}

	public boolean IsNeedZIPDown() {
		for (Item item : Downloads)
			if (item.name.toLowerCase().endsWith(".zip"))
				return true;
		return false;
	}

	String url(String subject, String name) {
		// Domain d, subject a/b and name x.zip give d/a/b/x.zip after the http scheme.
		return "http://" + Domain + "/" + subject + "/" + name;
	}

	File fileOf(String name) {
		// The .apk test ignores case, so X.APK also goes to ApkFolder.
		return name.toLowerCase().endsWith(".apk") ? new File(ApkFolder, name) : new File(ResFolder, name);
	}

	/**
	 * Reads the server's list. True when there is something to do, or on an error (IsLastError);
	 * false when the server sent an exit code or the list is the one applied last.
	 */
	public boolean CheckDownload() {
		// Returning true on an error sends the caller on to IsLastError instead of treating the
		// files as up to date.
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		try {
			if (!fetch(url(Subject, LIST) + "?code=" + URLEncoder.encode(CyvilorCode, "UTF-8"), body)) {
				LastError = true;
				return true;
			}
			NewList = body.toString("UTF-8");
		} catch (IOException e) {
			LastError = true;
			return true;
		}
		// With apply true, the permission and exit lines set Permission, ExitCode and ExitParam as
		// a side effect.
		Map<String, Item> files = parse(NewList, true);
		if (files == null) {
			LastError = true;
			return true;
		}
		// Any exit line ends the check before the local list is read.
		if (ExitCode != -9999)
			return false;
		String local = read(new File(ResFolder, LIST));
		// Texts that differ only in whitespace still reach the per-file diff below, which may find
		// nothing and return true with Downloads empty.
		if (NewList.equals(local))
			return false;
		// A missing or unreadable local list counts as empty, so every listed file is fetched.
		Map<String, Item> old = local == null ? new LinkedHashMap<String, Item>() : parse(local, false);
		if (old == null)
			old = new LinkedHashMap<String, Item>();
		ResSize = 0;
		for (Item item : files.values()) {
			Item before = old.get(item.name);
			// New files and files with a changed size or MD5 are fetched. The MD5 test ignores
			// case, so ab12 and AB12 match. APK sizes stay out of ResSize.
			if (before == null || before.size != item.size || !before.md5.equalsIgnoreCase(item.md5)) {
				Downloads.add(item);
				if (!item.isApk())
					ResSize += item.size;
			}
		}
		// Names found only in the old list are deleted.
		for (String name : old.keySet())
			if (!files.containsKey(name))
				Deletes.add(name);
		return true;
	}

	/** The files of a list by name; null when a line is not understood. */
	Map<String, Item> parse(String list, boolean apply) {
		// LinkedHashMap keeps list order; a repeated name keeps its first position but takes the
		// later line's size and MD5.
		Map<String, Item> files = new LinkedHashMap<String, Item>();
		for (String line : list.split("\n")) {
			// At most three words, the third keeping the rest of the line: "file data.zip 1024
			// ab12" gives file, data.zip and "1024 ab12".
			String[] w = line.trim().split("\\s+", 3);
			try {
				// A blank line splits into one empty word and is skipped; trim also drops a
				// trailing carriage return.
				if (w[0].length() == 0) {
					continue;
				} else if (w[0].equals("permission") && apply) {
					Permission = w[1];
				} else if (w[0].equals("exit") && apply) {
					ExitCode = Integer.parseInt(w[1]);
					// "exit 3 try later" sets ExitCode 3 and ExitParam "try later".
					ExitParam = w.length > 2 ? w[2] : "";
				} else if (w[0].equals("file")) {
					// A missing word throws ArrayIndexOutOfBoundsException and a bad size
					// NumberFormatException; both are caught below and make the list unreadable.
					String[] f = w[2].split("\\s+");
					Item item = new Item();
					item.name = w[1];
					item.size = Long.parseLong(f[0]);
					item.md5 = f[1];
					files.put(item.name, item);
				} else if (!w[0].equals("permission") && !w[0].equals("exit")) {
					return null;
				}
			} catch (RuntimeException e) {
				return null;
			}
		}
		return files;
	}

	/**
	 * The local path of a file of the resource folder, downloaded from the subject when it is
	 * missing, forced, or of another size or CRC32 than given (-1: not checked). When the download
	 * fails, the copy shipped in the assets stands in where allowed.
	 */
	public String CertifyResFile(String subject, String name, long size, long crc, boolean force, boolean shippedMayStand) {
		File file = new File(ResFolder, name);
		// A file that can't be read gives crc32 -1, which never equals a real CRC, so the file is
		// fetched again.
		boolean need = force || !file.exists() || (size != -1 && file.length() != size) || (crc != -1 && crc32(file) != crc);
		if (need) {
			file.getParentFile().mkdirs();
			boolean ok;
			try {
				// Opening the stream truncates the old file before the fetch; a failed fetch
				// leaves the file deleted below.
				OutputStream out = new FileOutputStream(file);
				ok = fetch(url(subject, name), out);
				out.close();
			} catch (IOException e) {
				ok = false;
			}
			if (!ok) {
				file.delete();
				File shipped = new File(ResFolder, name.startsWith(BOARD_PREFIX) ? name.substring(BOARD_PREFIX.length()) : name);
				// A shipped copy is used only when the caller allows it and the file exists;
				// LastError then stays unset.
				if (shippedMayStand && shipped.exists())
					return shipped.getPath();
				// The path returned then names a deleted file, so callers check IsLastError.
				LastError = true;
			}
		}
		return file.getPath();
	}

	/** Makes both folders; true when the applied list holds files to delete. */
	public boolean CreateDownloadA() {
		new File(ApkFolder).mkdirs();
		new File(ResFolder).mkdirs();
		// mkdirs reports false for a folder that already exists, so the directory test decides the
		// error.
		if (!new File(ApkFolder).isDirectory() || !new File(ResFolder).isDirectory())
			LastError = true;
		return !Deletes.isEmpty();
	}

	/** Deletes the files that the new list no longer holds, with the view's delete progress. */
	public void CreateDownloadB() {
		CyvilorUpdateView.ResetProgress(Messages.getString("CyvilorUpdate.DeleteTitle"), 0, 0, Deletes.size());
		for (String name : Deletes) {
			// Each file moves the progress from 0 to 1; the result of the delete is not checked.
			CyvilorUpdateView.RunProgress(0, 0, name, true, false);
			fileOf(name).delete();
			CyvilorUpdateView.RunProgress(1, 0, name, false, false);
		}
	}

	/**
	 * Downloads the new and changed files, the APK as item 1, then unpacks the zips. On success the
	 * new list becomes the applied one.
	 */
	public void RunDownload() {
		Item apk = null;
		List<Item> res = new ArrayList<Item>();
		int lenSum = 0;
		for (Item item : Downloads) {
			// lenSum counts the APK too, while ResSize leaves it out.
			lenSum += item.size;
			if (item.isApk())
				apk = item;
			else
				res.add(item);
		}
		ZipDone = !IsNeedZIPDown();
		// One step for the APK slot plus one per resource file.
		CyvilorUpdateView.ResetProgress(Messages.getString("CyvilorUpdate.DownloadTitle"), lenSum, ResSize, 1 + res.size());
		try {
			// The APK comes first; without one its slot is marked started at once. A failed APK
			// download returns early, and finally still runs.
			if (apk == null)
				CyvilorUpdateView.RunProgress(0, 0, "APK", true, false);
			else if (download(apk, false))
				ApkPath = fileOf(apk.name).getPath();
			else
				return;
			// All resources are fetched before any unzip, so a failed download leaves no zip
			// unpacked.
			for (Item item : res)
				if (!download(item, true))
					return;
			for (Item item : res)
				if (item.name.toLowerCase().endsWith(".zip"))
					unzip(fileOf(item.name));
			ZipDone = true;
			// The list is saved only after every download and unzip succeeded. An early return
			// keeps the old list, so the next CheckDownload finds the same work.
			OutputStream out = new FileOutputStream(new File(ResFolder, LIST));
			out.write(NewList.getBytes("UTF-8"));
			out.close();
		} catch (IOException e) {
			NativeFunction.AddLog("CyvilorUpdate.RunDownload() " + e);
			LastError = true;
		} finally {
			// Runs on every exit, early returns included.
			RunUnzip = false;
			CyvilorUpdateView.ClearTimeOut();
		}
	}

	/** False on a stop (DoBreak) or an error; a wrong size or MD5 is exit -7 with the name. */
	boolean download(Item item, boolean real) throws IOException {
		File file = fileOf(item.name);
		file.getParentFile().mkdirs();
		MessageDigest md5;
		try {
			md5 = MessageDigest.getInstance("MD5");
		} catch (Exception e) {
			throw new IOException(e);
		}
		// The progress starts at 0 of the item's listed size.
		CyvilorUpdateView.RunProgress(0, (int) item.size, item.name, true, real);
		// Opening the stream truncates any older copy before the transfer.
		OutputStream out = new FileOutputStream(file);
		long got;
		try {
			got = fetchCounted(url(Subject, item.name), out, md5, item, real);
		} finally {
			out.close();
		}
		// A stop is not an error: LastError stays unset and the partial file stays on disk.
		if (got == -2)
			return false;
		if (got < 0) {
			LastError = true;
			return false;
		}
		// Both the size and the MD5 must match the list; a mismatch deletes the file.
		if (got != item.size || !hex(md5.digest()).equalsIgnoreCase(item.md5)) {
			file.delete();
			LastError = true;
			ExitCode = -7;
			ExitParam = item.name;
			return false;
		}
		return true;
	}

	static String hex(byte[] digest) {
		StringBuilder hex = new StringBuilder();
		// %02x prints each byte as two lowercase digits without its sign: byte -1 gives ff and 10
		// gives 0a.
		for (byte b : digest)
			hex.append(String.format("%02x", b));
		return hex.toString();
	}

	/**
	 * Whether the list that the server sent in this run names the file of the resource folder with
	 * the size and MD5 of the given copy of it.
	 */
	public static boolean IsListed(String name, File copy) {
		// Parses the list again on every call with apply false, so Permission and ExitCode are
		// untouched. With no run or no list the answer is false.
		Map<String, Item> files = Current == null || Current.NewList == null ? null : Current.parse(Current.NewList, false);
		Item item = files == null ? null : files.get(name);
		try {
			// Reads the whole copy into memory for the MD5; any failure counts as not listed.
			return item != null && copy.length() == item.size && item.md5.equalsIgnoreCase(hex(MessageDigest.getInstance("MD5").digest(bytes(copy))));
		} catch (Exception e) {
			return false;
		}
	}

	boolean fetch(String address, OutputStream out) {
		// A stop (-2) counts as a failure here as well.
		return fetchCounted(address, out, null, null, false) >= 0;
	}

	/**
	 * Copies the answer to out; returns its length, -1 on a failure, -2 when stopped by DoBreak.
	 * Each read restarts the view's receive timeout; with an item, the view's progress follows.
	 */
	long fetchCounted(String address, OutputStream out, MessageDigest md5, Item item, boolean real) {
		HttpURLConnection con = null;
		try {
			con = (HttpURLConnection) new URL(address).openConnection();
			con.setConnectTimeout(10000);
			con.setReadTimeout(10000);
			// The view's receive watch is started before connecting and restarted after each chunk
			// and each pause tick.
			CyvilorUpdateView.ResetTimeOut(con);
			// Any status other than 200 counts as a failure.
			if (con.getResponseCode() != HttpURLConnection.HTTP_OK)
				return -1;
			InputStream in = con.getInputStream();
			byte[] buf = new byte[8192];
			long pos = 0;
			for (int n; (n = in.read(buf)) > 0;) {
				// A pause polls every 100 ms and keeps restarting the watch, so a long pause is
				// not taken for a stalled connection. DoBreak ends the pause.
				while (DoSleep && !DoBreak) {
					Thread.sleep(100);
					CyvilorUpdateView.ResetTimeOut(con);
				}
				// Checked after a chunk is read but before it is written, so a stopped file lacks
				// that chunk.
				if (DoBreak)
					return -2;
				out.write(buf, 0, n);
				if (md5 != null)
					md5.update(buf, 0, n);
				pos += n;
				CyvilorUpdateView.ResetTimeOut(con);
				// The progress is capped at the listed size. A longer body still counts fully in
				// pos and then fails download's size test.
				if (item != null)
					CyvilorUpdateView.RunProgress((int) Math.min(pos, item.size), (int) item.size, item.name, false, real);
			}
			return pos;
		} catch (Exception e) {
			NativeFunction.AddLog("CyvilorUpdate " + address + " " + e);
			// I/O failures and an InterruptedException from the pause both end up here.
			return -1;
		} finally {
			if (con != null)
				con.disconnect();
		}
	}

	void unzip(File zip) throws IOException {
		RunUnzip = true;
		UnzipPercent = 0;
		ZipFile file = new ZipFile(zip);
		try {
			// count comes from the zip's directory; an empty zip skips the loop, so the division
			// never sees 0.
			int done = 0, count = file.size();
			byte[] buf = new byte[8192];
			for (Enumeration<? extends ZipEntry> e = file.entries(); e.hasMoreElements();) {
				ZipEntry entry = e.nextElement();
				File target = new File(ResFolder, entry.getName());
				if (entry.isDirectory()) {
					target.mkdirs();
				} else {
					target.getParentFile().mkdirs();
					InputStream in = file.getInputStream(entry);
					OutputStream out = new FileOutputStream(target);
					for (int n; (n = in.read(buf)) > 0;)
						out.write(buf, 0, n);
					out.close();
					in.close();
				}
				// With 4 entries the percent steps through 25, 50, 75 and 100.
				UnzipPercent = ++done * 100 / count;
			}
		} finally {
			file.close();
		}
	}

	static long crc32(File file) {
		CRC32 crc = new CRC32();
		try {
			crc.update(bytes(file));
		} catch (IOException e) {
			// CRC32 values lie in 0..2^32-1, so -1 never equals a real checksum.
			return -1;
		}
		return crc.getValue();
	}

	static String read(File file) {
		try {
			// Null for a missing or unreadable file, which CheckDownload treats as no applied
			// list.
			return file.exists() ? new String(bytes(file), "UTF-8") : null;
		} catch (IOException e) {
			return null;
		}
	}

	static byte[] bytes(File file) throws IOException {
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		InputStream in = new FileInputStream(file);
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0;)
			data.write(buf, 0, n);
		in.close();
		return data.toByteArray();
	}

	/** Starts the system installer for the APK file. */
	public static void ApkReinstallRequest(String path, int requestCode) {
		// Opens the file with the package-archive MIME type; the result comes back to
		// InstallActivity with requestCode.
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(new File(path)), "application/vnd.android.package-archive");
		InstallActivity.startActivityForResult(intent, requestCode);
	}
}
