// Stand-in for the host's net.minecraft.world.InteractionResult: the outcome of using an item.
package net.minecraft.world;

public sealed interface InteractionResult permits InteractionResult.Outcome {
    InteractionResult PASS = new Outcome("PASS");
    InteractionResult FAIL = new Outcome("FAIL");
    InteractionResult SUCCESS = new Outcome("SUCCESS");

    record Outcome(String name) implements InteractionResult {
    }
}
