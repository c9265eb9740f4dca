package net.pririrex.iseng.mixins;

import net.minecraft.world.item.Item;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * The constructor hook calls stacksTo(99) itself, and forceStackSize leaves that 99 alone. Any
 * later explicit stacksTo still overrides it.
 */
@Mixin(Item.Properties.class)
public class ItemPropertiesMixin {

    // 1. Suntik limit di Constructor
    @Inject(method = "<init>", at = @At("RETURN"))
    private void onConstruct(CallbackInfo ci) {
        ((Item.Properties) (Object) this).stacksTo(99);
    }

    // 2. Paksa angka di fungsi stacksTo
    // Fitur tetap 16 jadi 24, dan item biasa jadi 99
    @ModifyVariable(method = "stacksTo", at = @At("HEAD"), argsOnly = true)
    private int forceStackSize(int originalSize) {
        // Kalau game mau set 16 (kayak Ender Pearl), paksa jadi 24
        if (originalSize == 16) {
            // Only exactly 16 and 64 are remapped. Values such as 8, 32 or 1 pass through
            // unchanged.
            return 24;
        }
        // Kalau game mau set 64 (kayak Iron), paksa jadi 99
        if (originalSize == 64) {
            return 99;
        }
        // Sisanya 1 ya tetap 1, 544 ya 544, dll.
        return originalSize;
    }
}
