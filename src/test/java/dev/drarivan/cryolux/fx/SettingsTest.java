/*
 * Sets the static Settings fields directly and checks two derived answers: whether any effect is
 * active and whether the level needs its own intermediate target. After each test, the defaults
 * are put back (soft sharpening, TAA, occlusion), so other tests in this JVM that share these
 * fields start from the same state.
 */
package dev.drarivan.cryolux.fx;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.drarivan.cryolux.CryoluxConfig;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Which settings count as an effect, and which need the intermediate target. */
class SettingsTest {
    /** Switched on, everything else off. */
    static void nothingOn() {
        Settings.enabled = true;
        Settings.renderScale = 1.0;
        Settings.dynamic = false;
        Settings.sharpen = CryoluxConfig.Sharpen.OFF;
        Settings.aa = CryoluxConfig.Aa.OFF;
        Settings.ao = false;
        Settings.bloom = false;
        Settings.dof = false;
    }

    @AfterEach
    void defaults() {
        nothingOn();
        Settings.sharpen = CryoluxConfig.Sharpen.SOFT;
        Settings.aa = CryoluxConfig.Aa.TAA;
        Settings.ao = true;
    }

    /**
     * Every case starts from nothingOn, so only the one change under test is active.
     */
    private static void check(Runnable change, boolean any, boolean needsTarget) {
        nothingOn();
        change.run();
        assertEquals(any, Settings.any(), "any");
        assertEquals(needsTarget, Settings.needsTarget(), "needsTarget");
    }

    @Test
    void taaOcclusionAndDepthOfFieldAloneNeedNoTarget() {
        check(() -> {}, false, false);
        check(() -> Settings.aa = CryoluxConfig.Aa.TAA, true, false);
        check(() -> Settings.ao = true, true, false);
        check(() -> Settings.dof = true, true, false);
        check(() -> Settings.aa = CryoluxConfig.Aa.FXAA, true, true);
        check(() -> Settings.sharpen = CryoluxConfig.Sharpen.SOFT, true, true);
        check(() -> Settings.bloom = true, true, true);
        check(() -> Settings.renderScale = 0.77, true, true);
        check(() -> Settings.dynamic = true, true, true);
        // Within the tolerance a scale counts as native.
        check(() -> Settings.renderScale = 0.9995, false, false);
        // Switched off, nothing counts, even with bloom on and a scale of 1.5.
        check(() -> {
            Settings.enabled = false;
            Settings.bloom = true;
            Settings.renderScale = 1.5;
        }, false, false);
    }

    /**
     * With no config loaded, load and save must leave the fields untouched instead of resetting
     * them to defaults.
     */
    @Test
    void loadAndSaveBeforeTheConfigIsLoadedKeepTheCurrentValues() {
        Settings.renderScale = 0.77;
        Settings.aa = CryoluxConfig.Aa.FXAA;
        Settings.load();
        Settings.save();
        assertEquals(0.77, Settings.renderScale);
        assertEquals(CryoluxConfig.Aa.FXAA, Settings.aa);
    }
}
