/*
 * Builds its whole content in code: one TextView, padded by 48 pixels on each side, showing the
 * "name" extra of the starting intent. The view is empty when the extra is missing.
 */
package com.doratv.video.activity;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/** A plain screen that shows the "name" it is given; the verification form is not part of this code. */
public class AccountVerification extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView name = new TextView(this);
        name.setPadding(48, 48, 48, 48);
        name.setText(getIntent().getStringExtra("name"));
        setContentView(name);
    }
}
