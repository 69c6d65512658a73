/*
 * Lists the recipe categories and opens CategoryActivity for the one tapped. onCreateView starts
 * getMenu when the network is up. getMenu POSTs to the category endpoint off the UI thread and
 * gives the reply to parseJSONResponse. parseJSONResponse builds MenuAdapter and also refills the
 * shared ad id arrays in Utils before showing the banner. The task is held in a field so
 * onDestroyView can reach it, and a back-key listener on the root view resets MainActivity's title
 * and selection.
 */
package com.evnoto.wlossrecipebook.menu;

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
import com.evnoto.wlossrecipebook.MainActivity;
import com.evnoto.wlossrecipebook.R;
import com.evnoto.wlossrecipebook.Utils;
import com.evnoto.wlossrecipebook.category.CategoryActivity;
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
	 * Kept as a field because the banner is shown only after the reply has supplied the ad ids.
	 */
	private LinearLayout adView;
	private ListView listView;
	private MenuItem menuItem = null;
	private MenuAdapter menuAdapter = null;
	/**
	 * Null when there was no network, because the task is created only when a request is sent.
	 */
	private getMenu menuTask;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.fragment_menu, container, false);

		adView = (LinearLayout) rootView.findViewById(R.id.adView);
		listView = (ListView) rootView.findViewById(R.id.listView);

		// Without network only an error dialog shows, and neither the list nor the ad ids get
		// loaded.
		if (Utils.isNetworkAvailable(getActivity())) {
			menuTask = new getMenu();
			menuTask.execute(Utils.APIPath + "category");
		}
		else {
			Utils.showErrorDialog(getActivity(), Utils.internetErrorTitle, Utils.internetErrorMessage);
		}

		// The root view has to be focusable and focused to receive key events, or the back
		// listener below never fires.
		rootView.setFocusableInTouchMode(true);
		rootView.requestFocus();
		rootView.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// When the back key is released, it resets MainActivity's title and selected item
				// to the home entry. It returns false so the back press is still handled as usual.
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
	 * Parse the Json Response got from server
	 *
	 * @param jsonResp Response passed
	 */
	private void parseJSONResponse(String jsonResp) {
		try {
			Gson gson = new Gson();
			menuItem = gson.fromJson(jsonResp, MenuItem.class);

			if (menuItem != null && menuItem.data != null && menuItem.status.equals("success")) {
				if (menuItem.data.size() > 0) {
					menuAdapter = new MenuAdapter(menuItem.data);
					listView.setAdapter(menuAdapter);
				}
				else {
					Utils.showErrorDialog(getActivity(), "Response From Server", "No Data Found...");
				}

				// Ads are read only in this success branch, after the list is set, even when the
				// list was empty and the dialog showed. The reply is parsed a second time with
				// org.json because MenuItem has no field for the Ad array.
				JSONObject jsonObject = new JSONObject(jsonResp);

				// Both shared arrays are reset on every successful reply, so with no Ad key they
				// stay empty.
				Utils.bannerIds = new JSONArray();
				Utils.fullScreenIds = new JSONArray();

				if (jsonObject != null && jsonObject.has("Ad")) {
					JSONArray jsonArray = jsonObject.getJSONArray("Ad");

					// Entry i fills index i of both arrays, so two Ad objects give two banner ids
					// and two full-screen ids in matching order. An object missing either key
					// throws, which leaves the arrays partly filled and skips ShowAds.
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject jsonObject1 = jsonArray.getJSONObject(i);
						Utils.bannerIds.put(i, jsonObject1.getString("bannar"));
						Utils.fullScreenIds.put(i, jsonObject1.getString("full"));
					}
				}

				// Reached only after both id arrays have been rebuilt.
				Utils.ShowAds(adView, getActivity(), 0);
			}
			else {
				Utils.showErrorDialog(getActivity(), "Response From Server", "No Data Found...");
			}
		}
		catch (Exception e) {
			// Any parse failure, whether in Gson or in the Ad array, lands here.
			Utils.showErrorDialog(getActivity(), Utils.exceptionErrorTitle, Utils.exceptionErrorMessage);
		}
	}

	// Adapter
	private class MenuAdapter extends BaseAdapter {

		/**
		 * searchList is menuItem.data itself, which filter edits in place; arrayList is the full
		 * copy that filter rebuilds from.
		 */
		private ArrayList<MenuItem.Data> searchList, arrayList;

		public MenuAdapter(ArrayList<MenuItem.Data> searchList) {
			this.searchList = searchList;

			this.arrayList = new ArrayList<MenuItem.Data>();
			this.arrayList.addAll(searchList);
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
			ViewHolder viewHolder = null;

			if (convertView == null) {
				// Only new views are inflated and given a ViewHolder tag; recycled ones reuse
				// theirs, so every field below is set again for each position.
				convertView = getActivity().getLayoutInflater().inflate(R.layout.list_item_menu, parent, false);
				viewHolder = new ViewHolder();

				viewHolder.imgView = (ImageView) convertView.findViewById(R.id.imgView);
				viewHolder.layoutMain = (LinearLayout) convertView.findViewById(R.id.layoutMain);
				viewHolder.txtMenuName = (TextView) convertView.findViewById(R.id.txtMenuName);
				viewHolder.txtMenuName.setTypeface(Utils.fontSegoeui, Typeface.NORMAL);

				convertView.setTag(viewHolder);
			}
			else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			viewHolder.txtMenuName.setText(searchList.get(position).name);
			viewHolder.txtMenuName.setSingleLine(true);
			viewHolder.txtMenuName.setSelected(true);
			viewHolder.txtMenuName.setEllipsize(TextUtils.TruncateAt.MARQUEE);

			// The logo path comes from the category id and logo file name; the image is scaled to
			// screen width by half the screen height and center-cropped to fill that box.
			Picasso.with(getActivity()).load("http://recipe-host.example/receipe/files/category/logo/" + searchList.get(position).id + "/" + searchList.get(position).logo).error(R.drawable.img_error)
					.placeholder(R.drawable.img_loading).resize(Utils.screenWidth, Utils.screenHeight / 2).centerCrop().into(viewHolder.imgView);

			viewHolder.layoutMain.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Shows a full-screen ad, then opens CategoryActivity with the id and name
					// under the keys its onCreate reads.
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
		 * Lowercases the query and keeps the rows whose name contains it, rebuilding from
		 * arrayList; a zero-length query restores all rows.
		 */
		public void filter(String charText) {
			charText = charText.toLowerCase(Locale.getDefault());
			searchList.clear();

			if (charText.length() == 0) {
				searchList.addAll(arrayList);
			}
			else {
				for (MenuItem.Data s : arrayList) {
					if (s.name.toLowerCase(Locale.getDefault()).contains(charText)) {
						searchList.add(s);
					}
				}
			}

			notifyDataSetChanged();
		}

	}

	// Viewholder
	private class ViewHolder {
		private LinearLayout layoutMain;
		private ImageView imgView;
		private TextView txtMenuName;
	}

	/**
	 * Same flow as the recipe-list task: wait dialog on the UI thread, POST on a worker thread,
	 * then parse or error on the UI thread.
	 */
	private class getMenu extends AsyncTask<String, Void, Boolean> {

		private Dialog progressDialog;
		private String responseString;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// The dialog is attached to the hosting activity, which is present here because the
			// task starts from onCreateView.
			progressDialog = new Dialog(getActivity(), android.R.style.Theme_Translucent);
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
		protected Boolean doInBackground(final String... params) {

			// True only when a response body arrived; any exception gives false, and onPostExecute
			// then shows the internet error dialog.
			Boolean isSuccess = false;

			try {
				HttpClient httpClient = new DefaultHttpClient();
				HttpPost httpPost = new HttpPost(params[0]);

				List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>(1);
				// The single form field is type, sent with a fixed value.
				nameValuePair.add(new BasicNameValuePair("type", "11"));

				final UrlEncodedFormEntity entity = new UrlEncodedFormEntity(nameValuePair);
				entity.setContentType("application/x-www-form-urlencoded;charset=UTF-8");
				httpPost.setHeader("Accept", "application/json");
				httpPost.setEntity(entity);
				final HttpResponse response = httpClient.execute(httpPost);
				final HttpEntity responseEntity = response.getEntity();

				if (responseEntity != null) {
					responseString = EntityUtils.toString(response.getEntity());
					httpClient.getConnectionManager().shutdown();
					isSuccess = true;
				}
				else {
					isSuccess = false;
				}

			}
			catch (Exception e) {
				isSuccess = false;
			}

			return isSuccess;
		}

		@Override
		protected void onPostExecute(final Boolean result) {
			// Not called after cancel, so onDestroyView's cancel prevents both this dismiss and
			// the parse.
			super.onPostExecute(result);

			progressDialog.dismiss();

			if (result) {
				parseJSONResponse(responseString);
			}
			else {
				Utils.showErrorDialog(getActivity(), Utils.internetErrorTitle, Utils.internetErrorMessage);
			}
		}
	}
}
