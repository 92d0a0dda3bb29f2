/*
 * Settings screen that preselects its spinner from the home_index stored in database row 1 and
 * saves each later choice both through Constants.setHome and back to that row. Tapping the
 * trChange row calls updateByID8, then opens MainActivity and finishes the current activity. The
 * DBAdapter opened in onActivityCreated serves every listener until onDestroy closes it.
 */
package com.my.onlinevarsity.fragments;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TableRow;

import androidx.fragment.app.Fragment;

import com.my.onlinevarsity.MainActivity;
import com.my.onlinevarsity.R;
import com.my.onlinevarsity.database.DBAdapter;
import com.my.onlinevarsity.others.Constants;
import com.my.onlinevarsity.others.MyFunctions;

public class Fragment_Settings extends Fragment implements AdapterView.OnItemSelectedListener, View.OnClickListener{
	Activity activity;
	MyFunctions mf;
	DBAdapter dba;
	
	Spinner spin1;
	/**
	 * Spinner position to preselect; stays 0 unless row 1 is read successfully.
	 */
	int home = 0;
	
	TableRow trChange;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.layout_settings, container, false);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		dba.close();
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		activity = getActivity();
		
		mf= new MyFunctions(activity);
		dba = new DBAdapter(activity);
		dba.open();
		
		// Views are looked up through the activity, which works here because the fragment's
		// inflated layout is already attached when onActivityCreated runs.
		spin1 = (Spinner) activity.findViewById(R.id.spinner1);
		spin1.setOnItemSelectedListener(this);
		
		trChange = (TableRow) activity.findViewById(R.id.trChange);
		trChange.setOnClickListener(this);
		
		Cursor cu = dba.selectByID(1);
		// Only a result of exactly one row is read; with zero or several rows, home stays 0. For
		// example, a stored home_index of "2" selects the third spinner item.
		if(cu.getCount() == 1) {
			cu.moveToFirst();
			
			while(cu.isAfterLast() == false) {
				home = Integer.parseInt(cu.getString(cu.getColumnIndex("home_index")));
					
				cu.moveToNext();
			}
		}
		cu.close();
		spin1.setSelection(home);
	}

	@Override
	public void onClick(View view) {
		if(view.getId() == R.id.trChange) {
			// The row is updated before MainActivity starts, so the new activity reads the changed
			// value.
			dba.updateByID8("1", "8");
			
			Intent intent = new Intent(activity, MainActivity.class);
			activity.startActivity(intent);
			activity.finish();
		}
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		// A selection at position 3, for example, is passed to Constants as 3 and stored in row
		// 1's home_index as the string "3".
		Constants.setHome(activity, position);
		dba.updateHomeIndex(1, position+"");
	}

	@Override
	public void onNothingSelected(AdapterView<?> arg0) {}
	
}
