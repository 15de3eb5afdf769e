package com.PrileTo.ChainReaction;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Random;

/**
 * Cpu opponent for Chain Reaction.
 *
 * Difficulty levels:
 * - "easy": random among legal moves
 * - "medium": random among the best few scored moves
 * - "hard": random among the moves scoring close to the best one
 */
public final class CpuPlayer {

    private static final Random RNG = new Random();

    private CpuPlayer() {
    }

    /**
     * Convenience overload - no last move context.
     */
    public static CRVECTOR chooseMove(Grid grid, int cpuPlayer, String difficulty) {
        return chooseMove(grid, cpuPlayer, difficulty, null);
    }

    /**
     * Choose a legal atom for the CPU to place.
     *
     * @param grid       Current grid to evaluate against.
     * @param cpuPlayer  CPU player number (1-based)
     * @param difficulty "easy", "medium", or "hard"
     * @param lastMove   The atom position played immediately before this CPU turn
     *                   (used to reduce the chance of answering in the spot just played).
     *                   May be null.
     * @return a CRVECTOR representing the chosen atom, or null if the CPU has no legal moves.
     */
    public static CRVECTOR chooseMove(Grid grid, int cpuPlayer, String difficulty, CRVECTOR lastMove) {
        // A null grid or non-positive player number gives null, the same result as having no legal
        // move.
        if (grid == null || cpuPlayer <= 0) {
            return null;
        }

        CRVECTOR size = grid.GetGridSize();
        // A zero dimension means the grid has no cells, so there is nothing to score.
        if (size == null || size.x <= 0 || size.y <= 0 || size.z <= 0) {
            return null;
        }

        // Collect legal moves.
        List<CRVECTOR> moves = new ArrayList<>();
        for (int x = 0; x < size.x; x++) {
            for (int y = 0; y < size.y; y++) {
                for (int z = 0; z < size.z; z++) {
                    CRVECTOR pos = new CRVECTOR(x, y, z);
                    int owner = grid.GetAtomOwner(pos);
                    // A cell is legal if it is empty or already owned by the CPU, which is the
                    // same rule Game_Engine.queue_atom applies.
                    if (owner == 0 || owner == cpuPlayer) {
                        moves.add(pos);
                    }
                }
            }
        }

        if (moves.isEmpty()) {
            return null;
        }

        // A null difficulty counts as easy. Input is trimmed and lower-cased, and any value other
        // than easy or medium falls through to hard.
        final String level = difficulty == null ? "easy" : difficulty.trim().toLowerCase();

        if ("easy".equals(level)) {
            return moves.get(RNG.nextInt(moves.size()));
        }

        // Score moves for medium/hard.
        final List<ScoredMove> scored = new ArrayList<>(moves.size());
        for (CRVECTOR pos : moves) {
            double s = scoreMove(grid, pos, cpuPlayer);

            // Counter-move bias: if this cell was just played, penalise it so the CPU
            // isn't always answering on the exact atom that was put down.
            if (samePos(pos, lastMove)) {
                // The penalty of 6 is small next to the 120 bonus for reaching critical, so a
                // just-played cell that would explode can still rank first.
                s -= 6.0;
            }

            // Small noise so equal-scored moves don't always resolve the same way.
            s += RNG.nextDouble() * 0.01;
            scored.add(new ScoredMove(pos, s));
        }
        Collections.sort(scored, new Comparator<ScoredMove>() {
            @Override
            public int compare(ScoredMove a, ScoredMove b) {
                // Higher score is better - sort descending.
                return Double.compare(b.score, a.score);
            }
        });

        if ("medium".equals(level)) {
            // Pick from the top 4.
            int n = Math.min(4, scored.size());
            // subList is a view of the sorted list, and it holds fewer than 4 entries when there
            // are fewer moves.
            List<ScoredMove> top = scored.subList(0, n);
            return top.get(RNG.nextInt(top.size())).pos;
        }

        // Hard: choose from all moves within a score window of the best - not just the top one.
        // Window is 8% of the best score, minimum 3 points.
        final double best = scored.get(0).score;
        // With best 150 the window is 12. With best 20 it is max(3, 1.6) = 3. A negative best also
        // gives 3.
        final double window = Math.max(3.0, best * 0.08);
        int endExclusive = 0;
        // Because the list is sorted descending, the loop stops at the first move outside the
        // window. endExclusive is always at least 1, since best minus best is 0.
        while (endExclusive < scored.size() && best - scored.get(endExclusive).score <= window) {
            endExclusive++;
        }
        if (endExclusive <= 1) {
            return scored.get(0).pos;
        }
        return scored.get(RNG.nextInt(endExclusive)).pos;
    }

