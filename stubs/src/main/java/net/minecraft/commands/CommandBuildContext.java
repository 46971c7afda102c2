// Stand-in for the host's net.minecraft.commands.CommandBuildContext: registry access while commands are built.
package net.minecraft.commands;

import net.minecraft.core.HolderLookup;

public interface CommandBuildContext extends HolderLookup.Provider {
}
