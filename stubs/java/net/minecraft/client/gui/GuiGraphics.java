// Stand-in for Minecraft's GuiGraphics: records the text a screen draws, with position and colour.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.network.chat.Component;

public class GuiGraphics {
    private final List<String> lines = new ArrayList<>();

    /** Text whose left end is at x; returns the end x. */
    public int drawString(Font font, String text, int x, int y, int color) {
        record(text, "at", x, y, color);
        return x + font.width(text);
    }

    /** Text whose middle is at x. */
    public void drawCenteredString(Font font, String text, int x, int y, int color) { record(text, "centred at", x, y, color); }

    public void drawCenteredString(Font font, Component text, int x, int y, int color) {
        drawCenteredString(font, text.getString(), x, y, color);
    }

    /** Stand-in accessor: the text drawn so far, one line each. */
    public List<String> lines() { return new ArrayList<>(lines); }

    private void record(String text, String where, int x, int y, int color) {
        lines.add("\"" + text + "\" " + where + " (" + x + ", " + y + ") color " + String.format(Locale.ROOT, "#%06X", color & 0xFFFFFF));
    }
}
