/*
 * Robolectric tests that play the game screen through taps and menu items, on the 6 by 9 board
 * that the menu's first size gives. The owner and atoms helpers read a cell's owning player (0
 * when empty) and its FLAG_MASS atom count straight from the Grid. The tests follow moves through
 * feedback, chain reactions, wins, skipped players, confirm-on-second-touch, 3d picking, undo and
 * redo, and restore from a Bundle and from a configuration change. Two tests check C_Camera and
 * CRRenderer on their own, without the activity.
 */
package com.PrileTo.ChainReaction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowVibrator;

import java.lang.reflect.Proxy;
import java.util.HashSet;
import java.util.Set;

import javax.microedition.khronos.opengles.GL10;

@RunWith(RobolectricTestRunner.class)
public class GameScreenTest {

    /** Starts the game screen as the main menu's Play does, on the smallest board. */
    private ActivityController<ChainReaction> launchFromMenu() {
        MainMenu menu = Robolectric.setupActivity(MainMenu.class);
        menu.spnBoardSize.setSelection(0);
        Screens.click(menu, "Play");
        Intent started = shadowOf(menu).getNextStartedActivity();
        return Robolectric.buildActivity(ChainReaction.class, started).setup();
    }

    private ChainReaction startFromMenu() {
        return launchFromMenu().get();
    }

    private static int owner(ChainReaction game, int x, int y) {
        return game.grid.GetAtomOwner(new CRVECTOR(x, y, 0));
    }

    private static int atoms(ChainReaction game, int x, int y) {
        return game.grid.GetAtomFlag(new CRVECTOR(x, y, 0), Grid.Atom.FLAG_MASS);
    }

    /**
     * Calls onOptionsItemSelected with a fake item, so no inflated menu is needed. Undo and redo
     * still check historyOpen and CanUndo or CanRedo themselves.
     */
    private static void menu(ChainReaction game, int id) {
        game.onOptionsItemSelected(new RoboMenuItem(id));
    }

    @Test
    public void eachMoveSoundsAndVibratesAsItsPlayerIsSetAndShowsTheSetColour() {
        // applyPlayerSettings reads each player's colour as three float strings and matches each
        // sound name against R.array.sfx, so "Beep" and "Laser" select R.raw.beep and R.raw.laser.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("Player1Colour_R", "0.25").putString("Player1Colour_G", "0.5")
                .putString("Player1Colour_B", "0.75").putString("Player1Sound", "Beep")
                .putBoolean("Player1Vibrate", true)
                .putString("Player2Sound", "Laser").putBoolean("Player2Vibrate", false).commit();
        ChainReaction game = startFromMenu();
        ShadowVibrator vibrator = shadowOf((Vibrator) game.getSystemService(Context.VIBRATOR_SERVICE));
        ShadowSoundPool sounds = shadowOf(game.soundPool);

        Screens.tap(game, 0, 0);
        assertTrue(vibrator.isVibrating());
        assertTrue(sounds.wasResourcePlayed(R.raw.beep));
        assertFalse(sounds.wasResourcePlayed(R.raw.laser));

        // After 100 ms player 1's 40 ms vibration has ended. Player 2's move has vibration off, so
        // nothing is vibrating after it.
        Screens.settle(100);
        sounds.clearPlayed();
        Screens.tap(game, 1, 0);
        assertFalse(vibrator.isVibrating());
        assertTrue(sounds.wasResourcePlayed(R.raw.laser));
        assertFalse(sounds.wasResourcePlayed(R.raw.beep));

        XYZ colour = game.c_player.getColour(1);
        // A delta of 0 works because 0.25, 0.5 and 0.75 are exact in binary floats.
        assertEquals(0.25f, colour.x, 0f);
        assertEquals(0.5f, colour.y, 0f);
        assertEquals(0.75f, colour.z, 0f);
    }

