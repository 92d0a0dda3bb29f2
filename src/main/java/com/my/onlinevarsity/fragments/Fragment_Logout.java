/*
 * Logs out as soon as its view is requested. It clears the stored login through the activity,
 * starts SplashActivity in a fresh task, finishes the current activity and returns an empty
 * placeholder View.
 */
package com.my.onlinevarsity.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.my.onlinevarsity.BaseActivity;
import com.my.onlinevarsity.SplashActivity;

/** The drawer's "Logout": clears the login and returns to the login form. */
public class Fragment_Logout extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        BaseActivity activity = (BaseActivity) requireActivity();
        activity.clearLogin();
        // NEW_TASK with CLEAR_TASK drops every activity in the task, so Back cannot return to
        // logged-in screens.
        startActivity(new Intent(activity, SplashActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        activity.finish();
        return new View(activity);
    }
}
