package com.mojang.renderpearl.api.pipeline;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for a bind group layout: the named uniforms and samplers a pipeline takes as one group. */
public record BindGroupLayout(List<Entry> entries) {
    public static Builder builder() {
        return new Builder();
    }

    public record Entry(String name, UniformType type) {}

    public static final class Builder {
        private final List<Entry> entries = new ArrayList<>();

        public Builder withUniform(String name, UniformType type) {
            entries.add(new Entry(name, type));
            return this;
        }

        public BindGroupLayout build() {
            return new BindGroupLayout(List.copyOf(entries));
        }
    }
}
