package com.lannorix.cloud;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/** SKELETON until issue 7 lands. */
public class EditProfileActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        throw new UnsupportedOperationException("EditProfileActivity: issue 7");
    }
}
