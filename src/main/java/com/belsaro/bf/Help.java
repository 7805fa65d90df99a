/*
 * Shows help pages in a ViewFlipper that moves forward one page per tap on the flipper and closes
 * the activity after the last tap.
 */
package com.belsaro.bf;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ViewFlipper;

public class Help extends MyActivity {

    private int mN;
    private ViewFlipper mFlipper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            requestWindowFeature(Window.FEATURE_NO_TITLE);  
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,   
                            WindowManager.LayoutParams.FLAG_FULLSCREEN);  
            setContentView(R.layout.help);

            mFlipper = (ViewFlipper) findViewById(R.id.flipper);
            // mN counts taps: taps 1 to 3 move to the next page and tap 4 finishes, whatever the
            // number of children in the layout.
            mN = 0;
            mFlipper.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        ++mN;
                        if( mN < 4 ) {
                            mFlipper.showNext();
                        }
                        else {
                            Help.this.finish();
                        }
                    }
            });
    }
}
