/*
 * Holds per-player settings (colour, sound name, vibrate flag, active flag) plus the current
 * player and a turn counter. Player numbers are 1-based everywhere, so arrays are indexed at
 * player-1. NewGame or LoadState must run first, because the arrays are null until then and
 * several accessors index them without checks. Undo and redo each keep one snapshot of turn,
 * current player and active flags. SaveState and LoadState write and read this state through an
 * Android Bundle under fixed keys.
 */
package com.PrileTo.ChainReaction;

import android.os.Bundle;

class C_Player
{
	/**
	 * Goes up by one each time nextplayer wraps from the last player back to player 1.
	 */
	private int _turn;
	private int _redo_turn;
	private int _saved_turn;
	private int _count = 0;
	
	private XYZ[] _colour = null;
	private int _currentPlayer = 1;
	private boolean[] _playerActive = null;
	
	/**
	 * Single-level snapshots; each Create…Point call overwrites the previous one.
	 */
	private int _saved_currentPlayer = 1;
	private boolean[] _saved_playerActive = null;
	private int _redo_currentPlayer = 1;
	private boolean[] _redo_playerActive = null;
	private boolean[] _vibrate = null;
	private String[] _sound = null; 
	
	/**
	 * Every player starts active and white, with sound "Fast Pop" and vibrate on; player 1 moves
	 * first.
	 */
	public void NewGame(int playercount)
	{
		_count=playercount;

		_sound = new String[playercount];
		_vibrate = new boolean[playercount];
		_colour = new XYZ[playercount];
		_playerActive = new boolean[playercount];
		_saved_playerActive = new boolean[playercount];
		_redo_playerActive = new boolean[playercount];
		
		for(int i=0;i<playercount;i++)
		{
			_playerActive[i] = true;
			_colour[i] = new XYZ(1,1,1);
			_sound[i] = "Fast Pop";
			_vibrate[i] = true;
		}
		
		_currentPlayer = 1;
	}
	
	/**
	 * Only live state is written; the undo and redo snapshots are not saved.
	 */
	public void SaveState(Bundle stateBundle)
	{
		stateBundle.putInt("Player_Turn", _turn);
		stateBundle.putInt("Player_currentPlayer", _currentPlayer);
		stateBundle.putBooleanArray("Player_playerActive", _playerActive);
		stateBundle.putInt("Player_count", _count);
		
		for(int i=0;i<_count;i++)
		{
			String temp = Integer.toString(i);
			stateBundle.putFloat("Player_colour_"+temp+"_r", _colour[i].x);
			stateBundle.putFloat("Player_colour_"+temp+"_g", _colour[i].y);
			stateBundle.putFloat("Player_colour_"+temp+"_b", _colour[i].z);
			stateBundle.putString("Player_sound_"+temp, _sound[i]);
			stateBundle.putBoolean("Player_vibrate_"+temp,_vibrate[i]);
		}
	}

	/**
	 * Missing keys read as Bundle defaults (0, 0.0, false or null), and getSound turns a null
	 * sound back into "Fast Pop". Fresh snapshot arrays hold no earlier undo or redo point.
	 */
	public void LoadState(Bundle stateBundle)
	{
		_turn = stateBundle.getInt("Player_Turn");
		_currentPlayer = stateBundle.getInt("Player_currentPlayer");
		_playerActive = stateBundle.getBooleanArray("Player_playerActive");
		_count = stateBundle.getInt("Player_count");
		
		_colour = new XYZ[_count];
		_sound = new String[_count];
		_vibrate = new boolean[_count];
		
		for(int i=0;i<_count;i++)
		{
			String temp = Integer.toString(i);
			_colour[i] = new XYZ(stateBundle.getFloat("Player_colour_"+temp+"_r"),stateBundle.getFloat("Player_colour_"+temp+"_g"),stateBundle.getFloat("Player_colour_"+temp+"_b"));
			_sound[i] = stateBundle.getString("Player_sound_"+temp);
			_vibrate[i] = stateBundle.getBoolean("Player_vibrate_"+temp);
		}

		_saved_playerActive = new boolean[_count];
		_redo_playerActive = new boolean[_count];
	}

	/**
	 * Copies into the snapshot array, which must already be at least _count long.
	 */
	public void CreateUndoPoint()
	{
		_saved_turn = _turn;
		_saved_currentPlayer = _currentPlayer;
		for(int i=0;i<_count;i++) _saved_playerActive[i] = _playerActive[i];
	}

	public void Undo()
	{
		_turn = _saved_turn;
		_currentPlayer = _saved_currentPlayer;
		for(int i=0;i<_count;i++) _playerActive[i] = _saved_playerActive[i];
	}

	public void CreateRedoPoint()
	{
		_redo_turn = _turn;
		_redo_currentPlayer = _currentPlayer;
		for(int i=0;i<_count;i++) _redo_playerActive[i] = _playerActive[i];
	}

	public void Redo()
	{
		_turn = _redo_turn;
		_currentPlayer = _redo_currentPlayer;
		for(int i=0;i<_count;i++) _playerActive[i] = _redo_playerActive[i];
	}

