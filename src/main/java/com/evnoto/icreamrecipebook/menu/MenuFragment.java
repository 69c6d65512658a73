/*
 * Shows the top-level category menu and loads ad ids. onCreateView starts getMenu if a network is
 * reported available; the task POSTs type=14 and hands the body to parseJSONResponse. That method
 * fills MenuAdapter from MenuItem.data, then rebuilds the shared Utils.bannerIds and
 * Utils.fullScreenIds from the Ad array before showing a banner in adView. Tapping a category
 * opens CategoryActivity with that category's id and name, the two extras it reads.
 */
package com.evnoto.icreamrecipebook.menu;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.evnoto.icreamrecipebook.MainActivity;
import com.evnoto.icreamrecipebook.R;
import com.evnoto.icreamrecipebook.Utils;
import com.evnoto.icreamrecipebook.category.CategoryActivity;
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
import org.json.JSONArray;
import org.json.JSONObject;

public class MenuFragment extends Fragment {

    private ListView listView;
    private MenuItem menuItem = null;
    private MenuAdapter menuAdapter = null;
    /**
     * The banner container; it is filled only after parsing, once the ad ids from the response are
     * stored.
     */
    private LinearLayout adView;
    /**
     * Kept for onDestroyView; stays null when no network was found.
     */
    private getMenu menuTask;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_menu, container, false);

        adView = (LinearLayout) rootView.findViewById(R.id.adView);
        listView = (ListView) rootView.findViewById(R.id.listView);
        // Without a network nothing is requested, menuTask stays null and only an error dialog
        // shows.
        if (Utils.isNetworkAvailable(getActivity())) {
            menuTask = new getMenu();
            menuTask.execute(Utils.APIPath + "category");
        } else {
            Utils.showErrorDialog(getActivity(), Utils.internetErrorTitle, Utils.internetErrorMessage);
        }

        // The root view must be focusable in touch mode and hold focus to get key events;
        // otherwise the back-key listener below is never called.
        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();

        rootView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Acts on key release only, setting MainActivity's title to Home and selectedItem
                // to 0; returning false leaves the back press unconsumed, so normal back handling
                // still runs.
                if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                    MainActivity.setActionbarTitle("Home");
                    MainActivity.selectedItem = 0;
                }
                return false;
            }
        });

        return rootView;
    }

    // A request still running when the view goes (a rotation, leaving the screen) is cancelled
    // and its wait dialog closed, so it never reaches a destroyed screen; a new view asks again.
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (menuTask != null) {
            menuTask.cancel(true);
            menuTask.progressDialog.dismiss();
        }
    }

    /**
     * Same cycle as the category screen's task: wait dialog on the UI thread, POST on a background
     * thread, then parse or show an error on the UI thread.
     */
    private class getMenu extends AsyncTask<String, Void, Boolean> {

        /**
         * Dismissed in onPostExecute, or by onDestroyView after cancelling, since a cancelled
         * AsyncTask skips onPostExecute.
         */
        private Dialog progressDialog;
        private String responseString;

        protected void onPreExecute() {
            super.onPreExecute();

            // Built on getActivity(), so the task must start while the fragment is attached, as it
            // does from onCreateView.
            progressDialog = new Dialog(getActivity(), android.R.style.Theme_Translucent);
            progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            progressDialog.setContentView(R.layout.custom_progress_dialog);
            progressDialog.setCancelable(Utils.isDialogCancelable);
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            progressDialog.show();

            TextView txtPleaseWait = (TextView) progressDialog.findViewById(R.id.txtPleaseWait);
            txtPleaseWait.setTypeface(Utils.fontSegoeui, Typeface.BOLD);
            txtPleaseWait.setVisibility(View.VISIBLE);

        }

        protected Boolean doInBackground(String... param) {

            Boolean result = false;

            try {
                HttpClient httpClient = new DefaultHttpClient();
                HttpPost httpPost = new HttpPost(param[0]);

                List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>(1);
                // The body is always type=14; no value from the screen is sent.
                nameValuePair.add(new BasicNameValuePair("type", "14"));
                UrlEncodedFormEntity urlEncodedFormEntity = new UrlEncodedFormEntity(nameValuePair);
                urlEncodedFormEntity.setContentType("application/x-www-form-urlencoded;charset=UTF-8");
                httpPost.setHeader("Accept", "application/json");
                httpPost.setEntity(urlEncodedFormEntity);

                HttpResponse httpResponse = httpClient.execute(httpPost);
                HttpEntity httpEntity = httpResponse.getEntity();
                // Success only means a body came back; the HTTP status is not examined.
                if (httpEntity != null) {
                    // The body is read before shutdown, because shutting down the connection
                    // manager releases the underlying connection.
                    responseString = EntityUtils.toString(httpResponse.getEntity());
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

            // Closing the wait dialog first keeps the list or an error dialog from sitting behind
            // it.
            progressDialog.dismiss();
            if (result) {
                parseJSONResponse(responseString);
            } else {
                Utils.showErrorDialog(getActivity(), Utils.internetErrorTitle, Utils.internetErrorMessage);
            }
        }
    }

    /**
     * Needs status equal to "success" and a non-null data array. An empty array shows the no-data
     * dialog but still lets the ad ids be read afterwards, and a null status throws into the
     * catch.
     */
    private void parseJSONResponse(String responseString) {
        try {
            Gson gson = new Gson();
            menuItem = gson.fromJson(responseString, MenuItem.class);
            if (menuItem != null && menuItem.data != null && menuItem.status.equals("success")) {
                if (menuItem.data.size() > 0) {
                    menuAdapter = new MenuAdapter(menuItem.data);
                    listView.setAdapter(menuAdapter);
                } else {
                    Utils.showErrorDialog(getActivity(), "Response From Server", "No Data Found...");
                }

                // The same body is parsed a second time with org.json because MenuItem has no
                // field for the Ad array, so Gson leaves it out.
                JSONObject jObject = new JSONObject(responseString);
                // Both arrays are replaced before reading, so a response without an Ad key leaves
                // them empty instead of holding ids from an earlier response.
                Utils.bannerIds = new JSONArray();
                Utils.fullScreenIds = new JSONArray();
                if (jObject != null && jObject.has("Ad")) {
                    JSONArray array = jObject.getJSONArray("Ad");

                    // Entries pair by index: element i of Ad gives bannerIds[i] from its bannar
                    // field and fullScreenIds[i] from full. An entry missing either key throws
                    // JSONException, which the catch reports, and earlier indexes stay filled.
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject json = array.getJSONObject(i);
                        Utils.bannerIds.put(i, json.getString("bannar"));
                        Utils.fullScreenIds.put(i, json.getString("full"));
                    }

                }

                // The banner is requested only on this success path, after the ids are stored.
                Utils.ShowAds(adView, getActivity(), 0);

            } else {
                Utils.showErrorDialog(getActivity(), "Response From Server", "No Data Found...");
            }
        } catch (Exception e) {
            Utils.showErrorDialog(getActivity(), Utils.exceptionErrorTitle, Utils.exceptionErrorMessage);
        }
    }

    /**
     * Binds MenuItem.Data categories to list_item_menu rows; searchList is what the list shows and
     * is the same object as menuItem.data, while arrayList holds an independent copy so filter can
     * restore every category.
     */
    private class MenuAdapter extends BaseAdapter {

        private ArrayList<MenuItem.Data> searchList;
        private ArrayList<MenuItem.Data> arrayList;

        public MenuAdapter(ArrayList<MenuItem.Data> list) {
            searchList = list;
            arrayList = new ArrayList<MenuItem.Data>();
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
            // Ids are positions, so they shift when filter drops rows.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final ViewHolder viewHolder;

            // Views are looked up and fonts set only when a row is first inflated; recycled rows
            // take the holder from the tag.
            if (convertView == null) {
                convertView = getActivity().getLayoutInflater().inflate(R.layout.list_item_menu, parent, false);

                viewHolder = new ViewHolder();
                viewHolder.imgView = (ImageView) convertView.findViewById(R.id.imgView);
                viewHolder.layoutMain = (LinearLayout) convertView.findViewById(R.id.layoutMain);
                viewHolder.txtMenuName = (TextView) convertView.findViewById(R.id.txtMenuName);
                viewHolder.txtMenuName.setTypeface(Utils.fontSegoeui, Typeface.NORMAL);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            // Text and marquee settings are applied on every bind, since a recycled row still
            // shows the previous category's name.
            viewHolder.txtMenuName.setText(searchList.get(position).name);
            viewHolder.txtMenuName.setSingleLine(true);
            viewHolder.txtMenuName.setSelected(true);
            viewHolder.txtMenuName.setEllipsize(TextUtils.TruncateAt.MARQUEE);

            // Logos are resized to Utils.screenWidth by half of Utils.screenHeight and
            // center-cropped, so every row image fills the same box; values of 1080 and 1920, for
            // example, give 1080 by 960.
            Picasso.with(getActivity())
                    .load("http://recipes.example/receipe/files/category/logo/" + searchList.get(position).id + "/" + searchList.get(position).logo)
                    .error(R.drawable.img_error)
                    .placeholder(R.drawable.img_loading)
                    .resize(Utils.screenWidth, Utils.screenHeight / 2).centerCrop()
                    .into(viewHolder.imgView);

            // Passes id and name, the extras CategoryActivity reads in onCreate; its request then
            // posts that id.
            viewHolder.layoutMain.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Utils.ShowFullScreenAds(getActivity(), 0);

                    Intent intent = new Intent(getActivity(), CategoryActivity.class);
                    intent.putExtra("category_id", searchList.get(position).id);
                    intent.putExtra("category_name", searchList.get(position).name);
                    startActivity(intent);
                }
            });

            return convertView;
        }

        /**
         * Rebuilds searchList in place from arrayList. An empty query restores all categories;
         * otherwise names containing the query, ignoring case in the default locale, are kept, so
         * "cone" keeps "Waffle Cones". The list then redraws.
         */
        public void filter(String charText) {
            charText = charText.toLowerCase(Locale.getDefault());
            searchList.clear();
            if (charText.length() == 0) {
                searchList.addAll(arrayList);
            } else {
                for (MenuItem.Data data : arrayList) {
                    if (data.name.toLowerCase(Locale.getDefault()).contains(charText)) {
                        searchList.add(data);
                    }
                }
            }
            notifyDataSetChanged();
        }
    }

    /**
     * Caches a row's child views between binds.
     */
    private class ViewHolder {
        private ImageView imgView;
        private TextView txtMenuName;
        private LinearLayout layoutMain;
    }

}
