/*
 * Shows the game's main menu: it restores saved game settings from the default SharedPreferences
 * into spinners and checkboxes, writes the chosen values back when a play button is pressed, and
 * then opens the game or a lobby screen. When the window gains focus it posts a staggered warmup
 * of billing, MobileAds and Appchair on a main-thread Handler, and pause or destroy cancels any
 * pending posts. On first run it chains a tutorial dialog, a theme chooser and a grid style
 * chooser, each shown until its own "has_seen" preference flag is set. As the billing listener, it
 * refreshes the remove-ads controls whenever entitlement or price data changes.
 */
package com.PrileTo.ChainReaction;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

/**
 * Registers itself as the billing listener in onCreate and unregisters in onDestroy, so callbacks
 * arrive only while the menu exists.
 */
public class MainMenu
        extends Activity
        implements BillingManager.Listener
{
    /**
     * Each warmup step waits this base delay plus its own offset, so billing fires at 1800 ms,
     * MobileAds at 3000 ms and Appchair at 4400 ms after scheduling.
     */
    private static final long STARTUP_WARMUP_INITIAL_DELAY_MS = 1800;
    private static final long STARTUP_WARMUP_BILLING_OFFSET_MS = 0;
    private static final long STARTUP_WARMUP_MOBILE_ADS_OFFSET_MS = 1200;
    private static final long STARTUP_WARMUP_APPCHAIR_OFFSET_MS = 2600;

    /**
     * Every use of these controls checks for null, so the menu still works with a layout that
     * lacks any of them.
     */
    Spinner spnPlayers = null;
    Spinner spnBoardSize = null;
    Spinner spnPalette = null;
    Spinner spnTheme = null;
    Spinner spnGridStyle = null;
    Spinner spnCpuDifficulty = null;
    CheckBox chkVsCpu = null;
    CheckBox chkConfirmMoves = null;
    Button cmdRemoveAds = null;
    Button cmdRestorePurchases = null;
    TextView txtAdsRemoved = null;
    /**
     * Shared by the warmup steps and the onboarding post; onPause and onDestroy clear all its
     * messages, cancelling both kinds of work.
     */
    private final Handler startupHandler = new Handler(Looper.getMainLooper());
    /**
     * Keeps scheduleStartupWarmup to one queued round at a time; it is cleared on pause, when a
     * step fires without focus, and by the Appchair step, which is the last one in a round.
     */
    private boolean startupWarmupScheduled = false;
    /**
     * Each done flag is set before its work starts and reset if that work throws, so a later round
     * retries only the steps that failed.
     */
    private boolean billingWarmupDone = false;
    private boolean mobileAdsWarmupDone = false;
    private boolean appchairWarmupDone = false;
    /**
     * Ignores repeated launch taps until onResume clears it or startActivity throws.
     */
    private boolean launchInProgress = false;

    /**
     * Restores every menu control from preferences before registering listeners and posting the
     * onboarding dialogs.
     */
    @Override
    public void onCreate (Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Inflation must come before the findViewById calls below, since the fallback layout may
        // be the one in use.
        inflateMainLayoutSafely();

        // Initialize all preferences with defaults. Each file is read: with readAgain false only the
        // first call would set its defaults.
        PreferenceManager.setDefaultValues(this, R.xml.p1prefs, true);
        PreferenceManager.setDefaultValues(this, R.xml.p2prefs, true);
        PreferenceManager.setDefaultValues(this, R.xml.p3prefs, true);
        PreferenceManager.setDefaultValues(this, R.xml.p4prefs, true);
        PreferenceManager.setDefaultValues(this, R.xml.p5prefs, true);
        PreferenceManager.setDefaultValues(this, R.xml.p6prefs, true);
        PreferenceManager.setDefaultValues(this, R.xml.p7prefs, true);
        PreferenceManager.setDefaultValues(this, R.xml.p8prefs, true);
        PreferenceManager.setDefaultValues(this, R.xml.otherprefs, true);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(this);

        // Get UI controls
        spnPlayers = findViewById(R.id.spnPlayers);
        spnBoardSize = findViewById(R.id.spnBoardSize);
        spnPalette = findViewById(R.id.spnPalette);
        spnTheme = findViewById(R.id.spnTheme);
        spnGridStyle = findViewById(R.id.spnGridStyle);
        spnCpuDifficulty = findViewById(R.id.spnCpuDifficulty);
        chkVsCpu = findViewById(R.id.chkVsCpu);
        chkConfirmMoves = findViewById(R.id.chkConfirmMoves);
        cmdRemoveAds = findViewById(R.id.cmdRemoveAds);
        cmdRestorePurchases = findViewById(R.id.cmdRestorePurchases);
        txtAdsRemoved = findViewById(R.id.txtAdsRemoved);

        // Players is stored as a string and spinner position 0 means two players, so "4" selects
        // position 2; an unparsable value keeps 2 and selects position 0, and out-of-range
        // positions are clamped.
        int savedPlayers = 2;
        try
        {
            savedPlayers = Integer.parseInt(myPrefs.getString("Players", "2"));
        }
        catch (NumberFormatException ignored)
        {
        }
        setSpinnerSelectionSafely(spnPlayers, savedPlayers - 2);

        // A positive GridWidth wins; a missing, unparsable or non-positive value falls back to the
        // HDGrid flag, giving 10 when it is true and 6 otherwise.
        int savedWidth = 0;
        String savedWidthPref = myPrefs.getString("GridWidth", null);
        if (savedWidthPref != null)
        {
            try
            {
                savedWidth = Integer.parseInt(savedWidthPref);
            }
            catch (NumberFormatException ignored)
            {
                savedWidth = 0;
            }
        }

        if (savedWidth <= 0)
        {
            boolean savedHd = myPrefs.getBoolean("HDGrid", false);
            savedWidth = savedHd ? 10 : 6;
        }

        if (spnBoardSize != null)
        {
            // Matching compares strings, so width 10 must appear as "10" in board_sizes_val; no
            // match leaves the first entry selected.
            String[] sizeValues = getResources().getStringArray(R.array.board_sizes_val);
            int sizeIndex = 0;
            for (int i = 0; i < sizeValues.length; i++)
            {
                if (sizeValues[i].equals(String.valueOf(savedWidth)))
                {
                    sizeIndex = i;
                    break;
                }
            }
            setSpinnerSelectionSafely(spnBoardSize, sizeIndex);
        }

        if (spnPalette != null)
        {
            // Palette, theme, grid style and difficulty use the same lookup: find the saved value
            // in the values array and select its index, or index 0 when it is absent.
            String savedPalette = myPrefs.getString("ColorPalette", "custom");
            String[] values = getResources().getStringArray(R.array.palette_values);
            int index = 0;
            for (int i = 0; i < values.length; i++)
            {
                if (values[i].equals(savedPalette))
                {
                    index = i;
                    break;
                }
            }
            setSpinnerSelectionSafely(spnPalette, index);
        }

        if (spnTheme != null)
        {
            String savedTheme = myPrefs.getString("Theme", "classic");
            String[] values = getResources().getStringArray(R.array.theme_values);
            int index = 0;
            for (int i = 0; i < values.length; i++)
            {
                if (values[i].equals(savedTheme))
                {
                    index = i;
                    break;
                }
            }
            setSpinnerSelectionSafely(spnTheme, index);
        }

        if (spnGridStyle != null)
        {
            String savedStyle = myPrefs.getString("GridStyle", "2d");
            String[] values = getResources().getStringArray(R.array.grid_style_values);
            int index = 0;
            for (int i = 0; i < values.length; i++)
            {
                if (values[i].equals(savedStyle))
                {
                    index = i;
                    break;
                }
            }
            setSpinnerSelectionSafely(spnGridStyle, index);
        }

        if (spnCpuDifficulty != null)
        {
            String savedDiff = myPrefs.getString("CpuDifficulty", "easy");
            String[] values = getResources().getStringArray(R.array.cpu_difficulty_values);
            int index = 0;
            for (int i = 0; i < values.length; i++)
            {
                if (values[i].equals(savedDiff))
                {
                    index = i;
                    break;
                }
            }
            setSpinnerSelectionSafely(spnCpuDifficulty, index);
        }

        if (chkVsCpu != null)
        {
            // The listener is attached after setChecked, so restoring the value does not fire it;
            // the explicit call below brings the spinners in line with the restored state.
            chkVsCpu.setChecked(myPrefs.getBoolean("PlayVsCPU", false));
            chkVsCpu.setOnCheckedChangeListener((buttonView, isChecked) -> applyVsCpuUiState(isChecked));
            applyVsCpuUiState(chkVsCpu.isChecked());
        }

        if (chkConfirmMoves != null)
        {
            // Unlike the other menu settings, which are saved only by the play buttons, this one
            // is stored as soon as it is toggled.
            chkConfirmMoves.setChecked(myPrefs.getBoolean("ConfirmMoves", false));
            chkConfirmMoves.setOnCheckedChangeListener((buttonView, isChecked) ->
                    myPrefs.edit().putBoolean("ConfirmMoves", isChecked).apply());
        }

        // Both registrations are undone in onDestroy.
        Appchair.getInstance().setActivity(this);
        BillingManager.get().setListener(this);

        // Shows the ad controls from the state available now; the listener callbacks refresh them
        // once billing reports.
        updateAdsUi();
        scheduleOnboardingUi(myPrefs);
    }

    /**
     * Acts only on gaining focus; pending warmup steps check focus themselves when they fire.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        if (!hasFocus) return;

        // Start the delayed billing, ads and Appchair warmup once the main menu has focus.
        scheduleStartupWarmup();
        // Defer review launch until after the main menu is fully rendered.
        InAppReview.maybeLaunchPending(this);
    }

    // =========================
    // Helpers
    // =========================

    private void applyVsCpuUiState(boolean vsCpu)
    {
        // CPU mode forces two players and locks the player spinner, while the difficulty spinner
        // is enabled only in CPU mode.
        if (spnPlayers != null)
        {
            spnPlayers.setEnabled(!vsCpu);
            if (vsCpu)
            {
                setSpinnerSelectionSafely(spnPlayers, 0); // 2 players
            }
        }

        if (spnCpuDifficulty != null)
        {
            spnCpuDifficulty.setEnabled(vsCpu);
        }
    }

    private void inflateMainLayoutSafely()
    {
        // Any Throwable while inflating the main layout switches to the fallback layout, and
        // controls missing from it stay null.
        try
        {
            setContentView(R.layout.main);
        }
        catch (Throwable t)
        {
            Log.w("ChainReaction", "Main menu inflate failed; using fallback layout", t);
            setContentView(R.layout.main_fallback);
        }
    }

    /**
     * Called from both onResume and the focus callback; without window focus it schedules nothing,
     * so the focus callback is what starts a round once the window is shown.
     */
    private void scheduleStartupWarmup()
    {
        if (startupWarmupScheduled || isActivityUnavailable() || !hasWindowFocus())
        {
            return;
        }
        startupWarmupScheduled = true;
        scheduleWarmupStep(this::warmupBillingIfNeeded, STARTUP_WARMUP_BILLING_OFFSET_MS);
        scheduleWarmupStep(this::warmupMobileAdsIfNeeded, STARTUP_WARMUP_MOBILE_ADS_OFFSET_MS);
        scheduleWarmupStep(this::warmupAppchairIfNeeded, STARTUP_WARMUP_APPCHAIR_OFFSET_MS);
    }

    private void scheduleWarmupStep(Runnable task, long offsetMs)
    {
        // Each step rechecks the activity when it fires: a finishing or destroyed activity skips
        // it, and lost focus clears the scheduled flag so the next focus gain can queue a new
        // round. Other pending steps stay queued and do their own checks.
        startupHandler.postDelayed(() -> {
            if (isActivityUnavailable())
            {
                return;
            }
            if (!hasWindowFocus())
            {
                startupWarmupScheduled = false;
                startupHandler.removeCallbacks(task);
                return;
            }
            task.run();
        }, STARTUP_WARMUP_INITIAL_DELAY_MS + Math.max(0L, offsetMs));
    }

    /**
     * Runs at most once successfully; a throw from start resets the flag so a later round tries
     * again.
     */
    private void warmupBillingIfNeeded()
    {
        if (billingWarmupDone)
        {
            return;
        }
        billingWarmupDone = true;
        try
        {
            BillingManager.get().start(this);
        }
        catch (Throwable t)
        {
            billingWarmupDone = false;
            Log.w("ChainReaction", "BillingManager.start failed", t);
        }
    }

    /**
     * Initializes MobileAds on a separate daemon thread named cr-mobileads-init using the
     * application context, so the main thread does not wait on it.
     */
    private void warmupMobileAdsIfNeeded()
    {
        if (mobileAdsWarmupDone)
        {
            return;
        }
        mobileAdsWarmupDone = true;
        Context appCtx = getApplicationContext();
        if (appCtx == null)
        {
            mobileAdsWarmupDone = false;
            return;
        }
        try
        {
            Thread warmupThread = new Thread(() -> {
                try
                {
                    // Initialize MobileAds on the app context, off the main thread.
                    MobileAds.initialize(appCtx, new OnInitializationCompleteListener()
                    {
                        @Override
                        public void onInitializationComplete(InitializationStatus initializationStatus)
                        {
                        }
                    });
                }
                catch (Throwable t)
                {
                    // The worker thread resets the flag through startupHandler, so the flag is
                    // written only on the main thread.
                    startupHandler.post(() -> mobileAdsWarmupDone = false);
                    Log.w("ChainReaction", "MobileAds.initialize failed; continuing without ads init", t);
                }
            }, "cr-mobileads-init");
            // As a daemon, the thread does not keep the process alive on its own.
            warmupThread.setDaemon(true);
            warmupThread.start();
        }
        catch (Throwable t)
        {
            // Failure to create or start the thread is handled here on the main thread, so the
            // flag is reset directly.
            mobileAdsWarmupDone = false;
            Log.w("ChainReaction", "MobileAds.initialize failed; continuing without ads init", t);
        }
    }

    /**
     * As the last step of a round, this clears the scheduled flag so a later resume or focus gain
     * can queue another round; the done flags keep finished steps from running again.
     */
    private void warmupAppchairIfNeeded()
    {
        startupWarmupScheduled = false;
        if (appchairWarmupDone)
        {
            return;
        }
        appchairWarmupDone = true;
        try
        {
            Appchair.getInstance().init();
        }
        catch (Throwable t)
        {
            appchairWarmupDone = false;
            Log.w("ChainReaction", "Appchair.init failed", t);
        }
    }

    /**
     * Posted 250 ms after creation: a new user gets the tutorial, whose OK button leads on to the
     * theme chooser; a returning user goes straight to the theme chooser, which moves on to the
     * grid style chooser when its own flag is already set.
     */
    private void scheduleOnboardingUi(SharedPreferences myPrefs)
    {
        startupHandler.postDelayed(() -> {
            if (isActivityUnavailable())
            {
                return;
            }
            if (!myPrefs.getBoolean("has_seen_tutorial", false))
            {
                showTutorial(myPrefs);
            }
            else
            {
                maybeShowThemeChooser(myPrefs);
            }
        }, 250L);
    }

    /**
     * Clamps the position into range: with 3 items, 5 becomes 2 and -1 becomes 0; a null or empty
     * spinner is left unchanged.
     */
    private void setSpinnerSelectionSafely(Spinner spinner, int position)
    {
        if (spinner == null)
        {
            return;
        }
        int count = spinner.getCount();
        if (count <= 0)
        {
            return;
        }
        int safePosition = position;
        if (safePosition < 0)
        {
            safePosition = 0;
        }
        else if (safePosition >= count)
        {
            safePosition = count - 1;
        }
        spinner.setSelection(safePosition);
    }

    /**
     * Used before deferred UI work, so posted callbacks do nothing once the activity is finishing
     * or destroyed.
     */
    private boolean isActivityUnavailable()
    {
        if (isFinishing())
        {
            return true;
        }
        return isDestroyed();
    }

    /**
     * CPU mode always gives 2; otherwise spinner position plus 2, so position 1 means 3 players;
     * without a usable spinner the stored value is used with a floor of 2, so "1" or an unparsable
     * value gives 2.
     */
    private int resolveSelectedPlayerCount(SharedPreferences myPrefs, boolean vsCpu)
    {
        if (vsCpu)
        {
            return 2;
        }

        if (spnPlayers != null && spnPlayers.getCount() > 0)
        {
            return spnPlayers.getSelectedItemPosition() + 2;
        }

        try
        {
            return Math.max(2, Integer.parseInt(myPrefs.getString("Players", "2")));
        }
        catch (NumberFormatException ignored)
        {
            return 2;
        }
    }

    /**
     * Posting to the decor view runs the launch after the current click has been handled, or
     * inline when there is no window; the flag is cleared on failure so the user can retry, and
     * otherwise by onResume.
     */
    private void launchIntentDeferred(Intent intent)
    {
        if (launchInProgress)
        {
            return;
        }
        launchInProgress = true;
        View decor = getWindow() != null ? getWindow().getDecorView() : null;
        Runnable launch = () -> {
            try
            {
                startActivity(intent);
            }
            catch (Throwable t)
            {
                launchInProgress = false;
                Log.w("ChainReaction", "startActivity failed", t);
                Toast.makeText(MainMenu.this, "Unable to open that screen right now.", Toast.LENGTH_SHORT).show();
            }
        };
        if (decor != null)
        {
            decor.post(launch);
        }
        else
        {
            launch.run();
        }
    }

    // =========================
    // Tutorial + onboarding
    // =========================

    private void showTutorial(SharedPreferences myPrefs)
    {
        // Both buttons mark the tutorial seen; the settings button opens settings without chaining
        // the choosers, so the theme chooser appears on a later creation. Dismissing the dialog
        // without a button leaves the flag unset.
        new AlertDialog.Builder(this)
                .setTitle(R.string.how_to_play)
                .setMessage(R.string.tutorial_message)
                .setPositiveButton(R.string.got_it, (dialog, which) ->
                {
                    myPrefs.edit().putBoolean("has_seen_tutorial", true).apply();
                    maybeShowThemeChooser(myPrefs);
                })
                .setNeutralButton(R.string.player_settings, (dialog, which) ->
                {
                    myPrefs.edit().putBoolean("has_seen_tutorial", true).apply();
                    cmdSettings_Clicked(null);
                })
                .show();
    }

    /**
     * Skips to the grid style chooser when the theme chooser was already seen, and marks it seen
     * without showing it when the label and value arrays are empty or differ in length.
     */
    private void maybeShowThemeChooser(SharedPreferences myPrefs)
    {
        if (myPrefs == null) return;
        boolean seen = myPrefs.getBoolean("has_seen_theme_chooser", false);
        if (seen)
        {
            maybeShowGridStyleChooser(myPrefs);
            return;
        }

        String[] labels = getResources().getStringArray(R.array.theme_entries);
        String[] values = getResources().getStringArray(R.array.theme_values);
        if (labels == null || values == null || labels.length == 0 || labels.length != values.length)
        {
            myPrefs.edit().putBoolean("has_seen_theme_chooser", true).apply();
            return;
        }

        String current = myPrefs.getString("Theme", "classic");
        int selected = 0;
        for (int i = 0; i < values.length; i++)
        {
            if (values[i].equals(current))
            {
                selected = i;
                break;
            }
        }
        // A one-element array lets the item-click lambda record the pick; OK clamps it into range
        // before saving, while Cancel only marks the chooser seen and does not chain to the grid
        // style chooser.
        final int[] tempSelected = new int[]{selected};

        new AlertDialog.Builder(this)
                .setTitle(R.string.choose_theme_title)
                .setMessage(R.string.choose_theme_message)
                .setSingleChoiceItems(labels, selected, (dialog, which) -> tempSelected[0] = which)
                .setPositiveButton(android.R.string.ok, (dialog, which) ->
                {
                    int idx = Math.max(0, Math.min(tempSelected[0], values.length - 1));
                    myPrefs.edit()
                            .putString("Theme", values[idx])
                            .putBoolean("has_seen_theme_chooser", true)
                            .apply();
                    // The spinner must match, because the play buttons read the theme from the
                    // spinner and would otherwise overwrite the saved choice.
                    if (spnTheme != null) spnTheme.setSelection(idx);
                    maybeShowGridStyleChooser(myPrefs);
                })
                .setNegativeButton(android.R.string.cancel, (dialog, which) ->
                        myPrefs.edit().putBoolean("has_seen_theme_chooser", true).apply())
                .show();
    }

    /**
     * Last link in the onboarding chain, built the same way as the theme chooser; updating the
     * spinner on OK keeps the play buttons from writing back the old style.
     */
    private void maybeShowGridStyleChooser(SharedPreferences myPrefs)
    {
        if (myPrefs == null) return;
        boolean seenStyle = myPrefs.getBoolean("has_seen_grid_style_chooser", false);
        if (seenStyle) return;

        String[] labels = getResources().getStringArray(R.array.grid_style_entries);
        String[] values = getResources().getStringArray(R.array.grid_style_values);
        if (labels == null || values == null || labels.length == 0 || labels.length != values.length)
        {
            myPrefs.edit().putBoolean("has_seen_grid_style_chooser", true).apply();
            return;
        }

        String current = myPrefs.getString("GridStyle", "2d");
        int selected = 0;
        for (int i = 0; i < values.length; i++)
        {
            if (values[i].equals(current))
            {
                selected = i;
                break;
            }
        }
        final int[] tempSelected = new int[]{selected};

        new AlertDialog.Builder(this)
                .setTitle(R.string.choose_grid_style_title)
                .setMessage(R.string.choose_grid_style_message)
                .setSingleChoiceItems(labels, selected, (dialog, which) -> tempSelected[0] = which)
                .setPositiveButton(android.R.string.ok, (dialog, which) ->
                {
                    int idx = Math.max(0, Math.min(tempSelected[0], values.length - 1));
                    myPrefs.edit()
                            .putString("GridStyle", values[idx])
                            .putBoolean("has_seen_grid_style_chooser", true)
                            .apply();
                    if (spnGridStyle != null) spnGridStyle.setSelection(idx);
                })
                .setNegativeButton(android.R.string.cancel, (dialog, which) ->
                        myPrefs.edit().putBoolean("has_seen_grid_style_chooser", true).apply())
                .show();
    }

    // =========================
    // Buttons
    // =========================

    public void cmdPlay_Clicked(View view)
    {
        // Copies every menu control into one editor and applies it once before launching the game.
        // For palette, theme, style and difficulty, a missing spinner keeps the stored value, and
        // a failed lookup writes the default, except grid style, which keeps the stored value.
        SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor edit = myPrefs.edit();

        boolean vsCpu = chkVsCpu != null && chkVsCpu.isChecked();

        // Players
        edit.putString("Players", String.valueOf(resolveSelectedPlayerCount(myPrefs, vsCpu)));

        // Grid width (HD implied when width >= 10)
        int width = 6;
        if (spnBoardSize != null)
        {
            try
            {
                width = Integer.parseInt(getResources().getStringArray(R.array.board_sizes_val)[spnBoardSize.getSelectedItemPosition()]);
            }
            catch (Exception ignored)
            {
            }
        }
        edit.putString("GridWidth", String.valueOf(width));
        edit.putBoolean("HDGrid", width >= 10);

        if (spnPalette != null)
        {
            try
            {
                edit.putString("ColorPalette", getResources().getStringArray(R.array.palette_values)[spnPalette.getSelectedItemPosition()]);
            }
            catch (Exception ignored)
            {
                edit.putString("ColorPalette", "custom");
            }
        }
        else
        {
            edit.putString("ColorPalette", myPrefs.getString("ColorPalette", "custom"));
        }

        if (spnTheme != null)
        {
            try
            {
                edit.putString("Theme", getResources().getStringArray(R.array.theme_values)[spnTheme.getSelectedItemPosition()]);
            }
            catch (Exception ignored)
            {
                edit.putString("Theme", "classic");
            }
        }
        else
        {
            edit.putString("Theme", myPrefs.getString("Theme", "classic"));
        }

        if (spnGridStyle != null)
        {
            try
            {
                edit.putString("GridStyle", getResources().getStringArray(R.array.grid_style_values)[spnGridStyle.getSelectedItemPosition()]);
            }
            catch (Exception ignored)
            {
                edit.putString("GridStyle", myPrefs.getString("GridStyle", "2d"));
            }
        }
        else
        {
            edit.putString("GridStyle", myPrefs.getString("GridStyle", "2d"));
        }

        // False when the checkbox is missing, since vsCpu is computed as false in that case.
        edit.putBoolean("PlayVsCPU", vsCpu);

        if (spnCpuDifficulty != null)
        {
            try
            {
                edit.putString("CpuDifficulty", getResources().getStringArray(R.array.cpu_difficulty_values)[spnCpuDifficulty.getSelectedItemPosition()]);
            }
            catch (Exception ignored)
            {
                edit.putString("CpuDifficulty", "easy");
            }
        }
        else
        {
            edit.putString("CpuDifficulty", myPrefs.getString("CpuDifficulty", "easy"));
        }

        edit.apply();

        launchIntentDeferred(new Intent(this, ChainReaction.class));
    }

    /**
     * Writes the shared board and look settings and then opens the nearby lobby; unlike Play, a
     * missing palette or theme spinner leaves its key untouched, and CpuDifficulty is not written.
     */
    public void cmdNearby_Clicked(View view)
    {
        // Nearby multiplayer is only offered on API 31 and newer.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S)
        {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.nearby_multiplayer)
                    .setMessage(R.string.nearby_not_supported)
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
            return;
        }

        // Nearby multiplayer is inherently 2 players and CPU is disabled.
        SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor edit = myPrefs.edit();

        edit.putString("Players", "2");

        int width = 6;
        if (spnBoardSize != null)
        {
            try
            {
                width = Integer.parseInt(getResources().getStringArray(R.array.board_sizes_val)[spnBoardSize.getSelectedItemPosition()]);
            }
            catch (Exception ignored)
            {
            }
        }
        edit.putString("GridWidth", String.valueOf(width));
        edit.putBoolean("HDGrid", width >= 10);

        if (spnPalette != null)
        {
            try
            {
                edit.putString("ColorPalette", getResources().getStringArray(R.array.palette_values)[spnPalette.getSelectedItemPosition()]);
            }
            catch (Exception ignored)
            {
                edit.putString("ColorPalette", "custom");
            }
        }

        if (spnTheme != null)
        {
            try
            {
                edit.putString("Theme", getResources().getStringArray(R.array.theme_values)[spnTheme.getSelectedItemPosition()]);
            }
            catch (Exception ignored)
            {
                edit.putString("Theme", "classic");
            }
        }

        if (spnGridStyle != null)
        {
            try
            {
                edit.putString("GridStyle", getResources().getStringArray(R.array.grid_style_values)[spnGridStyle.getSelectedItemPosition()]);
            }
            catch (Exception ignored)
            {
                edit.putString("GridStyle", myPrefs.getString("GridStyle", "2d"));
            }
        }

        edit.putBoolean("PlayVsCPU", false);
        edit.apply();

        launchIntentDeferred(new Intent(this, NearbyLobbyActivity.class));
    }

    /**
     * Same preference writes as the nearby button, without the API level check, then opens the
     * online lobby.
     */
    public void cmdOnline_Clicked(View view)
    {
        SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor edit = myPrefs.edit();

        // Online multiplayer is inherently 2 players and CPU is disabled.
        edit.putString("Players", "2");

        int width = 6;
        if (spnBoardSize != null)
        {
            try
            {
                width = Integer.parseInt(getResources().getStringArray(R.array.board_sizes_val)[spnBoardSize.getSelectedItemPosition()]);
            }
            catch (Exception ignored)
            {
            }
        }
        edit.putString("GridWidth", String.valueOf(width));
        edit.putBoolean("HDGrid", width >= 10);

        if (spnPalette != null)
        {
            try
            {
                edit.putString("ColorPalette", getResources().getStringArray(R.array.palette_values)[spnPalette.getSelectedItemPosition()]);
            }
            catch (Exception ignored)
            {
                edit.putString("ColorPalette", "custom");
            }
        }

        if (spnTheme != null)
        {
            try
            {
                edit.putString("Theme", getResources().getStringArray(R.array.theme_values)[spnTheme.getSelectedItemPosition()]);
            }
            catch (Exception ignored)
            {
                edit.putString("Theme", "classic");
            }
        }

        if (spnGridStyle != null)
        {
            try
            {
                edit.putString("GridStyle", getResources().getStringArray(R.array.grid_style_values)[spnGridStyle.getSelectedItemPosition()]);
            }
            catch (Exception ignored)
            {
                edit.putString("GridStyle", myPrefs.getString("GridStyle", "2d"));
            }
        }

        edit.putBoolean("PlayVsCPU", false);
        edit.apply();

        launchIntentDeferred(new Intent(this, OnlineLobbyActivity.class));
    }

    /**
     * Writes only the player count, ignoring the CPU checkbox, and HDGrid true; GridWidth and the
     * other keys keep whatever is stored.
     */
    public void cmdPlayHD_Clicked(View view)
    {
        SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor edit = myPrefs.edit();
        edit.putString("Players", String.valueOf(resolveSelectedPlayerCount(myPrefs, false)));
        edit.putBoolean("HDGrid", true);
        edit.apply();

        launchIntentDeferred(new Intent(this, ChainReaction.class));
    }

    /**
     * Settings, stats and achievements call startActivity directly, so launchInProgress does not
     * guard them.
     */
    public void cmdSettings_Clicked(View view)
    {
        startActivity(new Intent(getBaseContext(), PrefFrags.class));
    }

    public void cmdStats_Clicked(View view)
    {
        startActivity(new Intent(getBaseContext(), StatsActivity.class));
    }

    public void cmdAchievements_Clicked(View view)
    {
        startActivity(new Intent(getBaseContext(), AchievementsActivity.class));
    }

    // =========================
    // Appchair lifecycle hooks
    // =========================

    @Override
    protected void onDestroy()
    {
        // Pending warmup and onboarding posts are dropped first; each detach call ignores any
        // throw so super.onDestroy is always reached.
        startupHandler.removeCallbacksAndMessages(null);
        try
        {
            Appchair.getInstance().clearActivity(this);
        }
        catch (Throwable ignored)
        {
        }
        try
        {
            BillingManager.get().setListener(null);
        }
        catch (Throwable ignored)
        {
        }
        super.onDestroy();
    }

    // =========================
    // Lifecycle
    // =========================

    @Override
    protected void onResume()
    {
        // Returning to the menu allows launches again and schedules warmup if the window has
        // focus.
        super.onResume();
        launchInProgress = false;
        scheduleStartupWarmup();
    }

    @Override
    protected void onPause()
    {
        // Cancels every pending post, the onboarding dialogs included, and clears the scheduled
        // flag so a later resume or focus gain can queue a new round; done flags keep completed
        // steps from repeating.
        startupHandler.removeCallbacksAndMessages(null);
        startupWarmupScheduled = false;
        super.onPause();
    }

    // =========================
    // Store and billing
    // =========================

    public void cmdRemoveAds_Clicked(View view)
    {
        // UI changes from the purchase arrive through the listener callbacks below.
        BillingManager.get().launchRemoveAdsPurchase(this);
    }

    public void cmdRestorePurchases_Clicked(View view)
    {
        // updateAdsUi runs at once with the current state; results of the refresh arrive later
        // through onEntitlementChanged.
        BillingManager.get().refreshPurchases(this);
        updateAdsUi();
    }

    /**
     * With ads removed, shows the label and hides the buy button; otherwise shows the button,
     * adding the cached price in parentheses when it is non-blank, or a fixed string when no price
     * is cached. Restore always stays visible.
     */
    private void updateAdsUi()
    {
        boolean removed = BillingManager.isAdsRemoved(this);
        if (txtAdsRemoved != null)
        {
            txtAdsRemoved.setVisibility(removed ? View.VISIBLE : View.GONE);
        }
        if (cmdRemoveAds != null)
        {
            cmdRemoveAds.setVisibility(removed ? View.GONE : View.VISIBLE);
            String price = BillingManager.get().getCachedRemoveAdsPrice();
            if (price != null && !price.trim().isEmpty())
            {
                cmdRemoveAds.setText(getString(R.string.remove_ads) + " (" + price + ")");
            }
            else
            {
                cmdRemoveAds.setText(R.string.remove_ads_price);
            }
        }
        if (cmdRestorePurchases != null)
        {
            cmdRestorePurchases.setVisibility(View.VISIBLE);
        }
    }

    /**
     * runOnUiThread runs the refresh on the main thread whichever thread delivers the callback.
     */
    @Override
    public void onEntitlementChanged()
    {
        runOnUiThread(this::updateAdsUi);
    }

    /**
     * The refresh reads the cached price from BillingManager, so it handles this the same way as
     * an entitlement change.
     */
    @Override
    public void onRemoveAdsPriceLoaded(String formattedPrice)
    {
        runOnUiThread(this::updateAdsUi);
    }

    /**
     * The toast runs on the main thread, and any throw while showing it is ignored.
     */
    @Override
    public void onUserMessage(String message)
    {
        runOnUiThread(() -> {
            try
            {
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            }
            catch (Throwable ignored)
            {
            }
        });
    }
}
