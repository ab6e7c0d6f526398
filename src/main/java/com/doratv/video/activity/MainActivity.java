/*
 * Hosts the content frame shared by favourites, settings, search results and the detail, plus a
 * bottom bar that switches between favourites and settings. onCreate sets up the toolbar and the
 * menu. onPostCreate shows the portrait favourites only on a fresh start, since a restored
 * activity gets its fragments back from the fragment manager.
 */
package com.doratv.video.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import app.favorites.FavoritesFragment;
import app.favorites.SettingFragment;

import com.doratv.video.R;
import com.google.android.material.bottomnavigation.BottomNavigationView;

/** The toolbar, the content frame and the bottom navigation between favourites and settings. */
public class MainActivity extends AppCompatActivity {

    /**
     * Static so fragments can set the title; it points at the toolbar of the most recently created
     * MainActivity.
     */
    public static Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        toolbar = findViewById(R.id.toolbar_main);
        setSupportActionBar(toolbar);
        BottomNavigationView navigation = findViewById(R.id.bottomNavigation_main);
        navigation.inflateMenu(R.menu.main_menu);
        navigation.setOnNavigationItemSelectedListener(item -> {
            open(item.getItemId());
            // Returning true marks the tapped item as selected.
            return true;
        });
    }

    // After the activity's own title is set, so that the first screen's title stays.
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (savedInstanceState == null) {
            open(R.id.favorites_main);
        }
    }

    private void open(int itemId) {
        Fragment fragment;
        // Every id other than settings, favourites included, opens the portrait favourites.
        if (itemId == R.id.setting_main) {
            fragment = new SettingFragment();
        } else {
            fragment = new FavoritesFragment();
            Bundle bundle = new Bundle();
            bundle.putString("typeLayout", "Portrait");
            fragment.setArguments(bundle);
        }
        // Replace, not add, so only one of these screens sits in the frame.
        getSupportFragmentManager().beginTransaction().replace(R.id.frameLayout_main, fragment).commit();
    }
}
