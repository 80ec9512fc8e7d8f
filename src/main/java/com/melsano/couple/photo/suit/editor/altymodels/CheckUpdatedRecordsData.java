/*
 * Gson fills these fields from the keys given in @SerializedName, and a key missing from the
 * response leaves its field null. @Expose matters only when the Gson instance excludes fields
 * without it.
 */
package com.melsano.couple.photo.suit.editor.altymodels;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Envelope of the CheckUpdatedRecords call: ResponseCode "1" on success, else ResponseMsg says why.
 */
public class CheckUpdatedRecordsData {
    @SerializedName("CheckUpdatedRecords")
    @Expose
    private CheckUpdatedRecords checkUpdatedRecords;
    /**
     * Kept as a String, so the success check compares text with "1".
     */
    @SerializedName("ResponseCode")
    @Expose
    private String responseCode;
    @SerializedName("ResponseMsg")
    @Expose
    private String responseMsg;

    public CheckUpdatedRecords getCheckUpdatedRecords() {
        return checkUpdatedRecords;
    }

    public String getResponseCode() {
        return responseCode;
    }

    public String getResponseMsg() {
        return responseMsg;
    }
}
