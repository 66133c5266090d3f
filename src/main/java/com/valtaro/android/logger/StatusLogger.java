/*
 * Static hub that holds the tunnel's active flag, its last state name and the full log, and sends
 * changes out to registered listeners. Listener lists are copy-on-write, so they can be iterated
 * while others register or leave. The log list is guarded by its own lock. Callbacks run on the
 * caller's thread, so UI listeners must move their work to the main thread themselves.
 */
package com.valtaro.android.logger;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import unnamed.StringDecoder;

/** The tunnel's state and its log, shared by the tunnel service and the screens. */
public final class StatusLogger {
    public static final String CONNECTING = "CONNECTING";
    public static final String CONNECTED = StringDecoder.decode(-7028086513885L);
    public static final String STOPPING = StringDecoder.decode(-6693079064797L);
    public static final String STOPPED = "STOPPED";

    public interface StateListener {
        void updateState(String state, String logmessage, int resId, ConnectionLevel level, Intent intent);
    }

    public interface LogListener {
        void newLog(String line);

        void onClear();
    }

    private static final List<StateListener> stateListeners = new CopyOnWriteArrayList<>();
    private static final List<LogListener> logListeners = new CopyOnWriteArrayList<>();
    private static final List<String> log = new ArrayList<>();
    /**
     * Set true by TunnelService when it starts and false only after stop has closed everything. It
     * is volatile so reads from other threads see the latest value.
     */
    private static volatile boolean tunnelActive;
    private static volatile String lastState;

    private StatusLogger() {
    }

    public static boolean isTunnelActive() {
        return tunnelActive;
    }

    public static void setTunnelActive(boolean active) {
        tunnelActive = active;
    }

    public static String getLastState() {
        return lastState;
    }

    public static void addStateListener(StateListener listener) {
        stateListeners.add(listener);
    }

    public static void removeStateListener(StateListener listener) {
        stateListeners.remove(listener);
    }

    /** Records the state, logs it as a line, and tells every state listener. */
    public static void updateState(String state, String message, int resId, ConnectionLevel level) {
        lastState = state;
        logInfo(message);
        for (StateListener listener : stateListeners)
            listener.updateState(state, message, resId, level, null);
    }

    public static void logInfo(String line) {
        synchronized (log) {
            log.add(line);
        }
        for (LogListener listener : logListeners)
            listener.newLog(line);
    }

    /** Hands the lines logged so far to the listener, then every new one. */
    public static void addLogListener(LogListener listener) {
        // Replay holds the log lock, so the list cannot change while it is iterated.
        synchronized (log) {
            for (String line : log)
                listener.newLog(line);
        }
        logListeners.add(listener);
    }

    public static void clearLog() {
        synchronized (log) {
            // Lines are dropped first, so a listener added afterwards has nothing to replay.
            log.clear();
        }
        for (LogListener listener : logListeners)
            listener.onClear();
    }
}
