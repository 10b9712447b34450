package net.neoforged.fml;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.fml.loading.FMLLoader;
import net.neoforged.neoforge.client.event.RegisterDebugEntriesEvent;
import net.neoforged.neoforge.client.event.RegisterRenderPipelinesEvent;

/**
 * Stand-in for NeoForge's mod loading in the game: constructs each mod's @Mod class with its own
 * bus and container, loads its config files and posts the startup events in NeoForge's order; on
 * each tick, a config file changed on disk is read again and announced.
 */
public final class ModLoader {
    private static final List<ModContainer> MODS = new ArrayList<>();

    private ModLoader() {}

    public static List<ModContainer> mods() {
        return MODS;
    }

    public static void load(Minecraft minecraft) throws ReflectiveOperationException {
        for (Map.Entry<String, String> mod : FMLLoader.mods().entrySet()) {
            IEventBus bus = BusBuilder.builder().build();
            ModContainer container = new ModContainer(mod.getKey(), bus);
            Class.forName(mod.getValue()).getConstructor(IEventBus.class, ModContainer.class)
                    .newInstance(bus, container);
            MODS.add(container);
        }
        for (ModContainer mod : MODS) {
            for (ModConfig config : mod.getConfigs()) {
                config.getSpec().load(configFile(minecraft, config));
                mod.getEventBus().post(new ModConfigEvent.Loading(config));
            }
        }
        MODS.forEach(mod -> mod.getEventBus().post(new RegisterRenderPipelinesEvent()));
        MODS.forEach(mod -> mod.getEventBus().post(new RegisterDebugEntriesEvent(minecraft.debugEntries)));
    }

    public static void checkConfigFiles(Minecraft minecraft) {
        for (ModContainer mod : MODS) {
            for (ModConfig config : mod.getConfigs()) {
                if (config.getSpec().changedOnDisk()) {
                    config.getSpec().load(configFile(minecraft, config));
                    mod.getEventBus().post(new ModConfigEvent.Reloading(config));
                }
            }
        }
    }

    private static Path configFile(Minecraft minecraft, ModConfig config) {
        return minecraft.gameDirectory.toPath().resolve("config").resolve(config.getFileName());
    }
}
