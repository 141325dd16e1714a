/*
 * Builds the edit screen for one picture frame block entity and, when it closes, sends the edited
 * state to the server as a PacketMyPictureFrameUpdate. Size and visibility are kept as
 * screen-local copies, next to the values captured at construction. Flip, glow, rotation, speed,
 * permissions and url are written straight onto the block entity, and the packet carries them
 * through its saved NBT. In local mode the chosen file is uploaded first, and the packet is sent
 * from the upload callback. Otherwise the typed link is normalized before sending. Locking the
 * aspect ratio ties the width and height sliders through lockedRatio, which tick() refreshes once
 * the texture worker reports pixel dimensions.
 */
package com.dornelor.mypictureframe.client.gui;

import com.dornelor.mypictureframe.block.MyPictureFrameBlock;
import com.dornelor.mypictureframe.block.entity.MyPictureFrameBlockEntity;
import com.dornelor.mypictureframe.client.DownloadingTextureExtended;
import com.dornelor.mypictureframe.client.LocalImageClientTransfer;
import com.dornelor.mypictureframe.network.NetworkHelper;
import com.dornelor.mypictureframe.network.PacketMyPictureFrameUpdate;
import com.dornelor.mypictureframe.util.ImageUrlUtils;
import com.dornelor.mypictureframe.util.LocalImageConstants;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.block.Block;

public class MyPictureFrameScreen extends Screen {
    private final MyPictureFrameBlockEntity frame;
    /**
     * widthSlider and heightSlider point at each other through this screen, so moving one while
     * the ratio is locked can reposition the other.
     */
    private EditBox urlField; private SpeedSlider speedSlider; private WidgetSlider widthSlider, heightSlider;
    private Button aspectButton;
    private Button editPermissionButton, breakPermissionButton;
    private Button modeToggleButton, browseButton;
    /**
     * Starts true when the frame's current url is recognised by LocalImageConstants as a local
     * image reference.
     */
    private boolean localMode;
    /**
     * Null means no file is picked. In local mode sendToServer then skips the upload and sends the
     * packet with frame.url unchanged.
     */
    private String selectedLocalFile;
    /**
     * Captured once in the constructor and sent beside the new sizes, so the packet carries both
     * the before and after values.
     */
    private final float oldSizeX, oldSizeY; 
    public float sizeX, sizeY;
    private final boolean oldVisible;
    private boolean visible;
    
    
    public boolean lockAspectRatio = false; 
    /**
     * Stored as height divided by width. For example, a 1920x1080 image gives 0.5625.
     */
    public float lockedRatio = 1.0f; 
    /**
     * -1 means the pixel size is not known yet. The constructor and tick() fill it from a
     * DownloadingTextureExtended worker.
     */
    public int imageWidth = -1, imageHeight = -1;

    public MyPictureFrameScreen(MyPictureFrameBlockEntity te) {
        super(Component.translatable("block.mypictureframe.opf"));
        frame = te;
        oldSizeX = sizeX = te.sizeX; 
        oldSizeY = sizeY = te.sizeY;
        this.localMode = LocalImageConstants.isLocalImageRef(te.url);
        // Visibility comes from the block state's VISIBLE property. It falls back to true when
        // there is no level or the state lacks the property.
        if (frame.getLevel() != null && frame.getLevel().getBlockState(frame.getBlockPos()).hasProperty(MyPictureFrameBlock.VISIBLE)) {
            oldVisible = visible = frame.getLevel().getBlockState(frame.getBlockPos()).getValue(MyPictureFrameBlock.VISIBLE);
        } else {
            visible = oldVisible = true;
        }
        
        // Inicializáld a képméretet, ha lehet (mondjuk a texture worker alapján)
        if (te.textureWorker instanceof DownloadingTextureExtended extendedTex) {
            this.imageWidth = extendedTex.imageWidth;
            this.imageHeight = extendedTex.imageHeight;
        }
        recalculateRatio(); // Kezdeti arány beállítása
    }
    
    // Segédfüggvény az arány újraszámolásához
    public void recalculateRatio() {
        // The image's pixel ratio takes precedence, then the current frame sizes, then 1. For
        // example, with no pixel data and sizes 4 by 3 the ratio is 0.75. The sizeX check keeps
        // the division away from zero.
        if (this.imageWidth > 0 && this.imageHeight > 0) {
            this.lockedRatio = (float) this.imageHeight / this.imageWidth;
        } else if (this.sizeX > 0) {
            this.lockedRatio = this.sizeY / this.sizeX;
        } else {
            this.lockedRatio = 1.0f;
        }
    }

