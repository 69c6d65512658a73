/*
 * Shows the recipes of one category, chosen by the category_id and category_name extras of the
 * starting intent. onCreate reads the extras and sets up the toolbar and list. When the network is
 * up, it starts getCategoryList, which posts category_id to the categoryList endpoint off the main
 * thread while a wait dialog covers the screen. onPostExecute hands the raw body to
 * parseJSONResponse, which maps it with Gson onto CategoryItem and fills the list through
 * RecipeListAdapter, or shows an error dialog. Tapping a row shows a full-screen ad and opens
 * RecipeActivity with that recipe's text.
 */
package com.evnoto.ricerecipebook.category;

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
import com.evnoto.ricerecipebook.R;
import com.evnoto.ricerecipebook.Utils;
import com.evnoto.ricerecipebook.recipe.RecipeActivity;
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

    /**************
     * Global Classes
     *****************/

    private CategoryItem recipeListItem = null;
    private RecipeListAdapter recipeListAdapter = null;
    /**
     * Kept so onDestroy can cancel the request; it stays null when no network was found in
     * onCreate.
     */
    private getCategoryList categoryListTask;

    /*****************
     * Extras
     ********************/

    private String category_id = "";
    private String category_name = "";

    /****************
     * View Objects
     *********************/

    private TextView txtTitle;
    private Toolbar toolbar;
    private ListView listView;

    /********************
     * On Create Method
     **********************/

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set layout
        setContentView(R.layout.activity_category);

        // Slide-in animation on entry; onBackPressed plays the matching slide-out pair.
        overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);

        /******************* Banner Ads ****************/

        Utils.ShowAds((LinearLayout) findViewById(R.id.adView), this, 1);

        /***********************
         * Getting extras from bundle
         *****************************/
        Bundle b = getIntent().getExtras();

        category_id = b.getString("category_id");
        category_name = b.getString("category_name");

        /****************
         * Initialize object of views
         ***********************/

        txtTitle = (TextView) findViewById(R.id.txtTitle);
        txtTitle.setTypeface(Utils.fontShivaji);
        txtTitle.setText(category_name);

        // The toolbar's own title is cleared so that only txtTitle, with its custom typeface,
        // shows the category name.
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("");

        setSupportActionBar(toolbar);

        // A tap anywhere on the toolbar closes the screen, as does the up arrow below.
        toolbar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                finish();
            }
        });

        // getSupportActionBar can return null, and the catch keeps that from stopping the rest of
        // onCreate.
        try {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } catch (Exception e) {
            e.printStackTrace();
        }

        listView = (ListView) findViewById(R.id.listView);

        /**********
         * Checking Internet Connection and calling API
         **********/

        if (Utils.isNetworkAvailable(this)) {
            categoryListTask = new getCategoryList();
            categoryListTask.execute(Utils.APIPath + "categoryList");
        } else {
            Utils.showErrorDialog(this, Utils.internetErrorTitle, Utils.internetErrorMessage);
        }
    }

    /**********************
     * On Destroy Method
     **************************/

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

    /**********************
     * Back Press Method
     **********************/

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
        // Called after finish so the slide-right pair plays as this screen leaves, mirroring the
        // entry animation.
        overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
    }

    /*********************
     * Async Task get Receipe List
     ******************************/

    private class getCategoryList extends AsyncTask<String, Void, Boolean> {
        /**
         * Shown in onPreExecute and dismissed in onPostExecute on every outcome, or in onDestroy
         * when the screen goes first, so the screen stays covered for the whole request unless
         * Utils.isDialogCancelable allows cancelling.
         */
        private Dialog progressDialog;
        /**
         * Raw response body, written on the background thread and read in onPostExecute; it is
         * only set when doInBackground returns true.
         */
        private String responseString;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Set progress bar
            progressDialog = new Dialog(CategoryActivity.this, android.R.style.Theme_Translucent);
            // A translucent dialog with a transparent window background, so only the
            // custom_progress_dialog layout shows over the list.
            progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            progressDialog.setContentView(R.layout.custom_progress_dialog);
            progressDialog.setCancelable(Utils.isDialogCancelable);
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            progressDialog.show();

            // The custom_progress_dialog layout must contain txtPleaseWait, or the next line
            // throws inside onPreExecute.
            TextView txtPleaseWait = (TextView) progressDialog.findViewById(R.id.txtPleaseWait);
            txtPleaseWait.setTypeface(Utils.fontSegoeui, Typeface.BOLD);
            txtPleaseWait.setVisibility(View.VISIBLE);
        }

        @Override
        protected Boolean doInBackground(String... params) {

            try {

                // Posts category_id as one URL-encoded UTF-8 form field and asks for JSON back.
                HttpClient httpClient = new DefaultHttpClient();
                HttpPost httpPost = new HttpPost(params[0]);
                List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>(1);
                nameValuePair.add(new BasicNameValuePair("category_id", category_id));

                UrlEncodedFormEntity entity = new UrlEncodedFormEntity(nameValuePair);
                entity.setContentType("application/x-www-form-urlencoded;charset=UTF-8");

                httpPost.setHeader("Accept", "application/json");
                httpPost.setEntity(entity);

                // Blocks this worker thread until the server answers; any exception here, such as
                // no route or an invalid URL, returns false and leads to the network error dialog.
                HttpResponse httpResponse = httpClient.execute(httpPost);

                HttpEntity httpEntity = httpResponse.getEntity();

                // The HTTP status code is not examined: any response with a body returns true, and
                // parseJSONResponse decides whether it holds data.
                if (httpEntity != null) {
                    // Get server JSON response
                    responseString = EntityUtils.toString(httpResponse.getEntity());
                    // Shut down only after toString has read the whole body, because closing the
                    // connection first would cut off the stream.
                    httpClient.getConnectionManager().shutdown();
                    return true;
                }
            } catch (Exception e) {
                return false;
            }

            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            // Dismissed before either branch, so the error dialog or the filled list is never left
            // behind the wait screen.
            progressDialog.dismiss();

            if (result == true) {

                parseJSONResponse(responseString);

            } else {
                Utils.showErrorDialog(CategoryActivity.this, Utils.internetErrorTitle, Utils.internetErrorMessage);
            }

        }

    }


    /*****************
     * parse Recipe List Response
     *********************/

    private void parseJSONResponse(String response) {

        try {

            Gson gson = new Gson();
            // Gson maps the keys status and data onto CategoryItem; a body that is not JSON of
            // that shape throws, and the catch below shows the exception dialog.
            recipeListItem = gson.fromJson(response, CategoryItem.class);

            if (recipeListItem != null) {
                // Only a non-null data list with status exactly "success" counts. For example,
                // {"status":"fail"} gets the No Data dialog, while a missing status throws
                // NullPointerException here and ends in the exception dialog.
                if (recipeListItem.data != null && recipeListItem.status.equals("success")) {
                    // An empty list also gets the No Data dialog, and the ListView is left without
                    // an adapter.
                    if (recipeListItem.data.size() > 0) {
                        recipeListAdapter = new RecipeListAdapter(recipeListItem.data);
                        listView.setAdapter(recipeListAdapter);

                    } else {
                        Utils.showErrorDialog(CategoryActivity.this, "Response From Server", "No Data Found...");
                    }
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

    /*******************
     * Holder Class
     * ***************************/

    private class ViewHolder {
        /**
         * The row's views are found once per inflated row and stored as its tag, so binding a
         * recycled row needs no layout search.
         */
        private RelativeLayout layoutMain;
        private ImageView imgView;
        private TextView txtName;
        private TextView txtCookTime;
        private TextView txtCalorie;
        private TextView txtPreTime;
        private TextView txtType;
    }

    /**************
     * Adapter Class
     *****************************/

    private class RecipeListAdapter extends BaseAdapter {

        /**
         * searchList is the caller's list itself and is what the ListView shows; arrayList is a
         * private copy of every item, so filter can rebuild searchList from it.
         */
        private ArrayList<CategoryItem.Data> searchList;
        private ArrayList<CategoryItem.Data> arrayList;

        public RecipeListAdapter(ArrayList<CategoryItem.Data> from) {
            this.searchList = from;
            this.arrayList = new ArrayList<CategoryItem.Data>();
            this.arrayList.addAll(from);
        }

        @Override
        public int getCount() {
            // The count comes from searchList, so filtering changes how many rows the ListView
            // asks for.
            return searchList.size();
        }

        @Override
        public Object getItem(int position) {
            return searchList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, so ids shift whenever filter changes the list.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            // when first time Load
            if (convertView == null) {

                // A row is inflated only when the ListView has none to recycle. Typefaces are set
                // here once because they stay with the recycled view.
                convertView = getLayoutInflater().inflate(R.layout.list_item_category, parent, false);

                // Binding view to ViewHolder
                holder = new ViewHolder();

                holder.layoutMain = (RelativeLayout) convertView.findViewById(R.id.layoutMain);
                holder.imgView = (ImageView) convertView.findViewById(R.id.imgView);

                holder.txtName = (TextView) convertView.findViewById(R.id.txtName);
                holder.txtName.setTypeface(Utils.fontDev, Typeface.NORMAL);

                holder.txtCookTime = (TextView) convertView.findViewById(R.id.txtCookTime);
                holder.txtCookTime.setTypeface(Utils.fontDev, Typeface.NORMAL);

                holder.txtCalorie = (TextView) convertView.findViewById(R.id.txtCalorie);
                holder.txtCalorie.setTypeface(Utils.fontDev, Typeface.NORMAL);

                holder.txtPreTime = (TextView) convertView.findViewById(R.id.txtPreTime);
                holder.txtPreTime.setTypeface(Utils.fontDev, Typeface.NORMAL);

                holder.txtType = (TextView) convertView.findViewById(R.id.txtType);
                holder.txtType.setTypeface(Utils.fontDev, Typeface.NORMAL);

                convertView.setTag(holder);

            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            /************
             * Set Details
             *******************/

            holder.txtName.setText(searchList.get(position).name);
            // A single line plus selection plus marquee makes a long name scroll instead of
            // wrapping; a marquee only runs while the view is selected.
            holder.txtName.setSingleLine(true);
            holder.txtName.setSelected(true);
            holder.txtName.setEllipsize(TextUtils.TruncateAt.MARQUEE);

            holder.txtCookTime.setText(searchList.get(position).time_cook);
            holder.txtCalorie.setText(searchList.get(position).calory);
            holder.txtPreTime.setText(searchList.get(position).time_preparation);
            holder.txtType.setText(searchList.get(position).type);

            // The image path is built from the row's id and photo file name. Picasso shows
            // img_loading while fetching and img_error on failure, and loading into a recycled
            // ImageView replaces that view's earlier request.
            Picasso.with(CategoryActivity.this).load("http://recipebook.example/receipe/files/category_list/logo/" + searchList.get(position).id + "/" + searchList.get(position).photo).error(R.drawable.img_error).placeholder(R.drawable.img_loading).into(holder.imgView);

            // A new listener is set on every bind, so a recycled row opens the recipe at its
            // current position and not the one it was first made for.
            holder.layoutMain.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    /**************** Full screen Ads ************/

                    Utils.ShowFullScreenAds(CategoryActivity.this, 1);

                    /*****************
                     * Open Recipe activity
                     *************************/

                    Intent intent = new Intent(CategoryActivity.this, RecipeActivity.class);
                    // The recipe text goes over as extras from the loaded list; these key names,
                    // spelled as they are, must match what RecipeActivity reads.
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
         * Case-insensitive substring match on name in the default locale; empty text restores
         * every item. For example, with Jeera Rice and Lemon Rice loaded, filter("LEMON") leaves
         * one row and filter("") brings both back. Because searchList is recipeListItem.data, that
         * list changes too.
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
            // Makes the ListView ask getCount and getView again for the rebuilt searchList.
            notifyDataSetChanged();
        }
    }
}
