// Stand-in for the host's net.minecraft.server.level.ServerPlayer: a joined player; what it sees is printed by the server.
package net.minecraft.server.level;

import java.util.OptionalInt;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.players.NameAndId;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.phys.Vec3;

public class ServerPlayer extends Player {
    private final MinecraftServer server;
    private int lastContainerId;
    /** The title of the open menu, null for the player's own inventory. */
    public Component menuTitle;

    public ServerPlayer(MinecraftServer server, String name) {
        super(name);
        this.server = server;
    }

    @Override
    public ServerLevel level() {
        return server.overworld();
    }

    @Override
    protected void print(String line) {
        server.print(line);
    }

    public void sendSystemMessage(Component message, boolean overlay) {
        print((overlay ? "[action bar] " : "[chat] ") + message.getString());
    }

    public OptionalInt openMenu(MenuProvider provider) {
        if (containerMenu != inventoryMenu) {
            closeContainer();
        }
        lastContainerId = lastContainerId % 100 + 1;
        AbstractContainerMenu menu = provider.createMenu(lastContainerId, getInventory(), this);
        if (menu == null) {
            return OptionalInt.empty();
        }
        menuTitle = provider.getDisplayName();
        print("[menu opened] " + menuTitle.getString() + " (" + menu.getType() + ")");
        containerMenu = menu;
        return OptionalInt.of(lastContainerId);
    }

    public void closeContainer() {
        AbstractContainerMenu closing = containerMenu;
        closing.removed(this);
        if (closing != inventoryMenu) {
            print("[menu closed] " + menuTitle.getString());
        }
        containerMenu = inventoryMenu;
    }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(server, this, getName().getString(), opLevel(), position(), false);
    }

    public int opLevel() {
        var entry = server.getPlayerList().getOps().get(nameAndId());
        return entry == null ? 0 : entry.level();
    }

    public NameAndId nameAndId() {
        return new NameAndId(getUUID(), getName().getString());
    }

    /**
     * Volume and pitch are ignored and only the sound's name is printed; the real method plays the
     * sound in the world at the player's position.
     */
    public void playSound(SoundEvent sound, float volume, float pitch) {
        print("[sound] " + sound.name());
    }

    public Vec3 position() {
        // Always (0, 64, 0) here, while the real method returns where the player actually stands.
        return new Vec3(0, 64, 0);
    }
}
