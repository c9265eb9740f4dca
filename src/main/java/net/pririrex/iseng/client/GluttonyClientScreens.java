/*
 * Builds the client-side menus that the server opens through an open-screen packet, and turns each
 * player choice into an action packet sent back to the server. openScreen picks one of five Screen
 * subclasses by a numeric screen type and hands over the packet's entry list where that screen
 * needs it. The true-name prompt sends either a guess or a cancel when it closes. The list screen
 * sends a discard for each clicked row and drops that row locally. The two form grids build
 * preview entities in the client level, narrow them with a search box and send the chosen form id,
 * while the life-creation screen sends one of three fixed keys.
 */
package net.pririrex.iseng.client;

import java.util.ArrayList;
import java.util.List;

import net.pririrex.iseng.network.GluttonyActionPacket;
import net.pririrex.iseng.network.GluttonyOpenScreenPacket;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.network.PacketDistributor;
import org.lwjgl.glfw.GLFW;

public class GluttonyClientScreens {

    /**
     * A screen type that matches no case leaves the current screen open and does nothing. For the
     * name prompt only the first entry's subtitle is read, and an empty list falls back to the
     * default prompt. The two list panels share one class and differ only in the boolean flag.
     */
    public static void openScreen(int screenType, List<GluttonyOpenScreenPacket.EntryData> entries) {
        Minecraft mc = Minecraft.getInstance();
        switch (screenType) {
            case GluttonyOpenScreenPacket.SCREEN_GUESS_NAME -> {
                String subtitle = entries.isEmpty() ? "Enter the target's true name, then strike them:" : entries.get(0).subtitle();
                mc.setScreen(new NameGuessScreen(subtitle));
            }
            case GluttonyOpenScreenPacket.SCREEN_MEMORIES_PANEL -> mc.setScreen(new EatenListScreen(true, entries));
            case GluttonyOpenScreenPacket.SCREEN_NAMES_PANEL -> mc.setScreen(new EatenListScreen(false, entries));
            case GluttonyOpenScreenPacket.SCREEN_SOLAR_ECLIPSE -> mc.setScreen(new SolarEclipseScreen(entries));
            case GluttonyOpenScreenPacket.SCREEN_LIFE_CREATION -> mc.setScreen(new LifeCreationScreen());
            case GluttonyOpenScreenPacket.SCREEN_LUST_TRANSMUTATION -> mc.setScreen(new LustTransmutationScreen());
        }
    }

    // ---------------------------------------------------------
    // True Name Input Screen
    // ---------------------------------------------------------
    public static class NameGuessScreen extends Screen {
        /**
         * Created again on every init, so any text typed before a resize is lost along with the
         * old box.
         */
        private EditBox nameBox;
        private final String promptSubtitle;
        /**
         * Becomes true once a guess has been sent; onClose reads it so that a cancel is sent only
         * when no guess went out.
         */
        private boolean submitted = false;

        public NameGuessScreen(String promptSubtitle) {
            super(Component.literal("Authority of Gluttony - True Name"));
            // A null subtitle gets the same default text that openScreen uses for an empty entry
            // list.
            this.promptSubtitle = promptSubtitle != null ? promptSubtitle : "Enter the target's true name, then strike them:";
        }

        @Override
        protected void init() {
            super.init();
            int centerX = this.width / 2;
            int centerY = this.height / 2;

            // Name EditBox
            this.nameBox = new EditBox(this.font, centerX - 100, centerY - 10, 200, 20, Component.literal("Target Name"));
            // Guesses longer than 64 characters cannot be typed.
            this.nameBox.setMaxLength(64);
            this.nameBox.setValue("");
            this.addRenderableWidget(this.nameBox);
            // Focus goes to the box at once, so the player can type without clicking it first.
            this.setInitialFocus(this.nameBox);
            this.nameBox.setFocused(true);

            // Submit Button
            this.addRenderableWidget(Button.builder(Component.literal("Confirm Name").withStyle(ChatFormatting.GOLD), btn -> {
                submitGuess();
            }).bounds(centerX - 100, centerY + 18, 96, 20).build());

            // Cancel Button
            this.addRenderableWidget(Button.builder(Component.literal("Close"), btn -> {
                this.onClose();
            }).bounds(centerX + 4, centerY + 18, 96, 20).build());
        }

        private void submitGuess() {
            // The flag is set before anything is sent, so any later close of this screen does not
            // also send a cancel.
            this.submitted = true;
            // Surrounding spaces are removed, but an empty guess is still sent; the server
            // receives the empty string as is.
            String guess = this.nameBox.getValue().trim();
            PacketDistributor.sendToServer(new GluttonyActionPacket(GluttonyActionPacket.ACTION_SUBMIT_GUESS, guess, new net.minecraft.nbt.CompoundTag()));
            // Calls the parent close directly and skips this class's onClose override, so the
            // guess is the only packet sent.
            super.onClose();
        }

        @Override
        public void onClose() {
            // Closing without submitting cancels the eating action
            if (!this.submitted) {
                PacketDistributor.sendToServer(new GluttonyActionPacket(GluttonyActionPacket.ACTION_CANCEL_GUESS, "", new net.minecraft.nbt.CompoundTag()));
            }
            super.onClose();
        }

