/*
 * Client-only entry point that wires the mod into NeoForge from its constructor. On the mod bus,
 * config loading and reloading both call Settings.load, each pass in Passes.ALL is registered as a
 * render pipeline, and a debug-screen line shows Pipeline.describe. On the game bus, logging out
 * closes the Pipeline, each finished frame calls Dynamic.onFrame, and a client command tree under
 * cryolux edits the static Settings fields. Almost every command runs through change, which
 * applies the edit, saves, queues a Pipeline close when Settings.needsTarget is false, and replies
 * with the current describe text.
 */
package dev.drarivan.cryolux;

import static net.minecraft.commands.Commands.argument;
import static net.minecraft.commands.Commands.literal;

import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;

import dev.drarivan.cryolux.dev.CryoluxDevTools;
import dev.drarivan.cryolux.fx.Dynamic;
import dev.drarivan.cryolux.fx.Passes;
import dev.drarivan.cryolux.fx.Pipeline;
import dev.drarivan.cryolux.fx.Settings;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.debug.DebugScreenDisplayer;
import net.minecraft.client.gui.components.debug.DebugScreenEntry;
import net.minecraft.client.gui.components.debug.DebugScreenEntryStatus;
import net.minecraft.client.gui.components.debug.DebugScreenProfile;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;
import net.neoforged.neoforge.client.event.RegisterDebugEntriesEvent;
import net.neoforged.neoforge.client.event.RegisterRenderPipelinesEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.client.gui.ConfigurationScreen;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.common.NeoForge;

import org.jspecify.annotations.Nullable;

/**
 * The literal equals Cryolux.MOD_ID, which builds the debug entry id below; keep the two the same.
 * Dist.CLIENT restricts loading of this class to the physical client.
 */
@Mod(value = "cryolux", dist = Dist.CLIENT)
public final class CryoluxMod {

