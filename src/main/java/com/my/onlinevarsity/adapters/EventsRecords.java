package com.my.onlinevarsity.adapters;

/** An event of the list: title holds its date, details its title, fdate and tdate its start and end times. */
public class EventsRecords {

    public String title, details, img_path, fdate, tdate, timestamp, brand, status;

    public EventsRecords(String title, String details, String img_path, String fdate, String tdate, String timestamp,
                         String brand, String status) {
        this.title = title;
        this.details = details;
        this.img_path = img_path;
        this.fdate = fdate;
        this.tdate = tdate;
        this.timestamp = timestamp;
        this.brand = brand;
        this.status = status;
    }
}
