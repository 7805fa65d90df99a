/*
 * Shows the ending reached at the end of a run and lets the player submit the final cash as a
 * score. onCreate reads name, cash, ending, story and mode from the intent extras and prefers the
 * stored User name. It also counts endings above 1 in the Cross preference and shows the ending
 * picture and story. Tapping the picture opens a popup where the player may edit the name and
 * submit, or retry from the main screen. submitScore checks name length and connectivity, signs
 * the request with an MD5 hex code and, on success, saves the name and opens ScoreList with the
 * returned entries.
 */
package com.belsaro.bf;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class GameOver extends MyActivity {
    /**
     * Indexed by ending number minus one, so endings run from 1 to 11; ending 3 shows
     * R.drawable.ending3.
     */
    private static final int[] mEndings = {
        R.drawable.ending1,
        R.drawable.ending2,
        R.drawable.ending3,
        R.drawable.ending4,
        R.drawable.ending5,
        R.drawable.ending6,
        R.drawable.ending7,
        R.drawable.ending8,
        R.drawable.ending9,
        R.drawable.ending10,
        R.drawable.ending11
    };
    private String mUserName;
    private int mCash;
    private int mEnding;
    private String mStory;
    private int mMode;
    private SharedPreferences settings;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);  
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,   
                WindowManager.LayoutParams.FLAG_FULLSCREEN);  
        setContentView(R.layout.gameover);
        
        settings = PreferenceManager.getDefaultSharedPreferences(this);
        Bundle b = getIntent().getExtras();
        mUserName = b.getString("name");
        mCash = b.getInt("cash");
        mEnding = b.getInt("ending");
        mStory = b.getString("story");
        mMode = b.getInt("mode");

        // A name saved in preferences, by registration or an earlier accepted submit, replaces the
        // one passed in the intent.
        String sname = settings.getString("User", "");
        if( !"".equals(sname) ) {
            mUserName = sname;
        }

        // Ending 1 is not counted; any higher ending adds one to the Cross count, so a stored 4
        // becomes 5.
        if( mEnding > 1 ) {
            int cr = settings.getInt("Cross", 0);
            SharedPreferences.Editor ed = settings.edit();
            ed.putInt("Cross", cr+1);
            ed.commit();
        }

        ImageView iv = (ImageView) findViewById(R.id.endingImage);
        // An ending outside 1 to 11 would index past the array and throw.
        iv.setBackgroundResource(mEndings[mEnding - 1]);
        TextView tv = (TextView) findViewById(R.id.story);
        tv.setText(mStory);
        iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                popupGameOverDialog();
            }
        });
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        getActivityManager().popActivity(GameOver.this);
    }
    private void popupGameOverDialog() {

        LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View pwv = li.inflate(R.layout.score, null, false);
        // The last argument makes the popup focusable so its name field can take typing.
        final PopupWindow pw = new PopupWindow(pwv, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true); 

        TextView tv = (TextView) pwv.findViewById(R.id.money);
        tv.setText(String.format("%d¥", mCash));
        
        final TextView ev = (TextView) pwv.findViewById(R.id.edtUser);
        ev.setText(mUserName);
        
        Button btn = (Button) pwv.findViewById(R.id.btnSubmit);
        btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The name is read from the field at tap time, so edits made in the popup are what
                // get submitted.
                String uName = ev.getText().toString();
                pw.dismiss();
                submitScore(uName, mCash);
            }
        });
        Button btn1 = (Button) pwv.findViewById(R.id.btnRetry);
        btn1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                pw.dismiss();
                // Retry starts the main activity afresh and finishes this one, so Back will not
                // return to the ending.
                Intent mainIntent = new Intent(GameOver.this, main.class);
                startActivity(mainIntent);
                GameOver.this.finish();
            }
        });
        
        pwv.setBackgroundResource(R.drawable.rounded_corners_view);
        pw.setBackgroundDrawable(getResources().getDrawable(R.drawable.rounded_corners_view));  
        pw.showAtLocation(GameOver.this.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
    }
    private static final int MAGIC_NUMBER = 387389208;
    /**
     * Writes each byte as two lowercase hex digits, padding values under 0x10 with a leading zero:
     * byte 0x0A gives "0a", byte -1 gives "ff", and a 16-byte MD5 digest gives 32 characters.
     */
    private static String toHexString(byte[] bytes, String separator) {  
        StringBuilder hexString = new StringBuilder();  
        for (byte b : bytes) {  
            // b & 0xFF maps the signed byte to 0 to 255; without it a negative byte would print as
            // eight hex digits, such as ffffffff for -1.
            if ((b & 0xFF) < 0x10) hexString.append("0");  
            hexString.append(Integer.toHexString(b & 0xFF));  
        }  
        return hexString.toString();  
    }
    
    private void submitScore(final String name, int score) {
        // Names over 14 characters are refused before any network work; an empty name is not
        // checked here.
        if( name.length() > 14 ) {
            Toast.makeText(this, "名字不能大于14个字符", Toast.LENGTH_LONG).show();
        }
        else {
            final ProgressDialog mProgress;
            
            ConnectivityManager manager =(ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);         
            NetworkInfo networkinfo = manager.getActiveNetworkInfo(); 
            if(networkinfo == null || !networkinfo.isAvailable()) { 
                Toast.makeText(this, "网络服务不可用", Toast.LENGTH_LONG).show();
            }
            else {
                MessageDigest algorithm = null;
                try {
                    algorithm = MessageDigest.getInstance("MD5");
                } catch (NoSuchAlgorithmException e) {
                    e.printStackTrace();
                }
                // If MD5 is unavailable, the method ends without a request or any message.
                if( algorithm != null) {
                    algorithm.reset();
                    // Name, score and mode are joined with fixed parts and hashed; for name Tom,
                    // score 500 and mode 1 the hashed text is
                    // "Tom-500-1-bfgame.example-387389208".
                    String key = String.format("%s-%d-%d-bfgame.example-%d", name, score, mMode, MAGIC_NUMBER);
                    // getBytes uses the platform default charset, so a non-ASCII name hashes as
                    // that encoding's bytes.
                    algorithm.update(key.getBytes());
                    String vcode = toHexString(algorithm.digest(), "");
                    
                    String ename =  URLEncoder.encode(name);
                    TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                    String imei = telephonyManager.getDeviceId();
                    
                    mProgress = ProgressDialog.show(this, "请稍后", "正在提交成绩...", true);
                    JokeApi.httpCall(this,
                        String.format("http://api.bfgame.example/bfpostscore/?u=%s&m=%d&v=%s&mode=%d&imei=%s", ename, score, vcode, mMode, imei),
                        new JokeApi.OnHttpCalled() {
                            @Override
                            public void onComplete(JSONObject json) {
                                // The dialog is dismissed first, so it closes on every outcome,
                                // including a null reply.
                                mProgress.dismiss();
                                if( json == null ) {
                                    Toast.makeText(GameOver.this, "网络服务不可用", Toast.LENGTH_LONG).show();
                                }
                                else {
                                    // A reply without a code field reads as 0, which equals
                                    // CODE_OK and takes the success branch.
                                    int code = json.optInt("code", 0);
                                    if( code == JokeApi.CODE_OK ) {
                                        // The name is stored only after the server accepts the
                                        // score, so a refused name never becomes the default.
                                        saveUname(name);
                                        Intent mainIntent = new Intent(GameOver.this, ScoreList.class);
                                        
                                        JSONArray ja = json.optJSONArray("list");
                                        ArrayList<ScoreInfo> sia = new ArrayList<ScoreInfo>();
                                        for( int n=0; n<ja.length(); ++n ) {
                                            JSONObject jo = ja.optJSONObject(n);
                                            ScoreInfo si = new ScoreInfo();
                                            si.loadFromJson(jo);
                                            sia.add(si);
                                        }
                                        // The parsed entries are attached under the key list
                                        // before ScoreList starts.
                                        mainIntent.putExtra("list", sia);
                                        startActivity(mainIntent);
                                        GameOver.this.finish();
                                        // A missing rank reads as 0, and a rank of 0 shows no rank
                                        // toast.
                                        int rank = json.optInt("rank", 0);
                                        if( rank != 0 ) {
                                            Toast.makeText(GameOver.this, String.format("你的成绩排名%d", rank), Toast.LENGTH_LONG).show();
                                        }
                                    }
                                    else {
                                        // A refusal shows the server's info text, falling back to
                                        // the no-network message when info is absent.
                                        Toast.makeText(GameOver.this, json.optString("info", "网络服务不可用"), Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                            
                        }
                    );
                }
            }
        }
    }
    
    private void saveUname(String name) {
        SharedPreferences.Editor ed = settings.edit();
        ed.putString("User", name);
        ed.commit();
    }
}
