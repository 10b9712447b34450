/*
 * Reads each frame's passes as the client prints them and compares their order, pipelines, targets
 * and sizes for each combination of settings. A pass line is label | pipeline | target and size,
 * so each test fixes which targets are made and at what resolution. Further tests check that a
 * plain setup draws only the game's own passes, that leaving the world frees every target, and
 * that a shader which fails to compile switches its effect off.
 */
package dev.drarivan.cryolux;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The picture of each frame, as the stand-in client draws it through the mod's hooks. */
class PictureTest {
    /**
     * Occlusion runs at half size, for example 854 × 480 becomes 427x240, and the size is appended
     * to this prefix in each test.
     */
    private static final String AO = "Cryolux AO | cryolux:pipeline/ao_gen | Cryolux AO ";
    /**
     * At a scale of 1.00 the level target has the window's size.
     */
    private static final String LEVEL = "Cryolux level 854x480";

    @TempDir
    Path dir;

    @Test
    void defaultSettingsDrawOcclusionTaaAndSoftSharpeningIntoTheWindow() throws Exception {
        try (Client client = new Client(dir)) {
            String frame = client.send("frames 1");
            // The level draws into its own target. TAA writes its history target and copies the
            // result back into the level. Sharpening is the first pass that writes the window.
            assertEquals(List.of("sky | - | " + LEVEL, "level | - | " + LEVEL, AO + "427x240",
                    "Cryolux AO apply | cryolux:pipeline/ao_apply | " + LEVEL,
                    "Cryolux TAA | cryolux:pipeline/taa | Cryolux TAA 1 854x480",
                    "Cryolux TAA copy | cryolux:pipeline/copy | " + LEVEL,
                    "Cryolux sharpen | cryolux:pipeline/rcas_soft | Main 854x480",
                    "gui | - | Main 854x480"), Client.passes(frame));
            // The TAA block is two mat4 and three vec4; the last holds the jitter.
            assertTrue(frame.contains("CryoluxParams=Cryolux TAA params[0+176]"), frame);
        }
    }

    @Test
    void renderScaleResamplesIntoTheWindow() throws Exception {
        try (Client client = new Client(dir)) {
            client.send("/cryolux preset quality");
            // The quality preset renders at 1.5: 854 × 1.5 = 1281 and 480 × 1.5 = 720. Occlusion
            // is at half that, with 1281 / 2 rounded down to 640, and ss_down brings the result
            // back to window size.
            assertEquals(List.of("sky | - | Cryolux level 1281x720", "level | - | Cryolux level 1281x720",
                    AO + "640x360", "Cryolux AO apply | cryolux:pipeline/ao_apply | Cryolux level 1281x720",
                    "Cryolux resample | cryolux:pipeline/ss_down | Cryolux A 854x480",
                    "Cryolux sharpen | cryolux:pipeline/rcas_soft | Main 854x480",
                    "gui | - | Main 854x480"), Client.passes(client.send("frames 1")));

            client.send("/cryolux preset fps");
            // The fps preset's 0.77 gives 854 × 0.77 = 657.58, shown as 658, and 480 × 0.77 =
            // 369.6, shown as 370. This preset has occlusion off, upsamples with easu, and runs
            // FXAA between the two ping-pong targets A and B.
            assertEquals(List.of("sky | - | Cryolux level 658x370", "level | - | Cryolux level 658x370",
                    "Cryolux resample | cryolux:pipeline/easu | Cryolux A 854x480",
                    "Cryolux FXAA | cryolux:pipeline/fxaa | Cryolux B 854x480",
                    "Cryolux sharpen | cryolux:pipeline/rcas_normal | Main 854x480",
                    "gui | - | Main 854x480"), Client.passes(client.send("frames 1")));

            // TAA below native scale upsamples temporally into the window-sized output.
            client.send("/cryolux aa taa", "/cryolux scale 0.67");
            List<String> tsr = Client.passes(client.send("frames 2"));
            // 854 × 0.67 = 572.18 gives 572 and 480 × 0.67 = 321.6 gives 322. TSR's output is
            // already window-sized, so no resample pass follows it.
            assertEquals(List.of("sky | - | Cryolux level 572x322", "level | - | Cryolux level 572x322",
                    "Cryolux TSR | cryolux:pipeline/taau | Cryolux TSR 0 854x480",
                    "Cryolux TSR copy | cryolux:pipeline/copy | Cryolux output 854x480",
                    "Cryolux sharpen | cryolux:pipeline/rcas_normal | Main 854x480",
                    "gui | - | Main 854x480"), tsr);
        }
    }

