package com.my.onlinevarsity.adapters;

/** A note of the list, in the order of DBAdapter.insert5. */
public class NotesRecords {

    public String nid, vid, changed, title, body, status;

    public NotesRecords(String nid, String vid, String changed, String title, String body, String status) {
        this.nid = nid;
        this.vid = vid;
        this.changed = changed;
        this.title = title;
        this.body = body;
        this.status = status;
    }
}
