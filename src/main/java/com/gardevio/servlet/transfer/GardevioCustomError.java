package com.gardevio.servlet.transfer;

/**
 * 사용자 정의 error 메시지를 설정하는 클래스.
 */
public class GardevioCustomError {
    // 에러코드.
    private String _code;
    // 메시지.
    private String _message;
    // 자세한 에러 설명.
    private String _detail;
    // 확인(confirm) 여부.
    private boolean _confirm;

    /**
     * 기본 에러메시지를 구성하는 생성자.
     */
    public GardevioCustomError() {
        _code = "1001";
        _message = "커스텀 에러입니다.";
        _detail = "커스텀 에러 상세 정보입니다.";
        // The defaults set confirm to true, the same as the three-argument set().
        _confirm = true;
    }

    /**
     * 에러 메시지를 구성하는 생성자.
     * 
     * @param code 에러 코드
     * @param message 에러 메시지
     * @param detail 자세한 설명
     * @param confirm 확인(confirm) 여부
     */
    public GardevioCustomError(String code, String message, String detail,
            boolean confirm) {
        // Values are stored as given. getOutput later concatenates them into XML without escaping,
        // so '<' or '&' appear verbatim.
        _code = code;
        _message = message;
        _detail = detail;
        _confirm = confirm;
    }

    /**
     * 에러 코드를 가져온다.
     * @return 에러코드
     */
    public String getCode() {
        return _code;
    }

    /**
     * 에러 메시지를 가져온다.
     * @return 에러 메시지
     */
    public String getMessage() {
        return _message;
    }
    
    /**
     * 자세한 에러 설명을 가져온다.
     * @return 자세한 설명
     */
    public String getDetail() {
        return _detail;
    }

    /**
     * 확인(confirm) 여부를 가져온다.
     * @return 확인 여부
     */
    public boolean getConfirm() {
        return _confirm;
    }

    /**
     * private 변수에 매개변수를 저장한다. 
     * 확인(confirm) 여부는 true. 
     * 
     * @param code 에러 코드
     * @param message 에러 메시지
     * @param detail 자세한 설명
     */
    public void set(String code, String message, String detail) {
        // This overload always resets confirm to true, even if it was previously false.
        _code = code;
        _message = message;
        _detail = detail;
        _confirm = true;
    }

    /**
     * private 변수에 매개변수를 저장한다.
     * 
     * @param code 에러 코드
     * @param message 에러 메시지
     * @param detail 자세한 설명
     * @param confirm 확인(confirm) 여부
     */
    public void set(String code, String message, String detail, boolean confirm) {
        // Every field is overwritten. The confirm value renders in getOutput as "true" or "false".
        _code = code;
        _message = message;
        _detail = detail;
        _confirm = confirm;
    }

    /**
     * 에러 내용을 XML 형식으로 가져온다.
     * @return XML 형식
     */
    public String getOutput() {
        /*
        형식: <file_code>code</file_code><file_custommsg>msg</file_custommsg>
        <file_customdetail>detail</file_customdetail><file_confirm>confirm</file_confirm>
        */
        return "<file_code>" + _code + "</file_code>\n"
        				+ "<file_custommsg>" + _message + "</file_custommsg>\n"
        				+ "<file_customdetail>" + _detail + "</file_customdetail>\n"
        				+ "<file_confirm>" + _confirm + "</file_confirm>\n";
    }
}
