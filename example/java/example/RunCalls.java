package example;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Starts the host under Robolectric and runs a calls file, one call a line:
 * mvn -q test -Dtest=RunCalls -Dcalls=FILE [-Dpage=URL]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunCalls {
    @Test
    public void run() throws Exception {
        Host host = new Host(System.getProperty("page", "http://localhost/index.html"));
        host.waitMillis = 5000;
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls", "example/calls.txt")))) {
            host.run(line);
        }
    }
}
