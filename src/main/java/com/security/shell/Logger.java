package com.security.shell;

/**
 * Writes one line per message to System.err: its level, then the message formatted with String.format.
 */
class Logger {
    static void verbose(String format, Object... args) {
        System.err.println("VERBOSE " + String.format(format, args));
    }

    static void info(String format, Object... args) {
        System.err.println("INFO " + String.format(format, args));
    }

    static void warn(String format, Object... args) {
        System.err.println("WARN " + String.format(format, args));
    }

    static void error(Throwable throwable, String format, Object... args) {
        System.err.println("ERROR " + String.format(format, args));
        throwable.printStackTrace();
    }
}
