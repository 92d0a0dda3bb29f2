package com.my.onlinevarsity;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;

import com.my.onlinevarsity.Utility.Utils;
import com.my.onlinevarsity.widgets.CustomTextView;

/** Shows the text of a pushed notification (extra "MESSAGE"). */
public class NotificationActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_notification);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        Utils.setToolbarTextAndIcon(getSupportActionBar(), toolbar, "Notification");
        CustomTextView message = findViewById(R.id.tvMessage);
        message.setText(getIntent().getStringExtra("MESSAGE"));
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
