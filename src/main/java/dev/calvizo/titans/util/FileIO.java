package dev.calvizo.titans.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

/**
 * Small file helpers shared by the savers.
 */
public final class FileIO {

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private FileIO() {}

    /**
     * Writes {@code value} as pretty-printed JSON to {@code target}, creating missing folders. The
     * JSON goes to a temp file in the target's own folder first and is then moved into place, so
     * a reader sees either the old file or the whole new one. Where the file system cannot move
     * atomically, a plain replacing move is used. A failed write leaves no temp file behind and
     * is thrown to the caller.
     */
    public static void writeJsonAtomic(Path target, Object value) throws IOException {
        Path parent = target.toAbsolutePath().getParent();
        Files.createDirectories(parent);
        Path temp = Files.createTempFile(parent, target.getFileName().toString(), ".tmp");
        try {
            Files.writeString(temp, GSON.toJson(value), StandardCharsets.UTF_8);
            try {
                Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException e) {
                Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING);
            }
        } finally {
            // After a successful move the temp name no longer exists, so this only cleans up failures.
            Files.deleteIfExists(temp);
        }
    }
}
