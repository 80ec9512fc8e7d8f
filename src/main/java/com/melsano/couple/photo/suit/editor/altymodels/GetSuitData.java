/*
 * Read-only envelope that Gson fills from the GetSuit response: the GetSuit object plus a code and
 * a message, each null when the JSON lacks its key.
 */
package com.melsano.couple.photo.suit.editor.altymodels;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Envelope of the GetSuit call: ResponseCode "1" on success, else ResponseMsg says why.
 */
public class GetSuitData {
    @SerializedName("GetSuit")
    @Expose
    private GetSuit getSuit;
    /**
     * Text rather than a number in this mapping.
     */
    @SerializedName("ResponseCode")
    @Expose
    private String responseCode;
    @SerializedName("ResponseMsg")
    @Expose
    private String responseMsg;

    public GetSuit getGetSuit() {
        return getSuit;
    }

    public String getResponseCode() {
        return responseCode;
    }

    public String getResponseMsg() {
        return responseMsg;
    }
}
