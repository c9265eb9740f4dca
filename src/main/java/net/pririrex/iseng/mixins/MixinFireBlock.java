package net.pririrex.iseng.mixins;

import net.pririrex.iseng.world.WorldJournal;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.FireBlock;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * This runs at HEAD, before the method decides anything. So the intact block is journaled on every
 * call, even if it ends up not burning.
 */
@Mixin(FireBlock.class)
public abstract class MixinFireBlock {

    // 1. Kita pakai checkBurnOut TAPI di @At("HEAD")
    // Ini masuk sebelum blok dibakar/dihancurkan
    @Inject(method = "checkBurnOut", at = @At("HEAD"))
    private void beforeBlockBurns(Level level, BlockPos pos, int chance, RandomSource random, int age, Direction face, CallbackInfo ci) {

        // Only the server-side level writes to the journal.
        if (level.isClientSide) return;
        // Block changes made while a rollback is restoring are not journaled themselves.
        if (WorldJournal.isRollingBack) return;

        // Cek blok apa yang bakal kebakar SEBELUM api beraksi
        BlockState currentState = level.getBlockState(pos);

        // Pastikan blok tersebut bukan Air dan bukan Api itu sendiri
        if (!currentState.isAir() && !(currentState.getBlock() instanceof FireBlock)) {
            // REKAM KONDISI AWAL BLOK (Masih utuh)
            WorldJournal.recordChange(level, pos, currentState);
        }
    }
}
