/*
 * Drives the main menu under Robolectric and checks what it writes to the default shared
 * preferences and which activity it starts. Each test builds a MainMenu, changes spinners or the
 * CPU checkbox and clicks buttons by their text through Screens. It then reads the stored values
 * back or inspects the next started intent. One test walks the first-run dialogs in order and
 * shows they stay hidden once seen. Another switches to the fallback layout to reach Play HD and
 * follows its intent into a ChainReaction game.
 */
package com.PrileTo.ChainReaction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {

    /**
     * Reads the application-wide default preferences the menu writes, so values stored by one
     * MainMenu are visible through any other in the same test.
     */
    private SharedPreferences prefs(MainMenu menu) {
        return PreferenceManager.getDefaultSharedPreferences(menu);
    }

    @Test
    public void opensFromMainWithEverySpinnerFilled() {
        MainMenu menu = Robolectric.setupActivity(MainMenu.class);
        assertEquals(7, menu.spnPlayers.getCount());
        assertEquals(4, menu.spnBoardSize.getCount());
        assertEquals(2, menu.spnPalette.getCount());
        assertEquals(3, menu.spnTheme.getCount());
        assertEquals(2, menu.spnGridStyle.getCount());
        assertEquals(3, menu.spnCpuDifficulty.getCount());
        assertNotNull(Screens.withText(menu.getWindow().getDecorView(), "Play"));
        // Defaults are stored on opening, before Play is pressed: position 0 of the player spinner
        // is kept as the string "2".
        assertEquals("2", prefs(menu).getString("Players", null));
        assertEquals("Fast Pop", prefs(menu).getString("Player3Sound", null));
    }

    @Test
    public void playStoresTheChosenSettingsAndStartsTheGame() {
        MainMenu menu = Robolectric.setupActivity(MainMenu.class);
        // Player positions map to counts offset by two, so position 2 is stored as "4"; board size
        // position 3 is stored as width "12" and also turns on HDGrid.
        menu.spnPlayers.setSelection(2);
        menu.spnBoardSize.setSelection(3);
        menu.spnPalette.setSelection(1);
        menu.spnTheme.setSelection(2);
        menu.spnGridStyle.setSelection(1);
        Screens.click(menu, "Play");

        SharedPreferences p = prefs(menu);
        assertEquals("4", p.getString("Players", null));
        assertEquals("12", p.getString("GridWidth", null));
        assertTrue(p.getBoolean("HDGrid", false));
        assertEquals("colorblind", p.getString("ColorPalette", null));
        assertEquals("neon", p.getString("Theme", null));
        assertEquals("3d", p.getString("GridStyle", null));
        // getNextStartedActivity returns the intent Play passed to startActivity, or null if
        // nothing was started.
        Intent started = shadowOf(menu).getNextStartedActivity();
        assertEquals(ChainReaction.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void cpuBoxLocksTwoPlayers() {
        MainMenu menu = Robolectric.setupActivity(MainMenu.class);
        // Position 3 picks five players, so the test can see the CPU box force the spinner back to
        // position 0; the difficulty spinner stays disabled until the box is ticked.
        menu.spnPlayers.setSelection(3);
        assertFalse(menu.spnCpuDifficulty.isEnabled());
        menu.chkVsCpu.performClick();
        assertFalse(menu.spnPlayers.isEnabled());
        assertEquals(0, menu.spnPlayers.getSelectedItemPosition());
        assertTrue(menu.spnCpuDifficulty.isEnabled());
        Screens.click(menu, "Play");
        assertEquals("2", prefs(menu).getString("Players", null));
        assertTrue(prefs(menu).getBoolean("PlayVsCPU", false));
    }

    @Test
    public void firstRunShowsTutorialThenThemeThenGridStyleChooser() {
        MainMenu menu = Robolectric.setupActivity(MainMenu.class);
        // Runs the looper for 300 ms before the first dialog is looked up; each later dialog is
        // looked up only after the previous one's button is clicked and the looper has settled.
        Screens.settle(300);
        AlertDialog tutorial = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(menu.getString(R.string.how_to_play), shadowOf(tutorial).getTitle().toString());
        tutorial.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screens.settle(0);

        AlertDialog theme = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(menu.getString(R.string.choose_theme_title), shadowOf(theme).getTitle().toString());
        // Item 1 of the theme list is stored as "ocean" and mirrored into the theme spinner at the
        // same position.
        shadowOf(theme).clickOnItem(1);
        theme.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screens.settle(0);
        assertEquals("ocean", prefs(menu).getString("Theme", null));
        assertEquals(1, menu.spnTheme.getSelectedItemPosition());

        AlertDialog style = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(menu.getString(R.string.choose_grid_style_title), shadowOf(style).getTitle().toString());
        // Dismissing with the negative button still records the chooser as seen.
        style.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Screens.settle(0);
        assertTrue(prefs(menu).getBoolean("has_seen_grid_style_chooser", false));

        // Seen once, none of them shows again.
        ShadowAlertDialog.reset();
        // After the reset, getLatestAlertDialog can only return a dialog shown by this second
        // MainMenu, so null means it showed none.
        Robolectric.setupActivity(MainMenu.class);
        Screens.settle(300);
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void playHdFromTheFallbackLayoutAsksForTheHdGrid() {
        ActivityController<MainMenu> controller = Robolectric.buildActivity(MainMenu.class).setup();
        MainMenu menu = controller.get();
        // Swaps in the fallback layout after setup; that layout is where the "Play HD" button is
        // clicked below.
        menu.setContentView(R.layout.main_fallback);
        // A game on the smallest board first, then back to the menu.
        Screens.click(menu, "Play");
        assertEquals("6", prefs(menu).getString("GridWidth", null));
        // Consumes the intent from the plain Play click, so the next getNextStartedActivity
        // returns the one from Play HD.
        shadowOf(menu).getNextStartedActivity();
        // Pauses and resumes the menu as returning from that first game would, before Play HD is
        // pressed.
        controller.pause().resume();
        Screens.click(menu, "Play HD");
        assertTrue(prefs(menu).getBoolean("HDGrid", false));
        Intent started = shadowOf(menu).getNextStartedActivity();
        assertEquals(ChainReaction.class.getName(), started.getComponent().getClassName());
        ChainReaction game = Robolectric.buildActivity(ChainReaction.class, started).setup().get();
        // The game built from the Play HD intent has a 10-wide grid, though the earlier Play
        // stored a width of "6".
        assertEquals(10, game.grid.GetGridSize().x);
    }
}
