package sockets;

import android.util.Log;

import io.socket.client.IO;
import io.socket.client.Socket;

import java.net.URISyntaxException;

/**
 * Holds the one socket.io connection that the modules, the bubble and the location service share.
 */
public final class SocketManager {
    private static final String TAG = "SocketManager";
    private static Socket socket;

    private SocketManager() {
    }

    /**
     * Opens a new connection to url, closing any earlier one.
     */
    public static synchronized void connect(String url) {
        disconnect();
        try {
            socket = IO.socket(url);
            socket.connect();
        } catch (URISyntaxException e) {
            Log.e(TAG, "Invalid socket URL: " + url, e);
        }
    }

    public static synchronized Socket getSocket() {
        return socket;
    }

    public static synchronized void disconnect() {
        if (socket != null) {
            socket.disconnect();
            socket = null;
        }
    }
}
