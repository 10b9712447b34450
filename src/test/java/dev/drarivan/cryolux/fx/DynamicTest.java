package dev.drarivan.cryolux.fx;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Dynamic resolution with real frame timing: one measurement a second, at a 60 fps target. */
class DynamicTest {
    @AfterEach
    void off() {
        Settings.dynamic = false;
        // A frame with dynamic off resets the regulation, so each part starts fresh.
        Dynamic.onFrame();
        Settings.renderScale = 1.0;
    }

    /** Frames every {@code frameMillis} for {@code seconds}. */
    private static void frames(double seconds, long frameMillis) throws InterruptedException {
        // Real time: 2.2 seconds covers two full one-second windows with some margin.
        for (long end = System.nanoTime() + (long) (seconds * 1e9); System.nanoTime() < end; ) {
            Dynamic.onFrame();
            Thread.sleep(frameMillis);
        }
    }

    private static void start() {
        SettingsTest.nothingOn();
        Settings.dynamicMin = 0.5;
        Settings.dynamicTargetFps = 60;
        Settings.dynamic = false;
        Dynamic.onFrame();
        Settings.dynamic = true;
    }

    /** One test, since its last part starts from the pause that the part before it leaves. */
    @Test
    void stepsDownAfterTwoLowWindowsKeepOnlyWhatPaysAndGoBackUpWhenCalm() throws InterruptedException {
        start();
        // A 40 ms sleep gives at most 25 fps, well below the target of 60.
        frames(2.2, 40);
        // Two windows at 25 fps: one step of 0.10 down.
        assertEquals(0.90, Dynamic.effectiveScale(), 1e-9);
        // Three probe windows far above 8 % more frames: the step stays.
        frames(3.2, 5);
        assertEquals(0.90, Dynamic.effectiveScale(), 1e-9);
        // Five calm windows above 130 % of the target: one step of 0.05 up.
        frames(5.2, 5);
        assertEquals(0.95, Dynamic.effectiveScale(), 1e-9);

        start();
        frames(2.2, 40);
        assertEquals(0.90, Dynamic.effectiveScale(), 1e-9);
        // The frame rate stays the same over the three probe windows.
        frames(3.2, 40);
        // The probe gained nothing, so the step is undone.
        assertEquals(1.0, Dynamic.effectiveScale(), 1e-9);
        // Two more low windows, but the pause holds the scale.
        frames(2.2, 40);
        assertEquals(1.0, Dynamic.effectiveScale(), 1e-9);
        // Switched off and on again, regulation starts fresh, without the pause.
        start();
        frames(2.2, 40);
        assertEquals(0.90, Dynamic.effectiveScale(), 1e-9);
    }
}
