/*
 * Home list of recipe categories. onCreateView starts getMenu when the network is up, and getMenu
 * posts type=6 to the category endpoint behind a wait dialog. parseJSONResponse maps the reply
 * with Gson onto MenuItem and fills the list through MenuAdapter. It then reloads the banner and
 * full-screen ad id arrays shared in Utils from the reply's Ad array and shows a banner. Releasing
 * the back key resets MainActivity's title and selected item, and tapping a category shows a
 * full-screen ad and opens CategoryActivity for that category.
 */
package com.evnoto.ricerecipebook.menu;

import android.app.Dialog;
import android.content.Intent;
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
import com.evnoto.ricerecipebook.MainActivity;
import com.evnoto.ricerecipebook.R;
import com.evnoto.ricerecipebook.Utils;
import com.evnoto.ricerecipebook.category.CategoryActivity;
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

    /*****************************
     * Global Objects of Classes
     ***********************************/

    private MenuItem menuItem = null;
    private MenuAdapter menuAdapter = null;
    /**
     * Kept so onDestroyView can cancel the request; it stays null when no network was found.
     */
    private getMenu menuTask;

    /***************************
     * View objects
     *******************************/

    private LinearLayout adView;
    private ListView listView;

    /**********************
     * On Create Method
     **************************/

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_menu, container, false);

        /**********
         * Get view objects from Layout
         ***************/

        adView = (LinearLayout) rootView.findViewById(R.id.adView);
        listView = (ListView) rootView.findViewById(R.id.listView);

        /**********
         * Checking Internet Connection Start API
         ***************/

        if (Utils.isNetworkAvailable(getActivity())) {
            menuTask = new getMenu();
            menuTask.execute(Utils.APIPath + "category");
        } else {
            Utils.showErrorDialog(getActivity(), Utils.internetErrorTitle, Utils.internetErrorMessage);
        }

        // The root view must be focusable in touch mode and hold focus, or the key listener below
        // never receives the back key.
        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();
        rootView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Acting only on key release makes each back press count once. Returning false
                // leaves the back press for the activity to handle as usual.
                if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                    MainActivity.setActionbarTitle("Home");
                    MainActivity.selectedItem = 0;
                }
                return false;
            }
        });
        return rootView;
    }

    /**********************
     * On Destroy View Method
     **************************/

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


    /*********************
     * Async Task Menu List
     ******************************/

    private class getMenu extends AsyncTask<String, Void, Boolean> {
        /**
         * Shown in onPreExecute and dismissed in onPostExecute on every outcome, or in
         * onDestroyView when the view goes first.
         */
        private Dialog progressDialog;
        /**
         * Raw response body, written on the background thread and read in onPostExecute only after
         * a true result.
         */
        private String responseString;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Set progress bar
            progressDialog = new Dialog(getActivity(), android.R.style.Theme_Translucent);
            // A translucent dialog with a transparent window background, so only the
            // custom_progress_dialog layout shows over the screen.
            progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            progressDialog.setContentView(R.layout.custom_progress_dialog);
            progressDialog.setCancelable(Utils.isDialogCancelable);
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            progressDialog.show();

            TextView txtPleaseWait = (TextView) progressDialog.findViewById(R.id.txtPleaseWait);
            txtPleaseWait.setTypeface(Utils.fontSegoeui, Typeface.BOLD);
            txtPleaseWait.setVisibility(View.VISIBLE);
        }

        @Override
        protected Boolean doInBackground(String... params) {

            try {

                // Posts the single form field type as URL-encoded UTF-8 and asks for JSON back;
                // any exception returns false and leads to the network error dialog.
                HttpClient httpClient = new DefaultHttpClient();
                HttpPost httpPost = new HttpPost(params[0]);
                List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>(1);
                nameValuePair.add(new BasicNameValuePair("type", "6"));

                UrlEncodedFormEntity entity = new UrlEncodedFormEntity(nameValuePair);
                entity.setContentType("application/x-www-form-urlencoded;charset=UTF-8");

                httpPost.setHeader("Accept", "application/json");
                httpPost.setEntity(entity);

                HttpResponse httpResponse = httpClient.execute(httpPost);
                HttpEntity httpEntity = httpResponse.getEntity();

                // Any response with a body counts as success whatever its status code;
                // parseJSONResponse decides whether it holds data.
                if (httpEntity != null) {
                    responseString = EntityUtils.toString(httpResponse.getEntity());
                    // Shut down only after the body has been read in full, since closing first
                    // would cut off the stream.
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

            // Dismissed before either branch, so the list or the error dialog is never left behind
            // the wait screen.
            progressDialog.dismiss();

            if (result == true) {

                parseJSONResponse(responseString);

            } else {
                Utils.showErrorDialog(getActivity(), Utils.internetErrorTitle, Utils.internetErrorMessage);
            }
        }
    }

    /*********************
     * parse Menu List Response
     ******************************/

    private void parseJSONResponse(String response) {

        try {

            Gson gson = new Gson();
            menuItem = gson.fromJson(response, MenuItem.class);

            // Only a non-null data list with status exactly "success" goes on; a missing status
            // throws NullPointerException here and ends in the exception dialog.
            if (menuItem != null && menuItem.data != null && menuItem.status.equals("success")) {
                // An empty list gets the No Data dialog, but the ad ids below are still reloaded
                // and the banner shown.
                if (menuItem.data.size() > 0) {
                    menuAdapter = new MenuAdapter(menuItem.data);
                    listView.setAdapter(menuAdapter);
                } else {
                    Utils.showErrorDialog(getActivity(), "Response From Server", "No Data Found...");
                }

                // The same body is parsed a second time as a plain JSONObject to read the Ad
                // array, which MenuItem has no field for.
                JSONObject json = new JSONObject(response);

                // Both shared arrays are replaced before reading, so ids from an earlier load
                // never remain; with no Ad key they stay empty.
                Utils.bannerIds = new JSONArray();
                Utils.fullScreenIds = new JSONArray();

                if (json != null && json.has("Ad")) {
                    JSONArray advertises = json.getJSONArray("Ad");

                    // Entry i puts its bannar value at bannerIds[i] and its full value at
                    // fullScreenIds[i], keeping the two arrays index-aligned. A missing key throws
                    // JSONException, and the catch shows the exception dialog after the list has
                    // already been set.
                    for (int i = 0; i < advertises.length(); i++) {
                        JSONObject advertise = advertises.getJSONObject(i);

                        Utils.bannerIds.put(i, advertise.getString("bannar"));
                        Utils.fullScreenIds.put(i, advertise.getString("full"));
                    }
                }
                // The banner is requested only after the ad ids have been reloaded, and only on a
                // "success" reply.
                Utils.ShowAds(adView, getActivity(), 0);
            } else {
                Utils.showErrorDialog(getActivity(), "Response From Server", "No Data Found...");
            }
        } catch (Exception e) {
            Utils.showErrorDialog(getActivity(), Utils.exceptionErrorTitle, Utils.exceptionErrorMessage);
        }
    }

    /*******************
     * Holder Class
     ***************************/

    private class ViewHolder {
        /**
         * Row views are found once per inflated row and kept as its tag for reuse when rows are
         * recycled.
         */
        private LinearLayout layoutMain;
        private ImageView imgView;
        private TextView txtMenuName;
    }

    /**************
     * Adapter Class
     *****************************/

    private class MenuAdapter extends BaseAdapter {

        /**
         * searchList is the caller's list itself and is what the ListView shows; arrayList is a
         * private copy of every item, so filter can rebuild searchList from it.
         */
        private ArrayList<MenuItem.Data> searchList;
        private ArrayList<MenuItem.Data> arrayList;

        public MenuAdapter(ArrayList<MenuItem.Data> from) {
            this.searchList = from;
            this.arrayList = new ArrayList<MenuItem.Data>();
            this.arrayList.addAll(from);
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
            // The position doubles as the id, so ids shift when filter changes the list.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            // when first time Load
            if (convertView == null) {

                // A row is inflated only when there is none to recycle, and its typeface is set
                // here once because it stays with the recycled view.
                convertView = getActivity().getLayoutInflater().inflate(R.layout.list_item_menu, parent, false);

                // Binding view to ViewHolder
                holder = new ViewHolder();

                holder.imgView = (ImageView) convertView.findViewById(R.id.imgView);
                holder.layoutMain = (LinearLayout) convertView.findViewById(R.id.layoutMain);
                holder.txtMenuName = (TextView) convertView.findViewById(R.id.txtMenuName);
                holder.txtMenuName.setTypeface(Utils.fontDev, Typeface.NORMAL);

                convertView.setTag(holder);

            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            /************
             * Set Details
             *******************/

            holder.txtMenuName.setText(searchList.get(position).name);
            // A single line plus selection plus marquee makes a long name scroll; a marquee only
            // runs while the view is selected.
            holder.txtMenuName.setSingleLine(true);
            holder.txtMenuName.setSelected(true);
            holder.txtMenuName.setEllipsize(TextUtils.TruncateAt.MARQUEE);

            // The logo path is built from the category id and logo file name, then resized to full
            // screen width by half screen height and centre-cropped. Every tile is therefore the
            // same size whatever the logo's shape; on a 1080×1920 screen each is 1080×960.
            Picasso.with(getActivity()).load("http://recipebook.example/receipe/files/category/logo/" + searchList.get(position).id + "/" + searchList.get(position).logo).error(R.drawable.img_error).placeholder(R.drawable.img_loading).resize(Utils.screenWidth, Utils.screenHeight / 2).centerCrop().into(holder.imgView);

            // A new listener is set on every bind, so a recycled row opens the category at its
            // current position.
            holder.layoutMain.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    /**************** Full screen Ads ************/

                    Utils.ShowFullScreenAds(getActivity(), 0);

                    /*****************
                     * Open category activity
                     *************************/
                    Intent intent = new Intent(getActivity(), CategoryActivity.class);
                    // These two keys are exactly the extras CategoryActivity reads in onCreate.
                    intent.putExtra("category_id", searchList.get(position).id);
                    intent.putExtra("category_name", searchList.get(position).name);
                    startActivity(intent);
                }
            });

            return convertView;
        }

        /**
         * Case-insensitive substring match on name in the default locale; empty text restores
         * every item. Because searchList is menuItem.data, that list changes too.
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
}
