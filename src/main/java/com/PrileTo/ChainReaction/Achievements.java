/*
 * Records achievement progress in the default SharedPreferences and turns it, together with counts
 * read from GameStats, into display rows. onGameStarted and onGameEnded write flags and counters.
 * getItems reads those values and builds a fixed, ordered list of header and achievement Items.
 * buildAchievementsText and the list screen both consume that list. reset removes only the keys
 * owned here, so game counts held by GameStats survive it unless they are reset separately.
 */
package com.PrileTo.ChainReaction;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.List;

public final class Achievements {
    private Achievements() { }

    /**
     * These keys are shared by the two writers, getItems and reset. A new key must also be added
     * to reset, or it will survive a progress reset.
     */
    private static final String KEY_MAX_BOARD_WIDTH = "ach_max_board_width";
    private static final String KEY_USED_COLORBLIND = "ach_used_colorblind";
    private static final String KEY_USED_THEME = "ach_used_theme";
    private static final String KEY_PLAYED_VS_CPU = "ach_played_vs_cpu";
    private static final String KEY_CPU_WINS_EASY = "ach_cpu_wins_easy";
    private static final String KEY_CPU_WINS_MEDIUM = "ach_cpu_wins_medium";
    private static final String KEY_CPU_WINS_HARD = "ach_cpu_wins_hard";

    /**
     * One display row. A header uses only title. An achievement also uses subtitle and unlocked,
     * and the progress fields matter only when showProgress is set.
     */
    public static final class Item {
        public final boolean header;
        public final String title;
        public final String subtitle;
        public final boolean unlocked;

        public final boolean showProgress;
        public final long progressCurrent;
        public final long progressTarget;

        private Item(boolean header, String title, String subtitle, boolean unlocked,
                     boolean showProgress, long progressCurrent, long progressTarget) {
            this.header = header;
            this.title = title;
            this.subtitle = subtitle;
            this.unlocked = unlocked;
            this.showProgress = showProgress;
            this.progressCurrent = progressCurrent;
            this.progressTarget = progressTarget;
        }

        /**
         * Headers are built with unlocked true, an empty subtitle and no progress, so nothing that
         * checks unlocked treats them as locked.
         */
        public static Item header(String title) {
            return new Item(true, title, "", true, false, 0, 0);
        }

        public static Item achievement(String title, String subtitle, boolean unlocked) {
            return new Item(false, title, subtitle, unlocked, false, 0, 0);
        }

        /**
         * The target is raised to at least 1 and current to at least 0, and unlocked is derived
         * from them. For example, current 3 with target 10 stays locked, while current 12 with
         * target 10 unlocks and keeps 12, because capping is left to the renderer.
         */
        public static Item achievementProgress(String title, String subtitle, long current, long target) {
            long safeTarget = Math.max(1, target);
            long safeCurrent = Math.max(0, current);
            boolean unlocked = safeCurrent >= safeTarget;
            return new Item(false, title, subtitle, unlocked, true, safeCurrent, safeTarget);
        }
    }

    /**
     * Called once per game start. Every change goes through one editor and is written together by
     * a single apply.
     */
    public static void onGameStarted(Context context, int boardWidth, String colourPaletteMode, String themeMode, boolean usesVsCpu) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();

        // The stored width only ever grows. If 10 is stored, starting at width 8 keeps 10 and
        // starting at width 12 stores 12.
        int currentMax = prefs.getInt(KEY_MAX_BOARD_WIDTH, 0);
        if (boardWidth > currentMax) editor.putInt(KEY_MAX_BOARD_WIDTH, boardWidth);

        // The flag is sticky: switching back to another palette never clears it.
        if ("colorblind".equals(colourPaletteMode)) editor.putBoolean(KEY_USED_COLORBLIND, true);

        // Only a non-blank theme other than "classic" is stored, after trimming. A null, blank or
        // classic theme leaves the previously stored name untouched.
        if (themeMode != null) {
            String theme = themeMode.trim();
            if (!theme.isEmpty() && !"classic".equals(theme)) editor.putString(KEY_USED_THEME, theme);
        }

        if (usesVsCpu) editor.putBoolean(KEY_PLAYED_VS_CPU, true);

