// Stand-in for Minecraft's EditBox: a one-line text field with a length limit.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private int textColor = 0xE0E0E0;
    private int textColorUneditable = 0x707070;
    private boolean bordered = true;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    /** Sets the text, cut to the maximum length. */
    public void setValue(String value) { this.value = value.length() > maxLength ? value.substring(0, maxLength) : value; }

    public String getValue() { return value; }

    /** Also cuts the current text when it is longer. */
    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
        setValue(value);
    }

    public void setTextColor(int color) { textColor = color; }

    public void setTextColorUneditable(int color) { textColorUneditable = color; }

    public void setBordered(boolean bordered) { this.bordered = bordered; }

    /** The text from the left edge, inset inside the border. */
    @Override
    protected void renderWidget(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        int inset = bordered ? 4 : 0;
        guiGraphics.drawString(font, value, x + inset, y + (height - 8) / 2, active ? textColor : textColorUneditable);
    }
}
