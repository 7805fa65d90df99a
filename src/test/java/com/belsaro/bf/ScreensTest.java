/*
 * Robolectric tests of the screens around the game: the start screen's buttons, the help pages,
 * Back on each screen, the screen stack kept by ActivityMng, and options checkboxes kept between
 * visits.
 */
package com.belsaro.bf;

import static com.belsaro.bf.Ui.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.widget.Button;
import android.widget.CheckBox;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    @Test
    public void startScreenShowsItsFourButtons() {
        Splash splash = start();
        String[] words = {"开始游戏", "快速开始", "游戏帮助", "英雄榜"};
        int[] ids = {R.id.btnStart, R.id.btnOpen, R.id.btnHelp, R.id.btnList};
        for (int i = 0; i < ids.length; i++) {
            Button b = (Button) splash.findViewById(ids[i]);
            assertTrue(b.isShown());
            assertEquals(words[i], b.getText().toString());
        }
    }

    @Test
    public void helpClosesAfterItsFourPages() {
        Splash splash = start();
        tap(splash, R.id.btnHelp);
        Help help = next(splash, Help.class);
        // Three taps turn the help pages without closing; the fourth closes help and leaves the
        // start screen open.
        for (int page = 0; page < 3; page++) {
            tap(help, R.id.flipper);
            assertFalse(help.isFinishing());
        }
        tap(help, R.id.flipper);
        assertTrue(help.isFinishing());
        assertFalse(splash.isFinishing());
    }

    @Test
    public void backFinishesEachScreen() {
        Splash splash = start();
        tap(splash, R.id.btnHelp);
        Help help = next(splash, Help.class);
        // Help and Story are both started from the start screen, and Back must finish each of the
        // three.
        tap(splash, R.id.btnStart);
        Story story = next(splash, Story.class);
        for (Activity a : new Activity[] {help, story, splash}) {
            a.onBackPressed();
            assertTrue(a.isFinishing());
        }
    }

    @Test
    public void screensDestroyedWithoutBackLeaveTheStack() throws Exception {
        // Reads ActivityMng's private stack by reflection to see which screens it holds.
        Field field = ActivityMng.class.getDeclaredField("activityStack");
        field.setAccessible(true);
        List<?> stack = (List<?>) field.get(ActivityMng.getScreenManager());
        ActivityController<Help> help = Robolectric.buildActivity(Help.class).setup();
        Help rotated = help.get();
        // recreate destroys the first instance without Back, so it must leave the stack while the
        // new instance is pushed.
        help.recreate();
        assertFalse(stack.contains(rotated));
        assertTrue(stack.contains(help.get()));
        // Four taps finish help through its pages; destroy must then remove it.
        for (int page = 0; page < 4; page++) {
            tap(help.get(), R.id.flipper);
        }
        help.destroy();
        assertFalse(stack.contains(help.get()));
    }

    @Test
    public void optionsKeepTheirCheckboxes() {
        OptionView options = openOptions();
        CheckBox autoUpdate = (CheckBox) options.findViewById(R.id.chkAutoUpdate);
        CheckBox getDetail = (CheckBox) options.findViewById(R.id.chkGetDetail);
        // Auto update starts off and details on; both are flipped and must read back flipped in a
        // new options screen.
        assertFalse(autoUpdate.isChecked());
        assertTrue(getDetail.isChecked());
        autoUpdate.performClick();
        getDetail.performClick();
        options.onBackPressed();
        assertTrue(options.isFinishing());

        options = openOptions();
        assertTrue(((CheckBox) options.findViewById(R.id.chkAutoUpdate)).isChecked());
        assertFalse(((CheckBox) options.findViewById(R.id.chkGetDetail)).isChecked());
    }
}
