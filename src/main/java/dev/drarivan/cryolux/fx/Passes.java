/*
 * Declares the post-processing pipelines as static constants built at class initialization, each
 * drawing a full-screen triangle list with core/screenquad and a cryolux fragment shader. The bind
 * group layouts come first because static fields initialize in textual order and the pipelines
 * reference them; ALL comes last for the same reason, otherwise it would hold nulls. Three helpers
 * cover the repeated shapes: simple for single-input passes with the default color target, bloom
 * for the bloom chain, and dofPipeline for depth of field, each choosing layouts, blending and
 * target format from its arguments.
 */
package dev.drarivan.cryolux.fx;

import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.pipeline.BindGroupLayout;
import com.mojang.renderpearl.api.pipeline.BlendFactor;
import com.mojang.renderpearl.api.pipeline.BlendFunction;
import com.mojang.renderpearl.api.pipeline.ColorTargetState;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.pipeline.UniformType;

import java.util.Optional;

import net.minecraft.client.renderer.BindGroupLayouts;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;

/**
 * The module's render pipelines. All of them build on {@code GLOBALS_SNIPPET} and draw a full-screen
 * triangle list with the screenquad vertex shader.
 */
public final class Passes {
    /**
     * Uniform buffer block added by every pipeline whose pass takes parameters; pipelines built by
     * simple never include it.
     */
    private static final BindGroupLayout PARAMS = BindGroupLayout.builder()
            .withUniform("CryoluxParams", UniformType.UNIFORM_BUFFER).build();

    /**
     * Depth alone, for the passes whose only sampled input is depth: AO_GEN and BLOOM_MASK.
     */
    private static final BindGroupLayout DEPTH = BindGroupLayout.builder()
            .withUniform("DepthSampler", UniformType.COMBINED_IMAGE_SAMPLER)
            .build();
    /**
     * Frame color plus depth, shared by AO_APPLY, AO_DEBUG, BLOOM_PRE and DOF_FOCUS.
     */
    private static final BindGroupLayout IN_DEPTH = BindGroupLayout.builder()
            .withUniform("InSampler", UniformType.COMBINED_IMAGE_SAMPLER)
            .withUniform("DepthSampler", UniformType.COMBINED_IMAGE_SAMPLER)
            .build();

    /**
     * Extends IN_DEPTH with a focus texture; only DOF_PREP uses it.
     */
    private static final BindGroupLayout IN_DEPTH_FOCUS = BindGroupLayout.builder()
            .withUniform("InSampler", UniformType.COMBINED_IMAGE_SAMPLER)
            .withUniform("DepthSampler", UniformType.COMBINED_IMAGE_SAMPLER)
            .withUniform("FocusSampler", UniformType.COMBINED_IMAGE_SAMPLER)
            .build();

    /**
     * Input plus two further samplers named Mip1 and Mip2, used only by DOF_GATHER.
     */
    private static final BindGroupLayout IN_MIPS = BindGroupLayout.builder()
            .withUniform("InSampler", UniformType.COMBINED_IMAGE_SAMPLER)
            .withUniform("Mip1Sampler", UniformType.COMBINED_IMAGE_SAMPLER)
            .withUniform("Mip2Sampler", UniformType.COMBINED_IMAGE_SAMPLER)
            .build();

    /** TAA reads the current frame, the history and depth, all three in one group. */
    private static final BindGroupLayout TAA_SAMPLERS = BindGroupLayout.builder()
            .withUniform("InSampler", UniformType.COMBINED_IMAGE_SAMPLER)
            .withUniform("HistorySampler", UniformType.COMBINED_IMAGE_SAMPLER)
            .withUniform("DepthSampler", UniformType.COMBINED_IMAGE_SAMPLER)
            .build();

