// Stand-in for FML loading NeoForge mods: finds the @Mod and @EventBusSubscriber classes beside each
// META-INF/neoforge.mods.toml, builds the mod bus, constructs the mod with it and posts the loading events.
package standin;

import java.io.File;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import com.mojang.brigadier.CommandDispatcher;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

public class NeoForgeLoader implements Loader {
    private final IEventBus modBus = BusBuilder.builder().build();

    @Override
    public void load() throws Exception {
        List<Class<?>> classes = new ArrayList<>();
        for (URL url : Collections.list(getClass().getClassLoader().getResources("META-INF/neoforge.mods.toml"))) {
            for (String name : classNames(url)) {
                classes.add(Class.forName(name, false, getClass().getClassLoader()));
            }
        }
        for (Class<?> c : classes) {
            // Only a constructor taking exactly one IEventBus is found; FML also accepts
            // constructors with a ModContainer or Dist, which throw NoSuchMethodException here.
            if (c.isAnnotationPresent(Mod.class)) c.getConstructor(IEventBus.class).newInstance(modBus);
        }
        for (Class<?> c : classes) {
            EventBusSubscriber sub = c.getAnnotation(EventBusSubscriber.class);
            if (sub == null || !List.of(sub.value()).contains(Dist.CLIENT)) continue;
            (sub.bus() == EventBusSubscriber.Bus.MOD ? modBus : NeoForge.EVENT_BUS).register(c);
        }
        // Only these three registries get a RegisterEvent, so a DeferredRegister for any other
        // registry never fills its holders here; NeoForge posts one for every registry.
        modBus.post(new RegisterEvent(BuiltInRegistries.BLOCK));
        modBus.post(new RegisterEvent(BuiltInRegistries.ITEM));
        modBus.post(new RegisterEvent(BuiltInRegistries.BLOCK_ENTITY_TYPE));
        modBus.post(new FMLCommonSetupEvent());
        modBus.post(new FMLClientSetupEvent());
        modBus.post(new EntityRenderersEvent.RegisterRenderers());
        modBus.post(new RegisterPayloadHandlersEvent());
    }

    /** The classes in the folder or jar that holds the given mods.toml. */
    private static List<String> classNames(URL toml) throws Exception {
        List<String> files = new ArrayList<>();
        if (toml.getProtocol().equals("jar")) {
            try (JarFile jar = ((JarURLConnection) toml.openConnection()).getJarFile()) {
                jar.stream().forEach(e -> files.add(e.getName()));
            }
        } else {
            Path root = Paths.get(toml.toURI()).getParent().getParent();
            try (Stream<Path> walk = Files.walk(root)) {
                walk.forEach(p -> files.add(root.relativize(p).toString().replace(File.separatorChar, '/')));
            }
        }
        List<String> names = new ArrayList<>();
        for (String f : files) {
            if (f.endsWith(".class") && !f.contains("-")) names.add(f.substring(0, f.length() - 6).replace('/', '.'));
        }
        return names;
    }

    @Override
    public void registerCommands(CommandDispatcher<CommandSourceStack> dispatcher) {
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(dispatcher));
    }

    @Override
    public boolean allowBreak(Level level, Player player, BlockPos pos, BlockState state, BlockEntity blockEntity) {
        return !NeoForge.EVENT_BUS.post(new BlockEvent.BreakEvent(level, pos, state, player)).isCanceled();
    }

    @Override
    public List<ItemStack> fillCreativeTab(ResourceKey<CreativeModeTab> tab) {
        List<ItemStack> entries = new ArrayList<>();
        modBus.post(new BuildCreativeModeTabContentsEvent(tab, entries));
        return entries;
    }
}