    public void setSelectedLocalFile(String fileName) {
        selectedLocalFile = fileName;
        // browseButton is only created in init(), so a call made before init just stores the name.
        if (browseButton != null) browseButton.setMessage(getBrowseButtonMessage());
    }
    
    private void sendToServer() {
        if (localMode) {
            if (selectedLocalFile != null) {
                // frame.url is assigned before sendUpdatePacket runs inside the callback, so the
                // saved NBT carries the uploaded url. On failure the reason key is shown and the
                // packet still goes out with the old url. The return below keeps the outer
                // sendUpdatePacket from sending a second packet.
                LocalImageClientTransfer.upload(frame.getBlockPos(), selectedLocalFile, result -> {
                    if (result.success()) {
                        frame.url = result.urlOrReasonKey();
                    } else if (Minecraft.getInstance().player != null) {
                        Minecraft.getInstance().player.displayClientMessage(Component.translatable(result.urlOrReasonKey()), false);
                    }
                    sendUpdatePacket();
                });
                return;
            }
        } else {
            String rawUrl = urlField.getValue();
            String sanitized = ImageUrlUtils.sanitize(rawUrl);
            // A blank field, or one whose sanitized value equals the current url, leaves frame.url as
            // it is, so clearing the field never clears the image. An invalid url only shows a
            // message; the rest of the state is still sent.
            if (!rawUrl.isBlank() && !sanitized.equals(frame.url)) {
                // A null from normalize marks the link as unusable. The field then keeps what was
                // typed and only a chat message is shown.
                String normalized = ImageUrlUtils.normalize(rawUrl);
                if (normalized != null) {
                    frame.url = normalized;
                    urlField.setValue(normalized);
                } else if (Minecraft.getInstance().player != null) {
                    Minecraft.getInstance().player.displayClientMessage(Component.translatable("gui.mypictureframe.invalid_url"), false);
                }
            }
        }
        // Reached in link mode, and in local mode when no file has been selected.
        sendUpdatePacket();
    }

    private void sendUpdatePacket() {
        // Create tag and save block entity data to it
        final CompoundTag nbt = new CompoundTag();
        // Every block entity field is saved first, including the ones the buttons toggled
        // directly. sizeX and sizeY are then overwritten with this screen's copies, because the
        // sliders never touch the block entity's own sizes.
        frame.saveAdditional(nbt, frame.getLevel().registryAccess());
        
        // Set the new sizes
        nbt.putFloat("sizeX", sizeX);
        nbt.putFloat("sizeY", sizeY);
        
        // Send data packet to server
        final PacketMyPictureFrameUpdate pkt = new PacketMyPictureFrameUpdate(
            frame.getBlockPos(), nbt, 
            oldSizeX, oldSizeY, sizeX, sizeY, 
            oldVisible, visible);
        NetworkHelper.sendToServer(pkt);
    }
    
