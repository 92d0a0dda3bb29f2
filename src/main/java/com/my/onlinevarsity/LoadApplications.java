/*
 * Checks off the UI thread whether the package named by adobPackage is installed and hands the
 * answer to a LoadApplicationsListener on the UI thread. doInBackground asks PackageManager
 * directly for the package; onPostExecute then calls onListApplication with null followed by
 * isAdobeDigitalEditions with the result, unless the task was cancelled or no listener was given.
 * The class also holds helpers that build a list of launcher apps or scan those apps for the same
 * package, and a comparator that orders such a list by name.
 */
package com.my.onlinevarsity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;

import com.my.onlinevarsity.Utility.AppLog;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class LoadApplications extends AsyncTask<Void, Void, Boolean> {
    private static final String TAG = "LoadApplications";
    public static final String adobPackage = "com.adobe.digitaleditions";
    private Context mContext;
    private LoadApplicationsListener mLoadApplicationsListener;

    public LoadApplications(Context mContext, LoadApplicationsListener mLoadApplicationsListener) {
        this.mContext = mContext;
        this.mLoadApplicationsListener = mLoadApplicationsListener;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        AppLog.d(TAG, "onPreExecute() called");


    }

    @Override
    protected Boolean doInBackground(Void... params) {
        AppLog.d(TAG, "doInBackground() called with: params = [" + params + "]");
        return isAdobAppInstalled(adobPackage);
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);

        AppLog.d(TAG, "onPostExecute() called with: ");

        AppLog.d(TAG, "isCancelled: " + isCancelled());

        // A cancelled task reports nothing, so the listener gets no callback at all in that case.
        if (!isCancelled()) {
            if (mLoadApplicationsListener != null) {
                // The app list passed here is always null; only the boolean callback carries a
                // result.
                mLoadApplicationsListener.onListApplication(null);
                mLoadApplicationsListener.isAdobeDigitalEditions(result);
            }
        } else {
            AppLog.d(TAG, "AsyncTask is cancelled");
        }

    }


    private boolean isAdobAppInstalled(String packageName) {
        AppLog.d(TAG, "isAdobAppInstalled() called with: packageName = [" + packageName + "]");
        PackageManager packageManager = mContext.getPackageManager();
        try {
            // Absence shows up only as NameNotFoundException; the returned info, and so the
            // GET_ACTIVITIES detail it would carry, is discarded.
            packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            AppLog.d(TAG, "return true Adob installed");
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            AppLog.d(TAG, "Adob not installed return false");
            return false;
        }
    }

    private ArrayList<ApplicationListModel> getInstalledApps() {
        AppLog.d(TAG, "getInstalledApps() called ");
        ArrayList<ApplicationListModel> applicationList = new ArrayList<ApplicationListModel>();
        // ACTION_MAIN with CATEGORY_LAUNCHER matches activities shown in the launcher, so apps
        // without such an activity are left out.
        Intent i = new Intent(Intent.ACTION_MAIN, null);
        i.addCategory(Intent.CATEGORY_LAUNCHER);
        try {
            List<ResolveInfo> pkgAppsList = new ArrayList<ResolveInfo>();
            // With a null context the query is skipped and an empty list is returned.
            if (mContext != null) {
                pkgAppsList = mContext.getPackageManager().queryIntentActivities(i, 0);
                AppLog.d(TAG, "=pkgAppsList.size() :" + pkgAppsList.size());
            }

            for (ResolveInfo ri : pkgAppsList) {
                if (mContext != null) {
                    ApplicationListModel mApp = new ApplicationListModel();
                    mApp.setAppIcon(ri.loadIcon(mContext.getPackageManager()));
                    mApp.setAppName(ri.loadLabel(mContext.getPackageManager()).toString());
                    mApp.setPackageName(ri.activityInfo.packageName);
                    applicationList.add(mApp);
                } else {
                    AppLog.d(TAG, "getActivity is null");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return applicationList;
    }

    /**
     * Unlike isAdobAppInstalled, this finds the package only if it has a launcher activity,
     * returning true at the first match; no match, a null context or an exception gives false.
     */
    private boolean isAdobeInstalled() {
        AppLog.d(TAG, "getInstalledApps() called ");

        Intent i = new Intent(Intent.ACTION_MAIN, null);
        i.addCategory(Intent.CATEGORY_LAUNCHER);
        try {
            List<ResolveInfo> pkgAppsList = new ArrayList<ResolveInfo>();
            if (mContext != null) {
                pkgAppsList = mContext.getPackageManager().queryIntentActivities(i, 0);
                AppLog.d(TAG, "=pkgAppsList.size() :" + pkgAppsList.size());
            }

            for (ResolveInfo ri : pkgAppsList) {
                if (mContext != null) {
                    AppLog.d(TAG, "=loadLabel         :" + ri.loadLabel(mContext.getPackageManager()));

                    AppLog.d(TAG, "packageName       :" + ri.activityInfo.packageName);
                    AppLog.d(TAG, "loadIcon          :" + ri.loadIcon(mContext.getPackageManager()));

                    ApplicationListModel mApp = new ApplicationListModel();
                    mApp.setAppIcon(ri.loadIcon(mContext.getPackageManager()));
                    mApp.setAppName(ri.loadLabel(mContext.getPackageManager()).toString());
                    mApp.setPackageName(ri.activityInfo.packageName);

                    if(ri.activityInfo.packageName.equals(adobPackage)){
                        return true;
                    }
                } else {
                    AppLog.d(TAG, "getActivity is null");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public interface LoadApplicationsListener {
        void onListApplication(ArrayList<ApplicationListModel> applicationList);

        void isAdobeDigitalEditions(boolean isInitialize);
    }

    /**
     * Orders by app name with String.compareTo, which is case-sensitive: Zeta sorts before alpha
     * because uppercase letters have lower code points.
     */
    private class CustomComparator implements Comparator<ApplicationListModel> {
        @Override
        public int compare(ApplicationListModel o1, ApplicationListModel o2) {
            return o1.getAppName().compareTo(o2.getAppName());
        }
    }
}
