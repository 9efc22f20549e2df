/*
 * Tests drive GardevioTransfer the way an upload client would, by building raw multipart/form-data
 * bodies and posting them through mock servlet objects. Each test picks an `_action` and asserts
 * on the return code from `Save()` and on the XML-like response text. The helpers are called in a
 * fixed order: `post` constructs the transfer, `save` calls `Save()` then `Flush()`, and the
 * result is read back from the shared `response` field. Files are placed in and checked under a
 * fresh temporary `saveDir`, including paths built to land just outside it.
 */
package com.gardevio.servlet.transfer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * 업로드 클라이언트처럼 multipart/form-data 요청을 GardevioTransfer 에 전송하여 각 _action 을 확인한다.
 */
public class GardevioTransferTest {

    /**
     * JUnit creates a new temporary folder for each test and deletes it afterwards, so files left
     * by one test never affect another.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private String saveDir;
    /**
     * Replaced by every call to `post`, so `save` and direct reads always see the response of the
     * most recent request.
     */
    private MockHttpServletResponse response;

    @Before
    public void setUp() {
        // The path is absolute, so expected values such as `saveDir + "/a.txt"` match the paths
        // that GardevioTransfer reports.
        saveDir = folder.getRoot().getAbsolutePath();
    }

    /** fields 는 이름, 값 순서. file 이 null 이 아니면 마지막 파트로 전송한다. */
    private GardevioTransfer post(int maxPostSize, byte[] file, String... fields) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (int i = 0; i < fields.length; i += 2) {
            // Each field becomes its own part, delimited by the boundary "B" that the content type
            // declares.
            body.write(("--B\r\nContent-Disposition: form-data; name=\"" + fields[i] + "\"\r\n\r\n"
                    + fields[i + 1] + "\r\n").getBytes("UTF-8"));
        }
        // The file part must come after the fields. `MultipartRequest` looks up `_serverpath` and
        // `_start_offset` at the moment the file part arrives, and a file part seen before
        // `_serverpath` is skipped.
        if (file != null) {
            body.write("--B\r\nContent-Disposition: form-data; name=\"file\"; filename=\"blob\"\r\n\r\n".getBytes("UTF-8"));
            body.write(file);
            body.write("\r\n".getBytes("UTF-8"));
        }
        // The closing boundary ends the body. Without it the upload parser would report a
        // malformed stream.
        body.write("--B--\r\n".getBytes("UTF-8"));
        MockHttpServletRequest request = new MockHttpServletRequest("POST", "/upload.jsp");
        request.setContentType("multipart/form-data; boundary=B");
        request.setContent(body.toByteArray());
        response = new MockHttpServletResponse();
        // The constructor already parses the body. A non-multipart request, an oversized body or a
        // bad `_serverpath` therefore fails here with an `IOException`, which `refusedRequests`
        // depends on.
        return new GardevioTransfer(request, response, maxPostSize, "UTF-8", saveDir);
    }

    /**
     * Uses a 1000-byte limit, which `getServerInfoAnswersMaxPostSize` expects to see echoed back
     * in `file_max_post_size`.
     */
    private GardevioTransfer post(String... fields) throws IOException {
        return post(1000, null, fields);
    }

    /** Save() 후 응답을 반환한다. 반환코드는 응답 앞에 붙인다. */
    private String save(GardevioTransfer transfer) throws IOException {
        // `Save()` returns the code and `Flush()` writes the body. For example, "0000" joined with
        // the body gives "0000:<file_code>0000</file_code>...".
        String code = transfer.Save();
        transfer.Flush();
        return code + ":" + response.getContentAsString();
    }

    /**
     * Base fields for a 10-byte plain file. Tests append overrides with `with` instead of editing
     * this array.
     */
    private static final String[] GET_FILE_INFO = {"_action", "getFileInfo", "_orig_filename", "a.txt",
            "_filesize", "10", "_compressed", "0", "_product", "AP"};

    private static final String[] ATTACH_FILE_COMPLETED = {"_action", "attachFileCompleted", "_compressed", "0",
            "_check_integrity", "0", "_compress_crc32", "0", "_compressed_size", "0", "_uncompressed_size", "0",
            "_merging", "0"};

    /** 같은 이름의 필드는 뒤의 값이 쓰인다. */
    private static String[] with(String[] fields, String... extra) {
        // Appending is enough to override a field. `MultipartRequest` stores fields in a
        // `HashMap`, so when a name repeats, `put` keeps the last value.
        String[] all = Arrays.copyOf(fields, fields.length + extra.length);
        System.arraycopy(extra, 0, all, fields.length, extra.length);
        return all;
    }

    private static String crc32(byte[] data) {
        CRC32 crc = new CRC32();
        crc.update(data);
        // The unsigned CRC-32 value is sent as a decimal string, the form the `_crc32` and
        // `_integrity_crc32` fields carry.
        return Long.toString(crc.getValue());
    }

    private File file(String name, String content) throws IOException {
        File file = new File(saveDir, name);
        Files.write(file.toPath(), content.getBytes("UTF-8"));
        return file;
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }

    @Test
    public void getServerInfoAnswersMaxPostSize() throws IOException {
        String answer = save(post("_action", "getServerInfo"));
        assertTrue(answer, answer.startsWith("0000:<file_code>0000</file_code>"));
        assertTrue(answer, answer.contains("<file_max_post_size>1000</file_max_post_size>"));
    }

    @Test
    public void getFileInfoChoosesTheSaveName() throws IOException {
        // With no existing file, the original name is used directly inside `saveDir`.
        assertTrue(save(post(GET_FILE_INFO)).contains("<file_savepath>" + saveDir + "/a.txt</file_savepath>"));
        file("a.txt", "old");
        // Once a.txt exists, a counter is inserted before the extension instead of overwriting it.
        assertTrue(save(post(GET_FILE_INFO)).contains("<file_savefilename>a(1).txt</file_savefilename>"));

        GardevioTransfer transfer = post(GET_FILE_INFO);
        transfer.SetOverwrite(true);
        assertTrue(save(transfer).contains("<file_savefilename>a.txt</file_savefilename>"));
        // In overwrite mode the original name is kept and the existing file is removed.
        assertFalse(new File(saveDir, "a.txt").exists());

        transfer = post(GET_FILE_INFO);
        // `Save(name)` replaces the chosen name with the one given.
        transfer.Save("custom.txt");
        transfer.Flush();
        assertTrue(response.getContentAsString().contains("<file_savefilename>custom.txt</file_savefilename>"));
    }

    @Test
    public void getFileInfoResumesAtTheFileLength() throws IOException {
        file("part.txt", "hello");
        String answer = save(post(with(GET_FILE_INFO, "_newname", "part.txt")));
        // An existing 5-byte file gives offset 5 and no fresh upload, so the client resumes after
        // the bytes already stored.
        assertTrue(answer, answer.contains("<file_offset>5</file_offset>"));
        assertTrue(answer, answer.contains("<file_neednewupload>0</file_neednewupload>"));
    }

    @Test
    public void getFileInfoNamesImagesAndCompressedFiles() throws IOException {
        String answer = save(post(with(GET_FILE_INFO, "_orig_filename", "photo_s.jpg", "_product", "PU",
                "_pu_imagemode", "1")));
        assertTrue(answer, answer.contains("<file_savefilename>photo.jpg</file_savefilename>"));
        // For this image case a file of the announced `_filesize` (10 bytes) is created up front,
        // under the name with "_s" dropped.
        assertEquals(10, new File(saveDir, "photo.jpg").length());

        answer = save(post(with(GET_FILE_INFO, "_orig_filename", "x.txt.zip", "_compressed", "1")));
        assertTrue(answer, answer.contains("<file_savefilename>x.txt.zip</file_savefilename>"));
    }

    @Test
    public void getFileInfoRefusesSubdirOutsideSaveDir() throws IOException {
        // A `_subdir` that climbs out of `saveDir` is answered with code 1001 instead of a path.
        assertTrue(save(post(with(GET_FILE_INFO, "_subdir", "../.."))).startsWith("1001:"));
    }

    private String attachFile(String start, String end, String crc32, String md5, byte[] slice) throws IOException {
        // Offsets are inclusive: start 0 and end 4 describe the 5-byte slice "hello".
        return save(post(1000, slice, "_action", "attachFile", "_serverpath", saveDir + "/a.txt",
                "_filesize", "10", "_start_offset", start, "_end_offset", end, "_crc32", crc32, "_md5", md5));
    }

    @Test
    public void attachFileWritesSlicesAndChecksThem() throws IOException {
        byte[] hello = "hello".getBytes("UTF-8");
        byte[] world = "world".getBytes("UTF-8");
        // The first slice is checked by CRC only, with the MD5 field empty.
        assertTrue(attachFile("0", "4", crc32(hello), "", hello).startsWith("0000:<file_code>0000"));
        // The second slice is checked by MD5 only, with the CRC field empty. Together the two
        // slices fill offsets 0 to 9 of the 10-byte file.
        assertTrue(attachFile("5", "9", "", "7d793037a0760186574b0282f2f435e7", world).startsWith("0000:"));
        assertEquals("helloworld", read(new File(saveDir, "a.txt")));

        // A CRC that does not match the slice gives code 0003 with an empty body after the code.
        assertEquals("0003:<file_code>0003</file_code>\n\n", attachFile("5", "9", "1", "", world));
        assertTrue(attachFile("5", "9", "", "00000000000000000000000000000000", world).startsWith("0003:"));

        // This path begins with the characters of `saveDir` but lies beside it, so the test covers
        // a string-prefix match that is still outside the folder.
        File outside = new File(saveDir + "-outside.txt");
        outside.deleteOnExit();
        Files.write(outside.toPath(), hello);
        // No file part is sent here, so `MultipartRequest` never writes the slice, and the 0003
        // comes from GardevioTransfer's own check.
        assertTrue(save(post("_action", "attachFile", "_serverpath", outside.getPath(), "_filesize", "5",
                "_start_offset", "0", "_end_offset", "4", "_crc32", crc32(hello), "_md5", "")).startsWith("0003:"));
    }

    @Test
    public void attachFileCompletedChecksTheWholeFile() throws IOException {
        File file = file("a.txt", "helloworld");
        GardevioTransfer transfer = post(with(ATTACH_FILE_COMPLETED, "_filepath", file.getPath(),
                "_check_integrity", "1", "_integrity_crc32", crc32("helloworld".getBytes("UTF-8")), "_integrity_md5", ""));
        assertTrue(save(transfer).startsWith("0000:<file_code>0000"));
        // A matching whole-file CRC marks the upload as done.
        assertTrue(transfer.IsUploadDone());

        String[] check = with(ATTACH_FILE_COMPLETED, "_filepath", file.getPath(), "_check_integrity", "1");
        assertTrue(save(post(with(check, "_integrity_crc32", "", "_integrity_md5", "fc5e038d38a57032085441e7fe7010b0")))
                .startsWith("0000:"));
        // A wrong integrity CRC gives 0003, and the next assert shows the uploaded file is
        // deleted.
        assertTrue(save(post(with(check, "_integrity_crc32", "1", "_integrity_md5", ""))).startsWith("0003:<file_code>0003"));
        assertFalse(file.exists());

        // The parent of the temporary root is outside `saveDir`, so completing a file there is
        // refused.
        String outside = folder.getRoot().getParent() + "/other.txt";
        assertTrue(save(post(with(ATTACH_FILE_COMPLETED, "_filepath", outside))).startsWith("0003:"));
    }

    /** 업로드 중 압축된 것처럼 헤더에 CRC, 크기가 비어있고 data descriptor 플래그도 없는 zip 을 만든다. */
    private String compressedUpload(String zipName, String entryName, byte[] content) throws IOException {
        ByteArrayOutputStream zipBytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(zipBytes);
        ZipEntry entry = new ZipEntry(entryName);
        zip.putNextEntry(entry);
        zip.write(content);
        zip.close();
        byte[] data = zipBytes.toByteArray();
        // Bit 3 of the general-purpose flag at offset 6 says that CRC and sizes follow in a data
        // descriptor. `ZipOutputStream` sets it and leaves the header fields zero. Clearing it
        // leaves a header that claims zero CRC and sizes, so extraction only works after
        // `Compress.CorrectHeader` writes the real values at offset 14.
        data[6] &= ~8;
        File zipFile = new File(saveDir, zipName);
        Files.write(zipFile.toPath(), data);
        // After `close()` the entry holds its real CRC and compressed size, which are sent as the
        // values the header lacks.
        return save(post(with(ATTACH_FILE_COMPLETED, "_filepath", zipFile.getPath(), "_compressed", "1",
                "_compress_crc32", Long.toString(entry.getCrc()),
                "_compressed_size", Long.toString(entry.getCompressedSize()),
                "_uncompressed_size", Long.toString(content.length))));
    }

    @Test
    public void attachFileCompletedCorrectsHeaderAndExtracts() throws IOException {
        byte[] content = "compressed content".getBytes("UTF-8");
        String answer = compressedUpload("x.txt.zip", "entry.txt", content);
        assertTrue(answer, answer.startsWith("0000:"));
        // The extracted file is named after the archive without ".zip", not after the entry name
        // "entry.txt".
        assertArrayEquals(content, Files.readAllBytes(new File(saveDir, "x.txt").toPath()));
    }

    @Test
    public void attachFileCompletedRefusesEntryOutsideFolder() throws IOException {
        File outside = new File(saveDir + "-evil.txt");
        // Prefixing the entry name with "../../" makes it resolve outside `saveDir`, so
        // `Compress.unzip` throws. The later asserts show that nothing is written outside and that
        // the archive itself is removed.
        String answer = compressedUpload("y.txt.zip", "../../" + outside.getName(), "evil".getBytes("UTF-8"));
        assertTrue(answer, answer.startsWith("0003:"));
        assertFalse(outside.exists());
        assertFalse(new File(saveDir, "y.txt.zip").exists());
    }

    @Test
    public void attachFileCompletedUnmergesFiles() throws IOException {
        File merged = new File(saveDir, "merged.bin");
        // MergeFile 의 형식: 헤더 크기, 파일 수, {이름 길이, 이름, 크기, 폴더 길이, 폴더}, 파일 데이터
        ByteBuffer data = ByteBuffer.allocate(74).order(ByteOrder.LITTLE_ENDIAN).putLong(66).putInt(2);
        data.putInt(7).put("one.txt".getBytes("UTF-8")).putLong(3).putInt(0);
        data.putInt(7).put("two.txt".getBytes("UTF-8")).putLong(5).putInt(8).put("sub/deep".getBytes("UTF-8"));
        // The data is split by the record sizes: the first 3 bytes go to "one.txt" and the next 5
        // go to "two.txt".
        data.put("onetwo!!".getBytes("UTF-8"));
        Files.write(merged.toPath(), data.array());

        String answer = save(post(with(ATTACH_FILE_COMPLETED, "_merging", "1", "_serverpath", merged.getPath())));
        assertTrue(answer, answer.startsWith("0000:"));
        assertEquals("one", read(new File(saveDir, "one.txt")));
        // A non-empty folder field places the file in that subfolder of `saveDir`, which is
        // created as needed.
        assertEquals("two!!", read(new File(saveDir, "sub/deep/two.txt")));
        assertFalse(merged.exists());
    }

    @Test
    public void otherActionsAnswerDone() throws IOException {
        assertEquals("0000:<file_code>0000</file_code>\n\n", save(post("_action", "cancel")));
        assertEquals("0000:<file_code>0000</file_code>\n\n", save(post("_action", "error", "_error_code", "9")));
        // The 500-byte body stays under the 1000-byte limit. Only its arrival matters, and nothing
        // is stored.
        assertEquals("0000:<file_code>0000</file_code>\n\n", save(post(1000, new byte[500], "_action", "speedCheck")));
        assertEquals("0000:<file_code>0000</file_code>\n\n", save(post("_action", "getFileCompleted")));
        assertTrue(save(post("_action", "getFileSliceCompleted", "_componentname", "up1"))
                .contains("<file_componentname>up1</file_componentname>"));
    }

    @Test
    public void customErrorAndValueAreWritten() throws IOException {
        GardevioTransfer transfer = post("_action", "getFileInfo");
        // The custom code replaces the file code, and message, detail and confirm flag are each
        // written as their own element.
        transfer.ShowCustomError("2001", "refused", "too big", false);
        transfer.SetCustomValue("v1");
        transfer.Flush();
        String answer = response.getContentAsString();
        assertTrue(answer, answer.contains("<file_code>2001</file_code>\n<file_custommsg>refused</file_custommsg>\n"
                + "<file_customdetail>too big</file_customdetail>\n<file_confirm>false</file_confirm>\n"
                + "<file_customerrorcode>2001</file_customerrorcode>"));
        assertTrue(answer, answer.contains("<file_customvalue>v1</file_customvalue>"));
    }

    @Test
    public void refusedRequests() throws IOException {
        try {
            // The body exceeds the 100-byte size limit, so the upload parser fails and
            // `MultipartRequest` rethrows the failure as an `IOException`.
            post(100, new byte[200], "_action", "speedCheck");
            fail("over maxPostSize");
        } catch (IOException expected) {
        }
        File outside = new File(saveDir + "-outside");
        try {
            // `saveSlice` checks the path before opening it, so the refusal happens without
            // creating the outside file, as the next assert confirms.
            post(1000, new byte[5], "_action", "attachFile", "_serverpath", saveDir + "/../" + outside.getName(),
                    "_start_offset", "0");
            fail("_serverpath outside saveDir");
        } catch (IOException expected) {
        }
        assertFalse(outside.exists());
        MockHttpServletRequest request = new MockHttpServletRequest("POST", "/upload.jsp");
        // A non-multipart content type makes the upload parser reject the request, and the
        // rejection surfaces as an `IOException`.
        request.setContentType("application/x-www-form-urlencoded");
        try {
            new GardevioTransfer(request, new MockHttpServletResponse(), 1000, "UTF-8", saveDir);
            fail("not multipart");
        } catch (IOException expected) {
        }
    }
}
