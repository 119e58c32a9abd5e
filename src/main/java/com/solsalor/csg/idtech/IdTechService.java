/*
 * Runs the magstripe reader as a bound service: it loads track sentinels from a private properties
 * file, opens the device, and turns the device's listener events into Callback calls. Every
 * callback is posted to the main looper, so a client's Callback runs on the UI thread whatever
 * thread the device reports on. The connection state is written only inside those posted
 * runnables, and swipes are cut down to the configured track before delivery.
 */
package com.solsalor.csg.idtech;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import magstripe.MagstripeDevice;

/**
 * Bound service for the audio-jack magstripe reader. It reports the reader's connection state and
 * hands on the configured track of each swipe, on the main thread.
 */
public class IdTechService extends Service implements MagstripeDevice.Listener {
    public static final String CONFIG_FILE_NAME = "idtechconfig";

    public enum ConnectionState { DISCONNECTED, CONNECTING, LISTENING }

    public enum ReaderType { UM_OR_PRO, SHUTTLE }

    public interface Callback {
        void onConnectionStateChanged(ConnectionState state);
        // null for a swipe that lacks the configured track
        void onCardData(String cardData);
        void onReaderFailure(String message);
    }

    public class LocalBinder extends Binder {
        public IdTechService getService() {
            return IdTechService.this;
        }
    }

    private final LocalBinder binder = new LocalBinder();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Properties config = new Properties();
    private volatile ConnectionState state = ConnectionState.DISCONNECTED;
    /**
     * Starts as SHUTTLE and is replaced by the model name that onConnected reports.
     */
    private volatile ReaderType readerType = ReaderType.SHUTTLE;
    /**
     * Selects which track's properties extractTrack reads; 2 reads "track2.start" and
     * "track2.end".
     */
    private volatile int magstripeTrack = 2;
    private Callback callback;

    @Override
    public void onCreate() {
        super.onCreate();
        // Config loads before the device opens, so the first swipe already sees the sentinels.
        try (InputStream in = openFileInput(CONFIG_FILE_NAME)) {
            config.load(in);
        }
        catch (IOException e) {
            // without a configuration no track can be found
        }
        MagstripeDevice.get().open(this);
    }

    @Override
    public void onDestroy() {
        MagstripeDevice.get().close();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public ConnectionState getConnectionState() {
        return state;
    }

    public ReaderType getReaderType() {
        return readerType;
    }

    public void setMagstripeTrack(int track) {
        magstripeTrack = track;
    }

    // the data between the configured track's start and end sentinels, or null
    String extractTrack(String rawTracks) {
        // With track2.start ";" and track2.end "?", the input "%A^1?;1234=56?" finds ";" at 5,
        // searches for "?" from 6 so the earlier "?" at 4 is skipped, finds it at 13, and returns
        // "1234=56". A missing start property or sentinel gives null.
        String start = config.getProperty("track" + magstripeTrack + ".start");
        String end = config.getProperty("track" + magstripeTrack + ".end");
        int from = start == null ? -1 : rawTracks.indexOf(start);
        int to = from < 0 ? -1 : rawTracks.indexOf(end, from + start.length());
        return to < 0 ? null : rawTracks.substring(from + start.length(), to);
    }

    private void changeState(final ConnectionState newState) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // state changes on the main thread here, so getConnectionState returns the new
                // value only after this runnable has run.
                state = newState;
                if (callback != null) {
                    callback.onConnectionStateChanged(newState);
                }
            }
        });
    }

    @Override
    public void onConnecting() {
        changeState(ConnectionState.CONNECTING);
    }

    @Override
    public void onConnected(String model) {
        // Enum.valueOf needs the model text to match a ReaderType name exactly and throws
        // IllegalArgumentException otherwise.
        readerType = ReaderType.valueOf(model);
        changeState(ConnectionState.LISTENING);
    }

    @Override
    public void onDisconnected() {
        changeState(ConnectionState.DISCONNECTED);
    }

    @Override
    public void onSwipe(String rawTracks) {
        // Extraction runs on the thread that reported the swipe; only the result crosses to the
        // main thread.
        final String cardData = extractTrack(rawTracks);
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onCardData(cardData);
                }
            }
        });
    }

    @Override
    public void onFailure(final String message) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onReaderFailure(message);
                }
            }
        });
    }
}
