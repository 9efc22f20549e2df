package com.gardevio.servlet.integrity;

import com.gardevio.servlet.utils.RandomAccessInputStream;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

/**
 * 무결성 검사를 수행한다. 
 */

public class Integrity {
	/**
	 * CRC 또는 MD5 방법으로 파일의 무결성을 검사한다.
	 *
	 * @param filePath 무결성 검사를 할 파일의 경로.
	 * @param startOffset 무결성 검사 시작 byte.
	 * @param endOffset 무결성 검사 끝 byte.
	 * @param crc32 클라이언트에서 전송한 CRC 값
	 * @param md5 클라이언트에서 전송한 MD5 값
	 * @return 성공 (true), 또는 실패 (false)
	 */
    public boolean CheckFileSlice(String filePath, long startOffset, long endOffset, String crc32, String md5){
    	// CRC takes precedence: MD5 is checked only when crc32 is empty, and false comes back when
    	// both are empty. Neither argument may be null, since isEmpty is called on both.
    	boolean checkIntegritySucceed = false;
		
        if (!crc32.isEmpty()){
        	// calculate crc value 
        	long _crc32_value = getCRC32FromFileSlice(filePath, startOffset, endOffset);
        	// CRC32 values fit in 32 bits, so the expected string is an unsigned decimal such as
        	// "4294967295", not hex.
        	String _crc32 = Long.toString(_crc32_value);
        	
            // compare values to see integrity
            if (crc32.equals(_crc32)){
            	checkIntegritySucceed = true;
            } 
        }else if (!md5.isEmpty()){
        	// calculate md5 value 
        	String _md5;
        	
    		// Any failure while hashing, including a missing file or the MD5 algorithm being
    		// unavailable, makes the check fail rather than throw.
    		try {
    			_md5 = getMD5FromFileSlice(filePath, startOffset, endOffset);
			} catch (Exception e) {
				return false;
			}
    		
            // compare values to see integrity
            if (md5.equals(_md5)){
            	checkIntegritySucceed = true;
            } 
        }		
			
		return checkIntegritySucceed;
	}
	
	/**
	 * CRC 또는 MD5 방법으로 파일의 무결성을 검사한다.
	 *
	 * @param filePath 무결성 검사를 할 파일의 경로.
	 * @param crc32 클라이언트에서 전송한 CRC 값
	 * @param md5 클라이언트에서 전송한 MD5 값
	 * @return 성공 (true), 또는 실패 (false)
	 */
    public boolean CheckFile(String filePath, String crc32, String md5){
    	boolean checkIntegritySucceed = false;
		
        if (!crc32.isEmpty()){
        	// calculate crc value 
        	long _crc32_value = getCRC32FromFile(filePath);
        	String _crc32 = Long.toString(_crc32_value);
        	
            // compare values to see integrity
            if (crc32.equals(_crc32)){
            	checkIntegritySucceed = true;
            } 
        }else if (!md5.isEmpty()){
        	// calculate md5 value 
        	String _md5;
        	
    		try {
    			_md5 = getMD5FromFile(filePath);
			} catch (Exception e) {
				return false;
			}
    		
            // compare values to see integrity
            if (md5.equals(_md5)){
            	checkIntegritySucceed = true;
            } 
        }		
			
		return checkIntegritySucceed;
	}    
    
    /**
	 * 파일로 부터 slice 부분의 CRC 값을 가져온다.
	 *
	 * @param fileName 파일의 경로.
	 * @param startOffset 파일 시작 byte.
	 * @param endOffset 파일 끝 byte.
	 * @return CRC 값.
	 */
	private long getCRC32FromFileSlice(String fileName, long startOffset, long endOffset) {

		Checksum crc = new CRC32();

		try {
			RandomAccessFile inFile = new RandomAccessFile(fileName, "r");

			try {

				inFile.seek(startOffset);

				// endOffset is inclusive. For example, offsets 0 to 99 give 100 bytes.
				long size = endOffset - startOffset + 1;
				

				// Assume we'll use a 32K buffer. Larger might be more
				// efficient; smaller if our memory is limited. Doesn't matter
				// functionally.
				byte[] buffer = new byte[32768];

				// Read the slice and update the checksum with each block.
				int length = 0;

				while ((length = inFile.read(buffer)) >= 0) {

					// Once the remaining slice fits in the block just read, only that prefix is
					// added and the loop ends. If the file ends first, the CRC covers only the
					// bytes up to end of file.
					if (length > size) {
						length = (int) size;

						crc.update(buffer, 0, length);
						break;
					}

					crc.update(buffer, 0, length);

					size -= length;
				}
			} finally {
				inFile.close();
			}
		} catch (IOException e) {}
		// An IOException is caught, so the value covers whatever was read before it. A file that
		// cannot be opened gives 0.
		return crc.getValue();

	}
	
