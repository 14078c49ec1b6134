import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

// Background music management class
public class MusicManager {
	// Players for the MIDI tracks
	static Player[] players = new Player[11];
	public int currentTrack; // Currently playing track number

	public MusicManager() {
	    try {
	        // Load 3 MIDI files and initialize players
	        for (int i = 0; i < 3; i++) {
	            // Get MIDI file resource
	            InputStream in = getClass().getResourceAsStream(new StringBuffer().append("/sound/").append(i + 1).append(".mid").toString());
	            // Create MIDI player
	            players[i] = Manager.createPlayer(in, "audio/midi");
	            // Set loop count to infinite
	            players[i].setLoopCount(-1);
	        }
	    } catch (IOException ex) {
	        ex.printStackTrace();
	    } catch (MediaException ex) {
	        ex.printStackTrace();
	    }
	}

	// Stop all players that are in STARTED state
	public void stopFinished() {
	    try {
	        for (int i = 0; i < 3; i++) {
	            if (players[i].getState() == 400) { // 400 = STARTED
	                players[i].stop();
	            }
	        }
	    } catch (MediaException ex) {
	        // Ignore exceptions during stop
	    }
	}

	// Play the specified track
	public void playTrack(String name, boolean flag) {
	    int track = 0;

	    // If music playback is disabled, stop all players and return
	    if (GameData.optionA == 0) {
	        try {
	            for (int i = 0; i < 3; i++) {
	                players[i].stop();
	            }
	        } catch (MediaException ex) {
	            // Ignore
	        }
	        return;
	    }

	    // Map track name to track number and stop current playback
	    if (name.equals("ending") || name.equals("intro") || name.equals("worldmap")) {
	        try {
	            for (int i = 0; i < 3; i++) {
	                players[i].stop();
	            }
	        } catch (MediaException ex) {
	            // Ignore
	        }
	        track = 3; // ending / intro / worldmap
	    } else if (name.equals("prologue") || name.equals("town_back0") || name.equals("win_select")) {
	        try {
	            for (int i = 0; i < 3; i++) {
	                players[i].stop();
	            }
	        } catch (MediaException ex) {
	            // Ignore
	        }
	        track = 1; // prologue / town_back0 / win_select
	    } else if (name.equals("war_back0") || name.equals("war_back1")) {
	        try {
	            for (int i = 0; i < 3; i++) {
	                players[i].stop();
	            }
	        } catch (MediaException ex) {
	            // Ignore
	        }
	        track = 2; // battle
	    }

	    // Play the track
	    try {
	        // Only play if track is 1, 2, or 3
	        if (track == 1 || track == 2 || track == 3) {
	            if (track != 0) {
	                currentTrack = track; // Update current track
	                // Start the player
	                players[track - 1].start();
	                // Set volume based on game settings
	                ((VolumeControl) players[track - 1].getControl("VolumeControl")).setLevel(GameData.optionA * 30);
	            }
	        }
	    } catch (Exception ex) {
	        ex.printStackTrace();
	    }

	}

	// Only checks optionB; has no further effect
	public void update() {
	    if (GameData.optionB == 0) {
	        return;
	    }
	}

	// Closes the players; a new MusicManager creates them again
	public void release() {
	    for (int i = 0; i < 3; i++) {
	        if (players[i] != null) {
	            players[i].close();
	            players[i] = null;
	        }
	    }
	}
}
