package com.my.onlinevarsity.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/** A component of a book (title and details); also the reply of the book details ({code, data}). */
public class BookDetailsModel {

    @SerializedName("code")
    private int code;

    @SerializedName("data")
    private List<BookDetailsModel> data;

    @SerializedName("title")
    private String title;

    @SerializedName("details")
    private String details;

    public int getCode() {
        return code;
    }

    public List<BookDetailsModel> getData() {
        return data;
    }

    public String getTitle() {
        return title;
    }

    public String getDetails() {
        return details;
    }
}
