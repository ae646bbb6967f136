package com.dordatec.goltogel;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import com.dordatec.goltogel.modul.Initialize;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;

// Starts the backend stand-in (stubs/Backend.java) as a process on this machine, for the tests and the start.
class StandIn {
    static String url;

    // the shared stand-in, with Initialize.ip_server pointed at it
    static void serve() throws Exception {
        // One backend per JVM, shared by all tests. url stays null until the first start.
        if (url == null) url = start(freePort());
        Initialize.ip_server = url;
    }

    static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            // The socket closes on return, so the port is handed back with nothing listening on
            // it.
            return socket.getLocalPort();
        }
    }

    static String start(int port) throws Exception {
        // This runs the single source file with the same JDK. The path is relative, so the working
        // directory must be the project root.
        Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/Backend.java",
                String.valueOf(port)).redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        // Kills the backend process when the test JVM exits.
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        // Waits up to 600 × 50 ms = 30 s for the port to accept a connection. The URL is returned
        // either way.
        for (int x = 0; x < 600; x++) {
            try (Socket socket = new Socket("127.0.0.1", port)) {
                break;
            } catch (IOException e) {
                Thread.sleep(50);
            }
        }
        return "http://127.0.0.1:" + port + "/";
    }

    // runs the main looper for that long (Ajax runs on it too, with the tests' direct executor)
    static void idle(long millis) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
