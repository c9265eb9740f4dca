package net.pririrex.iseng.events;

import net.pririrex.iseng.network.DayChangePacket;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Announces day changes with the day number counted from 1: day time 0 to 23999 is day 1, and
 * 24000 is day 2.
 */
public class DayCounterHandler {

    /**
     * A value of -1 means no baseline yet. It is reset on server start, so a second world opened
     * in the same session starts fresh.
     */
    private static long lastRecordedDay = -1;

    @SubscribeEvent
    public static void onServerStarting(ServerStartingEvent event) {
        lastRecordedDay = -1;
    }
    @SubscribeEvent
    public static void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        Player player = event.getEntity();
        
        if (player instanceof ServerPlayer) {
            net.minecraft.server.level.ServerPlayer serverPlayer = (net.minecraft.server.level.ServerPlayer) player;
            
            // Cek apakah ini pertama kalinya login
            if (!serverPlayer.getPersistentData().contains("iseng_played_before")) {
                // The flag is written before anything is sent, so the check passes only on a
                // player's first login.
                serverPlayer.getPersistentData().putBoolean("iseng_played_before", true);
                
                // Gunakan waktu dunia asli untuk sinkronisasi awal
                long dayTime = serverPlayer.level().getDayTime();
                int currentDay = (int) (dayTime / 24000L) + 1;

                // Hanya kirim notifikasi jika masih hari pertama
                if (currentDay == 1) {
                    // A first login after day 1 gets no packet; it waits for the next change from
                    // the tick handler.
                    PacketDistributor.sendToPlayer(serverPlayer, new DayChangePacket(currentDay));
                }
            }
        }
    }

    @SubscribeEvent
    public static void onLevelTick(LevelTickEvent.Post event) {
        // Only the server-side overworld drives the counter, so other dimensions cannot send
        // duplicates.
        if (event.getLevel().isClientSide() || event.getLevel().dimension() != Level.OVERWORLD) return;
        ServerLevel level = (ServerLevel) event.getLevel();
        
        long realTimeDay = level.getDayTime();
        // For example, a day time of 50000 gives day 3.
        long currentDay = (realTimeDay / 24000L) + 1;

        // --- FITUR ANTI-DUPLIKAT ---
        if (lastRecordedDay == -1) {
            // The first tick only records a baseline, so loading a world announces nothing.
            lastRecordedDay = currentDay;
            return;
        }

        // --- CEK /time set ---
        if (currentDay < lastRecordedDay) {
            // Jika hari berkurang karena di-set, kita jadikan ini acuan agar tidak spam ke atas
            lastRecordedDay = currentDay - 1;
        }

        // HANYA kirim paket jika hari di Minecraft (Hari Asli) NAIK
        if (currentDay > lastRecordedDay) {
            // A drop from /time set lowers the baseline to one below the current day, so that day
            // is announced again.
            lastRecordedDay = currentDay;
            
            // Kirim hari asli sebagai integer
            PacketDistributor.sendToAllPlayers(new DayChangePacket((int)currentDay));
        }
    }

}
