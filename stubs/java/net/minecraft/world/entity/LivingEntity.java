// Stand-in for Minecraft's net.minecraft.world.entity.LivingEntity.
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.world.level.Level;

public abstract class LivingEntity extends Entity {
    /**
     * Takes a UUID, unlike the game's constructor, which takes an EntityType and the level.
     */
    protected LivingEntity(UUID uuid, Level level) {
        super(uuid, level);
    }
}
