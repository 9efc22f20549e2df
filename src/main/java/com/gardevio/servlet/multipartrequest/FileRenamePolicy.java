package com.gardevio.servlet.multipartrequest;

import java.io.File;

/**
 * Implementations map a File to the File to use in its place.
 */
public interface FileRenamePolicy {

/**
 * 파일 이름을 변경한다.
 *
 * @param f 변경할 File 객체.
 * 
 * @return 변경된 File 객체.
 */	
 public File rename(File f);
}
