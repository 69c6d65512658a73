/*
 * Shows the top-level list of recipe categories. onCreateView inflates the layout and, when
 * online, starts a background POST that holds a wait dialog and passes the body to
 * parseJSONResponse. That method maps the body onto MenuItem with Gson, binds MenuAdapter, then
 * rebuilds the shared ad id lists in Utils from the response's "Ad" array before calling
 * Utils.ShowAds. Tapping a category opens CategoryActivity with its id and name. A back-key
 * listener on the root view resets MainActivity's static title and selection, and onDestroyView
 * cancels a request still in flight.
 */
package com.evnoto.hinrecipebook.menu;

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
import com.evnoto.hinrecipebook.MainActivity;
import com.evnoto.hinrecipebook.R;
import com.evnoto.hinrecipebook.Utils;
import com.evnoto.hinrecipebook.category.CategoryActivity;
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

    /**
     * Kept as a field because the ads are placed only after a successful parse, not in
     * onCreateView.
     */
    private LinearLayout adView;
    private ListView listView;
    private MenuItem menuItem = null;
    private MenuAdapter menuAdapter = null;
    /**
     * Set only when a request is started, so onDestroyView skips cancelling when the device was
     * offline.
     */
    private getMenu menuTask;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_menu, container, false);

        adView = (LinearLayout) rootView.findViewById(R.id.adView);

        listView = (ListView) rootView.findViewById(R.id.listView);

        // When offline, only the error dialog shows and the list stays empty.
        if (Utils.isNetworkAvailable(getActivity())) {
            menuTask = new getMenu();
            menuTask.execute(Utils.APIPath + "category");
        } else {
            Utils.showErrorDialog(getActivity(), Utils.internetErrorTitle, Utils.internetErrorMessage);
        }

        // The root view must be focusable and focused, or the key listener below never receives
        // the back key.
        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();
        rootView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                // Acting only on ACTION_UP runs the reset once per back press instead of once per
                // key event.
                if (event.getAction() == KeyEvent.ACTION_UP && (keyCode == KeyEvent.KEYCODE_BACK)) {
                    MainActivity.setActionbarTitle("Home");
                    MainActivity.selectedItem = 0;
                }
                // Returning false leaves the key unconsumed, so normal back handling still runs
                // after the reset.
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
            // Dismissed here because a cancelled AsyncTask skips onPostExecute.
            menuTask.progressDialog.dismiss();
        }
    }

    // get menu category list from server using AsyncTask.
    private class getMenu extends AsyncTask<String, Void, Boolean> {

        /**
         * Shown in onPreExecute and dismissed in onPostExecute or in onDestroyView.
         */
        private Dialog progressDialog;
        private String responseString;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // declare progressbar dialog
            progressDialog = new Dialog(getActivity(), android.R.style.Theme_Translucent);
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
            // Stays false when the response has no body or when anything throws; onPostExecute
            // turns every such failure into the internet-error dialog.
            Boolean result = false;

            try {
                HttpClient httpclient = new DefaultHttpClient();
                HttpPost httppost = new HttpPost(params[0]);

                // Add your data
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
                // The form body is a single fixed pair, type=4.
                nameValuePairs.add(new BasicNameValuePair("type", "4"));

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

            // Any response with a body is treated as received here; parseJSONResponse judges its
            // content.
            if (result) {
                parseJSONResponse(responseString);
            } else {
                Utils.showErrorDialog(getActivity(), Utils.internetErrorTitle, Utils.internetErrorMessage);
            }
        }

    }

    // parse server response.
    private void parseJSONResponse(String jsonResp) {
        try {
            Gson gson = new Gson();
            menuItem = gson.fromJson(jsonResp, MenuItem.class);

            // Gson returns null for an empty body. A missing "status" makes equals throw into the
            // catch, which shows the exception dialog.
            if (menuItem != null && menuItem.data != null && menuItem.status.equals("success")) {

                // set its adapter.
                if (menuItem.data.size() > 0) {
                    menuAdapter = new MenuAdapter(menuItem.data);
                    listView.setAdapter(menuAdapter);
                } else {
                    // An empty list still falls through to the ad parsing below, so ads can load
                    // without categories.
                    Utils.showErrorDialog(getActivity(), "Response From Server", "No Data Found...");
                }

                // The body is parsed a second time with org.json because the Gson model has no
                // field for the "Ad" array.
                JSONObject jsonObject = new JSONObject(jsonResp);

                // Both shared lists are replaced on every successful load, so no ids from an
                // earlier response remain; without an "Ad" key they stay empty.
                Utils.bannerIds = new JSONArray();
                Utils.fullScreenIds = new JSONArray();

                if (jsonObject != null && jsonObject.has("Ad")) {
                    JSONArray jsonAd = jsonObject.getJSONArray("Ad");
                    // Entry i fills index i of both lists: for [{"bannar":"b0","full":"f0"}],
                    // bannerIds gets "b0" and fullScreenIds gets "f0" at index 0.
                    for (int i = 0; i < jsonAd.length(); i++) {
                        JSONObject jsonObjectAd = jsonAd.getJSONObject(i);
                        // A missing "bannar" or "full" key throws into the catch. The adapter is
                        // already set by then, so the list still shows beneath the exception
                        // dialog.
                        Utils.bannerIds.put(i, jsonObjectAd.getString("bannar"));
                        Utils.fullScreenIds.put(i, jsonObjectAd.getString("full"));
                    }
                }

                // Utils.ShowAds is called only after both lists are rebuilt, and is skipped when
                // anything above throws.
                Utils.ShowAds(adView, getActivity(), 0);

            } else {
                Utils.showErrorDialog(getActivity(), "Response From Server", "No Data Found...");
            }
        } catch (Exception ex) {
            Utils.showErrorDialog(getActivity(), Utils.exceptionErrorTitle, Utils.exceptionErrorMessage);
        }

    }

    // custom adapter class for listview.
    private class MenuAdapter extends BaseAdapter {
        /**
         * searchList is the list passed in and is what the list view shows; arrayList is a
         * separate copy made once, so filtering never loses entries.
         */
        private ArrayList<MenuItem.Data> searchList, arrayList;

        public MenuAdapter(ArrayList<MenuItem.Data> list) {
            this.searchList = list;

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
            return position;
        }

        @Override
        public View getView(final int position, View view, ViewGroup parent) {

            ViewHolder viewHolder = null;
            if (view == null) {
                // A new row is inflated and its views looked up only once. The holder is kept in
                // the view's tag, so recycled rows skip the lookups.
                view = getActivity().getLayoutInflater().inflate(R.layout.list_item_menu, parent, false);

                viewHolder = new ViewHolder();

                viewHolder.imgView = (ImageView) view.findViewById(R.id.imgView);
                viewHolder.layoutMain = (LinearLayout) view.findViewById(R.id.layoutMain);
                viewHolder.txtMenuName = (TextView) view.findViewById(R.id.txtMenuName);
                viewHolder.txtMenuName.setTypeface(Utils.fontDev, Typeface.NORMAL);

                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }

            // The name is rebound on each call because a recycled row may still show another
            // category.
            viewHolder.txtMenuName.setText(searchList.get(position).name);
            viewHolder.txtMenuName.setSingleLine(true);
            // A marquee only scrolls on a selected view.
            viewHolder.txtMenuName.setSelected(true);
            viewHolder.txtMenuName.setEllipsize(TextUtils.TruncateAt.MARQUEE);

            // The image path is the category logo folder followed by the category id and logo
            // name, with placeholder and error drawables.
            Picasso.with(getActivity()).load("http://recipes.example/receipe/files/category/logo/" + searchList.get(position).id + "/" + searchList.get(position).logo).error(R.drawable.img_error).placeholder(R.drawable.img_loading).into(viewHolder.imgView);

            // The listener is replaced on each call so a recycled row opens the category at its
            // current position.
            viewHolder.layoutMain.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Utils.ShowFullScreenAds is called before the category screen is started.
                    Utils.ShowFullScreenAds(getActivity(), 0);

                    Intent intent = new Intent(getActivity(), CategoryActivity.class);
                    // These two extras are the ones CategoryActivity reads in onCreate.
                    intent.putExtra("category_id", searchList.get(position).id);
                    intent.putExtra("category_name", searchList.get(position).name);
                    startActivity(intent);
                }
            });

            return view;
        }

        // custom viewholder class
        private class ViewHolder {
            private ImageView imgView;
            private LinearLayout layoutMain;
            private TextView txtMenuName;
        }

        public void filter(String charText) {
            // The query and each name are lowercased in the default locale, so "Sw" matches
            // "Sweets".
            charText = charText.toLowerCase(Locale.getDefault());
            searchList.clear();
            // An empty query restores the full copy.
            if (charText.length() == 0) {
                searchList.addAll(arrayList);
            } else {
                for (MenuItem.Data w : arrayList) {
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
