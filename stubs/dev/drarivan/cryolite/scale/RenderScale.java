package dev.drarivan.cryolite.scale;

/**
 * Stand-in for the Cryolite mod's render scale, which Cryolux looks up by reflection. The scale is
 * 1.0 unless a test starts the client with -Dstandin.cryolite.scale=VALUE.
 */
public final class RenderScale {
    public static volatile double scale = Double.parseDouble(System.getProperty("standin.cryolite.scale", "1.0"));

    private RenderScale() {}
}
