package app.util;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;

import app.config.AppPaths;

public abstract class DocumentScanner {
	/**
	 * Collects files under each directory of rootPath whose name is a positive integer. Returns an
	 * empty list if the root is missing.
	 */
	public static ArrayList listDocuments() {
		ArrayList documents = new ArrayList();
		File rootDir = new File(AppPaths.rootPath);
		if (rootDir.exists()) {
			File[] userDirs = rootDir.listFiles(numericDirFilter());
			if ((userDirs != null) && (userDirs.length > 0)) {
				for (File userDir : userDirs) {
					collectFiles(new File(userDir.getAbsolutePath()), documents);
				}
			}
		}
		return documents;
	}

	public static FilenameFilter numericDirFilter() {
		return new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				try {
					// Names like "0", "-3" or "abc" are rejected. Non-numeric names throw, the
					// trace is printed, and the name is rejected.
					return (Integer.parseInt(name) > 0) && (dir.isDirectory());
				} catch (Exception e) {
					e.printStackTrace();
					return false;
				}
			}
		};
	}

	/**
	 * Recurses depth-first and appends to the given list, then returns that same list.
	 */
	public static List collectFiles(File file, List list) {
		if (file.exists()) {
			if (file.isDirectory()) {
				String relativePath = file.getAbsolutePath().replace(AppPaths.rootPath, "");
				if (!"".equals(relativePath)) {
					// File.separator is used as a regex here.
					String[] parts = relativePath.split(File.separator);
					// skip the "temp" folder directly below a numbered directory
					if ((parts.length > 1) && (parts[1].equals("temp"))) {
						return list;
					}
				}
			}
			for (File child : file.listFiles()) {
				if (child.isDirectory()) {
					collectFiles(child, list);
				} else {
					CMTracer.info("DocumentUtil", child.getAbsolutePath());
					// Stores each file's path after PathUtil2.removePrefix, not the absolute path.
					list.add(PathUtil2.removePrefix(child.getAbsolutePath()));
				}
			}
		}
		return list;
	}
}
