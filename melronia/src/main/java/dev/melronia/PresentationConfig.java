package dev.melronia;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/** Prepares the data folder that the presentation files (the logo) live in. */
final class PresentationConfig {
    static void migrate(Path dataFolder) throws IOException { Files.createDirectories(dataFolder); }
}
