/*
 * Config-flow fragment that downloads the selected radio's button functions as JSON and shows them
 * in a bundled HTML page. onCreateView points the back button at the wiring diagram and starts
 * AsyncButtonListTask. The task shows a blocking progress dialog and builds its request from the
 * saved radio, dip set and locale. On success, it hands the URL-encoded body to the page as the
 * URL fragment. The ParentConfigActivity callbacks do nothing here.
 */
package com.syvatec.controlpro.fragment;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;

import com.syvatec.controlpro.R;
import com.syvatec.controlpro.activity.LoadActivity;
import com.syvatec.controlpro.activity.ParentConfigActivity;
import com.syvatec.controlpro.json.ParseJSON;
import com.syvatec.controlpro.util.ApplicationPreferences;

import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class ButtonListFragment extends ParentConfigActivity  {

	Button backBtn;
	WebView webView;
	ApplicationPreferences preferences;
    private static final String TAG = ButtonListFragment.class.getSimpleName();
	private static final String BUTTON_LIST_HTML = "button_list.html";
	ProgressDialog loadingDialog;

  
    /**
     * 1,200,000 ms, which is 20 minutes, for both the connect timeout and the read timeout.
     */
    int timeoutConnection = 1200000;
    int timeoutSocket = 1200000;
		

    @Override
    public void parseConfig() {

    }

    @Override
    public void isCPConnected() {

    }

    @Override
    public void open() {

    }

    @Override
    public void save() {

    }

    @Override
    public void load() {

    }

    @Override
    public void print() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        preferences=new ApplicationPreferences(getActivity().getApplicationContext());
        View view = inflater.inflate(R.layout.fragment_button_list, container, false);
		webView =(WebView) view.findViewById(R.id.webView);
		backBtn = (Button) view.findViewById(R.id.backBtn);
		setupBackBtn();
		new AsyncButtonListTask().execute("");
		return view;
    }

    private void loadWebView(String JSON){
		if (webView != null) {
			   String url=getAssetDirectory() + BUTTON_LIST_HTML+"#"+JSON;
			   // JavaScript is switched on before loading so the page's script runs; the data is
			   // only in the URL fragment.
			   webView.getSettings().setJavaScriptEnabled(true);
			   webView.loadUrl(url);
				
		}
	}
	public String getAssetDirectory() {
		return "file:///android_asset/";
	}

   
	private void setupBackBtn() {
		backBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				loadWiringDiagram();
			}
		});
	}

	private void loadWiringDiagram() {
		Fragment fragment = new WiringDiagramFragment();
		parentActivity.changeFragment(fragment);
	}
	
	private class AsyncButtonListTask extends AsyncTask<String, Object, String> {
		HttpClient httpclient;
		HttpGet getButtonList;
		String resultStr;
		String JSON;

		@Override
		protected void onPreExecute() {
			// Any path that does not reach a 200 status keeps this value and reports failure.
			resultStr = "FAIL";
			Log.d(TAG, "Loading Button List...");
			
			// Stored in the fragment's field so onPostExecute can dismiss it. It cannot be
			// cancelled, so it stays up until the task ends.
			loadingDialog = new ProgressDialog(getActivity(),ProgressDialog.THEME_HOLO_LIGHT);
			loadingDialog.setMessage("Loading data...");
			loadingDialog.setCancelable(false);
			loadingDialog.show();
		}

		@Override
		protected String doInBackground(String... params) {
			if (LoadActivity.isOnline()) {
				try {
					HttpParams httpParameters = new BasicHttpParams();
					// Set the timeout in milliseconds until a connection is
					// established.
					// The default value is zero, that means the timeout is not
					// used.

					HttpConnectionParams.setConnectionTimeout(httpParameters,
							timeoutConnection);

				
					HttpConnectionParams
							.setSoTimeout(httpParameters, timeoutSocket);
					httpclient = new DefaultHttpClient(httpParameters);
					// Only spaces are turned into '+'; the other values go into the query string
					// unescaped.
					String radioMfr=preferences.getSelectedRadio().replace(" ", "+");
					String language=preferences.getLocaleIdentifier();
					String url=LoadActivity.CP5_url
							+ "&message=radiofunctions&radiodipset="
							+preferences.getRadioDipSet() + "&radio=" + radioMfr + "&language="+language;
					getButtonList = new HttpGet(url);

					Log.d(TAG, "Requesting => " + url);
					new ParseJSON();
					HttpResponse response = httpclient.execute(getButtonList);
				
					// The body is read before the status is checked, so JSON is filled even for a
					// non-200 reply, but the result stays FAIL.
					JSON = LoadActivity.inputStreamToString(response.getEntity().getContent())
							.toString();
					
					
					if (response.getStatusLine().getStatusCode() == 200)
						resultStr = "SUCCESS";
				} catch (Exception e) {
					resultStr = "FAIL";
					e.printStackTrace();
				} finally {
					// Releases the connection whether the request succeeded or threw.
					httpclient.getConnectionManager().shutdown();
				}
			} else
				resultStr = "FAIL";
			return resultStr;
		}

		@Override
		protected void onPostExecute(String result) {
			Log.d(TAG, "Loading Radio Information is Complete.");
			try {
				if (loadingDialog != null) {
					loadingDialog.dismiss();
					loadingDialog = null;
				}
				// On failure the user gets an alert and the web view is left unloaded.
				if (result.equals("FAIL")) {
					new AlertDialog.Builder(getActivity()).setTitle(R.string.app_name).setMessage("Failed to download your radio buttons")
							.setPositiveButton(R.string.ok, null).show();
					return;
				}
				
				// Encoding keeps the JSON's braces, quotes and '#' from breaking the URL; spaces
				// become '+'.
				loadWebView(URLEncoder.encode(JSON));
				
			} catch (Exception e) {
				// Failures such as a missing activity are only logged.
				e.printStackTrace();
			}
		}
	}
}
