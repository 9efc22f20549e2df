package com.gardevio.servlet.multipartrequest;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.FileItemIterator;
import org.apache.commons.fileupload.FileItemStream;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.fileupload.util.Streams;

/**
 * multipart/form-data 요청을 분석하여 필드 값을 보관하고, 전송된 파일 조각을 저장한다.
 */
public class MultipartRequest {

    /** 필드 이름과 값. */
    private HashMap<String, String> parameters = new HashMap<String, String>();

    /**
     * 요청을 분석한다. 파일 조각은 앞서 전송된 _serverpath 파일의 _start_offset 위치부터 기록된다.
     *
     * @param request HttpServletRequest 객체
     * @param saveDirectory 업로드 파일 저장 디렉토리
     * @param maxPostSize 요청 최대 크기
     * @param encoding 필드 값, 파일 명칭 인코딩 방식
     * @throws IOException multipart/form-data 가 아니거나 maxPostSize 를 넘거나 _serverpath 가 saveDirectory 밖일 경우
     */
    public MultipartRequest(HttpServletRequest request, String saveDirectory, int maxPostSize, String encoding) throws IOException {
        ServletFileUpload upload = new ServletFileUpload();
        // Exceeding this makes FileUpload throw FileUploadException, which becomes an IOException
        // below.
        upload.setSizeMax(maxPostSize);
        upload.setHeaderEncoding(encoding);
        try {
            FileItemIterator items = upload.getItemIterator(request);
            while (items.hasNext()) {
                FileItemStream item = items.next();
                // Read per part, so a file part is saved only when _serverpath and _start_offset
                // came as fields before it. Without _serverpath the file part is skipped unread.
                String serverPath = getParameter("_serverpath");
                if (item.isFormField()) {
                    // A repeated field name replaces the earlier value.
                    parameters.put(item.getFieldName(), Streams.asString(item.openStream(), encoding));
                } else if (serverPath != null) {
                    saveSlice(item.openStream(), saveDirectory, serverPath);
                }
            }
        } catch (FileUploadException e) {
            throw new IOException(e);
        }
    }

    /**
     * 파일 조각을 _serverpath 파일의 _start_offset 위치부터 기록한다.
     */
    private void saveSlice(InputStream in, String saveDirectory, String serverPath) throws IOException {
        // Checked before the "rw" open, which would create the file, so a refused path leaves
        // nothing on disk.
        if (!MergeFile.isWithin(saveDirectory, serverPath)) {
            throw new IOException("Invalid server path: " + serverPath);
        }
        RandomAccessFile file = new RandomAccessFile(serverPath, "rw");
        try {
            // A missing _start_offset makes Long.parseLong throw NumberFormatException. Writing at
            // an offset past the end grows the file. Bytes after the slice are not truncated.
            file.seek(Long.parseLong(getParameter("_start_offset")));
            byte[] buffer = new byte[32768];
            int length;
            while ((length = in.read(buffer)) >= 0) {
                file.write(buffer, 0, length);
            }
        } finally {
            file.close();
        }
    }

    /**
     * 필드 값을 가져온다.
     *
     * @param name 필드 이름
     * @return 필드 값, 전송되지 않았으면 null
     */
    public String getParameter(String name) {
        return parameters.get(name);
    }
}
