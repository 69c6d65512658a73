/*
 * Shows the recipes of one category. onCreate reads the category_id and category_name extras, sets
 * up the title and toolbar, and then starts getCategoryList if a network is reported available.
 * That task shows a wait dialog and POSTs category_id as a form field on a background thread. Back
 * on the UI thread, it hands the raw body to parseJSONResponse, which uses Gson to turn it into
 * CategoryItem rows for RecipeListAdapter. Tapping a row opens RecipeActivity with that recipe's
 * text; the task reference is kept so onDestroy can cancel it.
 */
package com.evnoto.icreamrecipebook.category;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.evnoto.icreamrecipebook.R;
import com.evnoto.icreamrecipebook.Utils;
import com.evnoto.icreamrecipebook.recipe.RecipeActivity;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class CategoryActivity extends AppCompatActivity {

    /**
     * Last parsed response; stays null until a request gets a body, and is replaced on each parse.
     */
    private CategoryItem recipeListItem = null;
    private RecipeListAdapter recipeListAdapter = null;
    /**
     * Both start empty and are overwritten from the launching intent's extras in onCreate;
     * category_id goes to the server, and category_name becomes the title and is forwarded to
     * RecipeActivity.
     */
    private String category_id = "", category_name = "";
    private TextView txtTitle;
    private Toolbar toolbar;
    private ListView listView;
    /**
     * Held so onDestroy can cancel the request; stays null when no network was found at start.
     */
    private getCategoryList categoryListTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_category);
        // Entry animation; onBackPressed plays the mirrored right-side pair when leaving.
        overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
        Utils.ShowAds((LinearLayout) findViewById(R.id.adView), this, 1);

        // getExtras() returns null when the intent carries no extras, so this screen must be
        // started with both keys set, as MenuFragment does; an absent key only yields a null
        // string.
        Bundle bundle = getIntent().getExtras();
        category_id = bundle.getString("category_id");
        category_name = bundle.getString("category_name");

        txtTitle = (TextView) findViewById(R.id.txtTitle);
        txtTitle.setTypeface(Utils.fontShivaji);
        txtTitle.setText(category_name);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // An empty title keeps the toolbar from showing text of its own beside txtTitle, which
        // carries the category name.
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        // A tap anywhere on the toolbar or on its up arrow closes the screen; these paths call
        // finish() without the exit animation that onBackPressed sets.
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

        // Any failure here only costs the up arrow; it is logged and setup continues.
        try {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        listView = (ListView) findViewById(R.id.listView);
        // Without a network the request never starts, categoryListTask stays null and only an
        // error dialog shows, leaving the list empty.
        if (Utils.isNetworkAvailable(CategoryActivity.this)) {
            categoryListTask = new getCategoryList();
            // The endpoint is the shared API base path plus categoryList; the category itself
            // travels in the POST body, not in the URL.
            categoryListTask.execute(Utils.APIPath + "categoryList");
        } else {
            Utils.showErrorDialog(CategoryActivity.this, Utils.internetErrorTitle, Utils.internetErrorMessage);
        }
    }

    // A request still running when the screen goes (a rotation, leaving it) is cancelled and its
    // wait dialog closed, so it never reaches a destroyed window; a recreated screen asks again.
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (categoryListTask != null) {
            categoryListTask.cancel(true);
            categoryListTask.progressDialog.dismiss();
        }
    }

    @Override
    public void onBackPressed() {
        // The transition call has to follow finish() so the right-side exit animation replaces the
        // default one.
        super.onBackPressed();
        finish();
        overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
    }

    /**
     * Loads one category's recipes: onPreExecute and onPostExecute run on the UI thread around the
     * network work in doInBackground, and the Boolean only says whether a body was read, not
     * whether it is usable.
     */
    private class getCategoryList extends AsyncTask<String, Void, Boolean> {

        /**
         * Created in onPreExecute; onDestroy dismisses it directly after cancelling, because a
         * cancelled AsyncTask does not run onPostExecute.
         */
        private Dialog progressDialog;
        /**
         * Written on the background thread and read in onPostExecute; AsyncTask orders those two
         * steps, so no extra locking is used.
         */
        private String responseString;

        protected void onPreExecute() {
            super.onPreExecute();

            // A full-screen translucent dialog with a transparent window background, so only the
            // custom layout's content appears over the list.
            progressDialog = new Dialog(CategoryActivity.this, android.R.style.Theme_Translucent);
            progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            progressDialog.setContentView(R.layout.custom_progress_dialog);
            // A shared flag decides whether Back can close the wait dialog; closing it does not
            // stop the request.
            progressDialog.setCancelable(Utils.isDialogCancelable);
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            progressDialog.show();

            // The lookup only works after setContentView above, and the layout must contain
            // txtPleaseWait or this line throws.
            TextView txtPleaseWait = (TextView) progressDialog.findViewById(R.id.txtPleaseWait);
            txtPleaseWait.setTypeface(Utils.fontSegoeui, Typeface.BOLD);
            txtPleaseWait.setVisibility(View.VISIBLE);

        }

        protected Boolean doInBackground(String... param) {

            // Stays false for any thrown exception and for a response without a body.
            Boolean result = false;

            try {
                HttpClient httpClient = new DefaultHttpClient();
                HttpPost httpPost = new HttpPost(param[0]);

                // A single form field in urlencoded form; for example, an id of 7 posts the body
                // category_id=7.
                List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>(1);
                nameValuePair.add(new BasicNameValuePair("category_id", category_id));
                UrlEncodedFormEntity urlEncodedFormEntity = new UrlEncodedFormEntity(nameValuePair);
                // States the UTF-8 charset explicitly on the entity, while the Accept header asks
                // the server for JSON.
                urlEncodedFormEntity.setContentType("application/x-www-form-urlencoded;charset=UTF-8");
                httpPost.setHeader("Accept", "application/json");
                httpPost.setEntity(urlEncodedFormEntity);

                HttpResponse httpResponse = httpClient.execute(httpPost);
                HttpEntity httpEntity = httpResponse.getEntity();
                // Only the presence of a body counts as success; the HTTP status code is not
                // checked, so a body with any status reaches parseJSONResponse.
                if (httpEntity != null) {
                    responseString = EntityUtils.toString(httpResponse.getEntity());
                    // The entity is read to a string first, because shutting down the connection
                    // manager releases the connection the body comes from.
                    httpClient.getConnectionManager().shutdown();
                    result = true;
                }
            } catch (Exception e) {
                result = false;
            }

            return result;
        }

        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            // The wait dialog closes before either outcome, so the list or the error dialog is not
            // hidden behind it.
            progressDialog.dismiss();
            if (result) {
                parseJSONResponse(responseString);
            } else {
                Utils.showErrorDialog(CategoryActivity.this, Utils.internetErrorTitle, Utils.internetErrorMessage);
            }
        }
    }

    /**
     * A body whose status equals "success" and whose data array is non-empty fills the list. A
     * missing data array, any other status or an empty array all show the same no-data dialog, and
     * malformed JSON ends in the catch.
     */
    private void parseJSONResponse(String responseString) {
        try {
            Gson gson = new Gson();
            // Gson returns null for an empty body, which the null check below turns into the
            // no-data dialog.
            recipeListItem = gson.fromJson(responseString, CategoryItem.class);
            // A null status throws inside this check, and the catch reports it as an exception
            // error.
            if (recipeListItem != null && recipeListItem.data != null && recipeListItem.status.equals("success")) {
                if (recipeListItem.data.size() > 0) {
                    recipeListAdapter = new RecipeListAdapter(recipeListItem.data);
                    listView.setAdapter(recipeListAdapter);
                } else {
                    Utils.showErrorDialog(CategoryActivity.this, "Response From Server", "No Data Found...");
                }
            } else {
                Utils.showErrorDialog(CategoryActivity.this, "Response From Server", "No Data Found...");
            }
        } catch (Exception e) {
            Utils.showErrorDialog(CategoryActivity.this, Utils.exceptionErrorTitle, Utils.exceptionErrorMessage);
        }
    }

    /**
     * Binds CategoryItem.Data rows to list_item_category views; searchList is what the ListView
     * shows, and arrayList keeps every original row so filter can rebuild searchList from it.
     */
    private class RecipeListAdapter extends BaseAdapter {

        private ArrayList<CategoryItem.Data> searchList;
        private ArrayList<CategoryItem.Data> arrayList;

        public RecipeListAdapter(ArrayList<CategoryItem.Data> list) {
            // searchList is the caller's own list, not a copy, so filter's clear() and add() also
            // change recipeListItem.data; arrayList is the independent backup.
            searchList = list;
            arrayList = new ArrayList<CategoryItem.Data>();
            arrayList.addAll(searchList);
        }

        @Override
        public int getCount() {
            return searchList.size();
        }

        @Override
        public Object getItem(int position) {
            return searchList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are just positions, so they shift when filter drops rows.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final ViewHolder viewHolder;

            // A new row is inflated once, with its views looked up, fonts set and the holder
            // stored as the tag; recycled rows reuse the tag and only get new content below.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.list_item_category, parent, false);

                viewHolder = new ViewHolder();
                viewHolder.layoutMain = (RelativeLayout) convertView.findViewById(R.id.layoutMain);
                viewHolder.imgView = (ImageView) convertView.findViewById(R.id.imgView);
                viewHolder.txtName = (TextView) convertView.findViewById(R.id.txtName);
                viewHolder.txtName.setTypeface(Utils.fontDev, Typeface.NORMAL);
                viewHolder.txtCookTime = (TextView) convertView.findViewById(R.id.txtCookTime);
                viewHolder.txtCookTime.setTypeface(Utils.fontDev, Typeface.NORMAL);
                viewHolder.txtCalorie = (TextView) convertView.findViewById(R.id.txtCalorie);
                viewHolder.txtCalorie.setTypeface(Utils.fontDev, Typeface.NORMAL);
                viewHolder.txtPreTime = (TextView) convertView.findViewById(R.id.txtPreTime);
                viewHolder.txtPreTime.setTypeface(Utils.fontDev, Typeface.NORMAL);
                viewHolder.txtType = (TextView) convertView.findViewById(R.id.txtType);
                viewHolder.txtType.setTypeface(Utils.fontDev, Typeface.NORMAL);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            // Everything from here runs on every bind, so each row fully overwrites what the
            // previous item left in the views.
            viewHolder.txtName.setText(searchList.get(position).name);
            viewHolder.txtName.setSingleLine(true);
            // A marquee only scrolls on a selected single-line TextView, hence setSingleLine and
            // setSelected alongside MARQUEE ellipsizing.
            viewHolder.txtName.setSelected(true);
            viewHolder.txtName.setEllipsize(TextUtils.TruncateAt.MARQUEE);
            viewHolder.txtCookTime.setText(searchList.get(position).time_cook);
            viewHolder.txtCalorie.setText(searchList.get(position).calory);
            viewHolder.txtPreTime.setText(searchList.get(position).time_preparation);
            viewHolder.txtType.setText(searchList.get(position).type);

            // The image path is built from the recipe id and its photo file name, with a loading
            // drawable until the image arrives and an error drawable on failure. Loading into the
            // recycled ImageView replaces any pending load from the row's previous item.
            Picasso.with(CategoryActivity.this)
                    .load("http://recipes.example/receipe/files/category_list/logo/" + searchList.get(position).id + "/" + searchList.get(position).photo)
                    .error(R.drawable.img_error)
                    .placeholder(R.drawable.img_loading)
                    .into(viewHolder.imgView);

            // The listener is replaced on every bind, and the final position makes a tap open the
            // item currently shown in this row.
            viewHolder.layoutMain.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Utils.ShowFullScreenAds(CategoryActivity.this, 1);

                    // RecipeActivity receives the recipe's text fields directly rather than an id,
                    // so it needs no second request.
                    Intent intent = new Intent(CategoryActivity.this, RecipeActivity.class);
                    intent.putExtra("name", searchList.get(position).name);
                    intent.putExtra("incredient", searchList.get(position).incredient);
                    intent.putExtra("method", searchList.get(position).method);
                    intent.putExtra("category_name", category_name);
                    startActivity(intent);
                }
            });

            return convertView;
        }

        /**
         * Matches case-insensitive substrings of name in the default locale. An empty query
         * restores every row from arrayList; otherwise a query such as "choc" keeps "Chocolate
         * Cone" and drops "Vanilla". notifyDataSetChanged then redraws the list.
         */
        public void filter(String charText) {
            charText = charText.toLowerCase(Locale.getDefault());
            searchList.clear();
            if (charText.length() == 0) {
                searchList.addAll(arrayList);
            } else {
                for (CategoryItem.Data data : arrayList) {
                    if (data.name.toLowerCase(Locale.getDefault()).contains(charText)) {
                        searchList.add(data);
                    }
                }
            }
            notifyDataSetChanged();
        }
    }

    /**
     * Caches a row's child views so getView calls findViewById only when it inflates.
     */
    private class ViewHolder {
        private RelativeLayout layoutMain;
        private ImageView imgView;
        private TextView txtName;
        private TextView txtCookTime;
        private TextView txtCalorie;
        private TextView txtPreTime;
        private TextView txtType;
    }

}
