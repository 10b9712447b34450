package net.minecraft.client.main;

import com.mojang.blaze3d.systems.RenderSystem;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.debug.DebugScreenProfile;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModLoader;
import net.neoforged.fml.loading.FMLLoader;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;

/**
 * Stand-in launcher of the client. The working directory is the game directory. It loads the mods,
 * joins a world and then reads lines from standard input, as a player would type and look:
 * "/command" through the client commands, "frames N" renders N frames and prints the render passes
 * of the last one, "f3 [default|performance]" prints the debug overlay of the (chosen) profile,
 * "screen" opens each mod's settings screen as the Mods list does, "quit" leaves the world and
 * prints how many textures are alive.
 */
public final class Main {
    private Main() {}

    public static void main(String[] args) throws Exception {
        if (Main.class.getClassLoader() == ClassLoader.getSystemClassLoader()) {
            FMLLoader.launch(Main.class.getName(), args);
            return;
        }
        Minecraft mc = new Minecraft(new File("."));
        ModLoader.load(mc);
        mc.joinWorld();
        System.out.println("[Client] joined the world");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null && !(line = line.trim()).equals("quit"); ) {
            String[] words = line.split(" +");
            if (line.startsWith("/")) {
                mc.sendCommand(line.substring(1));
            } else if (words[0].equals("frames")) {
                for (int i = Integer.parseInt(words[1]); i > 0; i--) {
                    mc.runFrame();
                }
                RenderSystem.getDevice().passes().forEach(pass -> System.out.println("[Pass] " + pass));
            } else if (words[0].equals("f3")) {
                if (words.length > 1) {
                    mc.debugEntries.setProfile(DebugScreenProfile.valueOf(words[1].toUpperCase(Locale.ROOT)));
                }
                mc.debugEntries.lines(mc).forEach(l -> System.out.println("[F3] " + l));
            } else if (words[0].equals("screen")) {
                for (ModContainer mod : ModLoader.mods()) {
                    mod.getCustomExtension(IConfigScreenFactory.class).ifPresent(factory -> {
                        Screen screen = factory.createScreen(mod, new Screen(Component.literal("Mods")));
                        mc.gui.setScreen(screen);
                        screen.lines().forEach(l -> System.out.println("[Screen] " + l));
                    });
                }
            } else if (!line.isEmpty()) {
                System.out.println("[Client] unknown input: " + line);
            }
        }
        mc.leaveWorld();
        System.out.println("[Client] textures alive: " + RenderSystem.getDevice().liveTextures());
    }
}
