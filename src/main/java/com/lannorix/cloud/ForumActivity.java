package com.lannorix.cloud;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/** SKELETON until issue 5 lands. */
public class ForumActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        throw new UnsupportedOperationException("ForumActivity: issue 5");
    }
}
