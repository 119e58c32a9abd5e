/*
 * Stand-in for the audio-jack magstripe reader and its vendor SDK, which can't be had here.
 * It is not the vendor's API: whoever holds it (a test, the start) attaches the reader and swipes
 * a card's raw track data, and the app's IdTechService drives it as it would drive the real
 * reader, through the Listener it opens the device with.
 */
package magstripe;

public final class MagstripeDevice {
    public interface Listener {
        void onConnecting();
        void onConnected(String model);
        void onDisconnected();
        void onSwipe(String rawTracks);
        void onFailure(String message);
    }

    private static final MagstripeDevice INSTANCE = new MagstripeDevice();

    private Listener listener;
    private String model;

    public static MagstripeDevice get() {
        return INSTANCE;
    }

    public synchronized void open(Listener listener) {
        this.listener = listener;
        connect();
    }

    private void connect() {
        if (model != null && listener != null) {
            listener.onConnecting();
            listener.onConnected(model);
        }
    }

    public synchronized void close() {
        listener = null;
    }

    // plugs the reader in; model is "UM_OR_PRO" or "SHUTTLE"
    public synchronized void attach(String model) {
        this.model = model;
        connect();
    }

    public synchronized void detach() {
        model = null;
        if (listener != null) {
            listener.onDisconnected();
        }
    }

    // a swipe with the reader attached hands on the raw data of all tracks
    public synchronized void swipe(String rawTracks) {
        if (model != null && listener != null) {
            listener.onSwipe(rawTracks);
        }
    }

    public synchronized void fail(String message) {
        if (listener != null) {
            listener.onFailure(message);
        }
    }
}
