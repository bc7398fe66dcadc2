package dev.calvizo.titans;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The start: the mod boots through the dev server and answers an opped player. */
class StartTest {
    @TempDir
    Path dir;

    @Test
    void titansAnswersAnOppedPlayer() throws Exception {
        String out = DevRun.run(dir, "login Steve op", "/titans", "stop");
        assertTrue(out.contains("server> started"), out);
        assertTrue(out.contains("Steve> Titans - use /titans activebosses"), out);
        assertTrue(out.contains("server> stopped"), out);
    }
}
