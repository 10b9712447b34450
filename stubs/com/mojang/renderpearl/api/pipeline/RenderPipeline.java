package com.mojang.renderpearl.api.pipeline;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.Identifier;

/** Stand-in for a render pipeline description: shaders, defines, bind groups and colour target. */
public record RenderPipeline(Identifier location, String vertexShader, Identifier fragmentShader,
        Map<String, Float> shaderDefines, List<BindGroupLayout> bindGroupLayouts,
        ColorTargetState colorTargetState, PrimitiveTopology primitiveTopology) {

    /** Starts from snippets, whose bind groups come first. */
    public static Builder builder(Snippet... snippets) {
        Builder builder = new Builder();
        for (Snippet snippet : snippets) {
            builder.layouts.addAll(snippet.bindGroupLayouts());
        }
        return builder;
    }

    public record Snippet(List<BindGroupLayout> bindGroupLayouts) {}

    public static final class Builder {
        private final List<BindGroupLayout> layouts = new ArrayList<>();
        private final Map<String, Float> defines = new LinkedHashMap<>();
        private Identifier location;
        private String vertexShader;
        private Identifier fragmentShader;
        private ColorTargetState colorTargetState = ColorTargetState.DEFAULT;
        private PrimitiveTopology topology = PrimitiveTopology.TRIANGLES;

        public Builder withLocation(Identifier location) {
            this.location = location;
            return this;
        }

        public Builder withVertexShader(String shader) {
            this.vertexShader = shader;
            return this;
        }

        public Builder withFragmentShader(Identifier shader) {
            this.fragmentShader = shader;
            return this;
        }

        public Builder withShaderDefine(String name, float value) {
            defines.put(name, value);
            return this;
        }

        public Builder withBindGroupLayout(BindGroupLayout layout) {
            layouts.add(layout);
            return this;
        }

        public Builder withColorTargetState(ColorTargetState state) {
            this.colorTargetState = state;
            return this;
        }

        public Builder withPrimitiveTopology(PrimitiveTopology topology) {
            this.topology = topology;
            return this;
        }

        public RenderPipeline build() {
            return new RenderPipeline(location, vertexShader, fragmentShader, Map.copyOf(defines),
                    List.copyOf(layouts), colorTargetState, topology);
        }
    }
}
