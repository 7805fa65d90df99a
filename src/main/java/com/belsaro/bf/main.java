/*
 * Runs a trading game whose rules live in a Lua script, while this activity only draws the screens
 * and forwards input. onCreate builds the views, creates the Lua state and runs the asset
 * "logic.data". It then registers the activity as the Lua global "bf" and calls the script's init,
 * so the script can call back into the public setters and popups. User actions reach named Lua
 * functions through scriptCall. The script fills the shared lists mShopItem, mRoomItem and mNews,
 * and the list adapters read those lists, so they must be notified after a change. Screen changes
 * use a two-stage 3D flip: applyRotation turns the container edge-on, then DisplayNextView and
 * SwapViews switch the visible panel and turn it back.
 */
package com.belsaro.bf;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.AbsoluteLayout;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.keplerproject.luajava.JavaFunction;
import org.keplerproject.luajava.LuaException;
import org.keplerproject.luajava.LuaObject;
import org.keplerproject.luajava.LuaState;
import org.keplerproject.luajava.LuaStateFactory;

/**
 * Holds the views, the item lists the script fills, and the single Lua state. Every entry point
 * from the script is one of its public methods.
 */
public class main extends MyActivity {
    private ProgressDialog mProgress;
    private View mHeadView;
    private View mMarketView;
    private View mFuncView;
    private View mTVView;
    private TextView mNpcDialog;
    private ListView mRoomView;
    private ListView mSellerView;
    private ViewGroup mContainer;
    private LayoutInflater mInflater;
    private Button mBtnFunc1, mBtnFunc2, mBtnFunc3;
    private Button mBtnFunc4;

    private AbsoluteLayout mPlaceGrid;

    private TextView tvCash, tvDay, tvDept;
    private TextView tvHealth, tvRoomDesc;
    /**
     * Taken from the "GameMode" intent extra, or 0 when the intent has no extras. It is passed to
     * the script's init and forwarded to the GameOver screen by gameCross.
     */
    private int mGameMode;
    private PopupWindow mTV;
    private NewsListAdapter mNewsAdapter;
    private View mGameOver;

    /**
     * Goods offered at the current market. gotoMarket clears the list and the script refills it
     * through addShopItem, so list position p corresponds to script item p + 1.
     */
    private final ArrayList<ShopItem> mShopItem = new ArrayList<ShopItem>();
    /**
     * The player's held goods, in the order addRoomItem added them. setRoomItem and delRoomItem
     * address entries by zero-based list position, and removing an entry shifts every later
     * position down by one.
     */
    private final ArrayList<RoomItem> mRoomItem = new ArrayList<RoomItem>();
    /**
     * Static, so the list outlives any one activity instance. queryPlace clears it before each
     * refill, so a new activity replaces the names rather than appending to them.
     */
    private final static ArrayList<String> mPlace = new ArrayList<String>();

    private RoomListAdapter mRoomAdapter;
    private SellerListAdapter mSellAdapter;

    /**
     * Newest entry first, because showNews inserts at index 0. Powering off the TV popup empties
     * the list.
     */
    private final ArrayList<News> mNews = new ArrayList<News>();
    private MediaPlayer mSoundCashier;

    /**
     * Holds 13 icons, indexed by a script item index minus one. Item indices 1 to 13 are therefore
     * valid, and 0 or anything above 13 is out of range. The position in this array, not the
     * drawable's name, decides which icon an index gets.
     */
    private static int[] mItemIcon = new int[] {
            R.drawable.item4, R.drawable.item9, R.drawable.item1, R.drawable.item2,
            R.drawable.item8, R.drawable.item13, R.drawable.item12, R.drawable.item6,
            R.drawable.item3, R.drawable.item5, R.drawable.item11, R.drawable.item7, R.drawable.item10
    };

    /**
     * Parallel to mItemIcon with the same order and size. Used for the larger picture in the count
     * dialogs.
     */
    private static int[] mItemIconBig = new int[] {
            R.drawable.icon4, R.drawable.icon9, R.drawable.icon1, R.drawable.icon2,
            R.drawable.icon8, R.drawable.icon13, R.drawable.icon12, R.drawable.icon6,
            R.drawable.icon3, R.drawable.icon5, R.drawable.icon11, R.drawable.icon7, R.drawable.icon10
    };

    private SharedPreferences settings;
    private AdView mAdView;

    /**
     * Second stage of the panel flip. It runs after the first half has turned the container
     * edge-on to 90 degrees.
     */
    private final class SwapViews implements Runnable {
        private final int mPosition;

        public SwapViews(int position) {
            mPosition = position;
        }

