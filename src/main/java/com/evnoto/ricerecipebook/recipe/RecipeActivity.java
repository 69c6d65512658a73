/*
 * Displays a single recipe. onCreate fills four TextViews from the intent extras: the category
 * name in the title, and the recipe name, ingredients and method below it. The typefaces are read
 * from Utils, where MainActivity loads them, so MainActivity has to have run first. The toolbar
 * tap, the up arrow and the back key each close the screen; the right-slide exit animation is
 * applied only on back.
 */
package com.evnoto.ricerecipebook.recipe;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.evnoto.ricerecipebook.R;
import com.evnoto.ricerecipebook.Utils;

/**
 * Shows one recipe from the text extras CategoryActivity puts on the intent.
 */
public class RecipeActivity extends AppCompatActivity {

    /********************
     * On Create Method
     **********************/

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recipe);

        // Set after the layout is inflated so the screen enters with the left-slide animations.
        overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);

        // Requires extras on the intent; a key that is absent makes getString return null and its
        // view shows nothing.
        Bundle b = getIntent().getExtras();

        TextView txtTitle = (TextView) findViewById(R.id.txtTitle);
        txtTitle.setTypeface(Utils.fontShivaji);
        txtTitle.setText(b.getString("category_name"));

        TextView txtName = (TextView) findViewById(R.id.txtName);
        txtName.setTypeface(Utils.fontDev, Typeface.BOLD);
        txtName.setText(b.getString("name"));

        TextView txtIncredient = (TextView) findViewById(R.id.txtIncredient);
        txtIncredient.setTypeface(Utils.fontDev, Typeface.NORMAL);
        txtIncredient.setText(b.getString("incredient"));

        TextView txtMethod = (TextView) findViewById(R.id.txtMethod);
        txtMethod.setTypeface(Utils.fontDev, Typeface.NORMAL);
        txtMethod.setText(b.getString("method"));

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // Emptied before setSupportActionBar so only txtTitle, holding the category name, appears
        // as the title.
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        toolbar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        try {
            // Turns on the up arrow, whose clicks go to the navigation listener; the catch handles
            // a null action bar.
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**********************
     * Back Press Method
     **********************/

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
        // Must come after finish for the right-slide animations to replace the default exit.
        overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
    }
}
