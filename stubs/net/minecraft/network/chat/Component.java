// Stand-in for Minecraft's Component: only what this mod calls.
package net.minecraft.network.chat;

import java.util.List;

public interface Component {
    Style getStyle();

    List<Component> getSiblings();

    String getString();

    MutableComponent copy();

    MutableComponent plainCopy();

    static MutableComponent literal(String text) {
        return new MutableComponent(text, null, new Object[0]);
    }

    static MutableComponent translatable(String key, Object... args) {
        return new MutableComponent(null, key, args);
    }

    static MutableComponent empty() {
        return literal("");
    }
}
