/*
 * Gson maps the GetBackGround payload and the two response fields onto this envelope by their
 * serialized names. There are no setters, so only deserialisation fills them, and an absent key
 * stays null.
 */
package com.melsano.couple.photo.suit.editor.altymodels;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Envelope of the GetBackGround call: ResponseCode "1" on success, else ResponseMsg says why.
 */
public class GetBackGroundData {
    @SerializedName("GetBackGround")
    @Expose
    private GetBackGround getBackGround;
    @SerializedName("ResponseCode")
    @Expose
    private String responseCode;
    @SerializedName("ResponseMsg")
    @Expose
    private String responseMsg;

    public GetBackGround getGetBackGround() {
        return getBackGround;
    }

    public String getResponseCode() {
        return responseCode;
    }

    public String getResponseMsg() {
        return responseMsg;
    }
}
