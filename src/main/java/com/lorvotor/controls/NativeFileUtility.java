package com.lorvotor.controls;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * File operations on paths. The boolean methods report success instead of throwing.
 */
public class NativeFileUtility {
	public static String getUserHomePath() {
		return System.getProperty("user.home");
	}

	public static boolean fileExists(String path) {
		return path != null && new File(path).exists();
	}

	public static long getFileSize(String path) {
		return new File(path).length();
	}

	/**
	 * Total size of the files in the directory and its subdirectories.
	 */
	public static long getDirectorySize(String path) {
		return sizeOf(new File(path));
	}

	private static long sizeOf(File file) {
		if (file.isFile())
			return file.length();
		long size = 0;
		File[] children = file.listFiles();
		if (children != null)
			for (File child : children)
				size += sizeOf(child);
		return size;
	}

	/**
	 * The part after the last '/' (or '\'): "a/b/c.csv" gives "c.csv".
	 */
	public static String extractFileName(String path) {
		int index = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
		return path.substring(index + 1);
	}

	/**
	 * Creates the directory and any missing parents; true when it exists afterwards.
	 */
	public static boolean createDirectory(String path) {
		File dir = new File(path);
		return dir.mkdirs() || dir.isDirectory();
	}

	public static boolean deleteFile(String path) {
		return new File(path).delete();
	}

	/**
	 * Deletes the directory with everything in it.
	 */
	public static boolean deleteDirectory(String path) {
		return deleteRecursively(new File(path));
	}

	private static boolean deleteRecursively(File file) {
		File[] children = Files.isSymbolicLink(file.toPath()) ? null : file.listFiles();
		if (children != null)
			for (File child : children)
				deleteRecursively(child);
		return file.delete();
	}

	public static boolean moveFile(String fromPath, String toPath) {
		try {
			Files.move(new File(fromPath).toPath(), new File(toPath).toPath(), StandardCopyOption.REPLACE_EXISTING);
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * The UTF-8 contents, or null when the file cannot be read.
	 */
	public static String readStringFromFile(String path) {
		try {
			return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * Calls the block with the path of each file directly in the directory whose extension is
	 * the given one (without the dot).
	 */
	public static void enumerateFiles(String directory, String extension, StringBlock block) {
		File[] files = new File(directory).listFiles();
		if (files == null)
			return;
		for (File file : files)
			if (file.isFile() && file.getName().endsWith("." + extension))
				block.invoke(file.getPath());
	}
}
