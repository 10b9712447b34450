/*
 * Builds the NeoForge client config spec once, in a static initializer. Each setting gets a typed
 * value handle, a file key, a translation key for the settings screen, a default and, for numbers,
 * an allowed range. SPEC is built from all of them as the last step. CryoluxMod registers SPEC as
 * the client config and calls Settings.load on the config loading and reloading events.
 */
package dev.drarivan.cryolux;

import net.neoforged.neoforge.common.ModConfigSpec;

/** Client configuration spec. */
public final class CryoluxConfig {
    /**
     * Assigned only after every define call, so it covers all handles below; a define placed after
     * the build call would not be part of it.
     */
    public static final ModConfigSpec SPEC;

    /**
     * The on, off, reset and preset commands in CryoluxMod write Settings.enabled, not this
     * handle.
     */
    public static final ModConfigSpec.BooleanValue ENABLED;
    /**
     * A per-axis factor, so the pixel count grows with its square: 1.5 gives 1.5 × 1.5 = 2.25
     * times the pixels, and 0.5 gives a quarter.
     */
    public static final ModConfigSpec.DoubleValue RENDER_SCALE;
    /**
     * Enum values are stored in the file by constant name, so renaming a constant makes existing
     * files stop matching it.
     */
    public static final ModConfigSpec.EnumValue<Sharpen> SHARPEN;
    public static final ModConfigSpec.EnumValue<Aa> AA;
    public static final ModConfigSpec.BooleanValue AO;
    public static final ModConfigSpec.DoubleValue AO_STRENGTH;
    public static final ModConfigSpec.DoubleValue AO_RADIUS;
    public static final ModConfigSpec.BooleanValue BLOOM;
    public static final ModConfigSpec.DoubleValue BLOOM_INTENSITY;
    public static final ModConfigSpec.DoubleValue BLOOM_THRESHOLD;
    public static final ModConfigSpec.BooleanValue DOF;
    public static final ModConfigSpec.DoubleValue DOF_STRENGTH;
    public static final ModConfigSpec.DoubleValue DOF_FOCUS;
    /**
     * Upper bound of the autofocus distance in blocks, 2 to 512, default 10.
     */
    public static final ModConfigSpec.DoubleValue DOF_AUTO_MAX;
    public static final ModConfigSpec.BooleanValue DYNAMIC;
    /**
     * Range 20 to 360, the same bounds the dynamic target command accepts.
     */
    public static final ModConfigSpec.IntValue DYNAMIC_FPS;
    /**
     * Range 0.5 to 1.0, default 0.67; the dynamic min command accepts the same range.
     */
    public static final ModConfigSpec.DoubleValue DYNAMIC_MIN;

    /**
     * CryoluxMod has a separate hand-written command literal for each constant, so a new constant
     * can only be set by command once a branch is added there.
     */
    public enum Sharpen { OFF, SOFT, NORMAL, STRONG }

    /**
     * Like Sharpen, each constant has its own literal under the aa command and is used by the
     * presets.
     */
    public enum Aa { OFF, FXAA, TAA }

