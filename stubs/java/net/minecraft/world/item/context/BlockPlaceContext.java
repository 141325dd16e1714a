// Stand-in for Minecraft's net.minecraft.world.item.context.BlockPlaceContext: a player placing a block
// against a clicked face.
package net.minecraft.world.item.context;

import net.minecraft.core.Direction;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;

public class BlockPlaceContext {
    private final Level level;
    private final Player player;
    private final BlockHitResult hit;

    public BlockPlaceContext(Level level, Player player, ItemStack stack, BlockHitResult hit) {
        this.level = level;
        this.player = player;
        this.hit = hit;
    }

    public Direction getClickedFace() { return hit.getDirection(); }
    public Level getLevel() { return level; }
    public Player getPlayer() { return player; }

    /** The horizontal direction the player looks in: from the eyes towards the clicked point. */
    public Direction getHorizontalDirection() {
        return Direction.getNearest(hit.getLocation().x - player.getX(), hit.getLocation().z - player.getZ());
    }
}