    /**
     * Higher is better.
     */
    private static double scoreMove(Grid grid, CRVECTOR pos, int cpuPlayer) {
        // FLAG_MASS is the cell's atom count and FLAG_CMASS its capacity; checkexplode uses the same
        // pair.
        final int flags = grid.GetAtomFlag(pos, Grid.Atom.FLAG_MASS);
        final int threshold = grid.GetAtomFlag(pos, Grid.Atom.FLAG_CMASS);
        // A cell with no capacity set scores 0, below any scored cell.
        if (threshold <= 0) {
            return 0.0;
        }

        final int newFlags = flags + 1;
        // This matches checkexplode, where a count at or above capacity explodes. Example:
        // capacity 2 with 1 atom gives 2/2*8 + 120 + (6-2)*0.8 = 131.2 before neighbours are
        // added.
        final boolean critical = (newFlags >= threshold);
        final double w = threshold;

        double score = 0.0;

        // Normalise flags against threshold so a cell closer to exploding scores higher.
        score += (newFlags / (double)threshold) * 8.0; // building pressure (normalised)
        if (critical) {
            score += 120.0; // explosions convert neighbours and enable chain reactions
        }

        // Board control + chaining. We look at neighbours to estimate whether this move
        // leads to explosions or converts opponent atoms.
        final List<CRVECTOR> neigh = neighbors(grid, pos);
        for (CRVECTOR n : neigh) {
            final int o = grid.GetAtomOwner(n);
            final int f = grid.GetAtomFlag(n, Grid.Atom.FLAG_MASS);
            final int t = grid.GetAtomFlag(n, Grid.Atom.FLAG_CMASS);
            // nearCrit means the neighbour is one atom away from exploding.
            final boolean nearCrit = (t > 0 && f == (t - 1));

            if (o == 0) {
                // Empty neighbours.
                score += critical ? 1.0 : 0.2;
            } else if (o == cpuPlayer) {
                // Own neighbours help future chains.
                score += critical ? 2.0 : 0.6;
                if (nearCrit) {
                    score += 0.8;
                }
            } else {
                // Opponent neighbours: attack them.
                score += critical ? 10.0 : 1.2;
                // Each opponent atom adds a per-atom bonus, weighted higher when this move
                // explodes into that cell.
                score += critical ? (2.0 * f) : (0.4 * f);
                if (nearCrit) {
                    score += critical ? 6.0 : 1.0;
                }
            }
        }

        // Favour cells with a lower threshold.
        score += (6.0 - w) * 0.8;

        return score;
    }

    /** Returns true if two CRVECTORs refer to exactly the same grid cell. */
    private static boolean samePos(CRVECTOR a, CRVECTOR b) {
        // A null on either side never matches, so a null lastMove adds no penalty.
        return a != null && b != null
            && a.x == b.x
            && a.y == b.y
            && a.z == b.z;
    }

    /**
     * Gets the up to 6 face neighbours (one step along each axis, both directions) inside the grid.
     */
    private static List<CRVECTOR> neighbors(Grid grid, CRVECTOR pos) {
        // This covers the same six cells, in the same order, that checkexplode queues when a cell
        // explodes.
        CRVECTOR size = grid.GetGridSize();
        if (size == null) {
            return Collections.emptyList();
        }

        List<CRVECTOR> out = new ArrayList<>(6);
        if (pos.x > 0) {
            out.add(new CRVECTOR(pos.x - 1, pos.y, pos.z));
        }
        if (pos.x < size.x - 1) {
            out.add(new CRVECTOR(pos.x + 1, pos.y, pos.z));
        }
        if (pos.y > 0) {
            out.add(new CRVECTOR(pos.x, pos.y - 1, pos.z));
        }
        if (pos.y < size.y - 1) {
            out.add(new CRVECTOR(pos.x, pos.y + 1, pos.z));
        }
        if (pos.z > 0) {
            out.add(new CRVECTOR(pos.x, pos.y, pos.z - 1));
        }
        if (pos.z < size.z - 1) {
            out.add(new CRVECTOR(pos.x, pos.y, pos.z + 1));
        }
        return out;
    }

    private static final class ScoredMove {
        final CRVECTOR pos;
        final double score;

        ScoredMove(CRVECTOR pos, double score) {
            this.pos = pos;
            this.score = score;
        }
    }
}
