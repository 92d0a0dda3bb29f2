/*
 * Uses the same two-level shape as the other list replies: code and data describe the reply, while
 * each element of data carries video_title, video_image and video_url. Implementing Serializable
 * lets a single video be put into an Intent or Bundle.
 */
package com.my.onlinevarsity.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

/** An expert video of a book; also the reply of the video list ({code, data}). */
public class EEPVideoModel implements Serializable {

    @SerializedName("code")
    private int code;

    @SerializedName("data")
    private List<EEPVideoModel> data;

    @SerializedName("video_title")
    private String video_title;

    @SerializedName("video_image")
    private String video_image;

    @SerializedName("video_url")
    private String video_url;

    public int getCode() {
        return code;
    }

    public List<EEPVideoModel> getData() {
        return data;
    }

    public String getVideo_title() {
        return video_title;
    }

    public String getVideo_image() {
        return video_image;
    }

    public String getVideo_url() {
        return video_url;
    }
}
