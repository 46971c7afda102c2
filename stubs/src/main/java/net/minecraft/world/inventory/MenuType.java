// Stand-in for the host's net.minecraft.world.inventory.MenuType: the kind of screen a menu shows (here the generic chests).
package net.minecraft.world.inventory;

/**
 * Only the six generic chest types exist here; each keeps a name and builds no menu.
 */
public final class MenuType<T extends AbstractContainerMenu> {
    public static final MenuType<AbstractContainerMenu> GENERIC_9x1 = new MenuType<>("generic_9x1");
    public static final MenuType<AbstractContainerMenu> GENERIC_9x2 = new MenuType<>("generic_9x2");
    public static final MenuType<AbstractContainerMenu> GENERIC_9x3 = new MenuType<>("generic_9x3");
    public static final MenuType<AbstractContainerMenu> GENERIC_9x4 = new MenuType<>("generic_9x4");
    public static final MenuType<AbstractContainerMenu> GENERIC_9x5 = new MenuType<>("generic_9x5");
    public static final MenuType<AbstractContainerMenu> GENERIC_9x6 = new MenuType<>("generic_9x6");

    private final String name;

    private MenuType(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
