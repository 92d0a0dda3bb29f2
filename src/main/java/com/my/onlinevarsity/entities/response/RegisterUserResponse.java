/*
 * Maps the registration reply: Gson fills result, message, username and password from the JSON
 * keys of the same names, and the getters only read them back. An absent result stays 0.
 */
package com.my.onlinevarsity.entities.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class RegisterUserResponse {

    @SerializedName("result")
    @Expose
    private int result;

    @SerializedName("message")
    @Expose
    private String message;

    @SerializedName("username")
    @Expose
    private String username;

    @SerializedName("password")
    @Expose
    private String password;

    public int getResult() {
        return result;
    }

    public String getMessage() {
        return message;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }
}