    /**
     * NeoForge supplies the mod event bus and this mod's container. Every registration here runs
     * once, at mod construction.
     */
    public CryoluxMod(IEventBus modBus, ModContainer container) {
        CryoluxDevTools.register();
        // Registered as a CLIENT type config, so the values are per client.
        container.registerConfig(ModConfig.Type.CLIENT, CryoluxConfig.SPEC);
        // Settings screen opened from the Mods list.
        container.registerExtensionPoint(
                IConfigScreenFactory.class, (IConfigScreenFactory) ConfigurationScreen::new);

        // Both the first load and any later reload call the same method, so Settings is refreshed
        // through one path.
        modBus.addListener(ModConfigEvent.Loading.class, e -> Settings.load());
        modBus.addListener(ModConfigEvent.Reloading.class, e -> Settings.load());

        // Only the entries of Passes.ALL are registered, one call each, inside the event NeoForge
        // fires for render pipeline registration.
        modBus.addListener(RegisterRenderPipelinesEvent.class, e -> {
            for (var p : Passes.ALL) {
                e.registerPipeline(p);
            }
        });

        modBus.addListener(RegisterDebugEntriesEvent.class, e -> {
            // Gives the entry the id cryolux:state; the same id is used for the group text and for
            // both profile registrations.
            var id = Identifier.fromNamespaceAndPath(Cryolux.MOD_ID, "state");
            e.register(id, new DebugScreenEntry() {
                @Override
                public void display(DebugScreenDisplayer displayer, @Nullable Level level,
                        @Nullable LevelChunk clientChunk, @Nullable LevelChunk serverChunk) {
                    // Pipeline.describe is called each time the overlay draws this entry, so the
                    // line always shows the current state.
                    displayer.addToGroup(id, "Cryolux: " + Pipeline.describe());
                }

                @Override
                public boolean isAllowed(boolean reducedDebugInfo) {
                    // Returns true regardless of reducedDebugInfo, so the line is shown even when
                    // reduced debug info is on.
                    return true;
                }
            });
            // Shows the entry in the overlay in both the default and the performance debug
            // profiles.
            e.includeInProfile(id, DebugScreenProfile.DEFAULT, DebugScreenEntryStatus.IN_OVERLAY);
            e.includeInProfile(id, DebugScreenProfile.PERFORMANCE, DebugScreenEntryStatus.IN_OVERLAY);
        });

        // Closes the Pipeline whenever the player logs out of a world or server.
        NeoForge.EVENT_BUS.addListener(ClientPlayerNetworkEvent.LoggingOut.class,
                e -> Pipeline.close());

        // Runs after every rendered frame. This is the only listener shown that calls Dynamic.
        NeoForge.EVENT_BUS.addListener(RenderFrameEvent.Post.class, e -> Dynamic.onFrame());

        // Brigadier rejects arguments outside the given bounds while parsing, so executes only
        // runs with in-range values. Most numeric bounds repeat those of the matching
        // CryoluxConfig entries. The exception is dof focus, whose numeric form starts at 0.5
        // while the config allows 0.
        NeoForge.EVENT_BUS.addListener(RegisterClientCommandsEvent.class, e -> e.getDispatcher().register(
                literal("cryolux")
                        .then(literal("on").executes(c -> change(c.getSource(),
                                () -> Settings.enabled = true, "Cryolux an")))
                        .then(literal("off").executes(c -> change(c.getSource(),
                                () -> Settings.enabled = false, "Cryolux aus")))
                        .then(literal("scale").then(argument("factor", DoubleArgumentType.doubleArg(0.5, 2.0))
                                .executes(c -> change(c.getSource(),
                                        () -> Settings.renderScale = DoubleArgumentType.getDouble(c, "factor"),
                                        "Renderskalierung gesetzt"))))
                        .then(literal("preset")
                                .then(literal("native").executes(c -> preset(c.getSource(),
                                        1.0, CryoluxConfig.Sharpen.OFF, CryoluxConfig.Aa.OFF, false, 0)))
                                .then(literal("balanced").executes(c -> preset(c.getSource(),
                                        1.0, CryoluxConfig.Sharpen.SOFT, CryoluxConfig.Aa.FXAA, true, 0.55)))
                                .then(literal("quality").executes(c -> preset(c.getSource(),
                                        1.5, CryoluxConfig.Sharpen.SOFT, CryoluxConfig.Aa.FXAA, true, 0.6)))
                                .then(literal("ultra").executes(c -> preset(c.getSource(),
                                        2.0, CryoluxConfig.Sharpen.NORMAL, CryoluxConfig.Aa.FXAA, true, 0.65)))
                                .then(literal("taa").executes(c -> preset(c.getSource(),
                                        1.0, CryoluxConfig.Sharpen.SOFT, CryoluxConfig.Aa.TAA, true, 0.55)))
                                .then(literal("fps").executes(c -> preset(c.getSource(),
                                        0.77, CryoluxConfig.Sharpen.NORMAL, CryoluxConfig.Aa.FXAA, false, 0))))
                        .then(literal("dynamic")
                                .then(literal("on").executes(c -> change(c.getSource(),
                                        () -> Settings.dynamic = true, "Dynamische Aufloesung an")))
                                .then(literal("off").executes(c -> change(c.getSource(),
                                        () -> Settings.dynamic = false, "Dynamische Aufloesung aus")))
                                .then(literal("target").then(argument("fps", IntegerArgumentType.integer(20, 360))
                                        .executes(c -> change(c.getSource(),
                                                () -> Settings.dynamicTargetFps =
                                                        IntegerArgumentType.getInteger(c, "fps"),
                                                "Ziel-FPS gesetzt"))))
                                .then(literal("min").then(argument("scale", DoubleArgumentType.doubleArg(0.5, 1.0))
                                        .executes(c -> change(c.getSource(),
                                                () -> Settings.dynamicMin = DoubleArgumentType.getDouble(c, "scale"),
                                                "Mindest-Skalierung gesetzt")))))
                        .then(literal("sharpen")
                                .then(literal("off").executes(c -> change(c.getSource(),
                                        () -> Settings.sharpen = CryoluxConfig.Sharpen.OFF, "Schaerfen aus")))
                                .then(literal("soft").executes(c -> change(c.getSource(),
                                        () -> Settings.sharpen = CryoluxConfig.Sharpen.SOFT, "Schaerfen weich")))
                                .then(literal("normal").executes(c -> change(c.getSource(),
                                        () -> Settings.sharpen = CryoluxConfig.Sharpen.NORMAL, "Schaerfen normal")))
                                .then(literal("strong").executes(c -> change(c.getSource(),
                                        () -> Settings.sharpen = CryoluxConfig.Sharpen.STRONG, "Schaerfen stark"))))
                        .then(literal("aa")
                                .then(literal("off").executes(c -> change(c.getSource(),
                                        () -> Settings.aa = CryoluxConfig.Aa.OFF, "Kantenglaettung aus")))
                                .then(literal("fxaa").executes(c -> change(c.getSource(),
                                        () -> Settings.aa = CryoluxConfig.Aa.FXAA, "FXAA")))
                                .then(literal("taa").executes(c -> change(c.getSource(), () -> {
                                    // Choosing TAA also clears Settings.lastError, as do dof on,
                                    // bloom on, reset and every preset; other commands leave it as
                                    // it is.
                                    Settings.aa = CryoluxConfig.Aa.TAA;
                                    Settings.lastError = null;
                                }, "TAA"))))
                        .then(literal("ao")
                                .then(literal("on").executes(c -> change(c.getSource(),
                                        () -> Settings.ao = true, "Ambient Occlusion an")))
                                .then(literal("off").executes(c -> change(c.getSource(),
                                        () -> Settings.ao = false, "Ambient Occlusion aus")))
                                .then(literal("strength").then(argument("v", DoubleArgumentType.doubleArg(0.0, 1.0))
                                        .executes(c -> change(c.getSource(),
                                                () -> Settings.aoStrength = DoubleArgumentType.getDouble(c, "v"),
                                                "AO-Staerke gesetzt"))))
                                .then(literal("radius").then(argument("v", DoubleArgumentType.doubleArg(0.25, 2.0))
                                        .executes(c -> change(c.getSource(),
                                                () -> Settings.aoRadius = DoubleArgumentType.getDouble(c, "v"),
                                                "AO-Radius gesetzt")))))
                        .then(literal("dof")
                                .then(literal("on").executes(c -> change(c.getSource(), () -> {
                                    // Enabling depth of field also drops any stored error.
                                    Settings.dof = true;
                                    Settings.lastError = null;
                                }, "Tiefenschaerfe an")))
                                .then(literal("off").executes(c -> change(c.getSource(),
                                        () -> Settings.dof = false, "Tiefenschaerfe aus")))
                                .then(literal("strength").then(argument("v", DoubleArgumentType.doubleArg(0.0, 1.0))
                                        .executes(c -> change(c.getSource(),
                                                () -> Settings.dofStrength = DoubleArgumentType.getDouble(c, "v"),
                                                "Tiefenschaerfe-Staerke gesetzt"))))
                                .then(literal("automax").then(argument("blocks", DoubleArgumentType.doubleArg(2.0, 512.0))
                                        .executes(c -> change(c.getSource(),
                                                () -> Settings.dofAutoMax = DoubleArgumentType.getDouble(c, "blocks"),
                                                "Maximale Autofokus-Entfernung gesetzt"))))
                                .then(literal("focus")
                                        .then(literal("auto").executes(c -> change(c.getSource(),
                                                () -> Settings.dofFocus = 0.0, "Autofokus")))
                                        .then(argument("blocks", DoubleArgumentType.doubleArg(0.5, 512.0))
                                                .executes(c -> change(c.getSource(),
                                                        () -> Settings.dofFocus = DoubleArgumentType.getDouble(c, "blocks"),
                                                        "Fokusabstand gesetzt")))))
                        .then(literal("bloom")
                                .then(literal("on").executes(c -> change(c.getSource(), () -> {
                                    // Enabling bloom clears lastError in the same lambda, before
                                    // change saves.
                                    Settings.bloom = true;
                                    Settings.lastError = null;
                                }, "Bloom an")))
                                .then(literal("off").executes(c -> change(c.getSource(),
                                        () -> Settings.bloom = false, "Bloom aus")))
                                .then(literal("intensity").then(argument("v", DoubleArgumentType.doubleArg(0.0, 1.0))
                                        .executes(c -> change(c.getSource(),
                                                () -> Settings.bloomIntensity = DoubleArgumentType.getDouble(c, "v"),
                                                "Bloom-Staerke gesetzt"))))
                                .then(literal("threshold").then(argument("v", DoubleArgumentType.doubleArg(0.3, 1.0))
                                        .executes(c -> change(c.getSource(),
                                                () -> Settings.bloomThreshold = DoubleArgumentType.getDouble(c, "v"),
                                                "Bloom-Schwelle gesetzt")))))
                        .then(literal("debug").then(argument("n", IntegerArgumentType.integer(0, 2))
                                .executes(c -> change(c.getSource(),
                                        () -> Settings.debug = IntegerArgumentType.getInteger(c, "n"),
                                        "Debug-Ansicht"))))
                        .then(literal("flipy").executes(c -> change(c.getSource(),
                                () -> Pipeline.flipY = !Pipeline.flipY, "flipY umgeschaltet (nur Test)")))
                        .then(literal("reset").executes(c -> change(c.getSource(), () -> {
                            // Clears the error and turns the master switch back on. Both happen
                            // before change saves and checks needsTarget.
                            Settings.lastError = null;
                            Settings.enabled = true;
                        }, "Fehlerstatus geloescht")))
                        .then(literal("stats").executes(c -> {
                            // Answers directly instead of calling change, so it neither saves nor
                            // queues a Pipeline close. Returning 1 reports one success to
                            // Brigadier.
                            c.getSource().sendSuccess(
                                    () -> Component.literal("Cryolux: " + Pipeline.describe()), false);
                            return 1;
                        }))));
    }

