// Stand-in for Minecraft's net.minecraft.core.HolderLookup: what saving and loading get handed.
package net.minecraft.core;

public interface HolderLookup {
    interface Provider {
    }
}