    @Test
    public void twoPlayersPlayToAWinThroughAChainReaction() {
        ChainReaction game = startFromMenu();
        // readSettings sets the height to width * 3 / 2, which is 6 * 3 / 2 = 9.
        assertEquals(6, game.grid.GetGridSize().x);
        assertEquals(9, game.grid.GetGridSize().y);

        Screens.tap(game, 0, 0);
        assertEquals(1, owner(game, 0, 0));
        assertEquals(2, game.c_player.getcurrentplayer());
        Screens.tap(game, 1, 0);
        assertEquals(2, owner(game, 1, 0));
        // The corner reaches its critical mass of 2 and explodes into both neighbours, taking
        // player 2's only atom.
        Screens.tap(game, 0, 0);
        assertEquals(0, atoms(game, 0, 0));
        assertEquals(1, owner(game, 1, 0));
        // Player 2's atom and the one that arrives from the explosion now both belong to player 1.
        assertEquals(2, atoms(game, 1, 0));
        assertEquals(1, owner(game, 0, 1));

        AlertDialog won = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Player 1 wins!", shadowOf(won).getMessage().toString());
        // The game has ended: touches do nothing until a new game starts.
        Screens.tap(game, 3, 3);
        assertEquals(0, owner(game, 3, 3));

        // The positive button calls leaveFinishedGame(false). That starts a new game, which clears
        // the grid and gives the first turn to player 1.
        won.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screens.settle(0);
        assertEquals(0, owner(game, 1, 0));
        assertEquals(1, game.c_player.getcurrentplayer());
        Screens.tap(game, 3, 3);
        assertEquals(1, owner(game, 3, 3));
    }

