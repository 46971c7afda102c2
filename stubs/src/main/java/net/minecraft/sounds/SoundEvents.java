// Stand-in for the host's net.minecraft.sounds.SoundEvents: the sounds the mod plays.
package net.minecraft.sounds;

import net.minecraft.core.Holder;

public final class SoundEvents {
    public static final Holder<SoundEvent> NOTE_BLOCK_HAT = Holder.direct(new SoundEvent("block.note_block.hat"));
    public static final SoundEvent PLAYER_LEVELUP = new SoundEvent("entity.player.levelup");
    public static final Holder<SoundEvent> UI_BUTTON_CLICK = Holder.direct(new SoundEvent("ui.button.click"));
    public static final SoundEvent UI_TOAST_CHALLENGE_COMPLETE = new SoundEvent("ui.toast.challenge_complete");

    private SoundEvents() {
    }
}
