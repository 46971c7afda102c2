/*
 * Permission node names for the mod's commands and previews, kept as string constants under a
 * shared "cratebundles." prefix.
 */
package me.andy.cratebundles.util;

/**
 * Holds only constants. The command nodes extend COMMAND_BASE with one more segment, and the
 * preview nodes sit under their own "cratebundles.preview" branch.
 */
public class ModPermissions {

    // Base command usage
    public static final String COMMAND_BASE = "cratebundles.command";
    public static final String COMMAND_GIVE = "cratebundles.command.give"; // For giving bundles to players

    // Command subcommand permissions
    public static final String COMMAND_RELOAD = "cratebundles.command.reload";
    public static final String COMMAND_LIST = "cratebundles.command.list";
    public static final String COMMAND_HELP = "cratebundles.command.help";

    // Preview permissions
    public static final String PREVIEW_BUNDLE = "cratebundles.preview";
    /**
     * Extends PREVIEW_BUNDLE by one segment, so a wildcard on "cratebundles.preview.*" would cover
     * it but not PREVIEW_BUNDLE itself.
     */
    public static final String PREVIEW_ADMIN = "cratebundles.preview.admin";

    // Bundle Creation and Modification
    public static final String COMMAND_CREATE = "cratebundles.command.create";
    public static final String COMMAND_MODIFY = "cratebundles.command.modify";
    public static final String COMMAND_CONFIGURE_REWARDS = "cratebundles.command.configure_rewards";
    public static final String COMMAND_ADD_CMD_REWARD_ITEM = "cratebundles.command.addcmditem";
}
