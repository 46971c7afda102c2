/*
 * Hooks the start of two BundleItem click handlers so that a crate bundle does not take items in
 * on a click. In each hook, if the bundle is tagged as a crate bundle and the other stack holds an
 * item, the hook returns false at once, so the vanilla handler's body never runs. Crate bundles
 * are recognised through BundleUtils.isCrateBundle.
 */
package me.andy.cratebundles.mixin;

import me.andy.cratebundles.util.BundleUtils;

import net.minecraft.world.entity.SlotAccess;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ClickAction;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.BundleItem;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(BundleItem.class)
public abstract class BundleItemInteractionMixin {

    @Inject(method = "overrideStackedOnOther", at = @At("HEAD"), cancellable = true)
    private void cratebundles_preventPlayerAddToBundleInSlot(ItemStack bundleStackInSlot, Slot slot, ClickAction clickType, Player player, CallbackInfoReturnable<Boolean> cir) {
        if ((clickType == ClickAction.PRIMARY || clickType == ClickAction.SECONDARY) && BundleUtils.isCrateBundle(bundleStackInSlot)) {
            // An empty slot skips the early return, so the vanilla handler still runs and the
            // bundle acts as an ordinary bundle there.
            if (!slot.getItem().isEmpty()) {
                cir.setReturnValue(false);
            }
        }
    }

    @Inject(method = "overrideOtherStackedOnMe", at = @At("HEAD"), cancellable = true)
    private void cratebundles_preventPlayerAddToBundleOnCursor(ItemStack bundleStackOnCursor, ItemStack other, Slot slot, ClickAction clickType, Player player, SlotAccess carriedItem, CallbackInfoReturnable<Boolean> cir) {
        if ((clickType == ClickAction.PRIMARY || clickType == ClickAction.SECONDARY) && BundleUtils.isCrateBundle(bundleStackOnCursor)) {
            // Same rule as above: an empty other stack leaves the vanilla handler in charge.
            if (!other.isEmpty()) {
                cir.setReturnValue(false);
            }
        }
    }
}
