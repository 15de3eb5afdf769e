/*
 * A mutable holder with four public references and no behaviour of its own.
 */
package com.PrileTo.ChainReaction;

class StateSaver 
{
	public Grid grid;
	public C_Player c_player;
	public Game_Engine game_engine;
	public C_Multi_Object renderqueue;
}
