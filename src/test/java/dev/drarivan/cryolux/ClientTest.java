/*
 * Drives a real client process through Client and checks what it prints, the config file it writes
 * and the files it reads and deletes. Each test gets a fresh temporary game folder, so no setting
 * carries over from one test to the next. The chat, F3, screen and dev-tool output is matched as
 * text, and the config file as TOML lines.
 */
package dev.drarivan.cryolux;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.Gson;

import java.awt.image.BufferedImage;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Loading, the config file, the chat commands, F3, the settings screen and the dev tools, through the client. */
class ClientTest {
    /**
     * What /cryolux stats, F3 and the screen show for an unchanged config. Later tests compare
     * whole lines against this value, so any change to a default must also be made here.
     */
    private static final String DEFAULTS = "scale 1.00 aa taa sharpen soft ao 0.55/0.80 dof off bloom off";

    @TempDir
    Path dir;

    /**
     * The file lies under the game folder, so each test reads and writes only its own copy.
     */
    private Path config() {
        return dir.resolve("config/cryolux-client.toml");
    }

    @Test
    void aPresetAnswersInChatAndIsSavedToTheFile() throws Exception {
        try (Client client = new Client(dir)) {
            // Set before the preset, so the file check below can show that a preset leaves the
            // occlusion strength as it is.
            client.send("/cryolux ao strength 0.3");
            String answer = client.send("/cryolux preset fps");
            assertTrue(answer.contains("[Chat] Cryolux: Voreinstellung (scale 0.77 aa fxaa sharpen normal ao off dof off"
                    + " bloom off)"), answer);
            String file = Files.readString(config());
            // Each line is matched with its newline, so 0.77 cannot also match a longer number
            // that begins with it.
            for (String line : new String[] {"renderScale = 0.77", "sharpen = \"NORMAL\"", "antiAliasing = \"FXAA\"",
                    "ambientOcclusion = false", "ambientOcclusionStrength = 0.3"}) {
                assertTrue(file.contains(line + "\n"), line + " in\n" + file);
            }
        }
    }

    @Test
    void refusedCommandsChangeNeitherStateNorFile() throws Exception {
        try (Client client = new Client(dir)) {
            // Sending no lines only waits for the sync echo, so the client is up and has written
            // its file before the file is read.
            client.send();
            byte[] before = Files.readAllBytes(config());
            // The five commands cover a scale above the 2.0 limit, a focus below 0.5, a preset
            // with no name and an unknown word, and end with stats, whose output must still show
            // the defaults.
            String answer = client.send("/cryolux scale 3", "/cryolux dof focus 0.2", "/cryolux preset", "/cryolux fast",
                    "/cryolux stats");
            assertTrue(answer.contains("[Chat] Double must not be more than 2.0, found 3.0"), answer);
            assertTrue(answer.contains("[Chat] Double must not be less than 0.5, found 0.2"), answer);
            // Splitting on the message gives one more piece than it has matches, so two matches
            // mean both incomplete commands were refused.
            assertEquals(2, answer.split("Unknown or incomplete command").length - 1, answer);
            assertTrue(answer.endsWith("[Chat] Cryolux: " + DEFAULTS + "\n"), answer);
            // Refused commands must not rewrite the file at all, not even with the same values.
            assertArrayEquals(before, Files.readAllBytes(config()));
        }
    }

    @Test
    void theConfigFileIsReadAtStartAndWhenItChanges() throws Exception {
        // Written before the client starts, so these values are the ones it loads at startup.
        Files.createDirectories(config().getParent());
        // The strength is out of its range 0..1 and goes back to its default.
        Files.writeString(config(), "renderScale = 0.77\nantiAliasing = \"FXAA\"\nbloom = true\n"
                + "ambientOcclusionStrength = 5.0\n");
        try (Client client = new Client(dir)) {
            assertTrue(client.send("/cryolux stats").contains(
                    "Cryolux: scale 0.77 aa fxaa sharpen soft ao 0.55/0.80 dof off bloom 0.80/0.72"));
            String file = Files.readString(config());
            // The out-of-range 5.0 is written back to the file as the default 0.55, not only
            // replaced in memory.
            assertTrue(file.contains("ambientOcclusionStrength = 0.55\n"), file);

            Files.writeString(config(), file.replace("renderScale = 0.77", "renderScale = 1.5")
                    .replace("bloom = true", "bloom = false"));
            // A frame is drawn before stats is asked, so the client has a chance to notice the
            // changed file by then.
            String stats = client.send("frames 1", "/cryolux stats");
            assertTrue(stats.contains("Cryolux: scale 1.50 aa fxaa sharpen soft ao 0.55/0.80 dof off bloom off"), stats);
        }
    }

