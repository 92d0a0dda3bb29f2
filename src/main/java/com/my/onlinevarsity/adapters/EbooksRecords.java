package com.my.onlinevarsity.adapters;

import java.io.Serializable;

/** An e-book of the list; passed to the book screens as the extra "BookObject". */
public class EbooksRecords implements Serializable {

    public String title, nId, url_path, img_path, timestamp, brand, status;

    public EbooksRecords(String title, String nId, String url_path, String img_path, String timestamp, String brand, String status) {
        this.title = title;
        this.nId = nId;
        this.url_path = url_path;
        this.img_path = img_path;
        this.timestamp = timestamp;
        this.brand = brand;
        this.status = status;
    }
}
