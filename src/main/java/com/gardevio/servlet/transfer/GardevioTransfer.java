/*
 * Handles one multipart HTTP request from a file transfer component. Construction parses the
 * request body and reads its _action parameter, and Save or WriteResponseAction then dispatches to
 * the handler for that action. Handlers read further form parameters and work on files under the
 * save directory: choosing a free name, preallocating, checking slices or whole files, unmerging,
 * correcting zip headers and extracting. Each handler prints a block of XML-like tags to the
 * response writer and returns a result code. Handlers share the writer, the parsed request,
 * retString and the overwrite, logging and completion flags, so a constructor with arguments must
 * run before Save, and Flush closes the writer last.
 */
package com.gardevio.servlet.transfer;

import com.gardevio.servlet.compress.Compress;
import com.gardevio.servlet.integrity.Integrity;
import com.gardevio.servlet.multipartrequest.MergeFile;
import com.gardevio.servlet.multipartrequest.MultipartRequest;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * One instance serves one request, because retString and _bUploadDone hold per-request results and
 * _multi holds that request's parsed body.
 */
public class GardevioTransfer {
    protected   HttpServletRequest  _request;
    protected   HttpServletResponse _response;
    /**
     * Obtained once in init and used by every handler, ShowCustomError and ShowCustomValue; it
     * stays null when getWriter throws, and Flush closes it.
     */
    protected   PrintWriter         _writer;
    protected   MultipartRequest    _multi;
    /**
     * Compared with equals in WriteResponseAction and Save(String), so a request without an
     * _action parameter makes those calls throw NullPointerException.
     */
    protected   String              _action;
    protected   String              _saveDir;
    protected   String              _tempDir;
    /**
     * Handed to MultipartRequest as its size limit and echoed back to the client by getServerInfo.
     */
    protected   int			        _maxPostSize;
    protected   GardevioCustomError  _customError;

    /**
     * Empty means the client's _orig_filename is used; Save(String) sets it only for the
     * getFileInfo action.
     */
    protected   String              _saveFileName   = "";
    /**
     * Becomes true only after attachFileCompleted finishes without error; read through
     * IsUploadDone.
     */
    protected   boolean             _bUploadDone    = false;
    protected   boolean             _bConsoleLog    = false;
    /**
     * Read by RenameFile: when true an existing file of the same name is deleted instead of a
     * numbered name being chosen.
     */
    protected   boolean             _bOverwrite     = false;

    /**
     * getFileInfo, the success path of attachFile and attachFileCompleted append to this with +=,
     * while the other handlers and error branches replace it; on a fresh instance the appended
     * text therefore starts from empty.
     */
    protected   String              retString   = "";

    public GardevioTransfer() {

    }
    
    /**
     * Gardevio Transfer Constructor class
     *
     * @param request HttpServletRequest Object
     * @param response HttpServletResponse Object
     * @param maxPostSize 업로드 최대 파일 크기
     * @param encode 업로드 파일 명칭 인코딩 방식
     * @param saveDir 업로드 파일 저장 디렉토리 (임시 디렉토리는 "saveDir + /temp")
     * @throws IOException IO exception
     */
    public GardevioTransfer(HttpServletRequest request, HttpServletResponse response, int maxPostSize, String encode, String saveDir) throws IOException {
        String tempDir = DelimiterReplace(saveDir + "/temp");
        init(request, response, maxPostSize, encode, saveDir, tempDir);
    }

    /**
     * Gardevio Transfer Constructor class
     *
     * @param request HttpServletRequest Object
     * @param response HttpServletResponse Object
     * @param maxPostSize 업로드 최대 파일 크기
     * @param encode 업로드 파일 명칭 인코딩 방식
     * @param saveDir 업로드 파일 저장 디렉토리
     * @param tempDir zip, slice 파일 임시 저장 디렉토리
     * @throws IOException  IO exception
     */
    public GardevioTransfer(HttpServletRequest request, HttpServletResponse response, int maxPostSize, String encode, String saveDir, String tempDir) throws IOException {
        // A null tempDir still falls back to the saveDir-based default inside init.
        init(request, response, maxPostSize, encode, saveDir, tempDir);
    }

    private void init(HttpServletRequest request, HttpServletResponse response, int maxPostSize, String encode, String saveDir, String tempDir) throws IOException {
        // A null encoding is replaced with UTF-8 before it reaches MultipartRequest.
        if(encode == null){
            encode = "UTF-8";
        }

        if(tempDir == null){
            tempDir = DelimiterReplace(saveDir + "/temp");
        }

        _request    = request;
        _response   = response;
        _saveDir    = saveDir;
        _tempDir = tempDir;

        _maxPostSize = maxPostSize;
        // The request body is parsed here, and this must come before _action or any other
        // parameter can be read.
        _multi = new MultipartRequest(request, saveDir, maxPostSize, encode);
        _action = _multi.getParameter("_action");

        _customError = new GardevioCustomError();

        // A failing getWriter is only logged, so _writer stays null and any later print call on it
        // throws.
        try {
            _writer = _response.getWriter();
        }
        catch (IOException e) {
            System.out.println("PrintWriter Error");
        }
    }

