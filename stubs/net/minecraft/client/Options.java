package net.minecraft.client;

/** Stand-in for the client's options, with Minecraft's defaults. */
public class Options {
    private final OptionInstance<Integer> framerateLimit = new OptionInstance<>("maxFps", 120);
    private final OptionInstance<Boolean> enableVsync = new OptionInstance<>("enableVsync", true);
    private final OptionInstance<InactivityFpsLimit> inactivityFpsLimit =
            new OptionInstance<>("inactivityFpsLimit", InactivityFpsLimit.AFK);
    public boolean pauseOnLostFocus = true;

    public OptionInstance<Integer> framerateLimit() {
        return framerateLimit;
    }

    public OptionInstance<Boolean> enableVsync() {
        return enableVsync;
    }

    public OptionInstance<InactivityFpsLimit> inactivityFpsLimit() {
        return inactivityFpsLimit;
    }

    /** Render distance in chunks. */
    public int getEffectiveRenderDistance() {
        return 12;
    }
}
