// Stand-in for the host's net.minecraft.server.permissions.LevelBasedPermissionSet: one shared set per op level.
package net.minecraft.server.permissions;

public interface LevelBasedPermissionSet {
    LevelBasedPermissionSet NO_PERMISSIONS = new Levels(0);
    LevelBasedPermissionSet ALL = new Levels(1);
    LevelBasedPermissionSet GAMEMASTER = new Levels(2);
    LevelBasedPermissionSet ADMIN = new Levels(3);
    LevelBasedPermissionSet OWNER = new Levels(4);

    static LevelBasedPermissionSet forLevel(int level) {
        return switch (level) {
            case 1 -> ALL;
            case 2 -> GAMEMASTER;
            case 3 -> ADMIN;
            case 4 -> OWNER;
            default -> NO_PERMISSIONS;
        };
    }

    record Levels(int level) implements LevelBasedPermissionSet {
    }
}