    /**
     * These seven take one input sampler and write through the default color target state with no
     * parameter block.
     */
    public static final RenderPipeline DOWN = simple("ss_down", "core/ss_down", null);
    public static final RenderPipeline EASU = simple("easu", "core/easu", null);
    /**
     * The three RCAS variants share core/cas and differ only in the RCAS_SHARPNESS define that
     * simple adds.
     */
    public static final RenderPipeline RCAS_SOFT = simple("rcas_soft", "core/cas", 0.4f);
    public static final RenderPipeline RCAS_NORMAL = simple("rcas_normal", "core/cas", 0.2f);
    public static final RenderPipeline RCAS_STRONG = simple("rcas_strong", "core/cas", 0.0f);
    public static final RenderPipeline FXAA = simple("fxaa", "core/fxaa", null);
    public static final RenderPipeline COPY = simple("copy", "core/copy", null);

    /** Temporal anti-aliasing into an RGBA16F target. */
    public static final RenderPipeline TAA = RenderPipeline.builder(RenderPipelines.GLOBALS_SNIPPET)
            .withLocation(Passes.id("pipeline/taa"))
            .withVertexShader("core/screenquad")
            .withFragmentShader(Passes.id("core/taa"))
            .withBindGroupLayout(PARAMS)
            .withBindGroupLayout(TAA_SAMPLERS)
            .withColorTargetState(new ColorTargetState(Optional.empty(), GpuFormat.RGBA16_FLOAT, 15))
            .withPrimitiveTopology(PrimitiveTopology.TRIANGLES)
            .build();

    /** Upsampling variant of TAA, with the same bind groups and target format. */
    public static final RenderPipeline TAAU = RenderPipeline.builder(RenderPipelines.GLOBALS_SNIPPET)
            .withLocation(Passes.id("pipeline/taau"))
            .withVertexShader("core/screenquad")
            .withFragmentShader(Passes.id("core/taau"))
            .withBindGroupLayout(PARAMS)
            .withBindGroupLayout(TAA_SAMPLERS)
            .withColorTargetState(new ColorTargetState(Optional.empty(), GpuFormat.RGBA16_FLOAT, 15))
            .withPrimitiveTopology(PrimitiveTopology.TRIANGLES)
            .build();

    /**
     * Reads only depth plus the projection and parameter blocks, and writes through the default
     * color target state.
     */
    public static final RenderPipeline AO_GEN = RenderPipeline.builder(RenderPipelines.GLOBALS_SNIPPET)
            .withLocation(Passes.id("pipeline/ao_gen"))
            .withVertexShader("core/screenquad")
            .withFragmentShader(Passes.id("core/ao_gen"))
            .withBindGroupLayout(BindGroupLayouts.PROJECTION)
            .withBindGroupLayout(PARAMS)
            .withBindGroupLayout(DEPTH)
            .withColorTargetState(ColorTargetState.DEFAULT)
            .withPrimitiveTopology(PrimitiveTopology.TRIANGLES)
            .build();

    /** Multiplies the AO result onto the frame (destination color * source color), destination alpha kept. */
    public static final RenderPipeline AO_APPLY = RenderPipeline.builder(RenderPipelines.GLOBALS_SNIPPET)
            .withLocation(Passes.id("pipeline/ao_apply"))
            .withVertexShader("core/screenquad")
            .withFragmentShader(Passes.id("core/ao_apply"))
            .withBindGroupLayout(BindGroupLayouts.PROJECTION)
            .withBindGroupLayout(PARAMS)
            .withBindGroupLayout(IN_DEPTH)
            .withColorTargetState(new ColorTargetState(new BlendFunction(
                    BlendFactor.ZERO, BlendFactor.SRC_COLOR, BlendFactor.ZERO, BlendFactor.ONE)))
            .withPrimitiveTopology(PrimitiveTopology.TRIANGLES)
            .build();

