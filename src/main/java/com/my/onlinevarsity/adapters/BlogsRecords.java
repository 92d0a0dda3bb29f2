/*
 * Holds one blog entry's fields as public strings, which BlogsListAdapter displays and forwards to
 * ViewBlog when the entry is tapped.
 */
package com.my.onlinevarsity.adapters;

public class BlogsRecords {

    public String nid,tid,blog_id, blog_title,timestamp,brand,category,status,blog_body,blog_thumbnail,btimestamp,blog_comments,pdf_path;

    /**
     * All thirteen parameters are Strings, so arguments passed out of this exact order still
     * compile but land in the wrong fields.
     */
    public BlogsRecords(String blog_id, String nid, String tid, String blog_title,String blog_body, String blog_thumbnail,String btimestamp,String blog_comments, String timestamp, String brand, String category, String pdf_path,String status) {
        this.blog_id = blog_id;
        this.nid = nid;
        this.tid = tid;
        this.blog_title = blog_title;
        this.blog_body = blog_body;
        this.blog_thumbnail = blog_thumbnail;
        this.btimestamp = btimestamp;
        this.blog_comments = blog_comments;
        this.timestamp = timestamp;
        this.brand = brand;
        this.category = category;
        this.status = status;
        this.pdf_path = pdf_path;
    }

}
