/*
 * Robolectric tests that play the game screen through its views. Each test reaches the screen from
 * the start screen, travels between places, trades through the market and room lists or uses the
 * shops, then checks the header, lists, toasts and popups. Game state is forced by running Lua
 * chunks in the screen's script through Ui.lua: fixed random seeds, a replaced math.random, or set
 * cash, health, day and capacity. This makes prices, events and endings come out the same on every
 * run. The helpers read list rows through each list's adapter, so a row is read as the adapter
 * builds it, whether or not it is laid out.
 */
package com.belsaro.bf;

import static com.belsaro.bf.Ui.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetManager;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GameTest {
    /** Every roll of the script's dice comes out at its lowest: all goods quoted, every event happens. */
    private static final String ALL_EVENTS = "math.random = function(a, b) return b and a or 1 end";

    /**
     * Joins the day, cash, dept, health and room texts with single spaces, so one string checks
     * the whole header, as in 1/40 2000 5000 100 0/100 for a fresh game.
     */
    private static String header(main m) {
        return text(m, R.id.day) + " " + text(m, R.id.cash) + " " + text(m, R.id.dept) + " "
                + text(m, R.id.health) + " " + text(m, R.id.roomDesc);
    }

    private static String row(main m, int listId, int row, int viewId) {
        ListView list = (ListView) m.findViewById(listId);
        // Builds the row afresh with no view to reuse, so any position can be read, not only rows
        // on screen.
        View v = list.getAdapter().getView(row, null, list);
        return ((TextView) v.findViewById(viewId)).getText().toString();
    }

    private static int price(main m, int listId, int row) {
        // Prices show as digits followed by ¥, so removing the sign leaves an integer to parse.
        return Integer.parseInt(row(m, listId, row, R.id.itemPrize).replace("¥", ""));
    }

    private static int count(main m, int listId) {
        return ((ListView) m.findViewById(listId)).getAdapter().getCount();
    }

    private static int cash(main m) {
        return Integer.parseInt(text(m, R.id.cash));
    }

    private static void click(main m, int listId, int row) {
        ListView list = (ListView) m.findViewById(listId);
        // Passes the row as both position and id, with a freshly built row view, to the listener
        // the screen set on the list.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        idle();
    }

    /** Taps a row, then picks the count on the dialog's slider and confirms. */
    private static void trade(main m, int listId, int row, int count) {
        click(m, listId, row);
        // The count dialog is the latest popup window; the tests then check the slider's progress
        // as the count traded, through cash and room.
        View dialog = popup().getContentView();
        ((SeekBar) dialog.findViewById(R.id.countSeek)).setProgress(count);
        dialog.findViewById(R.id.btnOk).performClick();
        idle();
    }

    private static void travel(main m, int placeId) {
        // A market opened by the last trip covers the place buttons, so back is tapped first to
        // reach them again.
        if (m.findViewById(R.id.maketView).isShown()) {
            tap(m, R.id.btnBackPlace);
        }
        tap(m, placeId);
    }

    private static boolean quotes(main m, String good) {
        // An empty market list gives false at once.
        for (int i = 0; i < count(m, R.id.sellerView); i++) {
            if (row(m, R.id.sellerView, i, R.id.itemName).equals(good)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void storyTellsSevenLinesThenTheGameStarts() {
        // The stored user name is expected to appear in the story's first line.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putString("User", "小明").commit();
        Splash splash = start();
        tap(splash, R.id.btnStart);
        Story story = next(splash, Story.class);
        assertTrue(text(story, R.id.dialog).contains("小明"));
        // Six taps reach the seventh line without closing the story; the next tap finishes it and
        // starts the game screen.
        for (int n = 1; n < 7; n++) {
            tap(story, R.id.flipper);
            assertFalse(story.isFinishing());
        }
        assertEquals("哦！伟大的北京！我来啦！", text(story, R.id.dialog));
        tap(story, R.id.flipper);
        assertTrue(story.isFinishing());
        main m = next(story, main.class);
        // Day 1 of 40, cash 2000, dept 5000, health 100, room 0 of 100.
        assertEquals("1/40 2000 5000 100 0/100", header(m));
    }

    @Test
    public void hardGameFromThePopupOnceCrossed() {
        // Cross is the value the endings test expects a high-cash ending to store; with it set,
        // quick start shows the mode popup instead of starting a normal game.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putInt("Cross", 1).commit();
        Splash splash = start();
        tap(splash, R.id.btnOpen);
        PopupWindow modes = popup();
        assertTrue(modes.isShowing());
        TextView hard = (TextView) modes.getContentView().findViewById(R.id.hardbutton);
        assertEquals("困难", hard.getText().toString());
        hard.performClick();
        main m = next(splash, main.class);
        // One trip here raises dept to 5750, where the same first trip in a normal game gives
        // 5500.
        tap(m, R.id.btnPlace2);
        assertEquals("2/40", text(m, R.id.day));
        assertEquals("5750", text(m, R.id.dept));
    }

    /** A finger down and up on the middle of a view, dispatched from the window as a touch is. */
    private static void touch(main m, View v) {
        // The centre is taken in window coordinates because the events go to the decor view, whose
        // dispatch then finds the view under that point.
        int[] at = new int[2];
        v.getLocationInWindow(at);
        float x = at[0] + v.getWidth() / 2f, y = at[1] + v.getHeight() / 2f;
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            // Each event comes from the pool and is recycled after dispatch; a down and an up at
            // the same point make a tap.
            MotionEvent e = MotionEvent.obtain(0, 0, action, x, y, 0);
            m.getWindow().getDecorView().dispatchTouchEvent(e);
            e.recycle();
        }
        idle();
    }

    @Test
    public void eachPlaceButtonShowsItsColourAndWordAndATouchOnTheWordReachesIt() {
        main m = game();
        String[] words = {"火车站", "大学城", "老城区", "商业街", "菜市场", "工业区", "机场", "码头", "城中村", "开发区",
                "银行", "医院", "中介"};
        int[] ids = {R.id.btnPlace1, R.id.btnPlace2, R.id.btnPlace3, R.id.btnPlace4, R.id.btnPlace5,
                R.id.btnPlace6, R.id.btnPlace7, R.id.btnPlace8, R.id.btnPlace9, R.id.btnPlace10,
                R.id.btnShop1, R.id.btnShop3, R.id.btnShop4};
        TextView[] over = new TextView[ids.length];
        for (int i = 0; i < ids.length; i++) {
            ImageButton b = (ImageButton) m.findViewById(ids[i]);
            // The button's image must be scaled to the button's width inside its padding.
            assertEquals(b.getWidth() - b.getPaddingLeft() - b.getPaddingRight(), b.getDrawable().getBounds().width());
            ViewGroup grid = (ViewGroup) b.getParent();
            // The word for each button is the child right after it in the same grid, so it is
            // drawn over the button.
            over[i] = (TextView) grid.getChildAt(grid.indexOfChild(b) + 1);
            assertEquals(words[i], over[i].getText().toString());
            assertTrue(over[i].isShown());
            // The word covers exactly the button's bounds, so a touch on the button first reaches
            // the word, which must pass it on.
            assertEquals(b.getLeft() + "," + b.getTop() + "," + b.getRight() + "," + b.getBottom(),
                    over[i].getLeft() + "," + over[i].getTop() + "," + over[i].getRight() + "," + over[i].getBottom());
        }
        // Index 10 is btnShop1, whose dialog the bank test also checks; index 2 is btnPlace3,
        // whose trip opens a market and moves the day to 2.
        touch(m, over[10]);
        assertTrue(text(m, R.id.tvDialog).startsWith("银行"));
        tap(m, R.id.btnBack);
        touch(m, over[2]);
        assertTrue(m.findViewById(R.id.maketView).isShown());
        assertEquals("2/40", text(m, R.id.day));
    }

    @Test
    public void travelOpensAMarketAndMovesTheDayOn() {
        main m = game();
        tap(m, R.id.btnPlace3);
        assertTrue(m.findViewById(R.id.maketView).isShown());
        assertFalse(m.findViewById(R.id.placeView).isShown());
        assertTrue(count(m, R.id.sellerView) > 0);
        assertFalse(row(m, R.id.sellerView, 0, R.id.itemName).isEmpty());
        assertTrue(price(m, R.id.sellerView, 0) > 0);
        assertEquals("2/40", text(m, R.id.day));
        assertEquals("5500", text(m, R.id.dept));
        tap(m, R.id.btnBackPlace);
        assertTrue(m.findViewById(R.id.placeView).isShown());
        tap(m, R.id.btnPlace4);
        assertEquals("3/40", text(m, R.id.day));
        assertEquals("6050", text(m, R.id.dept));
    }

    /** The game screen on a device where its rules script cannot be read. */
    public static class WithoutScript extends main {
        /**
         * The system asset manager holds only the platform's assets, so the screen finds no game
         * script to load.
         */
        @Override
        public AssetManager getAssets() {
            return AssetManager.getSystem();
        }
    }

    @Test
    public void scriptErrorsLeaveTheGameScreenRunning() {
        // Built directly rather than from the start screen, so the missing script is the only
        // difference.
        main m = Robolectric.buildActivity(WithoutScript.class).setup().get();
        assertTrue(m.findViewById(R.id.placeView).isShown());
        tap(m, R.id.btnPlace1);
        // With no script, the tap must leave the day text empty and raise nothing.
        assertEquals("", text(m, R.id.day));

        m = game();
        tap(m, R.id.btnPlace3);
        // Replaces the script's onBackHome with one that raises a Lua error; the back tap must
        // then leave the market showing instead of failing.
        lua(m, "function onBackHome() error('broken') end");
        tap(m, R.id.btnBackPlace);
        assertTrue(m.findViewById(R.id.maketView).isShown());
    }

    @Test
    public void buyAndSellMoveCashAndRoomByCountTimesPrice() {
        main m = game();
        // A fixed seed keeps the first quoted good and its price the same on every run.
        lua(m, "math.randomseed(3)");
        tap(m, R.id.btnPlace1);
        int before = cash(m);
        int p = price(m, R.id.sellerView, 0);
        trade(m, R.id.sellerView, 0, 3);
        // Three bought at p cost 3p: with 2000 before and p at 100, cash becomes 1700.
        assertEquals(before - 3 * p, cash(m));
        assertEquals("3/100", text(m, R.id.roomDesc));
        assertEquals(1, count(m, R.id.buyerView));
        assertEquals("3", row(m, R.id.buyerView, 0, R.id.itemCount));

        // Selling two back at the same place and day returns 2p, so cash stands at before minus p.
        trade(m, R.id.buyerView, 0, 2);
        assertEquals(before - p, cash(m));
        assertEquals("1/100", text(m, R.id.roomDesc));
        assertEquals("1", row(m, R.id.buyerView, 0, R.id.itemCount));
        trade(m, R.id.buyerView, 0, 1);
        assertEquals(before, cash(m));
        // Selling the last unit removes the room row instead of leaving a row with count 0.
        assertEquals(0, count(m, R.id.buyerView));
        assertEquals("0/100", text(m, R.id.roomDesc));
    }

    @Test
    public void buyingWithoutMoneyOrRoomAndSellingWhereNotQuotedWarn() {
        main m = game();
        lua(m, "math.randomseed(5)");
        tap(m, R.id.btnPlace1);
        String good = row(m, R.id.sellerView, 0, R.id.itemName);
        trade(m, R.id.sellerView, 0, 1);
        // With cash at 0 the row tap alone must bring the money warning.
        lua(m, "cash = 0");
        click(m, R.id.sellerView, 0);
        assertEquals("钱不够，买不起！", toast());
        // Cash is ample now, but capacity 1 is already filled by the unit bought, so the room
        // warning shows instead.
        lua(m, "cash = 100000 capacity = 1");
        click(m, R.id.sellerView, 0);
        assertEquals("房子满了，放不下了！", toast());

        // Adds one to the button id on each step from btnPlace2, so it expects the place ids to
        // run consecutively; it stops at the first market that does not quote the good.
        for (int place = R.id.btnPlace2; quotes(m, good); place++) {
            travel(m, place);
        }
        int cash = cash(m);
        click(m, R.id.buyerView, 0);
        assertEquals("这里没人收购" + good + "！", toast());
        // A refused sale leaves cash and the room row unchanged.
        assertEquals(cash, cash(m));
        assertEquals(1, count(m, R.id.buyerView));
    }

    @Test
    public void roomRowsKeepAveragePriceAndShiftWhenOneIsSoldOut() {
        main m = game();
        // The large cash lets all three buys succeed whatever the seeded prices.
        lua(m, "math.randomseed(11) cash = 100000");
        tap(m, R.id.btnPlace1);
        String good = row(m, R.id.sellerView, 0, R.id.itemName);
        int p1 = price(m, R.id.sellerView, 0);
        trade(m, R.id.sellerView, 0, 2);
        trade(m, R.id.sellerView, 1, 4);
        // The good bought second sits in room row 1, after the first.
        String second = row(m, R.id.buyerView, 1, R.id.itemName);

        travel(m, R.id.btnPlace2);
        int place = R.id.btnPlace2;
        // Travels on until the first good heads the market list again, so row 0 can be bought at
        // the new price p2.
        while (!row(m, R.id.sellerView, 0, R.id.itemName).equals(good)) {
            travel(m, ++place);
        }
        int p2 = price(m, R.id.sellerView, 0);
        trade(m, R.id.sellerView, 0, 3);
        assertEquals(2, count(m, R.id.buyerView));
        assertEquals("5", row(m, R.id.buyerView, 0, R.id.itemCount));
        // The row keeps the average price paid, rounded down by integer division: 2 at 10 and 3 at
        // 13 give 59 / 5 = 11.
        assertEquals((2 * p1 + 3 * p2) / 5 + "¥", row(m, R.id.buyerView, 0, R.id.itemPrize));

        // Selling all five removes row 0, so the second good moves up to row 0 and the room falls
        // from 9 to 4.
        trade(m, R.id.buyerView, 0, 5);
        assertEquals(1, count(m, R.id.buyerView));
        assertEquals(second, row(m, R.id.buyerView, 0, R.id.itemName));
        assertEquals("4/100", text(m, R.id.roomDesc));
    }

    @Test
    public void journeyEventsBringNewsRobberyAndBeating() {
        main m = game();
        // With every roll forced, one trip brings the news popup, a robbery and a beating.
        lua(m, ALL_EVENTS);
        tap(m, R.id.btnPlace1);
        assertTrue(popup().isShowing());
        ListView news = (ListView) popup().getContentView().findViewById(R.id.tvnews);
        assertEquals(1, news.getAdapter().getCount());
        // All 13 goods are quoted and the first at price 1, the lowest the forced rolls allow.
        assertEquals(13, count(m, R.id.sellerView));
        assertEquals(1, price(m, R.id.sellerView, 0));
        // The trip takes cash from 2000 to 1800 and health from 100 to 95.
        assertEquals("1800", text(m, R.id.cash));
        assertEquals("95", text(m, R.id.health));
        assertTrue(toast().contains("健康减少5"));
    }

    @Test
    public void healthZeroShowsTheGameOverPanel() {
        main m = game();
        // Health 5 meets the 5-point beating from the forced events, so the trip ends at 0.
        lua(m, ALL_EVENTS + " health = 5");
        tap(m, R.id.btnPlace1);
        assertTrue(m.findViewById(R.id.goverView).isShown());
        assertFalse(m.findViewById(R.id.placeView).isShown());
        assertFalse(m.findViewById(R.id.maketView).isShown());
        // The game-over panel leaves the market list empty.
        assertEquals(0, count(m, R.id.sellerView));
    }

    @Test
    public void bankDepositsWithdrawsAndRepays() {
        main m = game();
        tap(m, R.id.btnShop1);
        assertTrue(m.findViewById(R.id.funcView).isShown());
        assertTrue(text(m, R.id.tvDialog).startsWith("银行"));
        // Deposit takes all 2000 cash, and the dialog then reports the balance.
        tap(m, R.id.btnFunc1);
        assertEquals("0", text(m, R.id.cash));
        assertTrue(text(m, R.id.tvDialog).contains("存款2000元"));
        // A second deposit with no cash is refused.
        tap(m, R.id.btnFunc1);
        assertEquals("你没有现金可存！", toast());
        tap(m, R.id.btnFunc2);
        assertEquals("2000", text(m, R.id.cash));
        // Withdraw returns 2000; repaying then pays 2000 of the 5000 dept, leaving 3000 and no
        // cash.
        tap(m, R.id.btnFunc3);
        assertEquals("0", text(m, R.id.cash));
        assertEquals("3000", text(m, R.id.dept));
        tap(m, R.id.btnFunc3);
        assertEquals("钱不够！", toast());
        tap(m, R.id.btnBack);
        assertTrue(m.findViewById(R.id.placeView).isShown());
        assertFalse(m.findViewById(R.id.funcView).isShown());
    }

    @Test
    public void hospitalHealsAndAgentEnlargesTheRoomForMoney() {
        main m = game();
        // Health 60 is 40 short of 100, and the hospital quotes 1200 for that.
        lua(m, "health = 60 show()");
        tap(m, R.id.btnShop3);
        assertTrue(text(m, R.id.tvDialog).contains("1200元"));
        assertFalse(m.findViewById(R.id.btnFunc2).isShown());
        tap(m, R.id.btnFunc1);
        assertEquals("100", text(m, R.id.health));
        // Healing costs the quoted 1200 of 2000, leaving 800.
        assertEquals("800", text(m, R.id.cash));
        tap(m, R.id.btnBack);

        tap(m, R.id.btnShop4);
        // With 800 left the agent refuses, and the room stays at 100.
        tap(m, R.id.btnFunc1);
        assertEquals("钱不够！", toast());
        assertEquals("0/100", text(m, R.id.roomDesc));
        lua(m, "cash = 6000");
        tap(m, R.id.btnFunc1);
        // Room grows from 100 to 150 for 5000, so 6000 leaves 1000.
        assertEquals("0/150", text(m, R.id.roomDesc));
        assertEquals("1000", text(m, R.id.cash));
    }

    @Test
    public void endingsFollowTheMoneyAfterDayForty() {
        // Cash 2000 at day 40 gives the first ending and leaves Cross at 0; 30000 gives the fourth
        // ending with its story and stores Cross as 1.
        GameOver over = gameOver(2000);
        assertEquals(R.drawable.ending1,
                shadowOf(over.findViewById(R.id.endingImage).getBackground()).getCreatedFromResId());
        assertEquals(0, PreferenceManager.getDefaultSharedPreferences(over).getInt("Cross", 0));

        over = gameOver(30000);
        assertEquals(R.drawable.ending4,
                shadowOf(over.findViewById(R.id.endingImage).getBackground()).getCreatedFromResId());
        assertEquals("你衣锦还乡，小芳爸爸终于点头，你和小芳结了婚。", text(over, R.id.story));
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(over).getInt("Cross", 0));
    }
}
