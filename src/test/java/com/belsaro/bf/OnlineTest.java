/*
 * Robolectric tests of the screens that talk to the score server: the hall of fame list, score
 * submission from the ending screen, nickname registration in options, and comments posted from
 * the scores web page. Before each test a StandInServer starts on a free port, and the http proxy
 * system properties point at it, so the app's HTTP requests reach it. AsyncTasks run inline on the
 * calling thread, so replies have arrived once the main looper is idled. The server is stopped
 * after each test; two tests stop it or drop the network earlier to check the failure toast.
 */
package com.belsaro.bf;

import static com.belsaro.bf.Ui.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import bfserver.StandInServer;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.concurrent.FutureTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class OnlineTest {
    private StandInServer server;

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the server take any free port, which port() reads back.
        server = StandInServer.start(0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
        // Running each AsyncTask inline makes a network call finish within the tap that starts it.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Each test starts as device imei-1; device switches the id so a test can act as another
        // phone.
        device("imei-1");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private static void device(String id) {
        shadowOf((TelephonyManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(id);
    }

    private static String user() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString("User", "");
    }

    /** The score popup that a tap on the ending picture opens, with name typed in, and one of its buttons. */
    private static void scoreDialog(GameOver over, String name, int button) {
        // Tapping the ending picture opens the score popup, and the name field is overwritten
        // before the button is clicked.
        tap(over, R.id.endingImage);
        View dialog = popup().getContentView();
        ((TextView) dialog.findViewById(R.id.edtUser)).setText(name);
        dialog.findViewById(button).performClick();
        idle();
    }

    private static void seedScore(String name, int cash, int mode) {
        // Builds the ending screen straight from extras, with ending 2 and an empty story, so a
        // score is sent without playing a game.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GameOver.class).putExtra("name", name)
                .putExtra("cash", cash).putExtra("ending", 2).putExtra("story", "").putExtra("mode", mode);
        GameOver over = Robolectric.buildActivity(GameOver.class, intent).setup().get();
        scoreDialog(over, name, R.id.btnSubmit);
        // Takes the started ScoreList off the recorded starts, so a later next sees only later
        // starts.
        next(over, ScoreList.class);
    }

    private static ScoreList hallOfFame() {
        Splash splash = start();
        tap(splash, R.id.btnList);
        return next(splash, ScoreList.class);
    }

    private static View scoreRow(ScoreList list, int row) {
        ListView lv = (ListView) list.findViewById(R.id.scoreList);
        return lv.getAdapter().getView(row, null, lv);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** The page's joke.postComment, called as the WebView calls it: on its own bridge thread. */
    private static void postFromPage(Object joke, String ct) throws Exception {
        // setAccessible lets the call through even when the bridge object's class is not public.
        Method post = joke.getClass().getMethod("postComment", String.class);
        post.setAccessible(true);
        // The call runs on a new thread, as the WebView bridge runs it; get waits and rethrows any
        // failure, then idle runs what the call posted to the main thread.
        FutureTask<Object> call = new FutureTask<>(() -> post.invoke(joke, ct));
        new Thread(call).start();
        call.get();
        idle();
    }

    @Test
    public void hallOfFameListsTheServersScores() {
        seedScore("阿强", 9000, 1);
        seedScore("阿珍", 20000, 0);
        ScoreList list = hallOfFame();
        // Rows are ranked by cash, so 20000 comes before 9000.
        View best = scoreRow(list, 0);
        assertEquals("1 阿珍", text(best, R.id.scoreUser));
        assertEquals("20000¥", text(best, R.id.scoreMark));
        // A mode 0 score hides the mode icon; the mode 1 row below shows it.
        assertEquals(View.GONE, best.findViewById(R.id.imgmode).getVisibility());
        assertEquals("评论(0)", text(best, R.id.scoreComment));
        View second = scoreRow(list, 1);
        assertEquals("2 阿强", text(second, R.id.scoreUser));
        assertEquals(View.VISIBLE, second.findViewById(R.id.imgmode).getVisibility());

        // With the server gone the list button must toast and start nothing, and the same must
        // hold with no active network.
        server.stop();
        Splash splash = start();
        tap(splash, R.id.btnList);
        assertEquals("网络服务不可用", toast());
        assertNull(shadowOf(splash).getNextStartedActivity());

        shadowOf((ConnectivityManager) splash.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        tap(splash, R.id.btnList);
        assertEquals("网络服务不可用", toast());
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void submittedScoreReachesTheServer() {
        GameOver over = gameOver(0);
        scoreDialog(over, "一二三四五六七八九十一二三四五", R.id.btnSubmit);
        // Fifteen characters exceed the 14 allowed, so nothing is sent or started.
        assertEquals("名字不能大于14个字符", toast());
        assertNull(shadowOf(over).getNextStartedActivity());
        // Retry finishes the ending screen and starts a new game.
        scoreDialog(over, "小红", R.id.btnRetry);
        assertTrue(over.isFinishing());
        next(over, main.class);

        over = gameOver(12000);
        tap(over, R.id.endingImage);
        View dialog = popup().getContentView();
        // 12000 cash less the untouched 5000 dept is shown as a score of 7000.
        assertEquals("7000¥", text(dialog, R.id.money));
        assertEquals("张二狗", text(dialog, R.id.edtUser));
        scoreDialog(over, "小红", R.id.btnSubmit);
        assertTrue(over.isFinishing());
        ScoreList list = next(over, ScoreList.class);
        assertEquals("你的成绩排名1", toast());
        assertEquals(1, ((ListView) list.findViewById(R.id.scoreList)).getAdapter().getCount());
        assertEquals("1 小红", text(scoreRow(list, 0), R.id.scoreUser));
        // Submitting also stores the typed name as the user preference.
        assertEquals("小红", user());
    }

    @Test
    public void nicknameIsCheckedRegisteredAndSaved() {
        // With a space in the device id the test expects the network toast and no name stored; the
        // same name then registers as imei-2.
        device("imei 2");
        OptionView options = openOptions();
        tap(options, R.id.btnchangename);
        TextView name = (TextView) popup().getContentView().findViewById(R.id.edtUser);
        View ok = popup().getContentView().findViewById(R.id.btnOk);
        name.setText("大伟");
        ok.performClick();
        idle();
        assertEquals("网络服务不可用", toast());
        assertEquals("", user());
        device("imei-2");
        ok.performClick();
        idle();
        assertEquals("大伟", user());

        // Back on imei-1, names that are empty, start with @ or exceed 14 characters are refused
        // before any request.
        device("imei-1");
        options = openOptions();
        tap(options, R.id.btnchangename);
        name = (TextView) popup().getContentView().findViewById(R.id.edtUser);
        ok = popup().getContentView().findViewById(R.id.btnOk);
        for (String refused : new String[] {"", "@大伟", "一二三四五六七八九十一二三四五"}) {
            name.setText(refused);
            ok.performClick();
            idle();
            assertEquals(refused.isEmpty() ? "昵称不能为空" : "昵称不能以@开头,不能大于14个字符", toast());
        }
        name.setText("大伟");
        ok.performClick();
        idle();
        // A name held by another device is refused, and the popup stays open for another try.
        assertEquals("昵称“大伟”已被别人使用", toast());
        assertTrue(popup().isShowing());

        // A name with a space is accepted, saved, and shown on the button.
        name.setText("小 明");
        ok.performClick();
        idle();
        assertFalse(popup().isShowing());
        assertEquals("小 明", user());
        assertEquals("修改昵称(小 明)", Ui.text(options, R.id.btnchangename));
    }

    @Test
    public void commentIsPostedOnTheScoresPage() throws Exception {
        seedScore("阿强", 9000, 0);
        // Clearing preferences removes the stored user, so posting later asks for a name in a
        // popup.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().clear().commit();
        ScoreList list = hallOfFame();
        ListView lv = (ListView) list.findViewById(R.id.scoreList);
        lv.performItemClick(scoreRow(list, 0), 0, 0);
        Comment comment = next(list, Comment.class);
        WebView page = (WebView) comment.findViewById(R.id.webview);
        assertEquals("https://joke.bfgame.example/bfcomment.php?id=1", shadowOf(page).getLastLoadedUrl());

        Object joke = shadowOf(page).getJavascriptInterface("joke");
        // An empty comment is refused.
        postFromPage(joke, "");
        assertEquals("评论内容不能为空!", toast());

        postFromPage(joke, "真厉害");
        View dialog = popup().getContentView();
        ((TextView) dialog.findViewById(R.id.edtUser)).setText("小明");
        dialog.findViewById(R.id.btnOk).performClick();
        idle();
        assertEquals("评论成功", toast());
        // A successful post reloads the page once and raises the row's comment count to 1.
        assertEquals(1, shadowOf(page).getReloadInvocations());
        assertEquals("评论(1)", text(scoreRow(hallOfFame(), 0), R.id.scoreComment));
    }
}