    @Override protected void init() {
        final int centerX = width / 2, centerY = height / 2;
        // Toggling the mode swaps which of the two overlapping widgets is shown. Focus moves to
        // the url field only when returning to link mode.
        modeToggleButton = Button.builder(getModeButtonMessage(), b -> {
            localMode = !localMode;
            b.setMessage(getModeButtonMessage());
            updateUrlModeWidgets();
            urlField.setFocused(!localMode);
        }).bounds(centerX - 100, centerY - 95, 64, 16).build();
        this.addRenderableWidget(modeToggleButton);

        // init runs again after a resize or the local picker; a link typed before is kept.
        final String typedUrl = this.urlField != null ? this.urlField.getValue() : frame.url;
        this.urlField = new EditBox(this.font, centerX - 34, centerY - 95, 134, 16, Component.translatable("gui.mypictureframe.url_placeholder"));
        this.addRenderableWidget(this.urlField);
        this.urlField.setFocused(!localMode);
        this.urlField.setTextColor(0xFFFFFFFF);
        this.urlField.setTextColorUneditable(0xFFFFFFFF);
        this.urlField.setBordered(true);
        this.urlField.setMaxLength(1024);
        // In local mode the field is emptied, so a local reference never appears as editable link
        // text.
        this.urlField.setValue(localMode ? "" : typedUrl);

        browseButton = Button.builder(getBrowseButtonMessage(), b -> Minecraft.getInstance().setScreen(new MyPictureFrameLocalPickerScreen(this)))
            .bounds(centerX - 34, centerY - 95, 134, 16).build();
        this.addRenderableWidget(browseButton);

        this.addRenderableWidget(Button.builder(Component.literal("C"), b -> {
            // Clearing the link field does not clear the image, because sendToServer ignores a
            // blank field.
            if (localMode) setSelectedLocalFile(null); else urlField.setValue("");
        }).bounds(centerX + 100, centerY - 96, 20, 18).build());
        updateUrlModeWidgets();

        // The visibility button is only added for frames that are not on the floor. The flag is
        // sent as a packet field rather than through the NBT.
        if (!frame.onFloor) {
            this.addRenderableWidget(Button.builder(
                Component.translatable("gui.mypictureframe.visible_frame"),
                b -> visible = !visible
            ).bounds(centerX - 100, centerY - 73, 200, 20).build());
        }

        // The mirror toggles change the block entity at once on the client. The server only learns
        // of them from the NBT sent on close.
        this.addRenderableWidget(Button.builder(
            Component.translatable("gui.mypictureframe.mirror_x"),
            b -> frame.flippedX = !frame.flippedX
        ).bounds(centerX - 100, centerY - 51, 100, 20).build());

        this.addRenderableWidget(Button.builder(
            Component.translatable("gui.mypictureframe.mirror_y"),
            b -> frame.flippedY = !frame.flippedY
        ).bounds(centerX, centerY - 51, 100, 20).build());

        // The sliders show this screen's sizes, which are the ones sent on closing.
        widthSlider = new WidgetSlider(centerX - 100, centerY - 29, 200, sizeX, true, this);
        heightSlider = new WidgetSlider(centerX - 100, centerY - 7, 200, sizeY, false, this);
        this.addRenderableWidget(widthSlider);
        this.addRenderableWidget(heightSlider);
        
        this.aspectButton = Button.builder(
            getAspectRatioButtonMessage(),
            b -> {
                lockAspectRatio = !lockAspectRatio;
                b.setMessage(getAspectRatioButtonMessage());

                if (lockAspectRatio) {
                    // Locking derives the height from the current width. For example, sizeX 3 with
                    // ratio 0.5625 gives 1.6875, which snapSize rounds to 1.5.
                    recalculateRatio(); // Most számoljuk újra
                    sizeY = snapSize(sizeX * lockedRatio); // Módosítjuk a sizeY-t
                    if (heightSlider != null) heightSlider.setVal(sizeY); // Szinkronizáljuk a csúszkát
                }
            }
        ).bounds(centerX - 100, centerY + 15, 100, 20).build();

        this.addRenderableWidget(aspectButton);
        
        // SpeedSlider reads and writes frame.speed directly, so no screen-local copy exists for
        // speed.
        speedSlider = new SpeedSlider(centerX, centerY + 15, 100, frame);
        this.addRenderableWidget(speedSlider);

        this.addRenderableWidget(Button.builder(getGlowButtonMessage(), b -> {
            // Cycles 0, 1, 2, 3 and then back to 0. The label maps level 0 to the off key.
            frame.glowLevel = (frame.glowLevel + 1) % 4;
            b.setMessage(getGlowButtonMessage());
        }).bounds(centerX - 100, centerY + 37, 100, 20).build());

        this.addRenderableWidget(Button.builder(getRotationButtonMessage(), b -> {
            // Steps through 0, 90, 180 and 270 degrees, wrapping back to 0.
            frame.rotation = (frame.rotation + 90) % 360;
            b.setMessage(getRotationButtonMessage());
        }).bounds(centerX, centerY + 37, 100, 20).build());

        this.editPermissionButton = Button.builder(getEditPermissionButtonMessage(), b -> {
            frame.ownerOnlyEdit = !frame.ownerOnlyEdit;
            b.setMessage(getEditPermissionButtonMessage());
        }).bounds(centerX - 100, centerY + 59, 100, 20).build();
        // The permission check runs once per init. The two lock buttons stay disabled for players
        // who fail it.
        this.editPermissionButton.active = canManageLocks();
        this.addRenderableWidget(this.editPermissionButton);

        this.breakPermissionButton = Button.builder(getBreakPermissionButtonMessage(), b -> {
            frame.ownerOnlyBreak = !frame.ownerOnlyBreak;
            b.setMessage(getBreakPermissionButtonMessage());
        }).bounds(centerX, centerY + 59, 100, 20).build();
        this.breakPermissionButton.active = canManageLocks();
        this.addRenderableWidget(this.breakPermissionButton);

        this.addRenderableWidget(Button.builder(
            Component.translatable("gui.mypictureframe.done"), 
            b -> this.onClose()
        ).bounds(centerX - 100, centerY + 81, 200, 20).build());
    }

