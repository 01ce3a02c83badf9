package com.zenvara.util;

import java.io.File;
import java.io.FileOutputStream;

public class FileUtil {
	
	// Checks if folder exists
	public static boolean folderExists(final String folder_path) {
		File dir = new File(folder_path);
		return dir.exists();
	}
	
	// Checks if file exists
	public static boolean fileExists(final String file_path) {
		// File.exists is true for files and directories alike, so the folder check serves both.
		return folderExists(file_path);
	}
	
	// Creates folder if it doesn't exist
	public static boolean createFolderIfNotExists(final String folder_path, boolean no_media) {
		File dir = new File(folder_path);
		if (!dir.exists()) {
			// Create a entire folder path in one swoop
			try {
				dir.mkdirs();
				// The .nomedia file is written only when the folder was just created. An existing
				// folder is left untouched and the method returns true.
				if (no_media) {
					// Create a .nomedia file so that nothing shows up in the media provider
					String filename = ".nomedia";
					File file = new File(folder_path, filename);
					
					// The file is empty; only its presence matters.
					byte[] data = new String("").getBytes();
					FileOutputStream fout = new FileOutputStream(file);
					fout.write(data);
					fout.flush();
					fout.close();
				}
			} catch (Exception e) {
				return false;
			}
		}
		return true;
	}
	
	// Clears the specified folder's contents
	public static void clearFolderContents(final String folder_path) {
		try {
			// Clear all files except the .nomedia marker
			File directory = new File(folder_path);
			// Only direct children are deleted; subfolders are not recursed. A missing folder ends
			// in the catch below and nothing is deleted.
			File[] files = directory.listFiles();
			for (File file : files) {
				if (!file.getName().equals(".nomedia")) {
					file.delete();
				}
			}
		} catch (Exception e) {
			// Someone else probably has these files open right now
		}
		
	}
	
	// Clears the specified folder's contents asynchronously
	public static void clearFolderContentsAsync(final String folder_path) {
		// Clear local music asynchronously
		Thread deleteThread = new Thread(new Runnable() {
			public void run(){
				FileUtil.clearFolderContents(folder_path);
			}
		});
		deleteThread.start();
	}
	
	public static String selectRandomFile(final String folder_path) {
		String result = null;
		try {
			File[] fileList = new File(folder_path).listFiles();
			if (fileList.length != 0) {
				// floor(random * n) gives an index from 0 to n-1. For example, with n = 4 and
				// random = 0.99, 3.96 floors to 3. An empty or missing folder returns null.
				File file = fileList[(int) Math.floor(Math.random() * fileList.length)];
				result = file.toString();
			}
		} catch (Exception e) {}
		return result;
	}
}
