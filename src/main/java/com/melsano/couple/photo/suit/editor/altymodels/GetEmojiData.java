package com.melsano.couple.photo.suit.editor.altymodels;

import f.d.d.x.a;
import f.d.d.x.c;

import java.util.List;

/**
 * The emoji list starts null. ResponseCode is held as a String, so compare it as text, not as a
 * number.
 */
public class GetEmojiData {

    @c("GetEmoji")
    @a
    private List<String> getEmoji = null;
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

    public List<String> getGetEmoji() {
        return getEmoji;
    }

    public void setGetEmoji(List<String> getEmoji) {
        this.getEmoji = getEmoji;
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
