package com.PrileTo.ChainReaction;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/** Test helpers: find views by their text, touch the game board, let posted work run. */
final class Screens {
    private Screens() {
    }

    /** Runs what is posted to the main looper, delayed posts up to ms included. */
    static void settle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        shadowOf(Looper.getMainLooper()).idle();
    }

    static <T extends TextView> T withText(View root, String text) {
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            @SuppressWarnings("unchecked") T found = (T) root;
            return found;
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = withText(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    static void click(Activity activity, String text) {
        TextView view = withText(activity.getWindow().getDecorView(), text);
        if (view == null) throw new AssertionError("No view shows " + text);
        view.performClick();
        settle(0);
    }

    /** Marks the first-run tutorial and choosers seen, so no dialog of the menu's gets in the way. */
    static void skipOnboarding() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("has_seen_tutorial", true).putBoolean("has_seen_theme_chooser", true)
                .putBoolean("has_seen_grid_style_chooser", true).commit();
    }

    /** The main menu with window focus, as a device gives it once the menu shows. */
    static MainMenu focusedMenu() {
        return Robolectric.buildActivity(MainMenu.class).setup().windowFocusChanged(true).get();
    }

    /** Touches the middle of cell (x, y) on the game screen's board and lets its chain run out. */
    static void tap(ChainReaction game, int x, int y) {
        CRVECTOR size = game.grid.GetGridSize();
        touch(game, (x + 0.5f) / size.x, 1.0f - (y + 0.5f) / size.y);
    }

    /** Touches the board at a fraction of its width and height, from its top left corner. */
    static void touch(ChainReaction game, float fx, float fy) {
        View board = ((ViewGroup) game.findViewById(android.R.id.content)).getChildAt(0);
        float px = fx * board.getWidth();
        float py = fy * board.getHeight();
        long now = SystemClock.uptimeMillis();
        board.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, px, py, 0));
        board.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, px, py, 0));
        settle(0);
        while (game.chainRunning) settle(Grid.ExplosionTime);
    }
}
