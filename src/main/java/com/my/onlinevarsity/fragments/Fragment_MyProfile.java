/*
 * Builds a two-tab profile screen in code: a FragmentTabHost tied to the child fragment manager,
 * with an "Account" tab showing Fragment1 and a "Profile" tab showing Fragment2. Each tab's
 * indicator is a custom_tab_layout view whose text is set before the tab is added, and the tab
 * host itself is returned as the fragment's view.
 */
package com.my.onlinevarsity.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTabHost;

import com.my.onlinevarsity.R;
import com.my.onlinevarsity.widgets.CustomTextView;

public class Fragment_MyProfile extends Fragment {

	FragmentTabHost mTabHost;
	Activity activity;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		activity=getActivity();
		mTabHost = new FragmentTabHost(activity);
		 mTabHost.setup(getActivity(), getChildFragmentManager(), R.layout.layout_myprofile);
		 
		View view_1 = LayoutInflater.from(activity).inflate(R.layout.custom_tab_layout, null);
		CustomTextView tvtab1 = view_1.findViewById(R.id.tvTabContent);
		tvtab1.setText("Account");
		mTabHost.addTab(mTabHost.newTabSpec("tab1").setIndicator(view_1),Fragment1.class, null);
		
		View view_2 = LayoutInflater.from(activity).inflate(R.layout.custom_tab_layout, null);
		CustomTextView tvtab2 = view_2.findViewById(R.id.tvTabContent);
		tvtab2.setText("Profile");
		mTabHost.addTab(mTabHost.newTabSpec("tab2").setIndicator(view_2), Fragment2.class, null);
		
		return mTabHost;
	}
	   @Override
	    public void onDetach() {
	        super.onDetach();
	    }
	   @Override
	    public void onDestroyView() {
	        super.onDestroyView();
	           // The tab host is this fragment's whole view, so the reference is dropped together
	           // with the view.
	           mTabHost = null;
	    }
}
