/*
 * Robolectric tests that start the game screen the way the main menu's Play button does, after
 * writing the preferences that ChainReaction reads once in onCreate. They cover the CPU opponent
 * on each difficulty, the stats and achievements kept when a game finishes, the review prompt
 * after three finished games, and when interstitials and the menu's warm-up run. Each test first
 * clears Appchair's singleton field by reflection, so ad timing from one test does not carry into
 * the next. The CPU's delayed move and each explosion wave are posted to the main handler, so the
 * tests move time on with Screens.settle before checking results.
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
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.play.core.review.ReviewManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class CpuAndRecordsTest {

    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    @Before
    public void freshAppchair() throws Exception {
        // Appchair is a process-wide singleton; each test starts from a new one.
        Field instance = Appchair.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        Screens.skipOnboarding();
    }

    /**
     * Picks the first board size, which gives the 6 by 9 board. It then takes the Intent that Play
     * started and builds ChainReaction from it, so the activity gets the same extras the menu
     * sets; setup() carries it through to resumed.
     */
    private ActivityController<ChainReaction> launch(MainMenu menu) {
        menu.spnBoardSize.setSelection(0);
        Screens.click(menu, "Play");
        Intent started = shadowOf(menu).getNextStartedActivity();
        return Robolectric.buildActivity(ChainReaction.class, started).setup();
    }

    /** Player 1 wins a local two-player game in three moves. */
    private static void quickWin(ChainReaction game) {
        // On 6 by 9 the corner holds at most one atom. Player 1's second atom at (0,0) explodes
        // into (1,0) and (0,1), takes player 2's only atom and ends the game.
        Screens.tap(game, 0, 0);
        Screens.tap(game, 1, 0);
        Screens.tap(game, 0, 0);
    }

    @Test
    public void theCpuPlaysLegalMovesToTheEndOnEachDifficulty() {
        // Preferences are written before each new menu and game, because readSettings only reads
        // them when the activity is created.
        for (String difficulty : new String[] {"easy", "medium", "hard"}) {
            prefs.edit().putBoolean("PlayVsCPU", true).putString("CpuDifficulty", difficulty).commit();
            MainMenu menu = Robolectric.setupActivity(MainMenu.class);
            ChainReaction game = launch(menu).get();
            // The 300-move cap ends the loop even if no winner dialog ever appears.
            for (int move = 0; move < 300 && ShadowAlertDialog.getLatestAlertDialog() == null; move++) {
                // Player 1 having the turn again shows that the CPU's last move was accepted and
                // its chain has run out.
                assertEquals(difficulty, 1, game.c_player.getcurrentplayer());
                // Player 1 plays as the CPU would for it, through touches.
                CRVECTOR cell = CpuPlayer.chooseMove(game.grid, 1, "medium");
                Screens.tap(game, cell.x, cell.y);
                // A refused CPU move would leave the turn with player 2 for good.
                if (ShadowAlertDialog.getLatestAlertDialog() == null) {
                    assertEquals(difficulty, 2, game.c_player.getcurrentplayer());
                    // One second covers the 600 ms CPU_MOVE_DELAY_MS, and the loop then waits out
                    // the CPU chain's remaining waves one ExplosionTime at a time.
                    Screens.settle(1000);
                    while (game.chainRunning) Screens.settle(Grid.ExplosionTime);
                }
            }
            AlertDialog end = ShadowAlertDialog.getLatestAlertDialog();
            assertNotNull(difficulty, end);
            // Either side may win; the test only requires the game to reach an end.
            assertTrue(shadowOf(end).getMessage().toString().matches("Player [12] wins!"));
        }
    }

    @Test
    public void touchesWaitOnTheCpusTurn() {
        prefs.edit().putBoolean("PlayVsCPU", true).commit();
        ChainReaction game = launch(Robolectric.setupActivity(MainMenu.class)).get();
        Screens.tap(game, 0, 0);
        assertEquals(1, game.game_engine.GetTotalAtoms());
        // Before the CPU's pause is over, a touch does nothing.
        game.onCellTouched(new CRVECTOR(3, 3, 0));
        assertEquals(1, game.game_engine.GetTotalAtoms());
        Screens.settle(1000);
        assertEquals(2, game.game_engine.GetTotalAtoms());
        assertEquals(1, game.c_player.getcurrentplayer());
    }

    @Test
    public void aFinishedGameIsCountedOnceAndAWinOverTheHardCpuUnlocksItsAchievement() {
        MainMenu menu = Robolectric.setupActivity(MainMenu.class);
        ActivityController<ChainReaction> local = launch(menu);
        Screens.tap(local.get(), 0, 0);
        Screens.tap(local.get(), 1, 0);
        Bundle saved = new Bundle();
        // Saving after two moves leaves player 1 to move, with an atom at (0,0) and player 2's
        // single atom beside it at (1,0).
        local.saveInstanceState(saved);

        // The same position, now against the CPU on hard, and player 1 to move.
        prefs.edit().putBoolean("PlayVsCPU", true).putString("CpuDifficulty", "hard").commit();
        // setup(saved) hands the Bundle to onCreate, so LoadState restores the position while
        // readSettings now picks up vsCpu on hard.
        ChainReaction game = Robolectric.buildActivity(ChainReaction.class, local.get().getIntent()).setup(saved).get();
        Screens.tap(game, 0, 0);
        AlertDialog end = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Player 1 wins!", shadowOf(end).getMessage().toString());
        // The positive button starts a new game, which calls GameStats.startNewGame. The completed
        // count must still be 1 afterwards.
        end.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screens.settle(0);

        assertEquals(1, GameStats.getGamesCompleted(game));
        assertEquals(1, GameStats.getWins(game, 1));
        boolean hardHero = false;
        for (Achievements.Item item : Achievements.getItems(game)) {
            if ("Hard mode hero".equals(item.title)) hardHero = item.unlocked;
        }
        assertTrue(hardHero);
        assertTrue(Achievements.buildAchievementsText(game).contains("[\u2713] First win"));
    }

    @Test
    public void theReviewBecomesPendingAfterTheThirdCompletedGame() {
        ChainReaction game = launch(Robolectric.setupActivity(MainMenu.class)).get();
        int launched = ReviewManager.getLaunchCount();
        // Each quickWin ends a game through runWave, which calls InAppReview.onGameCompleted. The
        // positive button then starts the next game in the same activity.
        for (int played = 1; played <= 3; played++) {
            quickWin(game);
            assertEquals(played == 3, prefs.getBoolean("review_pending", false));
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            Screens.settle(0);
        }
        assertEquals(3, GameStats.getGamesCompleted(game));
        // The review is launched once the screen that shows has focus.
        Screens.focusedMenu();
        Screens.settle(1000);
        assertEquals(launched + 1, ReviewManager.getLaunchCount());
        assertFalse(prefs.getBoolean("review_pending", true));
    }

    @Test
    public void theMenusWarmUpStartsBillingAdsAndAppchairOnceFocusHasStayed() throws Exception {
        int initialized = MobileAds.getInitializeCount();
        int shown = InterstitialAd.getShownCount();
        MainMenu menu = Screens.focusedMenu();
        Screens.settle(1000);
        // One second after focus, the ads library has not started yet.
        assertEquals(initialized, MobileAds.getInitializeCount());

        Screens.settle(5000);
        // Time also passes in real time here, up to 100 waits of 20 ms, before the count is
        // checked.
        for (int wait = 0; wait < 100 && MobileAds.getInitializeCount() == initialized; wait++) Thread.sleep(20);
        assertEquals(initialized + 1, MobileAds.getInitializeCount());
        // Billing is connected: the store's price shows on the button.
        assertEquals("Remove ads ($1.99)", menu.cmdRemoveAds.getText().toString());
        // Appchair has loaded an interstitial.
        Appchair.getInstance().showInterstitial(true);
        Screens.settle(0);
        assertEquals(shown + 1, InterstitialAd.getShownCount());
    }

    @Test
    public void leavingAFinishedGameForTheMenuShowsAnInterstitial() {
        int shown = InterstitialAd.getShownCount();
        MainMenu menu = Screens.focusedMenu();
        // Eight seconds let the warm-up finish, so an interstitial is ready before the game
        // starts.
        Screens.settle(8000);
        ChainReaction game = launch(menu).get();
        quickWin(game);
        // Winning shows no ad; only leaving the finished game does.
        assertEquals(shown, InterstitialAd.getShownCount());
        // The negative button calls leaveFinishedGame(true), which asks Appchair for an
        // interstitial and then finishes the activity.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Screens.settle(0);
        assertEquals(shown + 1, InterstitialAd.getShownCount());
        assertTrue(game.isFinishing());
    }

    @Test
    public void appchairKeepsInterstitialsAtLeast45SecondsApart() {
        int shown = InterstitialAd.getShownCount();
        Screens.focusedMenu();
        Screens.settle(8000);
        Appchair.getInstance().showInterstitial(false);
        Screens.settle(2000);
        assertEquals(shown + 1, InterstitialAd.getShownCount());

        // Two seconds after the first ad, a second request shows nothing.
        Appchair.getInstance().showInterstitial(false);
        Screens.settle(2000);
        assertEquals(shown + 1, InterstitialAd.getShownCount());

        // 45 seconds on: the looper's clock moves on, and the stored wall-clock stamp, which the
        // test cannot wait out, is moved back as far.
        Screens.settle(45000);
        prefs.edit().putLong("ads_last_interstitial_wall_ms", System.currentTimeMillis() - 45000).commit();
        Appchair.getInstance().showInterstitial(false);
        Screens.settle(0);
        assertEquals(shown + 2, InterstitialAd.getShownCount());
    }
}