        editor.apply();
    }

    public static void onGameEnded(Context context, int winner, boolean usesVsCpu, String aiDifficulty) {
        // Only count wins by player 1 in Vs CPU games.
        if (!usesVsCpu) return;
        if (winner != 1) return;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();

        // A null, blank or unrecognised difficulty is counted in the easy bucket. Each bucket is
        // read and then written back plus one.
        String d = aiDifficulty == null ? "" : aiDifficulty.trim().toLowerCase();
        if ("hard".equals(d)) {
            editor.putInt(KEY_CPU_WINS_HARD, prefs.getInt(KEY_CPU_WINS_HARD, 0) + 1);
        } else if ("medium".equals(d)) {
            editor.putInt(KEY_CPU_WINS_MEDIUM, prefs.getInt(KEY_CPU_WINS_MEDIUM, 0) + 1);
        } else {
            editor.putInt(KEY_CPU_WINS_EASY, prefs.getInt(KEY_CPU_WINS_EASY, 0) + 1);
        }

        editor.apply();
    }

    /**
     * Each header after the first is preceded by a blank line. formatLine gets null for extra, so
     * no parenthesised part is added, and the final trim drops the trailing newline.
     */
    public static String buildAchievementsText(Context context) {
        StringBuilder sb = new StringBuilder();
        List<Item> items = getItems(context);

        for (Item item : items) {
            if (item.header) {
                if (sb.length() > 0) sb.append("\n");
                sb.append(item.title).append("\n");
                continue;
            }

            sb.append(formatLine(item.title, item.subtitle, item.unlocked, null));
        }

        return sb.toString().trim();
    }

    /**
     * Every value is read once up front. The order of the list built below is the order in which
     * rows are displayed.
     */
    public static List<Item> getItems(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        long totalCompleted = GameStats.getGamesCompleted(context);
        long totalWins = 0;
        // Wins are summed over players 1 to 8.
        for (int p = 1; p <= 8; p++) {
            totalWins += GameStats.getWins(context, p);
        }
        long fastestMs = GameStats.getFastestWinMs(context);
        int maxWidth = prefs.getInt(KEY_MAX_BOARD_WIDTH, 0);
        boolean usedColorblind = prefs.getBoolean(KEY_USED_COLORBLIND, false);
        String usedTheme = prefs.getString(KEY_USED_THEME, "");
        boolean playedVsCpu = prefs.getBoolean(KEY_PLAYED_VS_CPU, false);
        int cpuWinsEasy = prefs.getInt(KEY_CPU_WINS_EASY, 0);
        int cpuWinsMedium = prefs.getInt(KEY_CPU_WINS_MEDIUM, 0);
        int cpuWinsHard = prefs.getInt(KEY_CPU_WINS_HARD, 0);

        List<Item> items = new ArrayList<>();

        // Progress
        items.add(Item.header("Progress"));
        // The subtitle shows the raw count even past the target, for example 23 completed shows
        // "23/10".
        items.add(Item.achievementProgress("First reaction", "Complete 1 game \u00b7 " + totalCompleted + "/1", totalCompleted, 1));
        items.add(Item.achievementProgress("Warmed up", "Complete 10 games \u00b7 " + totalCompleted + "/10", totalCompleted, 10));
        items.add(Item.achievementProgress("Chain master", "Complete 50 games \u00b7 " + totalCompleted + "/50", totalCompleted, 50));

        // Wins (any player)
        items.add(Item.header("Wins"));
        items.add(Item.achievementProgress("First win", "Win 1 game (any player) \u00b7 " + totalWins + "/1", totalWins, 1));
        items.add(Item.achievementProgress("Champion", "Win 10 games (any player) \u00b7 " + totalWins + "/10", totalWins, 10));
        // A fastestMs of 0 or less means no win is recorded and shows a dash. Otherwise whole
        // seconds are shown, at least 1: 450 ms shows "1s", and 95000 shows "95s" and unlocks,
        // since it is within 120000.
        items.add(Item.achievement("Speed runner", "Get a fast win (\u2264 2 minutes) \u00b7 " + (fastestMs > 0 ? (Math.max(1, fastestMs / 1000L) + "s") : "\u2014"), fastestMs > 0 && fastestMs <= 120000));

        // Mode + preference
        items.add(Item.header("Style"));
        items.add(Item.achievement("Go big", "Play on XL board (12) \u00b7 max " + maxWidth, maxWidth >= 12));
        items.add(Item.achievement("Color vision", "Use colorblind palette \u00b7 " + (usedColorblind ? "enabled" : "not yet"), usedColorblind));
        // Any non-blank stored theme unlocks this row. Because onGameStarted never stores
        // "classic", a blank value means no other theme has been tried.
        items.add(Item.achievement("Style", "Try a theme (not Classic) \u00b7 " + (usedTheme == null || usedTheme.trim().isEmpty() ? "classic" : usedTheme), usedTheme != null && !usedTheme.trim().isEmpty()));

        // CPU
        items.add(Item.header("Vs CPU"));
        items.add(Item.achievement("Vs CPU", "Start a Vs CPU game \u00b7 " + (playedVsCpu ? "played" : "not yet"), playedVsCpu));

        // The three difficulty buckets are added together, so an unrecognised difficulty, which
        // was counted as easy, still counts here.
        int cpuWinsTotal = cpuWinsEasy + cpuWinsMedium + cpuWinsHard;
        items.add(Item.achievement("CPU slayer", "Beat the CPU (any difficulty) \u00b7 " + cpuWinsTotal, cpuWinsTotal >= 1));
        items.add(Item.achievement("Hard mode hero", "Beat CPU on Hard \u00b7 " + cpuWinsHard + "/1", cpuWinsHard >= 1));

        return items;
    }

    /**
     * extra is wrapped in parentheses only when it is non-blank. The prefix shows a tick when
     * unlocked and a space otherwise.
     */
    private static String formatLine(String title, String subtitle, boolean unlocked, String extra) {
        String prefix = unlocked ? "[\u2713] " : "[ ] ";
        String extraPart = (extra == null || extra.trim().isEmpty()) ? "" : (" (" + extra + ")");
        return prefix + title + " \u2014 " + subtitle + extraPart + "\n";
    }

    /**
     * Only the achievement keys are removed. Rows derived from GameStats keep their values until
     * GameStats is reset too.
     */
    public static void reset(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit()
            .remove(KEY_MAX_BOARD_WIDTH)
            .remove(KEY_USED_COLORBLIND)
            .remove(KEY_USED_THEME)
            .remove(KEY_PLAYED_VS_CPU)
            .remove(KEY_CPU_WINS_EASY)
            .remove(KEY_CPU_WINS_MEDIUM)
            .remove(KEY_CPU_WINS_HARD)
            .apply();
    }
}
