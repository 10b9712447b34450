package dev.drarivan.cryolux.fx;

/**
 * Dynamic scaling: measures the framerate once per second and nudges the render scale down when the
 * framerate stays below the target, and back up when there is headroom. Steps are 0.10 when lowering and
 * 0.05 when raising, never going below the user's floor or above the user's render scale.
 */
public final class Dynamic {
    private static final long WINDOW_NANOS = 1_000_000_000L; // one measurement per second
    private static final double STEP_DOWN = 0.10;
    private static final double STEP_UP = 0.05;

    /**
     * volatile, since effectiveScale may be read from another thread than the one running onFrame.
     */
    private static volatile double current = 1.0;

    private static long windowStart = 0;
    private static int frames = 0;
    // Probe: a downward step must pay off. If after three windows the framerate hasn't gained at least
    // 8 % over the pre-step window, the step is reverted and regulation pauses for 30 s.
    private static int state = 0; // 0 settled, 1 awaiting probe verdict
    private static double fpsBefore = 0;
    private static double scaleBefore = 1.0;
    private static int probeWindows = 0;
    private static int calmWindows = 0;
    private static int lowWindows = 0;
    private static long cooldownUntil = 0;

    private Dynamic() {
    }

    /**
     * Fraction of the full render resolution to render at. With dynamic scaling off, this is the user's
     * setting. With it on, it floats between the user's render scale (a ceiling) and the floor.
     */
    public static double effectiveScale() {
        if (!Settings.dynamic) {
            return Settings.renderScale;
        }
        double s = Settings.renderScale * current;
        // The floor never lifts past the user's own pick (relevant when target < floor).
        return Math.max(Math.min(Settings.dynamicMin, Settings.renderScale), Math.min(Settings.renderScale, s));
    }

    /** Called once per frame to measure the framerate and adjust the scale. */
    public static void onFrame() {
        if (!Settings.dynamic || !Settings.enabled) {
            // Reset regulation while switched off, so re-enabling starts fresh.
            current = 1.0;
            state = 0;
            windowStart = 0;
            lowWindows = 0;
            calmWindows = 0;
            cooldownUntil = 0;
            return;
        }
        long now = System.nanoTime();
        // The first frame after a reset only opens a window, so the first measurement is never
        // skewed by the time spent switched off.
        if (windowStart == 0) {
            windowStart = now;
            frames = 0;
            return;
        }
        frames++;
        if (now - windowStart < WINDOW_NANOS) {
            return;
        }
        double fps = frames * 1e9 / (now - windowStart);
        windowStart = now;
        frames = 0;

        double target = Settings.dynamicTargetFps;
        // Factor relative to renderScale, never below 0.30. Example: dynamicMin 0.5, renderScale
        // 1.0 gives 0.5.
        double minFactor = Math.max(0.30, Settings.dynamicMin / Settings.renderScale);

        if (state == 1) {
            // Probe: after 3 measured windows, judge whether the step-down bought any framerate.
            if (++probeWindows >= 3) {
                // Example: 50 fps before the step needs at least 54 fps after it, or the step is
                // undone.
                if (fps < fpsBefore * 1.08) {
                    current = scaleBefore; // revert: resolution paid nothing
                    // The scale step that was undone is kept from being retried right away; during
                    // the cooldown no step is taken in either direction.
                    cooldownUntil = now + 30L * 1_000_000_000L;
                }
                state = 0;
                calmWindows = 0;
            }
            // While a probe is pending, no other adjustment is made.
            return;
        }
        if (now < cooldownUntil) {
            return;
        }

        // Two low windows in a row before stepping down.
        lowWindows = fps < target * 0.97 ? lowWindows + 1 : 0;
        if (lowWindows >= 2 && current > minFactor + 0.001) {
            lowWindows = 0;
            scaleBefore = current;
            fpsBefore = fps;
            // The step is divided by renderScale (at least 0.5) so it is about 0.10 of full
            // resolution. Example: renderScale 1.0, current 1.0 becomes 0.90.
            current = Math.max(minFactor, current - STEP_DOWN / Math.max(Settings.renderScale, 0.5));
            state = 1;
            probeWindows = 0;
        } else if (fps > target * 1.30 && current < 0.999) {
            // small steps up, only with generous headroom and after five calm windows
            if (++calmWindows >= 5) {
                // Example: renderScale 0.8 adds 0.05 / 0.8 = 0.0625 to current, capped at 1.0.
                current = Math.min(1.0, current + STEP_UP / Math.max(Settings.renderScale, 0.5));
                calmWindows = 0;
            }
        } else {
            // Any window without headroom restarts the count of calm windows.
            calmWindows = 0;
        }
    }

    /** Short status string ("" when off). */
    public static String describe() {
        return Settings.dynamic ? String.format("dyn %.2f", effectiveScale()) : "";
    }
}
