/**
 * Plays the game's sounds.
 */
public interface SoundManager {
    public void load(String[] names, int[] limits, int[] soundPriorities, int[] loops);
    public int getSoundCount();
    public void play(int index, boolean restart);
    public void pause();
    public void resumeAll();
    public void mute();
    public void unmute();
    public void stopAll();
    public boolean isPlaying(int index);
}
