// Stand-in for Minecraft's EntityAnchorArgument: only what this mod calls.
package net.minecraft.commands.arguments;


public class EntityAnchorArgument {
    public enum Anchor {
        FEET("feet"),
        EYES("eyes");

        private final String name;

        Anchor(String name) {
            this.name = name;
        }
    }
}
