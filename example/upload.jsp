<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true"
    import="java.io.File, com.gardevio.servlet.transfer.GardevioTransfer" %>
<%
    // 업로드 파일 저장 디렉토리 (절대 경로)
    String saveDir = new File("target/upload").getAbsolutePath();
    int maxPostSize = 10 * 1024 * 1024;

    GardevioTransfer transfer = new GardevioTransfer(request, response, maxPostSize, "UTF-8", saveDir);
    transfer.Save();
    transfer.Flush();
%>
