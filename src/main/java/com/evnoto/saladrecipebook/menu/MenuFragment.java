/*
 * Shows the home list of recipe categories and opens CategoryActivity for the one tapped. When a
 * network is available, onCreateView starts a background task that posts to the category endpoint.
 * On success, parseJSONResponse maps the JSON into MenuItem for MenuAdapter. It also reads the
 * response's "Ad" array into the static Utils.bannerIds and Utils.fullScreenIds before showing the
 * banner, so those lists are replaced on each successful load. A key listener resets
 * MainActivity's title and selected item when back is released.
 */
package com.evnoto.saladrecipebook.menu;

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
import com.evnoto.saladrecipebook.MainActivity;
import com.evnoto.saladrecipebook.R;
import com.evnoto.saladrecipebook.Utils;
import com.evnoto.saladrecipebook.category.CategoryActivity;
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
     * The banner container; it is filled only after a successful response, because the ad ids come
     * from that response.
     */
    private LinearLayout adView;
    private ListView listView;
    private MenuItem menuItem = null;
    private MenuAdapter menuAdapter = null;
    /**
     * Kept for onDestroyView to cancel; it is null when the view was created offline.
     */
    private getMenu menuTask;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_menu, container, false);

        adView = (LinearLayout) rootView.findViewById(R.id.adView);
        listView = (ListView) rootView.findViewById(R.id.listView);

        if (Utils.isNetworkAvailable(getActivity())) {
            menuTask = new getMenu();
            // The endpoint name is appended to Utils.APIPath; the task reads only strings[0].
            menuTask.execute(Utils.APIPath + "category");
        } else {
            Utils.showErrorDialog(getActivity(), Utils.internetErrorTitle, Utils.internetErrorMessage);
        }

        // The root view must be focusable in touch mode and hold focus to receive key events,
        // which is why both calls come before the listener.
        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();
        rootView.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Acts only on key release, so one press updates the state once; returning false
                // lets the activity still handle the back press as usual.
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
     * Runs one POST off the main thread. onPreExecute shows a wait dialog, doInBackground keeps
     * the body in responseString, and onPostExecute dismisses the dialog and then either parses
     * the body or shows an internet error.
     */
    private class getMenu extends AsyncTask<String, Void, Boolean> {

        private Dialog progressDialog;
        private String responseString;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Built on getActivity(), so the fragment must be attached when the task starts; it
            // is, because execute runs inside onCreateView.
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

        @Override
        protected Boolean doInBackground(String... strings) {
            // True only when a body was received; any exception gives false and the internet error
            // dialog.
            Boolean result = false;
            try {
                HttpClient httpClient = new DefaultHttpClient();
                HttpPost httpPost = new HttpPost(strings[0]);
                List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>(1);

                // The only form field, a fixed type value sent with every menu request.
                nameValuePair.add(new BasicNameValuePair("type", "9"));
                UrlEncodedFormEntity entity = new UrlEncodedFormEntity(nameValuePair);
                entity.setContentType("application/x-www-form-urlencoded;charset=UTF-8");
                httpPost.setHeader("Accept", "application/json");
                httpPost.setEntity(entity);
                HttpResponse httpResponse = httpClient.execute(httpPost);
                HttpEntity httpEntity = httpResponse.getEntity();

                if (httpEntity != null) {
                    // The body is copied into a string before the connection manager is shut down.
                    responseString = EntityUtils.toString(httpResponse.getEntity());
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
            // The dialog is closed before parsing so that any error dialog appears above the
            // screen, not under the wait dialog.
            progressDialog.dismiss();
            if (result) {
                parseJSONResponse(responseString);
            } else {
                Utils.showErrorDialog(getActivity(), Utils.internetErrorTitle, Utils.internetErrorMessage);
            }
        }
    }

    /**
     * The category list is shown only when status is "success" and the data list is non-null and
     * non-empty. The ad parsing below runs whenever status is "success", even when the data list
     * is empty and "No Data Found" is shown.
     */
    private void parseJSONResponse(String jResponse) {
        try {
            Gson gson = new Gson();
            menuItem = gson.fromJson(jResponse, MenuItem.class);
            if (menuItem != null
                    && menuItem.data != null
                    && menuItem.status.equals("success")) {
                if (menuItem.data.size() > 0) {
                    menuAdapter = new MenuAdapter(menuItem.data);
                    listView.setAdapter(menuAdapter);
                } else {
                    Utils.showErrorDialog(getActivity(), "Response From Server", "No Data Found...");
                }

                // The same string is parsed a second time with org.json because the Ad array is
                // not part of MenuItem. Both lists are reset first, so a response without "Ad"
                // leaves them empty. An exception from here on, such as an entry missing "bannar"
                // or "full", shows the exception dialog even though the adapter is already
                // installed, and the banner is skipped.
                JSONObject jsonObject = new JSONObject(jResponse);
                Utils.bannerIds = new JSONArray();
                Utils.fullScreenIds = new JSONArray();

                if (jsonObject != null) {
                    if (jsonObject.has("Ad")) {
                        JSONArray jsonArray = jsonObject.getJSONArray("Ad");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            // jsonObject is reused for each entry, since the outer object is not
                            // needed after getJSONArray. Entry i's two ids go to index i of both
                            // arrays, so they stay paired by position.
                            jsonObject = jsonArray.getJSONObject(i);

                            Utils.bannerIds.put(i, jsonObject.getString("bannar"));
                            Utils.fullScreenIds.put(i, jsonObject.getString("full"));
                        }
                    }
                }
                // The banner is shown only once the ids are loaded.
                Utils.ShowAds(adView, getActivity(), 0);
            } else {
                Utils.showErrorDialog(getActivity(), "Response From Server", "No Data Found...");
            }
        } catch (Exception e) {
            Utils.showErrorDialog(getActivity(), Utils.exceptionErrorTitle, Utils.exceptionErrorMessage);
        }
    }

    // Menu List Adapter
    private class MenuAdapter extends BaseAdapter {
        /**
         * searchList is the displayed list and is the same object the adapter was built with;
         * arrayList is a full copy taken at construction, which filter rebuilds searchList from.
         */
        private ArrayList<MenuItem.Data> searchList, arrayList;

        public MenuAdapter(ArrayList<MenuItem.Data> searchList) {
            this.searchList = searchList;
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
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            if (convertView == null) {
                // A new row inflates the layout and caches its views in a ViewHolder tag; a
                // recycled row reuses that tag, and the binding below runs for both.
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

            // The single line and the selected state let the MARQUEE ellipsize scroll long
            // category names.
            viewHolder.txtMenuName.setText(searchList.get(position).name);
            viewHolder.txtMenuName.setSingleLine(true);
            viewHolder.txtMenuName.setSelected(true);
            viewHolder.txtMenuName.setEllipsize(TextUtils.TruncateAt.MARQUEE);

            // Each image is resized to the full screen width by half the screen height and then
            // center-cropped, so every row's picture has the same size whatever its source.
            // Utils.screenWidth and Utils.screenHeight must be set before rows bind.
            Picasso.with(getActivity())
                    .load("http://recipes.example/receipe/files/category/logo/" + searchList.get(position).id + "/"
                            + searchList.get(position).logo)
                    .error(R.drawable.img_error)
                    .placeholder(R.drawable.img_loading)
                    .resize(Utils.screenWidth, Utils.screenHeight / 2)
                    .centerCrop()
                    .into(viewHolder.imgView);

            // The listener is reset on every bind so that a recycled row opens the category it now
            // shows.
            viewHolder.layoutMain.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Show ads after every perticular clicks
                    Utils.ShowFullScreenAds(getActivity(), 0);

                    // Passes the two extras that CategoryActivity reads in onCreate.
                    Intent intent = new Intent(getActivity(), CategoryActivity.class);
                    intent.putExtra("category_id", searchList.get(position).id);
                    intent.putExtra("category_name", searchList.get(position).name);
                    startActivity(intent);
                }
            });
            return convertView;
        }

        /**
         * Case-insensitive substring match on the name in the default locale; an empty string
         * restores every item. For example, "fru" keeps "Fruit Salads". The displayed list is
         * cleared and refilled in place before the redraw.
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
     * Caches one row's views so that recycled rows skip repeated findViewById calls.
     */
    private class ViewHolder {
        private ImageView imgView;
        private LinearLayout layoutMain;
        private TextView txtMenuName;
    }
}
