// Stand-in for the mediation core's (com.velrilio.sdk) logger factory; writes through android.util.Log.
package com.velrilio.sdk.common.logger;

import android.util.Log;

public class LogFactory {
    public interface MessageSupplier {
        String get();
    }

    public static class Logger {
        private final boolean debug;

        Logger(boolean debug) { this.debug = debug; }

        public boolean isDebug() { return debug; }

        public void i(String tag, MessageSupplier message) { Log.i(tag, message.get()); }

        public void d(String tag, MessageSupplier message) { if (debug) Log.d(tag, message.get()); }

        public void w(String tag, MessageSupplier message) { Log.w(tag, message.get()); }

        public void e(String tag, MessageSupplier message) { Log.e(tag, message.get()); }
    }

    private static final Logger LOGGER = new Logger(false);
    private static final Logger DEBUGGER = new Logger(true);

    public static Logger getLogger() { return LOGGER; }

    public static Logger getDebugger() { return DEBUGGER; }
}
