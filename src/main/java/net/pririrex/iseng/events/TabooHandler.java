/*
 * Server-side chat filter that checks each message against a fixed table of phrases and, on a
 * match, suppresses the message and punishes the sender. Matching ignores case and works on whole
 * words. The matched value is either a line to show the player or the marker TOXIC_PUNISHMENT,
 * which selects punishToxicPlayer instead of punishPlayer. Both punishments stack mob effects,
 * play sounds and show an action-bar message.
 */
package net.pririrex.iseng.events;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import net.pririrex.iseng.init.ModSounds;
import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LightningBolt;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.ServerChatEvent;

public class TabooHandler {

    /**
     * Maps a lowercase trigger phrase to its response text or to the toxic marker. It is filled
     * once in the static block and only read afterwards. Keys must stay lowercase because messages
     * are lowercased before matching.
     */
    private static final Map<String, String> TABOO_RESPONSES = new HashMap<>();

    static {
        // Void Wizard
        TABOO_RESPONSES.put("return by death", "Don't you dare...");
        TABOO_RESPONSES.put("rewind time", "Silence.");
        TABOO_RESPONSES.put("go back in time", "Some secrets must be kept.");
        TABOO_RESPONSES.put("i can go back in time", "Time flows only forward for them.");
        TABOO_RESPONSES.put("i can go back alive", "Are you truly alive?");
        TABOO_RESPONSES.put("rem", "Who?");

        // Witch of Envy
        TABOO_RESPONSES.put("let me die", "You don't have permission.");
        TABOO_RESPONSES.put("i want to die", "Rest is for the living.");
        TABOO_RESPONSES.put("i know what happens", "Knowledge is a heavy burden.");
        TABOO_RESPONSES.put("i know the future", "The future belongs to me.");
        TABOO_RESPONSES.put("i died before", "And you will die again.");
        TABOO_RESPONSES.put("i died again", "And you will do.");
        TABOO_RESPONSES.put("leave me alone", "Never.");
        TABOO_RESPONSES.put("kill me", "I will decide when you rest.");
        TABOO_RESPONSES.put("i give up", "You are not allowed to yield.");
        TABOO_RESPONSES.put("ive seen this", "Close your eyes then.");
        TABOO_RESPONSES.put("im immortal", "You know nothing of death.");
        TABOO_RESPONSES.put("i cannot die", "Pain is eternal.");

        // Arsenal Tambahan
        TABOO_RESPONSES.put("satella", "She is watching.");
        TABOO_RESPONSES.put("witch of envy", "Do not speak her name.");

        // Daftar Maut (Kekerasan & Kasar) -> Kita beri kode khusus "TOXIC_PUNISHMENT"
        String toxicTag = "TOXIC_PUNISHMENT";

        TABOO_RESPONSES.put("fuck you", toxicTag);
        TABOO_RESPONSES.put("fuck", toxicTag);
        TABOO_RESPONSES.put("little shit", toxicTag);
        TABOO_RESPONSES.put("shit", toxicTag);
        TABOO_RESPONSES.put("bitch", toxicTag);
        TABOO_RESPONSES.put("little bitch", toxicTag);
        TABOO_RESPONSES.put("cunt", toxicTag);
        TABOO_RESPONSES.put("little cunt", toxicTag);
    }

    @SubscribeEvent
    public static void onChatMessage(ServerChatEvent event) {
        // Lowercasing the plain text lets the lowercase keys match any capitalization, e.g. "Witch
        // Of Envy" matches "witch of envy".
        String message = event.getMessage().getString().toLowerCase();
        ServerPlayer player = event.getPlayer();

        String triggeredResponse = null;

        // HashMap iteration order is unspecified and the loop stops at the first hit. So when a
        // message contains several keys ("i can go back in time" also contains "go back in time"),
        // this code does not fix which response is chosen.
        for (Map.Entry<String, String> entry : TABOO_RESPONSES.entrySet()) {
            // A key matches only as whole words, so it does not fire inside longer words; "rem"
            // does not match "remember".
            if (Pattern.compile("\\b" + Pattern.quote(entry.getKey()) + "\\b").matcher(message).find()) {
                triggeredResponse = entry.getValue();
                break;
            }
        }

        if (triggeredResponse != null) {
            // Cancelling the chat event keeps the message from being broadcast, so other players
            // never see the matched text.
            event.setCanceled(true);

            if (triggeredResponse.equals("TOXIC_PUNISHMENT")) {
                // Jika omongannya kasar, panggil efek kutukan tambahan!
                punishToxicPlayer(player);
            } else {
                // Jika topik Void Wizard/Envy biasa, panggil efek standar
                punishPlayer(player, triggeredResponse);
            }
        }
    }