    private Component getModeButtonMessage() {
        return Component.translatable(localMode
            ? "gui.mypictureframe.mode_button_local"
            : "gui.mypictureframe.mode_button_link");
    }

    private Component getBrowseButtonMessage() {
        return selectedLocalFile != null
            ? Component.literal(selectedLocalFile)
            : Component.translatable("gui.mypictureframe.local_none_selected");
    }

    private void updateUrlModeWidgets() {
        urlField.visible = !localMode;
        browseButton.visible = localMode;
    }

    private Component getGlowButtonMessage() {
        // Any level outside 1 to 3, including 0, is shown with the off label.
        final String levelKey = switch (frame.glowLevel) {
            case 1 -> "gui.mypictureframe.glow.low";
            case 2 -> "gui.mypictureframe.glow.medium";
            case 3 -> "gui.mypictureframe.glow.high";
            default -> "gui.mypictureframe.off";
        };

        return Component.translatable("gui.mypictureframe.glow", Component.translatable(levelKey));
    }

    private Component getRotationButtonMessage() {
        return Component.translatable("gui.mypictureframe.rotation", frame.rotation);
    }

    private Component getAspectRatioButtonMessage() {
        final String key = lockAspectRatio ? "gui.mypictureframe.aspect_ratio_locked" : "gui.mypictureframe.aspect_ratio_free";
        return Component.translatable(key);
    }

    private boolean canManageLocks() {
        final LocalPlayer player = Minecraft.getInstance().player;
        if (player == null) return false;
        // Engedélyezett, ha az ellenőrző jog egyezik, vagy ha nincs tulajdonos rögzítve
        return player.hasPermissions(2) || frame.ownerUUID == null || frame.ownerUUID.equals(player.getUUID());
    }

    private Component getEditPermissionButtonMessage() {
        final String permKey = frame.ownerOnlyEdit
            ? "gui.mypictureframe.permission.owner"
            : "gui.mypictureframe.permission.everyone";
        return Component.translatable("gui.mypictureframe.edit_permission", Component.translatable(permKey));
    }

    private Component getBreakPermissionButtonMessage() {
        final String permKey = frame.ownerOnlyBreak
            ? "gui.mypictureframe.permission.owner"
            : "gui.mypictureframe.permission.everyone";
        return Component.translatable("gui.mypictureframe.break_permission", Component.translatable(permKey));
    }

    @Override public void tick() {
        if (speedSlider != null) {
            // Decides from a name alone, either the selected file or the typed text. With neither,
            // null is passed to looksLikeGif.
            final String nameToCheck = localMode ? selectedLocalFile : (urlField != null ? urlField.getValue() : null);
            speedSlider.visible = ImageUrlUtils.looksLikeGif(nameToCheck);
        }
        
        // Ha a méretek még nem ismertek, vegyük ki őket a textúra workerből
        // Ez lehetővé teszi az arány gomb számára, hogy tudja az arányt
        if (imageWidth <= 0 && frame.textureWorker instanceof DownloadingTextureExtended extendedTex) {
            if (extendedTex.imageWidth > 0 && extendedTex.imageHeight > 0) {
                 this.imageWidth = extendedTex.imageWidth;
                 this.imageHeight = extendedTex.imageHeight;
                 recalculateRatio(); // Frissítse az arányt

                 // Ha a fix arány be van kapcsolva, MOST szólunk a csúszkának
                 // hogy frissítse a vizuális pozíciót is.
                 if (lockAspectRatio) {
                    // The late ratio is applied to the height only, keeping the width the player
                    // set.
                    sizeY = snapSize(sizeX * lockedRatio);
                    if (heightSlider != null) heightSlider.setVal(sizeY);
                 }
            }
        }
    }

    @Override public boolean isPauseScreen() {
        return false;
    }

    @Override public void onClose() {
    	// Trigger block update client side
        if (frame.getLevel() != null) {
        	// Tells the client level that the block changed, so the edits made directly on the
        	// block entity take effect locally before the server replies.
        	frame.getLevel().sendBlockUpdated(frame.getBlockPos(), frame.getBlockState(), frame.getBlockState(), Block.UPDATE_CLIENTS);
        }
    	
        // Send data new state to server
        sendToServer();
        
        // The packet is built before the screen is dismissed.
        super.onClose();
    }

