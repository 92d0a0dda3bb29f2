/*
 * Shows one blog post from intent extras, rendering its HTML title and body. It also shows the
 * number of locally stored comments for the post on a button. init() opens a DBAdapter that stays
 * open until onDestroy, reads uid and logo_index from the row with id 1, and counts the rows
 * returned by selectByNID10(nid). Tapping the button starts ViewBlogComments with the same extras.
 * A non-empty PDF extra shows a link that opens the file through a web viewer URL.
 */
package com.my.onlinevarsity;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;

import com.my.onlinevarsity.Utility.AppLog;
import com.my.onlinevarsity.Utility.Utils;
import com.my.onlinevarsity.database.DBAdapter;
import com.my.onlinevarsity.others.MyFunctions;
import com.my.onlinevarsity.widgets.CustomButton;
import com.my.onlinevarsity.widgets.CustomTextView;

public class ViewBlog extends AppCompatActivity implements View.OnClickListener {
	DBAdapter dba;
	Toolbar mToolbar;
	String error = "", uid = "", nid = "", tid = "", timestamp = "", title = "", body = "", comments_json = "", status = "",pdf_path="";
	MyFunctions mf;
	MenuItem menuItem;
	CustomTextView tvTitle, tvBody, tvPdf;
	CustomButton btnComments;
	CardView mPDFCardView;
	String logo="0";
	private static final String TAG="ViewBlog";

	@Override
	protected void onDestroy() {
		super.onDestroy();
		dba.close();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_blogs_view);
		mToolbar = findViewById(R.id.toolbar);
		setSupportActionBar(mToolbar);
		init();
		AppLog.d(TAG,"onCreate() called with: savedInstanceState = [" + savedInstanceState + "]");
	}

	private void init() {
		mf = new MyFunctions(this);
		dba = new DBAdapter(this);
		dba.open();
		Cursor cursor = dba.selectByID(1);
		cursor.moveToFirst();
		// Only the last row's values survive the loop; with no rows the defaults "" and "0"
		// remain.
		while (!cursor.isAfterLast()) {
			uid = cursor.getString(cursor.getColumnIndex("uid"));
			logo = cursor.getString(cursor.getColumnIndex("logo_index"));
			cursor.moveToNext();
		}
		cursor.close();
		// Non-null here because setSupportActionBar was called with the toolbar in onCreate.
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		Utils.setToolbarTextAndIcon(actionBar, mToolbar, "Blog");

		nid = getIntent().getStringExtra("NID");
		tid = getIntent().getStringExtra("TID");
		timestamp = getIntent().getStringExtra("TIMESTAMP");
		title = getIntent().getStringExtra("TITLE");
		body = getIntent().getStringExtra("BODY");
		pdf_path = getIntent().getStringExtra("PDF");
		comments_json = getIntent().getStringExtra("COMMENTS_JSON");
		status = getIntent().getStringExtra("STATUS");

		tvTitle = findViewById(R.id.ev_tv1);
		tvBody = findViewById(R.id.ev_tv2);

		mPDFCardView=findViewById(R.id.pdfCard);

		btnComments = findViewById(R.id.btnComments);
		btnComments.setOnClickListener(this);

		tvTitle.setText(Html.fromHtml(title));
		tvBody.setText(Html.fromHtml(body));

		tvPdf = findViewById(R.id.ev_tv3);

		// Expects the PDF extra to be present; with an empty name, both the card and the label are
		// hidden.
		if(pdf_path.length()>0)
		{
			tvPdf.setVisibility(View.VISIBLE);
			tvPdf.setText(pdf_path);
			tvPdf.setOnClickListener(view ->
			{
				AppLog.d(TAG,"onClick() pdf: "+Uri.parse("http://www.course-site.example/sites/default/files/" + Uri.encode(pdf_path)));

				// Open the PDF through the Google Drive web viewer
				String pdfUrl = Uri.parse("http://www.course-site.example/sites/default/files/" + Uri.encode(pdf_path)).toString().trim();
				Intent pdfSetIntent = new Intent(Intent.ACTION_VIEW);
				// The already-encoded file URL is appended as the viewer's url parameter. The
				// "text/html" type makes the intent resolve to a web handler rather than a PDF
				// app.
				pdfSetIntent.setDataAndType(Uri.parse("http://drive.google.com/viewer?url=" + pdfUrl), "text/html");
				startActivity(pdfSetIntent);
			});

		}
		else {

			mPDFCardView.setVisibility(View.GONE);
			tvPdf.setVisibility(View.GONE);
		}

		// The button label shows the row count, e.g. three rows give "Comments (3)". The cursor is
		// closed right after counting.
		Cursor cursor10 = dba.selectByNID10(nid);
		btnComments.setText("Comments" + " (" + cursor10.getCount() + ")");
		cursor10.close();

		

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_logo, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		menu.findItem(R.id.menu_logo);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onClick(View view) {
		// btnComments is the only view registered with this listener.
		if (view.getId() == R.id.btnComments) {
			// Forwards every extra except PDF, so the comments screen receives the post text, the
			// ids and the raw comments JSON.
			Intent intent = new Intent(this, ViewBlogComments.class);
			intent.putExtra("NID", nid);
			intent.putExtra("TID", tid);
			intent.putExtra("TITLE", title);
			intent.putExtra("BODY", body);
			intent.putExtra("TIMESTAMP", timestamp);
			intent.putExtra("COMMENTS_JSON", comments_json);
			intent.putExtra("STATUS", status);
			startActivity(intent);
		}
	}

}
