/*
 * Shows the settings screen: two checkboxes that save on each change, and a button that opens the
 * nickname dialog. Its values live in the preferences file named Joke, separate from the default
 * preferences that Comment, GameOver and JokeApi.showUserDialog use for User.
 */
package com.belsaro.bf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Toast;

public class OptionView extends MyActivity {

    public static final String PREFS_NAME = "Joke";
    public static final String KEY_JOKE   = "Joke";
    public static final String AUTO_UPDATE= "AutoUpdate";
    public static final String GET_DETAIL = "GetDetail";
    public static final String SHOW_AD    = "ShowAD";
    public static final String KEY_USER   = "User";
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.option);
		
		final SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		CheckBox chkAutoUpdate = (CheckBox)findViewById(R.id.chkAutoUpdate);
		// When never set, auto-update reads as off.
		chkAutoUpdate.setChecked(settings.getBoolean(AUTO_UPDATE, false));
		chkAutoUpdate.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// Each toggle is written with commit right away, so the screen needs no save step.
				SharedPreferences.Editor ed=settings.edit();
				ed.putBoolean(AUTO_UPDATE, isChecked);
				ed.commit();
			}
			
		});
		
		
		CheckBox chkGetDetail = (CheckBox)findViewById(R.id.chkGetDetail);
		// When never set, detail fetching reads as on.
		chkGetDetail.setChecked(settings.getBoolean(GET_DETAIL, true));
		chkGetDetail.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				SharedPreferences.Editor ed=settings.edit();
				ed.putBoolean(GET_DETAIL, isChecked);
				ed.commit();
			}
			
		});
		
        final Button btnChangeName = (Button)findViewById(R.id.btnchangename);
        // The button shows the current name only when one is stored in this file.
        if( settings.getString(KEY_USER, "").length() > 0 ) {
            btnChangeName.setText(String.format("修改昵称(%s)", settings.getString(KEY_USER, "")));
        }
		btnChangeName.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) {
		        JokeApi.showUserDialog(OptionView.this, new JokeApi.onUserDialogCalled() {
                    @Override
                    public void onQuit(boolean isOk, String user) {
                        // On success the name is also written here, because showUserDialog saved
                        // it only to the default preferences; the label updates without reopening
                        // the screen.
                        if(isOk) {
                            SharedPreferences.Editor ed=settings.edit();
                            ed.putString(KEY_USER, user);
                            ed.commit();
                            Toast.makeText(OptionView.this, "昵称修改成功", Toast.LENGTH_SHORT).show();
                            btnChangeName.setText(String.format("修改昵称(%s)", user));
                        }
                    }
                });
            }
        });
	}
}
