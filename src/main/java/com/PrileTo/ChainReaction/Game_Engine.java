/*
 * Runs the chain-reaction rules on a Grid and tracks atom totals per player. queue_atom accepts a
 * placement on an empty or own cell, saves an undo snapshot and queues the cell. The caller then
 * calls addatoms repeatedly; each call processes one wave of queued cells and queues the
 * neighbours of any cell that reaches capacity for the next call. New_Game must run first to size
 * the per-player arrays and set every cell's capacity.
 */
package com.PrileTo.ChainReaction;

import android.os.Bundle;

import java.util.ArrayDeque;
import java.util.Queue;

class Game_Engine {

	/**
	 * checklist holds the wave being processed; nextchecklist collects neighbours of cells that
	 * explode during it, and the two are swapped at the end of each addatoms call.
	 */
	private Queue<CRVECTOR> checklist = new ArrayDeque<>();
	private Queue<CRVECTOR> nextchecklist = new ArrayDeque<>();

	/**
	 * Live totals plus one saved copy for a single undo and one for a single redo; atom_count is
	 * the total across all players.
	 */
	private int saved_atom_count, redo_atom_count, atom_count;
	private int[] saved_player_atom_count, redo_player_atom_count, player_atom_count;
	private boolean canUndo, canRedo;

	public Game_Engine() {
		canUndo = false;
		canRedo = false;
        player_atom_count = new int[1];
	}

	/**
	 * Single-step undo: the current state is copied into the redo slots, then the snapshot taken
	 * by queue_atom is restored, and undo stays disabled until the next placement or a redo.
	 */
	public void Undo(Grid grid, C_Player player) {
		if (canUndo) {
			if (grid != null) {
				grid.CreateRedoPoint();
			}
			if (player != null) {
				player.CreateRedoPoint();
			}
			redo_atom_count = atom_count;
			for (int i = 0; i < player.getPlayerCount(); i++) {
				redo_player_atom_count[i] = player_atom_count[i];
			}
			canRedo = true;
			player.Undo();
			grid.Undo(player);
			atom_count = saved_atom_count;
			for (int i = 0; i < player.getPlayerCount(); i++) {
				player_atom_count[i] = saved_player_atom_count[i];
			}

			canUndo = false;
		}
	}

	public void Redo(Grid grid, C_Player player) {
		if (canRedo) {
			player.Redo();
			grid.Redo(player);
			atom_count = redo_atom_count;
			for (int i = 0; i < player.getPlayerCount(); i++) {
				player_atom_count[i] = redo_player_atom_count[i];
			}
			canRedo = false;
			canUndo = true;
		}
	}

    public int GetAtomCount(int player) {
        return player_atom_count[player - 1];
    }

	boolean addatoms(Grid grid, C_Player player) {

		int currentplayer = player.getcurrentplayer();
        int NumberOfPlayers = player.getPlayerCount();
        boolean flag = false;

		while (!checklist.isEmpty()) {
			CRVECTOR position = checklist.poll();
			int owner = grid.GetAtomOwner(position);
			// Player changes - update atom counts
			if ((owner != currentplayer) && (owner != 0)) {
				int flags = grid.GetAtomFlag(position, Grid.Atom.FLAG_MASS);
				player_atom_count[currentplayer - 1] += flags;
				player_atom_count[owner - 1] -= flags;
			}
			// Remove any Ghost atoms already present
			if (grid.GetAtomType(position) != Grid.Atom.TYPE_ATOM) {
				grid.SetAtomType(position, Grid.Atom.TYPE_ATOM, player);
			}
			grid.SetAtomOwner(position, currentplayer, player);
			grid.Add_Atom(position);
			// Check again for explosions
			if (checkexplode(grid, position, player)) {
                flag = true;
            }
		}
		{
			// Swap queues
			Queue<CRVECTOR> stemp = checklist;
			checklist = nextchecklist;
			nextchecklist = stemp;
		}
		// Players are only dropped once more atoms have been placed than there are players, so no
		// one is knocked out during the opening round.
		if (atom_count > NumberOfPlayers) {
			for (int i = 0; i < NumberOfPlayers; i++) {
				if (player_atom_count[i] == 0) {
					player.setPlayerActive(i + 1, false);
				}
			}
		}
		// Returns true only if something exploded and the current player does not yet hold every
		// atom, telling the caller to run another wave; once one player owns them all, chaining
		// stops.
		if (player_atom_count[currentplayer - 1] == atom_count) {
			// If the player is the winner, then we should dismiss any other
			// changes made. This stops the game auto exploding on the winning move.
		}

		else {
			if (flag)
			{
				return true;
			}
		}
        return false;
	}

	/**
	 * Accepts the placement only on an empty cell or one the current player owns. On success it
	 * snapshots grid, players and counts for undo, clears redo, counts the new atom and queues the
	 * cell for addatoms.
	 */
	boolean queue_atom(Grid grid, CRVECTOR position, C_Player player) {
		int player_number = player.getcurrentplayer();
		if ((grid.GetAtomOwner(position) == player_number)
			|| (grid.GetAtomOwner(position) == 0)) {
			grid.CreateUndoPoint();
			player.CreateUndoPoint();
            saved_atom_count = atom_count;
			for (int i = 0; i < player.getPlayerCount(); i++) {
				saved_player_atom_count[i] = player_atom_count[i];
			}
			canUndo = true;
			canRedo = false;
			player_atom_count[player_number - 1]++;
			atom_count++;
			checklist.add(position);
            return true;
		}
        return false;
	}

