package net.neoforged.neoforge.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.ModConfigSpec;

/** Stand-in for NeoForge's generic settings screen: one entry per config value, label and value. */
public class ConfigurationScreen extends Screen {
    private final ModContainer mod;

    /**
     * Here the parent screen is ignored, while NeoForge's screen keeps it and returns to it on
     * close.
     */
    public ConfigurationScreen(ModContainer mod, Screen parent) {
        super(Component.literal(mod.getModId()));
        this.mod = mod;
    }

    @Override
    public List<String> lines() {
        List<String> lines = new ArrayList<>(super.lines());
        for (ModConfig config : mod.getConfigs()) {
            for (ModConfigSpec.ConfigValue<?> value : config.getSpec().getValues()) {
                lines.add(I18n.get(value.getTranslationKey()) + ": " + value.get());
            }
        }
        return lines;
    }
}
