package com.bm.falmabedi;

import android.support.v7.app.AppCompatActivity;

public class ReaderThirdActivity extends AppCompatActivity {
}
