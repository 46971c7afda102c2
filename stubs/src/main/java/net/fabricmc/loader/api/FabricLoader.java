// Stand-in for the host's net.fabricmc.loader.api.FabricLoader: the loaded mods, the config folder and the running game.
package net.fabricmc.loader.api;

import java.nio.file.Path;
import standin.Loader;

public interface FabricLoader {
    static FabricLoader getInstance() {
        return Loader.INSTANCE;
    }

    Object getGameInstance();

    Path getConfigDir();

    boolean isModLoaded(String id);
}