	void SaveState(Bundle outState, Grid grid, C_Player player) {
		grid.SaveState(outState);
		player.SaveState(outState);
		outState.putInt("engine_atom_count", atom_count);
		outState.putIntArray("engine_player_atom_count", player_atom_count);
    }

	boolean LoadState(Bundle savedInstanceState, Grid grid, C_Player player) {
		atom_count = savedInstanceState.getInt("engine_atom_count");
		// A zero total, which is also what a missing key reads as, is treated as no game to
		// restore and leaves the engine untouched.
		if (atom_count == 0) {
			return false;
		}
		player.LoadState(savedInstanceState);
		grid.LoadState(savedInstanceState, player);
		player_atom_count = savedInstanceState.getIntArray("engine_player_atom_count");
        saved_player_atom_count = new int[player.getPlayerCount()];
        redo_player_atom_count = new int[player.getPlayerCount()];
        canUndo = false;
        canRedo = false;

		return true;
	}

	/**
	 * A cell whose mass reaches its capacity is emptied, marked as an explosion with no owner, and
	 * each in-grid face neighbour is queued for the next wave.
	 */
	private boolean checkexplode(Grid grid, CRVECTOR position, C_Player player) {
		if ((grid.GetAtomFlag(position, Grid.Atom.FLAG_MASS) >= grid.GetAtomFlag(position, Grid.Atom.FLAG_CMASS))) {
			grid.SetAtomFlag(position, Grid.Atom.FLAG_MASS, 0);
			grid.SetAtomType(position, Grid.Atom.TYPE_EXPLOSION, player);
			grid.SetAtomOwner(position, 0, player);
			// We exploded,
			// add all valid neighbours...
			CRVECTOR size = grid.GetGridSize();

			// -x
			if (position.x > 0) {
				CRVECTOR temppos = new CRVECTOR(position.x - 1, position.y,
					position.z);
				nextchecklist.add(temppos);
			}
			// +x
			if (position.x < size.x - 1) {
				CRVECTOR temppos = new CRVECTOR(position.x + 1, position.y,
					position.z);
				nextchecklist.add(temppos);
			}
			// -y
			if (position.y > 0) {
				CRVECTOR temppos = new CRVECTOR(position.x, position.y - 1,
					position.z);
				nextchecklist.add(temppos);
			}
			// +y
			if (position.y < size.y - 1) {
				CRVECTOR temppos = new CRVECTOR(position.x, position.y + 1,
					position.z);
				nextchecklist.add(temppos);
			}
			// -z
			if (position.z > 0) {
				CRVECTOR temppos = new CRVECTOR(position.x, position.y,
					position.z - 1);
				nextchecklist.add(temppos);
			}
			// +z
			if (position.z < size.z - 1) {
				CRVECTOR temppos = new CRVECTOR(position.x, position.y,
					position.z + 1);
				nextchecklist.add(temppos);
			}
			return true;
		}
		return false;
	}

    void New_Game(Grid grid, C_Player player) {

        int NumberOfPlayers = player.getPlayerCount();
        player_atom_count = new int[NumberOfPlayers];
        saved_player_atom_count = new int[NumberOfPlayers];
        redo_player_atom_count = new int[NumberOfPlayers];
        canUndo = false;
        canRedo = false;
        checklist.clear();
        nextchecklist.clear();
        for (int i = 0; i < NumberOfPlayers; i++) {
            player_atom_count[i] = 0;
        }
        atom_count = 0;
        CRVECTOR size = grid.GetGridSize();
        CRVECTOR position = new CRVECTOR();

        // Each cell's capacity is its number of neighbours inside the grid.
        for (position.x = 0; position.x < size.x; ++position.x)
        {
            for (position.y = 0; position.y < size.y; ++position.y)
            {
                for (position.z = 0; position.z < size.z; ++position.z)
                {
                    // Each axis adds 2 for an interior coordinate and 1 at an edge; an axis of
                    // size 1 then takes that 1 back, since it has no neighbours. On a 5x5x1 grid a
                    // corner gets 1+1+1-1 = 2, an edge cell 3, an interior cell 4.
                    int i = 0;
                    if (position.x > 0 && position.x < (size.x - 1)) {
                        i += 2;
                    } else {
                        i += 1;
                    }
                    if (position.y > 0 && position.y < (size.y - 1)) {
                        i += 2;
                    } else {
                        i += 1;
                    }
                    if (position.z > 0 && position.z < (size.z - 1)) {
                        i += 2;
                    } else {
                        i += 1;
                    }
                    if (size.x == 1) {
                        i -= 1;
                    }
                    if (size.y == 1) {
                        i -= 1;
                    }
                    if (size.z == 1) {
                        i -= 1;
                    }
                    grid.SetAtomFlag(position, Grid.Atom.FLAG_CMASS, i);
                }
            }
        }
    }

	public boolean CanRedo()
	{
		return canRedo;
	}

	public boolean CanUndo()
	{
		return canUndo;
	}

	int GetTotalAtoms() {
		return atom_count;
	}
}
