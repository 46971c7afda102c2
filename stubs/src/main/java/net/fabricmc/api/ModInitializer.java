// Stand-in for the host's net.fabricmc.api.ModInitializer: a mod's "main" entrypoint.
package net.fabricmc.api;

public interface ModInitializer {
    void onInitialize();
}
