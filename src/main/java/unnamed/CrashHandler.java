/*
 * Captures the default uncaught-exception handler when constructed. On a crash it writes the stack
 * trace to a single file under getFilesDir(), then passes the same thread and error to that
 * earlier handler, so the normal crash behaviour still follows the write.
 */
package unnamed;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;

/** Writes an uncaught exception's stack trace to crash.txt in the app's files, then hands it on. */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private final File file;
    /**
     * Read once when the object is built, so it holds whichever handler was the default at that
     * moment.
     */
    private final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();

    public CrashHandler(Context context) {
        file = new File(context.getFilesDir(), "crash.txt");
    }

    @Override
    public void uncaughtException(Thread thread, Throwable error) {
        // FileWriter truncates the file, so crash.txt only ever holds the latest trace.
        try (PrintWriter writer = new PrintWriter(new FileWriter(file))) {
            error.printStackTrace(writer);
        } catch (Exception ignored) {
            // the trace is lost, the previous handler still gets the error
        }
        // With no earlier handler, the error ends here once it has been written.
        if (previous != null)
            previous.uncaughtException(thread, error);
    }
}
