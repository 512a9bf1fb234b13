/*
 * Plays one looping resource at a time through the MIDP media API, chosen by index from a fixed
 * path table, at one of five volume steps. Starting, muting and closing each append a short tag to
 * the screen manager's keyLog. Failures set AppContext.soundError instead of propagating.
 * playTrack overwrites the player reference, so stop() is what releases the current player before
 * another track starts. The listener half only notes when the audio device is lost during playback
 * and later comes back.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class MusicPlayer implements PlayerListener {
    /**
     * Indexed by the volume step 0..4, from loudest to silent. Any other index throws
     * ArrayIndexOutOfBoundsException.
     */
    public static final byte[] volumeLevels = {100, 75, 50, 25, 0};
    private Player player;
    private byte volume;
    /**
     * Set when the device goes away while a player exists and is not closed. Cleared when the
     * device returns.
     */
    private boolean deviceLost = false;
    public int currentTrack;
    /**
     * Indexes 0..15 are AMR effects and 16..22 are MIDI music. The file extension picks the MIME
     * type in playTrack.
     */
    private static final String[] trackPaths = {"/data/sound/fx/flesh03.amr", "/data/sound/fx/flesh04.amr", "/data/sound/fx/flesh05.amr", "/data/sound/fx/flesh07.amr", "/data/sound/fx/pling06.amr", "/data/sound/fx/pling04.amr", "/data/sound/fx/pling05.amr", "/data/sound/fx/pling09.amr", "/data/sound/fx/pling10.amr", "/data/sound/fx/swosh01.amr", "/data/sound/fx/swosh02.amr", "/data/sound/fx/swosh03.amr", "/data/sound/fx/magic06.amr", "/data/sound/fx/magic04.amr", "/data/sound/fx/magic03.amr", "/data/sound/fx/magic11.amr", "/data/sound/bam_thema.mid", "/data/sound/bam_map.mid", "/data/sound/bam_loop_neutral-b.mid", "/data/sound/bam_loop_soft.mid", "/data/sound/bam_loop_evil.mid", "/data/sound/bam_loop_mil.mid", "/data/sound/bam_loop_dramatic.mid"};

    public MusicPlayer() {
        // The initial volume step comes from the shared AppContext value.
        this.volume = AppContext.volumeIndex;
    }

    public final void playTrack(int trackIndex) {
        try {
            // A missing resource gives a null stream, and createPlayer then fails into the catch
            // below.
            InputStream inputStream = getClass().getResourceAsStream(trackPaths[trackIndex]);
            // Set before the player is created, so it keeps the requested index even when playback
            // fails.
            this.currentTrack = trackIndex;
            this.player = Manager.createPlayer(inputStream, trackPaths[trackIndex].endsWith(".amr") ? "audio/amr" : "audio/midi");
            this.player.addPlayerListener(this);
            // A loop count of -1 repeats without end, for the short effects as well as the music.
            this.player.setLoopCount(-1);
            this.player.start();
            GameStateManager gameStateManager = AppContext.screens;
            gameStateManager.keyLog = new StringBuffer().append(gameStateManager.keyLog).append("pM1 ").toString();
            // If the player offers no VolumeControl, the null here fails into the outer catch
            // after start(). That catch closes the just-started player and marks soundError.
            VolumeControl volumeControl = (VolumeControl) this.player.getControl("VolumeControl");
            volumeControl.setLevel(volumeLevels[this.volume]);
            // A failing setMute is ignored on its own, so it does not mark sound as broken.
            try {
                volumeControl.setMute(false);
            } catch (Exception e) {
            }
            AppContext.soundError = false;
        } catch (Exception e2) {
            AppContext.soundError = true;
            GameStateManager gameStateManager2 = AppContext.screens;
            gameStateManager2.keyLog = new StringBuffer().append(gameStateManager2.keyLog).append("(e1) ").toString();
            // If createPlayer itself threw, this.player still refers to the previous player, and
            // that one is what gets closed here.
            if (this.player != null) {
                this.player.deallocate();
                this.player.close();
            }
            this.player = null;
            e2.printStackTrace();
        }
    }

    public final boolean isPlaying() {
        try {
            if (this.player == null) {
                return false;
            }
            // State 0 is Player.CLOSED, so unrealized, realized, prefetched and started players
            // all count as playing.
            return this.player.getState() != 0;
        } catch (Exception e) {
            return false;
        }
    }

    public final void stop() {
        try {
            // Muting is tried on its own, so a missing VolumeControl still lets the player be
            // stopped and closed below.
            try {
                if (this.player != null) {
                    GameStateManager gameStateManager = AppContext.screens;
                    gameStateManager.keyLog = new StringBuffer().append(gameStateManager.keyLog).append("m ").toString();
                    ((VolumeControl) this.player.getControl("VolumeControl")).setMute(true);
                }
            } catch (Exception e) {
            }
            // The reference is not cleared afterwards. isPlaying() then reports false through the
            // closed state.
            if (this.player != null) {
                GameStateManager gameStateManager2 = AppContext.screens;
                gameStateManager2.keyLog = new StringBuffer().append(gameStateManager2.keyLog).append("c1 ").toString();
                this.player.stop();
                this.player.deallocate();
                this.player.close();
                GameStateManager gameStateManager3 = AppContext.screens;
                gameStateManager3.keyLog = new StringBuffer().append(gameStateManager3.keyLog).append("c2 ").toString();
            }
        } catch (Exception e2) {
        }
    }

    public final void setVolume(byte volumeLevel) {
        // The step is stored even when nothing plays and takes effect at the next playTrack. An
        // out-of-range step throws here only while a player is live, and otherwise fails inside
        // the next playTrack.
        this.volume = volumeLevel;
        if (isPlaying()) {
            ((VolumeControl) this.player.getControl("VolumeControl")).setLevel(volumeLevels[volumeLevel]);
        }
    }

    public final void playerUpdate(Player player, String eventType, Object eventData) {
        // compareTo == 0 tests string equality. Losing the device counts only while an unclosed
        // player exists.
        if (eventType.compareTo("deviceUnavailable") == 0 && this.player != null && this.player.getState() != 0) {
            this.deviceLost = true;
        }
        // Playback is not restarted when the device returns. The event only flags soundError and
        // logs a tag.
        if (eventType.compareTo("deviceAvailable") == 0 && this.deviceLost) {
            GameStateManager gameStateManager = AppContext.screens;
            gameStateManager.keyLog = new StringBuffer().append(gameStateManager.keyLog).append("(e2) ").toString();
            this.deviceLost = false;
            AppContext.soundError = true;
        }
    }
}
