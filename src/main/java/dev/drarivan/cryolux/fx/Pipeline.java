/*
 * Redirects level rendering into a separately sized target and runs full-screen shader passes over
 * it, keeping all state in static fields shared across frames. Per frame the expected order is
 * begin (swaps in the scaled target and remembers the window target), jitter (stores the
 * unjittered projection and picks a sub-pixel offset), afterLevel (bloom mask, ambient occlusion,
 * depth of field, then TAA in place or TSR into a window-sized output), and end (resample, FXAA
 * and sharpen into the window target, then bloom). Targets are reallocated lazily whenever their
 * size no longer matches, and ping-pong pairs carry TAA history and the depth-of-field focus value
 * from frame to frame. A failing pass logs through fail and switches its own setting off, so later
 * frames skip it.
 */
package dev.drarivan.cryolux.fx;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.textures.FilterMode;
import com.mojang.renderpearl.api.textures.GpuSampler;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import dev.drarivan.cryolux.Cryolux;
import dev.drarivan.cryolux.CryoluxConfig;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.state.level.CameraRenderState;

import org.joml.Matrix4f;
import org.jspecify.annotations.Nullable;

/**
 * The post-processing pipeline. The level is redirected into a scaled target; ambient occlusion,
 * depth of field and TAA/TSR run on it after the level, then the image is resampled,
 * anti-aliased, sharpened and bloomed into the real window target.
 */
public final class Pipeline {
    private Pipeline() {}

    private static @Nullable TextureTarget scaled; // redirected level target at the render scale
    private static @Nullable TextureTarget tmpA; // image pass ping-pong targets, window sized
    private static @Nullable TextureTarget tmpB;
    private static @Nullable TextureTarget aoTarget; // ambient occlusion term at half resolution
    /** The real window target while the level is redirected, captured at begin(). */
    private static @Nullable RenderTarget real;

    private static @Nullable TextureTarget outT; // TSR output at window size
    /**
     * Sub-pixel offset from the last jitter call, in pixels within [-0.5, 0.5); handed to the TAA
     * and TSR shaders, with y negated when the image is flipped.
     */
    private static float jitterPx;
    private static float jitterPy;
    /**
     * Uniform buffers indexed by pass: 0 and 1 ambient occlusion, 2 TAA, 3 TSR, 4 and 5 bloom, 6
     * bloom mask, 7 to 9 depth of field. Each is created on its first write.
     */
    private static final com.mojang.renderpearl.api.buffers.GpuBuffer[] PARAMS =
            new com.mojang.renderpearl.api.buffers.GpuBuffer[10];
    /**
     * The bloom chain starts at half window size and halves again at each level.
     */
    private static final int BLOOM_LEVELS = 5;
    private static final TextureTarget[] BLOOM = new TextureTarget[BLOOM_LEVELS];
    private static @Nullable TextureTarget skyMask;
    private static @Nullable TextureTarget dofPrep;
    private static @Nullable TextureTarget dofBlur;
    private static @Nullable TextureTarget dofMip1;
    private static @Nullable TextureTarget dofMip2;
    /**
     * Two 1x1 targets that alternate frame to frame, holding the auto-focus value; dofFocusRead
     * selects the one holding last frame's value.
     */
    private static final TextureTarget[] DOF_FOCUS = new TextureTarget[2];
    private static int dofFocusRead;
    /**
     * False until a focus value exists. While false, dof uses a time step of one second and tells
     * the shader there is no previous value.
     */
    private static boolean dofFocusValid;
    private static long dofLastNanos;
    /**
     * Reset at the start of afterLevel and set only once the mask pass has completed, so end never
     * feeds bloom a mask left over from an earlier frame.
     */
    private static boolean skyMaskFresh;
    /**
     * TAA or TSR history pair. histRead is the one holding last frame's result; histValid false
     * tells the shader to ignore history on the next resolve.
     */
    private static final TextureTarget[] HIST = new TextureTarget[2];
    private static int histRead;
    private static boolean histValid;
    /**
     * Last frame's unjittered projection times view rotation. Camera translation is passed
     * separately as a delta, so the matrices stay camera-relative.
     */
    private static final Matrix4f PREV_VP = new Matrix4f();
    private static double prevX;
    private static double prevY;
    private static double prevZ;
    /**
     * Copy of the projection as it was before jittering, taken on every jitter call, so
     * reprojection never includes the offset.
     */
    private static @Nullable Matrix4f lastProj;
    /**
     * Counts jittered frames and is taken modulo the sequence length to step through the Halton
     * points.
     */
    private static int jitterFrame;
    private static boolean jitterActive;
    /** Whether the shaders have to flip the vertical axis of the image. */
    public static volatile boolean flipY;

    /**
     * When this is true every effect in afterLevel is skipped and begin does not redirect.
     */
    private static boolean otherScaleActive() {
        return Compat.blocked();
    }

    private static boolean usable() {
        return Settings.any() && !otherScaleActive();
    }

    // ---- level redirection ----