	/**
	 * 파일로 부터 slice 부분의 MD5 hash 값을 가져온다.
	 *
	 * @param fileName 파일의 경로.
	 * @param startOffset 파일 시작 byte.
	 * @param endOffset 파일 끝 byte.
	 * @return MD5 값.
	 */
	private String getMD5FromFileSlice(String fileName, long startOffset, long endOffset)
			throws NoSuchAlgorithmException, FileNotFoundException, IOException {

		String md5_digest = "";

		MessageDigest md5 = MessageDigest.getInstance("MD5");

		RandomAccessFile inFile = null;

		DigestInputStream inputStream = null;
		RandomAccessInputStream randomStream = null;
		try {
			inFile = new RandomAccessFile(fileName, "r");
			randomStream = new RandomAccessInputStream(inFile);

			inputStream = new DigestInputStream(randomStream, md5);

			// The start is set on the stream that feeds the digest, so only bytes from startOffset
			// onward are hashed.
			randomStream.position(startOffset);

			long size = endOffset - startOffset + 1;
			// Assume we'll use a 32K buffer. Larger might be more
			// efficient; smaller if our memory is limited. Doesn't matter
			// functionally.
			int bufferSize = 32768;
			
			byte[] buffer = new byte[bufferSize];

			// The digest is updated automatically just
			// by reading the stream.
			int length = 0;

			int read = 0;
			// Each request is capped at the bytes left in the slice, so the digest never sees data
			// past endOffset. For example, a 100-byte slice reads 100, not 32768.
			if (bufferSize > size) {
				read = (int) size;
			} else {
				read = bufferSize;
			}

			while ((length = inputStream.read(buffer, 0, read)) >= 0) {

				size -= length;

				// The slice is finished. End of file also ends the loop, with a shorter digest.
				if (size == 0) {
					break;
				}

				if (bufferSize > size) {
					read = (int) size;
				} else {
					read = bufferSize;
				}
			}
		} finally {

			if (inFile != null) {
				inFile.close();
			}
			if (randomStream != null) {
				randomStream.close();
			}

			if (inputStream != null) {
				inputStream.close();
			}
		}

		// Create a string representation of the result.
		byte[] digest = md5.digest();

		// Each byte becomes two lowercase hex digits, for example 0x0a becomes "0a", giving 32
		// characters. The later equals() is case-sensitive, so an uppercase client value never
		// matches.
		for (int i = 0; i < digest.length; i++) {
			String value = Integer.toHexString(digest[i] & 0xff);
			if (value.length() == 1) {
				value = "0" + value;
			}
			md5_digest += value;
		}

		return md5_digest;
	}
	
	/**
	 * 파일로 부터 CRC 값을 가져온다.
	 *
	 * @param fileName 파일의 경로.
	 * @return CRC 값.
	 */
	private long getCRC32FromFile(String fileName) {
		Checksum crc = new CRC32();
		FileInputStream inFile = null;
		BufferedInputStream inBuffered = null;
		try {
			try {
				inFile = new FileInputStream(fileName);
				inBuffered = new BufferedInputStream(inFile);

				// Assume we'll use a 32K buffer. Larger might be more
				// efficient; smaller if our memory is limited. Doesn't matter
				// functionally.
				byte[] buffer = new byte[32768];

				// Read the file and update the checksum with each block.
				int length = 0;

				while ((length = inBuffered.read(buffer)) >= 0) {
					crc.update(buffer, 0, length);
				}
			} finally {
				if (inFile != null) {
					inFile.close();
				}
				if (inBuffered != null) {
					inBuffered.close();
				}
			}
		} catch (IOException e) {
		}
		// An IOException is caught here, so an unreadable file yields the CRC of the bytes read so
		// far, or 0.
		return crc.getValue();
	}
	
	/**
	 * 파일로 부터 MD5 hash 값을 가져온다.
	 *
	 * @param fileName 파일의 경로.
	 * @return MD5 hash 값.
	 */
	private String getMD5FromFile(String fileName)
			throws NoSuchAlgorithmException, FileNotFoundException, IOException {
		String md5_digest = "";
		MessageDigest md5 = MessageDigest.getInstance("MD5");

		FileInputStream inFile = null;
		InputStream inBuffered = null;
		InputStream inputStream = null;
		try {
			inFile = new FileInputStream(fileName);
			inBuffered = new BufferedInputStream(inFile);

			inputStream = new DigestInputStream(inBuffered, md5);

			// Assume we'll use a 32K buffer. Larger might be more
			// efficient; smaller if our memory is limited. Doesn't matter
			// functionally.
			byte[] buffer = new byte[32768];

			// The digest is updated automatically just
			// by reading the stream.
			while (inputStream.read(buffer) >= 0) {
			}
		} finally {
			if (inFile != null) {
				inFile.close();
			}
			if (inBuffered != null) {
				inBuffered.close();
			}
			if (inputStream != null) {
				inputStream.close();
			}
		}
		
		// Create a string representation of the result.
		byte[] digest = md5.digest();
				
		// This uses the same lowercase two-digit hex form as the slice digest.
		for (int i = 0; i < digest.length; i++) {
			String value = Integer.toHexString(digest[i] & 0xff);
			if (value.length() == 1) {
				value = "0" + value;
			}
			md5_digest += value;
		}

		return md5_digest;
	}   	
}
