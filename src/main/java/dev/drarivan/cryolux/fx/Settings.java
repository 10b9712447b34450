/*
 * Holds the effect settings as static volatile fields that rendering code reads directly, and
 * copies them to and from the CryoluxConfig spec. load() pulls each config value into its field,
 * and save() pushes every field back and then persists the spec. Both stop quietly on
 * IllegalStateException, so calls made before the config is ready keep the in-memory values. any()
 * and needsTarget() combine the fields with Dynamic.effectiveScale() to decide whether effects run
 * and whether an intermediate render target is required.
 */
package dev.drarivan.cryolux.fx;

import dev.drarivan.cryolux.CryoluxConfig;

import org.jspecify.annotations.Nullable;

/**
 * Runtime view of the settings. The {@code CryoluxConfig} spec holds the persisted values;
 * these fields are loaded from it and written back to it.
 */
public final class Settings {

    /**
     * Only static state and methods, so no instances are made.
     */
    private Settings() {}

    /**
     * Each field is volatile, so a single read sees the latest write from any thread, but a group
     * of fields is never updated atomically.
     */
    public static volatile boolean enabled = true;
    public static volatile double renderScale = 1.0;
    public static volatile CryoluxConfig.Sharpen sharpen = CryoluxConfig.Sharpen.SOFT;
    public static volatile CryoluxConfig.Aa aa = CryoluxConfig.Aa.TAA;

    public static volatile boolean ao = true;
    public static volatile double aoStrength = 0.55;
    public static volatile double aoRadius = 0.80;

    public static volatile boolean bloom = false;
    public static volatile double bloomIntensity = 0.80;
    public static volatile double bloomThreshold = 0.72;

    public static volatile boolean dof = false;
    public static volatile double dofStrength = 0.35;
    public static volatile double dofFocus = 0.0;
    public static volatile double dofAutoMax = 10.0;

    public static volatile boolean dynamic = false;
    public static volatile int dynamicTargetFps = 60;
    public static volatile double dynamicMin = 0.67;

    /** Debug mode; 0 is off. */
    public static volatile int debug = 0;

    /** Last error message, if any. */
    public static volatile @Nullable String lastError;

    /**
     * Fields are assigned in order, so if a get throws partway, the fields assigned before it
     * already hold config values and the rest keep their old ones.
     */
    public static void load() {
        try {
            enabled = CryoluxConfig.ENABLED.get();
            renderScale = CryoluxConfig.RENDER_SCALE.get();
            sharpen = CryoluxConfig.SHARPEN.get();
            aa = CryoluxConfig.AA.get();
            ao = CryoluxConfig.AO.get();
            aoStrength = CryoluxConfig.AO_STRENGTH.get();
            aoRadius = CryoluxConfig.AO_RADIUS.get();
            bloom = CryoluxConfig.BLOOM.get();
            bloomIntensity = CryoluxConfig.BLOOM_INTENSITY.get();
            bloomThreshold = CryoluxConfig.BLOOM_THRESHOLD.get();
            dof = CryoluxConfig.DOF.get();
            dofStrength = CryoluxConfig.DOF_STRENGTH.get();
            dofFocus = CryoluxConfig.DOF_FOCUS.get();
            dofAutoMax = CryoluxConfig.DOF_AUTO_MAX.get();
            dynamic = CryoluxConfig.DYNAMIC.get();
            dynamicTargetFps = CryoluxConfig.DYNAMIC_FPS.get();
            dynamicMin = CryoluxConfig.DYNAMIC_MIN.get();
        } catch (IllegalStateException notLoaded) {
            // Config not loaded yet: the current values stand.
        }
    }

    /**
     * Writes every field before SPEC.save(), so the file holds one full snapshot; a throw on any
     * set skips the later sets and the save.
     */
    public static void save() {
        try {
            CryoluxConfig.ENABLED.set(enabled);
            CryoluxConfig.RENDER_SCALE.set(renderScale);
            CryoluxConfig.SHARPEN.set(sharpen);
            CryoluxConfig.AA.set(aa);
            CryoluxConfig.AO.set(ao);
            CryoluxConfig.AO_STRENGTH.set(aoStrength);
            CryoluxConfig.AO_RADIUS.set(aoRadius);
            CryoluxConfig.BLOOM.set(bloom);
            CryoluxConfig.BLOOM_INTENSITY.set(bloomIntensity);
            CryoluxConfig.BLOOM_THRESHOLD.set(bloomThreshold);
            CryoluxConfig.DOF.set(dof);
            CryoluxConfig.DOF_STRENGTH.set(dofStrength);
            CryoluxConfig.DOF_FOCUS.set(dofFocus);
            CryoluxConfig.DOF_AUTO_MAX.set(dofAutoMax);
            CryoluxConfig.DYNAMIC.set(dynamic);
            CryoluxConfig.DYNAMIC_FPS.set(dynamicTargetFps);
            CryoluxConfig.DYNAMIC_MIN.set(dynamicMin);
            // Runs only after all seventeen sets succeed.
            CryoluxConfig.SPEC.save();
        } catch (IllegalStateException notLoaded) {
            // Config not loaded yet: the in-memory values are kept.
        }
    }

    /** True when any effect is active. */
    public static boolean any() {
        // Unlike needsTarget(), also counts TAA, ambient occlusion and depth of field; with
        // effectiveScale 0.67 the gap is 0.33, above 0.001, so it is true while enabled, and the
        // dynamic flag alone counts even at scale 1.0.
        return enabled && (Math.abs(Dynamic.effectiveScale() - 1.0) > 0.001 || dynamic
                || sharpen != CryoluxConfig.Sharpen.OFF || aa != CryoluxConfig.Aa.OFF || ao || bloom || dof);
    }

    /**
     * True only when an intermediate target is required: non-native scale, dynamic resolution,
     * sharpening, FXAA, or bloom.
     */
    public static boolean needsTarget() {
        // Same scale and dynamic checks as any(), but TAA, ambient occlusion and depth of field
        // alone return false.
        return enabled && (Math.abs(Dynamic.effectiveScale() - 1.0) > 0.001 || dynamic
                || sharpen != CryoluxConfig.Sharpen.OFF || aa == CryoluxConfig.Aa.FXAA || bloom);
    }
}
