package dev.calvizo.titans;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Boots the mod the way the console does: standin.DevServer in its own process, in a working
 * directory of the test's, fed the given lines on standard input. Returns everything it printed.
 */
final class DevRun {
    private DevRun() {}

    static String run(Path dir, String... lines) throws IOException, InterruptedException {
        Path input = dir.resolve("input.txt");
        Files.write(input, List.of(lines), StandardCharsets.UTF_8);
        Path output = dir.resolve("output.txt");
        Process p = builder(dir)
                .redirectInput(input.toFile())
                .redirectOutput(output.toFile())
                .start();
        if (!p.waitFor(120, TimeUnit.SECONDS)) {
            p.destroyForcibly();
            throw new IllegalStateException("dev server did not stop:\n" + Files.readString(output));
        }
        return Files.readString(output, StandardCharsets.UTF_8);
    }

    /** The dev server's process in that working directory, its errors merged into its output. */
    static ProcessBuilder builder(Path dir) {
        return new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "standin.DevServer")
                .directory(dir.toFile())
                .redirectErrorStream(true);
    }

    /** How many times the text stands in the output. */
    static int count(String out, String text) {
        return out.split(java.util.regex.Pattern.quote(text), -1).length - 1;
    }
}