    /** Same shader as AO_APPLY but without blending, so the result is written directly. */
    public static final RenderPipeline AO_DEBUG = RenderPipeline.builder(RenderPipelines.GLOBALS_SNIPPET)
            .withLocation(Passes.id("pipeline/ao_debug"))
            .withVertexShader("core/screenquad")
            .withFragmentShader(Passes.id("core/ao_apply"))
            .withBindGroupLayout(BindGroupLayouts.PROJECTION)
            .withBindGroupLayout(PARAMS)
            .withBindGroupLayout(IN_DEPTH)
            .withColorTargetState(ColorTargetState.DEFAULT)
            .withPrimitiveTopology(PrimitiveTopology.TRIANGLES)
            .build();

    /**
     * Arguments are params, additive, floatTarget, depth: BLOOM_PRE binds parameters and IN_DEPTH
     * into RGBA16F, BLOOM_DOWN binds only an input sampler into RGBA16F, and BLOOM_UP binds
     * parameters and adds its output onto an RGBA16F target.
     */
    public static final RenderPipeline BLOOM_PRE = bloom("bloom_pre", "core/bloom_pre", true, false, true, true);
    public static final RenderPipeline BLOOM_DOWN = bloom("bloom_down", "core/bloom_down", false, false, true, false);
    public static final RenderPipeline BLOOM_UP = bloom("bloom_up", "core/bloom_up", true, true, true, false);
    /** Last, additive upsample onto an RGBA8 target. */
    public static final RenderPipeline BLOOM_UP_FINAL = bloom("bloom_up_final", "core/bloom_add", true, true, false, false);

    /**
     * Same layout shape as AO_GEN: projection, parameters and depth, with no blending.
     */
    public static final RenderPipeline BLOOM_MASK = RenderPipeline.builder(RenderPipelines.GLOBALS_SNIPPET)
            .withLocation(Passes.id("pipeline/bloom_mask"))
            .withVertexShader("core/screenquad")
            .withFragmentShader(Passes.id("core/bloom_mask"))
            .withBindGroupLayout(BindGroupLayouts.PROJECTION)
            .withBindGroupLayout(PARAMS)
            .withBindGroupLayout(DEPTH)
            .withColorTargetState(ColorTargetState.DEFAULT)
            .withPrimitiveTopology(PrimitiveTopology.TRIANGLES)
            .build();

    /**
     * DOF_FOCUS and DOF_PREP bind the projection block while DOF_GATHER does not; all three bind
     * parameters and render without blending into RGBA16F.
     */
    public static final RenderPipeline DOF_FOCUS = dofPipeline("dof_focus", "core/dof_focus",
            true, Passes.IN_DEPTH, false);
    public static final RenderPipeline DOF_PREP = dofPipeline("dof_prep", "core/dof_prep",
            true, Passes.IN_DEPTH_FOCUS, false);
    public static final RenderPipeline DOF_GATHER = dofPipeline("dof_gather", "core/dof_gather",
            false, Passes.IN_MIPS, false);
    /** Built like BLOOM_DOWN: its pass binds no parameter block, so its pipeline declares none. */
    public static final RenderPipeline DOF_DOWN = bloom("dof_down", "core/dof_down", false, false, true, false);
    /**
     * The composite flag drops the parameter block and blends onto an RGBA8 target instead of
     * writing RGBA16F.
     */
    public static final RenderPipeline DOF_COMP = dofPipeline("dof_comp", "core/dof_comp",
            false, BindGroupLayouts.IN_SAMPLER, true);

    /**
     * Lists each of the 22 pipelines declared above, in declaration order.
     */
    public static final RenderPipeline[] ALL = {
            DOWN, EASU, RCAS_SOFT, RCAS_NORMAL, RCAS_STRONG, FXAA, COPY, TAA, TAAU, AO_GEN, AO_APPLY, AO_DEBUG,
            BLOOM_PRE, BLOOM_DOWN, BLOOM_UP, BLOOM_UP_FINAL, BLOOM_MASK,
            DOF_FOCUS, DOF_PREP, DOF_GATHER, DOF_DOWN, DOF_COMP
    };

    private Passes() {
    }

