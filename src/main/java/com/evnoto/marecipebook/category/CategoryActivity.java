/*
 * Shows the recipes of one category, picked by the category_id and category_name extras of the
 * intent that starts it. onCreate sets up the title, toolbar and banner, then starts
 * getCategoryList if the network is up. getCategoryList posts category_id to the categoryList
 * endpoint on a worker thread while a wait dialog shows. Its onPostExecute hands the body to
 * parseJSONResponse, which maps it onto CategoryItem with Gson and fills the list through
 * RecipeListAdapter. Tapping a row shows a full-screen ad and opens RecipeActivity with that
 * recipe's name, ingredient and method texts.
 */
package com.evnoto.marecipebook.category;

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
import com.evnoto.marecipebook.R;
import com.evnoto.marecipebook.Utils;
import com.evnoto.marecipebook.recipe.RecipeActivity;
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

/**
 * category_id goes into the request body, while category_name is both the screen title and an
 * extra passed on to every recipe opened from here.
 */
public class CategoryActivity extends AppCompatActivity {

    private ListView listView;
    /**
     * Holds the last parsed response; it stays null until a response has been parsed.
     */
    private CategoryItem recipeListItem = null;
    private RecipeListAdapter recipeListAdapter = null;
    private Toolbar toolbar;
    private TextView txtTitle;
    private String category_id = "", category_name = "";
    /**
     * Kept so onDestroy can cancel it; it stays null when there was no network at start, and
     * onDestroy then skips the cancel.
     */
    private getCategoryList categoryListTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_category);
        // Slides in from the left, mirrored by the right-side animation in onBackPressed.
        overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);

        // The banner goes into adView; the last argument 1 is the same value this screen passes to
        // ShowFullScreenAds, where the menu screen passes 0.
        Utils.ShowAds((LinearLayout) findViewById(R.id.adView), CategoryActivity.this, 1);

        // Extras are read without a null check, so the screen expects to be started with both
        // keys, as MenuFragment's row click does.
        Bundle bundle = getIntent().getExtras();
        category_id = bundle.getString("category_id");
        category_name = bundle.getString("category_name");

        txtTitle = (TextView) findViewById(R.id.txtTitle);
        txtTitle.setTypeface(Utils.fontShivaji);
        txtTitle.setText(category_name);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // An empty toolbar title leaves txtTitle, in the custom font, as the only visible title.
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        // A tap anywhere on the toolbar closes the screen, the same as the up arrow below.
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
        // Guards against getSupportActionBar returning null, so a missing action bar cannot stop
        // onCreate.
        try {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } catch (Exception e) {
            e.printStackTrace();
        }

        listView = (ListView) findViewById(R.id.listView);
        // Without network only the error dialog shows; the list stays empty and this screen offers
        // no retry.
        if (Utils.isNetworkAvailable(CategoryActivity.this)) {
            categoryListTask = new getCategoryList();
            // The full URL arrives in doInBackground as params[0].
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
        // The transition is overridden after finish so the exit plays the right-side animation
        // instead of the default one.
        super.onBackPressed();
        finish();
        overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
    }

    /**
     * Runs on the UI thread from onPostExecute and has three outcomes: the adapter is set, a "No
     * Data Found" dialog appears, or the exception dialog appears. For example,
     * {"status":"success","data":[]} passes the first check, has size 0 and ends in the "No Data
     * Found" dialog.
     */
    private void parseJSONResponse(String jsonResp) {
        try {
            Gson gson = new Gson();
            recipeListItem = gson.fromJson(jsonResp, CategoryItem.class);

            // The null checks run before data.size(), so a body without a data array ends in the
            // dialog rather than throwing.
            if (recipeListItem != null && recipeListItem.data != null && recipeListItem.status.equals("success")) {

                if (recipeListItem.data.size() > 0) {
                    // The adapter keeps recipeListItem.data itself as its shown list, not a copy.
                    recipeListAdapter = new RecipeListAdapter(recipeListItem.data);
                    listView.setAdapter(recipeListAdapter);
                } else {
                    Utils.showErrorDialog(this, "Response From Server", "No Data Found...");
                }
            } else {
                Utils.showErrorDialog(this, "Response From Server", "No Data Found...");
            }
        } catch (Exception e) {
            // Malformed JSON, or a value Gson cannot map onto CategoryItem, lands here.
            Utils.showErrorDialog(CategoryActivity.this, Utils.exceptionErrorTitle, Utils.exceptionErrorMessage);
        }
    }

    /**
     * Takes the URL as a String and returns a Boolean; the body itself waits in responseString
     * between doInBackground and onPostExecute, because the Boolean only says whether a body was
     * read.
     */
    private class getCategoryList extends AsyncTask<String, Void, Boolean> {

        private Dialog progressDialog;
        private String responseString;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // A full-screen translucent dialog with no title and a transparent background, so only
            // the custom wait layout is visible; Utils decides whether the user can cancel it.
            progressDialog = new Dialog(CategoryActivity.this, android.R.style.Theme_Translucent);
            progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            progressDialog.setContentView(R.layout.custom_progress_dialog);
            progressDialog.setCancelable(Utils.isDialogCancelable);
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            progressDialog.show();

            TextView txtPleaseWait = (TextView) progressDialog.findViewById(R.id.txtPleaseWait);
            txtPleaseWait.setTypeface(Utils.fontSegoeui, Typeface.BOLD);
            txtPleaseWait.setVisibility(View.VISIBLE);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            Boolean result;

            try {
                HttpClient httpClient = new DefaultHttpClient();
                HttpPost httpPost = new HttpPost(params[0]);

                // The capacity is 1 because exactly one form field is sent.
                List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>(1);
                nameValuePair.add(new BasicNameValuePair("category_id", category_id));

                UrlEncodedFormEntity entity = new UrlEncodedFormEntity(nameValuePair);
                entity.setContentType("application/x-www-form-urlencoded;charset=UTF-8");
                httpPost.setHeader("Accept", "application/json");
                httpPost.setEntity(entity);

                HttpResponse httpResponse = httpClient.execute(httpPost);
                HttpEntity httpEntity = httpResponse.getEntity();

                if (httpEntity != null) {
                    responseString = EntityUtils.toString(httpResponse.getEntity());
                    // The connection manager is shut down only after the body has been read into a
                    // String.
                    httpClient.getConnectionManager().shutdown();
                    result = true;
                } else {
                    result = false;
                }
            } catch (Exception e) {
                result = false;
            }

            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // The dialog is dismissed before branching, so neither outcome leaves it on screen.
            progressDialog.dismiss();

            // false here covers both a thrown exception and a response with no entity, and both
            // show the internet error.
            if (result) {
                parseJSONResponse(responseString);
            } else {
                Utils.showErrorDialog(CategoryActivity.this, Utils.internetErrorTitle, Utils.internetErrorMessage);
            }
        }
    }

    /**
     * searchList is the list shown, the same object as the parsed data. arrayList is a full copy
     * made in the constructor, so filter can rebuild searchList from it.
     */
    private class RecipeListAdapter extends BaseAdapter {

        private ArrayList<CategoryItem.Data> searchList;
        private ArrayList<CategoryItem.Data> arrayList;

        public RecipeListAdapter(ArrayList<CategoryItem.Data> searchResults) {
            searchList = searchResults;
            arrayList = new ArrayList<CategoryItem.Data>();
            arrayList.addAll(searchList);
        }

        @Override
        public int getCount() {
            // The count follows searchList, so after filter the list shows only the matches.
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
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            // Each row is inflated and its views looked up once; recycled rows get their holder
            // back from the tag.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.list_item_category, parent, false);
                holder = new ViewHolder();

                holder.layoutMain = (RelativeLayout) convertView.findViewById(R.id.layoutMain);
                holder.imgView = (ImageView) convertView.findViewById(R.id.imgView);
                holder.txtName = (TextView) convertView.findViewById(R.id.txtName);
                holder.txtName.setTypeface(Utils.fontShivaji, Typeface.NORMAL);
                holder.txtCookTime = (TextView) convertView.findViewById(R.id.txtCookTime);
                holder.txtCookTime.setTypeface(Utils.fontShivaji, Typeface.NORMAL);
                holder.txtCalorie = (TextView) convertView.findViewById(R.id.txtCalorie);
                holder.txtCalorie.setTypeface(Utils.fontShivaji, Typeface.NORMAL);
                holder.txtPreTime = (TextView) convertView.findViewById(R.id.txtPreTime);
                holder.txtPreTime.setTypeface(Utils.fontShivaji, Typeface.NORMAL);
                holder.txtType = (TextView) convertView.findViewById(R.id.txtType);
                holder.txtType.setTypeface(Utils.fontShivaji, Typeface.NORMAL);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Every field is set on each call, because a recycled row still holds the previous
            // item's text.
            holder.txtName.setText(searchList.get(position).name);
            // A long name scrolls as a single-line marquee; setSelected is needed because a
            // marquee only runs on a selected view.
            holder.txtName.setSingleLine(true);
            holder.txtName.setSelected(true);
            holder.txtName.setEllipsize(TextUtils.TruncateAt.MARQUEE);

            holder.txtCookTime.setText(searchList.get(position).time_cook);
            holder.txtCalorie.setText(searchList.get(position).calory);
            holder.txtPreTime.setText(searchList.get(position).time_preparation);
            holder.txtType.setText(searchList.get(position).type);

            // The image path is built from the item's id and photo file name; Picasso shows
            // img_loading while fetching and img_error if the load fails.
            Picasso.with(CategoryActivity.this).load("http://recipes.example/receipe/files/category_list/logo/"+searchList.get(position).id+"/"+searchList.get(position).photo).error(R.drawable.img_error).placeholder(R.drawable.img_loading).into(holder.imgView);

            // A new listener is set on every bind and captures this position, so a recycled row
            // opens the item it now shows.
            holder.layoutMain.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Utils.ShowFullScreenAds(CategoryActivity.this, 1);

                    Intent intent = new Intent(CategoryActivity.this, RecipeActivity.class);
                    intent.putExtra("name", searchList.get(position).name);
                    intent.putExtra("incredient", searchList.get(position).incredient);
                    intent.putExtra("method", searchList.get(position).method);
                    // The category name is passed through from this screen's own extras, not from
                    // the item.
                    intent.putExtra("category_name", category_name);
                    startActivity(intent);
                }
            });

            return convertView;
        }

        /**
         * Matching is a substring test on lower-cased names in the default locale. With names
         * "Puran Poli" and "Poha", filter("PO") keeps both, filter("ran") keeps only "Puran Poli",
         * and "" restores all. Clearing searchList also clears recipeListItem.data, since they are
         * the same list.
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
     * Caches a row's views in its tag so getView skips findViewById on recycled rows.
     */
    private class ViewHolder {
        private RelativeLayout layoutMain;
        private ImageView imgView;
        private TextView txtName, txtCookTime, txtCalorie, txtPreTime, txtType;
    }
}
