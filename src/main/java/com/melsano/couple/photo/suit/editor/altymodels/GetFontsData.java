package com.melsano.couple.photo.suit.editor.altymodels;

import f.d.d.x.a;
import f.d.d.x.c;

import java.util.List;

/**
 * The font list starts null. ResponseCode is held as a String, so compare it as text, not as a
 * number.
 */
public class GetFontsData {

    @c("GetFonts")
    @a
    private List<String> getFonts = null;
    @c("ResponseCode")
    @a
    private String responseCode;
    @c("ResponseMsg")
    @a
    private String responseMsg;
    @c("Result")
    @a
    private String result;
    @c("TimeZone")
    @a
    private String timeZone;

    public List<String> getGetFonts() {
        return getFonts;
    }

    public void setGetFonts(List<String> getFonts) {
        this.getFonts = getFonts;
    }

    public String getResponseCode() {
        return responseCode;
    }

    public void setResponseCode(String responseCode) {
        this.responseCode = responseCode;
    }

    public String getResponseMsg() {
        return responseMsg;
    }

    public void setResponseMsg(String responseMsg) {
        this.responseMsg = responseMsg;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public String getTimeZone() {
        return timeZone;
    }

    public void setTimeZone(String timeZone) {
        this.timeZone = timeZone;
    }

}
