package com.gardevio.servlet.compress;

import com.gardevio.servlet.multipartrequest.MergeFile;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * 업로드된 zip 파일의 헤더를 보정하고 압축을 해제한다.
 */
public class Compress {

    /** 압축해제된 항목 이름 목록 (압축파일 내 순서). */
    private ArrayList<String> fileNames = new ArrayList<String>();

    /**
     * 압축파일을 지정된 디렉토리에 해제한다.
     *
     * @param zipFile 압축파일
     * @param dir 압축해제할 디렉토리
     * @throws IOException 디렉토리 밖으로 나가는 항목이 있거나 파일 IO 실패시
     */
    public void unzip(File zipFile, File dir) throws IOException {
        // Entries are streamed in archive order, so nothing needs the central directory and a bad
        // entry stops extraction with the earlier entries already written.
        byte[] buffer = new byte[32768];
        ZipInputStream zipStream = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipFile)));
        try {
            ZipEntry entry;
            while ((entry = zipStream.getNextEntry()) != null) {
                File target = new File(dir, entry.getName());
                // Names like "../x" resolve outside dir. The check runs before any file or
                // directory is created, so a refused entry writes nothing.
                if (!MergeFile.isWithin(dir.getPath(), target.getPath())) {
                    throw new IOException("Invalid zip entry: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    target.mkdirs();
                } else {
                    // Parent directories are created here because an archive may list a file
                    // before its directory entry, or have no directory entry at all.
                    target.getParentFile().mkdirs();
                    OutputStream out = new FileOutputStream(target);
                    try {
                        int length;
                        // ZipInputStream.read returns -1 at the end of the current entry, so this
                        // loop copies only this entry.
                        while ((length = zipStream.read(buffer)) >= 0) {
                            out.write(buffer, 0, length);
                        }
                    } finally {
                        out.close();
                    }
                }
                // A name is added only after its entry is written. Directory entries are counted
                // too, so an index follows the archive's entry order.
                fileNames.add(entry.getName());
            }
        } finally {
            zipStream.close();
        }
    }

    /**
     * 압축해제된 항목의 이름을 가져온다.
     *
     * @param index 압축파일 내 항목 순서 (0 부터)
     * @return 항목 이름
     */
    public String getFileName(int index) {
        // Throws IndexOutOfBoundsException when index is not below the number of extracted
        // entries.
        return fileNames.get(index);
    }

    /**
     * 업로드 중 압축되어 비어있는 첫번째 local file header 에 CRC-32, 압축크기, 원본크기를 기록한다 (little endian).
     *
     * @param filePath 압축파일 경로
     * @param crc32 압축된 항목의 CRC-32
     * @param compressedSize 압축된 크기
     * @param uncompressedSize 원본 크기
     * @throws IOException 파일 IO 실패시
     */
    public void CorrectHeader(String filePath, long crc32, long compressedSize, long uncompressedSize) throws IOException {
        ByteBuffer header = ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN);
        // Each field is 4 bytes in the header, so the casts keep the low 32 bits. A CRC-32 fits
        // exactly.
        header.putInt((int) crc32).putInt((int) compressedSize).putInt((int) uncompressedSize);
        RandomAccessFile file = new RandomAccessFile(filePath, "rw");
        try {
            // In a zip local file header the signature, version, flags, method, time and date take
            // 4+2+2+2+2+2 = 14 bytes, so the CRC-32 and both sizes start here. Only the first
            // entry, at the start of the file, is corrected.
            file.seek(14);
            file.write(header.array());
        } finally {
            file.close();
        }
    }
}
