package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.renderpearl.api.GpuFormat;

import java.io.File;
import java.util.Queue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.locks.LockSupport;

import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.components.debug.DebugScreenEntryList;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelExtractor;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.SkyRenderer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.neoforged.fml.ModLoader;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.jspecify.annotations.Nullable;

/**
 * Stand-in for the Minecraft client: a window target of 854x480, the world and player once joined,
 * the client command dispatcher, the execute queue, and the game loop of 20 ticks a second with
 * frames kept to the options' frame rate limit (260 = unlimited).
 */
public class Minecraft {
    private static final long TICK_NANOS = 50_000_000L;
    private static Minecraft instance;

    public final File gameDirectory;
    public final Options options = new Options();
    public final Gui gui = new Gui();
    public final DebugScreenEntryList debugEntries = new DebugScreenEntryList();
    public final LevelExtractor levelExtractor = new LevelExtractor();
    public final LevelRenderer levelRenderer;
    public final GameRenderer gameRenderer;
    public @Nullable ClientLevel level;
    public @Nullable LocalPlayer player;
    private final CommandDispatcher<CommandSourceStack> commands = new CommandDispatcher<>();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private long nextTick = System.nanoTime();
    private long fpsSecond = System.nanoTime();
    private int framesThisSecond;
    private int fps;

    public Minecraft(File gameDirectory) {
        instance = this;
        this.gameDirectory = gameDirectory;
        RenderTarget window = new RenderTarget("Main", 854, 480, GpuFormat.RGBA8_UNORM, GpuFormat.D32_FLOAT);
        levelRenderer = new LevelRenderer(new SkyRenderer(window));
        gameRenderer = new GameRenderer(this, window);
    }

    public static Minecraft getInstance() {
        return instance;
    }

    /** Queues a task for the client thread; it runs at the start of the next pass of the loop. */
    public void execute(Runnable task) {
        tasks.add(task);
    }

    public CompletableFuture<Void> reloadResourcePacks() {
        // Only prints a line on the client thread; the real client reloads every resource pack
        // behind a loading overlay.
        return CompletableFuture.runAsync(() -> System.out.println("[Client] resources reloaded"), this::execute);
    }

    public int fps() {
        return fps;
    }

    /** Joins the world; the client commands are collected as when a server is joined. */
    public void joinWorld() {
        level = new ClientLevel();
        player = new LocalPlayer();
        NeoForge.EVENT_BUS.post(new RegisterClientCommandsEvent(commands));
    }

    public void leaveWorld() {
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
        level = null;
        player = null;
    }

    /** A command typed in the chat, without its slash; a refusal shows in the chat. */
    public void sendCommand(String command) {
        try {
            // Every line goes to the client dispatcher alone; in NeoForge a line that no client
            // command matches is sent on to the server instead.
            commands.execute(command, new CommandSourceStack(gui.hud.getChat()));
        } catch (CommandSyntaxException e) {
            gui.hud.getChat().addMessage(Component.literal(e.getMessage()));
        }
    }

    public void runFrame() {
        long start = System.nanoTime();
        for (Runnable task; (task = tasks.poll()) != null; ) {
            task.run();
        }
        for (int i = 0; i < 10 && start >= nextTick; i++) {
            tick();
            nextTick += TICK_NANOS;
        }
        nextTick = Math.max(nextTick, start);
        gameRenderer.render();
        NeoForge.EVENT_BUS.post(new RenderFrameEvent.Post());
        framesThisSecond++;
        if (start - fpsSecond >= 1_000_000_000L) {
            fps = framesThisSecond;
            framesThisSecond = 0;
            fpsSecond = start;
        }
        // Vsync caps the loop at 60 frames here; the real client waits for the monitor's refresh,
        // which may be faster or slower.
        int limit = options.enableVsync().get() ? Math.min(60, options.framerateLimit().get())
                : options.framerateLimit().get();
        for (long end = start + 1_000_000_000L / limit; limit < 260 && System.nanoTime() < end; ) {
            LockSupport.parkNanos(end - System.nanoTime());
        }
    }

    private void tick() {
        ModLoader.checkConfigFiles(this);
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
    }
}