        @Override
        public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
            // Submit on Enter
            if (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER) {
                submitGuess();
                return true;
            }
            return super.keyPressed(keyCode, scanCode, modifiers);
        }

        @Override
        public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
            this.renderBackground(guiGraphics, mouseX, mouseY, partialTick);
            
            // The 240 by 105 panel is centred and lifted 6 pixels; on a 480 by 270 screen px = 120
            // and py = (270 - 105) / 2 - 6 = 76.
            int panelW = 240;
            int panelH = 105;
            int px = (this.width - panelW) / 2;
            int py = (this.height - panelH) / 2 - 6;

            // Draw elegant panel
            guiGraphics.fill(px - 2, py - 2, px + panelW + 2, py + panelH + 2, -5605632); // Border
            guiGraphics.fill(px, py, px + panelW, py + panelH, -300806888); // Dark background

            // Title and subtitle
            guiGraphics.drawCenteredString(this.font, this.title, this.width / 2, py + 10, 16766720);
            guiGraphics.drawCenteredString(this.font, Component.literal(this.promptSubtitle), this.width / 2, py + 26, 13421772);

            // Widgets are drawn after the panel so the edit box and buttons appear on top of it.
            super.render(guiGraphics, mouseX, mouseY, partialTick);
        }

        @Override
        public boolean isPauseScreen() {
            return false;
        }
    }

    // ---------------------------------------------------------
    // Recall / List Memories Screens
    // ---------------------------------------------------------
    public static class EatenListScreen extends Screen {
        /**
         * Chooses the wording of the title and empty message, and which discard action a click
         * sends.
         */
        private final boolean isMemories;
        private final List<GluttonyOpenScreenPacket.EntryData> entries;
        /**
         * Pixel distance the list has scrolled down; mouseScrolled keeps it between 0 and the list
         * overflow.
         */
        private int scrollOffset = 0;

        public EatenListScreen(boolean isMemories, List<GluttonyOpenScreenPacket.EntryData> entries) {
            super(Component.literal(isMemories ? "Devoured Memories (Click to Discard & Return)" : "Devoured Names (Click to Discard & Return)"));
            this.isMemories = isMemories;
            // Rows are removed from this copy on click, so the caller's list is left as it was.
            this.entries = new ArrayList<>(entries);
        }

        @Override
        protected void init() {
            super.init();
            this.addRenderableWidget(Button.builder(Component.literal("Close"), btn -> {
                this.onClose();
            }).bounds(this.width / 2 - 45, this.height - 28, 90, 20).build());
        }

        @Override
        public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
            this.renderBackground(guiGraphics, mouseX, mouseY, partialTick);
            guiGraphics.drawCenteredString(this.font, this.title, this.width / 2, 14, 16766720);

            // render and mouseClicked repeat these layout numbers, so a change here must be made
            // in both places or clicks will miss the drawn rows.
            int boxW = 280;
            int startX = (this.width - boxW) / 2;
            int startY = 36;
            int endY = this.height - 36;

            guiGraphics.fill(startX - 4, startY - 4, startX + boxW + 4, endY + 4, -871362538);

            if (entries.isEmpty()) {
                String emptyMsg = isMemories ? "No memories devoured yet." : "No names devoured yet.";
                guiGraphics.drawCenteredString(this.font, Component.literal(emptyMsg), this.width / 2, (startY + endY) / 2, 8947848);
            } else {
                int rowH = 30;
                for (int i = 0; i < entries.size(); i++) {
                    // Row i starts 30 pixels below the previous one, shifted up by the scroll;
                    // with i = 3 and a scroll of 20, ry = 36 + 90 - 20 = 106.
                    int ry = startY + i * rowH - scrollOffset;
                    // A row is skipped only when it lies wholly above startY or begins lower than
                    // one row height above endY.
                    if (ry + rowH < startY || ry > endY - rowH) continue;

                    GluttonyOpenScreenPacket.EntryData entry = entries.get(i);
                    // The hover area covers the 28 pixels a row actually fills and leaves out the
                    // 2-pixel gap below it.
                    boolean hovered = mouseX >= startX && mouseX <= startX + boxW && mouseY >= ry && mouseY <= ry + rowH - 2;
                    int bg = hovered ? -582343407 : -870441432;
                    int border = hovered ? -22016 : -12303275;

                    // The border colour fills the whole row, and the background is then drawn 1
                    // pixel inside it, leaving a 1-pixel outline.
                    guiGraphics.fill(startX, ry, startX + boxW, ry + rowH - 2, border);
                    guiGraphics.fill(startX + 1, ry + 1, startX + boxW - 1, ry + rowH - 3, bg);

                    guiGraphics.drawString(this.font, Component.literal(entry.title()).withStyle(ChatFormatting.GOLD), startX + 8, ry + 5, 16766720);
                    guiGraphics.drawString(this.font, Component.literal(entry.subtitle()), startX + 8, ry + 16, 12303291);

                    if (hovered) {
                        // The label appears only on hover, but a click anywhere in the row
                        // discards it.
                        guiGraphics.drawString(this.font, Component.literal("[Discard]").withStyle(ChatFormatting.RED), startX + boxW - 54, ry + 10, 16733525);
                    }
                }
            }

            super.render(guiGraphics, mouseX, mouseY, partialTick);
        }

        @Override
        public boolean mouseClicked(double mouseX, double mouseY, int button) {
            // Only the left button discards; other buttons go to the parent handler.
            if (button == GLFW.GLFW_MOUSE_BUTTON_LEFT) {
                int boxW = 280;
                int startX = (this.width - boxW) / 2;
                int startY = 36;
                int endY = this.height - 36;
                int rowH = 30;

                for (int i = 0; i < entries.size(); i++) {
                    int ry = startY + i * rowH - scrollOffset;
                    // The same visibility test as in render, so a row that is not drawn cannot be
                    // clicked.
                    if (ry + rowH < startY || ry > endY - rowH) continue;

                    if (mouseX >= startX && mouseX <= startX + boxW && mouseY >= ry && mouseY <= ry + rowH - 2) {
                        GluttonyOpenScreenPacket.EntryData entry = entries.get(i);
                        int action = isMemories ? GluttonyActionPacket.ACTION_DISCARD_MEMORY : GluttonyActionPacket.ACTION_DISCARD_NAME;
                        
                        // The server is told which entry to discard by the entry's id; title and
                        // subtitle are display text only.
                        PacketDistributor.sendToServer(new GluttonyActionPacket(action, entry.id(), new net.minecraft.nbt.CompoundTag()));
                        
                        // The row is dropped locally without waiting for the server, and the rows
                        // below move up one slot. The return straight after ends the loop, so the
                        // shifted indexes are never read in this call.
                        entries.remove(i);
                        return true;
                    }
                }
            }
            return super.mouseClicked(mouseX, mouseY, button);
        }

        @Override
        public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
            // The overflow is the list height minus a 76-pixel margin; with 10 entries on a
            // 240-pixel screen it is 300 - 164 = 136, and a list that fits gives 0.
            int maxScroll = Math.max(0, entries.size() * 30 - (this.height - 76));
            // Each unit of wheel movement scrolls 20 pixels. A positive amount, which is wheel up,
            // lowers the offset and moves toward the top.
            this.scrollOffset = Mth.clamp(this.scrollOffset - (int) (verticalAmount * 20), 0, maxScroll);
            return true;
        }

        @Override
        public boolean isPauseScreen() {
            return false;
        }
    }

    // ---------------------------------------------------------
    // Solar Eclipse Form Selection Screen
    // ---------------------------------------------------------
    public static class SolarEclipseScreen extends Screen {
        /**
         * The packet entries are kept so each init can build the cards again from them.
         */
        private final List<GluttonyOpenScreenPacket.EntryData> rawEntries;
        private final List<EclipseFormCard> allCards = new ArrayList<>();
        /**
         * The subset of allCards matching the search text, in allCards order; render and
         * mouseClicked both index into this list.
         */
        private final List<EclipseFormCard> filteredCards = new ArrayList<>();

        private EditBox searchBox;
        private int scrollOffset = 0;
        private double lastMouseX = -1;
        private double lastMouseY = -1;

        /**
         * One selectable form: its id, a preview entity made in the client level, the name to
         * show, and the NBT variants the player can cycle through.
         */
        private static class EclipseFormCard {
            final ResourceLocation formId;
            final LivingEntity previewEntity;
            final String displayName;

            final List<net.minecraft.nbt.CompoundTag> variants;
            /**
             * Changed only by the click handler, which wraps it modulo the variant count so it
             * stays in range.
             */
            int variantIndex = 0;

            EclipseFormCard(ResourceLocation formId, LivingEntity previewEntity, String displayName, List<net.minecraft.nbt.CompoundTag> variants) {
                this.formId = formId;
                this.previewEntity = previewEntity;
                this.displayName = displayName;
                this.variants = variants;
            }

            /**
             * Saves the preview's current NBT, merges the variant over it and loads the result, so
             * only keys present in the variant change. Keys set by an earlier variant remain when
             * the next variant leaves them out. An empty list, an index out of range or an empty
             * variant tag leaves the entity as it is, and any exception is swallowed with the
             * entity in whatever state it reached.
             */
            void applyVariant() {
                if (!variants.isEmpty() && variantIndex < variants.size()) {
                    try {
                        net.minecraft.nbt.CompoundTag variant = variants.get(variantIndex);
                        if (!variant.isEmpty()) {
                            net.minecraft.nbt.CompoundTag base = new net.minecraft.nbt.CompoundTag();
                            previewEntity.saveWithoutId(base);
                            base.merge(variant);
                            previewEntity.load(base);
                        }
                    } catch (Exception ignored) {}
                }
            }
        }

        /**
         * The list is stored as given, with no copy taken.
         */
        public SolarEclipseScreen(List<GluttonyOpenScreenPacket.EntryData> rawEntries) {
            super(Component.literal("Solar Eclipse - Mimicry Selection"));
            this.rawEntries = rawEntries;
        }

        @Override
        protected void init() {
            super.init();
            // Cleared first so an init after a resize does not add the same cards twice; the
            // preview entities and variant positions are built again.
            this.allCards.clear();

            // Parse raw entries and construct preview entities
            if (minecraft != null && minecraft.level != null) {
                for (GluttonyOpenScreenPacket.EntryData data : rawEntries) {
                    // tryParse returns null for a malformed id, and that entry is skipped.
                    net.minecraft.resources.ResourceLocation formId = net.minecraft.resources.ResourceLocation.tryParse(data.id());
                    if (formId == null) continue;

                    net.minecraft.world.entity.EntityType<?> type = net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE.get(formId);
                    
                    if (type != null) {
                        net.minecraft.world.entity.Entity entity = type.create(minecraft.level);
                        // Only types whose created entity is living become cards; other entries
                        // are dropped without notice.
                        if (entity instanceof LivingEntity living) {
                            java.util.List<net.minecraft.nbt.CompoundTag> variants = new java.util.ArrayList<>();
                            // Variants come from a list under the entry's extra tag; each element
                            // is read as a compound, and an absent list leaves the card with none.
                            if (data.extraTag().contains("Variants", Tag.TAG_LIST)) {
                                net.minecraft.nbt.ListTag vList = data.extraTag().getList("Variants", Tag.TAG_COMPOUND);
                                for (int i = 0; i < vList.size(); i++) {
                                    variants.add(vList.getCompound(i));
                                }
                            }
                            EclipseFormCard card = new EclipseFormCard(formId, living, data.title(), variants);
                            // Applied at once so the preview starts in the first variant, which
                            // matches variantIndex 0.
                            card.applyVariant();
                            this.allCards.add(card);
                        }
                    }
                }
            }

            // Search bar
            this.searchBox = new EditBox(this.font, this.width / 2 - 140, 28, 175, 20, Component.literal("Search"));
            // The responder runs on every change to the text, so the grid narrows while the player
            // types.
            this.searchBox.setResponder(this::updateFilter);
            this.addRenderableWidget(this.searchBox);

            // Reset form button
            this.addRenderableWidget(Button.builder(Component.literal("Reset Form").withStyle(ChatFormatting.YELLOW), btn -> {
                // Sends the clear action with an empty id and an empty tag, then closes without
                // selecting a form.
                PacketDistributor.sendToServer(new GluttonyActionPacket(GluttonyActionPacket.ACTION_CLEAR_ECLIPSE, "", new net.minecraft.nbt.CompoundTag()));
                this.onClose();
            }).bounds(this.width / 2 + 42, 28, 98, 20).build());

            // An empty query is contained in every name, so this fills the grid with all cards and
            // resets the scroll.
            this.updateFilter("");
        }

        private void updateFilter(String query) {
            this.filteredCards.clear();
            // The match is a case-insensitive substring test on the display name only; the form id
            // is not searched here.
            String lower = query.toLowerCase();
            for (EclipseFormCard card : this.allCards) {
                if (card.displayName.toLowerCase().contains(lower)) {
                    this.filteredCards.add(card);
                }
            }
            // The scroll goes back to the top because the old offset could exceed the height of a
            // shorter filtered grid.
            this.scrollOffset = 0;
        }

        @Override
        public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
            lastMouseX = mouseX;
            lastMouseY = mouseY;

            this.renderBackground(guiGraphics, mouseX, mouseY, partialTick);
            super.render(guiGraphics, mouseX, mouseY, partialTick);

            guiGraphics.drawCenteredString(this.font, this.title, this.width / 2, 10, 16766720);

            // Also shown when the search matches nothing, not just when there are no cards.
            if (filteredCards.isEmpty()) {
                guiGraphics.drawCenteredString(this.font, Component.literal("Eat BOTH the Name and Memories of a target to unlock their form in Solar Eclipse."), this.width / 2, this.height / 2, 0xAAAAAA);
                return;
            }

            // Five 64-pixel columns make a 320-pixel grid centred on the screen; on a 400-pixel
            // width startX is 40, and card 7 falls in column 2 of row 1 at x = 168, y = 128 -
            // scroll.
            int cols = 5;
            int cellW = 64;
            int cellH = 64;
            int gap = 0;
            int startX = (this.width - cols * cellW) / 2;
            int startY = 64 - scrollOffset;

            for (int i = 0; i < filteredCards.size(); i++) {
                int col = i % cols;
                int row = i / cols;

                int x = startX + col * (cellW + gap);
                int y = startY + row * (cellH + gap);

                // Skip if outside view bounds
                if (y + cellH < 64 || y > this.height - 36) continue;

                EclipseFormCard card = filteredCards.get(i);
                boolean hovered = mouseX >= x && mouseX < x + cellW && mouseY >= y && mouseY < y + cellH;

                if (hovered) {
                    guiGraphics.fill(x, y, x + cellW, y + cellH, -2002094336);
                    String desc = card.displayName;
                    // Arrows and a 1-based counter appear only when there is more than one
                    // variant; with index 1 of 3 the footer reads the name followed by (2/3).
                    if (card.variants.size() > 1) {
                        desc += " (" + (card.variantIndex + 1) + "/" + card.variants.size() + ")";
                        guiGraphics.drawString(this.font, "<", x + 3, y + 28, 0xFFFFFF);
                        guiGraphics.drawString(this.font, ">", x + 55, y + 28, 0xFFFFFF);
                    }
                    // The hovered card's name is shown in one shared footer line rather than
                    // inside the cell.
                    guiGraphics.drawCenteredString(this.font, Component.literal(desc), this.width / 2, this.height - 24, 16777045);
                }

                // Render card slot preview
                float scale = 28f;
                // Forms up to 2 blocks tall draw at size 28, and taller ones shrink in proportion:
                // a 4-block entity gets 28 / 2 = 14.
                if (card.previewEntity.getBbHeight() > 2.0f) {
                    scale = 28f / (card.previewEntity.getBbHeight() / 2.0f);
                }
                // The size is floored at 6; a 10-block entity gives 5.6, truncated to 5 and raised
                // to 6. The look offsets are measured from the cell centre and a point 10 pixels
                // above its bottom, so the model turns toward the cursor.
                InventoryScreen.renderEntityInInventoryFollowsMouse(
                        guiGraphics, x, y, x + cellW, y + cellH,
                        Math.max(6, (int) scale), 0f, x + cellW / 2f - mouseX, (y + cellH - 10) - mouseY, card.previewEntity
                );
            }
        }

        @Override
        public boolean mouseClicked(double mouseX, double mouseY, int button) {
            if (button == GLFW.GLFW_MOUSE_BUTTON_LEFT) {
                // Mirrors the render layout; render adds a gap of 0, so the cell positions match.
                int cols = 5;
                int cellW = 64;
                int cellH = 64;
                int startX = (this.width - cols * cellW) / 2;
                int startY = 64 - scrollOffset;

                for (int i = 0; i < filteredCards.size(); i++) {
                    int col = i % cols;
                    int row = i / cols;
                    int x = startX + col * cellW;
                    int y = startY + row * cellH;

                    if (y + cellH < 64 || y > this.height - 36) continue;

                    if (mouseX >= x && mouseX < x + cellW && mouseY >= y && mouseY < y + cellH) {
                        EclipseFormCard card = filteredCards.get(i);
                        
                        // Handle prev/next variant toggle buttons
                        if (card.variants.size() > 1) {
                            // With several variants the left 14 pixels step back and the area past
                            // x + 50 steps forward, and a click between them selects the form.
                            // Stepping back from index 0 of 3 gives (0 - 1 + 3) % 3 = 2.
                            if (mouseX < x + 14) {
                                card.variantIndex = (card.variantIndex - 1 + card.variants.size()) % card.variants.size();
                                card.applyVariant();
                                return true;
                            } else if (mouseX > x + 50) {
                                card.variantIndex = (card.variantIndex + 1) % card.variants.size();
                                card.applyVariant();
                                return true;
                            }
                        }

                        // Selected
                        net.minecraft.nbt.CompoundTag selectedVariant = card.variants.isEmpty() ? new net.minecraft.nbt.CompoundTag() : card.variants.get(card.variantIndex);
                        PacketDistributor.sendToServer(new GluttonyActionPacket(GluttonyActionPacket.ACTION_SELECT_ECLIPSE, card.formId.toString(), selectedVariant));
                        this.onClose();
                        return true;
                    }
                }
            }
            return super.mouseClicked(mouseX, mouseY, button);
        }

        @Override
        public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
            int cols = 5;
            int cellH = 64;
            // The row count rounds up, so 12 cards make 3 rows; the overflow is rows times 64
            // minus height - 104, which is 192 - 196, clamped to 0, on a 300-pixel screen.
            int maxRows = (int) Math.ceil(filteredCards.size() / (double) cols);
            int maxScroll = Math.max(0, maxRows * cellH - (this.height - 104));
            this.scrollOffset = Mth.clamp(this.scrollOffset - (int) (verticalAmount * 20), 0, maxScroll);
            return true;
        }

        @Override
        public boolean isPauseScreen() {
            return false;
        }
    }

    // ---------------------------------------------------------
    // Life Creation Screen
    // ---------------------------------------------------------
    public static class LifeCreationScreen extends Screen {
        /**
         * key is what the server receives, title and subtitle are display text, and entityTypeId
         * picks the entity used for the preview.
         */
        private record BeastOption(String key, String title, String subtitle, ResourceLocation entityTypeId) {}

        /**
         * The order of this list fixes each card's position, and the previews list is indexed in
         * the same order.
         */
        private static final List<BeastOption> OPTIONS = List.of(
            new BeastOption("great_rabbit", "Great Rabbit", "Multiplies every 2s (max 100/chunk) & swarms foes", ResourceLocation.fromNamespaceAndPath("tensura", "horned_rabbit")),
            new BeastOption("black_serpent", "Black Serpent", "Inflicts Poison 10 & blackens/dissolves nearby blocks", ResourceLocation.fromNamespaceAndPath("tensura", "tempest_serpent")),
            new BeastOption("white_whale", "White Whale", "Splits into 2 copies & fires White Erasure Beams", ResourceLocation.fromNamespaceAndPath("tensura", "charybdis"))
        );

        /**
         * Holds one entry per option, in the same order, with null where no living preview could
         * be made; it stays empty when there is no client level.
         */
        private final List<LivingEntity> previews = new ArrayList<>();

        public LifeCreationScreen() {
            super(Component.literal("Witch of Gluttony - Life Creation"));
        }

        @Override
        protected void init() {
            super.init();
            this.previews.clear();
            if (this.minecraft != null && this.minecraft.level != null) {
                // Called here before any preview entity is created, and again at the start of
                // every render.
                GluttonyClientRenderer.ensureCustomBeastRenderersInstalled();
                for (BeastOption opt : OPTIONS) {
                    net.minecraft.world.entity.EntityType<?> type = net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE.get(opt.entityTypeId());
                    LivingEntity preview = null;
                    // The registry hands back its default type for a missing id, so presence is checked.
                    if (type != null && net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE.containsKey(opt.entityTypeId())) {
                        net.minecraft.world.entity.Entity entity = type.create(this.minecraft.level);
                        if (entity instanceof LivingEntity liv) {
                            preview = liv;
                            // Customize previews per beast
                            if ("great_rabbit".equals(opt.key())) {
                                // The preview's NBT is saved, its Variant set to 5 and loaded
                                // back; if this throws, the rabbit keeps its default look.
                                try {
                                    net.minecraft.nbt.CompoundTag tag = new net.minecraft.nbt.CompoundTag();
                                    preview.saveWithoutId(tag);
                                    tag.putInt("Variant", 5);
                                    preview.load(tag);
                                } catch (Exception ignored) {}
                                // The flag goes into the preview entity's persistent data, with a
                                // key that differs for each beast.
                                preview.getPersistentData().putBoolean("rezero_great_rabbit", true);
                            } else if ("black_serpent".equals(opt.key())) {
                                preview.getPersistentData().putBoolean("rezero_black_serpent", true);
                                preview.setCustomName(Component.literal("Black Serpent"));
                            } else if ("white_whale".equals(opt.key())) {
                                preview.getPersistentData().putBoolean("rezero_white_whale", true);
                                preview.setCustomName(Component.literal("White Whale"));
                            }
                        }
                    }
                    // Null previews are added too, so that index i still lines up with
                    // OPTIONS.get(i).
                    this.previews.add(preview);
                }
            }

            int centerX = this.width / 2;
            int centerY = this.height / 2;

            // Buttons under cards
            for (int i = 0; i < OPTIONS.size(); i++) {
                BeastOption opt = OPTIONS.get(i);
                // Cards are 100 pixels wide with their left edges 105 apart, starting 155 left of
                // centre; with centerX = 200 they start at 45, 150 and 255.
                int cardX = centerX - 155 + i * 105;
                int cardY = centerY - 50;

                // Each lambda captures its own opt, so every button sends the key of the card it
                // sits under and then closes the screen.
                this.addRenderableWidget(Button.builder(Component.literal("Create " + opt.title()).withStyle(ChatFormatting.GOLD), btn -> {
                    PacketDistributor.sendToServer(new GluttonyActionPacket(GluttonyActionPacket.ACTION_CREATE_BEAST, opt.key(), new net.minecraft.nbt.CompoundTag()));
                    this.onClose();
                }).bounds(cardX + 3, cardY + 86, 94, 20).build());
            }

            // Cancel button
            this.addRenderableWidget(Button.builder(Component.literal("Cancel"), btn -> {
                this.onClose();
            }).bounds(centerX - 45, centerY + 66, 90, 20).build());
        }

        @Override
        public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
            // Called every frame as well as in init; the preview entities are built only in init.
            GluttonyClientRenderer.ensureCustomBeastRenderersInstalled();
            this.renderBackground(guiGraphics, mouseX, mouseY, partialTick);

            int centerX = this.width / 2;
            int centerY = this.height / 2;

            guiGraphics.drawCenteredString(this.font, this.title, centerX, centerY - 76, 16766720);

            // Draw preview panels
            for (int i = 0; i < OPTIONS.size(); i++) {
                BeastOption opt = OPTIONS.get(i);
                int cardX = centerX - 155 + i * 105;
                int cardY = centerY - 50;

                // The hover area is the 100 by 110 card, and it controls both the border colour
                // and the subtitle.
                boolean hovered = mouseX >= cardX && mouseX < cardX + 100 && mouseY >= cardY && mouseY < cardY + 110;
                int border = hovered ? -22016 : -12303275;

                guiGraphics.fill(cardX - 1, cardY - 1, cardX + 101, cardY + 111, border);
                guiGraphics.fill(cardX, cardY, cardX + 100, cardY + 110, -585887716);

                // Title
                guiGraphics.drawCenteredString(this.font, Component.literal(opt.title()).withStyle(ChatFormatting.GOLD), cardX + 50, cardY + 6, 16766720);

                // The size check covers an empty previews list when init had no level, and the
                // null check covers options without a preview.
                if (i < this.previews.size() && this.previews.get(i) != null) {
                    LivingEntity preview = this.previews.get(i);
                    float scale = 24f;
                    // Entities taller than 1.8 blocks shrink in proportion: 3.6 blocks gives 24 /
                    // 2 = 12, with a floor of 5 applied below.
                    if (preview.getBbHeight() > 1.8f) {
                        scale = 24f / (preview.getBbHeight() / 1.8f);
                    }
                    // Any error while drawing the model is swallowed, and the card is then drawn
                    // without it.
                    try {
                        InventoryScreen.renderEntityInInventoryFollowsMouse(
                                guiGraphics, cardX + 10, cardY + 18, cardX + 90, cardY + 82,
                                Math.max(5, (int) scale), 0f,
                                cardX + 50f - mouseX, (cardY + 60f) - mouseY, preview
                        );
                    } catch (Throwable ignored) {}
                }

                // Subtitle
                if (hovered) {
                    // The hovered beast's subtitle uses one shared line between the title and the
                    // cards.
                    guiGraphics.drawCenteredString(this.font, Component.literal(opt.subtitle()), centerX, centerY - 62, 0xDDDDDD);
                }
            }

            // Widgets are drawn last, so the buttons sit on top of the card panels.
            super.render(guiGraphics, mouseX, mouseY, partialTick);
        }

        @Override
        public boolean isPauseScreen() {
            return false;
        }
    }

    // ---------------------------------------------------------
    // Lust Transmutation & Transfiguration Screen
    // ---------------------------------------------------------
    public static class LustTransmutationScreen extends Screen {
        /**
         * Static, so it is shared by every instance of this screen for as long as the class is
         * loaded; it records per id whether creating the type gives a living entity, so each type
         * is test-created at most once.
         */
        private static final java.util.Map<net.minecraft.resources.ResourceLocation, Boolean> LIVING_TYPE_CACHE = new java.util.HashMap<>();

        /**
         * A registry entity type offered as a form; its preview entity is created lazily the first
         * time the card is drawn.
         */
        private static class LustFormCard {
            final net.minecraft.resources.ResourceLocation formId;
            final net.minecraft.world.entity.EntityType<?> entityType;
            final String displayName;
            LivingEntity cachedPreview;
            boolean attemptedCreate = false;

            LustFormCard(net.minecraft.resources.ResourceLocation formId, net.minecraft.world.entity.EntityType<?> entityType, String displayName) {
                this.formId = formId;
                this.entityType = entityType;
                this.displayName = displayName;
            }

            /**
             * attemptedCreate is set first, so a failed or non-living creation is never retried
             * and the method keeps returning null. A card first drawn with no level also stays
             * without a preview. A non-living entity is discarded at once.
             */
            LivingEntity getOrCreatePreview() {
                if (!attemptedCreate) {
                    attemptedCreate = true;
                    net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
                    if (mc.level != null) {
                        try {
                            net.minecraft.world.entity.Entity e = this.entityType.create(mc.level);
                            if (e instanceof LivingEntity liv) {
                                this.cachedPreview = liv;
                            } else if (e != null) {
                                e.discard();
                            }
                        } catch (Throwable ignored) {}
                    }
                }
                return cachedPreview;
            }
        }

        private final List<LustFormCard> allCards = new ArrayList<>();
        private final List<LustFormCard> filteredCards = new ArrayList<>();

        private EditBox searchBox;
        private int scrollOffset = 0;

        public LustTransmutationScreen() {
            super(Component.literal("Lust - Transmutation & Transfiguration"));
        }

        @Override
        protected void init() {
            super.init();
            this.allCards.clear();

            if (this.minecraft != null && this.minecraft.level != null) {
                // Walks every registered entity type, so the grid can list forms from any
                // namespace.
                for (net.minecraft.world.entity.EntityType<?> type : net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE) {
                    net.minecraft.resources.ResourceLocation formId = net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE.getKey(type);
                    if (formId == null) continue;
                    // The player type is left out, as is any id whose path is shadow_clone or
                    // armor_stand or ends in _body, in every namespace.
                    if (type == net.minecraft.world.entity.EntityType.PLAYER) continue;

                    String path = formId.getPath();
                    if (path.endsWith("_body") || path.equals("shadow_clone") || path.equals("armor_stand")) continue;

                    // Cache whether each entity type creates a living entity
                    Boolean isLiving = LIVING_TYPE_CACHE.get(formId);
                    if (isLiving == null) {
                        try {
                            // The test entity is made only to check its class and is discarded
                            // straight after.
                            net.minecraft.world.entity.Entity test = type.create(this.minecraft.level);
                            isLiving = test instanceof LivingEntity;
                            if (test != null) {
                                test.discard();
                            }
                        } catch (Throwable ignored) {
                            // A type whose creation throws is recorded as not living, so it is
                            // left out and not tried again.
                            isLiving = false;
                        }
                        LIVING_TYPE_CACHE.put(formId, isLiving);
                    }

                    if (Boolean.TRUE.equals(isLiving)) {
                        // The type's description text is used as the shown name and as a search
                        // target.
                        String displayName = type.getDescription().getString();
                        this.allCards.add(new LustFormCard(formId, type, displayName));
                    }
                }
                // Sorted once, by lower-cased name, before filtering; filtered lists keep this
                // order.
                this.allCards.sort(java.util.Comparator.comparing(c -> c.displayName.toLowerCase()));
            }

            // Search box
            this.searchBox = new EditBox(this.font, this.width / 2 - 140, 28, 175, 20, Component.literal("Search"));
            this.searchBox.setResponder(this::updateFilter);
            this.addRenderableWidget(this.searchBox);
            // Focus starts in the search box, so typing filters the grid straight away.
            this.setInitialFocus(this.searchBox);

            // Reset button
            this.addRenderableWidget(Button.builder(Component.literal("Reset Form").withStyle(ChatFormatting.LIGHT_PURPLE), btn -> {
                // Sends the same clear action as the eclipse screen's reset button.
                PacketDistributor.sendToServer(new GluttonyActionPacket(GluttonyActionPacket.ACTION_CLEAR_ECLIPSE, "", new net.minecraft.nbt.CompoundTag()));
                this.onClose();
            }).bounds(this.width / 2 + 42, 28, 98, 20).build());

            this.updateFilter("");
        }

        private void updateFilter(String query) {
            this.filteredCards.clear();
            String lower = query.toLowerCase();
            for (LustFormCard card : this.allCards) {
                // Matches on the shown name or on the full id in namespace:path form, both
                // compared in lower case.
                if (card.displayName.toLowerCase().contains(lower) || card.formId.toString().toLowerCase().contains(lower)) {
                    this.filteredCards.add(card);
                }
            }
            // The scroll goes back to the top because the old offset could exceed a shorter
            // filtered grid.
            this.scrollOffset = 0;
        }

        @Override
        public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
            this.renderBackground(guiGraphics, mouseX, mouseY, partialTick);
            super.render(guiGraphics, mouseX, mouseY, partialTick);

            // Title
            guiGraphics.drawCenteredString(this.font, this.title, this.width / 2, 10, 16737996);

            int cols = 5;
            int cellW = 64;
            int cellH = 64;
            int gap = 0;
            // Uses the same 5-column, 64-pixel layout as the eclipse grid; mouseClicked and
            // mouseScrolled repeat these numbers.
            int startX = (this.width - cols * cellW) / 2;
            int startY = 64 - scrollOffset;

            for (int i = 0; i < filteredCards.size(); i++) {
                int col = i % cols;
                int row = i / cols;

                int x = startX + col * (cellW + gap);
                int y = startY + row * (cellH + gap);

                // Skip rendering if outside scroll view
                if (y + cellH < 64 || y > this.height - 36) continue;

                LustFormCard card = filteredCards.get(i);
                boolean hovered = mouseX >= x && mouseX < x + cellW && mouseY >= y && mouseY < y + cellH;

                if (hovered) {
                    guiGraphics.fill(x, y, x + cellW, y + cellH, -1999883384);
                    guiGraphics.drawCenteredString(this.font, Component.literal(card.displayName), this.width / 2, this.height - 24, 16746717);
                }

                // The preview is created on the first frame its cell is drawn, so a card never
                // scrolled into view never creates an entity.
                LivingEntity preview = card.getOrCreatePreview();
                if (preview != null) {
                    float scale = 28f;
                    // The same sizing as the eclipse grid: size 28 up to 2 blocks, scaled down for
                    // taller entities, and never below 6.
                    if (preview.getBbHeight() > 2.0f) {
                        scale = 28f / (preview.getBbHeight() / 2.0f);
                    }
                    try {
                        InventoryScreen.renderEntityInInventoryFollowsMouse(
                                guiGraphics, x, y, x + cellW, y + cellH,
                                Math.max(6, (int) scale), 0f, x + cellW / 2f - mouseX, (y + cellH - 10) - mouseY, preview
                        );
                    } catch (Throwable ignored) {}
                }
            }
        }

        @Override
        public boolean mouseClicked(double mouseX, double mouseY, int button) {
            if (button == GLFW.GLFW_MOUSE_BUTTON_LEFT) {
                int cols = 5;
                int cellW = 64;
                int cellH = 64;
                int startX = (this.width - cols * cellW) / 2;
                int startY = 64 - scrollOffset;

                for (int i = 0; i < filteredCards.size(); i++) {
                    int col = i % cols;
                    int row = i / cols;
                    int x = startX + col * cellW;
                    int y = startY + row * cellH;

                    if (y + cellH < 64 || y > this.height - 36) continue;

                    if (mouseX >= x && mouseX < x + cellW && mouseY >= y && mouseY < y + cellH) {
                        LustFormCard card = filteredCards.get(i);
                        // Only the form id is sent, with an empty tag, then the screen closes.
                        PacketDistributor.sendToServer(new GluttonyActionPacket(GluttonyActionPacket.ACTION_SELECT_LUST_FORM, card.formId.toString(), new net.minecraft.nbt.CompoundTag()));
                        this.onClose();
                        return true;
                    }
                }
            }
            return super.mouseClicked(mouseX, mouseY, button);
        }

        @Override
        public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
            int cols = 5;
            int cellH = 64;
            int maxRows = (int) Math.ceil(filteredCards.size() / (double) cols);
            int maxScroll = Math.max(0, maxRows * cellH - (this.height - 104));
            // The overflow is rows times 64 minus height - 104; 23 cards make 5 rows, 320 - 196 =
            // 124 on a 300-pixel screen.
            this.scrollOffset = Mth.clamp(this.scrollOffset - (int) (verticalAmount * 20), 0, maxScroll);
            return true;
        }

        @Override
        public boolean isPauseScreen() {
            return false;
        }
    }
}
