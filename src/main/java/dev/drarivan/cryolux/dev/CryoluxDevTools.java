/*
 * Drives the client from a text file during development. A client tick listener reads
 * devtools/cmd.txt, queues its lines and runs them in order, while a render-frame listener counts
 * frames and records frame intervals during a measurement. The queue, the wait deadline and the
 * measurement fields are static state shared by both listeners. A wait or measure command stops
 * the queue until its deadline passes, so later lines run only after the pause or after the
 * measurement has been logged.
 */
package dev.drarivan.cryolux.dev;

import dev.drarivan.cryolux.Cryolux;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.InactivityFpsLimit;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Dev tooling, only active with the JVM property {@code cryolux.devtools}. Command file:
 * {@code devtools/cmd.txt}, one command per line, read each tick and deleted afterwards:
 *
 * <pre>
 * look &lt;yaw&gt; &lt;pitch&gt;  camera angle in degrees
 * cmd &lt;command&gt;          server command
 * chunks                     reload the world's chunk data
 * f3 on|off                  debug overlay
 * hud on|off                 HUD visibility (hiding also clears the chat)
 * resreload                  reload resource packs
 * wait &lt;seconds&gt;           pause the command queue
 * uncap                      unlock the framerate
 * measure &lt;seconds&gt;        count frames, logs fps and frame times
 * shot &lt;name&gt;              screenshot as PNG
 * </pre>
 */
public final class CryoluxDevTools {
    /**
     * Relative path, so it resolves against the process working directory.
     */
    private static final Path COMMANDS = Path.of("devtools", "cmd.txt");

    private static final ArrayDeque<String> queue = new ArrayDeque<>();
    /**
     * Millisecond deadline on the currentTimeMillis clock; 0 means no pause, since any current
     * time is already past it.
     */
    private static long waitUntil = 0;
    /**
     * Millisecond end of the running measurement; 0 doubles as "not measuring" for both listeners.
     */
    private static long measureUntil = 0;
    private static long measureFrames = 0;
    private static long measureStart = 0;

    private CryoluxDevTools() {
    }

    /**
     * Installs both listeners only when the system property is exactly "true", as
     * Boolean.getBoolean reads it; otherwise nothing is registered and the file is never read.
     */
    public static void register() {
        if (!Boolean.getBoolean("cryolux.devtools")) {
            return; // never active in normal play
        }
        NeoForge.EVENT_BUS.addListener(ClientTickEvent.Post.class, e -> tick());
        NeoForge.EVENT_BUS.addListener(RenderFrameEvent.Post.class, e -> {
            if (measureUntil != 0) {
                measureFrames++;
                long now = System.nanoTime();
                // The first frame after a measure start only sets the reference time, so n frames
                // yield n - 1 intervals.
                if (lastFrameNanos != 0) {
                    frameTimes.add(now - lastFrameNanos);
                }
                lastFrameNanos = now;
            }
        });
        Cryolux.LOG.info("[DEVTOOLS] aktiv, Befehle aus {}", COMMANDS.toAbsolutePath());
    }

    private static void tick() {
        Minecraft mc = Minecraft.getInstance();
        long now = System.currentTimeMillis();

        // Reported on the first tick at or after the deadline, so the elapsed time comes from the
        // clock rather than from the requested length.
        if (measureUntil != 0 && now >= measureUntil) {
            double seconds = (now - measureStart) / 1000.0;
            Cryolux.LOG.info("[DEVTOOLS] measure fps={} ({} Bilder in {} s)",
                    String.format("%.1f", measureFrames / seconds), measureFrames,
                    String.format("%.1f", seconds));
            if (!frameTimes.isEmpty()) {
                // low1 is the framerate over the slowest 1 % of frames.
                frameTimes.sort(null);
                int n = frameTimes.size();
                // Example: 250 intervals give low = 2, so the two longest are averaged, and a mean
                // of 20 ms prints low1=50.0; below 100 intervals the single slowest frame is used.
                int low = Math.max(1, n / 100);
                double low1Sum = 0;
                for (int i = n - low; i < n; i++) {
                    low1Sum += frameTimes.get(i);
                }
                // The median takes index n / 2, the upper of the two middle values when n is even.
                Cryolux.LOG.info("[DEVTOOLS] frametimes low1={} maxms={} medianms={}",
                        String.format("%.1f", 1e9 / (low1Sum / low)),
                        String.format("%.1f", frameTimes.get(n - 1) / 1e6),
                        String.format("%.2f", frameTimes.get(n / 2) / 1e6));
            }
            // Clearing the deadline stops frame counting and lets the queue run again in this same
            // tick.
            measureUntil = 0;
        }

        if (Files.exists(COMMANDS)) {
            try {
                List<String> lines = Files.readAllLines(COMMANDS, StandardCharsets.UTF_8);
                // Deletion comes before queuing: if reading throws, the file stays and is retried
                // next tick, and if deleting throws, the lines just read are not queued.
                Files.delete(COMMANDS);
                for (String line : lines) {
                    if (!line.isBlank()) {
                        queue.add(line.trim());
                    }
                }
            } catch (IOException e) {
                Cryolux.LOG.warn("[DEVTOOLS] cmd.txt nicht lesbar", e);
            }
        }

        // now is fixed for the whole tick, so "wait 2" sets waitUntil past it and ends the loop at
        // once, while "wait 0" lets the next line run immediately.
        while (!queue.isEmpty() && now >= waitUntil && measureUntil == 0) {
            run(mc, queue.poll(), now);
        }
    }

