/*
 * Builds a text summary from GameStats for the stats screen: games completed, the fastest win time
 * with its move count, and wins for players 1 to 8. refresh rebuilds the whole text on create, on
 * every resume and after the reset button clears the stats.
 */
package com.PrileTo.ChainReaction;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

public class StatsActivity extends Activity {

    private TextView txtStats;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.stats);

        // The field must be set before refresh runs, since refresh does nothing while txtStats is
        // null.
        txtStats = findViewById(R.id.txtStats);
        refresh();
    }

    @Override
    protected void onResume() {
        super.onResume();
        refresh();
    }

    public void cmdResetStats_Clicked(View v) {
        GameStats.reset(this);
        // Achievement progress stays; the achievements screen has its own reset.
        refresh();
    }

    private void refresh() {
        if (txtStats == null) {
            return;
        }

        StringBuilder sb = new StringBuilder();
        sb.append("Games completed: ").append(GameStats.getGamesCompleted(this)).append("\n\n");

        long fastestMs = GameStats.getFastestWinMs(this);
        // A fastest time of zero or less counts as no recorded win, so the line is left out.
        if (fastestMs > 0) {
            sb.append("Fastest win: ").append(formatDuration(fastestMs));
            long fastestMoves = GameStats.getFastestWinMoves(this);
            if (fastestMoves > 0) {
                sb.append(" (").append(fastestMoves).append(" moves)");
            }
            sb.append("\n\n");
        }

        sb.append("Wins by player:\n");
        for (int i = 1; i <= 8; i++) {
            sb.append("Player ").append(i).append(": ").append(GameStats.getWins(this, i)).append("\n");
        }

        // trim drops the newline that follows the last player line.
        txtStats.setText(sb.toString().trim());
    }

    private static String formatDuration(long ms) {
        // Example: 125400 ms is 125 seconds, so mins 2 and secs 5, shown as "2m 5s". Under a
        // minute, only the seconds are shown.
        long totalSeconds = Math.max(0L, ms / 1000L);
        long mins = totalSeconds / 60L;
        long secs = totalSeconds % 60L;
        if (mins <= 0) {
            return secs + "s";
        }
        return mins + "m " + secs + "s";
    }
}
