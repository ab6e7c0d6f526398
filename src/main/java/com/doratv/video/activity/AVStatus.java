package com.doratv.video.activity;

import androidx.appcompat.app.AppCompatActivity;

/** A plain screen: its content is not part of this code, its action bar shows its title. */
public class AVStatus extends AppCompatActivity {
}
