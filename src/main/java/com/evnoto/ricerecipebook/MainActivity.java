package com.evnoto.ricerecipebook;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.widget.TextView;

import com.evnoto.ricerecipebook.menu.MenuFragment;

/**
 * Launcher screen: a toolbar with the title and MenuFragment's list of categories below it.
 */
public class MainActivity extends AppCompatActivity {

    // Index of the selected screen; MenuFragment sets it back to 0 (Home) on back.
    public static int selectedItem = 0;
    private static TextView txtTitle;

    /********************
     * On Create Method
     **********************/

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // load fonts
        Utils.fontSegoeui = Typeface.createFromAsset(getAssets(), "fonts/segoeui.ttf");
        Utils.fontShivaji = Typeface.createFromAsset(getAssets(), "fonts/shivaji.ttf");
        Utils.fontDev = Typeface.createFromAsset(getAssets(), "fonts/dev.ttf");

        // screen size for the home row logos
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        Utils.screenWidth = displayMetrics.widthPixels;
        Utils.screenHeight = displayMetrics.heightPixels;

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);

        txtTitle = (TextView) findViewById(R.id.txtTitle);
        txtTitle.setTypeface(Utils.fontShivaji);
        setActionbarTitle("Home");

        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.container, new MenuFragment()).commit();
        }
    }

    public static void setActionbarTitle(String title) {
        txtTitle.setText(title);
    }
}
