// Stand-in for Minecraft's net.minecraft.world.item.DyeColor: the text colours the mod uses.
package net.minecraft.world.item;

public enum DyeColor {
    WHITE(0xFFFFFF), LIME(0x00FF00), RED(0xFF0000);

    private final int textColor;

    DyeColor(int textColor) {
        this.textColor = textColor;
    }

    public int getTextColor() { return textColor; }
}
