/*
 * Base fragment that traces its lifecycle: each callback calls the superclass first and then logs
 * the event. Every log line is prefixed with the runtime subclass's simple name, so one shared tag
 * still tells subclasses apart. It holds no state and changes no behaviour. Subclasses that
 * override a callback keep the trace only if they call super.
 */
package com.my.onlinevarsity.fragments;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.my.onlinevarsity.Utility.AppLog;

public class BaseFragment extends Fragment {

    /**
     * One tag is shared by all subclasses; the getClass().getSimpleName() prefix in each message
     * shows which fragment logged it.
     */
    private static final String TAG = "BaseFragment";

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Logged after super so the entry reflects an attachment that has already completed.
        AppLog.d(TAG, getClass().getSimpleName() + " :onAttach() called with: activity = [" + activity + "]");
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLog.d(TAG, getClass().getSimpleName() + " :onCreate() called with: savedInstanceState = [" + savedInstanceState + "]");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        AppLog.d(TAG, getClass().getSimpleName() + " :onCreateView() called with: inflater = [" + inflater + "], container = [" + container + "], savedInstanceState = [" + savedInstanceState + "]");
        // Returns whatever the superclass gives, which for a Fragment created without a layout id
        // is no view, so subclasses that show content must override this.
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Logged once the host activity's onCreate has finished, after the view has been created.
        AppLog.d(TAG, getClass().getSimpleName() + " :onActivityCreated() called with: savedInstanceState = [" + savedInstanceState + "]");
    }

    @Override
    public void onStart() {
        super.onStart();
        AppLog.d(TAG, getClass().getSimpleName() + " :onStart() called");
    }

    @Override
    public void onResume() {
        super.onResume();
        AppLog.d(TAG, getClass().getSimpleName() + " :onResume() called");
    }

    @Override
    public void onPause() {
        super.onPause();
        AppLog.d(TAG, getClass().getSimpleName() + " :onPause() called");
    }

    @Override
    public void onStop() {
        super.onStop();
        AppLog.d(TAG, getClass().getSimpleName() + " :onStop() called");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        AppLog.d(TAG, getClass().getSimpleName() + " :onDestroyView() called");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        AppLog.d(TAG, getClass().getSimpleName() + " :onDestroy() called");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        AppLog.d(TAG, getClass().getSimpleName() + " :onDetach() called");
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs right after onCreateView returns a view; the logged view is that returned view.
        AppLog.d(TAG, getClass().getSimpleName() + " :onViewCreated() called with: view = [" + view + "], savedInstanceState = [" + savedInstanceState + "]");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Logs the request and result codes after super, so the trace shows each result delivered
        // to this fragment.
        AppLog.d(TAG, getClass().getSimpleName() + " :onActivityResult() called with: requestCode = [" + requestCode + "], resultCode = [" + resultCode + "], data = [" + data + "]");
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Logs the new configuration after the superclass has applied it.
        AppLog.d(TAG, getClass().getSimpleName() + " :onConfigurationChanged() called with: newConfig = [" + newConfig + "]");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Logged after super has filled outState, so the logged bundle includes the framework's
        // saved state.
        AppLog.d(TAG, getClass().getSimpleName() + " :onSaveInstanceState() called with: outState = [" + outState + "]");
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // Called after saved view state is put back into the view hierarchy; the bundle is null on
        // a first creation.
        AppLog.d(TAG, getClass().getSimpleName() + " :onViewStateRestored() called with: savedInstanceState = [" + savedInstanceState + "]");
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // Only logs; nothing is released here when memory is low.
        AppLog.d(TAG, getClass().getSimpleName() + " :onLowMemory() called");
    }
}
