/*
 * Shows the list of recipe categories and, from the same response, fills the ad id lists in Utils.
 * onCreateView starts getMenu, which posts type=2 to the category endpoint behind a wait dialog.
 * onPostExecute passes the body to parseJSONResponse. That method fills the list through
 * MenuAdapter, rebuilds Utils.bannerIds and Utils.fullScreenIds from the response's Ad array, and
 * only then shows the banner. Tapping a category shows a full-screen ad and opens CategoryActivity
 * with that category's id and name.
 */
package com.evnoto.marecipebook.menu;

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
import com.evnoto.marecipebook.MainActivity;
import com.evnoto.marecipebook.R;
import com.evnoto.marecipebook.Utils;
import com.evnoto.marecipebook.category.CategoryActivity;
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
    private LinearLayout adView;
    /**
     * Kept so onDestroyView can cancel it; it stays null when there was no network at start.
     */
    private getMenu menuTask;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_menu, container, false);

        // Kept as a field because the banner is filled only later, in parseJSONResponse, once the
        // ad ids have arrived.
        adView = (LinearLayout) rootView.findViewById(R.id.adView);

        listView = (ListView) rootView.findViewById(R.id.listView);
        if (Utils.isNetworkAvailable(getActivity())) {
            menuTask = new getMenu();
            // The endpoint URL reaches doInBackground as params[0].
            menuTask.execute(Utils.APIPath + "category");
        } else {
            Utils.showErrorDialog(getActivity(), Utils.internetErrorTitle, Utils.internetErrorMessage);
        }

        // The root view must be focusable and hold focus to receive key events; without that the
        // key listener below is never called.
        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();
        rootView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                // Acting only on ACTION_UP handles one press once rather than on both down and up.
                // Returning false lets the back key go on to its normal handling, which pops this
                // screen.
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
     * Runs on the UI thread from onPostExecute. The ad part sits inside the success branch but
     * outside the size check. So {"status":"success","data":[],"Ad":[...]} shows "No Data Found"
     * and still loads the ad ids and the banner.
     */
    private void parseJSONResponse(String jsonResp) {
        try {

            Gson gson = new Gson();
            menuItem = gson.fromJson(jsonResp, MenuItem.class);

            if (menuItem != null && menuItem.data != null && menuItem.status.equals("success")) {

                if (menuItem.data.size() > 0) {
                    menuAdapter = new MenuAdapter(menuItem.data);
                    listView.setAdapter(menuAdapter);
                } else {
                    Utils.showErrorDialog(getActivity(), "Response From Server", "No Data Found...");
                }

                // The same body is parsed a second time with org.json, because MenuItem has no
                // field for the Ad array.
                JSONObject jsonObject = new JSONObject(jsonResp);

                // Both lists are replaced before reading, so a response without Ad leaves them
                // empty instead of holding the old ids.
                Utils.bannerIds = new JSONArray();
                Utils.fullScreenIds = new JSONArray();

                if (jsonObject != null && jsonObject.has("Ad")) {

                    JSONArray jsonArray = jsonObject.getJSONArray("Ad");
                    // Each Ad entry fills the same index in both lists:
                    // [{"bannar":"a","full":"b"}] gives bannerIds[0]="a" and fullScreenIds[0]="b".
                    // An entry missing either key throws into the catch below after the list is
                    // already shown.
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject1 = jsonArray.getJSONObject(i);
                        Utils.bannerIds.put(i, jsonObject1.getString("bannar"));
                        Utils.fullScreenIds.put(i, jsonObject1.getString("full"));
                    }
                }

                // The banner is shown only after the ids are loaded; this screen passes 0 where
                // CategoryActivity passes 1.
                Utils.ShowAds(adView, getActivity(), 0);

            } else {
                Utils.showErrorDialog(getActivity(), "Response From Server", "No Data Found...");
            }
        } catch (Exception e) {
            // Covers bad JSON and also a failure in the Ad part, in which case the category list
            // may already be on screen.
            Utils.showErrorDialog(getActivity(), Utils.exceptionErrorTitle, Utils.exceptionErrorMessage);
        }
    }

    /**
     * Same flow as CategoryActivity's request task: a wait dialog in onPreExecute, the body kept
     * in responseString, and parsing in onPostExecute.
     */
    private class getMenu extends AsyncTask<String, Void, Boolean> {

        private Dialog progressDialog;
        private String responseString;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The dialog is built on the hosting activity, so getActivity() must be non-null when
            // the task starts.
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
        protected Boolean doInBackground(String... params) {
            Boolean result;

            try {
                HttpClient httpClient = new DefaultHttpClient();
                HttpPost httpPost = new HttpPost(params[0]);

                List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>(1);
                nameValuePair.add(new BasicNameValuePair("type", "2"));

                UrlEncodedFormEntity entity = new UrlEncodedFormEntity(nameValuePair);
                entity.setContentType("application/x-www-form-urlencoded;charset=UTF-8");
                httpPost.setHeader("Accept", "application/json");
                httpPost.setEntity(entity);

                HttpResponse httpResponse = httpClient.execute(httpPost);
                HttpEntity httpEntity = httpResponse.getEntity();

                if (httpEntity != null) {
                    responseString = EntityUtils.toString(httpResponse.getEntity());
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

            if (result) {
                parseJSONResponse(responseString);
            } else {
                Utils.showErrorDialog(getActivity(), Utils.internetErrorTitle, Utils.internetErrorMessage);
            }
        }
    }

    /**
     * searchList is the shown list, the same object as menuItem.data; arrayList holds a full copy
     * so filter can restore it.
     */
    private class MenuAdapter extends BaseAdapter {

        private ArrayList<MenuItem.Data> searchList;
        private ArrayList<MenuItem.Data> arrayList;

        // Constructor
        public MenuAdapter(ArrayList<MenuItem.Data> searchResults) {
            searchList = searchResults;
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
            ViewHolder holder;

            // Each row is inflated and its views looked up once; recycled rows get their holder
            // back from the tag.
            if (convertView == null) {
                convertView = getActivity().getLayoutInflater().inflate(R.layout.list_item_menu, parent, false);
                holder = new ViewHolder();

                holder.imgView = (ImageView) convertView.findViewById(R.id.imgView);
                holder.layoutMain = (LinearLayout) convertView.findViewById(R.id.layoutMain);
                holder.txtMenuName = (TextView) convertView.findViewById(R.id.txtMenuName);
                holder.txtMenuName.setTypeface(Utils.fontShivaji, Typeface.NORMAL);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // The name is set on every bind because recycled rows keep old text; the selected
            // marquee scrolls long names.
            holder.txtMenuName.setText(searchList.get(position).name);
            holder.txtMenuName.setSingleLine(true);
            holder.txtMenuName.setSelected(true);
            holder.txtMenuName.setEllipsize(TextUtils.TruncateAt.MARQUEE);

            // The image path is built from the category id and logo file name, with loading and
            // error drawables while fetching or on failure.
            Picasso.with(getActivity()).load("http://recipes.example/receipe/files/category/logo/"+searchList.get(position).id+"/"+searchList.get(position).logo).error(R.drawable.img_error).placeholder(R.drawable.img_loading).into(holder.imgView);

            // A new listener per bind captures this position, so a recycled row opens the category
            // it now shows.
            holder.layoutMain.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Utils.ShowFullScreenAds(getActivity(),0);

                    Intent intent = new Intent(getActivity(), CategoryActivity.class);
                    // These two keys are exactly the extras CategoryActivity reads in onCreate
                    // without a null check.
                    intent.putExtra("category_id", searchList.get(position).id);
                    intent.putExtra("category_name", searchList.get(position).name);
                    startActivity(intent);
                }
            });

            return convertView;
        }

        /**
         * Substring match on lower-cased names in the default locale; an empty string restores
         * every category from arrayList.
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
     * Caches a row's views in its tag so getView skips findViewById on recycled rows.
     */
    private class ViewHolder {
        private LinearLayout layoutMain;
        private ImageView imgView;
        private TextView txtMenuName;
    }

}