    /**
     * Shared tail of the editing commands. The action runs first so that save and the describe
     * text see the new values. Returns 1 for Brigadier's success count.
     */
    private static int change(CommandSourceStack source, Runnable action, String message) {
        action.run();
        Settings.save();
        // The needsTarget check and the close are handed to the Minecraft client executor rather
        // than done inline. So the Pipeline is closed only when, at that point,
        // Settings.needsTarget returns false, for example after off or after turning the last
        // effect off.
        Minecraft.getInstance().execute(() -> {
            if (!Settings.needsTarget()) {
                Pipeline.close();
            }
        });
        // The reply calls describe through the supplier; it is not guaranteed to include the
        // result of the queued close.
        source.sendSuccess(() -> Component.literal("Cryolux: " + message + " (" + Pipeline.describe() + ")"), false);
        return 1;
    }

    /**
     * Sets only the master switch, scale, sharpen, AA, AO and lastError. Bloom, depth of field,
     * dynamic resolution and debug keep their current values.
     */
    private static int preset(CommandSourceStack source, double scale, CryoluxConfig.Sharpen sharpen,
            CryoluxConfig.Aa aa, boolean ao, double aoStrength) {
        return change(source, () -> {
            Settings.enabled = true;
            Settings.renderScale = scale;
            Settings.sharpen = sharpen;
            Settings.aa = aa;
            Settings.ao = ao;
            // aoStrength is written only when the preset enables AO. For example, native and fps
            // pass false with 0, so the earlier strength stays stored, while balanced writes 0.55.
            if (ao) {
                Settings.aoStrength = aoStrength;
            }
            // Every preset clears the stored error along with its other values.
            Settings.lastError = null;
        }, "Voreinstellung");
    }
}
