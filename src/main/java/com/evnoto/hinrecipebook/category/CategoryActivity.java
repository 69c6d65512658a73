/*
 * Shows the recipes of one category chosen on the previous screen. onCreate reads the category id
 * and name from the intent extras, puts the name in the title and, when the network is up, starts
 * a background POST of that id. The task keeps a wait dialog open while the request runs, then
 * passes the raw body to parseJSONResponse. That method maps the body onto CategoryItem with Gson
 * and, for a successful non-empty list, binds RecipeListAdapter to the list view. Tapping a row
 * opens RecipeActivity with that recipe's name, ingredient text, method and the category name; the
 * running task is kept in a field so onDestroy can cancel it.
 */
package com.evnoto.hinrecipebook.category;

import android.app.Dialog;
import android.content.Intent;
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
import com.evnoto.hinrecipebook.R;
import com.evnoto.hinrecipebook.Utils;
import com.evnoto.hinrecipebook.recipe.RecipeActivity;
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

    private Toolbar toolbar;
    private ListView listView;
    /**
     * Holds the last parsed response; its data list is the same list object the adapter shows and
     * filters.
     */
    private CategoryItem recipeListItem = null;
    private RecipeListAdapter recipeListAdapter = null;
    private TextView txtTitle;
    /**
     * Filled from the intent in onCreate; category_id is read on the background thread as the POST
     * parameter, and category_name is forwarded to RecipeActivity on every row tap.
     */
    private String category_id = "", category_name = "";
    /**
     * Set only when a request is started, so it stays null when the device was offline in
     * onCreate.
     */
    private getCategoryList categoryListTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_category);

        // The left-slide pair animates entry; onBackPressed plays the right-slide pair on exit.
        overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);

        Utils.ShowAds((LinearLayout) findViewById(R.id.adView), CategoryActivity.this, 1);

        // The caller must put both "category_id" and "category_name" extras, as MenuFragment's row
        // click does; a missing key leaves that field null.
        Bundle bundle = getIntent().getExtras();
        category_id = bundle.getString("category_id");
        category_name = bundle.getString("category_name");

        txtTitle = (TextView) findViewById(R.id.txtTitle);
        txtTitle.setTypeface(Utils.fontShivaji);
        txtTitle.setText(category_name);

        // instantiate toolbar
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // Blanks the toolbar's own title so the name shows once, in txtTitle with its custom
        // typeface.
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        // A tap anywhere on the toolbar and a tap on the navigation icon both close the screen,
        // without the right-slide exit animation that onBackPressed plays.
        toolbar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CategoryActivity.this.finish();
            }
        });
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CategoryActivity.this.finish();
            }
        });
        // Any exception here is only printed, so the screen still opens without the up arrow.
        try {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        listView = (ListView) findViewById(R.id.listView);

        // When offline, only the error dialog shows; no request is made and the list stays empty.
        if (Utils.isNetworkAvailable(CategoryActivity.this)) {
            categoryListTask = new getCategoryList();
            // The full endpoint URL arrives in doInBackground as params[0].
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
            // Dismissed here because a cancelled AsyncTask skips onPostExecute, which would
            // otherwise close it.
            categoryListTask.progressDialog.dismiss();
        }
    }

    public void onBackPressed() {
        // super.onBackPressed already finishes the screen; overridePendingTransition placed after
        // finishing swaps the default exit animation for the right-slide pair.
        super.onBackPressed();
        this.finish();
        overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
    }

    // get recipe list of the category from server using AsyncTask.
    private class getCategoryList extends AsyncTask<String, Void, Boolean> {

        /**
         * Shown in onPreExecute and dismissed in onPostExecute on every outcome, success or
         * failure, or in onDestroy when the screen goes first.
         */
        private Dialog progressDialog;
        /**
         * Written on the background thread only when the response has a body, and read in
         * onPostExecute only when the result is true.
         */
        private String responseString;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // declare progressbar dialog
            progressDialog = new Dialog(CategoryActivity.this, android.R.style.Theme_Translucent);
            // requestWindowFeature must come before setContentView, or Android throws.
            progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            progressDialog.setContentView(R.layout.custom_progress_dialog);
            progressDialog.setCancelable(Utils.isDialogCancelable);
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(
                    android.graphics.Color.TRANSPARENT));
            progressDialog.show();

            // Set Please Wait Text
            TextView txtPleaseWait = (TextView) progressDialog.findViewById(R.id.txtPleaseWait);
            txtPleaseWait.setTypeface(Utils.fontSegoeui, Typeface.BOLD);
            txtPleaseWait.setVisibility(View.VISIBLE);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            // Stays false when the response has no body or when anything throws. Every such
            // failure reaches the same internet-error dialog in onPostExecute.
            Boolean result = false;

            try {
                HttpClient httpclient = new DefaultHttpClient();
                HttpPost httppost = new HttpPost(params[0]);

                // Add your data
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
                // The form body carries one pair; for an id of "12" it becomes category_id=12.
                nameValuePairs.add(new BasicNameValuePair("category_id", category_id));

                UrlEncodedFormEntity ent = new UrlEncodedFormEntity(nameValuePairs);
                ent.setContentType("application/x-www-form-urlencoded;charset=UTF-8");
                httppost.setHeader("Accept", "application/json");
                httppost.setEntity(ent);

                // Execute HTTP Post Request
                HttpResponse response = httpclient.execute(httppost);
                HttpEntity resEntity = response.getEntity();

                if (resEntity != null) {

                    // Reads the whole body into a string before the connection manager is shut
                    // down.
                    responseString = EntityUtils.toString(response.getEntity());
                    httpclient.getConnectionManager().shutdown();
                    result = true;
                }
            } catch (Exception e) {
            }

            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            // hide progress dialog
            progressDialog.dismiss();

            // The HTTP status code is not examined: any response with a body counts as true here,
            // and parseJSONResponse decides whether the content holds recipes.
            if (result) {
                parseJSONResponse(responseString);
            } else {
                Utils.showErrorDialog(CategoryActivity.this, Utils.internetErrorTitle, Utils.internetErrorMessage);
            }
        }

    }

    // parse server response.
    private void parseJSONResponse(String jsonResp) {
        try {
            Gson gson = new Gson();
            recipeListItem = gson.fromJson(jsonResp, CategoryItem.class);

            // Gson returns null for an empty body, so the first check covers it. A missing
            // "status" makes equals throw, which lands in the catch below and shows the exception
            // dialog.
            if (recipeListItem != null && recipeListItem.data != null && recipeListItem.status.equals("success")) {

                // set its adapter.
                if (recipeListItem.data.size() > 0) {
                    recipeListAdapter = new RecipeListAdapter(recipeListItem.data);
                    listView.setAdapter(recipeListAdapter);
                } else {
                    Utils.showErrorDialog(CategoryActivity.this, "Response From Server", "No Data Found...");
                }
            } else {
                Utils.showErrorDialog(CategoryActivity.this, "Response From Server", "No Data Found...");
            }
        } catch (Exception ex) {
            // Malformed JSON makes Gson throw, which reaches this branch.
            Utils.showErrorDialog(CategoryActivity.this, Utils.exceptionErrorTitle, Utils.exceptionErrorMessage);
        }

    }

    // custom adapter class for listview.
    private class RecipeListAdapter extends BaseAdapter {
        /**
         * searchList is the list passed in and is what the list view shows; arrayList is a
         * separate copy made once, so filter can rebuild searchList and the full set survives any
         * filter.
         */
        private ArrayList<CategoryItem.Data> searchList, arrayList;

        public RecipeListAdapter(ArrayList<CategoryItem.Data> list) {
            this.searchList = list;

            arrayList = new ArrayList<CategoryItem.Data>();
            arrayList.addAll(searchList);
        }

        @Override
        public int getCount() {
            // Counts the filtered list, which equals the full list until filter runs.
            return searchList.size();
        }

        @Override
        public Object getItem(int position) {
            return searchList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View view, ViewGroup parent) {

            ViewHolder viewHolder = null;
            // A new row is inflated and its views looked up only once. The holder is stored in the
            // view's tag, so a recycled row skips the lookups and typeface setup.
            if (view == null) {
                view = getLayoutInflater().inflate(R.layout.list_item_category, parent, false);

                viewHolder = new ViewHolder();

                viewHolder.layoutMain = (RelativeLayout) view.findViewById(R.id.layoutMain);
                viewHolder.imgView = (ImageView) view.findViewById(R.id.imgView);
                viewHolder.txtName = (TextView) view.findViewById(R.id.txtName);
                viewHolder.txtName.setTypeface(Utils.fontDev, Typeface.NORMAL);
                viewHolder.txtCookTime = (TextView) view.findViewById(R.id.txtCookTime);
                viewHolder.txtCookTime.setTypeface(Utils.fontDev, Typeface.NORMAL);
                viewHolder.txtCalorie = (TextView) view.findViewById(R.id.txtCalorie);
                viewHolder.txtCalorie.setTypeface(Utils.fontDev, Typeface.NORMAL);
                viewHolder.txtPreTime = (TextView) view.findViewById(R.id.txtPreTime);
                viewHolder.txtPreTime.setTypeface(Utils.fontDev, Typeface.NORMAL);
                viewHolder.txtType = (TextView) view.findViewById(R.id.txtType);
                viewHolder.txtType.setTypeface(Utils.fontDev, Typeface.NORMAL);

                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }

            // Every field is rebound on each call because a recycled row may still show another
            // position's values.
            viewHolder.txtName.setText(searchList.get(position).name);
            viewHolder.txtName.setSingleLine(true);
            // A marquee only scrolls on a selected view, so the name is marked selected once it is
            // single-line.
            viewHolder.txtName.setSelected(true);
            viewHolder.txtName.setEllipsize(TextUtils.TruncateAt.MARQUEE);
            viewHolder.txtCookTime.setText(searchList.get(position).time_cook);
            viewHolder.txtCalorie.setText(searchList.get(position).calory);
            viewHolder.txtPreTime.setText(searchList.get(position).time_preparation);
            viewHolder.txtType.setText(searchList.get(position).type);

            // The image path is the list logo folder followed by the recipe id and photo name, for
            // example id "7" and photo "a.jpg" give ".../7/a.jpg". The loading drawable shows
            // until the image arrives and the error drawable replaces it on failure.
            Picasso.with(CategoryActivity.this).load("http://recipes.example/receipe/files/category_list/logo/" + searchList.get(position).id + "/" + searchList.get(position).photo).error(R.drawable.img_error).placeholder(R.drawable.img_loading).into(viewHolder.imgView);

            // The listener is replaced on each call so a recycled row opens the recipe at its
            // current position.
            viewHolder.layoutMain.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Utils.ShowFullScreenAds is called before RecipeActivity is started.
                    Utils.ShowFullScreenAds(CategoryActivity.this, 1);

                    Intent intent = new Intent(CategoryActivity.this, RecipeActivity.class);
                    intent.putExtra("name",searchList.get(position).name);
                    intent.putExtra("incredient",searchList.get(position).incredient);
                    intent.putExtra("method",searchList.get(position).method);
                    intent.putExtra("category_name",category_name);
                    startActivity(intent);
                }
            });

            return view;
        }

        // custom viewholder class
        private class ViewHolder {

            private RelativeLayout layoutMain;
            private ImageView imgView;
            private TextView txtName;
            private TextView txtCookTime;
            private TextView txtCalorie;
            private TextView txtPreTime;
            private TextView txtType;
        }

        public void filter(String charText) {
            // The query and each name are lowercased in the default locale, so "Dal" matches "dal"
            // and "Moong Dal".
            charText = charText.toLowerCase(Locale.getDefault());
            searchList.clear();
            // An empty query restores the full copy.
            if (charText.length() == 0) {
                searchList.addAll(arrayList);
            } else {
                for (CategoryItem.Data w : arrayList) {
                    if (w.name.toLowerCase(Locale.getDefault()).contains(charText)) {
                        searchList.add(w);
                    }
                }
            }
            // Tells the list view to redraw from the rebuilt searchList.
            notifyDataSetChanged();
        }

    }

}
