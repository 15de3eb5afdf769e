package com.PrileTo.ChainReaction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.EditTextPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    @Test
    public void settingsOpenAPlayersScreen() {
        MainMenu menu = Robolectric.setupActivity(MainMenu.class);
        Screens.click(menu, "Settings");
        Intent settings = shadowOf(menu).getNextStartedActivity();
        assertEquals(PrefFrags.class.getName(), settings.getComponent().getClassName());
        PrefFrags headers = Robolectric.buildActivity(PrefFrags.class, settings).setup().get();
        // The header list is expected to reach an eighth player entry.
        assertNotNull(Screens.withText(headers.getWindow().getDecorView(), "Player 8"));

        // With EXTRA_SHOW_FRAGMENT on the same intent, the activity opens the player 2 screen
        // directly instead of the header list.
        settings.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, PrefFrags.P2Prefs.class.getName());
        PrefFrags player2 = Robolectric.buildActivity(PrefFrags.class, settings).setup().get();
        // Lets posted work from setup run before the fragment list is read.
        Screens.settle(0);
        PreferenceFragment fragment = (PreferenceFragment) player2.getFragmentManager().getFragments().get(0);
        EditTextPreference green = (EditTextPreference) fragment.findPreference("Player2Colour_G");
        // On a fresh install the stored text for player 2's green component is expected to be
        // "1.0".
        assertEquals("1.0", green.getText());
    }

    @Test
    public void statsShowAFinishedGameUntilReset() {
        MainMenu menu = Robolectric.setupActivity(MainMenu.class);
        // One game started and won by player 2 should show as one completed game and one win for
        // player 2.
        GameStats.startNewGame(PreferenceManager.getDefaultSharedPreferences(menu));
        GameStats.recordWinIfNeeded(menu, 2);
        // This game-start call unlocks item 9 ("Go big"), which the last assertion expects to
        // survive the stats reset.
        Achievements.onGameStarted(menu, 12, "colorblind", "ocean", true);
        Screens.click(menu, "Stats");
        StatsActivity stats = Robolectric.buildActivity(StatsActivity.class, shadowOf(menu).getNextStartedActivity()).setup().get();
        TextView text = stats.findViewById(R.id.txtStats);
        assertTrue(text.getText().toString().contains("Games completed: 1"));
        assertTrue(text.getText().toString().contains("Player 2: 1"));
        // The reset updates the same text view in place, so it is read again without rebuilding
        // the screen.
        Screens.click(stats, "Reset stats");
        assertTrue(text.getText().toString().contains("Games completed: 0"));
        assertTrue(text.getText().toString().contains("Player 2: 0"));
        // Achievement progress is not a statistic: it stays.
        assertTrue(Achievements.getItems(stats).get(9).unlocked);
    }

    @Test
    public void achievementsShowProgressUntilReset() {
        MainMenu menu = Robolectric.setupActivity(MainMenu.class);
        Achievements.onGameStarted(menu, 12, "colorblind", "ocean", true);
        Screens.click(menu, "Achievements");
        AchievementsActivity screen = Robolectric.buildActivity(AchievementsActivity.class, shadowOf(menu).getNextStartedActivity()).setup().get();
        ListView list = screen.findViewById(R.id.listAchievements);
        // Index 9 of the adapter is the "Go big" item, matching the stats test.
        Achievements.Item goBig = (Achievements.Item) list.getAdapter().getItem(9);
        assertEquals("Go big", goBig.title);
        assertTrue(goBig.unlocked);
        View row = list.getAdapter().getView(9, null, list);
        assertEquals("Go big", ((TextView) row.findViewById(R.id.txtAchievementTitle)).getText().toString());
        // An unlocked row shows a check mark as its status.
        assertEquals("\u2713", ((TextView) row.findViewById(R.id.txtAchievementStatus)).getText().toString());

        // On this screen the reset also clears achievement progress, unlike on the stats screen.
        Screens.click(screen, "Reset stats");
        goBig = (Achievements.Item) list.getAdapter().getItem(9);
        assertEquals(false, goBig.unlocked);
    }

    @Test
    public void removeAdsAndRestoreLeaveAnUnpaidPlayerWithAds() {
        // The warm-up connects billing once the focused menu has waited, and the price arrives.
        MainMenu menu = Screens.focusedMenu();
        // Running 2000 ms of posted work lets the delayed warm-up, its connection and the
        // product-details answer land, and the label takes the stub's $1.99 price.
        Screens.settle(2000);
        assertEquals("Remove ads ($1.99)", menu.cmdRemoveAds.getText().toString());
        menu.cmdRemoveAds.performClick();
        Screens.settle(0);
        // The stub's flow posts ERROR with its debug message, which the toast repeats after
        // "Purchase failed: ".
        assertEquals("Purchase failed: This store takes no payment.", ShadowToast.getTextOfLatestToast());
        // The stub's purchases query answers with no purchases, so restoring leaves the ads in
        // place.
        Screens.click(menu, "Restore purchases");
        Screens.settle(0);
        assertEquals(View.VISIBLE, menu.cmdRemoveAds.getVisibility());
        assertEquals(View.GONE, menu.txtAdsRemoved.getVisibility());
        assertEquals(false, BillingManager.isAdsRemoved(menu));
    }

    @Test
    public void aPaidPurchaseRemovesTheAds() throws Exception {
        MainMenu menu = Robolectric.setupActivity(MainMenu.class);
        BillingManager.get().start(menu);
        // purchaseState 1 is PURCHASED, and the purchase is not yet acknowledged.
        Purchase paid = new Purchase("{\"productIds\":[\"remove_ads\"],\"purchaseState\":1,"
                + "\"purchaseToken\":\"t1\",\"acknowledged\":false}", "");
        // The stub never reports a paid purchase, so this one is handed to the listener directly.
        BillingManager.get().onPurchasesUpdated(new BillingResult(BillingClient.BillingResponseCode.OK, ""),
                Collections.singletonList(paid));
        Screens.settle(0);
        // The flag is checked through the application context as well as through the menu's views.
        assertTrue(BillingManager.isAdsRemoved(RuntimeEnvironment.getApplication()));
        assertEquals(View.VISIBLE, menu.txtAdsRemoved.getVisibility());
        assertEquals(View.GONE, menu.cmdRemoveAds.getVisibility());
    }
}
