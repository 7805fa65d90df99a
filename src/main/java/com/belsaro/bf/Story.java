/*
 * Plays a seven-page intro in a ViewFlipper, each tap advancing one page and updating the caption
 * with the player's saved name inserted into the matching line of text. After the last page it
 * starts the main class and finishes itself.
 */
package com.belsaro.bf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.ViewFlipper;

public class Story extends MyActivity {
	private ViewFlipper mFlipper;
	private TextView mDialog;
	private String mUser;
	private int mN;
	
	private String[] dialog = {"从前有两个小孩，%s和小芳，他们青梅竹马，感情非常要好。",
		"光阴似箭，%s和小芳都到了该结婚的年纪。",
		"小芳爸爸：“就凭你这穷小子？懒蛤蟆想吃天鹅肉！40天后，小芳就和别人成亲！”",
		"%s下决心:“我要去北京！赚大钱！娶小芳！”",
		"向村里的恶霸彪叔借了5000元高利贷，说好40天内连本带利全部还清，否则……",
		"……就要迎娶彪叔嫁不出去的智障女儿——凤姐……",
		"哦！伟大的北京！我来啦！"};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.story);
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		// Falls back to a built-in default name when no User preference is saved.
		mUser = settings.getString("User", "张二狗");
		mFlipper = (ViewFlipper) findViewById(R.id.flipper);
		mDialog = (TextView) findViewById(R.id.dialog);
		mFlipper.setClickable(true);
		mN = 0;
		setDialog(mN);
		mFlipper.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mN++;
				// mN runs from 0 to 6, one value per dialog entry, so the bound 7 must equal the
				// array length; the seventh tap moves on instead of flipping.
				if (mN < 7) {
					mFlipper.showNext();
					setDialog(mN);
				} else {
					Intent mainIntent = new Intent(Story.this, main.class);
					Story.this.startActivity(mainIntent);
					// Finishing removes the intro from the back stack.
					Story.this.finish();
					
				}
			}
		});
	}
	
	private void setDialog(int n) {
		mDialog.setText(String.format(dialog[n], mUser));
	}
}
