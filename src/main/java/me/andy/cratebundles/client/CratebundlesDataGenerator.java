package me.andy.cratebundles.client;

import net.fabricmc.fabric.api.datagen.v1.DataGeneratorEntrypoint;
import net.fabricmc.fabric.api.datagen.v1.FabricDataGenerator;

/**
 * Entry point for data generation.
 */
public class CratebundlesDataGenerator implements DataGeneratorEntrypoint {

    /**
     * Runs only during data generation, not when the game loads the mod; an empty pack means
     * nothing is generated.
     */
    @Override
    public void onInitializeDataGenerator(FabricDataGenerator fabricDataGenerator) {
        // Only creates the pack; no providers are registered.
        fabricDataGenerator.createPack();
    }
}
