// Stand-in for the host's net.fabricmc.fabric.api.datagen.v1.FabricDataGenerator: collects the packs a data-generation run makes.
package net.fabricmc.fabric.api.datagen.v1;

import java.util.ArrayList;
import java.util.List;

public class FabricDataGenerator {
    private final List<Pack> packs = new ArrayList<>();

    public Pack createPack() {
        Pack pack = new Pack();
        packs.add(pack);
        return pack;
    }

    public List<Pack> getPacks() {
        return packs;
    }

    /** A pack; its providers would generate its files. */
    public static class Pack {
        private final List<Object> providers = new ArrayList<>();

        public List<Object> getProviders() {
            return providers;
        }
    }
}
