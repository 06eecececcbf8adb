package com.evrivio.panda.activity;

import android.support.v7.app.AppCompatActivity;

/**
 * Root of the app's screens.
 */
public class BaseActivity extends AppCompatActivity {
}
