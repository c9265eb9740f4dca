// Stand-in for Minecraft's SummonCommand: what the host needs to summon an entity.
package net.minecraft.server.commands;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.phys.Vec3;

public final class SummonCommand {
    private SummonCommand() {
    }

    // summon <entity> [x y z] (numbers or ~offsets from the source): a mob is finalized for a command, then the
    // entity joins unless that removed it.
    public static void register(Commands commands) {
        commands.register("summon", (source, args) -> {
            ResourceLocation id = args.length > 1 ? ResourceLocation.tryParse(args[1]) : null;
            if (id == null || !BuiltInRegistries.ENTITY_TYPE.containsKey(id)) {
                source.sendFailure(Component.literal("Can't find element '" + (args.length > 1 ? args[1] : "") + "'"));
                return 0;
            }
            // Relative ~ coordinates count from the source entity here, or from 0,0,0 without one,
            // where the game uses the source's own position; no success message is sent and no
            // position bounds are checked.
            Vec3 at = source.getEntity() == null ? Vec3.ZERO : source.getEntity().position();
            Entity entity = BuiltInRegistries.ENTITY_TYPE.get(id).create(source.getLevel());
            entity.moveTo(coordinate(args, 2, at.x), coordinate(args, 3, at.y), coordinate(args, 4, at.z), entity.getYRot(), entity.getXRot());
            if (entity instanceof Mob mob) mob.finalizeSpawn(source.getLevel(), new DifficultyInstance(1.5F), MobSpawnType.COMMAND, null);
            return entity.isRemoved() || source.getLevel().addFreshEntity(entity) ? 1 : 0;
        });
    }

    private static double coordinate(String[] args, int index, double from) {
        if (args.length <= index) return from;
        String arg = args[index];
        return arg.startsWith("~") ? from + (arg.length() == 1 ? 0.0 : Double.parseDouble(arg.substring(1))) : Double.parseDouble(arg);
    }
}
