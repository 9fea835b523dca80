/*
 * Provides a single shared player whose instance is an AudioPlayer subclass. It caches up to seven
 * decoded sounds keyed by id in insertion order and drops the oldest when full. play calls
 * canPlayNow, onStop, load and onPlay in that order; the base versions of decode and these hooks
 * do nothing, and volume is kept scaled to maxVolume.
 */
package unnamed;

import java.util.Vector;

public class SoundPlayer {
    private static int maxVolume = 100;

    private static final SoundPlayer instance = new AudioPlayer();

    /**
     * Absolute volume, set from a percentage of maxVolume by setVolume.
     */
    protected int volume = maxVolume;

    protected boolean paused = false;

    protected int currentId = -1;

    protected int loopCount = 1;

    private boolean enabled = true;

    /**
     * Each entry is an Object[] holding an Integer id and the decoded sound.
     */
    private Vector loadedSounds = new Vector();

    public static final SoundPlayer getInstance() {
        return instance;
    }

    public final void setLoopCount2(int value) {
        this.loopCount = value;
    }

    protected SoundPlayer() {
    }

    public void setVolume(int percent) {
        // Converts a percentage, e.g. 50 with maxVolume 100 gives 50; getVolumePercent inverts it.
        this.volume = (maxVolume * percent) / 100;
    }

    public final int getVolumePercent() {
        return (this.volume * 100) / maxVolume;
    }

    public void load(int id) {
        // Skips ids already cached or equal to currentId.
        if (indexOf(id) != -1)
            return;
        if (currentId == id)
            return;
        int i;
        Object result = null;
        byte[] buffer = GameMain.readBytes(i = id);
        Object[] entry = new Object[] { new Integer(id), decode(buffer) };
        // At seven entries the oldest is removed first, so the cache never exceeds seven.
        if (loadedSounds.size() == 7)
            loadedSounds.removeElementAt(0);
        loadedSounds.addElement(entry);
    }

    public final void play(int id) {
        SoundPlayer sp = this;
        int tmp;

        // When disabled, play does nothing at all.
        if (enabled) {
            sp.canPlayNow();
            sp.onStop(sp.currentId);
            sp.load(tmp = id);
            sp.onPlay(tmp);
        }
    }

    public final void stop() {
        // Nothing to stop while currentId is -1.
        if (currentId == -1)
            return;
        onStop(currentId);
    }

    public void onFinished(int id) {
    }

    public final void setEnabled(boolean enable) {
        this.enabled = enable;
        // Disabling also stops the current sound.
        if (!enable)
            stop();
    }

    protected Object decode(byte[] data) {
        return null;
    }

    private int indexOf(int id) {
        int size = loadedSounds.size();
        for (int i = 0; i < size; ++i) {

            // Matches on the Integer stored at index 0 of each entry.
            if (((Integer) ((Object[]) loadedSounds.elementAt(i))[0]).intValue() == id)
                return i;
        }
        return -1;
    }

    protected boolean canPlayNow() {
        return false;
    }

    protected void onPlay(int id) {
    }

    protected final Object getHandle(int id) {
        Object handle = null;

        int index;
        // An id that is not cached returns null.
        if ((index = indexOf(id)) == -1) {
            String msg = "SDKSound Attempt to manipulate a sound which is not loaded - ID: " + id
                    + ". The request will be ignored. Please load the sound before attempting to start/stop it.";

            return null;
        }
        return ((Object[]) this.loadedSounds.elementAt(index))[1];
    }

    protected void onStop(int id) {
    }
}