    @Test
    void bloomAndDepthOfFieldAddTheirChains() throws Exception {
        try (Client client = new Client(dir)) {
            client.send("/cryolux preset native", "/cryolux bloom on");
            // Bloom needs the intermediate target, so the level draws into LEVEL and a copy moves
            // it into Main. Each bloom down-step halves the size and rounds down (427x240,
            // 213x120, 106x60, 53x30, 26x15), and the up-steps retrace those sizes.
            assertEquals(List.of("sky | - | " + LEVEL, "level | - | " + LEVEL,
                    "Cryolux bloom mask | cryolux:pipeline/bloom_mask | Cryolux sky mask 427x240",
                    "Cryolux resample | cryolux:pipeline/copy | Main 854x480",
                    "Cryolux bloom prefilter | cryolux:pipeline/bloom_pre | Cryolux bloom 0 427x240",
                    "Cryolux bloom down 1 | cryolux:pipeline/bloom_down | Cryolux bloom 1 213x120",
                    "Cryolux bloom down 2 | cryolux:pipeline/bloom_down | Cryolux bloom 2 106x60",
                    "Cryolux bloom down 3 | cryolux:pipeline/bloom_down | Cryolux bloom 3 53x30",
                    "Cryolux bloom down 4 | cryolux:pipeline/bloom_down | Cryolux bloom 4 26x15",
                    "Cryolux bloom up 4 | cryolux:pipeline/bloom_up | Cryolux bloom 3 53x30",
                    "Cryolux bloom up 3 | cryolux:pipeline/bloom_up | Cryolux bloom 2 106x60",
                    "Cryolux bloom up 2 | cryolux:pipeline/bloom_up | Cryolux bloom 1 213x120",
                    "Cryolux bloom up 1 | cryolux:pipeline/bloom_up | Cryolux bloom 0 427x240",
                    "Cryolux bloom composite | cryolux:pipeline/bloom_up_final | Main 854x480",
                    "gui | - | Main 854x480"), Client.passes(client.send("frames 1")));

            client.send("/cryolux bloom off", "/cryolux dof on");
            // Depth of field alone needs no intermediate target, so the level draws straight into
            // Main. Focus is measured into a 1x1 target, and the blur runs on a half-size image
            // and two smaller mips.
            assertEquals(List.of("sky | - | Main 854x480", "level | - | Main 854x480",
                    "Cryolux DoF focus | cryolux:pipeline/dof_focus | Cryolux DoF focus 1 1x1",
                    "Cryolux DoF prepare | cryolux:pipeline/dof_prep | Cryolux DoF prepared 427x240",
                    "Cryolux DoF mip 1 | cryolux:pipeline/dof_down | Cryolux DoF mip 1 213x120",
                    "Cryolux DoF mip 2 | cryolux:pipeline/dof_down | Cryolux DoF mip 2 106x60",
                    "Cryolux DoF blur | cryolux:pipeline/dof_gather | Cryolux DoF blur 427x240",
                    "Cryolux DoF composite | cryolux:pipeline/dof_comp | Main 854x480",
                    "gui | - | Main 854x480"), Client.passes(client.send("frames 1")));
        }
    }

    @Test
    void nativeScaleAnotherScalerOrAShaderpackDrawNoCryoluxPass() throws Exception {
        // The game's own passes only: sky, level and gui, all drawn into the window.
        List<String> plain = List.of("sky | - | Main 854x480", "level | - | Main 854x480", "gui | - | Main 854x480");
        try (Client client = new Client(dir)) {
            client.send("/cryolux preset native");
            assertEquals(plain, Client.passes(client.send("frames 1")));
        }
        // Each property makes the client report a shaderpack or a scaler of its own, and in both
        // cases the mod must draw nothing.
        for (String other : List.of("-Dstandin.iris.shaderpack=true", "-Dstandin.cryolite.scale=1.5")) {
            try (Client client = new Client(dir, other)) {
                assertEquals(plain, Client.passes(client.send("frames 2")), other);
            }
        }
    }

    @Test
    void leavingTheWorldFreesEveryTarget() throws Exception {
        try (Client client = new Client(dir)) {
            // The scale moves between 0.67 and 1.5 with bloom and depth of field on, so targets of
            // several sizes are made and must all be freed on quit.
            client.send("/cryolux bloom on", "/cryolux dof on", "/cryolux scale 0.67", "frames 2", "/cryolux scale 1.5",
                    "frames 2");
            // Only the window's colour and depth stay.
            assertTrue(client.quit().contains("[Client] textures alive: 2"));
        }
    }

    @Test
    void aFailingPassRecordsTheErrorAndSwitchesItsEffectOff() throws Exception {
        // The mod's classes and resources without the blur shader, so its pipeline fails to compile.
        Path classes = Path.of("target", "classes").toAbsolutePath();
        Path copy = dir.resolve("classes");
        try (Stream<Path> files = Files.walk(classes)) {
            // Files.walk visits each directory before its contents, so Files.copy creates each
            // directory before any file inside it is copied.
            for (Path f : (Iterable<Path>) files::iterator) {
                if (!f.endsWith("dof_gather.fsh")) {
                    Files.copy(f, copy.resolve(classes.relativize(f).toString()));
                }
            }
        }
        // The client loads the copy, in which the blur shader is missing.
        String classPath = System.getProperty("java.class.path").replace(classes.toString(), copy.toString());
        try (Client client = new Client(dir, classPath, List.of())) {
            client.send("/cryolux dof on");
            List<String> passes = Client.passes(client.send("frames 1"));
            assertFalse(passes.stream().anyMatch(p -> p.startsWith("Cryolux DoF composite")), passes.toString());
            // Stats comes first, so it reports the error recorded during the frame above. The
            // frame after it must then draw no DoF pass at all.
            String stats = client.send("/cryolux stats", "frames 1");
            assertTrue(stats.contains("dof off bloom off ERROR depth of field: java.lang.IllegalStateException"), stats);
            assertFalse(stats.contains("Cryolux DoF"), stats);
        }
    }
}
