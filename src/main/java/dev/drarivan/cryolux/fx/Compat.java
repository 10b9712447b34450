package dev.drarivan.cryolux.fx;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.jspecify.annotations.Nullable;

/**
 * Detects Iris shaderpacks and Cryolite render scaling. Found via reflection, so cryolux keeps no compile
 * dependency on either mod and behaves as if they were absent when they are not installed.
 */
public final class Compat {
    private static boolean looked;
    private static @Nullable Object irisApi;
    private static @Nullable Method irisInUse;
    private static @Nullable Field cryoliteScale;

    private Compat() {
    }

    /**
     * The lookup runs only once. A mod that fails to resolve on the first call stays absent for
     * the rest of the session.
     */
    private static void lookUp() {
        if (looked) {
            return;
        }
        looked = true;
        try {
            Class<?> api = Class.forName("net.irisshaders.iris.api.v0.IrisApi");
            irisApi = api.getMethod("getInstance").invoke(null);
            irisInUse = api.getMethod("isShaderPackInUse");
        } catch (Throwable ignored) {
            irisApi = null;
        }
        try {
            cryoliteScale = Class.forName("dev.drarivan.cryolite.scale.RenderScale").getField("scale");
        } catch (Throwable ignored) {
            cryoliteScale = null;
        }
    }

    /** True while Cryolite renders above scale 1 or an Iris shaderpack is in use. */
    public static boolean blocked() {
        lookUp();
        try {
            // The small margin keeps a scale of exactly 1 from counting as upscaled despite
            // floating-point error.
            if (cryoliteScale != null && cryoliteScale.getDouble(null) > 1.0001) {
                return true;
            }
            return irisApi != null && irisInUse != null && (boolean) irisInUse.invoke(irisApi);
        } catch (Throwable ignored) {
            return false;
        }
    }
}
