// Stand-in for Minecraft's Screen: a titled screen of widgets, laid out by init at the client's screen size.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.network.chat.Component;

public abstract class Screen {
    protected final Component title;
    public int width;
    public int height;
    protected Font font;
    protected Minecraft minecraft;
    private final List<AbstractWidget> widgets = new ArrayList<>();

    protected Screen(Component title) { this.title = title; }

    public Component getTitle() { return title; }

    /** Sets the client, font and size, then lays the widgets out afresh. */
    public final void init(Minecraft minecraft, int width, int height) {
        this.minecraft = minecraft;
        this.font = minecraft.font;
        this.width = width;
        this.height = height;
        clearWidgets();
        init();
    }

    protected void init() {
    }

    protected <T extends AbstractWidget> T addRenderableWidget(T widget) {
        widgets.add(widget);
        return widget;
    }

    protected void clearWidgets() { widgets.clear(); }

    /** Stand-in accessor: a copy of the widgets in the order they were added. */
    public List<AbstractWidget> getWidgets() { return new ArrayList<>(widgets); }

    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        for (AbstractWidget widget : new ArrayList<>(widgets)) {
            widget.render(guiGraphics, mouseX, mouseY, partialTick);
        }
    }

    public void tick() {
    }

    public void onClose() { this.minecraft.setScreen(null); }

    public void removed() {
    }

    public boolean isPauseScreen() { return true; }
}
