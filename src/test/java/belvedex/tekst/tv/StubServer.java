/*
 * Runs one server process for the tests: start launches it and blocks until it reports ready,
 * waitFor pumps the main looper while polling a condition, and stop ends it. The process is kept
 * in a static field, so test classes in the same JVM share it; each class pairs start and stop
 * around its tests.
 */
package belvedex.tekst.tv;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.function.BooleanSupplier;

/** Starts and stops the stand-in teletext server (stubs/TeletextServer.java) as its own process. */
public class StubServer {
    private static Process server;

    public static void start() throws Exception {
        // Already running, so a second start does nothing.
        if (server != null) return;
        // The java launcher of the running JDK runs the source file directly; the key store and
        // its password come from system properties.
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        server = new ProcessBuilder(java, "stubs/TeletextServer.java",
                System.getProperty("stub.keystore"), System.getProperty("stub.storepass"))
                .redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
        // Blocks until the server prints its first line; readLine gives null if the process ends
        // first.
        String line = out.readLine();
        if (!"ready".equals(line)) {
            stop();
            throw new IllegalStateException("stand-in server did not start: " + line);
        }
    }

    public static void stop() throws Exception {
        if (server == null) return;
        server.destroy();
        // Waits for the process to exit so its ports are free before the next start.
        server.waitFor();
        server = null;
    }

    /** Runs the main looper until the background tasks have handed on what makes done true. */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        // At most 300 rounds of 50 ms, about 15 seconds. Each idle runs what the tasks have posted
        // to the main looper, such as their listeners.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        if (!done.getAsBoolean()) throw new AssertionError("timed out");
    }
}
