package com.my.onlinevarsity;

import android.graphics.drawable.Drawable;

/** An installed application: its icon, name and package. */
public class ApplicationListModel {

    private Drawable appIcon;
    private String appName;
    private String packageName;

    public void setAppIcon(Drawable appIcon) {
        this.appIcon = appIcon;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getAppName() {
        return appName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }
}
