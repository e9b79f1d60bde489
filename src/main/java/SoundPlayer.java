/*
 * Plays one sound at a time from a list of resource names through a single MIDP Player, as a
 * SoundManager. load must run first to set names and the optional per-sound limits, priorities and
 * loop counts. play reuses, restarts or replaces the player, and records in playingFlags which
 * sound loops endlessly so resumeAll and unmute can start it again. A loop count of 0 means
 * endless play, done by the PlayerListener callback restarting the player at end of media.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public class SoundPlayer implements SoundManager, PlayerListener {
  public boolean enabled = true;
  public boolean muted = false;
  public int currentIndex;
  public boolean countTaken;
  private boolean pendingStop;
  private String[] soundNames;
  public int[] playLimits;
  public int[] priorities;
  private boolean[] playingFlags;
  public int[] loopCounts;
  public Player player;


  /**
   * Null priorities become all 0, null loops all 1, and playLimits may stay null. The length check
   * tests the arguments as passed and throws IllegalArgumentException when a given array differs
   * in length from names.
   */
  public void load(String[] names, int[] limits, int[] soundPriorities, int[] loops) throws IllegalArgumentException {
    countTaken = false;
    soundNames = names;
    playLimits = limits;
    priorities = soundPriorities;
    if (priorities == null) {
      priorities = new int[soundNames.length];
    }
    loopCounts = loops;
    if (loopCounts == null) {
      loopCounts = new int[soundNames.length];
      for (int i = loopCounts.length - 1; i >= 0; --i) {
        loopCounts[i] = 1;
      }
    }
    if (playLimits != null && soundNames.length != playLimits.length || soundPriorities != null && soundNames.length != soundPriorities.length || loops != null && soundNames.length != loops.length) {
      throw new IllegalArgumentException("loadSoundsByName: lengths of arrays do not match");
    }
    playingFlags = new boolean[soundNames.length];
  }

  /**
   * Reports the sound count once after each load and 0 on every later call.
   */
  public int getSoundCount() {
    if (!countTaken) {
      countTaken = true;
      return soundNames.length;
    } else {
      return 0;
    }
  }

  public Player createPlayer(int index) {
    Player created = null;
    String name = soundNames[index];
    String extension;
    // The MIME type comes from the lowercased text after the last dot, so a name without a dot
    // makes substring throw.
    String mimeType = (extension = name.substring(name.lastIndexOf('.')).toLowerCase()).equals(".mid") ? "audio/midi" : (extension.equals(".mp3") ? "audio/mpeg" : (extension.equals(".amr") ? "audio/amr" : (!extension.equals(".wav") ? null : "audio/x-wav")));
    if (mimeType == null) {
      throw new IllegalArgumentException("Unsupported sound type: " + extension);
    } else {
      try {
        // Any failure in creating the player is swallowed and null is returned.
        created = Manager.createPlayer(this.getClass().getResourceAsStream(name), mimeType);
      } catch (Exception e) {}
      return created;
    }
  }

  public void play(int index, boolean restart) {
    if (enabled) {
      // Indices 1 and 2 are never played.
      if (index != 1 && index != 2) {
        int state = player == null ? 0 : player.getState();
        // a running sound is only interrupted by one of equal or higher priority
        if (!muted && soundNames[index] != null && (playLimits == null || playLimits[index] != -2 && playLimits[index] < 1) && (state != Player.STARTED || priorities[index] >= priorities[currentIndex])) {
          // The same sound keeps its player; restart deallocates it first so start plays it again
          // from a released state.
          if (player != null && currentIndex == index) {
            if (restart) {
              try {
                player.deallocate();
              } catch (Exception e) {}
            }
          } else {
            if (player != null) {
              try {
                // Closing the old player before creating the next keeps only one player allocated.
                player.close();
                player = null;
                System.gc();
              } catch (Exception e) {}
            }
            try {
              player = createPlayer(index);
              currentIndex = index;
            } catch (Exception e) {}
          }
          try {
            if (enabled) {
              if (loopCounts[index] == 0) {
                // Removing the listener before adding it keeps one registration across repeated
                // plays.
                player.removePlayerListener(this);
                player.addPlayerListener(this);
              } else {
                player.setLoopCount(loopCounts[index]);
              }
              player.start();
            }
            // Only the current sound can be flagged, and only when it loops endlessly; every other
            // flag is cleared.
            for (int i = playingFlags.length - 1; i >= 0; --i) {
              playingFlags[i] = i == index && loopCounts[index] == 0;
            }
          } catch (Exception e) {}
          pendingStop = false;
        }
      }
    }
  }

  /**
   * Re-enables playback and replays flagged sounds without restarting a reused player.
   */
  public void resumeAll() {
    enabled = true;
    if (playingFlags != null) {
      for (int i = playingFlags.length - 1; i >= 0; --i) {
        if (playingFlags[i]) {
          play(i, false);
        }
      }
    }
  }

  /**
   * Keeps playingFlags, so resumeAll can start the looping sound again.
   */
  public void pause() {
    stopPlayer();
    enabled = false;
  }

  public void mute() {
    stopPlayer();
    muted = true;
  }

  public void unmute() {
    muted = false;
    if (playingFlags != null) {
      for (int i = playingFlags.length - 1; i >= 0; --i) {
        // A flagged sound gets a fresh player and is played again from the start.
        if (playingFlags[i] && !pendingStop && player != null) {
          player.removePlayerListener(this);
          player.close();
          player = null;
          play(currentIndex, true);
        }
      }
    }
  }

  private void stopPlayer() {
    if (player != null) {
      try {
        player.stop();
      } catch (Exception e) {}
    }
  }

  /**
   * Clearing the flags stops resumeAll and unmute from restarting anything.
   */
  public void stopAll() {
    stopPlayer();
    if (playingFlags != null) {
      for (int i = playingFlags.length - 1; i >= 0; --i) {
        playingFlags[i] = false;
      }
    }
  }

  public void reset() {
    stopAll();
    muted = false;
  }

  public boolean isPlaying(int index) {
    // True only for the sound that owns the current player while it is started.
    return index == currentIndex && player != null && player.getState() == Player.STARTED;
  }

  public void playerUpdate(Player source, String event, Object eventData) {
    try {
      // endlessly looped sounds are restarted when they reach the end
      if (event == PlayerListener.END_OF_MEDIA && source == player && loopCounts[currentIndex] == 0) {
        player.start();
      }
    } catch (Exception e) {}
  }
}
