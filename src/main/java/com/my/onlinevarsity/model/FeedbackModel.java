/*
 * Gson maps each question object into this class, and the feedback adapter writes typed answers
 * into it through setAnswer. The same class also reads the question list through data and a
 * submission reply through code and message.
 */
package com.my.onlinevarsity.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * A feedback question and its answer; also the question list ({data}) and the server's reply
 * ({code, message}).
 */
public class FeedbackModel {

    @SerializedName("id")
    private String id;

    @SerializedName("question")
    private String question;

    @SerializedName("answer")
    private String answer;

    @SerializedName("data")
    private List<FeedbackModel> data;

    @SerializedName("code")
    private Integer code;

    @SerializedName("message")
    private String message;

    public void setId(String id) {
        this.id = id;
    }

    public String getQuestion() {
        return question;
    }

    public void setQuestion(String question) {
        this.question = question;
    }

    public String getAnswer() {
        return answer;
    }

    public void setAnswer(String answer) {
        this.answer = answer;
    }

    public List<FeedbackModel> getData() {
        return data;
    }

    public int getCode() {
        // code is an Integer, so a reply without it yields 0 here instead of failing on unboxing
        // null.
        return code == null ? 0 : code;
    }

    public String getMessage() {
        return message;
    }
}