    static {
        // Every field is final and is assigned exactly once below, in this order, before build.
        // The key strings ("antiAliasing", "depthOfFieldFocus" and so on) are the names in the
        // file and differ from the field names; renaming a key stops old files from supplying that
        // value.
        ModConfigSpec.Builder b = new ModConfigSpec.Builder();
        ENABLED = b.comment("Master switch for all Cryolux picture effects.")
                .translation("cryolux.configuration.enabled")
                .define("enabled", true);
        // Bounds 0.5 to 2.0 match the scale command's argument range in CryoluxMod.
        RENDER_SCALE = b.comment(
                        "Internal resolution per axis relative to the window. 1.0 = native. Above 1 = "
                                + "supersampling (1.5 = 2.25x the pixels, 2.0 = 4x): rendered bigger, "
                                + "filtered down, smoother edges and fine detail. Below 1 = upscaling "
                                + "with FSR 1 (0.77 = Quality, 0.67 = Balanced, 0.5 = Performance): "
                                + "more FPS on a GPU-bound client.")
                .translation("cryolux.configuration.renderScale")
                .defineInRange("renderScale", 1.0, 0.5, 2.0);
        SHARPEN = b.comment("Contrast adaptive sharpening after the filter (AMD RCAS).")
                .translation("cryolux.configuration.sharpen")
                .defineEnum("sharpen", Sharpen.SOFT);
        AA = b.comment(
                        "Anti-aliasing. FXAA: cheap filter on the finished picture (used when the "
                                + "render scale is below 1.3). TAA: temporal anti-aliasing, accumulates "
                                + "jittered frames for very stable edges (best quality; fast moving "
                                + "objects can smear slightly).")
                .translation("cryolux.configuration.aa")
                .defineEnum("antiAliasing", Aa.TAA);
        AO = b.comment(
                        "Ambient occlusion: soft contact shadows in corners and under objects "
                                + "(screen space, from the depth buffer).")
                .translation("cryolux.configuration.ao")
                .define("ambientOcclusion", true);
        // Strength and radius are kept even while AO is off. A preset with AO off leaves the
        // strength unchanged.
        AO_STRENGTH = b.comment("How dark the occlusion gets (0.0 - 1.0).")
                .translation("cryolux.configuration.aoStrength")
                .defineInRange("ambientOcclusionStrength", 0.55, 0.0, 1.0);
        AO_RADIUS = b.comment("Reach of the occlusion in blocks (0.25 - 2.0).")
                .translation("cryolux.configuration.aoRadius")
                .defineInRange("ambientOcclusionRadius", 0.8, 0.25, 2.0);
        BLOOM = b.comment(
                        "Bloom: a soft glow around very bright things (sun, lamps, glowstone, lava). "
                                + "Off by default; costs a little GPU time, no CPU time.")
                .translation("cryolux.configuration.bloom")
                .define("bloom", false);
        BLOOM_INTENSITY = b.comment("Strength of the bloom glow (0.0 - 1.0).")
                .translation("cryolux.configuration.bloomIntensity")
                .defineInRange("bloomIntensity", 0.8, 0.0, 1.0);
        // The lower bound is 0.3, not 0, and the bloom threshold command uses the same 0.3 to 1.0
        // range.
        BLOOM_THRESHOLD = b.comment(
                        "Brightness (0.0 - 1.0) above which things start to glow. Lower = more glow, "
                                + "also on bright surfaces.")
                .translation("cryolux.configuration.bloomThreshold")
                .defineInRange("bloomThreshold", 0.72, 0.3, 1.0);
        DOF = b.comment(
                        "Depth of field: things far from the focus distance get a soft blur (the "
                                + "picture stays sharp where you look). Autofocus follows what is in "
                                + "the middle of the screen. Off by default; half resolution, costs a "
                                + "little GPU time and no CPU time.")
                .translation("cryolux.configuration.dof")
                .define("depthOfField", false);
        DOF_STRENGTH = b.comment(
                        "How strong the blur gets (0.0 - 1.0): the largest blur radius as a share "
                                + "of the screen height (1.0 = 1.6 %).")
                .translation("cryolux.configuration.dofStrength")
                .defineInRange("depthOfFieldStrength", 0.35, 0.0, 1.0);
        // The range starts at 0 because 0 means automatic. The numeric focus command starts at 0.5
        // and writes 0 only through its separate auto literal.
        DOF_FOCUS = b.comment(
                        "Focus distance in blocks. 0 = automatic (focuses on what is in the middle "
                                + "of the screen).")
                .translation("cryolux.configuration.dofFocus")
                .defineInRange("depthOfFieldFocus", 0.0, 0.0, 512.0);
        DOF_AUTO_MAX = b.comment(
                        "Farthest distance (blocks) the autofocus will go to. Looking at the sky or "
                                + "at something far away through a window keeps the focus at this "
                                + "distance instead of blurring everything near you.")
                .translation("cryolux.configuration.dofAutoMax")
                .defineInRange("depthOfFieldAutoMax", 10.0, 2.0, 512.0);
        DYNAMIC = b.comment(
                        "Dynamic resolution: lowers the render scale when the frame rate falls below "
                                + "the target and the GPU is the limit, raises it again when there is "
                                + "room. The render scale above is the maximum. Has no effect on a "
                                + "CPU-limited client (every reduction is tested and undone if the "
                                + "FPS do not improve).")
                .translation("cryolux.configuration.dynamic")
                .define("dynamicResolution", false);
        // Integer value, unlike the other numeric settings, which are doubles.
        DYNAMIC_FPS = b.comment("Target frame rate of the dynamic resolution.")
                .translation("cryolux.configuration.dynamicFps")
                .defineInRange("dynamicTargetFps", 60, 20, 360);
        DYNAMIC_MIN = b.comment("Lowest render scale the dynamic resolution may use.")
                .translation("cryolux.configuration.dynamicMin")
                .defineInRange("dynamicMinScale", 0.67, 0.5, 1.0);
        // Builds the spec from every value defined above; this has to stay the last statement of
        // the block.
        SPEC = b.build();
    }

    private CryoluxConfig() {}
}
