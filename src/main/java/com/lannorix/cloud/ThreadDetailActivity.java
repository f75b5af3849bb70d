package com.lannorix.cloud;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/** SKELETON until issue 6 lands. */
public class ThreadDetailActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        throw new UnsupportedOperationException("ThreadDetailActivity: issue 6");
    }
}
