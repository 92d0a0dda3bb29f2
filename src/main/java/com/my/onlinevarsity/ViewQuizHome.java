package com.my.onlinevarsity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/** Where the quiz instructions lead once accepted: the quiz's home screen. */
public class ViewQuizHome extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_quiz_home);
    }
}
