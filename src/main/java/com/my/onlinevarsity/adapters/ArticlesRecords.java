/*
 * Holds one article as twelve public strings, assigned one to one from the constructor's
 * parameters in the same order as the fields.
 */
package com.my.onlinevarsity.adapters;

/** An article of the list, in the order of DBAdapter.insert7. */
public class ArticlesRecords {

    public String article_id, nid, tid, article_title, article_body, article_thumbnail, atimestamp, timestamp, brand,
            category, pdf_path, status;

    /**
     * Every parameter is a String taken by position, so swapping two at a call site still
     * compiles. atimestamp and timestamp are separate fields, and the list row shows timestamp.
     */
    public ArticlesRecords(String article_id, String nid, String tid, String article_title, String article_body,
                           String article_thumbnail, String atimestamp, String timestamp, String brand, String category,
                           String pdf_path, String status) {
        this.article_id = article_id;
        this.nid = nid;
        this.tid = tid;
        this.article_title = article_title;
        this.article_body = article_body;
        this.article_thumbnail = article_thumbnail;
        this.atimestamp = atimestamp;
        this.timestamp = timestamp;
        this.brand = brand;
        this.category = category;
        this.pdf_path = pdf_path;
        this.status = status;
    }
}
