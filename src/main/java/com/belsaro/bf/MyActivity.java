/*
 * Base activity that hands each subclass instance to the shared ActivityMng on create, pops it on
 * Back and removes it on destroy.
 */
package com.belsaro.bf;

import android.app.Activity;
import android.os.Bundle;

class MyActivity extends Activity {

    private ActivityMng mActMng;   
    protected void onCreate(Bundle savedInstanceState) {  
        super.onCreate(savedInstanceState);  
        /*  
         * 获取并保存单例的ActivityManager 
         */  
        setActivityManager(ActivityMng.getScreenManager());
        getActivityManager().pushActivity(MyActivity.this);
    }  
  
    public void setActivityManager(ActivityMng actmng) {  
        mActMng = actmng;  
    }  
  
    public ActivityMng getActivityManager() {  
        return mActMng;  
    }  
    @Override
    public void onBackPressed() {
        // super is not called, so Back does only what popActivity does for this activity.
        getActivityManager().popActivity(MyActivity.this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Destroyed without Back too (finish, rotation, reclaim): the stack lets it go.
        getActivityManager().removeActivity(MyActivity.this);
    }
}