        public void run() {
            // The center is read when the swap runs, so a container resized between the two stages
            // is still rotated around its current middle.
            final float centerX = mContainer.getWidth() / 2.0f;
            final float centerY = mContainer.getHeight() / 2.0f;

            // Position codes: 0 to 9 show the market, 10 and above show a building, -1 shows the
            // place grid, and -2 shows the game-over panel and hides the header. Any other
            // negative value changes no visibility but still plays the return rotation.
            if (mPosition > -1 && mPosition < 10) {
                mPlaceGrid.setVisibility(View.GONE);
                mGameOver.setVisibility(View.GONE);
                mMarketView.setVisibility(View.VISIBLE);
                mFuncView.setVisibility(View.GONE);
                mHeadView.setVisibility(View.VISIBLE);
                mMarketView.requestFocus();
            } else if (mPosition >= 10) {
                mPlaceGrid.setVisibility(View.GONE);
                mMarketView.setVisibility(View.GONE);
                mGameOver.setVisibility(View.GONE);
                mFuncView.setVisibility(View.VISIBLE);
                mHeadView.setVisibility(View.VISIBLE);
                mFuncView.requestFocus();
            } else if (mPosition == -1) {
                mMarketView.setVisibility(View.GONE);
                mFuncView.setVisibility(View.GONE);
                mPlaceGrid.setVisibility(View.VISIBLE);
                mHeadView.setVisibility(View.VISIBLE);
                mGameOver.setVisibility(View.GONE);
                mPlaceGrid.requestFocus();
            } else if (mPosition == -2) {
                mMarketView.setVisibility(View.GONE);
                mFuncView.setVisibility(View.GONE);
                mPlaceGrid.setVisibility(View.GONE);
                mGameOver.setVisibility(View.VISIBLE);
                mHeadView.setVisibility(View.GONE);
                mGameOver.requestFocus();
            }

            // Starting at -90 means the new panel comes in from edge-on, which continues the first
            // half that ended at 90. The whole flip takes 500 ms plus 500 ms.
            Rotate3dAnimation rotation = new Rotate3dAnimation(-90, 0, centerX, centerY, 310.0f, false);

            rotation.setDuration(500);
            // Fill-after keeps the container at the final 0-degree transform once the animation
            // ends.
            rotation.setFillAfter(true);
            rotation.setInterpolator(new DecelerateInterpolator());

            mContainer.startAnimation(rotation);
        }
    }

    /**
     * Listener on the first half of the flip. It carries the target position code to SwapViews.
     */
    private final class DisplayNextView implements Animation.AnimationListener {
        private final int mPosition;

        private DisplayNextView(int position) {
            mPosition = position;
        }

        public void onAnimationStart(Animation animation) {
        }

        public void onAnimationEnd(Animation animation) {
            // The swap is posted to the container's message queue rather than run inside the
            // animation callback, so the visibility changes happen on a later UI-thread pass.
            mContainer.post(new SwapViews(mPosition));
        }

        public void onAnimationRepeat(Animation animation) {
        }
    }

    /**
     * Created in onCreate and closed in onDestroy. Every scriptCall, loadScript and queryPlace
     * goes through this one state, and in the shown code they are all reached from UI callbacks or
     * lifecycle methods.
     */
    LuaState L;

    /**
     * execute returns 0, which tells the Lua side the function pushed no results.
     */
    private class ScriptError extends JavaFunction
    {
        public ScriptError(LuaState L) {
            super(L);
        }

        @Override
        public int execute() throws LuaException {
            return 0;
        }
    }