    // --- EFEK STANDAR (Untuk VOID dan ENVY) ---
    private static void punishPlayer(ServerPlayer player, String customMessage) {
        // Durations are in ticks at 20 per second, so 60 is three seconds. Amplifier 255 on
        // slowness and weakness is effectively total, and resistance amplifier 4 (level V) blocks
        // most damage while it lasts. The three false flags make each effect non-ambient, with no
        // particles and no icon.
        player.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, 60, 0, false, false, false));
        player.addEffect(new MobEffectInstance(MobEffects.CONFUSION, 160, 1, false, false, false));
        player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 60, 255, false, false, false));
        player.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 60, 255, false, false, false));
        player.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 60, 4, false, false, false));

        // Health is only lowered, never raised: a player at 20 drops to 6 (three hearts), and a
        // player at 4 stays at 4. animateHurt plays the hurt flash without dealing damage.
        if (player.getHealth() > 6.0F) {
            player.setHealth(6.0F);
            player.animateHurt(0.0F);
        }

        ((ServerLevel)player.level()).sendParticles(ParticleTypes.SQUID_INK, player.getX(), player.getY() + 1.5, player.getZ(), 50, 0.5, 0.5, 0.5, 0.1);
        // The heartbeat goes by packet to this player alone. The whisper is played with a null
        // source player, so everyone near that position hears it.
        player.connection.send(new ClientboundSoundPacket(ModSounds.HEARTBEAT, SoundSource.PLAYERS, player.getX(), player.getY(), player.getZ(), 2.0F, 0.8F, player.getRandom().nextLong()));
        player.level().playSound(null, player.blockPosition(), ModSounds.HORROR_WHISPER.get(), SoundSource.PLAYERS, 1.0F, 1.0F);

        // The true flag shows the text in the action bar instead of the chat log.
        player.displayClientMessage(Component.literal(customMessage).withStyle(ChatFormatting.DARK_RED, ChatFormatting.ITALIC, ChatFormatting.BOLD), true);
    }

    // --- EFEK TAMBAHAN KHUSUS (Untuk KASAR) ---
    private static void punishToxicPlayer(ServerPlayer player) {
        // Efek Kutukan
        player.addEffect(new MobEffectInstance(MobEffects.LEVITATION, 60, 10, false, false, false)); // Naik brutal lalu jatuh
        // Wither at 200 ticks with amplifier 1 is level II for ten seconds, and it can keep
        // hurting after the levitation ends.
        player.addEffect(new MobEffectInstance(MobEffects.WITHER, 200, 1, false, false, false)); // Racun Pembusuk (10 detik)
        player.addEffect(new MobEffectInstance(MobEffects.HUNGER, 200, 2, false, false, false)); // Lapar parah
        player.addEffect(new MobEffectInstance(MobEffects.CONFUSION, 250, 1, false, false, false)); // Layar miring-miring

        // 1. Lempar barang di tangan
        if (!player.getMainHandItem().isEmpty()) {
            // drop(true) throws the entire main-hand stack, not just one item. The empty check
            // skips the call when there is nothing to drop.
            player.drop(true);
        }

        // 2. Petir Visual Palsu
        LightningBolt lightning = EntityType.LIGHTNING_BOLT.create(player.level());
        if (lightning != null) {
            lightning.moveTo(player.position());
            // A visual-only bolt shows the strike but sets no fire and deals no damage.
            lightning.setVisualOnly(true);
            player.level().addFreshEntity(lightning);
        }

        // Suara Tawa Penyihir
        player.level().playSound(null, player.blockPosition(), ModSounds.WITCH_LAUGH.get(), SoundSource.PLAYERS, 1.0F, 1.0F);

        // Teguran Keras
        player.displayClientMessage(Component.literal("Watch your tongue.").withStyle(ChatFormatting.RED, ChatFormatting.BOLD, ChatFormatting.BOLD), true);
    }
}
