/*
 * Holds a server reply made of a numeric code, encrypted data, a Base64 IV text and an error
 * message. All four are filled through setters, and the predicates check the code and the data.
 */
package at.lanrotia.mobsig.library.dataClasses;

public class EncryptedServerResponse {

    /**
     * Starts at -1, so before setCode is called, isSuccess is false and hasFailure is true.
     */
    private Integer code = -1;
    private String encData = null;
    private String ivB64 = null;
    private String errorMsg = null;

    public EncryptedServerResponse() {
    }

    public boolean isErrorWithMsg() {
        // intValue throws NullPointerException if setCode(null) was called, unlike isCode.
        return 107 == code.intValue();
    }

    public boolean isSuccess() {
        return 0 == code.intValue();
    }

    public boolean hasFailure() {
        return 0 != code.intValue();
    }

    /**
     * Null and zero-length data both count as empty.
     */
    public boolean isEmpty() {
        return (null == encData || 0 >= encData.length());
    }

    public Integer getCode() {
        return code;
    }

    public String getEncData() {
        return encData;
    }

    public String getErrorMessage() {
        return errorMsg;
    }

    public String getIvB64() {
        return ivB64;
    }

    public boolean isCode(Integer givenCode) {
        // Compares with equals, so null matches only a null code, and two Integer objects with the
        // same value match.
        return givenCode == null ? code == null : givenCode.equals(code);
    }

    public void setCode(Integer code) {
        this.code = code;
    }

    public void setEncData(String encData) {
        this.encData = encData;
    }

    public void setErrorMessage(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    public void setIvB64(String ivB64) {
        this.ivB64 = ivB64;
    }
}
