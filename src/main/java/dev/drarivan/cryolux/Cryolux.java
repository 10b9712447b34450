/*
 * Holds the mod id string and a shared logger; the private constructor blocks instances.
 */
package dev.drarivan.cryolux;

import com.mojang.logging.LogUtils;

import org.slf4j.Logger;

public final class Cryolux {
    public static final String MOD_ID = "cryolux";
    public static final Logger LOG = LogUtils.getLogger();

    private Cryolux() {}
}
