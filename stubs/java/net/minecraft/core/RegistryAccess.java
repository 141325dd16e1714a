// Stand-in for Minecraft's net.minecraft.core.RegistryAccess: the registries of a running world.
package net.minecraft.core;

public interface RegistryAccess extends HolderLookup.Provider {
    RegistryAccess BUILT_IN = new RegistryAccess() {};
}
