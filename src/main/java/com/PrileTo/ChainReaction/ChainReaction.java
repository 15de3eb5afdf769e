package com.PrileTo.ChainReaction;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.SoundPool;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The game screen. A GLSurfaceView draws the scene that Grid keeps in CRRenderer.RenderQueue, and
 * touches are turned into moves for Game_Engine. The rules run on the UI thread. Started with
 * cr.multiplayer.enabled, it plays a two-player game with a peer over NearbySession, or over
 * OnlineSession with cr.multiplayer.online too.
 */
public class ChainReaction extends Activity implements NearbySession.Listener, OnlineSession.Listener
{
    /**
     * The "colorblind" palette: eight colours told apart with the common kinds of colour
     * blindness (Okabe and Ito), the last one light grey so it shows on dark themes.
     */
    private static final float[][] COLORBLIND_PALETTE = {
            {0.90f, 0.62f, 0.00f}, {0.34f, 0.71f, 0.91f}, {0.00f, 0.62f, 0.45f}, {0.94f, 0.89f, 0.26f},
            {0.00f, 0.45f, 0.70f}, {0.84f, 0.37f, 0.00f}, {0.80f, 0.47f, 0.65f}, {0.85f, 0.85f, 0.85f}
    };
    /**
     * One sound a name of R.array.sfx, in the same order; "Fast Pop" is pop played at double rate.
     */
    private static final int[] SFX_RAW = {R.raw.beep, R.raw.click, R.raw.laser, R.raw.laser2, R.raw.pop, R.raw.pop};
    /**
     * The horizontal half-angle's tangent of CRRenderer's perspective: tan(45/2 degrees) * 0.6.
     */
    private static final float PERSPECTIVE_TAN = (float) (Math.tan(Math.PI / 8.0) * 0.6);
    /** With PlayVsCPU, player 2 is the CPU; it moves this long after player 1's chain has run. */
    private static final int CPU_PLAYER = 2;
    private static final long CPU_MOVE_DELAY_MS = 600;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private SharedPreferences myPrefs;
    private GLSurfaceView glView;
    Grid grid;
    C_Player c_player;
    Game_Engine game_engine;

    private int players = 2;
    private int gridWidth = 6;
    private int gridHeight = 9;
    private boolean flat = true;
    private boolean confirmMoves = false;
    private boolean vsCpu = false;
    private String cpuDifficulty = "easy";
    private CRVECTOR lastMove = null;
    /** A two-device game: the host is player 1, and only the local player's turns take touches. */
    private boolean multiplayer = false;
    private boolean online = false;
    private int localPlayer = 1;
    /** Distance of the 3d camera from the board, set when the view is laid out. */
    private float camDistance = 0;

    /** True while the waves of a move are still running; touches wait until it ends. */
    boolean chainRunning = false;
    private boolean gameOver = false;
    private CRVECTOR markedCell = null;
    private C_Object marker = null;
    private AlertDialog winnerDialog = null;

    SoundPool soundPool = null;
    private int[] soundIds = new int[SFX_RAW.length];
    private String[] sfxNames = new String[0];

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        myPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        multiplayer = getIntent().getBooleanExtra("cr.multiplayer.enabled", false);
        online = getIntent().getBooleanExtra("cr.multiplayer.online", false);
        localPlayer = getIntent().getIntExtra("cr.multiplayer.local_player", 1);
        readSettings();

        StateSaver kept = (StateSaver) getLastNonConfigurationInstance();
        if (kept != null)
        {
            // A configuration change hands the live game on as it is.
            grid = kept.grid;
            c_player = kept.c_player;
            game_engine = kept.game_engine;
            CRRenderer.RenderQueue = kept.renderqueue;
            onTurnChanged();
        }
        else
        {
            CRRenderer.RenderQueue.ClearList();
            grid = new Grid(new CRVECTOR(gridWidth, gridHeight, 1));
            c_player = new C_Player();
            game_engine = new Game_Engine();
            if (savedInstanceState != null && game_engine.LoadState(savedInstanceState, grid, c_player))
            {
                onTurnChanged();
            }
            else
            {
                newGame();
            }
        }