    /**
     * Copies the stream in chunks of up to 4096 bytes until read reports -1. toString then decodes
     * the bytes with the platform's default charset.
     */
    private String inputStream2String(InputStream in)
            throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];

        for (int n; (n = in.read(buffer)) != -1;)
            out.write(buffer, 0, n);

        return out.toString();
    }

    /**
     * Open and read failures are only logged, and the method then returns null. The close in the
     * finally block can still throw IOException to the caller.
     */
    private String openFileForString(String fileName)
            throws IOException {
        InputStream in = null;
        String ret = null;

        try {
            in = getAssets().open(fileName);
            ret = inputStream2String(in);

        } catch (IOException e) {
            Log.w("BattleScene", e.toString());

        } catch (Exception e) {
            Log.w("BattleScene", e.toString());

        } finally {
            if (in != null) {
                in.close();
            }
        }

        return ret;
    }

    private void scriptError()
    {

    }

    /**
     * Sizes the buffer from available() and reads the asset bytes into it. The bytes are compiled
     * as a chunk named after the file and run with no arguments and no results. Any compile or run
     * error is thrown as a LuaException carrying the Lua message, so the method only ever returns
     * 0.
     */
    private int loadScript(String fileName)
            throws IOException, LuaException {
        InputStream in = null;
        int  err = 0;

        try {
            in = getAssets().open(fileName);
            int size = in.available();
            byte[] data = new byte[size];
            in.read(data);

            // The file name becomes the chunk name, which Lua puts into its error messages.
            err = L.LloadBuffer(data, fileName);
            // The chunk runs only when it compiled, so the message on the stack is the first error.
            if (err == 0) {
                err = L.pcall(0, 0, 0);
            }

            if (err != 0) {
                // After a failed load or pcall the error message sits at the top of the stack,
                // index -1.
                String errinfo = L.toString(-1);
                L.pop(-1);
                throw new LuaException(errinfo);
            }

        } finally {
            if (in != null) {
                in.close();
            }
        }

        return err;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The Lua state and sound player are released on every destroy: a recreated activity
        // makes its own.
        L.close();
        // mAdView may by now hold the layout's adView that buyItem swapped in, so this stops
        // whichever ad view was assigned last.
        mAdView.stopLoading();

        if (mSoundCashier != null) {
            mSoundCashier.release();
            mSoundCashier = null;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The no-title feature has to be requested before setContentView, which Android requires
        // for window features.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                             WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.main);

        // get the layout inflater
        mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mGameOver = findViewById(R.id.goverView);
        mHeadView = findViewById(R.id.headView);
        tvCash = (TextView) findViewById(R.id.cash);
        tvDay = (TextView) findViewById(R.id.day);
        tvDept = (TextView) findViewById(R.id.dept);
        tvHealth = (TextView) findViewById(R.id.health);
        tvRoomDesc = (TextView) findViewById(R.id.roomDesc);
        mPlaceGrid = (AbsoluteLayout) findViewById(R.id.placeView);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            mGameMode = extras.getInt("GameMode");

        } else {
            mGameMode = 0;
        }

        settings = PreferenceManager.getDefaultSharedPreferences(this);
        // showad is fixed to true, so the banner is built on every create. The keywords are passed
        // to the ad request for targeting.
        boolean showad = true;
        if (showad) {
            mAdView = new AdView(this, AdSize.BANNER, "YOUR_ADMOB_PUBLISHER_ID");
            FrameLayout header = (FrameLayout) findViewById(R.id.headerad);
            header.addView(mAdView);

            AdRequest req = new AdRequest();
            req.addKeyword("手机");
            req.addKeyword("游戏");
            req.addKeyword("汽车");
            mAdView.loadAd(req);
        }

        // The view setup runs before the Lua state exists. mContainer and the widgets must already
        // be in place because the script's init calls back into setters and popups that use them.
        initPlaceView();
        initMarketView();
        initFuncView();

        // Sound 0 in playSound plays this player.
        mSoundCashier = MediaPlayer.create(this, R.raw.cashier);
        mTVView = mInflater.inflate(R.layout.tv, null, false);
        ListView lv = (ListView) mTVView.findViewById(R.id.tvnews);
        mNewsAdapter = new NewsListAdapter(this);
        lv.setAdapter(mNewsAdapter);

        // Passing true makes the popup focusable, so it takes key and touch input while it is
        // shown.
        mTV = new PopupWindow(mTVView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);
        mTVView.findViewById(R.id.tvpower).setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                mTV.dismiss();
                // Only the list is cleared here. The adapter is notified the next time showNews
                // adds an item.
                mNews.clear();
            }
        });

        // openLibs loads the standard Lua libraries into the state before the game script runs.
        L = LuaStateFactory.newLuaState();
        L.openLibs();

        try {
            // A Lua failure is only printed, and the activity continues with whatever globals the
            // script defined before the error.
            initData();

        } catch (LuaException le) {
            le.printStackTrace();
        }

        // Runs after init, so the script's place list reflects the state init set up.
        queryPlace();
    }

    /**
     * Wires the place buttons to codes: btnPlace1 to btnPlace10 send 0 to 9, btnShop1 sends 10,
     * btnShop3 sends 12 and btnShop4 sends 13. No button here sends code 11.
     */
    private void initPlaceView() {
        ImageButton ib = (ImageButton) findViewById(R.id.btnPlace1);
        ib.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                onClickPlace(0);
            }
        });

        ImageButton ib1 = (ImageButton) findViewById(R.id.btnPlace2);
        ib1.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                onClickPlace(1);
            }
        });

        ImageButton ib2 = (ImageButton) findViewById(R.id.btnPlace3);
        ib2.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                onClickPlace(2);
            }
        });

        ImageButton ib3 = (ImageButton) findViewById(R.id.btnPlace4);
        ib3.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                onClickPlace(3);
            }
        });

        ImageButton ib4 = (ImageButton) findViewById(R.id.btnPlace5);
        ib4.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                onClickPlace(4);
            }
        });

        ImageButton ib5 = (ImageButton) findViewById(R.id.btnPlace6);
        ib5.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                onClickPlace(5);
            }
        });

        ImageButton ib6 = (ImageButton) findViewById(R.id.btnPlace7);
        ib6.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                onClickPlace(6);
            }
        });

        ImageButton ib7 = (ImageButton) findViewById(R.id.btnPlace8);
        ib7.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                onClickPlace(7);
            }
        });

        ImageButton ib8 = (ImageButton) findViewById(R.id.btnPlace9);
        ib8.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                onClickPlace(8);
            }
        });

        ImageButton ib9 = (ImageButton) findViewById(R.id.btnPlace10);
        ib9.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                onClickPlace(9);
            }
        });

        ImageButton ib10 = (ImageButton) findViewById(R.id.btnShop1);
        ib10.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                onClickPlace(10);
            }
        });

        ImageButton ib11 = (ImageButton) findViewById(R.id.btnShop3);
        ib11.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                onClickPlace(12);
            }
        });

        ImageButton ib12 = (ImageButton) findViewById(R.id.btnShop4);
        ib12.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                onClickPlace(13);
            }
        });
    }

    private void initMarketView() {
        // mContainer must be set before any flip or popup, because applyRotation, SwapViews and
        // popupDialog all use it.
        mContainer = (ViewGroup) findViewById(R.id.container);
        mMarketView = findViewById(R.id.maketView);
        mFuncView = findViewById(R.id.funcView);

        mSellerView = (ListView) findViewById(R.id.sellerView);
        mSellAdapter = new SellerListAdapter(this);
        mSellerView.setAdapter(mSellAdapter);
        mSellerView.setOnItemClickListener(new OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                buyItem(position);
            }
        });

        mSellerView.setOnTouchListener(new OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                // Returning false leaves the touch unconsumed, so the list still scrolls and
                // handles item clicks.
                Log.i("Bf", "Touch");
                return false;
            }
        });

        mRoomView = (ListView) findViewById(R.id.buyerView);
        mRoomAdapter = new RoomListAdapter(this);
        mRoomView.setAdapter(mRoomAdapter);
        mRoomView.setOnItemClickListener(new OnItemClickListener(){
            public void onItemClick(AdapterView<?> parent, View v, int position,
                long id) {
                sellItem(position);
            }
        });

        View vBack = findViewById(R.id.btnBackPlace);
        vBack.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                onClickBackButton();
            }
        });

        // Keeps the children's drawing caches during animations, which the 3D flip of the whole
        // container uses.
        mContainer.setPersistentDrawingCache(ViewGroup.PERSISTENT_ANIMATION_CACHE);
    }

    /**
     * All four buttons call the script's onBuildBtnClick with their number, 1 to 4. btnBack is
     * treated as button 4, and setBuildNpcDialog's bit 8 controls its visibility.
     */
    private void initFuncView() {
        mNpcDialog = (TextView) findViewById(R.id.tvDialog);

        mBtnFunc1 = (Button) findViewById(R.id.btnFunc1);
        mBtnFunc1.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                scriptCall("onBuildBtnClick", 1);
            }
        });

        mBtnFunc2 = (Button) findViewById(R.id.btnFunc2);
        mBtnFunc2.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                scriptCall("onBuildBtnClick", 2);
            }
        });

        mBtnFunc3 = (Button) findViewById(R.id.btnFunc3);
        mBtnFunc3.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                scriptCall("onBuildBtnClick", 3);
            }
        });

        mBtnFunc4 = (Button) findViewById(R.id.btnBack);
        mBtnFunc4.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                scriptCall("onBuildBtnClick", 4);
            }
        });
    }

    /**
     * For codes 0 to 9 the script decides whether the market can be entered. A Lua number arrives
     * as a Double, and only 0 opens it. For example, p = 3 with a script result of 0 leads to
     * gotoMarket(3), which calls onGotoMarket(4). A nonzero result, or null after a script error,
     * keeps the grid. Codes 10 to 13 pick a building backdrop and always enter it.
     */
    private void onClickPlace(int p) {
        if (p >= 0 && p < 10) {
            Double ret = (Double) scriptCall("onClickPlace", p);
            if (ret != null && ret.doubleValue() == 0.0f) {
                gotoMarket(p);
            }

        } else if (p >= 10) {
            // Code 11 has a backdrop here even though no place button sends it.
            switch (p) {
            case 10: mFuncView.setBackgroundResource(R.drawable.bank); break;
            case 11: mFuncView.setBackgroundResource(R.drawable.post); break;
            case 12: mFuncView.setBackgroundResource(R.drawable.hospital); break;
            case 13: mFuncView.setBackgroundResource(R.drawable.prop); break;
            }

            gotoBuild(p);
        }
    }

    /**
     * One news line shown in the TV popup.
     */
    private class News {
        public String info;
        public int index;
    }

    private class NewsView extends FrameLayout {
        private TextView nv;
        private ImageView iv;

        public NewsView(Context context) {
            super(context);

            initView(context);
        }

        private void initView(Context context) {
            View view = mInflater.inflate(R.layout.newsview, this);
            iv = (ImageView) view.findViewById(R.id.itemIcon);
            nv = (TextView) view.findViewById(R.id.news);
            nv.setTextColor(Color.BLACK);
        }

        public void setNews(int index, String news) {
            nv.setText(news);
        }
    }

    /**
     * Each list row is a NewsView built from mNews, and a recycled convertView is cast back to
     * NewsView. The list must therefore only hold rows this adapter made.
     */
    private class NewsListAdapter extends BaseAdapter {
        private Context mContext;

        public NewsListAdapter(Context context) {
            mContext = context;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        public int getCount() {
            return mNews.size();
        }

        public Object getItem(int position) {
            return mNews.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            NewsView pv;

            if (convertView != null) {
                pv = (NewsView) convertView;

            } else {
                pv = new NewsView(mContext);
            }

            News si = mNews.get(position);
            pv.setNews(si.index, si.info);

            return pv;
        }
    }

    /**
     * popupDialog calls onInit once, before wiring the buttons. onQuit receives true for OK and
     * false for Cancel, and runs before the popup is dismissed.
     */
    public interface onUserDialogProc {
        public void onInit(View v);
        public void onQuit(View v, boolean okOrCancel);
    }

    /**
     * Callable from the script through "bf". Each call inserts the text at the top, shows the TV
     * popup centered over the container, and refreshes the list.
     */
    public void showNews(String news) {
        News n = new News();
        n.info = news;
        mNews.add(0, n);
        mTV.showAtLocation(mContainer, Gravity.CENTER, 0, 0);
        mNewsAdapter.notifyDataSetChanged();
    }

    public void showInfo(String info) {
        Toast.makeText(this, info, Toast.LENGTH_LONG).show();
    }

    /**
     * The text is wrapped in a yellow font tag and parsed as HTML, so markup inside the text is
     * also interpreted. showWarn does the same in red.
     */
    public void showTip(String news) {
        Spanned msg = Html.fromHtml(String.format("<font color='#FFFF00'>%s</font>", news));
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
    }

    public void showWarn(String news) {
        Spanned msg = Html.fromHtml(String.format("<font color='#FF0000'>%s</font>", news));
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
    }

    /**
     * Opens a quantity picker whose slider runs from 0 to max and starts at max. The index
     * argument is the 1-based item index used to pick the big icon. For example, with max = 5 the
     * user slides to 2 and presses OK: countAdjOnQuit(true, 2) is called and the room list
     * refreshes. A count of 0 is never reported to the script, whichever button is pressed.
     */
    public void showCountAdj(final int index, String title, final int max) {
        final View pwv = popupDialog(R.layout.numberadj, new onUserDialogProc() {
            public void onInit(View v) {

            }
            public void onQuit(View v, boolean okOrCancel) {
                SeekBar sb = (SeekBar) v.findViewById(R.id.countSeek);
                int c = sb.getProgress();

                if (c != 0) {
                    scriptCall("countAdjOnQuit", okOrCancel, c);

                    if (okOrCancel) {
                        mRoomAdapter.notifyDataSetChanged();
                    }
                }
            }
        });

        TextView tv = (TextView) pwv.findViewById(R.id.title);
        tv.setText(title);

        SeekBar sb = (SeekBar) pwv.findViewById(R.id.countSeek);
        sb.setMax(max);

        ImageView iv = (ImageView) pwv.findViewById(R.id.icon);
        iv.setBackgroundResource(mItemIconBig[index - 1]);

        final TextView hint = (TextView) pwv.findViewById(R.id.hint);
        sb.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onProgressChanged(SeekBar seekBar, int progress,
                boolean fromUser) {
                // Rewrites the hint with the current slider count on each change.
                hint.setText(String.format("购买%d件", progress));
            }
        });

        // Set after the listener is attached, so the move from 0 to max fires onProgressChanged
        // and fills the hint. With max = 0 the value does not change, and the hint keeps its
        // layout text.
        sb.setProgress(max);
    }

    /**
     * Only sound code 0 is handled, and any other code is ignored.
     */
    public void playSound(int sound) {
        switch (sound) {
        case 0: mSoundCashier.start(); break;
        }
    }

    public void log(String str) {
        Log.i("Script", str);
    }

    /**
     * Same picker as showCountAdj, but sellCountAdjOnQuit is called with the count even when it is
     * 0.
     */
    public void sellCountAdj(final int index, String title, final int max) {
        final View pwv = popupDialog(R.layout.numberadj, new onUserDialogProc() {
            public void onInit(View v) {

            }
            public void onQuit(View v, boolean okOrCancel) {
                SeekBar sb = (SeekBar) v.findViewById(R.id.countSeek);
                int c = sb.getProgress();
                scriptCall("sellCountAdjOnQuit", okOrCancel, c);

                if (okOrCancel) {
                    mRoomAdapter.notifyDataSetChanged();
                }
            }
        });

        TextView tv = (TextView) pwv.findViewById(R.id.title);
        tv.setText(title);

        SeekBar sb = (SeekBar) pwv.findViewById(R.id.countSeek);
        sb.setMax(max);

        ImageView iv = (ImageView) pwv.findViewById(R.id.icon);
        iv.setBackgroundResource(mItemIconBig[index - 1]);

        final TextView hint = (TextView) pwv.findViewById(R.id.hint);
        sb.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onProgressChanged(SeekBar seekBar, int progress,
                boolean fromUser) {
                hint.setText(String.format("出售%d件", progress));
            }
        });

        sb.setProgress(max);
    }

    /**
     * The layout must contain btnOk and btnCancel. The popup is shown before returning, and the
     * caller then fills the title, slider and icon through the returned view. Either button
     * reports to the callback first and dismisses the popup afterwards.
     */
    private View popupDialog(int layoutId, final onUserDialogProc called) {
        final View pwv = ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE))
            .inflate(layoutId, null, false);

        final PopupWindow pw = new PopupWindow(pwv, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);

        called.onInit(pwv);

        Button btn = (Button) pwv.findViewById(R.id.btnOk);
        btn.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                called.onQuit(pwv, true);
                pw.dismiss();
            }
        });

        Button btn1 = (Button) pwv.findViewById(R.id.btnCancel);
        btn1.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                called.onQuit(pwv, false);
                pw.dismiss();
            }
        });

        pw.showAtLocation(mContainer, Gravity.CENTER, 0, 0);

        return pwv;
    }

    /**
     * Refills mPlace from the Lua table returned by "onQueryPlace". Lua tables are 1-based, so the
     * loop runs from 1 to the table length. Any previous entries are dropped first, and a script
     * error leaves it empty.
     */
    private void queryPlace() {
        LuaObject ret = (LuaObject) scriptCall("onQueryPlace");
        mPlace.clear();
        if (ret == null) {
            return;
        }

        try {
            int len = ret.getTableLen();

            // Lua tables are 1-based, so a three-element table is read at indices 1, 2 and 3.
            for (int index = 1; index <= len; ++ index) {
                LuaObject lo = L.getLuaObject(ret, index);
                mPlace.add(lo.getString());
            }
            Log.i("Bf", ret.toString());

        } catch (LuaException le) {
            le.printStackTrace();
        }
    }

    /**
     * Steps in order: load and run "logic.data", expose this activity as global "bf", then call
     * init with the game mode. An asset IOException is only logged, while a LuaException
     * propagates to onCreate.
     */
    private void initData() throws Error, LuaException {
        try {
            int err = loadScript("logic.data");
            if (err != 0) {
                String str = "";

                if (L.isString(-1)) {
                    str = L.toString(-1);
                    L.pop(1);
                }

                if (err == LuaState.LUA_ERRRUN) {
                    str = "Runtime error. " + str;

                } else if (err == LuaState.LUA_ERRMEM) {
                    str = "Memory allocation error. " + str;

                } else if (err == LuaState.LUA_ERRERR) {
                    str = "Error while running the error handler function. " + str;

                } else {
                    str = "Lua Error code " + err + ". " + str;
                }

                throw new LuaException(str);
            }

            // This has to come before init, because init calls the public methods on "bf".
            L.pushJavaObject(this);
            L.setGlobal("bf");
            scriptCall("init", mGameMode);

        } catch (IOException e) {
            Log.w("Bf", "Can't open read data");
        }
    }

    /**
     * Looks up the global function by name and calls it with the given arguments. The result comes
     * back as an Object that callers cast: Double for numbers, Boolean for booleans, and LuaObject
     * for tables. Lua errors are printed and turned into null, so every caller has to treat null
     * as failure.
     */
    private Object scriptCall(String fn, Object... args) {
        Object o;

        try {
            LuaObject lo = L.getLuaObject(fn);
            o = lo.call(args);

        } catch (LuaException e) {
            e.printStackTrace();
            o = null;
        }

        return o;
    }

    /**
     * List position p is sent to the script as the 1-based item p + 1. The bought item's name then
     * becomes the keyword of a fresh request on the layout's adView.
     */
    private void buyItem(int p) {
        scriptCall("onBuyItem", p + 1);
        ShopItem si = mShopItem.get(p);
        // This replaces the banner created in onCreate, so later ad calls and onDestroy use the
        // layout's view.
        mAdView = (AdView) findViewById(R.id.adView);

        AdRequest req = new AdRequest();
        req.addKeyword(si.name);
        mAdView.loadAd(req);
    }

    /**
     * The script's result is ignored here. Refreshing the room list is left to script callbacks
     * such as updateRoom or the sell dialog.
     */
    private void sellItem(int p) {
        scriptCall("onSellItem", p + 1);
    }

    /**
     * A Boolean true from the script means the sale changed the room, so the list is refreshed.
     * A script error (null) counts as no change.
     */
    private boolean sellItem(int p, int count) {
        Boolean b = (Boolean) scriptCall("onSellItem", p + 1, count);
        if (b != null && b) {
            mRoomAdapter.notifyDataSetChanged();
        }
        return b != null && b;
    }

    /**
     * Items appear in the seller list in the order the script adds them. The index picks the icon
     * and must be between 1 and 13.
     */
    public void addShopItem(int index, String name, int prize) {
        ShopItem si = new ShopItem();
        si.index = index;
        si.name = name;
        si.prize = prize;
        mShopItem.add(si);
    }

    /**
     * Same ordering rule as addShopItem. The list is not refreshed here, so the script follows
     * with updateRoom or a dialog that notifies the adapter.
     */
    public void addRoomItem(int index, String name, int count, int prize) {
        RoomItem ri = new RoomItem();
        ri.index = index;
        ri.name = name;
        ri.count = count;
        ri.prize = prize;
        mRoomItem.add(ri);
    }

    /**
     * Bits 1, 2, 4 and 8 show buttons 1 to 4, and a clear bit hides the button. For example,
     * btnmask 5 (1 | 4) shows buttons 1 and 3 and hides 2 and 4. All four labels are set even on
     * hidden buttons.
     */
    public void setBuildNpcDialog(int btnmask, String dialog,
        String btn1, String btn2, String btn3, String btn4) {

        if ((btnmask & 1) != 0) {
            mBtnFunc1.setVisibility(View.VISIBLE);

        } else {
            mBtnFunc1.setVisibility(View.GONE);
        }

        if ((btnmask & 2) != 0) {
            mBtnFunc2.setVisibility(View.VISIBLE);

        } else {
            mBtnFunc2.setVisibility(View.GONE);
        }

        if ((btnmask & 4) != 0) {
            mBtnFunc3.setVisibility(View.VISIBLE);

        } else {
            mBtnFunc3.setVisibility(View.GONE);
        }

        if ((btnmask & 8) != 0) {
            mBtnFunc4.setVisibility(View.VISIBLE);

        } else {
            mBtnFunc4.setVisibility(View.GONE);
        }

        mNpcDialog.setText(dialog);
        mBtnFunc1.setText(btn1);
        mBtnFunc2.setText(btn2);
        mBtnFunc3.setText(btn3);
        mBtnFunc4.setText(btn4);
    }

    /**
     * i is a zero-based list position. A count of 0 or less removes the entry instead of storing
     * it. No adapter is notified, so the script must refresh the list afterwards.
     */
    public void setRoomItem(int i, int count, int prize) {
        if (count <= 0) {
            delRoomItem(i);
        } else {
            RoomItem ri = mRoomItem.get(i);
            ri.count = count;
            ri.prize = prize;
        }
    }

    public void delRoomItem(int i) {
        mRoomItem.remove(i);
    }

    /**
     * Flips to position -2, which shows the game-over panel and hides the header.
     */
    public void gameOver() {
        applyRotation(-2, 0, 90);
    }

    /**
     * Passes the result to the GameOver activity, including the game mode, then finishes this one.
     * Finishing runs onDestroy, which closes the Lua state.
     */
    public void gameCross(String name, int cash, int ending, String story) {
        final Intent mainIntent = new Intent(this, GameOver.class);
        mainIntent.putExtra("name", name);
        mainIntent.putExtra("cash", cash);
        mainIntent.putExtra("ending", ending);
        mainIntent.putExtra("story", story);
        mainIntent.putExtra("mode", mGameMode);
        startActivity(mainIntent);

        this.finish();
    }

    public void updateRoom() {
        mRoomAdapter.notifyDataSetChanged();
    }

    private class ShopItem {
        public String name;
        public int prize;
        public int index;
    }

    private class RoomItem {
        public String name;
        public int prize, count;
        public int index;
    }

    /**
     * One row of the seller list: icon, name, and price followed by the yen sign.
     */
    private class SellItemView extends FrameLayout {
        private TextView nv, pv;
        private ImageView iv;

        public SellItemView(Context context) {
            super(context);

            initView(context);
        }

        private void initView(Context context) {
            View view = mInflater.inflate(R.layout.itemview, this);
            iv = (ImageView) view.findViewById(R.id.itemIcon);
            nv = (TextView) view.findViewById(R.id.itemName);
            pv = (TextView) view.findViewById(R.id.itemPrize);
            pv.setTextColor(Color.BLACK);
            nv.setTextColor(Color.BLACK);
        }

        public void setData(int index, String name, int prize) {
            nv.setText(name);
            pv.setText(String.valueOf(prize) + "¥");
            // index is the 1-based item index, hence the minus one.
            iv.setImageResource(mItemIcon[index - 1]);
        }
    }

    /**
     * Rows come from mShopItem. A recycled convertView is cast back to SellItemView, and the id of
     * a row is simply its position.
     */
    private class SellerListAdapter extends BaseAdapter {
        private Context mContext;

        public SellerListAdapter(Context context) {
            mContext = context;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        public int getCount() {
            return mShopItem.size();
        }

        public Object getItem(int position) {
            return mShopItem.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            SellItemView pv;

            if (convertView != null) {
                pv = (SellItemView) convertView;

            } else {
                pv = new SellItemView(mContext);
            }

            ShopItem si = mShopItem.get(position);
            pv.setData(si.index, si.name, si.prize);
            return pv;
        }
    }

    /**
     * One row of the room list. It shows the count as well, in white text rather than the black of
     * the seller rows.
     */
    private class RoomItemView extends FrameLayout {
        private TextView nv, pv, cv;
        private ImageView iv;

        public RoomItemView(Context context) {
            super(context);

            initView(context);
        }

        private void initView(Context context) {
            View view = mInflater.inflate(R.layout.roomitemview, this);
            iv = (ImageView) view.findViewById(R.id.itemIcon);
            nv = (TextView) view.findViewById(R.id.itemName);
            pv = (TextView) view.findViewById(R.id.itemPrize);
            cv = (TextView) view.findViewById(R.id.itemCount);
            pv.setTextColor(Color.WHITE);
            nv.setTextColor(Color.WHITE);
            cv.setTextColor(Color.WHITE);
        }

        public void setData(int index, String name, int count, int prize) {
            nv.setText(name);
            pv.setText(String.valueOf(prize) + "¥");
            cv.setText(String.valueOf(count));
            iv.setImageResource(mItemIcon[index - 1]);
        }
    }

    /**
     * Rows come from mRoomItem, so the adapter must be notified after any script change to that
     * list before the next layout.
     */
    private class RoomListAdapter extends BaseAdapter {
        private Context mContext;

        public RoomListAdapter(Context context) {
            mContext = context;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        public int getCount() {
            return mRoomItem.size();
        }

        public Object getItem(int position) {
            return mRoomItem.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            RoomItemView pv;

            if (convertView != null) {
                pv = (RoomItemView) convertView;

            } else {
                pv = new RoomItemView(mContext);
            }

            RoomItem ri = mRoomItem.get(position);
            pv.setData(ri.index, ri.name, ri.count, ri.prize);
            return pv;
        }
    }

    /**
     * The old stock is cleared first so the script's addShopItem calls build a fresh list. The
     * adapter is notified before the flip so the new stock is in place when the market appears.
     * The zero-based p goes to the script as p + 1.
     */
    private void gotoMarket(int p) {
        mShopItem.clear();
        scriptCall("onGotoMarket", p + 1);
        mSellAdapter.notifyDataSetChanged();
        applyRotation(p, 0, 90);
    }

    /**
     * Building codes 10 to 13 become script numbers 1 to 4. For example, p = 13 gives p - 10 + 1 =
     * 4.
     */
    private void gotoBuild(int p) {
        scriptCall("onGotoBuild", p - 10 + 1);
        applyRotation(p, 0, 90);
    }

    private void onClickBackButton() {
        Boolean b = (Boolean) scriptCall("onBackHome");
         // The script decides whether leaving is allowed. true rotates back to the place grid; a
         // script error (null) keeps the player here.
         if (b != null && b) {
             rotateMainView();
         }
    }

    /**
     * Public so the script can also return the player to the place grid.
     */
    public void rotateMainView() {
        applyRotation(-1, 0, 90);
    }

    /**
     * First half of the flip: 500 ms from start to end with an accelerating interpolator. Callers
     * pass 0 and 90, so the container ends edge-on just as DisplayNextView hands over to
     * SwapViews.
     */
    private void applyRotation(int position, float start, float end) {
        // Find the center of the container
        final float centerX = mContainer.getWidth() / 2.0f;
        final float centerY = mContainer.getHeight() / 2.0f;

        // Create a new 3D rotation with the supplied parameter
        // The animation listener is used to trigger the next animation
        final Rotate3dAnimation rotation =
                new Rotate3dAnimation(start, end, centerX, centerY, 310.0f, false);
        rotation.setDuration(500);
        rotation.setFillAfter(true);
        rotation.setInterpolator(new AccelerateInterpolator());
        rotation.setAnimationListener(new DisplayNextView(position));

        mContainer.startAnimation(rotation);
    }

    public void setCash(int cash) {
        tvCash.setText(String.valueOf(cash));
    }

    public void setDay(int d) {
        // Shows the day over a fixed 40, for example 7/40.
        tvDay.setText(String.format("%d/40", d));
    }

    public void setDept(int d) {
        tvDept.setText(String.valueOf(d));
    }

    public void setHealth(int h) {
        tvHealth.setText(String.valueOf(h));
    }

    /**
     * Formats the two values as s/m, for example 3/10.
     */
    public void setRoom(int s, int m) {
        tvRoomDesc.setText(String.format("%d/%d", s, m));
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode,
                                    final  Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Returns the device id reported by TelephonyManager.
     */
    private String getImei() {
        TelephonyManager telephonyManager =
               (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

        return telephonyManager.getDeviceId();
    }
}
