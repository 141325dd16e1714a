// Stand-in for Minecraft's net.minecraft.world.item.context.BlockPlaceContext: a player placing a block
// against a clicked face.
package net.minecraft.world.item.context;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;

public class BlockPlaceContext {
    private final Level level;
    private final Player player;
    private final ItemStack stack;
    private final BlockHitResult hit;

    public BlockPlaceContext(Level level, Player player, ItemStack stack, BlockHitResult hit) {
        this.level = level;
        this.player = player;
        this.stack = stack;
        this.hit = hit;
    }

    /** The position the new block goes to: next to the clicked block, on the clicked face. */
    public BlockPos getClickedPos() { return hit.getBlockPos().relative(hit.getDirection()); }
    public Direction getClickedFace() { return hit.getDirection(); }
    public Level getLevel() { return level; }
    public Player getPlayer() { return player; }
    public ItemStack getItemInHand() { return stack; }

    /** The horizontal direction the player looks in: from the eyes towards the clicked point. */
    public Direction getHorizontalDirection() {
        return Direction.getNearest(hit.getLocation().x - player.getX(), hit.getLocation().z - player.getZ());
    }
}
