/*
 * Static helpers that the activities share for server calls and nickname registration. httpCall
 * checks connectivity and either reports null at once or starts a JokeDownloadTask. That task
 * performs a GET off the UI thread, parses the body as one JSON object and hands the result, or
 * null on any failure, to the OnHttpCalled callback. showUserDialog validates a nickname in a
 * popup and registers it with the device id through regUser. When the server accepts, the popup
 * closes, reports the name through onUserDialogCalled and stores it as User in the default
 * preferences.
 */
package com.belsaro.bf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.json.JSONObject;

public class JokeApi {

	/**
	 * Server replies carry this value in their code field on success, and callers compare optInt
	 * results against it.
	 */
	public static final int CODE_OK = 0;
	
	public static void regUser(Context con, String user, String imei, OnHttpCalled call) {
		// Builds the registration GET URL and passes the callback straight through, so it receives
		// null on failure like any httpCall.
		httpCall(con, String.format("http://api.bfgame.example/regimei/?u=%s&imei=%s", URLEncoder.encode(user), imei), call);
	}
	
	public static void showUserDialog(final Activity con, final onUserDialogCalled call) {
		LayoutInflater li = (LayoutInflater) con.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View pwv = li.inflate(R.layout.user, null, false);
		pwv.setBackgroundResource(R.drawable.rounded_corners_view);
		final PopupWindow pw = new PopupWindow(pwv, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true); 
        pw.setBackgroundDrawable(con.getResources().getDrawable(R.drawable.rounded_corners_view));
        Button btn = (Button) pwv.findViewById(R.id.btnOk);
        btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                TextView tv = (TextView) pwv.findViewById(R.id.edtUser);
                // Surrounding spaces are trimmed before the checks, so a name of only spaces
                // counts as empty.
                final String user = tv.getText().toString().trim();
                if( user.length() == 0 ) {
                    Toast.makeText(con, "昵称不能为空", Toast.LENGTH_SHORT).show();
                }
                else if( user.length() > 14 || user.startsWith("@") ) {
                    Toast.makeText(con, "昵称不能以@开头,不能大于14个字符", Toast.LENGTH_SHORT).show();
                }
                else {
                    TelephonyManager telephonyManager = (TelephonyManager) con.getSystemService(Context.TELEPHONY_SERVICE);
                    String imei = telephonyManager.getDeviceId();
                    regUser(con, user, imei, new JokeApi.OnHttpCalled() {
                        @Override
                        public void onComplete(JSONObject json) {
                            if( json == null ) {
                                Toast.makeText(con, "网络服务不可用", Toast.LENGTH_SHORT).show();
                            }
                            else {
                                // optInt with no default gives 0 when code is missing, which
                                // counts as success; any other code keeps the popup open and shows
                                // the server's info.
                                if( json.optInt("code") != CODE_OK ) {
                                    Toast.makeText(con, json.optString("info"), Toast.LENGTH_SHORT).show();
                                }
                                else {
                                    pw.dismiss();
                                    // The callback runs before User is written, so code in onQuit
                                    // that reads preferences still sees the old value.
                                    call.onQuit(true, user);
                                    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(con);
                                    SharedPreferences.Editor ed=settings.edit();
                                    ed.putString("User", user);
                                    ed.commit();
                                }
                            }
                        }
                    });
                }
            }
            
        });
        Button btn1 = (Button) pwv.findViewById(R.id.btnCancel);
        btn1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                pw.dismiss();
                // Cancel reports false with an empty name; both callers in this code act only on
                // true.
                call.onQuit(false, "");
            }
        });
        pw.showAtLocation(con.getWindow().getDecorView(), Gravity.CENTER, 0, 0);

	}
	
	/**
	 * Must run on the UI thread because it starts an AsyncTask. With no active network, a non-null
	 * callback runs before httpCall returns; otherwise it runs later from onPostExecute.
	 */
	public static void httpCall(Context con, String url, OnHttpCalled call) {
		ConnectivityManager manager =(ConnectivityManager)con.getSystemService(Context.CONNECTIVITY_SERVICE);   
		NetworkInfo networkinfo = manager.getActiveNetworkInfo();   
		if(networkinfo == null || !networkinfo.isAvailable()) {   
			// 当前网络不可用
            if( call != null ) {
                call.onComplete(null);
            }
		}   
		else { 
			JokeDownloadTask jd = new JokeDownloadTask(call);
			jd.execute(url);
		}
	}
	
	static class JokeDownloadTask extends AsyncTask<String, Integer, JSONObject> {
		private OnHttpCalled mCall;
		
		JokeDownloadTask(OnHttpCalled call) {
			mCall = call;
		}
		
	    /**
	     * Runs on the UI thread, so callbacks may touch views and show toasts directly.
	     */
	    protected void onPostExecute( JSONObject json ) {
	    	mCall.onComplete(json);
	    }
	    
	    /**
	     * Reads the whole stream in 4096-byte chunks until read returns -1, then decodes the bytes
	     * with the platform default charset.
	     */
	    public String streamString(InputStream in) throws IOException {
	    	ByteArrayOutputStream out = new ByteArrayOutputStream();
	    	byte[] b = new byte[4096];
	    	for (int n; (n = in.read(b)) != -1;) {
	    		out.write(b, 0, n);
	    	}
	    	return out.toString();
	    }

		@Override
		protected JSONObject doInBackground(String... params) {
	        // A new client is made per request and closed in finally on every path, parse failures
	        // included.
	        AndroidHttpClient http = AndroidHttpClient.newInstance("webkit;joke");
	        try {
	            HttpUriRequest uri = new HttpGet(params[0]);
    			HttpResponse resp = http.execute(uri);
    			HttpEntity ent = resp.getEntity();
    			// The HTTP status is not checked, so any body that parses as one JSON object is
    			// returned; an array, an HTML page or an empty body throws JSONException and
    			// becomes null below.
    			return new JSONObject(streamString(ent.getContent()));
	        }
	        catch( ClientProtocolException e ) {
	        	e.printStackTrace();
	        	return null;
	        }
	        catch (Exception e) {
				e.printStackTrace();
				Log.w("Joke", e.toString());
				return null;
			} finally {
	            http.close();
	        }
		}

	}
	
	public static interface onUserDialogCalled {
	    public void onQuit(boolean isOk, String user);
	}
	
	public static interface OnHttpCalled {
		public void onComplete(JSONObject json);
	}
    
}
