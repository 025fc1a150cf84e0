package tw.com.ralvotra.utility;

import android.content.Context;

import java.io.File;

public class FileUtility {

	
	/**
	 * Method to get External Storage Path
	 */
	public static String getExternalStoragePath(final Context context){
		if(context==null)
			return null;
		// The directory is created on first use; null is returned if it still is not a directory
		// afterwards.
		String aStorage = (new File(context.getExternalFilesDir(null), "renberio").getPath());
		if (!isDirectoryExist(aStorage)){ 
			File fi = new File(aStorage);
			fi.mkdir();
		}
		File checkFile = new File(aStorage);
		if (!checkFile.exists() || !checkFile.isDirectory()){
			aStorage = null;
		}
		return aStorage;
	}
	
	/**
	 * Method to get File Status
	 */
	public static boolean isFileExist(final String filePath){
		File fi = new File(filePath);
		return fi.exists();
	}
	
	/**
	 * Method to get Directory Status
	 */
	public static boolean isDirectoryExist(final String directoryPath){		
		// Also true for a plain file of that name, since only existence is checked.
		return isFileExist(directoryPath);
	}
	
	/**
	 * Method to create Directory
	 */
	public static boolean createDirectory(final String directory){
		if(isDirectoryExist(directory))
			return true;
		File fi = new File(directory);
		return fi.mkdirs();
	}
	
	/**
	 * Method to delete an entire directory
	 */
	public static void deleteDirectory(final String directory){
		File fi = new File(directory);
		
		if(fi.isDirectory()){
			// list() may return null on an I/O error, which would throw here.
			String[] children = fi.list();
			for (int i=0; i<children.length; i++) {
				File subfi = new File(fi, children[i] );
				if(subfi.isDirectory())
					deleteDirectory(subfi.getAbsolutePath());
				else
					subfi.delete();
			}
		
			fi.delete();
		}
	}
	
	/**
	 * Method to delete a file from disk
	 */
	public static boolean deleteFile(final String filePath){
		File fi = new File(filePath);
		if (!fi.exists()) {
			return false;
		}
		
		return fi.delete();
	}
	
	/**
	 * Method to get file extension
	 */
	public static String getExtension (final String filename){
		return filename.substring ( filename.lastIndexOf(".")+1 ); 
	}
	
	/**
	 * Method to get file name without extension
	 */
	public static String getPureFilename (final String filename){
		return filename.substring ( filename.lastIndexOf("/")+1, filename.lastIndexOf(".") ); 
	}
	
	/**
	 * Method to get file path
	 */
	public static String getPath (final String filePath){
		return filePath.substring ( 0, filePath.lastIndexOf("/") ); 
	}
}