    @Test
    public void touchesWaitForTheChainAndEliminatedPlayersAreSkipped() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putString("Players", "3").apply();
        ChainReaction game = startFromMenu();
        Screens.tap(game, 0, 0);
        Screens.tap(game, 1, 0);
        // Player 3 takes the far corner, away from the chain, so it stays in the game.
        Screens.tap(game, 5, 8);
        // Player 1's corner explodes; its second wave waits ExplosionTime, and a touch meanwhile
        // is ignored.
        game.onCellTouched(new CRVECTOR(0, 0, 0));
        assertTrue(game.chainRunning);
        // A touch during the chain is dropped at once, not queued, so (3,3) stays empty after the
        // waves end.
        game.onCellTouched(new CRVECTOR(3, 3, 0));
        Screens.settle(1000);
        assertEquals(0, owner(game, 3, 3));
        assertEquals(1, owner(game, 1, 0));
        // Player 2 has no atoms left and is out: the turn goes to player 3.
        assertEquals(3, game.c_player.getcurrentplayer());
        Screens.tap(game, 5, 8);
        // After player 3 moves, the turn goes to player 1 and skips the eliminated player 2.
        assertEquals(1, game.c_player.getcurrentplayer());
    }

    @Test
    public void returnToMenuLeavesTheFinishedGame() {
        ChainReaction game = startFromMenu();
        Screens.tap(game, 0, 0);
        Screens.tap(game, 1, 0);
        Screens.tap(game, 0, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Screens.settle(0);
        assertTrue(game.isFinishing());
    }

    @Test
    public void aTouchOnTheOtherPlayersCellIsRefused() {
        ChainReaction game = startFromMenu();
        Screens.tap(game, 2, 2);
        // Player 2 taps player 1's cell. queue_atom refuses it, so the turn stays with player 2
        // and the board still holds one atom.
        Screens.tap(game, 2, 2);
        assertEquals(1, owner(game, 2, 2));
        assertEquals(1, atoms(game, 2, 2));
        assertEquals(2, game.c_player.getcurrentplayer());
        assertEquals(1, game.game_engine.GetTotalAtoms());
    }

    @Test
    public void inThreeDimensionsATouchPicksTheCellUnderTheFinger() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putString("GridStyle", "3d").putBoolean("has_seen_grid_style_chooser", true).apply();
        ChainReaction game = startFromMenu();
        // The camera looks at the middle of the board, which is cell (3, 4) of 6 by 9.
        Screens.touch(game, 0.5f, 0.5f);
        assertEquals(1, owner(game, 3, 4));
        // The perspective view leaves a margin around the board: its corner is no cell.
        Screens.touch(game, 0.01f, 0.99f);
        assertEquals(0, owner(game, 0, 0));
        assertEquals(2, game.c_player.getcurrentplayer());
    }

    @Test
    public void aRollTurnsTheCameraAboutItsViewDirection() {
        C_Camera camera = new C_Camera();
        // A 90-degree roll keeps the forward axis on Z and turns the right axis onto Y.
        camera.RotateZ(90);
        assertEquals('Z', camera.GetForward());
        assertEquals('Y', camera.GetRight());
    }

    @Test
    public void withoutADepthBufferTheDepthTestStaysOffWhileDrawing() {
        startFromMenu();
        Set<Object> enabled = new HashSet<>();
        // A surface whose depth query answers 0 bits.
        GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class }, (proxy, method, args) -> {
            if (method.getName().equals("glEnable")) enabled.add(args[0]);
            if (method.getName().equals("glDisable")) enabled.remove(args[0]);
            return method.getReturnType() == int.class ? 0 : null;
        });
        CRRenderer renderer = new CRRenderer();
        renderer.onSurfaceCreated(gl, null);
        renderer.onDrawFrame(gl);
        // Lighting being on shows the frame was drawn; the depth test must still be off.
        assertTrue(enabled.contains(GL10.GL_LIGHTING));
        assertFalse(enabled.contains(GL10.GL_DEPTH_TEST));
    }

    @Test
    public void undoThenRedo() {
        ChainReaction game = startFromMenu();
        Screens.tap(game, 0, 0);
        Screens.tap(game, 1, 0);
        // One undo goes back to the position after player 1's first move, with player 2 to move
        // again. No earlier step is offered after it.
        menu(game, R.id.undo);
        assertEquals(0, owner(game, 1, 0));
        assertEquals(2, game.c_player.getcurrentplayer());
        assertFalse(game.game_engine.CanUndo());
        menu(game, R.id.redo);
        assertEquals(2, owner(game, 1, 0));
        assertEquals(1, game.c_player.getcurrentplayer());
        assertFalse(game.game_engine.CanRedo());
    }

    @Test
    public void confirmMovesPlacesOnTheSecondTouchOfTheSameCell() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putBoolean("ConfirmMoves", true).apply();
        ChainReaction game = startFromMenu();
        Screens.tap(game, 2, 2);
        assertEquals(0, owner(game, 2, 2));
        // A touch on another cell moves the mark to that cell. The next touch on (2,2) therefore
        // marks (2,2) again, and only the touch after that places the atom.
        Screens.tap(game, 3, 3);
        Screens.tap(game, 2, 2);
        assertEquals(0, owner(game, 2, 2));
        Screens.tap(game, 2, 2);
        assertEquals(1, owner(game, 2, 2));
        assertEquals(0, owner(game, 3, 3));
    }

    @Test
    public void aSavedGameComesBackMidGame() {
        ActivityController<ChainReaction> first = launchFromMenu();
        ChainReaction game = first.get();
        Screens.tap(game, 0, 0);
        Screens.tap(game, 4, 4);
        // Player 1's second atom at (0,0) explodes into (1,0) and (0,1). Player 2 still has (4,4),
        // so the game goes on with player 2 to move.
        Screens.tap(game, 0, 0);

        Bundle saved = new Bundle();
        first.saveInstanceState(saved);
        ActivityController<ChainReaction> controller = Robolectric.buildActivity(ChainReaction.class, game.getIntent());
        // setup(saved) runs onCreate with the Bundle, and LoadState restores the board and whose
        // turn it is.
        ChainReaction restored = controller.setup(saved).get();
        assertEquals(2, restored.c_player.getcurrentplayer());
        assertEquals(2, owner(restored, 4, 4));
        assertEquals(1, owner(restored, 1, 0));
        assertEquals(1, owner(restored, 0, 1));
        assertEquals(0, owner(restored, 0, 0));
        Screens.tap(restored, 4, 4);
        // Player 2's second atom at (4,4) stays there without exploding, and the turn passes to
        // player 1.
        assertEquals(2, atoms(restored, 4, 4));

        // A configuration change hands the live game on.
        ChainReaction turned = controller.recreate().get();
        assertEquals(2, atoms(turned, 4, 4));
        assertEquals(1, turned.c_player.getcurrentplayer());
    }
}
