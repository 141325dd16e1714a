// Stand-in for Minecraft's net.minecraft.world.level.GameType: a player's game mode.
package net.minecraft.world.level;

public enum GameType {
    SURVIVAL, CREATIVE, ADVENTURE;

    public static GameType byName(String name) {
        for (GameType t : values()) if (t.name().equalsIgnoreCase(name)) return t;
        return null;
    }
}
