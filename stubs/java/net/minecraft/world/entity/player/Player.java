// Stand-in for Minecraft's net.minecraft.world.entity.player.Player: profile, permission level, game mode
// and received messages (printed as they come).
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.List;

import com.mojang.authlib.GameProfile;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;

public abstract class Player extends LivingEntity {
    private final GameProfile gameProfile;
    private final Abilities abilities = new Abilities();
    private GameType gameMode = GameType.SURVIVAL;
    private int permissionLevel;
    /** Every text this player was shown, in order. */
    public final List<String> messages = new ArrayList<>();

    protected Player(Level level, GameProfile profile) {
        super(profile.getId(), level);
        this.gameProfile = profile;
    }

    public GameProfile getGameProfile() { return gameProfile; }
    public Abilities getAbilities() { return abilities; }
    public boolean isCreative() { return gameMode == GameType.CREATIVE; }

    public void setGameMode(GameType mode) {
        this.gameMode = mode;
        abilities.mayBuild = mode != GameType.ADVENTURE;
        abilities.instabuild = mode == GameType.CREATIVE;
    }

    public void setPermissionLevel(int level) { this.permissionLevel = level; }
    /**
     * The level is set directly here; Minecraft derives it from the server's operator list.
     */
    public boolean hasPermissions(int level) { return permissionLevel >= level; }

    public void sendSystemMessage(Component message) {
        show("chat", message);
    }

    public void displayClientMessage(Component message, boolean actionBar) {
        show(actionBar ? "action bar" : "chat", message);
    }

    /**
     * Records and prints the text instead of sending a packet to the client.
     */
    protected void show(String where, Component message) {
        String text = message.getString();
        messages.add(text);
        System.out.println("[" + where + " -> " + gameProfile.getName() + "] " + text);
    }
}
