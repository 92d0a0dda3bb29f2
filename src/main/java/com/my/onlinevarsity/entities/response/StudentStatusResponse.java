/*
 * Gson model for a server reply holding two integer codes, a general result and a user status,
 * read from the JSON keys "result" and "user_status".
 */
package com.my.onlinevarsity.entities.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class StudentStatusResponse {

    @SerializedName("result")
    @Expose
    private int result;

    @SerializedName("user_status")
    @Expose
    private int userStatus;


    public int getResult() {
        return result;
    }

    public void setResult(int result) {
        this.result = result;
    }

    public int getUserStatus() {
        return userStatus;
    }

    public void setUserStatus(int userStatus) {
        this.userStatus = userStatus;
    }
}
