/*
 * Runs the game as a MIDlet driven by one background thread. The first startApp initializes the
 * app, shows a full-screen GameCanvas and starts run, which loops: prepare a frame, call
 * GameMain.update with a clock that leaves out paused time, repaint synchronously, then sleep out
 * a fixed frame interval. Later startApp calls resume instead. Clearing the static running flag
 * ends the loop, after which the thread flushes the save and, unless destroyApp is already
 * waiting, finishes the shutdown itself.
 */
package com.ea.sdk;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.AppInitializer;
import unnamed.SoundPlayer;
import unnamed.GameCanvas;
import unnamed.GameMain;

public class SDKMIDlet extends MIDlet implements Runnable {

    public static SDKMIDlet instance;

    /**
     * Target frame length; 71 ms is about 14 frames per second.
     */
    private static long frameIntervalMs = 71;
    private static volatile boolean running = false;
    private volatile boolean finished = false;
    private boolean destroyRequested = false;
    private GameCanvas gameCanvas = null;
    public boolean paused;

    public SDKMIDlet() {
        System.currentTimeMillis();
        this.paused = false;
        this.pauseStartTime = 0;
        this.pausedDuration = 0;
        this.started = false;
        instance = this;
    }

    protected void destroyApp(boolean unconditional) {
        if(this.gameCanvas != null && running) {
            running = false;
            this.destroyRequested = true;

            // Spins until the game thread has run GameMain.flushSave and set finished, so
            // notifyDestroyed comes after the save.
            while(!this.finished) {
                Thread.yield();
            }
        }

        this.notifyDestroyed();
    }

    protected void pauseApp() {
        if(this.gameCanvas != null) {
            this.pause();
        }

    }

    protected void startApp() {
        if(this.gameCanvas == null) {
            AppInitializer.init(this);
            this.gameCanvas = new GameCanvas();
            Display.getDisplay(this).setCurrent(this.gameCanvas);
            this.gameCanvas.setFullScreenMode(true);
            (new Thread(this)).start();
        } else {
            this.resume();
        }

    }

    private long pauseStartTime;
    public long pausedDuration;
    private boolean started;

    public final void resume() {
        if(this.paused) {
            // Adds up every paused interval; e.g. paused at 5000 ms and resumed at 8000 ms adds
            // 3000, which run subtracts from the clock passed to GameMain.update.
            this.pausedDuration += System.currentTimeMillis() - this.pauseStartTime;
            GameCanvas.clearKeys(0);
            GameMain.onResume();
            this.paused = false;
        }

    }

    public final void pause() {
        // Keeps repeated pauseApp calls from overwriting pauseStartTime.
        if(!this.paused) {
            this.pauseStartTime = System.currentTimeMillis();
            if(this.gameCanvas.game != null) {
                GameMain.onPause();
            }

            this.paused = true;
            SoundPlayer.getInstance().stop();
        }

    }

    public void run() {
        SDKMIDlet midlet = this;

        if(!midlet.started) {
            midlet.started = true;
            midlet.gameCanvas.initCanvas();
            running = true;
            midlet.finished = false;
            midlet.destroyRequested = false;
        }

        while(running) {
            // While paused, idle and recheck the running flag
            if(midlet.paused) {
                try {
                    Thread.sleep(500L);
                } catch (Exception ignored) {
                    ;
                }
                continue;
            }

            long frameStart;
            // E.g. frameStart 1000 gives frameEnd 1071; if updating and painting end at 1030 the
            // thread sleeps 41 ms, and if they run past 1071 it still sleeps 1 ms.
            long frameEnd = (frameStart = System.currentTimeMillis()) + frameIntervalMs;
            midlet.gameCanvas.prepareFrame();

            try {
                GameMain.update(frameStart - midlet.pausedDuration);
            } catch (Exception ignored) {
                ;
            }

            midlet.gameCanvas.repaint();
            midlet.gameCanvas.serviceRepaints();
            long remaining = frameEnd - System.currentTimeMillis();

            try {
                Thread.sleep(remaining < 1L ? 1L : remaining);
            } catch (InterruptedException ignored) {
                ;
            }
        }

        GameMain.flushSave();
        midlet.finished = true;
        // When the loop ended through stopRunning rather than destroyApp, the thread completes the
        // shutdown; running is already false, so destroyApp skips its wait.
        if(!midlet.destroyRequested) {
            midlet.destroyApp(false);
        }
    }

    public static void stopRunning() {
        running = false;
    }

    public static String readProperty(String key) {
        return instance.getAppProperty(key);
    }
}
