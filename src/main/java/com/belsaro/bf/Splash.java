/*
 * Start screen wiring four buttons to other activities: the Story intro, the main class, Help, and
 * an online score list. The main-class button checks the saved "Cross" preference to decide
 * whether to offer a mode choice in a popup. The list button fetches scores through JokeApi, turns
 * the reply into ScoreInfo objects and hands them to ScoreList under the "list" extra.
 */
package com.belsaro.bf;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.belsaro.bf.JokeApi.OnHttpCalled;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class Splash extends MyActivity {
	private final int SPLASH_DISPLAY_LENGHT = 3000;
	private SharedPreferences settings;
	private LayoutInflater mInflater;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.start);
		mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Read later inside the main-class button's listener, so it must be set before any click
		// can reach that listener.
		settings = PreferenceManager.getDefaultSharedPreferences(this);

		Button btn = (Button) findViewById(R.id.btnStart);
		btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent mainIntent = new Intent(Splash.this, Story.class);
				Splash.this.startActivity(mainIntent);
			}
		});

		Button btn1 = (Button) findViewById(R.id.btnOpen);
		btn1.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				// Declared final so both popup buttons can add their GameMode extra to this same
				// intent before starting it.
				final Intent mainIntent = new Intent(Splash.this, main.class);
				// A positive Cross value, e.g. 1, opens the mode popup; 0 or a missing key
				// launches normal mode directly.
				int cr = settings.getInt("Cross", 0);
				if (cr > 0) {
					View gameModeView = mInflater.inflate(R.layout.gamemode, null, false);
					final PopupWindow pw = new PopupWindow(gameModeView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
					gameModeView.findViewById(R.id.hardbutton).setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							pw.dismiss();
							// Hard mode is sent as GameMode 1, normal as 0.
							mainIntent.putExtra("GameMode", 1);
							Splash.this.startActivity(mainIntent);
						}
					});
					gameModeView.findViewById(R.id.normalbutton).setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							pw.dismiss();
							mainIntent.putExtra("GameMode", 0);
							Splash.this.startActivity(mainIntent);
						}
					});
					pw.showAtLocation(Splash.this.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
				} else {
					mainIntent.putExtra("GameMode", 0);
					Splash.this.startActivity(mainIntent);
				}
			}
		});

		Button btn2 = (Button) findViewById(R.id.btnHelp);
		btn2.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent mainIntent = new Intent(Splash.this, Help.class);
				Splash.this.startActivity(mainIntent);
			}
		});

		Button btn3 = (Button) findViewById(R.id.btnList);
		btn3.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Indeterminate dialog that stays up until the callback runs; onComplete dismisses
				// it first on every path.
				final ProgressDialog mProgress = ProgressDialog.show(Splash.this, "请稍后", "正在更新...", true);
				JokeApi.httpCall(Splash.this, "http://api.scores.example/bfhero/",
						new OnHttpCalled() {

							@Override
							public void onComplete(JSONObject json) {
								mProgress.dismiss();
								// A null reply and a non-OK code both produce the same long toast,
								// so the two failures look alike to the user.
								if (json == null) {
									Toast.makeText(Splash.this, "网络服务不可用", Toast.LENGTH_LONG).show();
								} else {
									int code = json.optInt("code", 0);
									if (code == JokeApi.CODE_OK) {
										Intent mainIntent = new Intent(Splash.this, ScoreList.class);
										JSONArray ja = json.optJSONArray("list");
										ArrayList<ScoreInfo> sia = new ArrayList<ScoreInfo>();
										// Each array element becomes one ScoreInfo in server
										// order, which ScoreList then shows as the ranking.
										for (int n = 0; n < ja.length(); n++) {
											JSONObject jo = ja.optJSONObject(n);
											ScoreInfo si = new ScoreInfo();
											si.loadFromJson(jo);
											sia.add(si);
										}
										// This key must match the "list" extra that ScoreList
										// reads in onCreate.
										mainIntent.putExtra("list", sia);
										Splash.this.startActivity(mainIntent);
									} else {
										Toast.makeText(Splash.this, "网络服务不可用", Toast.LENGTH_LONG).show();
									}
								}
							}
				});
			}
		});
	}
}
