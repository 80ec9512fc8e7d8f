/*
 * Gson model for an emoji list response: the "GetEmoji" string list plus four status strings.
 * Fields are filled by name during parsing, and a missing key leaves its field null, including the
 * list, so callers must null-check it.
 */
package com.melsano.couple.photo.suit.editor.altymodels;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class GetEmojiData {

    @SerializedName("GetEmoji")
    @Expose
    private List<String> getEmoji = null;
    /**
     * Kept as a String, so status checks must compare text (for example "1".equals(...)) rather
     * than numbers.
     */
    @SerializedName("ResponseCode")
    @Expose
    private String responseCode;
    @SerializedName("ResponseMsg")
    @Expose
    private String responseMsg;
    @SerializedName("Result")
    @Expose
    private String result;
    @SerializedName("TimeZone")
    @Expose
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
