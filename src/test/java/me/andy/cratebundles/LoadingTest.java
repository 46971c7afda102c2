/*
 * Runs the plugin against a fresh in-process TestServer and checks what it does: loading writes a
 * bundle config and a messages file, and registers its commands so they show up in suggestions. A
 * give command must put a bundle item carrying the bundle type into slot 0. The data generator
 * must report exactly one generator.
 */
package me.andy.cratebundles;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.Reader;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;
import org.yaml.snakeyaml.Yaml;
import standin.Loader;

class LoadingTest {
    @Test
    @SuppressWarnings("unchecked")
    void loadingWritesTheDefaultConfigAndRegistersTheCommands() throws Exception {
        TestServer server = new TestServer(4);
        Map<String, Object> config;
        try (Reader in = Files.newBufferedReader(server.bundleConfig())) {
            config = new Yaml().load(in);
        }
        // copyOf of keySet keeps the order SnakeYAML gives, and SnakeYAML loads mappings into a
        // LinkedHashMap, which follows the file, so this also checks the order of the keys.
        assertEquals(List.of("rare_bundle", "vote_bundle", "example_starter"),
                List.copyOf(((Map<String, Object>) config.get("bundleTypes")).keySet()));
        assertEquals(20, ((List<?>) config.get("rarityTiers")).size());
        assertTrue(Files.readString(server.configDir.resolve("cratebundles/cratebundles_messages.yml")).contains("editorAlreadyInSession"));
        String suggestions = server.run("suggest ");
        for (String command : List.of("bundle", "cb", "cratebundle", "page")) {
            // Each command must match a whole output line, followed by a newline or at the very
            // end, so that for example "bundle" is not counted from a "[suggest] bundles" line.
            assertTrue(suggestions.contains("[suggest] " + command + "\n") || suggestions.endsWith("[suggest] " + command), suggestions);
        }
    }

    @Test
    void giveMakesACrateBundleStack() throws Exception {
        TestServer server = new TestServer(4);
        String out = server.run("/bundle give Steve rare_bundle", "inv");
        assertTrue(out.contains("0: minecraft:purple_bundle x1 \"Rare Bundle\" lore=[\"Contains powerful items!\", "
                + "\"Right click to redeem\"] data={CrateBundleType:\"rare_bundle\",CrateBundleNoAutoPickup:1b}"), out);
    }

    @Test
    void datagenRunsTheDataGenerator() throws Exception {
        // The whole list is compared, so any extra generator or a different pack or provider count
        // fails the test.
        assertEquals(List.of("[datagen] me.andy.cratebundles.client.CratebundlesDataGenerator: 1 pack(s), 0 provider(s)"),
                Loader.INSTANCE.runDataGenerators());
    }
}
