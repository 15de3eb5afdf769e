/*
 * Shows the achievement rows from Achievements.getItems in a ListView. The adapter uses separate
 * header and achievement layouts. The list is rebuilt on create and on every resume, so stats
 * changed elsewhere appear on return. The reset button clears GameStats and the achievement keys,
 * then rebuilds the list.
 */
package com.PrileTo.ChainReaction;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class AchievementsActivity extends Activity {
    private ListView listAchievements;
    private AchievementsAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.achievements);

        // The adapter is created even if the list view is absent, so refresh still works without a
        // view to fill.
        listAchievements = findViewById(R.id.listAchievements);
        adapter = new AchievementsAdapter(LayoutInflater.from(this));
        if (listAchievements != null) {
            listAchievements.setAdapter(adapter);
        }

        // onResume also runs after onCreate, so on first display the list is built twice.
        refresh();
    }

    @Override
    protected void onResume() {
        super.onResume();
        refresh();
    }

    /**
     * Both stores must be cleared, because the progress and win rows come from GameStats, not from
     * the achievement keys.
     */
    public void cmdResetProgress_Clicked(View view) {
        GameStats.reset(this);
        Achievements.reset(this);
        refresh();
    }

    private void refresh() {
        // Guards against a refresh before onCreate has created the adapter.
        if (adapter == null) return;
        adapter.setItems(Achievements.getItems(this));
        adapter.notifyDataSetChanged();
    }

    /**
     * Keeps its own copy of the rows, so the list from getItems is never held by the view.
     */
    private static final class AchievementsAdapter extends BaseAdapter {
        private static final int TYPE_HEADER = 0;
        private static final int TYPE_ACHIEVEMENT = 1;

        private final LayoutInflater inflater;
        private final ArrayList<Achievements.Item> items = new ArrayList<>();

        AchievementsAdapter(LayoutInflater inflater) {
            this.inflater = inflater;
        }

        /**
         * Replaces the contents, and null yields an empty list. The caller must call
         * notifyDataSetChanged afterwards, as refresh does.
         */
        void setItems(List<Achievements.Item> newItems) {
            items.clear();
            if (newItems != null) items.addAll(newItems);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Positions serve as ids, so ids are not stable when the list changes.
            return position;
        }

        /**
         * The ListView recycles views separately per type. This count and getItemViewType must
         * match getView's header branch, or a convertView inflated from the wrong layout would be
         * reused.
         */
        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            return items.get(position).header ? TYPE_HEADER : TYPE_ACHIEVEMENT;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Achievements.Item item = items.get(position);

            if (item.header) {
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.achievement_header, parent, false);
                }
                // Each lookup is null-checked, so a layout missing one of these views still
                // renders the rest.
                TextView header = convertView.findViewById(R.id.txtAchievementHeader);
                if (header != null) header.setText(item.title);
                return convertView;
            }

            if (convertView == null) {
                convertView = inflater.inflate(R.layout.achievement_row, parent, false);
            }

            TextView txtStatus = convertView.findViewById(R.id.txtAchievementStatus);
            TextView txtTitle = convertView.findViewById(R.id.txtAchievementTitle);
            TextView txtSubtitle = convertView.findViewById(R.id.txtAchievementSubtitle);
            ProgressBar progress = convertView.findViewById(R.id.progressAchievement);

            if (txtStatus != null) {
                txtStatus.setText(item.unlocked ? "\u2713" : "\u2022");
                txtStatus.setAlpha(item.unlocked ? 1.0f : 0.5f);
                txtStatus.setBackgroundResource(item.unlocked ? R.drawable.achievement_badge_unlocked : R.drawable.achievement_badge_locked);
            }
            if (txtTitle != null) {
                txtTitle.setText(item.title);
                txtTitle.setAlpha(item.unlocked ? 1.0f : 0.7f);
            }
            if (txtSubtitle != null) {
                txtSubtitle.setText(item.subtitle);
                txtSubtitle.setAlpha(item.unlocked ? 0.9f : 0.6f);
            }

            // A recycled row may have had the bar visible, so rows without progress must hide it
            // explicitly. The values are clamped to int range before the casts. For example,
            // target 10 with current 23 gives max 10 and progress 10.
            if (progress != null) {
                if (item.showProgress && item.progressTarget > 0) {
                    long max = Math.min(Integer.MAX_VALUE, item.progressTarget);
                    long current = Math.min(item.progressCurrent, item.progressTarget);
                    progress.setMax((int) max);
                    progress.setProgress((int) Math.min(Integer.MAX_VALUE, Math.max(0, current)));
                    progress.setVisibility(View.VISIBLE);
                    progress.setAlpha(item.unlocked ? 1.0f : 0.7f);
                } else {
                    progress.setVisibility(View.GONE);
                }
            }

            return convertView;
        }
    }
}