    public static @Nullable RenderTarget begin(RenderTarget main) {
        // Returning null leaves the level drawing into main; otherwise the caller draws into the
        // returned scaled target.
        if (!Settings.needsTarget() || otherScaleActive() || main.getColorTexture() == null) {
            return null;
        }

        // The scale is clamped to [0.5, 2]. For example a 1920x1080 window at 0.75 gives 1440x810,
        // and at 2.0 gives 3840x2160; rounding never goes below 1 pixel.
        double r = Math.max(0.5, Math.min(2.0, Dynamic.effectiveScale()));
        int w = Math.max(1, Math.round((float) (main.width * r)));
        int h = Math.max(1, Math.round((float) (main.height * r)));
        // Copies the window's depth format so depth-based passes see the same precision, falling
        // back to 32-bit float when the window has no depth texture.
        com.mojang.renderpearl.api.GpuFormat depth = main.getDepthTexture() != null
                ? main.getDepthTexture().getFormat() : GpuFormat.D32_FLOAT;

        if (scaled == null || scaled.width != w || scaled.height != h) {
            closeTarget(scaled);
            scaled = new TextureTarget("Cryolux level", w, h, GpuFormat.RGBA8_UNORM, depth);
        }
        // A non-null real marks the redirection as active; afterLevel reads it to choose between
        // TAA and TSR, and end uses it to find the window target.
        real = main;
        // The sky renderer keeps its own target reference, so without this the sky would still be
        // drawn into the window target.
        retargetSky(scaled);
        return scaled;
    }

    /** Points the vanilla sky renderer at the given target as well. */
    private static void retargetSky(RenderTarget target) {
        net.minecraft.client.renderer.SkyRenderer sky =
                net.minecraft.client.Minecraft.getInstance().levelRenderer.skyRenderer();
        if (sky != null) {
            ((dev.drarivan.cryolux.mixin.SkyRendererAccessor) sky).cryolux$setRenderTarget(target);
        }
    }

    /** Finish the frame into the real target. Returns it while we own it, null to hand back {@code current}. */
    public static @Nullable RenderTarget end(RenderTarget current) {
        RenderTarget main = real;
        // No begin redirect happened this frame, so the caller keeps its current target.
        if (main == null) {
            return null;
        }
        // Cleared first, so a second end call without a new begin returns null.
        real = null;
        retargetSky(main);
        // After TSR the level ends up in outT, so that is the source; otherwise it is the scaled
        // target.
        TextureTarget src = outT != null && current == outT ? outT : scaled;
        // If the caller's current target is not the expected source, the passes are skipped and
        // the window target is simply handed back.
        if (src == null || current != src) {
            return main;
        }

        // On failure the render scale, sharpen and anti-aliasing settings are reset, so following
        // frames run a plain equal-size copy instead of the failing chain.
        try {
            finish(src, main);
        } catch (Throwable t) {
            fail("picture passes", t);
            Settings.renderScale = 1.0;
            Settings.sharpen = CryoluxConfig.Sharpen.OFF;
            Settings.aa = CryoluxConfig.Aa.OFF;
        }
        // Bloom runs after the resample chain and writes straight onto the window target; the sky
        // mask is used only when it was written this frame.
        if (Settings.bloom) {
            try {
                bloom(main, skyMaskFresh && skyMask != null ? skyMask.getColorTextureView() : null);
            } catch (Throwable t) {
                fail("bloom", t);
                Settings.bloom = false;
            }
        }
        return main;
    }

    // ---- the image passes ----

    private static void finish(TextureTarget src, RenderTarget main) {
        // True whenever the level was drawn at a render scale other than 1, including the TSR case
        // where outT already matches and this stays false.
        boolean resample = src.width != main.width || src.height != main.height;
        // FXAA is skipped at high supersampling scales.
        boolean fxaa = Settings.aa == CryoluxConfig.Aa.FXAA && Dynamic.effectiveScale() < 1.3;
        com.mojang.renderpearl.api.pipeline.RenderPipeline sharpen =
                switch (Settings.sharpen) {
                    case SOFT -> Passes.RCAS_SOFT;
                    case NORMAL -> Passes.RCAS_NORMAL;
                    case STRONG -> Passes.RCAS_STRONG;
                    default -> null;
                };

        // Counts the passes so only the last one writes the window target. For example resample
        // plus sharpen gives 2: the resample writes tmpA and the sharpen reads tmpA and writes
        // main.
        int stages = (resample ? 1 : 0) + (fxaa ? 1 : 0) + (sharpen != null ? 1 : 0);
        RenderTarget cur = src;
        int done = 0;

        // With nothing enabled (stages 0) a copy still runs, and Math.max(stages, 1) makes that
        // single copy write main directly.
        if (resample || stages == 0) {
            int i = ++done;
            // Resample output goes to tmpA and FXAA output to tmpB, so no pass ever reads and
            // writes the same target.
            RenderTarget out = i == Math.max(stages, 1) ? main : temp(true, main);
            // Downsample when supersampled, EASU when upscaling, plain copy at equal size.
            com.mojang.renderpearl.api.pipeline.RenderPipeline pipe = src.width > main.width ? Passes.DOWN
                    : src.width < main.width ? Passes.EASU : Passes.COPY;
            pass(pipe, cur, out, "Cryolux resample", FilterMode.NEAREST);
            cur = out;
        }
        if (fxaa) {
            int i = ++done;
            RenderTarget out = i == stages ? main : temp(false, main);
            pass(Passes.FXAA, cur, out, "Cryolux FXAA", FilterMode.LINEAR);
            cur = out;
        }
        if (sharpen != null) {
            // Sharpen is always the last stage when present, so it writes the window target
            // unconditionally.
            pass(sharpen, cur, main, "Cryolux sharpen", FilterMode.NEAREST);
        }
    }

    /**
     * Window-sized colour-only scratch targets, recreated only on a size change; a picks tmpA,
     * otherwise tmpB.
     */
    private static RenderTarget temp(boolean a, RenderTarget main) {
        if (a) {
            if (tmpA == null || tmpA.width != main.width || tmpA.height != main.height) {
                closeTarget(tmpA);
                tmpA = new TextureTarget("Cryolux A", main.width, main.height, GpuFormat.RGBA8_UNORM, null);
            }
            return tmpA;
        }
        if (tmpB == null || tmpB.width != main.width || tmpB.height != main.height) {
            closeTarget(tmpB);
            tmpB = new TextureTarget("Cryolux B", main.width, main.height, GpuFormat.RGBA8_UNORM, null);
        }
        return tmpB;
    }

