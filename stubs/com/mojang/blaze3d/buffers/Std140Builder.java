package com.mojang.blaze3d.buffers;

import java.nio.ByteBuffer;

import org.joml.Matrix4f;
import org.lwjgl.system.MemoryStack;

/** Stand-in for the std140 writer: vec4 and mat4 values, each 16-byte aligned, in native order. */
public final class Std140Builder {
    private final ByteBuffer buffer;

    private Std140Builder(ByteBuffer buffer) {
        this.buffer = buffer;
    }

    public static Std140Builder onStack(MemoryStack stack, int size) {
        return new Std140Builder(stack.malloc(size));
    }

    public Std140Builder putVec4(float x, float y, float z, float w) {
        buffer.putFloat(x).putFloat(y).putFloat(z).putFloat(w);
        return this;
    }

    /** Column-major, four vec4 columns. */
    public Std140Builder putMat4f(Matrix4f matrix) {
        matrix.get(buffer.position(), buffer);
        buffer.position(buffer.position() + 64);
        return this;
    }

    public ByteBuffer get() {
        return buffer.flip();
    }
}
