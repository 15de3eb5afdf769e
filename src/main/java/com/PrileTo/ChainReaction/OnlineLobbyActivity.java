/*
 * Lobby screen that pairs two players through OnlineSession by hosting, quick matchmaking or
 * joining with a six-digit code, then hands off to the ChainReaction game activity. It registers
 * itself as OnlineSession's listener in onCreate. Once paired, the host sends its settings as a
 * "settings" JSON message and launches at once. The guest waits for that message, writes the
 * values into its default SharedPreferences, and then launches. The connected and gameLaunched
 * flags decide in onDestroy whether to clear the listener, stop the session, or leave it for the
 * game.
 */
package com.PrileTo.ChainReaction;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONObject;

/**
 * Lobby UI for online multiplayer pairing.
 */
public class OnlineLobbyActivity extends Activity implements OnlineSession.Listener {

	private TextView textStatus;
	private TextView textCode;
	private EditText editCode;

	private Button btnHost;
	private Button btnQuickMatch;
	private Button btnJoin;
	private Button btnStop;

	/**
	 * True from onPaired until a disconnect or stop. It disables the pairing controls and decides
	 * whether a guest launches after receiving settings.
	 */
	private boolean connected;
	/**
	 * Set only in launchGame; it tells onDestroy that the session now belongs to the game screen.
	 */
	private boolean gameLaunched;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.online_lobby);

		textStatus = findViewById(R.id.textStatus);
		textCode = findViewById(R.id.textCode);
		editCode = findViewById(R.id.editCode);

		btnHost = findViewById(R.id.btnHost);
		btnQuickMatch = findViewById(R.id.btnQuickMatch);
		btnJoin = findViewById(R.id.btnJoin);
		btnStop = findViewById(R.id.btnStop);

		OnlineSession.get().init(this);
		OnlineSession.get().setListener(this);

		btnHost.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startHosting();
			}
		});

		if (btnQuickMatch != null) {
			btnQuickMatch.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startQuickMatch();
				}
			});
		}

		btnJoin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startJoining();
			}
		});

		btnStop.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				stopAndExit();
			}
		});

		setStatus(getString(R.string.online_status_idle));
		updateUiState();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// When connected but not finishing, as on a configuration change, both the session and the
		// listener are left as they are.
		if (!connected) {
			// If we didn't launch the game, clear the listener.
			OnlineSession.get().setListener(null);
		} else if (isFinishing() && !gameLaunched) {
			// Left while waiting for the game: nothing else uses this session.
			OnlineSession.get().stop();
		}
	}

	private void updateUiState() {
		btnHost.setEnabled(!connected);
		if (btnQuickMatch != null)
			btnQuickMatch.setEnabled(!connected);
		btnJoin.setEnabled(!connected);
		if (editCode != null)
			editCode.setEnabled(!connected);
		// Stop stays enabled in every state so the player can always leave.
		btnStop.setEnabled(true);
	}

	private void setStatus(String s) {
		if (textStatus != null)
			textStatus.setText(s);
	}

	/**
	 * Keeps only digits, stopping after the sixth. For example, "12-34 567" becomes "123456" and
	 * null becomes "".
	 */
	private static String normalizeCode(String s) {
		if (s == null)
			return "";
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c >= '0' && c <= '9')
				sb.append(c);
			if (sb.length() >= 6)
				break;
		}
		return sb.toString();
	}

	private void startHosting() {
		connected = false;
		if (textCode != null)
			textCode.setText("\u2014");
		setStatus(getString(R.string.online_status_hosting));
		updateUiState();
		OnlineSession.get().startHosting(this);
	}

	private void startQuickMatch() {
		connected = false;
		if (textCode != null)
			textCode.setText("\u2014");
		setStatus(getString(R.string.online_status_matchmaking));
		updateUiState();
		OnlineSession.get().startMatchmaking(this);
	}

	private void startJoining() {
		connected = false;
		String code = (editCode != null) ? normalizeCode(editCode.getText().toString()) : "";
		// Input with fewer than six digits only shows a toast, and the status and buttons stay
		// unchanged.
		if (TextUtils.isEmpty(code) || code.length() != 6) {
			Toast.makeText(this, R.string.online_invalid_code, Toast.LENGTH_SHORT).show();
			return;
		}
		setStatus(getString(R.string.online_status_connecting));
		updateUiState();
		OnlineSession.get().startJoining(this, code);
	}

	private void stopAndExit() {
		connected = false;
		// Failures from stop are ignored so the activity still finishes.
		try {
			OnlineSession.get().stop();
		} catch (Throwable t) {
			// ignore
		}
		setStatus(getString(R.string.online_status_idle));
		updateUiState();
		finish();
	}

	private void sendHostSettings() {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		JSONObject json = new JSONObject();
		try {
			json.put("type", "settings");
			json.put("protocol", OnlineSession.PROTOCOL_VERSION);

			// Defaults to 6 when the preference is missing or not an integer; for example, "abc"
			// keeps 6.
			int gridWidth = 6;
			try {
				String gw = settings.getString("GridWidth", null);
				if (gw != null)
					gridWidth = Integer.parseInt(gw);
			} catch (NumberFormatException ignored) {
			}
			json.put("gridWidth", gridWidth);

			json.put("theme", settings.getString("Theme", "classic"));
			json.put("palette", settings.getString("ColorPalette", "custom"));

			// If custom, send the player colours so the guest matches.
			if ("custom".equals(settings.getString("ColorPalette", "custom"))) {
				// Colours are sent as the stored strings; player 1's defaults are "1.0", "0.0",
				// "0.0".
				json.put("p1r", settings.getString("Player1Colour_R", "1.0"));
				json.put("p1g", settings.getString("Player1Colour_G", "0.0"));
				json.put("p1b", settings.getString("Player1Colour_B", "0.0"));
				json.put("p2r", settings.getString("Player2Colour_R", "0.0"));
				json.put("p2g", settings.getString("Player2Colour_G", "1.0"));
				json.put("p2b", settings.getString("Player2Colour_B", "0.0"));
			}
		} catch (Exception ignored) {
		}
		// Sent even if a put failed partway, carrying whatever fields were added before the
		// failure.
		OnlineSession.get().sendJson(json);
	}

	private void applyGuestSettings(JSONObject json) {
		if (json == null)
			return;

		// A missing protocol reads as 0 and fails the check. stopAndExit resets connected, and
		// onSettingsReceived relies on that to skip launching.
		int protocol = json.optInt("protocol", 0);
		if (protocol != OnlineSession.PROTOCOL_VERSION) {
			Toast.makeText(this, "Incompatible game version.", Toast.LENGTH_LONG).show();
			stopAndExit();
			return;
		}

		int gridWidth = json.optInt("gridWidth", 6);
		// A missing or non-positive width falls back to 6.
		if (gridWidth <= 0)
			gridWidth = 6;

		String theme = json.optString("theme", "classic");
		String palette = json.optString("palette", "custom");

		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor ed = settings.edit();

		// Force 2 players, no CPU.
		ed.putString("Players", "2");
		ed.putBoolean("PlayVsCPU", false);

		// Apply grid size.
		ed.putString("GridWidth", String.valueOf(gridWidth));
		// HDGrid turns on at 10 columns and above, so 10 gives true and 9 gives false.
		ed.putBoolean("HDGrid", (gridWidth >= 10));

		// Apply cosmetics.
		if (!TextUtils.isEmpty(theme))
			ed.putString("Theme", theme);
		if (!TextUtils.isEmpty(palette))
			ed.putString("ColorPalette", palette);

		if ("custom".equals(palette)) {
			String p1r = json.optString("p1r", null);
			String p1g = json.optString("p1g", null);
			String p1b = json.optString("p1b", null);
			String p2r = json.optString("p2r", null);
			String p2g = json.optString("p2g", null);
			String p2b = json.optString("p2b", null);
			// Each colour is written only when present, so a missing key keeps the guest's own
			// value.
			if (p1r != null) ed.putString("Player1Colour_R", p1r);
			if (p1g != null) ed.putString("Player1Colour_G", p1g);
			if (p1b != null) ed.putString("Player1Colour_B", p1b);
			if (p2r != null) ed.putString("Player2Colour_R", p2r);
			if (p2g != null) ed.putString("Player2Colour_G", p2g);
			if (p2b != null) ed.putString("Player2Colour_B", p2b);
		}

		// apply updates the in-memory preferences at once, so the game launched right after reads
		// the new values.
		ed.apply();
	}

	private void launchGame() {
		gameLaunched = true;
		// Set before finish so onDestroy leaves the session running for the game, and the lobby
		// stops receiving session events.
		OnlineSession.get().setListener(null);

		boolean isHost = OnlineSession.get().isHost();
		Intent i = new Intent(this, ChainReaction.class);
		i.putExtra("cr.multiplayer.enabled", true);
		i.putExtra("cr.multiplayer.is_host", isHost);
		// Uses the same numbering as elsewhere: the host plays 1 and the guest plays 2.
		i.putExtra("cr.multiplayer.local_player", isHost ? 1 : 2);
		i.putExtra("cr.multiplayer.online", true);
		startActivity(i);
		finish();
	}

	// --- OnlineSession.Listener ---

	@Override
	public void onHosted(String code) {
		// An empty code leaves the placeholder in place.
		if (textCode != null && !TextUtils.isEmpty(code))
			textCode.setText(code);
	}

	@Override
	public void onPaired() {
		connected = true;
		// Settings must be sent before launchGame, which clears the listener and finishes this
		// activity.
		if (OnlineSession.get().isHost()) {
			// Host sends settings and then starts the game.
			sendHostSettings();
			launchGame();
		} else {
			// Guest waits for settings message.
			setStatus(getString(R.string.online_status_connected_waiting));
			updateUiState();
		}
	}

	@Override
	public void onSettingsReceived(JSONObject settings) {
		// Only guest cares.
		if (OnlineSession.get().isHost())
			return;
		applyGuestSettings(settings);
		// An incompatible version disconnects, and then no game starts.
		if (connected)
			launchGame();
	}

	@Override
	public void onDisconnected() {
		// Clearing this flag before stop means a later onDestroy only clears the listener.
		connected = false;
		try {
			OnlineSession.get().stop();
		} catch (Throwable ignored) {
		}
		// stop() dropped the listener; the lobby stays open for the next Host, Quick match or Join.
		OnlineSession.get().setListener(this);
		Toast.makeText(this, R.string.online_disconnected, Toast.LENGTH_SHORT).show();
		setStatus(getString(R.string.online_status_idle));
		updateUiState();
	}

	@Override
	public void onError(String message) {
		// An error leaves connected untouched and only resets the status text and buttons.
		if (!TextUtils.isEmpty(message))
			Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
		setStatus(getString(R.string.online_status_idle));
		updateUiState();
	}

	@Override
	public void onMoveReceived(int x, int y) {
		// Ignore during lobby.
	}

	@Override
	public void onNewGameReceived() {
		// Ignore during lobby.
	}
}
