// Stand-in for the host's Fabric loader: finds the mods' fabric.mod.json files, runs their entrypoints, applies their mixins and registers their commands.
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.datagen.v1.DataGeneratorEntrypoint;
import net.fabricmc.fabric.api.datagen.v1.FabricDataGenerator;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.UseItemCallback;
import net.fabricmc.fabric.api.message.v1.ServerMessageEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.Commands;
import net.minecraft.server.MinecraftServer;

public final class Loader implements FabricLoader {
    public static final Loader INSTANCE = new Loader();

    private Path configDir = Path.of("config");
    private Object gameInstance;

    private Loader() {
    }

    @Override
    public Object getGameInstance() {
        return gameInstance;
    }

    @Override
    public Path getConfigDir() {
        return configDir.toAbsolutePath();
    }

    /** Where the mods' config files go; {@code config/} under the working directory unless set. */
    public void setConfigDir(Path configDir) {
        this.configDir = configDir;
    }

    @Override
    public boolean isModLoaded(String id) {
        // Only ids from fabric.mod.json files on the classpath count. Fabric Loader also reports
        // built-in mods such as minecraft and java, which give false here.
        return mods().stream().anyMatch(mod -> id.equals(mod.get("id").getAsString()));
    }

    /** Loads the mods into {@code server}: main entrypoints, mixin configs, then command registration. */
    public void loadMods(MinecraftServer server) throws Exception {
        gameInstance = server;
        CommandRegistrationCallback.EVENT.clear();
        UseItemCallback.EVENT.clear();
        ServerTickEvents.END_SERVER_TICK.clear();
        ServerMessageEvents.CHAT_MESSAGE.clear();
        Mixins.reset();
        // Only main entrypoints run. On a dedicated server Fabric also runs the server
        // entrypoints, which are never called here.
        for (String entrypoint : entrypoints("main")) {
            ((ModInitializer) Class.forName(entrypoint).getDeclaredConstructor().newInstance()).onInitialize();
        }
        // Mixin handlers are recorded only after onInitialize. Real Mixin is in place before any
        // target class loads, but here no hook fires during initialisation.
        for (JsonObject mod : mods()) {
            if (mod.has("mixins")) {
                for (JsonElement config : mod.getAsJsonArray("mixins")) {
                    Mixins.apply(config.isJsonObject() ? config.getAsJsonObject().get("config").getAsString() : config.getAsString());
                }
            }
        }
        CommandRegistrationCallback.EVENT.invoker().register(server.getCommands().getDispatcher(),
                new CommandBuildContext() { }, Commands.CommandSelection.DEDICATED);
    }

    /** A data-generation run: each "fabric-datagen" entrypoint gets a generator. */
    public List<String> runDataGenerators() throws Exception {
        List<String> report = new ArrayList<>();
        for (String entrypoint : entrypoints("fabric-datagen")) {
            FabricDataGenerator generator = new FabricDataGenerator();
            ((DataGeneratorEntrypoint) Class.forName(entrypoint).getDeclaredConstructor().newInstance())
                    .onInitializeDataGenerator(generator);
            int providers = generator.getPacks().stream().mapToInt(p -> p.getProviders().size()).sum();
            report.add("[datagen] " + entrypoint + ": " + generator.getPacks().size() + " pack(s), " + providers + " provider(s)");
        }
        return report;
    }

    private List<String> entrypoints(String key) {
        List<String> classes = new ArrayList<>();
        for (JsonObject mod : mods()) {
            JsonObject entrypoints = mod.getAsJsonObject("entrypoints");
            if (entrypoints != null && entrypoints.has(key)) {
                for (JsonElement e : entrypoints.getAsJsonArray(key)) {
                    classes.add(e.isJsonObject() ? e.getAsJsonObject().get("value").getAsString() : e.getAsString());
                }
            }
        }
        return classes;
    }

    private List<JsonObject> mods() {
        List<JsonObject> mods = new ArrayList<>();
        try {
            for (URL url : Collections.list(Loader.class.getClassLoader().getResources("fabric.mod.json"))) {
                try (InputStream in = url.openStream()) {
                    mods.add(JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject());
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read fabric.mod.json", e);
        }
        return mods;
    }
}
