package com.my.onlinevarsity;

import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.my.onlinevarsity.Utility.AppLog;
import com.my.onlinevarsity.Utility.Utils;
import com.my.onlinevarsity.widgets.CustomTextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The comments of a blog, from the COMMENTS_JSON that ViewBlog hands on, under the blog's title. */
public class ViewBlogComments extends AppCompatActivity {
	private static final String TAG = "ViewBlogComments";
	Toolbar mToolbar;
	String title = "", comments_json = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_blog_comments);
		mToolbar = findViewById(R.id.toolbar);
		setSupportActionBar(mToolbar);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		Utils.setToolbarTextAndIcon(getSupportActionBar(), mToolbar, "Comments");

		title = getIntent().getStringExtra("TITLE");
		comments_json = getIntent().getStringExtra("COMMENTS_JSON");
		((CustomTextView) findViewById(R.id.tvBlogTitle)).setText(Html.fromHtml(title));

		List<Map<String, String>> rows = new ArrayList<>();
		try {
			JSONArray comments = new JSONArray(TextUtils.isEmpty(comments_json) ? "[]" : comments_json);
			for (int i = 0; i < comments.length(); i++) {
				JSONObject comment = comments.getJSONObject(i);
				Map<String, String> row = new HashMap<>();
				row.put("subject", Html.fromHtml(comment.optString("subject")).toString().trim());
				row.put("comment", Html.fromHtml(comment.optString("comment")).toString().trim() + "\n" + comment.optString("ctimestamp"));
				rows.add(row);
			}
		} catch (JSONException e) {
			AppLog.d(TAG, "onCreate: comments not readable: " + e);
		}
		ListView list = findViewById(R.id.lvComments);
		list.setAdapter(new SimpleAdapter(this, rows, android.R.layout.simple_list_item_2,
				new String[]{"subject", "comment"}, new int[]{android.R.id.text1, android.R.id.text2}));
		findViewById(R.id.tvEmpty).setVisibility(rows.isEmpty() ? View.VISIBLE : View.GONE);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_logo, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