    @Test
    void theDebugOverlayShowsTheStateInBothProfiles() throws Exception {
        try (Client client = new Client(dir)) {
            assertTrue(client.send("f3").contains("[F3] Cryolux: " + DEFAULTS + "\n"));
            assertTrue(client.send("f3 performance").contains("[F3] Cryolux: " + DEFAULTS + "\n"));
        }
    }

    @Test
    void theSettingsScreenListsEveryValueWithItsLabel() throws Exception {
        Map<?, ?> labels;
        try (Reader lang = new InputStreamReader(getClass().getResourceAsStream("/assets/cryolux/lang/en_us.json"),
                StandardCharsets.UTF_8)) {
            labels = new Gson().fromJson(lang, Map.class);
        }
        // The screen must show 18 lines, one more than there are labels, and every label must
        // appear on one of them.
        assertEquals(17, labels.size());
        try (Client client = new Client(dir)) {
            String screen = client.send("screen");
            assertEquals(18, screen.lines().filter(l -> l.startsWith("[Screen] ")).count(), screen);
            for (Object label : labels.values()) {
                assertTrue(screen.contains("[Screen] " + label + ": "), label + " in\n" + screen);
            }
            assertTrue(screen.contains("[Screen] Render Scale: 1.0\n"), screen);
        }
    }

    @Test
    void dynamicResolutionLowersTheScaleWhenTheTargetIsMissed() throws Exception {
        try (Client client = new Client(dir)) {
            // The frame rate stays at the 60 of vsync, far below the target.
            client.send("/cryolux dynamic on", "/cryolux dynamic target 360");
            String frames = client.send("frames 150", "/cryolux stats");
            // The window is 854x480, so a scale of 0.90 gives 854 × 0.9 = 768.6, rounded to 769,
            // and 480 × 0.9 = 432.
            assertTrue(frames.contains("Cryolux: scale 0.90 (dynamic, max 1.00, 360 fps)"), frames);
            assertTrue(frames.contains("[Pass] level | - | Cryolux level 769x432"), frames);
        }
    }

    @Test
    void devToolsRunTheCommandFileLineByLine() throws Exception {
        Files.createDirectories(dir.resolve("devtools"));
        // The trailing empty string ends the file with a newline. The file must also be gone once
        // it has run, as checked at the end of the test.
        Files.writeString(dir.resolve("devtools/cmd.txt"), String.join("\n", "look 10", "look 90 30", "uncap",
                "hud off", "cmd say hi", "chunks", "resreload", "measure 1", "shot test", ""));
        try (Client client = new Client(dir, "-Dcryolux.devtools=true")) {
            StringBuilder out = new StringBuilder();
            // The command file is run over many frames, so frames are sent in batches of 30 until
            // the screenshot line shows up or 30 seconds pass.
            for (long end = System.nanoTime() + 30_000_000_000L; !out.toString().contains("[DEVTOOLS] shot test")
                    && System.nanoTime() < end; ) {
                out.append(client.send("frames 30"));
            }
            out.append(client.send("f3"));
            // Expected in the output: look with one angle gives an error line, uncap sets maxFps
            // 260 and turns vsync off, and F3 then shows the yaw and pitch from look 90 30 and the
            // 260 fps target.
            for (String line : new String[] {"[DEVTOOLS] Fehler bei 'look 10'", "[Options] maxFps: 260",
                    "[Options] enableVsync: false", "[Options] inactivityFpsLimit: MINIMIZED", "[Client] HUD hidden",
                    "[Client] chat cleared", "[Server] /say hi", "[Client] chunks reloaded",
                    "[DEVTOOLS] resreload fertig", "[DEVTOOLS] measure fps=", "[DEVTOOLS] frametimes low1=",
                    "[F3] Facing: yaw 90.0 pitch 30.0", " fps T: 260\n"}) {
                assertTrue(out.toString().contains(line), line + " in\n" + out);
            }
            BufferedImage shot = ImageIO.read(dir.resolve("screenshots/test.png").toFile());
            // The screenshot has the window's width, not the width of a scaled level target.
            assertEquals(854, shot.getWidth());
            assertFalse(Files.exists(dir.resolve("devtools/cmd.txt")));
        }
    }
}
