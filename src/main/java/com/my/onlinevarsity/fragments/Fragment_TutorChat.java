/*
 * Shows a remote web page in a WebView, with a progress dialog during each load and a fallback
 * layout holding a retry button when a load fails or is cancelled. init reads uid and tutor_index
 * from database row 1. If tutor_index is not "1", init clears the WebView cache, history and
 * databases and then stores "1". The myWebClient callbacks share the error, start and login fields
 * with the fragment: onReceivedError sets error, onPageFinished uses it to choose the visible
 * view, and shouldOverrideUrlLoading steps login through a redirect. The retry button resets these
 * fields and loads the mobilewebapp address directly.
 */
package com.my.onlinevarsity.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.my.onlinevarsity.R;
import com.my.onlinevarsity.database.DBAdapter;
import com.my.onlinevarsity.others.MyFunctions;

public class Fragment_TutorChat extends Fragment implements View.OnClickListener{
	Activity activity;
	DBAdapter dba;
	MyFunctions mf;
	ProgressDialog pd;
	
	LinearLayout lr;
	WebView wv;
	Button btn;
	
	/**
	 * Filled from row 1 in init. The loop keeps the last row's values, and both fields stay ""
	 * when the cursor is empty.
	 */
	String user_id = "", tutor = "";
	
	String surl="";
	/**
	 * Shared with myWebClient: error 1 marks a failed load, start stops the login toast from
	 * repeating, and login counts redirect steps from 0 to 2.
	 */
	int start = 0, login = 0, error = 0/*no error*/;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.layout_tutor_chat, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		init();		
	}
	
	private void init() {
		activity = getActivity();
		
		wv = (WebView) activity.findViewById(R.id.webView1);
		lr = (LinearLayout) activity.findViewById(R.id.lr);
		
		// The page is shown first and the fallback hidden; onPageFinished decides the final state.
		lr.setVisibility(View.GONE);
		wv.setVisibility(View.VISIBLE);
		
		btn = (Button) activity.findViewById(R.id.button1);
		btn.setOnClickListener(this);
				
		mf = new MyFunctions(activity);
		dba = new DBAdapter(activity);
		dba.open();
		
		Cursor cu3 = dba.selectByID(1);
		cu3.moveToFirst();
		while(cu3.isAfterLast() == false) {
			user_id = cu3.getString(cu3.getColumnIndex("uid"));
			tutor = cu3.getString(cu3.getColumnIndex("tutor_index"));
			cu3.moveToNext();
		}
		wv.setWebViewClient(new myWebClient());
		wv.getSettings().setJavaScriptEnabled(true);
		
		pd = new ProgressDialog(activity);
	    pd.setMessage("Please wait while loading...");
	    pd.setIndeterminate(true);
	    pd.setCancelable(false);
	    // The dialog cannot be cancelled with the back key, so this button is the only way out of
	    // a slow load. It stops loading and shows the fallback layout with the retry button.
	    pd.setButton("Cancel", new android.content.DialogInterface.OnClickListener() {
	         @Override
	         public void onClick(DialogInterface dialog, int which) {
	        	 wv.stopLoading();
	             pd.dismiss();
	             wv.setVisibility(View.GONE);
	       	     lr.setVisibility(View.VISIBLE);
	         }
	     });
	    // After "1" is written to tutor_index, later calls to init skip this clearing step.
	    // Exceptions from the database deletions are caught and dropped.
	    if(!tutor.equals("1")) {
	    	tutor = "1";
	    	wv.clearCache(true);
	    	wv.clearHistory();
	    	 
	    	try {
	    		activity.deleteDatabase("webview.db");
	    		activity.deleteDatabase("webviewCache.db");
	    	} catch (Exception e) {}
	    	 
			dba.updateTutorIndex(1, "1");
	    }
	    
		wv.loadUrl(getResources().getString(R.string.url8));
	}
	
	public class myWebClient extends WebViewClient {
		 
	        @Override
	        public void onPageFinished(WebView view, String url) {
	            super.onPageFinished(view, url);
	            
	            // Each finished page hides the dialog; the error flag, not the page itself, picks
	            // which of the two views stays visible.
	            pd.dismiss();
	            
	            switch (error) {
		            case 0: {
		            	lr.setVisibility(View.GONE);
		       	        wv.setVisibility(View.VISIBLE);
		       	        break;
		            }
		           
		            case 1: {
		            	lr.setVisibility(View.VISIBLE);
		       	        wv.setVisibility(View.GONE);
		       	        break;
		            }
	            }
	        }
	        
	        @Override
	        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
	        	// Only records the failure; the view switch happens in onPageFinished.
	        	error = 1;
	        }
	 
	        @Override
	        public void onPageStarted(WebView view, String url, Bitmap favicon) {
	            super.onPageStarted(view, url, favicon);
	            
	            pd.show();
	        }
	 
	        @Override
	        public boolean shouldOverrideUrlLoading(WebView view, String url) {
	        	// The start flag lets this hint appear once per run of the redirect sequence.
	        	if(start == 0 && url.equals("http://203.0.113.10/portal/?q=user")) {
	        		Toast.makeText(activity, "Please login for one time for some security reasons.", Toast.LENGTH_LONG).show();
	        		
		        	start = 1;
		        }
		        
	        	// Visiting the portal root moves login from 0 to 1. The next visit to the user
	        	// page moves it to 2 and loads the mobilewebapp address instead. Once login is 2,
	        	// URLs pass through unchanged.
	        	if(login == 0 && url.equals("http://203.0.113.10/portal/")) {
		        	login = 1;
		        }
		        
		        if(login == 1 && url.equals("http://203.0.113.10/portal/?q=user")) {
		        	login = 2;
		        	url = "http://203.0.113.10/portal/cometchat/extensions/mobilewebapp/";
		        }
		        
	            // Loading every URL here and returning true keeps all navigation inside this
	            // WebView.
	            view.loadUrl(url);
	            return true;
	        }
	}

	@Override
	public void onClick(View view) {
		switch(view.getId()) {
			case R.id.button1: {
				// Resetting all three flags lets the hint and redirect run again and allows the
				// page view to return after a successful load.
				error = 0;
				start = 0; login = 0;
				wv.loadUrl("http://203.0.113.10/portal/cometchat/extensions/mobilewebapp/");
				break;
			}
		}
	}
}
