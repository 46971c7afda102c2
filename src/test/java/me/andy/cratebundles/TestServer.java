package me.andy.cratebundles;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import standin.Console;
import standin.Loader;

/** The stand-in server console in-process, with its config in a fresh folder. */
public class TestServer {
    public final Path configDir;
    public final Console console;

    public TestServer(int opLevel) throws Exception {
        configDir = Files.createTempDirectory("cratebundles-test");
        // The loader is one shared instance, so each new server points it at its own folder, and
        // the most recently built server wins.
        Loader.INSTANCE.setConfigDir(configDir);
        console = new Console("Steve", opLevel, line -> { });
    }

    /** Runs the lines; returns all they printed, one line each. */
    public String run(String... lines) {
        List<String> out = new ArrayList<>();
        for (String line : lines) {
            out.addAll(console.run(line));
        }
        // Lines are joined without a trailing newline, so the last printed line has none.
        return String.join("\n", out);
    }

    public Path bundleConfig() {
        return configDir.resolve("cratebundles/cratebundles.yml");
    }
}
