/*
 * Keeps lifetime game statistics in SharedPreferences. These are a running game counter, the
 * current game's id, start time and move count, and totals of completed games, wins per player 1
 * to 8, and the fastest win. startNewGame opens a game record, recordMove counts moves against it,
 * and recordWinIfNeeded closes it out once per game id. The getters read the totals, and reset
 * removes every key. A game is only counted again after startNewGame issues a new id.
 */
package com.PrileTo.ChainReaction;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Simple stats tracking backed by SharedPreferences.
 */
public final class GameStats {

    private static final String KEY_GAMES_COMPLETED = "stats_games_completed";
    private static final String KEY_WIN_PREFIX = "stats_win_p";

    private static final String KEY_GAME_COUNTER = "stats_game_counter";
    private static final String KEY_CURRENT_GAME_ID = "stats_current_game_id";
    private static final String KEY_CURRENT_GAME_START_MS = "stats_current_game_start_ms";
    private static final String KEY_CURRENT_GAME_MOVES = "stats_current_game_moves";
    /**
     * Id of the last game whose result was counted; comparing it to the current id lets win
     * recording happen once per game.
     */
    private static final String KEY_LAST_COUNTED_GAME_ID = "stats_last_counted_game_id";

    private static final String KEY_FASTEST_WIN_MS = "stats_fastest_win_ms";
    private static final String KEY_FASTEST_WIN_MOVES = "stats_fastest_win_moves";

    private GameStats() {
    }

    /**
     * Issues the next game id from the stored counter and resets the start time and move count.
     * For example, a counter of 3 makes game 4 current with zero moves, and 4 is returned.
     */
    public static long startNewGame(SharedPreferences prefs) {
        long next = prefs.getLong(KEY_GAME_COUNTER, 0) + 1;
        long now = System.currentTimeMillis();
        prefs.edit()
            .putLong(KEY_GAME_COUNTER, next)
            .putLong(KEY_CURRENT_GAME_ID, next)
            .putLong(KEY_CURRENT_GAME_START_MS, now)
            .putLong(KEY_CURRENT_GAME_MOVES, 0)
            .apply();
        return next;
    }

    /**
     * Counts one move for the current game.
     */
    public static void recordMove(SharedPreferences prefs) {
        if (prefs == null) return;
        long gameId = prefs.getLong(KEY_CURRENT_GAME_ID, 0);
        // A zero id means no game was opened, so one is started first; apply updates the in-memory
        // preferences at once, so the reads below see the new values.
        if (gameId == 0) {
            startNewGame(prefs);
        }

        long start = prefs.getLong(KEY_CURRENT_GAME_START_MS, 0);
        if (start <= 0) {
            prefs.edit().putLong(KEY_CURRENT_GAME_START_MS, System.currentTimeMillis()).apply();
        }

        long moves = prefs.getLong(KEY_CURRENT_GAME_MOVES, 0);
        prefs.edit().putLong(KEY_CURRENT_GAME_MOVES, moves + 1).apply();
    }

    /**
     * Counts the current game as completed at most once; a repeated call for the same game id
     * returns before writing anything.
     */
    public static void recordWinIfNeeded(Context ctx, int winnerPlayerNumber) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);

        long gameId = prefs.getLong(KEY_CURRENT_GAME_ID, 0);
        if (gameId == 0) {
            // If for any reason no game was started, start it now.
            gameId = startNewGame(prefs);
        }

        long lastCounted = prefs.getLong(KEY_LAST_COUNTED_GAME_ID, 0);
        if (lastCounted == gameId) {
            return;
        }

        SharedPreferences.Editor e = prefs.edit();
        e.putLong(KEY_LAST_COUNTED_GAME_ID, gameId);
        e.putLong(KEY_GAMES_COMPLETED, prefs.getLong(KEY_GAMES_COMPLETED, 0) + 1);

        // Winner numbers outside 1 to 8 still count as a completed game and can still set the
        // fastest record, but they add to no per-player tally.
        if (winnerPlayerNumber >= 1 && winnerPlayerNumber <= 8) {
            String winKey = KEY_WIN_PREFIX + winnerPlayerNumber;
            e.putLong(winKey, prefs.getLong(winKey, 0) + 1);
        }

        long start = prefs.getLong(KEY_CURRENT_GAME_START_MS, 0);
        // A missing start time gives zero duration, and a clock that went backwards is clamped to
        // zero; either way the fastest record is left as is.
        long durationMs = (start > 0) ? Math.max(0, System.currentTimeMillis() - start) : 0;
        long moves = prefs.getLong(KEY_CURRENT_GAME_MOVES, 0);

        if (durationMs > 0) {
            long bestMs = prefs.getLong(KEY_FASTEST_WIN_MS, 0);
            // A stored zero means no record yet, so the first positive duration becomes the
            // record, with the move count captured alongside it.
            if (bestMs <= 0 || durationMs < bestMs) {
                e.putLong(KEY_FASTEST_WIN_MS, durationMs);
                e.putLong(KEY_FASTEST_WIN_MOVES, moves);
            }
        }

        e.apply();
    }

    public static long getGamesCompleted(Context ctx) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        return prefs.getLong(KEY_GAMES_COMPLETED, 0);
    }

    public static long getWins(Context ctx, int playerNumber) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        if (playerNumber < 1 || playerNumber > 8) return 0;
        return prefs.getLong(KEY_WIN_PREFIX + playerNumber, 0);
    }

    public static long getFastestWinMs(Context ctx) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        return prefs.getLong(KEY_FASTEST_WIN_MS, 0);
    }

    public static long getFastestWinMoves(Context ctx) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        return prefs.getLong(KEY_FASTEST_WIN_MOVES, 0);
    }

    public static void reset(Context ctx) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences.Editor e = prefs.edit();
        e.remove(KEY_GAMES_COMPLETED);
        e.remove(KEY_GAME_COUNTER);
        e.remove(KEY_CURRENT_GAME_ID);
        e.remove(KEY_CURRENT_GAME_START_MS);
        e.remove(KEY_CURRENT_GAME_MOVES);
        e.remove(KEY_LAST_COUNTED_GAME_ID);
        e.remove(KEY_FASTEST_WIN_MS);
        e.remove(KEY_FASTEST_WIN_MOVES);
        for (int i = 1; i <= 8; i++) {
            e.remove(KEY_WIN_PREFIX + i);
        }
        e.apply();
    }
}
