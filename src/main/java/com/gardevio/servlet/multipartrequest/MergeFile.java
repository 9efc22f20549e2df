package com.gardevio.servlet.multipartrequest;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * 하나로 합쳐져 전송된 파일을 개별 파일로 분리한다. 
 *<P>
 * 참고: mergedFile 구조 (little endian).<br>
 * 		long headerSize						:8-byte long<br>
 * 		int nFileCnt						:4<br>
 * 		{<br>
 * 		unsigned int nFileLen : 4 bytes;	: file name length<br>
 *		char(UTF8) szFileName[nLen]			:<br>
 *		long nFileSize						:8-byte long<br>
 *		unsigned int nFilePathLen :	4 bytes :<br> prefix path length. If it is 0 then the file has no folder<br>
 *		char(UTF8) szFilePath [nFilePathLen] :	<br> 
 * 		...<br>
 *		}<br>
 * </P>
 * 
 */

public class MergeFile {
		
	/** 아카이브 파일이름 */
    private String mergeFileName;
    
    /** 아카이브의 파일 목록. */
    private ArrayList fileList = new ArrayList();
    
    /** 아카이브의 헤더 크기. */
    private long headerSize = 0;

    /**
     * index is 1-based and follows header order. The data of the entries is stored in that same
     * order.
     */
    private class FileInfo {
    	public int    index;
        public String fileName;
        public long   fileSize;
        public String folder;
        
        FileInfo(int index, String fileName, long fileSize, String folder){
        	this.index       = index;
        	this.fileName    = fileName;
        	this.fileSize    = fileSize;
        	this.folder      = folder;
        }
    }

    /** 읽기 버퍼. */
    static final int  BUFFER_SIZE = 51200; // 50 Kbyte

    /**
     * merge 된 File 객체를 생성한다.
     * 
     * @param mergeFileName 파일 이름.
     */
    public MergeFile(String mergeFileName){
    	this.mergeFileName = mergeFileName;
    }

    /**
     * InputStream에서 Long 형식의 값을 읽어들인다.
     * @param inStream InputStream 객체.
     * @return Long 값.
     */    
    private long readLong(BufferedInputStream inStream){
		// stored as little endian
		try { 
			// read 8 bytes
			byte[] bytes = new byte[8];
			// The bytes are reversed from little-endian into the big-endian order DataInputStream
			// expects. For example, 01 00 00 00 00 00 00 00 reads as 1.
			inStream.read(bytes, 0, 8);
 
			// convert to big endian
			byte tmp = bytes[7];  
			bytes[7] = bytes[0]; 
			bytes[0] = tmp;		
				
			tmp = bytes[6];  
			bytes[6] = bytes[1];
			bytes[1] = tmp;		 
		         
			tmp = bytes[5];  
			bytes[5] = bytes[2];
			bytes[2] = tmp;		 
				 
			tmp = bytes[4];  
			bytes[4] = bytes[3];
			bytes[3] = tmp;

			ByteArrayInputStream byteInStream = new ByteArrayInputStream(bytes);
			DataInputStream dataInStream = new DataInputStream(byteInStream);
				
			return dataInStream.readLong();
		} catch(IOException e){
			// A read error yields 0, so the caller cannot tell it apart from a stored zero.
			return 0;
		}
    }
    /**
     * InputStream에서 정수형식의 값을 읽어들인다.
     * @param inStream	InputStream 객체.
     * @return 정수값.
     */
    private int readInt(BufferedInputStream inStream){
	    try { 
			// read 4 bytes
		byte[] bytes = new byte[4];
		inStream.read(bytes, 0, 4);
	     
		// convert to big endian
		byte tmp = bytes[3]; 		  
		// For example, 04 00 00 00 reads as 4. The length is declared unsigned but is read as a
		// signed int, so values of 2^31 or more come out negative.
		bytes[3] = bytes[0]; 
		bytes[0] = tmp;		
				
		tmp = bytes[2];  
		bytes[2] = bytes[1]; 
		bytes[1] = tmp;		 
				
		ByteArrayInputStream byteInStream = new ByteArrayInputStream(bytes);
		DataInputStream dataInStream = new DataInputStream(byteInStream);
		 
		return dataInStream.readInt();
		} catch(IOException e){
			return 0;
		}    	
    }
    
    /**
     * InputStream 에서 문자열 형식의 값을 읽어들인다.
     * @param inStream	InputStream 객체.
     * @return 문자열.
     */
    private String readString(BufferedInputStream inStream){
		// read string length
    	int stringLength = readInt(inStream); 
		  
		try { 
			// The string is stored as a 4-byte length followed by that many UTF-8 bytes. A length
			// of 0 gives "".
			byte[] bytes = new byte[stringLength];			
			inStream.read(bytes, 0, stringLength);
			
			   
			return new String(bytes, "UTF8");
		} catch(IOException e){		   
			return "";
		}    	
    }
    
