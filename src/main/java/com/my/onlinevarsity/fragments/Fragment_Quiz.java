/*
 * An activity, despite its name, that shows quiz instructions before the quiz starts. onCreate
 * sets the layout and an up-enabled action bar whose title uses a custom-font span, loads the body
 * font, and then calls init to bind the body text and the accept button. Accepting opens
 * ViewQuizHome and finishes this screen; the up arrow only finishes it.
 */
package com.my.onlinevarsity.fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.my.onlinevarsity.R;
import com.my.onlinevarsity.TypefaceSpan;
import com.my.onlinevarsity.ViewQuizHome;
import com.my.onlinevarsity.database.DBAdapter;
import com.my.onlinevarsity.others.MyFunctions;

public class Fragment_Quiz extends AppCompatActivity {

    TextView tvBody;
    Button btnAgree;
    DBAdapter dba;
    MyFunctions mf;
    Typeface type;
    Activity activity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_quiz_instruction);
        activity = this;
        // The title is a span so that TypefaceSpan can apply the AldotheApache font across its
        // whole length.
        SpannableString s = new SpannableString("INSTRUCTIONS");
        s.setSpan(new TypefaceSpan(this, "AldotheApache.ttf"), 0, s.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ActionBar ab = getSupportActionBar();
        ab.setDisplayShowHomeEnabled(true);
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setTitle(s);
        // Sets all four display flags in one call, replacing the option flags set by the two calls
        // above.
        ab.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME
                | ActionBar.DISPLAY_HOME_AS_UP
                | ActionBar.DISPLAY_SHOW_TITLE
                | ActionBar.DISPLAY_SHOW_CUSTOM);

        // Loaded before init, which applies it to the body text.
        type = Typeface.createFromAsset(getAssets(), "fonts/CarterOne.ttf");

        init();


    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // app icon in action bar clicked; go home
            case android.R.id.home:
                // Up only closes this screen; it does not navigate to a parent activity.
                finish();

                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    public void init() {
        tvBody = (TextView) findViewById(R.id.ins_body);
        tvBody.setTypeface(type);
        btnAgree = (Button) findViewById(R.id.accept_btn);
        btnAgree.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                Intent intent = new Intent(activity, ViewQuizHome.class);

                startActivity(intent);
                // Because this screen finishes, pressing Back from the quiz home skips the
                // instructions.
                finish();

            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