    // ---- TAA ----

    private static float halton(int index, int base) {
        // Radical inverse of index in the given base, in [0, 1). For example index 3 in base 2:
        // i=3 gives f=0.5 and r=0.5, then i=1 gives f=0.25 and r=0.75, so the result is 0.75.
        // Index 0 returns 0.
        float f = 1.0f;
        float r = 0.0f;
        int i = index;
        while (i > 0) {
            f /= base;
            r += f * (i % base);
            i /= base;
        }
        return r;
    }

    /** Whether TAA is the selected anti-aliasing and no other mod scales the image. */
    private static boolean taaWanted() {
        // Requires the master switch, so TAA is off whenever the effects are disabled, even if TAA
        // is still selected.
        return Settings.enabled && Settings.aa == CryoluxConfig.Aa.TAA && !otherScaleActive();
    }

    /**
     * Returns the projection for the scene pass, jittered by a sub-pixel Halton offset while TAA
     * is wanted, otherwise unchanged.
     */
    public static Matrix4f jitter(Matrix4f projection, int width, int height) {
        // Stored before the early return, so taa and tsr always reproject with the unjittered
        // matrix of this frame.
        lastProj = new Matrix4f(projection);
        if (!taaWanted() || width <= 0 || height <= 0) {
            // Leaves jitterActive false, so taa or tsr drops history this frame.
            jitterActive = false;
            return projection;
        }
        jitterActive = true;
        // A longer 24-point cycle is used while rendering below window size, otherwise 16.
        int n = Dynamic.effectiveScale() < 0.999 ? 24 : 16;
        // The +1 skips Halton index 0, which is 0 in both bases. The first frame uses index 1,
        // giving 0.5 and 1/3, so an offset of (0, -0.167) pixels.
        int i = (jitterFrame++ % n) + 1;
        jitterPx = halton(i, 2) - 0.5f;
        // Clip space spans 2 units across width pixels, so an offset of p pixels is p*2/width.
        // Pre-multiplying applies the shift after the projection.
        jitterPy = halton(i, 3) - 0.5f;
        // Offset in clip space by a sub-pixel amount of the given size.
        return new Matrix4f()
                .translation(jitterPx * 2.0f / width, jitterPy * 2.0f / height, 0.0f)
                .mul(projection);
    }

    private static void taa(RenderTarget target, CameraRenderState camera) {
        // Without a jittered projection or depth, the history cannot be reprojected, so it is
        // marked stale and the frame stays unresolved.
        if (!jitterActive || lastProj == null || target.getDepthTextureView() == null) {
            histValid = false;
            return;
        }
        int w = target.width;
        int h = target.height;
        boolean first = !histValid;
        for (int i = 0; i < HIST.length; i++) {
            // A resize recreates both history targets and forces a fresh start, since their
            // contents no longer line up.
            if (HIST[i] == null || HIST[i].width != w || HIST[i].height != h) {
                closeTarget(HIST[i]);
                HIST[i] = new TextureTarget("Cryolux TAA " + i, w, h, GpuFormat.RGBA16_FLOAT, null);
                first = true;
            }
        }

        Matrix4f cur = new Matrix4f(lastProj).mul(camera.viewRotationMatrix);
        Matrix4f inv = new Matrix4f(cur).invert();
        double dx = camera.pos.x - prevX;
        double dy = camera.pos.y - prevY;
        double dz = camera.pos.z - prevZ;
        // A jump of more than 64 blocks in one frame (4096 squared) is treated as a cut, and
        // history is discarded.
        if (dx * dx + dy * dy + dz * dz > 64.0 * 64.0) {
            first = true;
        }
        // Tells the shader whether device depth runs from 0 to 1 or from -1 to 1, so it can
        // rebuild positions from depth.
        float zZero = RenderSystem.getDevice().getDeviceInfo().isZZeroToOne() ? 1.0f : 0.0f;
        // A valid value of 0 makes the shader ignore history; TAA uses a fixed blend of 0.12,
        // while TSR computes its own.
        writeTaaParams(inv, PREV_VP, (float) dx, (float) dy, (float) dz, first ? 0.0f : 1.0f, 0.12f,
                zZero, flipY ? 1.0f : 0.0f, jitterPx, flipY ? -jitterPy : jitterPy);

        TextureTarget read = HIST[histRead];
        TextureTarget write = HIST[1 - histRead];
        GpuSampler lin = RenderSystem.getSamplerCache().getClampToEdge(FilterMode.LINEAR);
        GpuSampler nearest = RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST);
        com.mojang.renderpearl.api.buffers.GpuBuffer buf = PARAMS[2];
        pass(Passes.TAA, write, "Cryolux TAA", rp -> {
            // 176 bytes are two mat4 (128) plus three vec4 (48), matching writeTaaParams.
            rp.setUniform("CryoluxParams", buf.slice(0, 176));
            rp.setUniform("InSampler", target.getColorTextureView(), nearest);
            rp.setUniform("HistorySampler", read.getColorTextureView(), lin);
            rp.setUniform("DepthSampler", target.getDepthTextureView(), nearest);
        });
        // Resolved frame back into the level target so every screen-space effect downstream
        // sees a stable image.
        pass(Passes.COPY, write, target, "Cryolux TAA copy", FilterMode.NEAREST);

