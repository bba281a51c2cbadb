package com.samsung.plus.mobile;

/**
 * A widget request's outcome: the HTTP code, and the body when the code was 200.
 */
public class ResponseData {

    private int responseCode;
    private String jsonString;

    public int getResponseCode() {
        return responseCode;
    }

    public void setResponseCode(int responseCode) {
        this.responseCode = responseCode;
    }

    public String getJsonString() {
        return jsonString;
    }

    public void setJsonString(String jsonString) {
        this.jsonString = jsonString;
    }
}