    /**
     * Parsing header
     * @return 성공시 true, 실패시 false.
     */
    private boolean readHeader() throws IOException {
    	BufferedInputStream inStream;
		try {
			inStream = new BufferedInputStream(
			        new FileInputStream(new File(mergeFileName)));
		} catch(Exception e){
			return false;
		}
		
		try{ 
			// File data starts headerSize bytes from the start of the archive. unmerge skips
			// exactly this many bytes.
			headerSize = readLong(inStream); 

			int fileCount = readInt(inStream);

			// Clearing the list keeps a repeated call from appending a second copy of the entries.
			fileList.clear();
			for (int index = 1; index <= fileCount; index++) {
				String fileName = readString(inStream); 
				long fileSize = readLong(inStream);

				String folder = readString(inStream);

				FileInfo fileInfo = new FileInfo(index,fileName,fileSize,folder);

				fileList.add(fileInfo);
			}
		} catch(Exception e){
			inStream.close();
			return false;
		}
		inStream.close();

		return true;
    }
    
	/**
	 * 파일로 부터 경로 정보를 가져온다.
	 *
	 * @param fileName 파일의 절대 경로.
	 * @return 파일 경로.
	 */
    private String getPath(String fileName){ 	
    	int pos = fileName.lastIndexOf('/');
		// mergeFileName must contain '/'. Otherwise lastIndexOf returns -1 and substring throws.
		return fileName.substring(0, pos);
	}
    
	/**
	 * 디렉토리 생성.
	 *
	 * @param path 경로.
	 * @return 성공시 true, 실패시 false.
	 */    
    private boolean makeDirectory(String path){
    	File dir = new File(path);
		if (!dir.exists()) {
			if (!dir.mkdirs())
				return false;
		}
		return true;
    }

	/**
	 * 경로가 기준 디렉토리 안에 있는지 확인한다.
	 *
	 * @param basePath 기준 디렉토리 경로.
	 * @param path 확인할 경로.
	 * @return 기준 디렉토리 안에 있으면 true, 아니면 false.
	 */
    public static boolean isWithin(String basePath, String path) throws IOException {
    	// An empty base means the root directory. Canonical paths resolve ".." and symbolic links
    	// before the comparison.
    	String base = new File(basePath.length() == 0 ? "/" : basePath).getCanonicalPath();
    	String target = new File(path).getCanonicalPath();
    	// The trailing separator keeps "/data/up" from matching a sibling such as "/data/upload".
    	String prefix = base.endsWith(File.separator) ? base : base + File.separator;
    	return target.equals(base) || target.startsWith(prefix);
    }

    /**
     * 아카이브 파일을 개별 파일로 분리한다.
     * @return 성공시 true, 실패시 false.
     */    
    public boolean unmerge() throws IOException{
       // read header
       if (!readHeader())
    	   return false;
		
       BufferedInputStream inStream;
       
       // open the archive
       try {
			inStream = new BufferedInputStream(
			        new FileInputStream(new File(mergeFileName)), BUFFER_SIZE);
       } catch(Exception e){
			return false;
       }
		// skip header information
		inStream.skip(headerSize);
		 
		byte[] buffer = new byte[BUFFER_SIZE];
		
		try {
		for(int i = 0; i< fileList.size(); i++) {
			FileInfo fileInfo = (FileInfo)fileList.get(i);       	
			  
			// make file path
			String currentPath = getPath(mergeFileName);

		    String filePath;
			if(fileInfo.folder.length() == 0) {
				filePath = currentPath + '/' + fileInfo.fileName;
		     	} else {
			  filePath = currentPath + '/' + fileInfo.folder;
			  // The folder is checked before mkdirs, so a folder name containing ".." never
			  // creates directories outside currentPath.
			  if(!isWithin(currentPath, filePath))
			  	return false;
			  if(!makeDirectory(filePath))
			  	return false;
			  filePath = filePath + '/' + fileInfo.fileName;
			}
		
			// The full path is checked again because fileName alone can also contain "..".
			if(!isWithin(currentPath, filePath))
				return false;

			// open file stream 
			BufferedOutputStream outStream; 
			 
			try {
				outStream = new BufferedOutputStream(
				        new FileOutputStream(filePath));
			} catch(Exception e){				
				return false;
			}
		
			// copy file data
			int readSize = 0;
			int bytesRead = 0;
			// A fileSize of 0 still runs the loop once with a 0-byte read, so an empty file is
			// created.
			long remainSize = fileInfo.fileSize;
		
			do {
				// Reads are capped at the bytes left for this entry so the next entry's data stays
				// in the stream. For example, 120000 bytes are read as 51200, 51200, then 17600.
				if (BUFFER_SIZE > remainSize) {
					readSize = (int)remainSize; 
				} else {
					readSize = BUFFER_SIZE;
				}
			
		        	try {
	                	bytesRead = inStream.read(buffer, 0, readSize);                      
		           	// If the archive ends early, this entry is left short and extraction carries
		           	// on with the next entry.
		           	if (bytesRead == -1) { 
		             		break;
		           	}
		        	    	outStream.write(buffer, 0, bytesRead);
		        	    	remainSize -= bytesRead;
		        	} catch(Exception e) {		              
		        		outStream.close();
		        		return false;
		        	}
		    	} while (remainSize > 0);
		    
		        // close file stream
		        outStream.close();
		}	
		} finally {
        // close inStream
        inStream.close();
		}
        // true is returned only after every entry has been written and closed.
        return true;
    }    	
}