        // Swapped only after both passes succeed, so the next frame reads the history just written
        // and reprojects from this frame's matrix and position.
        histRead = 1 - histRead;
        histValid = true;
        PREV_VP.set(cur);
        prevX = camera.pos.x;
        prevY = camera.pos.y;
        prevZ = camera.pos.z;
    }

    /**
     * The std140 field order written here has to match the shader's CryoluxParams block: inverse
     * matrix, previous matrix, then the three vec4s.
     */
    private static void writeTaaParams(Matrix4f inv, Matrix4f prev, float dx, float dy, float dz,
                                       float valid, float blend, float zZero, float flip,
                                       float jx, float jy) {
        if (PARAMS[2] == null) {
            PARAMS[2] = RenderSystem.getDevice().createBuffer(() -> "Cryolux TAA params", 136, 176L);
        }
        // Scratch memory on the LWJGL stack is released when the try block exits, after the upload
        // command has been issued.
        try (org.lwjgl.system.MemoryStack stack = org.lwjgl.system.MemoryStack.stackPush()) {
            java.nio.ByteBuffer bb = com.mojang.blaze3d.buffers.Std140Builder.onStack(stack, 176)
                    .putMat4f(inv).putMat4f(prev)
                    .putVec4(dx, dy, dz, valid)
                    .putVec4(blend, zZero, flip, 0f)
                    .putVec4(jx, jy, 0f, 0f)
                    .get();
            RenderSystem.getDevice().createCommandEncoder().writeToBuffer(PARAMS[2].slice(0, 176), bb);
        }
    }

    /**
     * Runs the effects on the finished level. Returns the target that carries the level from
     * here on (the TSR output), or null to keep {@code target}.
     */
    public static @Nullable RenderTarget afterLevel(RenderTarget target, CameraRenderState camera) {
        skyMaskFresh = false;
        if (Settings.enabled && Settings.bloom && !otherScaleActive() && target.getDepthTextureView() != null) {
            try {
                // Half-resolution mask from depth, read by the bloom prefilter.
                int mw = Math.max(1, target.width / 2);
                int mh = Math.max(1, target.height / 2);
                // The mask is half size in each direction; for example a 1440x810 level gives
                // 720x405.
                if (skyMask == null || skyMask.width != mw || skyMask.height != mh) {
                    closeTarget(skyMask);
                    skyMask = new TextureTarget("Cryolux sky mask", mw, mh, GpuFormat.RGBA8_UNORM, null);
                }
                GpuTextureView depthView = target.getDepthTextureView();
                GpuSampler nearestSampler = RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST);
                // Render distance is in chunks of 16 blocks. For example 12 chunks gives 192
                // blocks, so the mask parameters become 105.6 and 153.6.
                float viewBlocks = Minecraft.getInstance().options.getEffectiveRenderDistance() * 16.0f;
                float zZeroM = RenderSystem.getDevice().getDeviceInfo().isZZeroToOne() ? 1.0f : 0.0f;
                writeParams(6, zZeroM, flipY ? 1.0f : 0.0f, viewBlocks * 0.55f, viewBlocks * 0.8f,
                        0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f);
                GpuBuffer maskParams = PARAMS[6];
                pass(Passes.BLOOM_MASK, skyMask, "Cryolux bloom mask", rp -> {
                    rp.setUniform("CryoluxParams", maskParams.slice(0, 48));
                    rp.setUniform("DepthSampler", depthView, nearestSampler);
                });
                skyMaskFresh = true;
            } catch (Throwable t) {
                // A mask failure does not switch bloom off; that frame's bloom simply runs
                // unmasked.
                fail("bloom mask", t);
            }
        }
        if (Settings.enabled && Settings.ao && !otherScaleActive() && target.getDepthTextureView() != null) {
            try {
                occlusion(target);
            } catch (Throwable t) {
                fail("ambient occlusion", t);
                // Unlike the mask, an ambient occlusion failure turns the setting off until it is
                // enabled again.
                Settings.ao = false;
            }
        }
        if (Settings.enabled && Settings.dof && !otherScaleActive() && target.getDepthTextureView() != null) {
            try {
                dof(target);
            } catch (Throwable t) {
                fail("depth of field", t);
                Settings.dof = false;
                dofFocusValid = false;
            }
        }
        // TAA or TSR runs after AO and DoF, so it resolves the image with those effects already
        // applied.
        if (taaWanted()) {
            try {
                RenderTarget main = real;
                // Without a redirect, or when the level target is at least window width, TAA
                // resolves in place; a smaller level target goes through TSR and is upscaled.
                if (main == null || target.width >= main.width) {
                    taa(target, camera);
                    return null;
                }
                return tsr(target, main, camera);
            } catch (Throwable t) {
                fail("TAA", t);
                // On failure anti-aliasing falls back to FXAA, which finish applies on later
                // frames.
                Settings.aa = CryoluxConfig.Aa.FXAA;
                histValid = false;
                return null;
            }
        }
        // Any frame without TAA invalidates history, so switching TAA back on never blends stale
        // frames.
        histValid = false;
        return null;
    }

    /**
     * Temporal upsampling: the level is rendered into the smaller target, history and output are
     * window sized. Returns the window-sized output, or null to hand {@code target} back up when
     * history cannot be maintained this frame.
     */
    private static @Nullable RenderTarget tsr(RenderTarget target, RenderTarget main, CameraRenderState camera) {
        if (!jitterActive || lastProj == null || target.getDepthTextureView() == null) {
            histValid = false;
            return null;
        }
        // History and output are window sized, while the level input is smaller; the shader
        // upsamples during accumulation.
        int w = main.width;
        int h = main.height;
        boolean first = !histValid;
        for (int i = 0; i < HIST.length; i++) {
            if (HIST[i] == null || HIST[i].width != w || HIST[i].height != h) {
                closeTarget(HIST[i]);
                HIST[i] = new TextureTarget("Cryolux TSR " + i, w, h, GpuFormat.RGBA16_FLOAT, null);
                first = true;
            }
        }
        // outT carries depth in the window's format because it replaces the level target for the
        // rest of the frame.
        if (outT == null || outT.width != w || outT.height != h) {
            closeTarget(outT);
            com.mojang.renderpearl.api.GpuFormat depth = main.getDepthTexture() != null
                    ? main.getDepthTexture().getFormat() : com.mojang.renderpearl.api.GpuFormat.D32_FLOAT;
            outT = new TextureTarget("Cryolux output", w, h, GpuFormat.RGBA8_UNORM, depth);
        }

        Matrix4f cur = new Matrix4f(lastProj).mul(camera.viewRotationMatrix);
        Matrix4f inv = new Matrix4f(cur).invert();
        double dx = camera.pos.x - prevX;
        double dy = camera.pos.y - prevY;
        double dz = camera.pos.z - prevZ;
        if (dx * dx + dy * dy + dz * dz > 64.0 * 64.0) {
            first = true;
        }
        float zZero = RenderSystem.getDevice().getDeviceInfo().isZZeroToOne() ? 1.0f : 0.0f;
        // Lower render scale means less detail per frame: trust history shorter then.
        float blend = (float) Math.max(0.06, Math.min(0.25, 0.1 / Math.max(0.5, Dynamic.effectiveScale())));
        // The blend computed above is 0.1 divided by the scale, clamped to [0.06, 0.25]: scale 0.5
        // gives 0.2, 0.75 gives about 0.133, and 1.0 gives 0.1.
        writeTsrParams(inv, PREV_VP, (float) dx, (float) dy, (float) dz, first ? 0.0f : 1.0f, blend,
                zZero, flipY ? 1.0f : 0.0f, jitterPx, flipY ? -jitterPy : jitterPy);

        TextureTarget read = HIST[histRead];
        TextureTarget write = HIST[1 - histRead];
        GpuSampler lin = RenderSystem.getSamplerCache().getClampToEdge(FilterMode.LINEAR);
        GpuSampler nearest = RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST);
        com.mojang.renderpearl.api.buffers.GpuBuffer buf = PARAMS[3];
        pass(Passes.TAAU, write, "Cryolux TSR", rp -> {
            rp.setUniform("CryoluxParams", buf.slice(0, 176));
            rp.setUniform("InSampler", target.getColorTextureView(), nearest);
            rp.setUniform("HistorySampler", read.getColorTextureView(), lin);
            rp.setUniform("DepthSampler", target.getDepthTextureView(), nearest);
        });
        // The resolved image is copied into outT; end recognises outT as the source because the
        // caller passes it back as current.
        pass(Passes.COPY, write, outT, "Cryolux TSR copy", FilterMode.NEAREST);

        histRead = 1 - histRead;
        histValid = true;
        PREV_VP.set(cur);
        prevX = camera.pos.x;
        prevY = camera.pos.y;
        prevZ = camera.pos.z;
        return outT;
    }

    /**
     * Same layout as writeTaaParams but in its own slot 3, so TAA and TSR never overwrite each
     * other's parameters.
     */
    private static void writeTsrParams(Matrix4f inv, Matrix4f prev, float dx, float dy, float dz,
                                       float valid, float blend, float zZero, float flip,
                                       float jx, float jy) {
        if (PARAMS[3] == null) {
            PARAMS[3] = RenderSystem.getDevice().createBuffer(() -> "Cryolux TSR params", 136, 176L);
        }
        try (org.lwjgl.system.MemoryStack stack = org.lwjgl.system.MemoryStack.stackPush()) {
            java.nio.ByteBuffer bb = com.mojang.blaze3d.buffers.Std140Builder.onStack(stack, 176)
                    .putMat4f(inv).putMat4f(prev)
                    .putVec4(dx, dy, dz, valid)
                    .putVec4(blend, zZero, flip, 0f)
                    .putVec4(jx, jy, 0f, 0f)
                    .get();
            RenderSystem.getDevice().createCommandEncoder().writeToBuffer(PARAMS[3].slice(0, 176), bb);
        }
    }

    /**
     * Computes occlusion at half resolution from depth alone, then a second full-size pass reads
     * it back together with depth and writes into the level target.
     */
    private static void occlusion(RenderTarget target) {
        int aw = Math.max(1, target.width / 2);
        int ah = Math.max(1, target.height / 2);
        if (aoTarget == null || aoTarget.width != aw || aoTarget.height != ah) {
            closeTarget(aoTarget);
            aoTarget = new TextureTarget("Cryolux AO", aw, ah, GpuFormat.RGBA8_UNORM, null);
        }
        float zZero = RenderSystem.getDevice().getDeviceInfo().isZZeroToOne() ? 1.0f : 0.0f;
        // The screen radius scales with height relative to 720 lines: 1080 gives 60 pixels, and
        // the floor is 8.
        float maxPix = Math.max(8.0f, target.height / 720.0f * 40.0f);
        writeParams(0, (float) Settings.aoRadius, 1.0f, 0.04f, zZero, flipY ? 1.0f : 0.0f, 12.0f, maxPix,
                0f, 0f, 0f, 0f, 0f);
        // In debug mode the strength is forced to 1 and the debug pipeline is used; debug is also
        // passed to the shader.
        writeParams(1, (float) Settings.aoRadius, (float) (Settings.debug > 0 ? 1.0 : Settings.aoStrength), 48.0f,
                zZero, 64.0f, 0f, 0f, 0f, 0f, Settings.debug, 0f, 0f);
        com.mojang.renderpearl.api.buffers.GpuBuffer gen = PARAMS[0];
        com.mojang.renderpearl.api.buffers.GpuBuffer apply = PARAMS[1];
        com.mojang.renderpearl.api.textures.GpuTextureView depth = target.getDepthTextureView();
        GpuSampler nearest = RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST);
        pass(Passes.AO_GEN, aoTarget, "Cryolux AO", rp -> {
            rp.setUniform("CryoluxParams", gen.slice(0, 48));
            rp.setUniform("DepthSampler", depth, nearest);
        });
        com.mojang.renderpearl.api.pipeline.RenderPipeline applyPipe =
                Settings.debug > 0 ? Passes.AO_DEBUG : Passes.AO_APPLY;
        pass(applyPipe, target, "Cryolux AO apply", rp -> {
            rp.setUniform("CryoluxParams", apply.slice(0, 48));
            rp.setUniform("InSampler", aoTarget.getColorTextureView(), nearest);
            rp.setUniform("DepthSampler", depth, nearest);
        });
    }

    private static void dof(RenderTarget target) {
        int hw = Math.max(1, target.width / 2);
        int hh = Math.max(1, target.height / 2);
        // All four blur targets are keyed on dofPrep's size and rebuilt together. For example a
        // 1920x1080 level gives 960x540 prepared, 480x270 mip 1 and 240x135 mip 2.
        if (dofPrep == null || dofPrep.width != hw || dofPrep.height != hh) {
            closeTarget(dofPrep);
            closeTarget(dofBlur);
            closeTarget(dofMip1);
            closeTarget(dofMip2);
            dofMip1 = new TextureTarget("Cryolux DoF mip 1", Math.max(1, hw / 2), Math.max(1, hh / 2),
                    GpuFormat.RGBA16_FLOAT, null);
            dofMip2 = new TextureTarget("Cryolux DoF mip 2", Math.max(1, hw / 4), Math.max(1, hh / 4),
                    GpuFormat.RGBA16_FLOAT, null);
            dofPrep = new TextureTarget("Cryolux DoF prepared", hw, hh,
                    GpuFormat.RGBA16_FLOAT, null);
            dofBlur = new TextureTarget("Cryolux DoF blur", hw, hh,
                    GpuFormat.RGBA16_FLOAT, null);
        }
        // The focus targets are created once, at 1x1; a new one has no focus value, so the stored
        // focus is marked invalid.
        for (int i = 0; i < DOF_FOCUS.length; i++) {
            if (DOF_FOCUS[i] == null) {
                DOF_FOCUS[i] = new TextureTarget("Cryolux DoF focus " + i, 1, 1,
                        GpuFormat.RGBA16_FLOAT, null);
                dofFocusValid = false;
            }
        }

        long now = System.nanoTime();
        // The time since the last frame is capped at 0.25 s, so a stall does not make the focus
        // jump.
        float dt = dofFocusValid
                ? Math.min(.25f, (now - dofLastNanos) / 1.0e9f)
                : 1.0f;
        dofLastNanos = now;
        // The exponential approach rate: a 60 fps frame gives about 0.064, 0.25 s gives 0.632, and
        // the invalid case (dt 1) gives 0.982, so the focus almost snaps on the first frame.
        float follow = 1.0f - (float) Math.exp(-4.0f * dt);
        float zZero = RenderSystem.getDevice().getDeviceInfo().isZZeroToOne()
                ? 1.0f : 0.0f;
        float flip = flipY ? 1.0f : 0.0f;
        // Strength times 0.8% of the height, with a floor of 0.5; for example strength 1 at 1080
        // lines gives 8.64.
        float maxBlur = Math.max(.5f, (float) Settings.dofStrength
                * .016f * target.height * .5f);
        // The distance counted as sky is the render distance in blocks, but never less than 64.
        float sky = Math.max(64f, net.minecraft.client.Minecraft.getInstance().options
                .getEffectiveRenderDistance() * 16f);
        writeParams(7, zZero, flip, follow, sky, (float) Settings.dofFocus,
                dofFocusValid ? 1.0f : 0.0f, 0f, 0f, (float) Settings.dofAutoMax, 0f, 0f, 0f);
        writeParams(8, zZero, flip, maxBlur, sky, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f);
        // The gather pass uses a radius of 1.9 times maxBlur.
        writeParams(9, maxBlur * 1.9f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f);

        com.mojang.renderpearl.api.buffers.GpuBuffer focusP = PARAMS[7];
        com.mojang.renderpearl.api.buffers.GpuBuffer prepP = PARAMS[8];
        com.mojang.renderpearl.api.buffers.GpuBuffer blurP = PARAMS[9];
        com.mojang.renderpearl.api.textures.GpuTextureView depth = target.getDepthTextureView();
        GpuSampler nearest = RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST);
        GpuSampler lin = RenderSystem.getSamplerCache().getClampToEdge(FilterMode.LINEAR);
        TextureTarget oldFocus = DOF_FOCUS[dofFocusRead];
        TextureTarget newFocus = DOF_FOCUS[1 - dofFocusRead];
        TextureTarget prepared = dofPrep;
        TextureTarget blurred = dofBlur;

        // The focus pass blends the previous value toward the new depth sample into the other
        // focus target; prepare then reads the new focus, so these two passes must stay in this
        // order.
        pass(Passes.DOF_FOCUS, newFocus, "Cryolux DoF focus", rp -> {
            rp.setUniform("CryoluxParams", focusP.slice(0, 48));
            rp.setUniform("InSampler", oldFocus.getColorTextureView(), nearest);
            rp.setUniform("DepthSampler", depth, nearest);
        });
        pass(Passes.DOF_PREP, prepared, "Cryolux DoF prepare", rp -> {
            rp.setUniform("CryoluxParams", prepP.slice(0, 48));
            rp.setUniform("InSampler", target.getColorTextureView(), nearest);
            rp.setUniform("DepthSampler", depth, nearest);
            rp.setUniform("FocusSampler", newFocus.getColorTextureView(), nearest);
        });
        TextureTarget m1 = dofMip1;
        TextureTarget m2 = dofMip2;
        // The prepared image is downsampled twice, and the gather pass samples all three levels.
        pass(Passes.DOF_DOWN, prepared, m1, "Cryolux DoF mip 1", FilterMode.LINEAR);
        pass(Passes.DOF_DOWN, m1, m2, "Cryolux DoF mip 2", FilterMode.LINEAR);
        pass(Passes.DOF_GATHER, blurred, "Cryolux DoF blur", rp -> {
            rp.setUniform("CryoluxParams", blurP.slice(0, 48));
            rp.setUniform("InSampler", prepared.getColorTextureView(), lin);
            rp.setUniform("Mip1Sampler", m1.getColorTextureView(), lin);
            rp.setUniform("Mip2Sampler", m2.getColorTextureView(), lin);
        });
        pass(Passes.DOF_COMP, target, "Cryolux DoF composite", rp ->
                rp.setUniform("InSampler", blurred.getColorTextureView(), lin));
        // Flipped only after every pass succeeds; if a pass fails, afterLevel clears dofFocusValid
        // instead.
        dofFocusRead = 1 - dofFocusRead;
        dofFocusValid = true;
    }

    // ---- bloom ----

    private static void bloom(RenderTarget main, @Nullable GpuTextureView mask) {
        // Five levels from half window size: 1920x1080 gives 960x540, 480x270, 240x135, 120x67 and
        // 60x33.
        int w = Math.max(1, main.width / 2);
        int h = Math.max(1, main.height / 2);
        for (int i = 0; i < BLOOM_LEVELS; i++) {
            int lw = Math.max(1, w >> i);
            int lh = Math.max(1, h >> i);
            if (BLOOM[i] == null || BLOOM[i].width != lw || BLOOM[i].height != lh) {
                closeTarget(BLOOM[i]);
                BLOOM[i] = new TextureTarget("Cryolux bloom " + i, lw, lh, GpuFormat.RGBA16_FLOAT, null);
            }
        }
        // Brighter daylight gives weaker bloom and a higher threshold.
        ClientLevel level = Minecraft.getInstance().level;
        // Sky darkening from 0 to 9 maps daylight from 1 down to 0; with no level, night values
        // are used.
        float day = level == null
                ? 0.0f : Math.clamp(1.0f - level.getSkyDarken() / 9.0f, 0.0f, 1.0f);
        // At full daylight intensity drops to 40% and the threshold rises toward 0.93; for example
        // 0.8 becomes 0.93, while a threshold already above 0.93 stays unchanged.
        float intensity = (float) Settings.bloomIntensity * (1.0f - 0.6f * day);
        float threshold = (float) Settings.bloomThreshold
                + Math.max(0.0f, 0.93f - (float) Settings.bloomThreshold) * day;
        boolean masked = mask != null;
        // Slot 4 feeds the prefilter and upsample passes, and its fourth value tells the shader
        // whether a mask is bound; slot 5 carries the final intensity.
        writeParams(4, threshold, 0.12f, 0.7f, masked ? 1.0f : 0.0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f);
        writeParams(5, threshold, 0.12f, intensity, 0.0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f);
        com.mojang.renderpearl.api.buffers.GpuBuffer mid = PARAMS[4];
        com.mojang.renderpearl.api.buffers.GpuBuffer fin = PARAMS[5];
        GpuSampler lin = RenderSystem.getSamplerCache().getClampToEdge(FilterMode.LINEAR);
        GpuSampler nearest = RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST);
        // Without a mask, the colour view is bound to DepthSampler so the sampler is never left
        // empty; the masked flag tells the shader not to use it.
        com.mojang.renderpearl.api.textures.GpuTextureView samplerDepth =
                masked ? mask : main.getColorTextureView();

        pass(Passes.BLOOM_PRE, BLOOM[0], "Cryolux bloom prefilter", rp -> {
            rp.setUniform("CryoluxParams", mid.slice(0, 48));
            rp.setUniform("InSampler", main.getColorTextureView(), lin);
            rp.setUniform("DepthSampler", samplerDepth, nearest);
        });
        for (int i = 1; i < BLOOM_LEVELS; i++) {
            pass(Passes.BLOOM_DOWN, BLOOM[i - 1], BLOOM[i], "Cryolux bloom down " + i, FilterMode.LINEAR);
        }
        // Upsampling walks from the smallest level back to level 0, each pass reading the smaller
        // level and writing the next larger one.
        for (int i = BLOOM_LEVELS - 1; i > 0; i--) {
            TextureTarget from = BLOOM[i];
            pass(Passes.BLOOM_UP, BLOOM[i - 1], "Cryolux bloom up " + i, rp -> {
                rp.setUniform("CryoluxParams", mid.slice(0, 48));
                rp.setUniform("InSampler", from.getColorTextureView(), lin);
            });
        }
        // Level 0 is finally composited onto the window target with the daylight-scaled intensity.
        pass(Passes.BLOOM_UP_FINAL, main, "Cryolux bloom composite", rp -> {
            rp.setUniform("CryoluxParams", fin.slice(0, 48));
            rp.setUniform("InSampler", BLOOM[0].getColorTextureView(), lin);
        });
    }

    /** Writes twelve floats as three vec4 into the 48 byte uniform buffer at {@code index}. */
    private static void writeParams(int index, float... v) {
        // Needs at least twelve values; fewer throw an index exception, and any extra values are
        // ignored. The buffer is created once for each slot.
        if (PARAMS[index] == null) {
            PARAMS[index] = RenderSystem.getDevice().createBuffer(
                    () -> "Cryolux params " + index, 136, 48L);
        }
        try (org.lwjgl.system.MemoryStack stack = org.lwjgl.system.MemoryStack.stackPush()) {
            java.nio.ByteBuffer bb = com.mojang.blaze3d.buffers.Std140Builder.onStack(stack, 48)
                    .putVec4(v[0], v[1], v[2], v[3]).putVec4(v[4], v[5], v[6], v[7])
                    .putVec4(v[8], v[9], v[10], v[11]).get();
            RenderSystem.getDevice().createCommandEncoder().writeToBuffer(PARAMS[index].slice(0, 48), bb);
        }
    }

    /** Full-screen pass sampling {@code from} into {@code to}. */
    private static void pass(com.mojang.renderpearl.api.pipeline.RenderPipeline pipeline,
                             RenderTarget from, RenderTarget to, String label, FilterMode filter) {
        // Binds the source colour to InSampler with a clamp-to-edge sampler of the given filter.
        pass(pipeline, to, label,
                rp -> rp.setUniform("InSampler", from.getColorTextureView(),
                        RenderSystem.getSamplerCache().getClampToEdge(filter)));
    }

    private static void pass(com.mojang.renderpearl.api.pipeline.RenderPipeline pipeline, RenderTarget to,
                             String label, java.util.function.Consumer<com.mojang.renderpearl.api.commands.RenderPass> binder) {
        // The pass renders into the target's colour only, with no depth attachment.
        try (com.mojang.renderpearl.api.commands.RenderPass renderPass =
                     RenderSystem.getDevice().createCommandEncoder().createRenderPass(
                             () -> label, to.getColorTextureView(), java.util.Optional.empty(), null,
                             java.util.OptionalDouble.empty())) {
            renderPass.setPipeline(RenderSystem.getCompiledPipeline(pipeline));
            RenderSystem.bindDefaultUniforms(renderPass);
            binder.accept(renderPass);
            // Three vertices and one instance, with no vertex buffer bound here.
            renderPass.draw(3, 1, 0, 0);
        }
    }

    private static void fail(String what, Throwable t) {
        // The error is also stored in lastError, which describe appends to the status line.
        Cryolux.LOG.error("[CRYOLUX] {} failed, switching it off", what, t);
        Settings.lastError = what + ": " + t;
    }

    /**
     * Accepts null; it does not clear the caller's field, so callers null or replace it
     * themselves.
     */
    private static void closeTarget(@Nullable TextureTarget t) {
        if (t != null) {
            t.destroyBuffers();
        }
    }

    /**
     * Releases every target and nulls its field, so the next frame reallocates everything; history
     * and focus validity are reset so neither is reused.
     */
    public static void close() {
        closeTarget(scaled);
        closeTarget(tmpA);
        closeTarget(tmpB);
        closeTarget(aoTarget);
        closeTarget(skyMask);
        skyMask = null;
        closeTarget(dofPrep);
        closeTarget(dofBlur);
        closeTarget(dofMip1);
        closeTarget(dofMip2);
        dofPrep = null;
        dofBlur = null;
        dofMip1 = null;
        dofMip2 = null;
        for (int i = 0; i < DOF_FOCUS.length; i++) {
            closeTarget(DOF_FOCUS[i]);
            DOF_FOCUS[i] = null;
        }
        dofFocusValid = false;
        for (int i = 0; i < BLOOM_LEVELS; i++) {
            closeTarget(BLOOM[i]);
            BLOOM[i] = null;
        }
        closeTarget(outT);
        outT = null;
        closeTarget(HIST[0]);
        closeTarget(HIST[1]);
        HIST[0] = null;
        HIST[1] = null;
        histValid = false;
        scaled = null;
        tmpA = null;
        tmpB = null;
        aoTarget = null;
    }

    /**
     * Builds a one-line status, for example "scale 0.75 aa taa (TSR) sharpen off ao off dof off
     * bloom off", with any stored error appended.
     */
    public static String describe() {
        return "scale " + String.format("%.2f", Dynamic.effectiveScale())
                + (Settings.dynamic
                ? " (dynamic, max " + String.format("%.2f", Settings.renderScale)
                + ", " + Settings.dynamicTargetFps + " fps)" : "")
                + " aa " + Settings.aa.name().toLowerCase()
                + (Settings.aa == CryoluxConfig.Aa.TAA && Dynamic.effectiveScale() < 0.999 ? " (TSR)" : "")
                + " sharpen " + Settings.sharpen.name().toLowerCase()
                + " ao " + (Settings.ao ? String.format("%.2f/%.2f", Settings.aoStrength, Settings.aoRadius)
                : "off")
                + " dof " + (Settings.dof ? String.format("%.2f/%s", Settings.dofStrength,
                Settings.dofFocus > 0 ? String.format("%.0f", Settings.dofFocus)
                        : "auto<=" + String.format("%.0f", Settings.dofAutoMax)) : "off")
                + " bloom " + (Settings.bloom ? String.format(
                "%.2f/%.2f",
                Settings.bloomIntensity, Settings.bloomThreshold) : "off")
                + (Settings.lastError == null ? "" : " ERROR " + Settings.lastError);
    }
}