    /**
     * Puts a path into the cryolux namespace; it is used for locations and fragment shaders, while
     * the vertex shader name is passed as a plain string.
     */
    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("cryolux", path);
    }

    /**
     * Layouts are added in the order projection, parameters, samplers, the same order the
     * hand-built AO pipelines use.
     */
    private static RenderPipeline dofPipeline(String name, String fsh, boolean proj, BindGroupLayout samplers, boolean composite) {
        RenderPipeline.Builder builder = RenderPipeline.builder(RenderPipelines.GLOBALS_SNIPPET)
                .withLocation(Passes.id("pipeline/" + name))
                .withVertexShader("core/screenquad")
                .withFragmentShader(Passes.id(fsh));
        if (proj) {
            builder.withBindGroupLayout(BindGroupLayouts.PROJECTION);
        }
        if (!composite) {
            builder.withBindGroupLayout(PARAMS);
        }
        // Composite blending is source-over on color, src * srcAlpha + dst * (1 - srcAlpha), and
        // the alpha factors ZERO and ONE keep the destination alpha; a source with alpha 0.25
        // contributes a quarter of its color.
        Optional<BlendFunction> blend = composite
                ? Optional.of(new BlendFunction(BlendFactor.SRC_ALPHA, BlendFactor.ONE_MINUS_SRC_ALPHA,
                        BlendFactor.ZERO, BlendFactor.ONE))
                : Optional.empty();
        return builder
                .withBindGroupLayout(samplers)
                .withColorTargetState(new ColorTargetState(blend, composite ? GpuFormat.RGBA8_UNORM : GpuFormat.RGBA16_FLOAT, 15))
                .withPrimitiveTopology(PrimitiveTopology.TRIANGLES)
                .build();
    }

    /**
     * Builds the bloom-chain pipelines and also DOF_DOWN; without params the pipeline declares
     * only its sampler group.
     */
    private static RenderPipeline bloom(String name, String fsh, boolean params, boolean additive,
            boolean floatTarget, boolean depth) {
        RenderPipeline.Builder builder = RenderPipeline.builder(RenderPipelines.GLOBALS_SNIPPET)
                .withLocation(Passes.id("pipeline/" + name))
                .withVertexShader("core/screenquad")
                .withFragmentShader(Passes.id(fsh));
        if (params) {
            builder.withBindGroupLayout(PARAMS);
        }
        // Additive blending sums the colors, so 0.2 drawn over 0.5 writes 0.7, and the destination
        // alpha is kept.
        Optional<BlendFunction> blend = additive
                ? Optional.of(new BlendFunction(BlendFactor.ONE, BlendFactor.ONE, BlendFactor.ZERO, BlendFactor.ONE))
                : Optional.empty();
        // depth selects IN_DEPTH, otherwise the engine's single-input layout.
        return builder
                .withBindGroupLayout(depth ? IN_DEPTH : BindGroupLayouts.IN_SAMPLER)
                .withColorTargetState(new ColorTargetState(blend,
                        floatTarget ? GpuFormat.RGBA16_FLOAT : GpuFormat.RGBA8_UNORM, 15))
                .withPrimitiveTopology(PrimitiveTopology.TRIANGLES)
                .build();
    }

    /**
     * A null sharpness means no define, which is how every non-RCAS pass here is built.
     */
    private static RenderPipeline simple(String name, String fsh, Float sharpness) {
        RenderPipeline.Builder builder = RenderPipeline.builder(RenderPipelines.GLOBALS_SNIPPET)
                .withLocation(Passes.id("pipeline/" + name))
                .withVertexShader("core/screenquad")
                .withFragmentShader(Passes.id(fsh))
                .withBindGroupLayout(BindGroupLayouts.IN_SAMPLER)
                .withColorTargetState(ColorTargetState.DEFAULT)
                .withPrimitiveTopology(PrimitiveTopology.TRIANGLES);
        // The parameter is a boxed Float so that null can mean absent.
        if (sharpness != null) {
            builder.withShaderDefine("RCAS_SHARPNESS", sharpness);
        }
        return builder.build();
    }
}
