/*
 * Checks behaviour woven into game classes at build time: item stack sizes, and a world journal
 * that records blocks lost to fire and feeds the Return by Death rewind. Both journal tests build
 * fires at fixed offsets from AREA on the shared TestGame server, tick it, then read the journal
 * through journalAt. journalAt reaches the private static TRANSACTION_LOG by reflection and keeps
 * only the entries for one position. The burning test changes state outside its own area, so it
 * snapshots Dev's data and the weather first and restores both at the end.
 */
package com.pelromex.rezerotensura;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.util.List;

import com.pelromex.rezerotensura.registry.ModSkills;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.storage.ServerLevelData;
import net.pririrex.iseng.world.WorldJournal;

import org.junit.jupiter.api.Test;

/**
 * The two mixins as the real Mixin library wove them into the game's classes at build time; nothing
 * here calls a mixin method.
 */
class MixinTest {
    /**
     * Fixed anchor for both journal tests; the second test works at z offsets 10 and 20 so its
     * fires never meet the first test's planks.
     */
    private static final BlockPos AREA = new BlockPos(8000, 64, 8000);

    /**
     * Holds the log's own monitor while streaming it, and toList copies the matches, so the caller
     * gets a snapshot. An empty list means nothing was logged at that position, which is why the
     * tests compare against List.of().
     */
    @SuppressWarnings("unchecked")
    private static List<WorldJournal.BlockTransaction> journalAt(BlockPos pos) throws ReflectiveOperationException {
        Field log = WorldJournal.class.getDeclaredField("TRANSACTION_LOG");
        log.setAccessible(true);
        synchronized (log.get(null)) {
            return ((List<WorldJournal.BlockTransaction>) log.get(null)).stream().filter(t -> t.pos().equals(pos)).toList();
        }
    }

    @Test
    void registeredItemsStackAsTheMixinSays() {
        // Vanilla stack limits go in and remapped values come out: the pearl's 16 reads as 24,
        // dirt's 64 as 99, and the totem's 1 is left alone.
        assertEquals(24, Items.ENDER_PEARL.getDefaultMaxStackSize());
        assertEquals(99, Items.DIRT.getDefaultMaxStackSize());
        assertEquals(1, Items.TOTEM_OF_UNDYING.getDefaultMaxStackSize());
        // The mod's own registered items get the same remap as vanilla ones.
        assertEquals(99, ReZeroTensura.EXAMPLE_ITEM.get().getDefaultMaxStackSize());
        assertEquals(99, ReZeroTensura.ZOMBIE_GREED_SPAWN_EGG.get().getDefaultMaxStackSize());
    }

    @Test
    void sixtyFourIsRemappedToo() {
        // 16 (the pearl), other values (the totem) and the start (dirt) are above.
        assertEquals(99, new Item.Properties().stacksTo(64).getMaxStackSize());
    }

    @Test
    void burningBlockIsJournaledAndTheRewindPutsItBack() throws ReflectiveOperationException {
        ServerLevel level = TestGame.GAME.server.overworld();
        // Snapshots are taken before the player logs in, because the cutscene and rewind below
        // also touch Dev and the weather.
        CompoundTag dev = TestGame.PLAYER.saveWithoutId(new CompoundTag());
        int clearTime = ((ServerLevelData) level.getLevelData()).getClearWeatherTime();
        boolean raining = level.isRaining();
        ServerPlayer player = TestGame.GAME.login("Mix1");
        player.teleportTo(AREA.getX() + 0.5, AREA.getY() + 1, AREA.getZ() + 5.5);
        // Envy is what makes the lethal hit below a Return by Death instead of a real death.
        SkillAPI.getSkillsFrom(player).learnSkill(ModSkills.ENVY.get());
        BlockPos planks = AREA;
        BlockPos fire = planks.above();
        level.setBlockAndUpdate(planks, Blocks.OAK_PLANKS.defaultBlockState());
        level.setBlockAndUpdate(fire, Blocks.FIRE.defaultBlockState());
        // 45 ticks is long enough for the fire to burn the planks, leaving exactly one transaction
        // whose previous state is the planks.
        TestGame.GAME.tick(45);
        List<WorldJournal.BlockTransaction> logged = journalAt(planks);
        assertEquals(1, logged.size());
        assertEquals(Blocks.OAK_PLANKS.defaultBlockState(), logged.get(0).previousState());

        // Return by Death: the death is cancelled, and after the first death's cutscene the world rewinds.
        player.hurt(player.damageSources().genericKill(), 1000.0F);
        TestGame.GAME.tick(200);
        assertEquals(Blocks.OAK_PLANKS.defaultBlockState(), level.getBlockState(planks));
        // The rewind restores the block and also drops its journal entry, so a later rewind cannot
        // replay it.
        assertEquals(List.of(), journalAt(planks));
        level.removeBlock(planks, false);
        TestGame.GAME.server.getPlayerList().remove(player);
        // The scene and the rewind reached Dev and the weather as well: they go back as they were.
        TestGame.PLAYER.load(dev);
        // Restores the saved clear time and rain flag; a rain duration is passed only when it was
        // raining before.
        level.setWeatherParameters(clearTime, raining ? 6000 : 0, raining, false);
    }

    @Test
    void journalSkipsAirFireAndRollbacks() throws ReflectiveOperationException {
        ServerLevel level = TestGame.GAME.server.overworld();
        BlockPos fireA = AREA.offset(0, 0, 10);
        BlockPos fireB = fireA.offset(1, 0, 0);
        level.setBlockAndUpdate(fireA, Blocks.FIRE.defaultBlockState());
        level.setBlockAndUpdate(fireB, Blocks.FIRE.defaultBlockState());
        TestGame.GAME.tick(45);
        // Fire placed over whatever lies at those spots must not log the block beneath fireA or
        // either fire block itself.
        assertEquals(List.of(), journalAt(fireA.below()));
        assertEquals(List.of(), journalAt(fireB));

        BlockPos planks = AREA.offset(0, 0, 20);
        level.setBlockAndUpdate(planks, Blocks.OAK_PLANKS.defaultBlockState());
        level.setBlockAndUpdate(planks.above(), Blocks.FIRE.defaultBlockState());
        // While the flag is set, burning is not journaled. The finally block resets it even if
        // ticking throws, so later tests still get journaling.
        WorldJournal.isRollingBack = true;
        try {
            TestGame.GAME.tick(45);
        } finally {
            WorldJournal.isRollingBack = false;
        }
        // The planks really burned away, so the empty journal shows the flag suppressed logging
        // rather than the fire failing.
        assertTrue(level.getBlockState(planks).isAir());
        assertEquals(List.of(), journalAt(planks));
    }
}
