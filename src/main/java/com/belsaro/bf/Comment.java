/*
 * Shows the comment page for one item in a WebView and lets that page submit new comments back
 * through a JavaScript bridge. onCreate reads the item id, loads the page behind a progress dialog
 * that the page-finished or error callback dismisses, and exposes postComment to page script as
 * the object joke. Submitted text goes to postComment, which uses the stored User name or first
 * asks for one through JokeApi.showUserDialog. doPostComment then sends the text with the id and
 * device id, and reloads the page once the server answers.
 */
package com.belsaro.bf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.net.URLEncoder;
import java.util.Random;

import net.youmi.android.AdManager;

import org.json.JSONObject;

public class Comment extends MyActivity {
    private ProgressDialog mProgress;
    private WebView mWebView;

    static {
        AdManager.init("YOUR_YOUMI_APP_ID", "YOUR_YOUMI_APP_SECRET", 31, false, 2.1);
    }
    
    private int mId;
    private static Random mRand = new Random(592236495L);
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Both feature requests must come before setContentView, or the framework throws.
        getWindow().requestFeature(Window.FEATURE_PROGRESS);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.comment);
        
        setTitle("财富评价");
        
        Bundle b = getIntent().getExtras();
        // The caller must pass an int extra named id; getExtras returns null when the intent has
        // no extras, and a missing id reads as 0.
        mId = b.getInt("id");
        
        mWebView = (WebView)findViewById(R.id.webview);
        mWebView.getSettings().setJavaScriptEnabled(true);
        final Activity comment = this;
        mWebView.setWebViewClient(new WebViewClient() {
            public void onReceivedError(WebView view, int errorCode, String description,
                    String failingUrl) {
                Toast.makeText(comment, "评论服务暂时不可用!", Toast.LENGTH_SHORT).show();
                mProgress.dismiss();
            }
            public void onPageFinished(WebView view, String url) {
                mProgress.dismiss();
            }
        });

        // Page script sees this object as window.joke, and its postComment is the only path by
        // which the page hands comment text to the activity.
        mWebView.addJavascriptInterface(new Object() {
            public void postComment(final String ct) {
                // The page calls this on the WebView's own thread: toasts and popups need the UI thread.
                runOnUiThread(new Runnable() {
                    public void run() {
                        // An empty string shows a toast instead of a request, so nothing is sent
                        // for a blank comment.
                        if( ct.length() > 0 ) {
                            Comment.this.postComment(ct);
                        }
                        else {
                            Toast.makeText(comment, "评论内容不能为空!", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        }, "joke");
        // The dialog is created before loadUrl so it exists by the time either WebViewClient
        // callback dismisses it.
        mProgress = ProgressDialog.show(this, "请稍后", "正在获取数据...", true);
        mWebView.loadUrl(String.format("https://joke.bfgame.example/bfcomment.php?id=%d", mId));
    }
    
    private void postComment( final String ct ) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        String user = settings.getString("User", "");
        // An empty stored name means none is set; on the dialog path the comment is posted only
        // when the user confirms a name the server accepted.
        if( !"".equals(user) ) {
            doPostComment(user, ct);
        }
        else {
            JokeApi.showUserDialog(this, new JokeApi.onUserDialogCalled() {
                @Override
                public void onQuit(boolean isOk, String user) {
                    if( isOk ) {
                        Comment.this.doPostComment(user, ct);
                    }
                }
            });
        }
    }
    
    private void doPostComment(String user, String ct) {
        String encodedUser = URLEncoder.encode(user);
        String encodedCt = URLEncoder.encode(ct);
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        String imei = telephonyManager.getDeviceId();
        String url = String.format("http://api.bfgame.example/postbfct/?id=%d&u=%s&imei=%s&ct=%s", mId, encodedUser, imei, encodedCt);
        JokeApi.httpCall(this, url, new JokeApi.OnHttpCalled() {
            @Override
            public void onComplete(JSONObject json) {
                // JokeApi passes null for no network or any request or parse failure; otherwise
                // the server's info text is shown and the WebView reloads the comment page.
                if( json==null)
                {
                    Toast.makeText(Comment.this, "评论服务暂时不可用", Toast.LENGTH_SHORT).show();
                }
                else {
                    Toast.makeText(Comment.this, json.optString("info"), Toast.LENGTH_SHORT).show();
                    mWebView.reload();
                }
            }
        });
    }
}
