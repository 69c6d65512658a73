/*
 * Shows the recipes of one category that was chosen on the previous screen. onCreate reads the
 * category id and name from the launching intent. When a network is available, it starts a
 * background task that posts the id to the categoryList endpoint. The task's onPostExecute hands
 * the raw JSON to parseJSONResponse, which maps it into CategoryItem with Gson and installs
 * RecipeListAdapter on the list. Each row shows one recipe's texts and photo, and tapping a row
 * opens RecipeActivity with that recipe's name, ingredients and method. category_id and
 * category_name are fields shared by onCreate, the background request and the row click handler.
 */
package com.evnoto.saladrecipebook.category;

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
import com.evnoto.saladrecipebook.R;
import com.evnoto.saladrecipebook.Utils;
import com.evnoto.saladrecipebook.recipe.RecipeActivity;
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
     * Holds the last parsed server response; only parseJSONResponse sets it, so it stays null when
     * the request fails or never runs.
     */
    private CategoryItem recipeListItem = null;
    private RecipeListAdapter recipeListAdapter = null;
    private Toolbar toolbar;
    private ListView listView;
    /**
     * Empty until onCreate copies it from the intent extras; the background thread reads it, so it
     * must be set before the task executes, which onCreate does.
     */
    private String category_id = "";
    private TextView txtTitle;
    private String category_name = "";
    /**
     * Kept so onDestroy can cancel it; it stays null when no network was available at start.
     */
    private getCategoryList categoryListTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_category);
        // Slide-in pair for entering the screen; onBackPressed plays the reverse pair when
        // leaving.
        overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);

        // Ad work
        Utils.ShowAds((LinearLayout) findViewById(R.id.adView), this, 1);

        // Get Data from another activity
        final Bundle bundle = getIntent().getExtras();
        // The launching intent must carry both extras; MenuFragment's row click supplies exactly
        // these two keys.
        category_id = bundle.getString("category_id");
        category_name = bundle.getString("category_name");

        txtTitle = (TextView) findViewById(R.id.txtTitle);
        txtTitle.setTypeface(Utils.fontShivaji);
        txtTitle.setText(category_name);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // Blank toolbar title so the category name appears only in txtTitle, with its custom
        // typeface.
        toolbar.setTitle("");
        setSupportActionBar(toolbar);

        // Tapping anywhere on the toolbar closes the screen, just as its navigation icon does
        // below.
        toolbar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // Wrapped so that a failure to show the up arrow is only logged and does not stop the list
        // from loading.
        try {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        listView = (ListView) findViewById(R.id.listView);

        // Without a network the task is never created, the list stays empty and categoryListTask
        // stays null.
        if (Utils.isNetworkAvailable(CategoryActivity.this)) {
            categoryListTask = new getCategoryList();
            // The endpoint name is appended to Utils.APIPath; the task reads only strings[0].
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
        // overridePendingTransition must come after finish to replace the exit animation with the
        // slide-out pair.
        super.onBackPressed();
        finish();
        overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
    }

    /**
     * Runs one POST off the main thread. onPreExecute shows a wait dialog on the UI thread,
     * doInBackground stores the body in responseString, and onPostExecute, back on the UI thread,
     * dismisses the dialog and then either parses the body or reports an error. responseString is
     * written only in the background step and read only after that step returns.
     */
    private class getCategoryList extends AsyncTask<String, Void, Boolean> {

        private Dialog progressDialog;
        private String responseString;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // A translucent dialog whose window background is made transparent, so only the
            // custom_progress_dialog layout shows over the screen.
            progressDialog = new Dialog(CategoryActivity.this, android.R.style.Theme_Translucent);
            progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            progressDialog.setContentView(R.layout.custom_progress_dialog);
            // Whether back can dismiss the dialog is a global Utils setting.
            progressDialog.setCancelable(Utils.isDialogCancelable);
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            progressDialog.show();
            TextView txtPleaseWait = (TextView) progressDialog.findViewById(R.id.txtPleaseWait);
            txtPleaseWait.setTypeface(Utils.fontSegoeui, Typeface.BOLD);
            txtPleaseWait.setVisibility(View.VISIBLE);
        }

        @Override
        protected Boolean doInBackground(String... strings) {
            // Returns true only when the server sent a body. Any exception (no connection,
            // timeout, bad address) gives false, which onPostExecute reports as an internet error.
            Boolean result = false;
            try {
                HttpClient httpClient = new DefaultHttpClient();
                HttpPost httpPost = new HttpPost(strings[0]);
                List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>(1);

                // The only form field; with category_id "12" the posted body is category_id=12.
                nameValuePair.add(new BasicNameValuePair("category_id", category_id));
                UrlEncodedFormEntity entity = new UrlEncodedFormEntity(nameValuePair);
                entity.setContentType("application/x-www-form-urlencoded;charset=UTF-8");
                httpPost.setHeader("Accept", "application/json");
                httpPost.setEntity(entity);
                HttpResponse httpResponse = httpClient.execute(httpPost);
                HttpEntity httpEntity = httpResponse.getEntity();

                // A response without an entity leaves result false and responseString null.
                if (httpEntity != null) {
                    responseString = EntityUtils.toString(httpResponse.getEntity());
                    // The body has already been copied into a string, so the connection is no
                    // longer needed.
                    httpClient.getConnectionManager().shutdown();
                    result = true;
                }
            } catch (Exception e) {
                result = false;
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // The dialog is closed before parsing so that any dialog raised by parseJSONResponse
            // is not hidden behind it.
            progressDialog.dismiss();
            if (result) {
                parseJSONResponse(responseString);
            } else {
                Utils.showErrorDialog(CategoryActivity.this, Utils.internetErrorTitle, Utils.internetErrorMessage);
            }
        }
    }

    /**
     * Shows the list only when the JSON maps to an object whose status is exactly "success" and
     * whose data list is non-empty. A missing data list, any other status or an empty list all
     * give the same "No Data Found" dialog. Malformed JSON or any other exception gives the
     * exception dialog instead.
     */
    private void parseJSONResponse(String jResponse) {
        try {
            Gson gson = new Gson();
            recipeListItem = gson.fromJson(jResponse, CategoryItem.class);
            if (recipeListItem != null
                    && recipeListItem.data != null
                    && recipeListItem.status.equals("success")) {
                if (recipeListItem.data.size() > 0) {
                    // The adapter receives the parsed list itself as the list it displays.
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

    // Category List Adapter
    private class RecipeListAdapter extends BaseAdapter {
        /**
         * searchList is what the rows show and is the same list object the adapter was built with;
         * arrayList is the adapter's own full copy, which filter rebuilds searchList from.
         */
        private ArrayList<CategoryItem.Data> searchList, arrayList;

        public RecipeListAdapter(ArrayList<CategoryItem.Data> searchList) {
            this.searchList = searchList;
            arrayList = new ArrayList<CategoryItem.Data>();
            // The copy is taken before any filtering, so filter can always restore every item.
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
            // The position doubles as the id, so ids change when filtering reorders the rows.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // View holder recycling: a new row inflates the layout and caches its child views in a
            // ViewHolder tag, a recycled row reuses that tag, and the data binding below runs in
            // both cases.
            ViewHolder viewHolder;
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.list_item_category, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.layoutMain = (RelativeLayout) convertView.findViewById(R.id.layoutMain);
                viewHolder.imgView = (ImageView) convertView.findViewById(R.id.imgView);

                viewHolder.txtName = (TextView) convertView.findViewById(R.id.txtName);
                viewHolder.txtName.setTypeface(Utils.fontSegoeui, Typeface.NORMAL);

                viewHolder.txtCookTime = (TextView) convertView.findViewById(R.id.txtCookTime);
                viewHolder.txtCookTime.setTypeface(Utils.fontSegoeui, Typeface.NORMAL);

                viewHolder.txtCalorie = (TextView) convertView.findViewById(R.id.txtCalorie);
                viewHolder.txtCalorie.setTypeface(Utils.fontSegoeui, Typeface.NORMAL);

                viewHolder.txtPreTime = (TextView) convertView.findViewById(R.id.txtPreTime);
                viewHolder.txtPreTime.setTypeface(Utils.fontSegoeui, Typeface.NORMAL);

                viewHolder.txtType = (TextView) convertView.findViewById(R.id.txtType);
                viewHolder.txtType.setTypeface(Utils.fontSegoeui, Typeface.NORMAL);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            // The single line and the selected state are what let the MARQUEE ellipsize scroll
            // long names; without setSelected the text would not move.
            viewHolder.txtName.setText(searchList.get(position).name);
            viewHolder.txtName.setSingleLine(true);
            viewHolder.txtName.setSelected(true);
            viewHolder.txtName.setEllipsize(TextUtils.TruncateAt.MARQUEE);

            viewHolder.txtCookTime.setText(searchList.get(position).time_cook);
            viewHolder.txtCalorie.setText(searchList.get(position).calory);
            viewHolder.txtPreTime.setText(searchList.get(position).time_preparation);
            viewHolder.txtType.setText(searchList.get(position).type);

            // The image path is built from the recipe id and then its photo file name. Picasso
            // shows img_loading while fetching and img_error if the load fails, and a recycled
            // row's ImageView simply gets the new request.
            Picasso.with(CategoryActivity.this)
                    .load("http://recipes.example/receipe/files/category_list/logo/" + searchList.get(position).id + "/"
                            + searchList.get(position).photo)
                    .error(R.drawable.img_error)
                    .placeholder(R.drawable.img_loading)
                    .into(viewHolder.imgView);

            // A new listener is set on every bind and captures the current position, so a recycled
            // row opens the recipe it now shows.
            viewHolder.layoutMain.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Show ads after every perticular clicks
                    Utils.ShowFullScreenAds(CategoryActivity.this, 1);

                    // RecipeActivity receives the recipe's texts directly rather than an id, along
                    // with the category name passed through unchanged.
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
         * Case-insensitive substring match on the name in the default locale; an empty string
         * restores every item. For example, "gre" keeps "Greek Salad" and "Green Bean". searchList
         * is the list being displayed, so it is cleared and refilled in place before the redraw.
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
     * Caches one row's child views so that recycled rows skip repeated findViewById calls.
     */
    private class ViewHolder {
        private RelativeLayout layoutMain;
        private ImageView imgView;
        private TextView txtName, txtCookTime, txtCalorie, txtPreTime, txtType;
    }

}
