package com.renveto.mdx;

/**
 * Lightweight, optional logging facade for the MDX API.
 * <p>
 * The default sink writes to {@link System#err}. Embedders may install their
 * own sink via {@link #setSink(Sink)} to redirect messages to SLF4J or any
 * other logging framework. Messages use SLF4J-style {@code {}} placeholders.
 */
public final class Wc3Log {

    /** Destination for API log messages. */
    public interface Sink {
        void info(String message);

        void warn(String message);

        void error(String message, Throwable cause);
    }

    private static final Sink DEFAULT_SINK = new Sink() {
        @Override
        public void info(String message) {
            System.err.println("[RenveTo] INFO  " + message);
        }

        @Override
        public void warn(String message) {
            System.err.println("[RenveTo] WARN  " + message);
        }

        @Override
        public void error(String message, Throwable cause) {
            System.err.println("[RenveTo] ERROR " + message);
            if (cause != null) {
                cause.printStackTrace(System.err);
            }
        }
    };

    /**
     * The field is volatile so that a sink installed from one thread is seen by logging calls on
     * other threads.
     */
    private static volatile Sink sink = DEFAULT_SINK;

    private Wc3Log() {
    }

    /** Installs a custom sink, or {@code null} to restore the default stderr sink. */
    public static void setSink(Sink newSink) {
        sink = newSink == null ? DEFAULT_SINK : newSink;
    }

    public static void info(String format, Object... args) {
        sink.info(format(format, args));
    }

    public static void warn(String format, Object... args) {
        sink.warn(format(format, args));
    }

    public static void error(String format, Object... args) {
        sink.error(format(format, args), null);
    }

    /**
     * With a Throwable as the second argument this overload is chosen, so the message is passed
     * through unformatted.
     */
    public static void error(String message, Throwable cause) {
        sink.error(message, cause);
    }

    static String format(String format, Object... args) {
        // A null format logs the literal text "null" rather than throwing.
        if (format == null) {
            return "null";
        }
        if (args == null || args.length == 0) {
            return format;
        }
        StringBuilder out = new StringBuilder(format.length() + 32);
        int argIndex = 0;
        int i = 0;
        while (i < format.length()) {
            int placeholder = format.indexOf("{}", i);
            // Surplus placeholders stay in the output as literal "{}", and surplus arguments are
            // dropped; "a {} {}" with args (1) gives "a 1 {}".
            if (placeholder < 0 || argIndex >= args.length) {
                out.append(format, i, format.length());
                break;
            }
            out.append(format, i, placeholder);
            // StringBuilder.append renders a null argument as "null".
            out.append(args[argIndex++]);
            i = placeholder + 2;
        }
        return out.toString();
    }
}
