/*
 * Plays a sound clip either on the caller's thread or on a daemon thread, in which case the caller
 * returns at once; null or blank names are ignored. The name is tried first as a file on disk,
 * then as a class path resource. Playback waits for the clip's STOP event, bounded by a timeout,
 * and then closes the clip. Failures are logged rather than thrown.
 */
package obvatia.util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.LineEvent;

import org.apache.log4j.Logger;

/**
 * Plays the sound files (WAV, AU, AIFF) of the scan events: a file path, or a class path
 * resource when no such file exists.
 */
public final class SoundPlayer {

    private static final Logger log = Logger.getLogger(SoundPlayer.class);

    private SoundPlayer() {
    }

    /**
     * @param sound        file path or class path resource of the sound
     * @param asynchronous true returns at once, false waits until the sound has ended
     */
    public static void playSound(final String sound, boolean asynchronous) {
        if (sound == null || sound.trim().length() == 0) {
            return;
        }
        if (asynchronous) {
            Thread player = new Thread(new Runnable() {
                public void run() {
                    play(sound.trim());
                }
            }, "SoundPlayer");
            // Daemon, so a sound still playing does not keep the JVM alive.
            player.setDaemon(true);
            player.start();
        } else {
            play(sound.trim());
        }
    }

    private static void play(String sound) {
        try (AudioInputStream audio = open(sound)) {
            if (audio == null) {
                log.warn("Sound not found: " + sound);
                return;
            }
            final Clip clip = AudioSystem.getClip();
            final Object done = new Object();
            clip.addLineListener(event -> {
                if (event.getType() == LineEvent.Type.STOP) {
                    synchronized (done) {
                        done.notifyAll();
                    }
                }
            });
            clip.open(audio);
            // Starting inside the monitor means the listener's notifyAll cannot run until wait
            // releases it, so a very short clip cannot end unnoticed.
            synchronized (done) {
                clip.start();
                // Waits for the clip length plus 500 ms, at least 1 s: a 2,000,000 µs clip waits
                // up to 2500 ms; a 200,000 µs clip gives 700, raised to 1000 ms.
                done.wait(Math.max(1000L, clip.getMicrosecondLength() / 1000L + 500L));
            }
            clip.close();
        } catch (InterruptedException ie) {
            // Restores the interrupt flag so the calling thread still sees the interruption.
            Thread.currentThread().interrupt();
        } catch (Exception ex) {
            log.warn("Cannot play sound " + sound, ex);
        }
    }

    private static AudioInputStream open(String sound) throws Exception {
        File file = new File(sound);
        if (file.isFile()) {
            return AudioSystem.getAudioInputStream(file);
        }
        // A leading slash is added so a relative name such as "a/b.wav" resolves from the class
        // path root as "/a/b.wav".
        URL url = SoundPlayer.class.getResource(sound.startsWith("/") ? sound : "/" + sound);
        if (url == null) {
            return null;
        }
        InputStream in = new BufferedInputStream(url.openStream());
        return AudioSystem.getAudioInputStream(in);
    }
}