        AppTheme.applyToRenderer(myPrefs);
        glView = new GLSurfaceView(this);
        glView.setRenderer(new CRRenderer());
        glView.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) ->
                configureView(right - left, bottom - top));
        glView.setOnTouchListener((v, event) -> {
            if (event.getActionMasked() == MotionEvent.ACTION_UP)
            {
                onCellTouched(cellAt(event.getX(), event.getY()));
            }
            return true;
        });
        setContentView(glView);

        loadSounds();
    }

    private void readSettings()
    {
        players = Math.max(2, Math.min(8, parseInt(myPrefs.getString("Players", "2"), 2)));
        gridWidth = parseInt(myPrefs.getString("GridWidth", null), 0);
        // Play HD stores HDGrid alone: it asks for at least 10 wide, whatever width was stored before.
        boolean hdGrid = myPrefs.getBoolean("HDGrid", false);
        if (gridWidth <= 0 || (gridWidth < 10 && hdGrid))
        {
            gridWidth = hdGrid ? 10 : 6;
        }
        // The height follows from the width alone, so a two-device game only needs to send the width.
        gridHeight = gridWidth * 3 / 2;
        flat = !"3d".equals(myPrefs.getString("GridStyle", "2d"));
        confirmMoves = myPrefs.getBoolean("ConfirmMoves", false);
        vsCpu = !multiplayer && myPrefs.getBoolean("PlayVsCPU", false);
        cpuDifficulty = myPrefs.getString("CpuDifficulty", "easy");
    }

    private static int parseInt(String text, int fallback)
    {
        try
        {
            return Integer.parseInt(text);
        }
        catch (NumberFormatException e)
        {
            return fallback;
        }
    }

    private static float parseFloat(String text, float fallback)
    {
        try
        {
            return Float.parseFloat(text);
        }
        catch (NumberFormatException | NullPointerException e)
        {
            return fallback;
        }
    }

    // =========================
    // The view
    // =========================

    /**
     * Flat grids use the orthographic projection, which spans -1 to 2N-1 on each axis. The 3d
     * camera looks straight at the grid's centre from far enough away to show all of it.
     */
    private void configureView(int width, int height)
    {
        if (width <= 0 || height <= 0) return;
        CRRenderer.cam.Reset();
        if (flat)
        {
            CRRenderer.cam.Move(new XYZ(0.0f, 0.0f, 50.0f));
        }
        else
        {
            float tanV = PERSPECTIVE_TAN * height / width;
            camDistance = 1.05f * Math.max(gridWidth / PERSPECTIVE_TAN, gridHeight / tanV);
            CRRenderer.cam.Move(new XYZ(gridWidth - 1.0f, gridHeight - 1.0f, camDistance));
        }
        CRRenderer.configureProjection(flat, gridWidth, gridHeight, width, height);
    }

    /**
     * The cell under a point of the view, or null outside the grid. Cell i spans world units
     * 2i-1 to 2i+1 on each axis.
     */
    private CRVECTOR cellAt(float px, float py)
    {
        int width = glView.getWidth();
        int height = glView.getHeight();
        if (width <= 0 || height <= 0) return null;
        // View fractions, y upwards as in GL.
        float fx = px / width;
        float fy = 1.0f - py / height;
        float worldX;
        float worldY;
        if (flat)
        {
            worldX = -1.0f + fx * 2 * gridWidth;
            worldY = -1.0f + fy * 2 * gridHeight;
        }
        else
        {
            float tanV = PERSPECTIVE_TAN * height / width;
            worldX = (gridWidth - 1.0f) + (2 * fx - 1) * camDistance * PERSPECTIVE_TAN;
            worldY = (gridHeight - 1.0f) + (2 * fy - 1) * camDistance * tanV;
        }
        int x = (int) Math.floor((worldX + 1.0f) / Grid.AtomSpacing);
        int y = (int) Math.floor((worldY + 1.0f) / Grid.AtomSpacing);
        if (x < 0 || x >= gridWidth || y < 0 || y >= gridHeight) return null;
        return new CRVECTOR(x, y, 0);
    }

    // =========================
    // The game
    // =========================

    private void newGame()
    {
        handler.removeCallbacksAndMessages(null);
        chainRunning = false;
        gameOver = false;
        clearMark();
        // Old atoms and flying explosions leave the scene with the old game.
        CRRenderer.RenderQueue.ClearList();
        grid.NewGame();
        c_player.NewGame(players);
        applyPlayerSettings();
        game_engine.New_Game(grid, c_player);
        lastMove = null;
        onTurnChanged();
        GameStats.startNewGame(myPrefs);
        Achievements.onGameStarted(this, gridWidth, myPrefs.getString("ColorPalette", "custom"),
                myPrefs.getString("Theme", "classic"), vsCpu);
    }

    /**
     * Leaves a finished game for a new one or the menu; an interstitial may show first, as
     * Appchair's own rules decide.
     */
    private void leaveFinishedGame(boolean toMenu)
    {
        Appchair.getInstance().showInterstitial(false);
        if (toMenu)
        {
            finish();
        }
        else
        {
            startNewGameWithPeer();
        }
    }

    /** New game, in a two-device game for the peer too. */
    private void startNewGameWithPeer()
    {
        if (multiplayer)
        {
            sendToPeer("new_game", null);
        }
        newGame();
    }

    private void applyPlayerSettings()
    {
        boolean colorblind = "colorblind".equals(myPrefs.getString("ColorPalette", "custom"));
        for (int p = 1; p <= players; p++)
        {
            if (colorblind)
            {
                float[] c = COLORBLIND_PALETTE[p - 1];
                c_player.setColour(p, new XYZ(c[0], c[1], c[2]));
            }
            else
            {
                c_player.setColour(p, new XYZ(
                        parseFloat(myPrefs.getString("Player" + p + "Colour_R", "1.0"), 1.0f),
                        parseFloat(myPrefs.getString("Player" + p + "Colour_G", "1.0"), 1.0f),
                        parseFloat(myPrefs.getString("Player" + p + "Colour_B", "1.0"), 1.0f)));
            }
            c_player.setSound(p, myPrefs.getString("Player" + p + "Sound", "Fast Pop"));
            c_player.setVibrate(p, myPrefs.getBoolean("Player" + p + "Vibrate", true));
        }
    }

    /**
     * The grid takes the new player's colour, and the CPU moves when its turn has come.
     */
    private void onTurnChanged()
    {
        grid.SetGridColour(AppTheme.getGridColour(myPrefs, c_player.getColour(c_player.getcurrentplayer())));
        invalidateOptionsMenu();
        if (isCpuTurn())
        {
            handler.postDelayed(this::playCpuMove, CPU_MOVE_DELAY_MS);
        }
    }

    private boolean isCpuTurn()
    {
        return vsCpu && !gameOver && c_player.getcurrentplayer() == CPU_PLAYER;
    }

    private void playCpuMove()
    {
        if (chainRunning || !isCpuTurn()) return;
        CRVECTOR move = CpuPlayer.chooseMove(grid, CPU_PLAYER, cpuDifficulty, lastMove);
        if (move != null) playMove(move);
    }

    void onCellTouched(CRVECTOR cell)
    {
        if (cell == null || chainRunning || gameOver || isCpuTurn()) return;
        if (multiplayer && c_player.getcurrentplayer() != localPlayer) return;
        if (confirmMoves && !sameCell(cell, markedCell))
        {
            markCell(cell);
            return;
        }
        clearMark();
        playMove(cell);
    }

    /**
     * Places an atom for the current player and runs its chain. Returns false when the cell is
     * another player's.
     */
    private boolean playMove(CRVECTOR cell)
    {
        int player = c_player.getcurrentplayer();
        if (!game_engine.queue_atom(grid, cell, c_player)) return false;
        lastMove = cell;
        if (multiplayer && player == localPlayer)
        {
            sendToPeer("move", cell);
        }
        GameStats.recordMove(myPrefs);
        playMoveFeedback(player);
        chainRunning = true;
        invalidateOptionsMenu();
        runWave();
        return true;
    }

    /**
     * Runs one explosion wave; while more cells wait, the next wave follows ExplosionTime later.
     * Then the turn passes on, or the game ends when no other player is left.
     */
    private void runWave()
    {
        if (game_engine.addatoms(grid, c_player))
        {
            handler.postDelayed(this::runWave, Grid.ExplosionTime);
            return;
        }
        chainRunning = false;
        if (!c_player.nextplayer())
        {
            gameOver = true;
            invalidateOptionsMenu();
            int winner = c_player.getcurrentplayer();
            GameStats.recordWinIfNeeded(this, winner);
            Achievements.onGameEnded(this, winner, vsCpu, cpuDifficulty);
            InAppReview.onGameCompleted(this);
            showWinner(winner);
            InAppReview.scheduleLaunchIfPending(this);
            return;
        }
        onTurnChanged();
    }

    private void showWinner(int winner)
    {
        if (isFinishing() || isDestroyed()) return;
        winnerDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.app_name)
                .setMessage("Player " + winner + " wins!")
                .setCancelable(false)
                .setPositiveButton(R.string.new_game, (dialog, which) -> leaveFinishedGame(false))
                .setNegativeButton(R.string.return_to_menu, (dialog, which) -> leaveFinishedGame(true))
                .show();
    }

    private static boolean sameCell(CRVECTOR a, CRVECTOR b)
    {
        return a != null && b != null && a.x == b.x && a.y == b.y && a.z == b.z;
    }

    /** With ConfirmMoves on, a first touch only marks the cell with a small white sphere. */
    private void markCell(CRVECTOR cell)
    {
        clearMark();
        markedCell = cell;
        C_Model dot = new C_Model();
        dot.GenSpheres(0.2f, 8, 1);
        marker = new C_Object();
        marker.AssignModel(dot);
        marker.setPos(new XYZ(cell.x * Grid.AtomSpacing, cell.y * Grid.AtomSpacing, 1.0f));
        marker.setColour(new XYZ(1.0f, 1.0f, 1.0f));
        CRRenderer.RenderQueue.AddObject(marker);
    }

    private void clearMark()
    {
        if (marker != null) marker.setLife(0);
        marker = null;
        markedCell = null;
    }

    // =========================
    // Two-device play
    // =========================

    private void sendToPeer(String type, CRVECTOR cell)
    {
        try
        {
            JSONObject json = new JSONObject().put("type", type);
            if (cell != null)
            {
                json.put("x", cell.x).put("y", cell.y);
            }
            if (online)
            {
                OnlineSession.get().sendJson(json);
            }
            else
            {
                NearbySession.get().sendJson(json);
            }
        }
        catch (JSONException ignored)
        {
        }
    }

    private void listenToSession(boolean listen)
    {
        if (online)
        {
            OnlineSession.get().setListener(listen ? this : null);
        }
        else
        {
            NearbySession.get().setListener(listen ? this : null);
        }
    }

    private void stopSession()
    {
        if (online)
        {
            OnlineSession.get().stop();
        }
        else
        {
            NearbySession.get().stop();
        }
    }

    /** Sends the peer word that this side leaves, then ends the session. */
    private void leaveSession()
    {
        if (!multiplayer) return;
        multiplayer = false;
        sendToPeer("disconnect", null);
        stopSession();
    }

    @Override
    public void onMoveReceived(int x, int y)
    {
        if (!multiplayer || gameOver || x >= gridWidth || y >= gridHeight) return;
        if (chainRunning)
        {
            // The peer's move waits until the local chain has run out.
            handler.postDelayed(() -> onMoveReceived(x, y), Grid.ExplosionTime);
            return;
        }
        if (c_player.getcurrentplayer() == localPlayer) return;
        clearMark();
        playMove(new CRVECTOR(x, y, 0));
    }

    @Override
    public void onNewGameReceived()
    {
        if (!multiplayer) return;
        if (winnerDialog != null) winnerDialog.dismiss();
        newGame();
    }

    @Override
    public void onDisconnected()
    {
        if (!multiplayer) return;
        multiplayer = false;
        stopSession();
        Toast.makeText(this, online ? R.string.online_disconnected : R.string.nearby_disconnected, Toast.LENGTH_LONG).show();
        finish();
    }

    @Override
    public void onError(String message)
    {
        if (message != null && !message.isEmpty())
        {
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onConnected()
    {
    }

    @Override
    public void onSettingsReceived(JSONObject settings)
    {
    }

    @Override
    public void onHosted(String code)
    {
    }

    @Override
    public void onPaired()
    {
    }

    // =========================
    // Sound and vibration
    // =========================

    private void loadSounds()
    {
        sfxNames = getResources().getStringArray(R.array.sfx);
        soundPool = new SoundPool.Builder().setMaxStreams(4).build();
        for (int i = 0; i < SFX_RAW.length; i++)
        {
            soundIds[i] = soundPool.load(this, SFX_RAW[i], 1);
        }
    }

    private void playMoveFeedback(int player)
    {
        String sound = c_player.getSound(player);
        for (int i = 0; i < sfxNames.length && i < SFX_RAW.length; i++)
        {
            if (sfxNames[i].equals(sound) && soundPool != null)
            {
                soundPool.play(soundIds[i], 1.0f, 1.0f, 0, 0, "Fast Pop".equals(sound) ? 2.0f : 1.0f);
                break;
            }
        }
        if (c_player.getVibrate(player))
        {
            Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            if (vibrator != null) vibrator.vibrate(40);
        }
    }

    // =========================
    // Menu
    // =========================

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.menu, menu);
        return true;
    }

    /** Undo and redo wait for the chain, end with the game, and stay off in a two-device game. */
    private boolean historyOpen()
    {
        return !chainRunning && !gameOver && !multiplayer;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        menu.findItem(R.id.undo).setEnabled(historyOpen() && game_engine.CanUndo());
        menu.findItem(R.id.redo).setEnabled(historyOpen() && game_engine.CanRedo());
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        if (id == R.id.new_game)
        {
            if (gameOver)
            {
                leaveFinishedGame(false);
            }
            else
            {
                startNewGameWithPeer();
            }
            return true;
        }
        if (id == R.id.undo)
        {
            if (historyOpen() && game_engine.CanUndo())
            {
                clearMark();
                game_engine.Undo(grid, c_player);
                onTurnChanged();
            }
            return true;
        }
        if (id == R.id.redo)
        {
            if (historyOpen() && game_engine.CanRedo())
            {
                clearMark();
                game_engine.Redo(grid, c_player);
                onTurnChanged();
            }
            return true;
        }
        if (id == R.id.settings)
        {
            startActivity(new Intent(this, PrefFrags.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    // =========================
    // Lifecycle and kept state
    // =========================

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        game_engine.SaveState(outState, grid, c_player);
    }

    @Override
    public Object onRetainNonConfigurationInstance()
    {
        StateSaver saver = new StateSaver();
        saver.grid = grid;
        saver.c_player = c_player;
        saver.game_engine = game_engine;
        saver.renderqueue = CRRenderer.RenderQueue;
        return saver;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        glView.onResume();
        // A two-device game hears the session's events while it shows.
        if (multiplayer) listenToSession(true);
    }

    @Override
    protected void onPause()
    {
        if (multiplayer) listenToSession(false);
        glView.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy()
    {
        handler.removeCallbacksAndMessages(null);
        if (winnerDialog != null) winnerDialog.dismiss();
        if (soundPool != null) soundPool.release();
        if (isFinishing()) leaveSession();
        super.onDestroy();
    }
}
