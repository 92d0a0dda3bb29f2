package com.my.onlinevarsity.sidemenu;

/** A row of the drawer: its title, its icon and whether it is the screen shown. */
public class RowItem {

    public String title;
    public int iconResId;
    private boolean mIsSelected;

    public RowItem(String title, int iconResId) {
        this.title = title;
        this.iconResId = iconResId;
    }

    public boolean ismIsSelected() {
        return mIsSelected;
    }

    public void setmIsSelected(boolean mIsSelected) {
        this.mIsSelected = mIsSelected;
    }
}