    /**
     * Closes the response writer, so nothing can be printed afterwards; call it once, after Save.
     */
    public void Flush() {
        _writer.flush();
        _writer.close();
    }


    /**
     * Directory path delimiter replace.
     *
     * @param fullDir  directory
     **/
    public static String DelimiterReplace(String fullDir)
    {
        //  directory 에 여러개 중복된 /, \ 가 있을경우 /로 대체한다.
        return fullDir.replaceAll("\\\\+", "/").replaceAll("\\/+", "/");
    }

    /**
     * path 가 baseDir 하위에 위치하는지 확인합니다.
     *
     * @param baseDir 기준 디렉토리
     * @param path 확인할 경로
     * @return baseDir 하위이면 true, 그외 false
     */
    private static boolean isWithinDir(String baseDir, String path) {
        // Both paths are turned into canonical form, which resolves "." and ".." segments and
        // platform links, so the comparison uses resolved locations rather than raw text.
        try {
            String base = new File(baseDir).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            // The trailing separator keeps a sibling with a longer name from matching; with base
            // "/data/up", "/data/upload/x" fails while "/data/up/x" and "/data/up" itself pass. An
            // IOException from canonicalization counts as outside.
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return target.equals(base) || target.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Create Directory
     * 
     * @param fullPath
     * @return 디렉토리생성실패시 false, 그외 true
     */
    public static boolean CreateFolder(String fullPath) {
        // Builds the path one "/" segment at a time and creates each missing level with mkdir, so
        // paths should be normalized with DelimiterReplace first. For "/data/up/a/" the segments
        // are "", "data", "up", "a", and the empty first one yields the root. It returns false at
        // the first level that cannot be created, leaving the earlier levels in place.
        String dir = "";
        String[] arryDir = fullPath.split("/");
        for (int i = 0; i < arryDir.length; i++) {
            dir += (arryDir[i] + File.separator);
            File tmp = new File(dir);
            if (!tmp.exists()) {
                if (!tmp.mkdir()) {
                    return false;
                }
            }
        }
        return true;
    }
    
    /**
     * Get Save ThumbFilename
     * 
     * @param full_dir
     * @param orig_fname
     * @return
     */
    public String GetPUThumbFileName(String full_dir, String orig_fname) {
        // Drops the part after the last underscore of the base name and keeps the extension;
        // "photo_123.jpg" gives "photo.jpg", "a_b_c.png" gives "a_b.png", and a name with no
        // underscore or no dot keeps that part unchanged.
        int ext_pos = orig_fname.lastIndexOf(".");
        if (ext_pos < 0) ext_pos = orig_fname.length();
        String name = orig_fname.substring(0, ext_pos);
        String ext = orig_fname.substring(ext_pos);
        int pos = name.lastIndexOf("_");
        if (pos < 0) pos = name.length();
        String left = name.substring(0, pos);
        return left + ext;
    }

    /**
     * 압축되지 않은 파일로 간주하여 업로드될 파일명칭을 결정합니다.
     * @param fullDir docRoot + "/" + savePath 문자열
     * @param orgFileName 업로드된 파일명칭
     * @return
     */
    public String RenameFile(String fullDir, String orgFileName)
    {
        // Passes "0", so the name is treated as uncompressed and no .zip suffix is removed or
        // added.
        return RenameFile(fullDir, orgFileName, "0");
    }

    /**
     * 중복된 파일이름이 있을시 파일이름을 변경하거나 중복된 파일을 삭제합니다(_bOverwrite가 true 일 경우).
     * @param fullDir docRoot + "/" + savePath 문자열
     * @param orgFileName 업로드된 파일명칭
     * @param isCompressed 업로드된 파일명  압축여부
     * @return 수정된 파일이름 = 최종 업로드될 파일 명
     */
    public String RenameFile(String fullDir, String orgFileName, String isCompressed)
    {
        // For compressed uploads the collision check runs against the name without .zip, the name
        // the file will have after extraction, and .zip is added back to whatever name is
        // returned.
        if(isCompressed.equals("1")) {
            if(orgFileName.endsWith(".zip")) {
                orgFileName = orgFileName.substring(0, orgFileName.length()-4);   //  파일명 변경시 zip 확장자 제거
            }
        }
        File file = new File(fullDir + orgFileName);
        if(_bOverwrite == false && file.exists()){
            String name , ext;
            int extPos = orgFileName.lastIndexOf(".");
            if(extPos >= 0){
                name = orgFileName.substring(0, extPos);
                ext = orgFileName.substring(extPos);
            }else{
                name = orgFileName;
                ext = "";
            }

            String newFileName;
            String fullPath;
            // Counts up from 1 until no file exists; if "report.pdf" and "report(1).pdf" exist the
            // result is "report(2).pdf", and a compressed "a.txt.zip" whose "a.txt" exists becomes
            // "a(1).txt.zip".
            for(int i = 1; true; ++i) {
                newFileName = name + "(" + i + ")" + ext;
                fullPath = fullDir + newFileName;
                if (new File(fullPath).exists() == false) {
                    if(isCompressed.equals("1")) {
                        newFileName = newFileName.concat(".zip");   //  압축된 파일은 뒤에 .zip 를 이어 붙여준다
                    }
                    return newFileName;
                }
            }
        }
        // With overwrite on, the old file is removed here, so the caller writes under the
        // unchanged original name.
        if(_bOverwrite) {
            file.delete();
        }
        if(isCompressed.equals("1")) {
            orgFileName = orgFileName.concat(".zip");   //  압축된 파일은 뒤에 .zip 를 이어 붙여준다
        }
        return orgFileName;
    }

    /**
     * Make temp file
     * 
     * @param filePath
     * @param fileSize
     * @return 파일 생성 실패시 false, 그외 true
     */
    boolean MakeFile(String filePath, long fileSize)
    {
        // Mode "rw" creates the file if it is missing, and setLength grows or truncates it to
        // fileSize. Failure is only logged and reported as false; the PU image branch of
        // getFileInfo ignores that result.
        try (RandomAccessFile file = new RandomAccessFile(filePath, "rw")) {
            file.setLength(fileSize);
            return true;
        } catch (Exception e) {
            System.out.println(e.toString());
            return false;
        }
    }

    /**
     * Extract upload compress file
     * 
     * @param fileName
     * @param tempDir
     * @param isDelete 압축해제 후 압축파일 삭제 여부
     * @throws IOException 파일  IO exception
     */
    boolean ExtractFile(String fileName, String tempDir, boolean isDelete) throws IOException
    {
        //  압축파일 해제 저장시킬 디렉토리 생성
        CreateFolder(tempDir);

        // Expects "/" separators; uploadPath keeps its trailing slash, and a name without "/"
        // gives an empty uploadPath and the whole string as the file name.
        String uploadPath = fileName.substring(0, fileName.lastIndexOf("/") + 1);   //  ex) D:/Gardevio_SVN/document/server/Upload/
        //  ex) tester1.jpg.slice.zip
        String fileNameWithoutPath = fileName.substring(fileName.lastIndexOf("/") + 1, fileName.length());

        String extractedFileName = "";
        //  압축해제
        Compress compress = new Compress();
        try {
            compress.unzip(new File(fileName), new File(tempDir));
            // Only the first entry name reported by Compress is taken as the extracted file.
            extractedFileName = tempDir + "/" + compress.getFileName(0);
        } catch (Exception e1) {
            System.out.println("unzip: Exception raised. " + fileName);
            return false;
        }
        File extractedFile = new File(extractedFileName);

        //  압축해제된 파일을 지정된 경로에 이동
        String orgFileName = uploadPath + fileNameWithoutPath.substring(0, fileNameWithoutPath.lastIndexOf("."));
        // The destination is the zip's own path minus its last extension, e.g. "/up/a.jpg.zip"
        // moves the extracted file to "/up/a.jpg"; a false rename counts as extraction failure.
        try {
            if(!moveFile(extractedFile.getAbsolutePath(), orgFileName)) {
                return false;
            }
        } catch (Exception e) {
            System.out.println("moveFile: Exception raised");
            return false;
        }

        // attachFileCompleted passes false, so there the zip and the temp directory are left in
        // place; when true, the temp directory is removed only if the zip deletion succeeded and
        // the directory is empty.
        if(isDelete) {
            //  압축파일 삭제
            File file = new File(fileName);
            if(file.delete()) {
                //  temp 디렉토리가 비어있으면 삭제
                File tempDirFile = new File(tempDir);
                File[] contents = tempDirFile.listFiles();
                if (contents.length <= 0) {
                    tempDirFile.delete();
                }
            }
        }

        return true;
    }


    /**
     * Reads a 4-byte int starting at offset in little-endian order, so bytes 01 00 00 00 give 1; a
     * length below 4 makes getInt throw BufferUnderflowException.
     */
    int byteToInt(byte[] buffer, int offset, int length)
    {
        ByteBuffer buff = ByteBuffer.wrap(buffer, offset, length);	//	offset, length = 조사할 buffer 영역
        buff.order(ByteOrder.LITTLE_ENDIAN);	//	Windows little endian 영역으로 읽는다.
        return buff.getInt();
    }

    String byteToString(byte[] buffer, int offset, int length) throws UnsupportedEncodingException
    {
        // Copies exactly length bytes from offset and decodes them as UTF-8; the byte order
        // setting does not affect a bulk byte read.
        ByteBuffer buff = ByteBuffer.wrap(buffer, offset, length);	//	offset, length = 조사할 buffer 영역
        buff.order(ByteOrder.LITTLE_ENDIAN);	//	Windows little endian 영역으로 읽는다.
        byte[] strByte = new byte[length];
        buff.get(strByte);
        return new String(strByte, "UTF-8");
    }

    /**
     * File.renameTo reports failure by returning false rather than throwing, and whether it can
     * move across file systems depends on the platform.
     */
    boolean moveFile(String source, String dest)
    {
        File file = new File(source);
        return file.renameTo(new File(dest));
    }

    /**
     * Stores the error, appends a code tag to the formatted output of _customError, and prints it
     * immediately, so it adds to any response a handler writes.
     */
    public String ShowCustomError(String code, String message, String detail, boolean confirm)
    {
        SetCustomError(code, message, detail, confirm);
        String errorString = _customError.getOutput();
        errorString += "<file_customerrorcode>" + code + "</file_customerrorcode>\n";
        if(_bConsoleLog){
            System.out.println(errorString);
        }
        _writer.println(errorString);
        return errorString;
    }

    public void SetCustomError(String code, String message, String detail, boolean confirm){
        _customError.set(code, message, detail, confirm);
    }

    /**
     * Prints at once rather than storing the value, so call order decides where the tag lands
     * relative to a handler's output.
     */
    public void SetCustomValue(String customValue){
        ShowCustomValue(customValue);
    }

    public void ShowCustomValue(String customValue)
    {
        // The value is inserted without escaping, so a value containing tag characters changes the
        // markup the client reads.
        String xml = "<file_customvalue>" + customValue + "</file_customvalue>\n";
        _writer.println(xml);
    }

    public void setSaveFileName(String saveFileName){
        _saveFileName = saveFileName;
    }

    public boolean GetConsoleLog(){
        return _bConsoleLog;
    }
    public void SetConsoleLog(boolean consoleLog)
    {
        _bConsoleLog = consoleLog;
    }

    public boolean GetOverwrite(){
        return _bOverwrite;
    }
    public void SetOverwrite(boolean overwrite)
    {
        _bOverwrite = overwrite;
    }

    /**
     * Reads from the already parsed multipart body, so it works only after construction with a
     * request.
     */
    public String GetParameter(String param){
        return _multi.getParameter(param);
    }

    public boolean IsUploadDone()
    {
        return _bUploadDone;
    }

    public String GetResultMessage()
    {
        return retString;
    }

    public String Save()
    {
        return WriteResponseAction();
    }

    /**
     * The name is applied only for getFileInfo, where it replaces the client's original name
     * before collision handling; other actions ignore it.
     */
    public String Save(String fileName)
    {
        if(_action.equals("getFileInfo")) {
            setSaveFileName(fileName);
        }
        return WriteResponseAction();
    }

    /**
     * Matching is exact and case-sensitive; an unrecognized action prints nothing and returns
     * null, and Save returns that null.
     */
    public String WriteResponseAction()
    {
        if(_action.equals("getServerInfo")) {
            return getServerInfo();
        }

        else if(_action.equals("getFileInfo")) {
            return getFileInfo();
        }

        else if(_action.equals("attachFile")) {
            return attachFile();
        }
        else if(_action.equals("attachFileCompleted")) {
            return attachFileCompleted();
        }
        else if(_action.equals("cancel")) {
            return cancel();
        }
        else if(_action.equals("getFileSliceCompleted")) {
            return getFileSliceCompleted();
        }
        else if(_action.equals("getFileCompleted")) {
            return getFileCompleted();
        }
        else if(_action.equals("error")) {
            return error();
        }
        else if(_action.equals("speedCheck")) {
            return speedCheck();
        }
        return null;
    }

    //	업로드를 위한 서버 정보를 구함
    protected String getServerInfo()
    {
        // Always reports code 0000 together with the configured maximum post size.
        boolean isError = false;
        String retCode = "0000";

        if(!isError) {
            retCode = "0000";
            retString = "<file_code>" + retCode + "</file_code>\n" +
                        "<file_max_post_size>" + _maxPostSize + "</file_max_post_size>\n";
        }

        _writer.println(retString);
        return retCode;
    }

    //	업로드할 파일이 들어갈 파일명를 구하여 컴포넌트에 알려줍니다.
    protected String getFileInfo() {

        boolean isError = false;
        String retCode = "0000";

        String orgFileName = _multi.getParameter("_orig_filename");
        String clientPath = _multi.getParameter("_clientpath");
        // Long.parseLong throws NumberFormatException when _filesize is missing or not numeric,
        // and nothing here catches it.
        long fileSize = Long.parseLong(_multi.getParameter("_filesize"));
        String isCompressed = _multi.getParameter("_compressed");
        String groupID = _multi.getParameter("_group_id");
        String fileID = _multi.getParameter("_file_id");
        String product = _multi.getParameter("_product");			//	AP, DS, MS, PU

        String userIP = _multi.getParameter("_user_ip");
        String userMAC = _multi.getParameter("_user_mac");
        String userOS = _multi.getParameter("_user_os");
        String userBrowser = _multi.getParameter("_user_browser");
        String userTime = _multi.getParameter("_user_time");
        String userProduct = _multi.getParameter("_user_product");
        String fileNumber =  _multi.getParameter("_file_number");
        String componentname = _multi.getParameter("_componentname");
        if(_bConsoleLog){
            System.out.println("_orig_filename : " + orgFileName);
            System.out.println("_clientpath    : " + clientPath);
            System.out.println("_filesize      : " + fileSize);
            System.out.println("_compressed    : " + isCompressed);
            System.out.println("_group_id      : " + groupID);
            System.out.println("_file_id       : " + fileID);
            System.out.println("_product       : " + product);
            System.out.println("_user_ip       : " + userIP);
            System.out.println("_user_mac      : " + userMAC);
            System.out.println("_user_os       : " + userOS);
            System.out.println("_user_browser  : " + userBrowser);
            System.out.println("_user_time     : " + userTime);
            System.out.println("_user_product  : " + userProduct);
            System.out.println("_file_number   : " + fileNumber);
            System.out.println("_componentname : " + componentname);
        }
        // A product outside the four accepted values gets only a code tag appended: no directory,
        // name or file work is done.
        if(!(product.equals("AP") || product.equals("DS") || product.equals("MS") || product.equals("PU"))) {
            if(_bConsoleLog){
                System.out.println("\"product\" is not vaild. Set product <\"AP\", \"DS\", \"MS\", \"PU\">");
            }
            String serverFilePath = _multi.getParameter("_serverpath");
            retCode = "0000";
            retString += "<file_code>" + retCode + "</file_code>\n";
        }
        else {
            String index = _multi.getParameter("_index");
            String newFileName = _multi.getParameter("_newname");		//	파일 이어받기시 사용
            String subDir = _multi.getParameter("_subdir");             //  업로드폴더 우회적으로 지정시 사용
            String folder = _multi.getParameter("_folder");
            if(_bConsoleLog){
                System.out.println("_index         : " + index);
                System.out.println("_newname       : " + newFileName);
                System.out.println("_subdir        : " + subDir);
                System.out.println("_folder        : " + folder);
            }

            String saveFileName = "";
            String fullPath = "";
            long fileOffset = 0;
            boolean needNewUpload = false;

            //  _saveDir + _subdir + _folder
            if(subDir == null){
                subDir = "";
            }
            if(folder == null){
                folder = "";
            }
            // The result always ends with "/" so file names can be appended directly; saveDir
            // "/data/up", subdir "a" and an empty folder give "/data/up/a//", which becomes
            // "/data/up/a/".
            String fullDir = DelimiterReplace(_saveDir + "/" + subDir + "/" + folder + "/");

            // The containment check runs before CreateFolder, so no directory outside the save
            // directory is created for a rejected path.
            if(!isError && !isWithinDir(_saveDir, fullDir)) {
                retCode = "1001";
                _customError.set(retCode, "잘못된 디렉토리 경로", fullDir);
                isError = true;
            }

            //  디렉토리 생성
            if(!isError) {
                if(_bConsoleLog){
                    System.out.println("Create upload dirctory.");
                }
                if (!CreateFolder(fullDir)) {
                    retCode = "1001";
                    _customError.set(retCode, "디렉토리 생성 예외 발생", fullDir);
                    isError = true;
                }
            }

            //  업로드할 파일명칭 결정
            if(!isError)
            {
                //  PU 제품에서 이미지 첨부채널로 업로드를 사용시
                String isPUImageMode = _multi.getParameter("_pu_imagemode");
                // In PU image mode the name loses its underscore suffix, gets a free name from
                // RenameFile, and the file is preallocated to the full size with the offset left
                // at 0.
                if(isPUImageMode != null && isPUImageMode.equals("1"))
                {
                    if(_bConsoleLog){
                        System.out.println("in PU mode.");
                    }
                    if(!"".equals(_saveFileName)){
                        saveFileName = _saveFileName;
                    }else {
                        saveFileName = orgFileName;
                    }
                    String thumbFileName = GetPUThumbFileName(fullDir, saveFileName);
                    // The candidate path is checked after resolution, so a name that climbs out of
                    // fullDir is rejected with code 1001.
                    if(!isWithinDir(fullDir, fullDir + thumbFileName)) {
                        retCode = "1001";
                        _customError.set(retCode, "잘못된 파일 경로", thumbFileName);
                        isError = true;
                    }
                    else {
                        saveFileName = RenameFile(fullDir, thumbFileName, isCompressed);
                        fullPath = fullDir + saveFileName;
                        MakeFile(fullPath, fileSize);
                    }
                }
                else {
                    if(_bConsoleLog){
                        System.out.println("in " + product + " mode.");
                    }
                    // A resume keeps the client's name as is, without RenameFile; the offset
                    // becomes the current length so the client continues from there, and a missing
                    // file yields offset 0 and needNewUpload "1".
                    if(newFileName != null)	//	이어받기시 newname 으로 파일정보가 넘어옴
                    {
                        if(_bConsoleLog){
                            System.out.println("Resume file uploading.");
                        }
                        saveFileName = newFileName;
                        fullPath = fullDir + newFileName;
                        if(!isWithinDir(fullDir, fullPath)){
                            retCode = "1001";
                            _customError.set(retCode, "잘못된 파일 경로", newFileName);
                            isError = true;
                        }
                        else if(new File(fullPath).isFile()){
                            long length = new File(fullPath).length();
                            fileOffset = length;
                        }
                        else{
                            fileOffset = 0;
                            needNewUpload = true;
                        }
                    }
                    else
                    {
                        if(_bConsoleLog){
                            System.out.println("Upload new file.");
                        }
                        // A new upload takes the name from Save(String) if one was given,
                        // otherwise the original name, then RenameFile picks a free name; no file
                        // is preallocated on this path.
                        if(!"".equals(_saveFileName)){
                            saveFileName = _saveFileName;
                        }else {
                            saveFileName = orgFileName;
                        }
                        if(!isWithinDir(fullDir, fullDir + saveFileName)) {
                            retCode = "1001";
                            _customError.set(retCode, "잘못된 파일 경로", saveFileName);
                            isError = true;
                        }
                        else {
                            saveFileName = RenameFile(fullDir, saveFileName, isCompressed);
                            fullPath = fullDir + saveFileName;
                            fileOffset = 0;
                        }
                    }
                }
            }

            //  클라이언트에 구해진 업로드파일명칭 전송
            if (!isError) {
                if(_bConsoleLog){
                    System.out.println("==============================");
                    System.out.println("Send getFileInfo to component.");
                    System.out.println("==============================");
                }

                String needNewUploadStr;
                if(needNewUpload){
                    needNewUploadStr = "1";
                }else{
                    needNewUploadStr = "0";
                }

                retCode = "0000";
                // The client receives the chosen name, the full save path and the offset at which
                // to start sending.
                retString += "<file_index>" + index + "</file_index>\n" +
                        "<file_code>" + retCode + "</file_code>\n" +
                        "<file_origfilename>" + orgFileName + "</file_origfilename>\n" +
                        "<file_savefilename>" + saveFileName + "</file_savefilename>\n" +
                        "<file_offset>" + fileOffset + "</file_offset>\n" +
                        "<file_filesize>" + fileSize + "</file_filesize>\n" +
                        "<file_clientpath>" + clientPath + "</file_clientpath>\n" +
                        "<file_savepath>" + fullPath + "</file_savepath>\n" +
                        "<file_componentname>" + componentname + "</file_componentname>\n" +
                        "<file_neednewupload>" + needNewUploadStr + "</file_neednewupload>\n"
                    ;
                if(_bConsoleLog){
                    System.out.println(retString);
                }
            }
            else {
                // On error nothing new is added to retString; the message stays in _customError
                // and only its code is returned.
                retCode = _customError.getCode();
            }
        }

        _writer.println(retString);
        return retCode;
    }

    //	조각난 파일의 무결성을 확인하고 파일 정보를 출력합니다.
    protected String attachFile()
    {

        String retCode = "0000";

        String index = _multi.getParameter("_index");
        String orgFileName = _multi.getParameter("_orig_filename");
        String saveFileName = _multi.getParameter("_new_filename");
        String clientPath = _multi.getParameter("_clientpath");
        String serverFilePath = _multi.getParameter("_serverpath");
        long fileSize = Long.parseLong(_multi.getParameter("_filesize"));
        String subDir = _multi.getParameter("_subdir");
        String folder = _multi.getParameter("_folder");
        long startOffset = Long.parseLong(_multi.getParameter("_start_offset"));
        long endOffset = Long.parseLong(_multi.getParameter("_end_offset"));
        String crc32 = _multi.getParameter("_crc32");
        String md5 = _multi.getParameter("_md5");
        String groupID = _multi.getParameter("_group_id");
        String fileID = _multi.getParameter("_file_id");
        String fileNumber = _multi.getParameter("_file_number");
        String sliceNumber = _multi.getParameter("_slice_number");
        String componentname = _multi.getParameter("_componentname");

        boolean integrityError = false;
        // A server path outside the save directory is rejected with 0003 before any integrity
        // work, replacing rather than appending to retString.
        if (serverFilePath != null && !isWithinDir(_saveDir, serverFilePath)) {
            retCode = "0003";
            retString = "<file_code>" + retCode + "</file_code>\n";
            integrityError = true;
        }
        else if ((crc32 != null) || (md5 != null)) {
            Integrity integrity = new Integrity();
            if (!integrity.CheckFileSlice(serverFilePath, startOffset, endOffset, crc32, md5)) {
                retCode = "0003";
                retString = "<file_code>" + retCode + "</file_code>\n";
                integrityError = true;
            }
        }

        if(!integrityError) {
            retCode = "0000";
            // Success echoes the slice's file details back so the client can match the answer to
            // its index.
            retString += "<file_code>" + retCode + "</file_code>\n" +
                    "<file_index>" + index + "</file_index>\n" +
                    "<file_origfilename>" + orgFileName + "</file_origfilename>\n" +
                    "<file_savefilename>" + saveFileName + "</file_savefilename>\n" +
                    "<file_filesize>" + fileSize + "</file_filesize>\n" +
                    "<file_clientpath>" + clientPath + "</file_clientpath>\n" +
                    "<file_savepath>" + serverFilePath + "</file_savepath>\n" +
                    "<file_componentname>" + componentname + "</file_componentname>\n"
                ;
        }
        _writer.println(retString);
        return retCode;
    }

    //	업로드가 모두 완료되었을때 병합분리, 압축해제 및 무결성 검사를 합니다.
    protected String attachFileCompleted()
    {
        String retCode = "0000";
        boolean isError = false;
        boolean integrityCheckFailed = false;

        String filePath = _multi.getParameter("_filepath");
        String fileIsCompressed = _multi.getParameter("_compressed");
        String isIntegrity = _multi.getParameter("_check_integrity");
        // These three values are parsed whatever _compressed says, so the parameters must be
        // present and numeric even for uncompressed files, or parseLong throws.
        long compressCRC32 = Long.parseLong(_multi.getParameter("_compress_crc32"));
        long compressedSize = Long.parseLong(_multi.getParameter("_compressed_size"));
        long uncompressedSize = Long.parseLong(_multi.getParameter("_uncompressed_size"));
        String integrityCRC32 = _multi.getParameter("_integrity_crc32");
        String integrityMD5 = _multi.getParameter("_integrity_md5");
        String groupID = _multi.getParameter("_group_id");
        String fileID = _multi.getParameter("_file_id");
        String all_completed = _multi.getParameter("_all_completed");
        String start_time = _multi.getParameter("_start_time");
        String end_time = _multi.getParameter("_end_time");
        String total_start_time = _multi.getParameter("_total_start_time");
        String total_end_time = _multi.getParameter("_total_end_time");
        String fileNumber =  _multi.getParameter("_file_number");
        String isMerging = _multi.getParameter("_merging");
        String clientpath = _multi.getParameter("_clientpath");
        String serverpath = _multi.getParameter("_serverpath");
        String subDir = _multi.getParameter("_subdir");
        if(subDir == null){
            subDir = "";
        }

        // Both paths are checked before any unmerge or deletion; _merging must be present, since
        // equals is called on it.
        if((filePath != null && !isWithinDir(_saveDir, filePath))
                || (isMerging.equals("1") && serverpath != null && !isWithinDir(_saveDir, serverpath))) {
            retCode = "0003";
            retString = "<file_code>" + retCode + "</file_code>\n";
            _writer.println(retString);
            return retCode;
        }

        // The merged file is deleted only when unmerge reports success; an IOException marks the
        // whole completion as failed.
        if(isMerging.equals("1")) {
            try {
                MergeFile mergeFile = new MergeFile(serverpath);
                if(mergeFile.unmerge()){
                    //  병합분리 완료 후 서버에 병합된 파일을 삭제한다.
                    File file = new File(serverpath);
                    file.delete();
                }
            } catch (IOException e) {
                e.printStackTrace();
                isError = true;
            }
        }

        if(!isError) {
            // The zip header is corrected with the client-reported CRC32 and sizes before the
            // integrity check and before extraction.
            if(fileIsCompressed.equals("1")) {
                Compress compress = new Compress();
                try {
                    compress.CorrectHeader(filePath, compressCRC32, compressedSize, uncompressedSize);
                } catch (IOException e) {
                    isError = true;
                }
            }

            // An integrity failure sets retString and code 0003 itself; integrityCheckFailed keeps
            // the later error branch from touching them.
            if(isIntegrity.equals("1")) {
                Integrity integrity = new Integrity();
                if (!integrity.CheckFile(filePath, integrityCRC32, integrityMD5)) {
                    retCode = "0003";
                    retString = "<file_code>" + retCode + "</file_code>\n";
                    integrityCheckFailed = true;
                    isError = true;
                }
            }
        }

        if(!isError) {
            if(fileIsCompressed.equals("1")) {
                try {
                    // The zip is kept after extraction because false is passed for deletion; an
                    // IOException thrown here leaves isError as it was.
                    if(!ExtractFile(filePath, _tempDir, false)) {
                        retCode = "1002";
                        _customError.set(retCode, "압축해제 실패", filePath);
                        isError = true;
                    }
                } catch (IOException e) {
                }
            }
        }
        // Only this success path sets _bUploadDone, which callers read through IsUploadDone.
        if (!isError) {
            _bUploadDone = true;
            retCode = "0000";
            retString += "<file_code>" + retCode + "</file_code>\n";
        }
        else {
            // Every failure deletes the uploaded file at filePath. Failures other than the
            // integrity check, including the 1002 extraction case, return 0003.
            File file = new File(filePath);
            file.delete();		//	error
            if(integrityCheckFailed == false) {
                retCode = "0003";
            }
        }

        _writer.println(retString);
        return retCode;
    }


    //  업로드취소
    protected String cancel()
    {
        String retCode = "0000";
        String groupID = _multi.getParameter("_group_id");

        // Cancel reports 0000 and does nothing to files on the server.
        retString = "<file_code>" + retCode + "</file_code>\n"	;

        _writer.println(retString);
        return retCode;
    }

    protected String getFileSliceCompleted()
    {
        String orgFileName = _multi.getParameter("_orig_filename");
        String fileSize = _multi.getParameter("_filesize");
        String serverpath = _multi.getParameter("_serverpath");
        String clientpath = _multi.getParameter("_clientpath");
        String isCompressed = _multi.getParameter("_compressed");
        String groupId = _multi.getParameter("_group_id");
        String fileId = _multi.getParameter("_file_id");
        String fileNumber =  _multi.getParameter("_file_number");
        String sliceNumber =  _multi.getParameter("_slice_number");
        String componentname = _multi.getParameter("_componentname");

        String retCode = "0000";
        // Acknowledges a finished slice with code 0000 and echoes the component name so the client
        // can route the answer.
        retString = "<file_code>" + retCode + "</file_code>\n" +
                "<file_componentname>" + componentname + "</file_componentname>\n";
        _writer.println(retString);
        return retCode;
    }

    protected String getFileCompleted()
    {
        String orgFileName = _multi.getParameter("_orig_filename");
        String fileSize = _multi.getParameter("_filesize");
        String serverpath = _multi.getParameter("_serverpath");
        String clientpath = _multi.getParameter("_clientpath");
        String isCompressed = _multi.getParameter("_compressed");
        String groupId = _multi.getParameter("_group_id");
        String fileId = _multi.getParameter("_file_id");
        String all_completed = _multi.getParameter("_all_completed");
        String start_time = _multi.getParameter("_start_time");
        String end_time = _multi.getParameter("_end_time");
        String total_start_time = _multi.getParameter("_total_start_time");
        String total_end_time = _multi.getParameter("_total_end_time");
        String fileNumber =  _multi.getParameter("_file_number");

        String retCode = "0000";
        // Acknowledges completion with 0000; the parameters read above do not affect the response.
        retString = "<file_code>" + retCode + "</file_code>\n";
        _writer.println(retString);
        return retCode;
    }


    //	에러 발생
    protected String error()
    {
        String groupID = _multi.getParameter("_group_id");
        String errorCode = _multi.getParameter("_error_code");
        String errorTitle = _multi.getParameter("_error_title");
        String errorMessage = _multi.getParameter("_error_message");
        String retCode = "0000";

        // The error details sent by the client are read but not reported; the reply is always
        // 0000.
        retString = "<file_code>" + retCode + "</file_code>\n"	;
        _writer.println(retString);
        return retCode;
    }


    protected String speedCheck()
    {
        String retCode = "0000";

        // Replies 0000 with no other content.
        retString = "<file_code>" + retCode + "</file_code>\n"	;
        _writer.println(retString);
        return retCode;
    }

    /**
     * Writes the raw _action value to standard output, which prints "null" when the parameter was
     * absent.
     */
    public void printAction()
    {
        System.out.println(_action);
    }
}
