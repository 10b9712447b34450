package net.minecraft.client;

/** Stand-in for the frame rate limit when the window is not in use. */
public enum InactivityFpsLimit {
    MINIMIZED, AFK
}
