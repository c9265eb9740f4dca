// Stand-in for Minecraft's Style: only what this mod calls.
package net.minecraft.network.chat;

import java.util.Objects;

import net.minecraft.ChatFormatting;

public final class Style {
    public static final Style EMPTY = new Style(null, null, null, null, null, null);
    /**
     * Color is a bare RGB Integer here, where Minecraft's Style holds a TextColor, and Minecraft's
     * click, hover, insertion and font fields are absent, so equals and hashCode compare only
     * these six.
     */
    private final Integer color;
    private final Boolean bold;
    private final Boolean italic;
    private final Boolean underlined;
    private final Boolean strikethrough;
    private final Boolean obfuscated;

    private Style(Integer color, Boolean bold, Boolean italic, Boolean underlined, Boolean strikethrough, Boolean obfuscated) {
        this.color = color;
        this.bold = bold;
        this.italic = italic;
        this.underlined = underlined;
        this.strikethrough = strikethrough;
        this.obfuscated = obfuscated;
    }

    public Style withColor(Integer rgb) {
        return new Style(rgb, bold, italic, underlined, strikethrough, obfuscated);
    }

    public Style withBold(Boolean value) {
        return new Style(color, value, italic, underlined, strikethrough, obfuscated);
    }

    public Style withItalic(Boolean value) {
        return new Style(color, bold, value, underlined, strikethrough, obfuscated);
    }

    public Style applyFormat(ChatFormatting format) {
        return switch (format) {
            case OBFUSCATED -> new Style(color, bold, italic, underlined, strikethrough, true);
            case BOLD -> withBold(true);
            case STRIKETHROUGH -> new Style(color, bold, italic, underlined, true, obfuscated);
            case UNDERLINE -> new Style(color, bold, italic, true, strikethrough, obfuscated);
            case ITALIC -> withItalic(true);
            case RESET -> EMPTY;
            default -> withColor(format.getColor());
        };
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof Style s && Objects.equals(color, s.color) && Objects.equals(bold, s.bold)
                && Objects.equals(italic, s.italic) && Objects.equals(underlined, s.underlined)
                && Objects.equals(strikethrough, s.strikethrough) && Objects.equals(obfuscated, s.obfuscated);
    }

    @Override
    public int hashCode() {
        return Objects.hash(color, bold, italic, underlined, strikethrough, obfuscated);
    }

    @Override
    public String toString() {
        return "Style{color=" + color + ", bold=" + bold + ", italic=" + italic + ", underlined=" + underlined
                + ", strikethrough=" + strikethrough + ", obfuscated=" + obfuscated + "}";
    }
}
