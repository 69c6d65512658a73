/*
 * Shows the recipes of one category picked in MenuFragment. onCreate reads the category id and
 * name from the intent extras and sets up the toolbar. If the network is up, it starts
 * getCategoryList, which POSTs the id on a worker thread and hands the reply to parseJSONResponse
 * on the UI thread. The parsed CategoryItem feeds RecipeListAdapter, whose rows open
 * RecipeActivity with that recipe's text. The running task is kept in a field so onDestroy can
 * reach it.
 */
package com.evnoto.wlossrecipebook.category;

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
import com.evnoto.wlossrecipebook.R;
import com.evnoto.wlossrecipebook.Utils;
import com.evnoto.wlossrecipebook.recipe.RecipeActivity;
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

	private ListView listView;
	private TextView txtTitle;
	private Toolbar toolbar;
	/**
	 * Last reply parsed by parseJSONResponse; its data list is the very list the adapter reads and
	 * filter rewrites.
	 */
	private CategoryItem recipeListItem = null;
	private RecipeListAdapter recipeListAdapter = null;
	/**
	 * Both stay empty until onCreate copies them from the intent; category_id is the only form
	 * field getCategoryList sends, and category_name becomes the title and is passed on to
	 * RecipeActivity.
	 */
	private String category_id = "", category_name = "";
	/**
	 * Null when no network was found at start, because the task is only created when a request is
	 * sent.
	 */
	private getCategoryList categoryListTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_category);
		// Slides in from the left; onBackPressed plays the mirror slide to the right on exit.
		overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);

		Utils.ShowAds((LinearLayout) findViewById(R.id.adView), this, 1);

		Bundle bundle = getIntent().getExtras();

		// Expects the extras that MenuFragment's row click puts, under these exact keys.
		category_id = bundle.getString("category_id");
		category_name = bundle.getString("category_name");

		txtTitle = (TextView) findViewById(R.id.txtTitle);

		txtTitle.setTypeface(Utils.fontShivaji);
		txtTitle.setText(category_name);

		toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setTitle("");
		setSupportActionBar(toolbar);
		// A tap anywhere on the toolbar, not only on the navigation icon, closes the screen.
		toolbar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}

		});

		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// A failure here is only logged, so the screen still loads without the up arrow.
		try {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}

		listView = (ListView) findViewById(R.id.listView);

		// With no network only the error dialog shows and the list stays empty; nothing here
		// retries later.
		if (Utils.isNetworkAvailable(CategoryActivity.this)) {
			categoryListTask = new getCategoryList();
			categoryListTask.execute(Utils.APIPath + "categoryList");
		}
		else {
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
		// super already finishes the activity; the transition call has to follow the finish to
		// replace the default exit animation.
		super.onBackPressed();
		finish();
		overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
	}

	/**
	 * Parse the Json Response got from server
	 * @param jsonResp Response passed
	 */
	private void parseJSONResponse(String jsonResp) {
		try {
			Gson gson = new Gson();
			// Gson fills the public fields by matching JSON keys to field names, so a key that
			// matches no field leaves that field null.
			recipeListItem = gson.fromJson(jsonResp, CategoryItem.class);

			// The list shows only when all three checks hold. For example,
			// {"status":"success","data":[]} passes here but fails the size check below, and a
			// reply with no status throws on equals and ends in the catch.
			if (recipeListItem != null && recipeListItem.data != null && recipeListItem.status.equals("success")) {
				if (recipeListItem.data.size() > 0) {
					recipeListAdapter = new RecipeListAdapter(recipeListItem.data);
					listView.setAdapter(recipeListAdapter);
				}
				else {
					Utils.showErrorDialog(CategoryActivity.this, "Response From Server", "No Data Found...");
				}
			}
			else {
				Utils.showErrorDialog(CategoryActivity.this, "Response From Server", "No Data Found...");
			}
		}
		catch (Exception e) {
			// Malformed JSON, a missing status or any other failure while building the adapter all
			// get this generic dialog.
			Utils.showErrorDialog(CategoryActivity.this, Utils.exceptionErrorTitle, Utils.exceptionErrorMessage);
		}
	}

	// Adapter
	private class RecipeListAdapter extends BaseAdapter {

		/**
		 * searchList is the list passed in, not a copy; getCount and getView read it and filter
		 * rewrites it in place. arrayList is a private copy of the full set that filter rebuilds
		 * from.
		 */
		private ArrayList<CategoryItem.Data> searchList, arrayList;

		public RecipeListAdapter(ArrayList<CategoryItem.Data> searchList) {
			this.searchList = searchList;

			this.arrayList = new ArrayList<CategoryItem.Data>();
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
			// The position doubles as the id, so ids shift whenever filter changes the list.
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder = null;

			// Rows are recycled: only a new view is inflated and given a ViewHolder in its tag,
			// while a reused view gets its cached children back. Every field below must therefore
			// be set again for this position.
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.list_item_category, parent, false);
				viewHolder = new ViewHolder();

				viewHolder.layoutMain = (RelativeLayout) convertView.findViewById(R.id.layoutMain);

				viewHolder.imgView = (ImageView) convertView.findViewById(R.id.imgView);

				viewHolder.txtName = (TextView) convertView.findViewById(R.id.txtName);
				viewHolder.txtName.setTypeface(Utils.fontDev, Typeface.NORMAL);

				viewHolder.txtCookTime = (TextView) convertView.findViewById(R.id.txtCookTime);
				viewHolder.txtCookTime.setTypeface(Utils.fontDev, Typeface.NORMAL);

				viewHolder.txtCalorie = (TextView) convertView.findViewById(R.id.txtCalorie);
				viewHolder.txtCalorie.setTypeface(Utils.fontDev, Typeface.NORMAL);

				viewHolder.txtPreTime = (TextView) convertView.findViewById(R.id.txtPreTime);
				viewHolder.txtPreTime.setTypeface(Utils.fontDev, Typeface.NORMAL);

				viewHolder.txtType = (TextView) convertView.findViewById(R.id.txtType);
				viewHolder.txtType.setTypeface(Utils.fontDev, Typeface.NORMAL);

				convertView.setTag(viewHolder);
			}
			else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			viewHolder.txtName.setText(searchList.get(position).name);
			viewHolder.txtName.setSingleLine(true);
			// A marquee scrolls only while the view is single-line and selected, so these three
			// calls go together.
			viewHolder.txtName.setSelected(true);
			viewHolder.txtName.setEllipsize(TextUtils.TruncateAt.MARQUEE);

			viewHolder.txtCookTime.setText(searchList.get(position).time_cook);

			viewHolder.txtCalorie.setText(searchList.get(position).calory);

			viewHolder.txtPreTime.setText(searchList.get(position).time_preparation);

			viewHolder.txtType.setText(searchList.get(position).type);

			// The image path is built from the recipe id and photo file name; the placeholder
			// shows while the image loads and the error drawable shows if the load fails.
			Picasso.with(CategoryActivity.this).load("http://recipe-host.example/receipe/files/category_list/logo/" + searchList.get(position).id + "/" + searchList.get(position).photo).error(R.drawable.img_error)
					.placeholder(R.drawable.img_loading).into(viewHolder.imgView);

			// A new listener is set on every bind, so a recycled row opens the recipe at its
			// current position.
			viewHolder.layoutMain.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// A full-screen ad comes first; then RecipeActivity gets the recipe's name,
					// incredient and method text and the category name as extras.
					Utils.ShowFullScreenAds(CategoryActivity.this, 1);

					Intent intent = new Intent(CategoryActivity.this, RecipeActivity.class);
					intent.putExtra("name", searchList.get(position).name);
					intent.putExtra("incredient", searchList.get(position).incredient);
					intent.putExtra("method", searchList.get(position).method);
					intent.putExtra("category_name",category_name);
					startActivity(intent);

				}
			});

			return convertView;
		}

		/**
		 * Lowercases the query in the default locale and rebuilds searchList from arrayList by
		 * substring match on name. For example, rows "Oat Soup" and "Salad" with the query "SOUP"
		 * leave only "Oat Soup", and a zero-length query restores both. notifyDataSetChanged makes
		 * the ListView redraw.
		 */
		public void filter(String charText) {
			charText = charText.toLowerCase(Locale.getDefault());
			searchList.clear();

			if (charText.length() == 0) {
				searchList.addAll(arrayList);
			}
			else {
				for (CategoryItem.Data s : arrayList) {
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
		private RelativeLayout layoutMain;
		private ImageView imgView;
		private TextView txtName, txtCookTime, txtCalorie, txtPreTime, txtType;
	}

	/**
	 * Loads the recipe list for category_id: the dialog and result handling run on the UI thread,
	 * and the HTTP POST runs on a worker thread.
	 */
	private class getCategoryList extends AsyncTask<String, Void, Boolean> {

		private Dialog progressDialog;
		private String responseString;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// Translucent full-screen dialog with the custom wait layout; whether it can be
			// cancelled comes from Utils.isDialogCancelable.
			progressDialog = new Dialog(CategoryActivity.this, android.R.style.Theme_Translucent);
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

			// The result is true only when the server returned a body, which is then kept in
			// responseString. Any exception, from building the request to reading the body, yields
			// false.
			Boolean isSuccess = false;

			try {
				HttpClient httpClient = new DefaultHttpClient();
				HttpPost httpPost = new HttpPost(params[0]);

				List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>(1);
				// The single form field is category_id, sent form-encoded in UTF-8 with a request
				// for a JSON reply.
				nameValuePair.add(new BasicNameValuePair("category_id", category_id));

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
			// Runs only if the task was not cancelled, so after onDestroy neither the parse nor a
			// second dismiss happens. A false result, whatever its cause, shows the internet error
			// dialog.
			super.onPostExecute(result);

			progressDialog.dismiss();

			if (result) {
				parseJSONResponse(responseString);
			}
			else {
				Utils.showErrorDialog(CategoryActivity.this, Utils.internetErrorTitle, Utils.internetErrorMessage);
			}
		}
	}
}
