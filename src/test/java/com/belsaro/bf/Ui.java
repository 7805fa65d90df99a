package com.belsaro.bf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** Test helpers: start the app, follow the screens it starts, tap, read. */
final class Ui {
    static Splash start() {
        // Without media info Robolectric's player fails on any data source; this gives each a 300
        // ms length and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(300, 0));
        return Robolectric.buildActivity(Splash.class).setup().get();
    }

    /** The screen that from started last, created as the system would. */
    static <T extends Activity> T next(Activity from, Class<T> cls) {
        // Takes the intent off the queue, so each started screen is followed once; fails if it is
        // of another class.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(cls, intent).setup().get();
        idle();
        return activity;
    }

    /** Splash's btnOpen with no mode popup: a normal game. */
    static main game() {
        Splash splash = start();
        tap(splash, R.id.btnOpen);
        return next(splash, main.class);
    }

    /** The options screen, as the system's app settings open it. */
    static OptionView openOptions() {
        // Resolving the settings action checks that the manifest declares OptionView for it.
        Intent intent = new Intent("android.intent.action.APPLICATION_PREFERENCES")
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        assertEquals(OptionView.class.getName(), info.activityInfo.name);
        return Robolectric.buildActivity(OptionView.class, intent).setup().get();
    }

    /** A normal game played to its end with cash in hand and the debt untouched. */
    static GameOver gameOver(int cash) {
        main m = game();
        // On day 40 the next travel ends the game.
        lua(m, "day = 40 cash = " + cash);
        tap(m, R.id.btnPlace1);
        assertTrue(m.isFinishing());
        return next(m, GameOver.class);
    }

    static void idle() {
        // Runs everything posted to the main looper, so effects of a tap are in place before the
        // next read.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void tap(Activity a, int id) {
        a.findViewById(id).performClick();
        idle();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static PopupWindow popup() {
        // The latest popup the app showed, open or not.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Runs a Lua chunk in the game's script, to set up a state. */
    static void lua(main game, String chunk) {
        // pcall with no arguments and no results; 0 means the chunk ran without error.
        game.L.LloadBuffer(chunk.getBytes(StandardCharsets.UTF_8), "test");
        assertEquals(0, game.L.pcall(0, 0, 0));
        idle();
    }
}
