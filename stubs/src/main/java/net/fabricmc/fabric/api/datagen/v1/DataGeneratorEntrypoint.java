// Stand-in for the host's net.fabricmc.fabric.api.datagen.v1.DataGeneratorEntrypoint: a mod's "fabric-datagen" entrypoint.
package net.fabricmc.fabric.api.datagen.v1;

public interface DataGeneratorEntrypoint {
    void onInitializeDataGenerator(FabricDataGenerator generator);
}
