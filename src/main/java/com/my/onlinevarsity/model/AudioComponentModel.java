/*
 * One Gson class serves both shapes: the list reply fills code and data, and each element of data
 * fills the audio fields. Keys a JSON object lacks keep their defaults, 0 for code and null for
 * the rest.
 */
package com.my.onlinevarsity.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/** An audio component of a book; also the reply of the audio list ({code, data}). */
public class AudioComponentModel {

    @SerializedName("code")
    private int code;

    @SerializedName("data")
    private List<AudioComponentModel> data;

    @SerializedName("audio_title")
    private String audio_title;

    @SerializedName("audio_url")
    private String audio_url;

    @SerializedName("audio_code")
    private String audio_code;

    public int getCode() {
        return code;
    }

    public List<AudioComponentModel> getData() {
        return data;
    }

    public String getAudio_title() {
        return audio_title;
    }

    public String getAudio_url() {
        return audio_url;
    }

    public String getAudio_code() {
        return audio_code;
    }
}