    private static long lastFrameNanos = 0;
    /** Time between consecutive rendered frames, in nanoseconds. */
    private static final ArrayList<Long> frameTimes = new ArrayList<>();

    private static void run(Minecraft mc, String line, long now) {
        // Splits off only the first word, so "cmd time set day" passes "time set day" as the
        // argument; a bare word gets an empty argument.
        String[] parts = line.split(" ", 2);
        String arg = parts.length > 1 ? parts[1] : "";
        // Any parse or index error, such as look with a single number, is logged with its line and
        // skips only that command.
        try {
            switch (parts[0]) {
                case "cmd" -> {
                    if (mc.player != null) {
                        mc.player.connection.sendCommand(arg);
                    }
                }
                case "look" -> {
                    String[] a = arg.split(" ");
                    if (mc.player != null) {
                        mc.player.setYRot(Float.parseFloat(a[0]));
                        mc.player.setXRot(Float.parseFloat(a[1]));
                    }
                }
                case "uncap" -> {
                    // Benchmark setup: high framerate limit, no vsync, no pause or throttling on focus loss.
                    mc.options.framerateLimit().set(260);
                    mc.options.enableVsync().set(false);
                    mc.options.inactivityFpsLimit().set(InactivityFpsLimit.MINIMIZED);
                    mc.options.pauseOnLostFocus = false;
                    mc.gui.setScreen(null);
                }
                case "measure" -> {
                    measureStart = now;
                    // Seconds may be fractional: "measure 2.5" ends 2500 ms later. Resetting the
                    // frame data keeps each report to one measurement.
                    measureUntil = now + (long) (Float.parseFloat(arg) * 1000);
                    measureFrames = 0;
                    frameTimes.clear();
                    lastFrameNanos = 0;
                }
                case "shot" -> {
                    Screenshot.grab(mc.gameDirectory, arg + ".png", mc.gameRenderer.mainRenderTarget(), 1,
                            msg -> Cryolux.LOG.info("[DEVTOOLS] shot {}", arg));
                }
                case "chunks" -> mc.levelExtractor.allChanged();
                case "resreload" -> mc.reloadResourcePacks().thenRun(() -> Cryolux.LOG.info("[DEVTOOLS] resreload fertig"));
                // Any argument other than "off", including none, shows the overlay.
                case "f3" -> mc.debugEntries.setOverlayVisible(!arg.equals("off"));
                case "hud" -> {
                    // Hiding the HUD also clears the chat.
                    boolean hide = arg.equals("off");
                    // The HUD can only be toggled, so its current state is compared first;
                    // repeating the same command changes nothing.
                    if (mc.gui.hud.isHidden() != hide) {
                        mc.gui.hud.toggle();
                    }
                    if (hide) {
                        mc.gui.hud.getChat().clearMessages(false);
                    }
                }
                case "wait" -> waitUntil = now + (long) (Float.parseFloat(arg) * 1000);
                default -> Cryolux.LOG.warn("[DEVTOOLS] unbekannt: {}", line);
            }
        } catch (Exception e) {
            Cryolux.LOG.warn("[DEVTOOLS] Fehler bei '{}'", line, e);
        }
    }
}
