package com.cytavex.tools.data.utils;

import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

public class FileUtils {
	
	
	/**
	 * Check if a path exists
	 * @param path the path of the file to check
	 * @return true if the path exists
	 */
	public static boolean exists(String path){
		// Returns false for a null path or for any exception raised while checking, instead of
		// throwing.
		File f;
		if(path == null)
			return false;
		try{
			f = new File(path);
			return f.exists();
		}catch(Exception e){
			return false;
		}
	}
	
	/**
	 * Ensure a specified path exists
	 * Will check if a path exists and create it if it doesn't
	 * @param path to check the existence of
	 * @return true if sure path is created or exists, false if an error occured
	 */
	public static boolean ensurePath(String path){
		
		File file = new File(path);
		
			// A path that does not exist is created as a directory, together with any missing
			// parents. A null path throws.
			if(file.isDirectory() && file.exists()){
				return true;
			}
			
			if(!file.exists()){
				return file.mkdirs();
			}
			if(file.isFile() && file.getParentFile().exists()){
				return true;
			}
			return file.getParentFile().mkdirs();
	}
	
	/**
	 * Write a byte-buffer in a new File
	 * @param path the file-path to write the buffer to
	 * @param buffer The bytes that will be written in the file
	 * @throws IOException
	 */
	public static void saveFile(String path, byte[] buffer) throws IOException{
		FileOutputStream fileOS = null;
		try{
			if(!new File(path).exists()){
				// Only this overload creates missing parent directories. The offset variant below
				// fails if the parent is missing.
				new File(path).getParentFile().mkdirs();
				new File(path).createNewFile();
			}
			fileOS = new FileOutputStream(path);
			fileOS.write(buffer);
			// The explicit close lets a write or flush error surface as an IOException. The close
			// in finally then only swallows errors from a second close.
			fileOS.close();
		}
		finally{
			if(fileOS!=null){
				try{fileOS.close();}catch(Exception e){}
			}
		}
	}
	
	/**
	 * Write a byte-buffer in a new File (with offset values)
	 * @param path the file-path to write the buffer to
	 * @param buffer The bytes that will be written in the file
	 * @param offset in the buffer
	 * @param length in the buffer
	 * @throws IOException
	 */
	public static void saveFile(String path, byte[] buffer, int offset, int length) throws IOException{
		FileOutputStream fileOS = null;
		try{
			if(!new File(path).exists()){
				new File(path).createNewFile();
			}
			fileOS = new FileOutputStream(path);
			fileOS.write(buffer, offset, length);
			fileOS.close();
		}
		finally{
			if(fileOS!=null){
				try{fileOS.close();}catch(Exception e){}
			}
		}
	}
	
	/**
	 * Write a byte-buffer in a file given offsets and byte positin
	 * @param path the file-path to write the buffer to
	 * @param buffer The bytes that will be written in the file
	 * @param offset in the buffer
	 * @param length in the buffer
	 * @param position in the file
	 * @throws IOException
	 */
	public static void saveFile(String path, byte[] buffer, int offset, int length, long position) throws IOException{
    RandomAccessFile raf = null;
		try{
      // In "rws" mode every write is synced to storage, including metadata. Bytes past the written
      // range are kept, and seeking beyond the end grows the file.
      raf = new RandomAccessFile(path, "rws");
      raf.seek(position);
			raf.write(buffer, offset, length);
      raf.close();
		}
		finally{
      if(raf!=null){
        try{raf.close();}catch(Exception e){}
      }
		}
	}
	
	/**
	 * Read a file to a byte-buffer
	 * @param path the file path to read
	 * @return a byte buffer containing the content of the file
	 * @throws IOException
	 */
	public static byte[] getFile(String path) throws IOException{
		FileInputStream fIS = null;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		try{
			fIS = new FileInputStream(path);
			int count = 0;
			byte[] b = new byte[128];
			// The loop stops on the first read that returns 0 or less, not only at -1.
			while((count = fIS.read(b, 0, b.length)) > 0){
				buffer.write(b,0,count);
			}
			return buffer.toByteArray();
		}
		finally{
			if(fIS!=null){
				try{fIS.close();}catch(Exception e){}
			}
			try{
				buffer.close();
			}catch(Exception e){}
		}
	}
	
	/**
	 * Get all bytes from a stream
	 * @param stream InputStream to read
	 * @return the byte content of the stream
	 * @throws IOException
	 */
	public static byte[] getContent(InputStream stream) throws IOException{
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		try{
			int count = 0;
			byte[] b = new byte[128];
			while((count = stream.read(b, 0, b.length)) > 0){
				buffer.write(b,0,count);
			}
			return buffer.toByteArray();
		}
		finally{
			if(stream!=null){
				try{stream.close();}catch(Exception e){}
			}
			try{
				buffer.close();
			}catch(Exception e){}
		}
	}
	
	/**
	 * Create an empty file
	 * @param path the file path
	 * @return true if file is successfully created
	 */
	public static boolean createFile(String path){
		
		boolean create = true;
		File f = new File(path);
		try {
			create = f.createNewFile();
		} catch (IOException e) {
			create = false;
			e.getMessage();
		}
		return create;	
	}
	
	/**
	 * Delete the file at the given path
	 * @param path the file path to delete
	 * @return true if file is successfully deleted
	 */
public static boolean deleteFile(String path){
        
        File f;
        
        boolean erase = false;
        
        // A null path returns false. Recreating, syncing and deleting again runs only after a
        // successful first delete, and its failures do not change the returned value.
        if(path != null){
            f = new File(path);
            erase = f.delete();
            /*
             *  recreate the file, sync it and delete it again
             */
            if(erase) {
              try {
                f.createNewFile();
                FileOutputStream out = new FileOutputStream(f);
                out.getFD().sync();
                out.close();
                f.delete();
              }
              catch(IOException e)
              {
                e.getMessage();
              }
            }
        }
        
        return erase;
    };	
	
    
    /**
     * Delete a directory (recursively)
     * @param path of the directory to delete
     * @return true if directory and all its content are successfully deleted
     */
    public static boolean deleteDir(String path){
    	
    	// Returns true only if every entry and the directory itself were deleted. A missing path
    	// or a plain file returns false. Deletion continues past failed entries.
    	if(path == null)
    		return false;
    	
        File f = new File(path);
        boolean success = false;
        
        if (f.exists() && f.isDirectory()) {
            File[] privFiles = f.listFiles();
            
            success = true;
            
            if(privFiles != null) {
	            for (File privFile : privFiles) {
	                boolean deleteSuccess;
	                if (privFile.isFile()) {
	                    deleteSuccess = privFile.delete();
	                } else {
	                    deleteSuccess = deleteDir(privFile.getAbsolutePath());
	                }
	                if (!deleteSuccess) {
	                    success = false;
	                }
	            }
	         }
            
            if (!f.delete()) {
                success = false;
            }
        }
        
        return success;
    }
    
    /**
     * Checks whether the external storage (SDCard) is mounted and thus readable
     * @return true if the device external storage is mounted
     */
    public static boolean isSDCardMounted(){
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }
    
    /**
     * Checks whether the external storage (SDCard) is readable
     * @return true if the device external storage is readable
     */
    public static boolean isSDCardReadable(){
        return Environment.getExternalStorageDirectory().canRead();
    }
    
}