	/**
	 * Returns a copy, so callers cannot change the stored colour. Player 0, out-of-range numbers
	 * or unset slots give white.
	 */
	public XYZ getColour(int player)
	{
		XYZ temp = new XYZ();
		
		boolean valid_request= true;
		
		if(_colour == null) valid_request = false;
		else if((player-1)<0 || (player-1)>=_colour.length) valid_request = false;
		else if(_colour[player-1] == null) valid_request = false;
		
		if(valid_request) 
		{
			temp.x = _colour[player-1].x;
			temp.y = _colour[player-1].y;
			temp.z = _colour[player-1].z;
		}
		else
		{
			temp.x = 1.0f;
			temp.y = 1.0f;
			temp.z = 1.0f;
		}
		
		return temp;
	}
	
	/**
	 * Out-of-range players are ignored, and null becomes white. A non-null colour is stored by
	 * reference.
	 */
	public void setColour(int player, XYZ colour)
	{
		boolean valid_request= true;
		
		if(_colour == null) valid_request = false;
		else if((player-1)<0 || (player-1)>=_colour.length) valid_request = false;
		
		if(valid_request) 
		{
			if(colour == null)
			{
				_colour[player-1] = new XYZ(1,1,1);
			}
			else
			{
				_colour[player-1] = colour;
			}
		}
	}
	
	/**
	 * There is no range check here, unlike getSound.
	 */
	public void setSound(int player,String sound)
	{
		_sound[player-1] = sound;
	}

	public String getSound(int player)
	{
		boolean valid_request = true;
		if(_sound == null) valid_request = false;
		else if((player-1) <0 || (player-1)>=_sound.length) valid_request = false;
		else if(_sound[player-1] == null) valid_request = false;
		
		if(valid_request) return _sound[player-1];
		else return "Fast Pop";
	}
	
	public void setVibrate(int player,boolean vibrate)
	{
		_vibrate[player-1] = vibrate;
	}

	public boolean getVibrate(int player)
	{
		return _vibrate[player-1];
	}

	/**
	 * The current player is 1-based, so player 1 reads slot 0.
	 */
	public boolean getCurrentVibrate()
	{
		return _vibrate[_currentPlayer-1];
	}

	public String getCurrentSound()
	{
		boolean valid_request = true;
		if(_sound == null) valid_request = false;
		else if((_currentPlayer-1) <0 || (_currentPlayer-1)>=_sound.length) valid_request = false;
		else if(_sound[_currentPlayer-1] == null) valid_request = false;
		
		if(valid_request) return _sound[_currentPlayer-1];
		else return "Fast Pop";
	}
	
	/**
	 * Counts the true flags among the first _count entries.
	 */
	public int getActivePlayerCount()
	{
		int count=0;
		
		for(int i=0;i<_count;i++) if(_playerActive[i]) count++;
		
		return count;
	}
	
	/**
	 * Moves to the next active player, wrapping after the last and incrementing _turn. It returns
	 * false with no players, with no active player, or when only the starting player remains once
	 * _turn is past 1. Example: 3 players with only 2 active and current 2: it steps to 3, then
	 * wraps to 1 (turn+1), then reaches 2. That returns false if _turn is now above 1, but true
	 * during the first wrap.
	 */
	public boolean nextplayer()
	{
		boolean valid = false;
		
		if(_count <= 0)
		{
			return false;
		}
		
		// Repairs state restored from a Bundle before any array is indexed.
		ensurePlayerState();
		if(getActivePlayerCount() <= 0)
		{
			return false;
		}

		int firstPlayer = clampCurrentPlayer();
		int loopCount = 0;

		do
		{
			_currentPlayer++;
			if(_currentPlayer > _count)
			{
				_currentPlayer = 1;
				_turn++;
			}

			loopCount++;
			// More than _count steps would mean a full cycle passed without finding an active
			// player, so the loop stops there.
			if(loopCount > _count)
			{
				return false;
			}

			valid = _playerActive[_currentPlayer - 1];
		}
		while(!valid);
	
		if(_turn > 1 && firstPlayer == _currentPlayer)
		{
			return false;
		}

		return true;
	}
	
	public void setPlayerActive(int player,boolean active)
	{
		_playerActive[player-1] = active;
	}
	
	/**
	 * Arrays shorter than _count are regrown; extra active slots default to true, and snapshot
	 * arrays restart empty.
	 */
	private void ensurePlayerState()
	{
		if(_playerActive == null || _playerActive.length < _count)
		{
			boolean[] resized = new boolean[_count];
			for(int i = 0; i < _count; i++)
			{
				resized[i] = (_playerActive != null && i < _playerActive.length) ? _playerActive[i] : true;
			}
			_playerActive = resized;
		}

		if(_saved_playerActive == null || _saved_playerActive.length < _count)
		{
			_saved_playerActive = new boolean[_count];
		}

		if(_redo_playerActive == null || _redo_playerActive.length < _count)
		{
			_redo_playerActive = new boolean[_count];
		}

		// An out-of-range current player restarts at player 1.
		if(_currentPlayer < 1 || _currentPlayer > _count)
		{
			_currentPlayer = 1;
		}
	}

	/**
	 * Pulls the current player into 1.._count and returns it as the starting point that nextplayer
	 * compares against.
	 */
	private int clampCurrentPlayer()
	{
		if(_currentPlayer < 1)
		{
			_currentPlayer = 1;
		}
		else if(_currentPlayer > _count)
		{
			_currentPlayer = _count;
		}
		return _currentPlayer;
	}

	/**
	 * Returns the same value as getPlayerCount.
	 */
	public int Count()
	{
		return _count;
	}
	
	public int getPlayerCount()
	{
		return _count;
	}

	public int getcurrentplayer()
	{
		return _currentPlayer;
	}
}