    @Override public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTicks) {
        super.render(guiGraphics, mouseX, mouseY, partialTicks); // A super meghívja a widget->render-t
        
        guiGraphics.drawCenteredString(this.font, "My Picture Frame", width / 2, height / 2 - 110, DyeColor.WHITE.getTextColor());
    }
    
    private static float snapSize(float raw) {
        // Rounds to the nearest half block, then clamps to 1 to MAX_SIZE. For example, 2.3 becomes
        // 4.6, which rounds to 5 and halves to 2.5, while 0.2 is raised to 1.
        final float snapped = Math.round(raw * 2f) / 2f;
        return Math.max(1f, Math.min(MyPictureFrameBlockEntity.MAX_SIZE, snapped));
    }

    private static String formatSize(float value) {
        // Whole values drop the decimal: 2.0 shows as 2, while 2.5 stays 2.5.
        return (value == Math.floor(value)) ? String.valueOf((int) value) : String.valueOf(value);
    }

    private static class WidgetSlider extends AbstractSliderButton {
        private final static float MIN = 1f, MAX = MyPictureFrameBlockEntity.MAX_SIZE, STEP = 0.5f;
        /**
         * Counts the half-block positions between MIN and MAX. getValue uses it to snap the slider
         * to those positions.
         */
        private final static int STEPS = Math.round((MAX - MIN) / STEP);
        private final boolean isWidth;
        private final MyPictureFrameScreen parent;
    
        public WidgetSlider(int x, int y, int width, float initialValue, boolean isWidth, MyPictureFrameScreen parent) {
            // The initial size is mapped onto the slider's 0 to 1 range without clamping. Only
            // setVal clamps.
            super(x, y, width, 20, Component.empty(), (initialValue - MIN) / (MAX - MIN));
            this.isWidth = isWidth; this.parent = parent; updateMessage();
        }
    
        public void setVal(float val) {
            // Writes value directly and skips applyValue. That is why updating the other slider
            // under a ratio lock does not start a loop back into this one.
            this.value = (Math.max(MIN, Math.min(MAX, val)) - MIN) / (MAX - MIN);
            updateMessage();
        }
    
        private float getValue() {
            // For example, with STEPS 30 a value of 0.5 snaps to step 15, giving 1 + 7.5 = 8.5.
            final long snappedStep = Math.round(this.value * STEPS);
            return MIN + snappedStep * STEP;
        }
    
        @Override protected void updateMessage() {
            final String key = isWidth ? "gui.mypictureframe.width" : "gui.mypictureframe.height";
            this.setMessage(Component.translatable(key, formatSize(getValue())));
        }
    
        @Override protected void applyValue() {
            if (isWidth) { // Ez egy WIDTH (szélesség) csúszka
                parent.sizeX = getValue();

                // The positive-ratio check keeps the height computation from using a zero or
                // negative ratio.
                if (parent.lockAspectRatio && parent.lockedRatio > 0) {
                    // Arány megtartása: magasság számítása a szélességből
                    parent.sizeY = snapSize(parent.sizeX * parent.lockedRatio);

                    // Szólunk a magasság-csúszkának, hogy mutassa az új értéket
                    if (parent.heightSlider != null) {
                        parent.heightSlider.setVal(parent.sizeY);
                    }
                }

            } else { // Ez egy HEIGHT (magasság) csúszka
                parent.sizeY = getValue();

                if (parent.lockAspectRatio && parent.lockedRatio > 0) {
                    // Arány megtartása: szélesség számítása a magasságból
                    parent.sizeX = snapSize(parent.sizeY / parent.lockedRatio);

                    // Szólunk a szélesség-csúszkának
                    if (parent.widthSlider != null) {
                        parent.widthSlider.setVal(parent.sizeX);
                    }
                }
            }
        }
    }

    private static class SpeedSlider extends AbstractSliderButton {
        private final MyPictureFrameBlockEntity frame;

        public SpeedSlider(int x, int y, int width, MyPictureFrameBlockEntity be) {
            // frame.speed is used directly as the slider fraction, so it is expected to lie
            // between 0 and 1.
            super(x, y, width, 20, Component.empty(), be.speed);
            this.frame = be; updateMessage();
        }

        @Override protected void updateMessage() {
            // Shown as a floored percentage. For example, 0.456 displays as 45.
            this.setMessage(Component.translatable("gui.mypictureframe.speed", (int) Math.floor(value * 100)));
        }

        @Override protected void applyValue() {
            frame.speed = (float) value;
        }
    }
}
