// Stand-in for Minecraft's net.minecraft.world.level.block.Blocks: the few plain blocks the world needs.
package net.minecraft.world.level.block;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockBehaviour;

/**
 * Registers only these three; other vanilla block ids are unknown here, unlike Minecraft.
 */
public final class Blocks {
    public static final Block AIR = register("air", new Block(BlockBehaviour.Properties.of().air()));
    public static final Block STONE = register("stone", new Block(BlockBehaviour.Properties.of().strength(1.5f)));
    public static final Block OAK_PLANKS = register("oak_planks",
            new Block(BlockBehaviour.Properties.of().strength(2f).sound(SoundType.WOOD)));

    private Blocks() {}

    private static Block register(String name, Block block) {
        return Registry.register(BuiltInRegistries.BLOCK, ResourceLocation.fromNamespaceAndPath("minecraft", name), block);
    }
}
