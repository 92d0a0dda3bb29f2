package com.my.onlinevarsity.model;

import com.google.gson.annotations.SerializedName;

/** The server's reply to a submission: {code, message}. */
public class ResponseModel {

    @SerializedName("code")
    private String code;

    @SerializedName("message")
    private String message;

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
