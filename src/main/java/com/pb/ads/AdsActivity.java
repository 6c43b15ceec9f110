/*
 * Shows a full-screen ad before handing the user on to cDestination. onCreate checks connectivity,
 * builds a white layout with a hidden setup button and a close button, then starts LoadBanner,
 * which posts the host app's package name to a banner service. If that succeeds, LoadImage
 * downloads the poster, makes it the background and reveals the setup button, which opens a store
 * page. Every failure path, and the close button, finishes this activity and starts cDestination.
 * Both tasks share the activity's views and cDestination, and LoadImage is only started from
 * LoadBanner.onPostExecute on the UI thread.
 */
package com.pb.ads;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.sdk.unity.Unity3dPlayerProxyActivity;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class AdsActivity extends Activity {
	private RelativeLayout.LayoutParams lpBackground;
	private RelativeLayout rlBackground;
	private Button btnSetup;
	private Button btnClose;
	private RelativeLayout.LayoutParams lpButtonSetup;
	private RelativeLayout.LayoutParams lpButtonClose;
	// Activity opened once the ad is closed or cannot be shown
	private Class<?> cDestination;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		cDestination = Unity3dPlayerProxyActivity.class;
		// Without an active connection the ad is skipped entirely. createView must run before
		// setContentView because it is what creates rlBackground.
		if (isNetworkConnected()) {
			createView();
			setContentView(rlBackground);
			// The host app's own package name becomes the pac form field, which tells the service
			// which app is asking for a banner.
			new LoadBanner().execute(getApplicationContext().getPackageName());
		} else {
			finish();
			startActivity(new Intent(getBaseContext(), cDestination));
		}
	}

	public void createView() {
		lpBackground = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		rlBackground = new RelativeLayout(this);
		rlBackground.setLayoutParams(lpBackground);
		rlBackground.setBackgroundColor(Color.WHITE);

		lpButtonSetup = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		lpButtonSetup.addRule(RelativeLayout.CENTER_HORIZONTAL);
		lpButtonSetup.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		btnSetup = new Button(this);
		btnSetup.setLayoutParams(lpButtonSetup);
		btnSetup.setText(" Cài Đặt Miễn Phí ");
		// The button stays hidden until a poster decodes, so it never appears over the plain white
		// screen.
		btnSetup.setVisibility(View.GONE);
		rlBackground.addView(btnSetup);

		lpButtonClose = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		lpButtonClose.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		btnClose = new Button(this);
		btnClose.setLayoutParams(lpButtonClose);
		btnClose.setText("Tắt Quảng Cáo");
		rlBackground.addView(btnClose);
		btnClose.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Finishing before starting cDestination takes the ad off the back stack, so
				// pressing back from cDestination does not return to it.
				finish();
				startActivity(new Intent(getBaseContext(), cDestination));
			}
		});
	}

	/**
	 * Connect and read timeouts are both 15000 ms. Protocol and I/O errors make this return null
	 * instead of a body, while any other exception propagates to the caller.
	 */
	private String executeHttpPost(String url, List<NameValuePair> nameValuePairs)
			throws Exception {
		HttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, 15000);
		HttpConnectionParams.setSoTimeout(httpParameters, 15000);
		HttpClient httpclient = new DefaultHttpClient(httpParameters);
		HttpPost httppost = new HttpPost(url);
		try {
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs,
					HTTP.UTF_8));
			HttpResponse response = httpclient.execute(httppost);
			HttpEntity entity = response.getEntity();
			return EntityUtils.toString(entity);
		} catch (ClientProtocolException e) {
		} catch (IOException e) {
		}
		return null;
	}

	// Returns { name, poster URL } from the banner service, or null on failure
	private String[] getBanner(Context context, String url, String pac) {
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("pac", pac));
		String[] banner = null;
		try {
			// A null body, a reply that is not JSON, or a missing "name" or "poster" key throws
			// here and is caught below. Callers therefore see either null or a two-element array.
			String str = executeHttpPost(url, nameValuePairs);
			JSONObject json = new JSONObject(str);
			banner = new String[] { json.getString("name"),
					json.getString("poster") };
		} catch (Exception e) {
		}
		return banner;
	}

	private boolean isNetworkConnected() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		// getActiveNetworkInfo returns null when no network is active, and that case counts as
		// disconnected.
		if (ni == null || !ni.isConnected()) {
			return false;
		} else {
			return true;
		}
	}

	public class LoadBanner extends AsyncTask<String, Void, Void> {
		private String url = System.getProperty("banner.url",
				"http://banner.example/ads/banner.php");
		private String[] ads;
		private String pac;

		@Override
		protected Void doInBackground(String... params) {
			// params is not length-checked, so callers must pass exactly one package name, as
			// onCreate does.
			pac = params[0];
			ads = getBanner(getBaseContext(), url, pac);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (ads != null) {
				// ads is spread as varargs, so LoadImage receives params[0] as the banner name and
				// params[1] as the poster URL.
				new LoadImage().execute(ads);
			} else if (!isFinishing()) {
				finish();
				startActivity(new Intent(getBaseContext(), cDestination));
			}
		}
	}

	public class LoadImage extends AsyncTask<String, Void, Void> {
		private URL url;
		private Bitmap image;
		private String pac;

		@Override
		protected Void doInBackground(String... params) {
			try {
				pac = params[0];
				url = new URL(params[1]);
				InputStream input = url.openConnection().getInputStream();
				// decodeStream returns null for data it cannot decode, which leads to the same
				// fallback as a network failure.
				image = BitmapFactory.decodeStream(input);
				input.close();
			} catch (IOException e) {
			}
			return null;
		}

		@SuppressWarnings("deprecation")
		@Override
		protected void onPostExecute(Void result) {
			if (image != null) {
				rlBackground.setBackgroundDrawable(new BitmapDrawable(image));
				btnSetup.setVisibility(View.VISIBLE);
				btnSetup.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							startActivity(new Intent(
									Intent.ACTION_VIEW,
									Uri.parse("market://details?id=" + pac)));
						} catch (ActivityNotFoundException anfe) {
							// This runs when no installed app handles the market scheme, and it
							// opens the web store page for the same id.
							startActivity(new Intent(
									Intent.ACTION_VIEW,
									Uri.parse("http://play.google.com/store/apps/details?id="
											+ pac)));
						}
					}
				});
			} else if (!isFinishing()) {
				finish();
				startActivity(new Intent(getBaseContext(), cDestination));
			}
			super.onPostExecute(result);
		}
	}
}
