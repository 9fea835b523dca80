/*
 * Wraps MIDP media Players around sound data for the SoundPlayer base class. decode builds a
 * Player from a byte array, load realizes it, and onPlay and onStop start and release it.
 * currentId tracks the playing handle and is -1 when none; setVolume and canPlayNow act only on
 * that handle.
 */
package unnamed;

import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class AudioPlayer extends SoundPlayer {

    public final void setVolume(int i) {
        Player stale = null;

        // The base call runs first so this.volume holds the new level before it is pushed to the
        // playing Player.
        super.setVolume(i);
        if (this.currentId == -1) {
           return;
        } else {
           Player p;
           if ((p = (Player)this.getHandle(this.currentId)) == null) {
              return;
           } else {
              ((VolumeControl)p.getControl("VolumeControl")).setLevel(this.volume);
           }
        }
     }

    /**
     * Returns null for any first byte other than 35, 77 or 82, and returns a null Player if
     * creation throws; for example, a leading 82 yields a Player with audio/x-wav when the
     * constructor set paused.
     */
    protected final Object decode(byte[] data) {
        byte type = data[0];
        AudioPlayer self = this;
        String contentType = null;
        switch (type) {
            case 35:
                contentType = "audio/amr";
                break;
            case 77:
                contentType = "audio/midi";
                break;
            case 82:
                if (self.paused) {
                    contentType = "audio/x-wav";
                } else {
                    contentType = "audio/wav";
                }
                break;
        }
        String mime = contentType;
        if (contentType == null) {
            return null;
        }
        Player p = null;
        try {
            ByteArrayInputStream is;
            p = Manager.createPlayer(is = new ByteArrayInputStream(data), mime);
            is.close();
        } catch (Exception ex) {
        }
        return p;
    }

    public final void load(int id) {
        super.load(id);
        // Realizing runs after the base load so the handle exists; a failure is swallowed and
        // leaves the Player unrealized.
        try {
            ((Player) this.getHandle(id)).realize();
        } catch (Exception ex) {
        }
    }

    protected final void onPlay(int id) {
        Player p;
        if ((p = (Player) this.getHandle(id)) == null) {
            return;
        }
        try {
            // Rewinding to time 0 makes a replayed handle start from the beginning; errors here
            // are ignored so start is still tried.
            p.setLoopCount(this.loopCount);
            p.setMediaTime(0L);
        } catch (Exception ex) {
        }
        try {
            p.start();
            ((VolumeControl) p.getControl("VolumeControl")).setLevel(this.getVolumePercent());
            // currentId changes only after start succeeds.
            this.currentId = id;
        } catch (Exception ex) {
        }
    }

    protected final void onStop(int id) {
        Player p;
        if (this.currentId == -1) {
            return;
        }
        if ((p = (Player) this.getHandle(id)) == null) {
            return;
        }
        try {
            // 400 is Player.STARTED and 300 is Player.PREFETCHED: a running player is stopped,
            // which leaves it prefetched, and is then deallocated.
            if (p.getState() == 400) {
                p.stop();
            }
            if (p.getState() == 300) {
                p.deallocate();
            }
        } catch (Exception ex) {
            // On failure currentId stays set, so a later onStop tries again.
            return;
        }
        this.currentId = -1;
    }

    public final void onFinished(int id) {
        // The id is passed to vibrate as a duration in milliseconds.
        Display.getDisplay(AppInitializer.midlet).vibrate(id);
    }

    protected final boolean canPlayNow() {
        Player p;
        if (this.currentId == -1) {
            return false;
        }
        if ((p = (Player) this.getHandle(this.currentId)).getState() == 400) {
            return true;
        }
        return false;
    }

    AudioPlayer() {
        // Passing null lists types for all protocols; finding audio/x-wav sets paused, which
        // decode reads to choose that MIME type for wav data.
        String[] types = Manager.getSupportedContentTypes(null);
        for (int i = 0; i < types.length; i++) {
            if (!types[i].equals("audio/x-wav"))
                continue;
            this.paused = true;
            return;
        }
    }
}
