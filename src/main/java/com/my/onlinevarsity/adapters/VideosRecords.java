/*
 * Holds one video entry as public, mutable string fields that the constructor fills in positional
 * order; the adapter reads title, URL, thumbnail, otp and playbackinfo from it. The fields mirror
 * the videos table columns, where timestamp is an integer column but is kept here as a string.
 */
package com.my.onlinevarsity.adapters;

public class VideosRecords {

    public String video_id;
    public String nid;
    public String tid;
    public String video_title;
    public String video_url;
    public String video_thumbnail;
    public String timestamp;
    public String brand;
    public String category;
    public String status;
    public String otp;
    public String playbackinfo;

    public VideosRecords(String video_id, String nid, String tid, String video_title,
                         String video_url, String video_thumbnail, String timestamp, String brand,
                         String category,String status, String otp, String playbackinfo) {
        this.video_id = video_id;
        this.nid = nid;
        this.tid = tid;
        this.video_title = video_title;
        this.video_url = video_url;
        this.video_thumbnail = video_thumbnail;
        this.timestamp = timestamp;
        this.brand = brand;
        this.category = category;
        this.status = status;
        this.otp = otp;
        this.playbackinfo = playbackinfo;
    }

}
