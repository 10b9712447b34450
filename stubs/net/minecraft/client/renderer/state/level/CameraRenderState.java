package net.minecraft.client.renderer.state.level;

import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/** Stand-in for the camera state of one frame: eye position and view rotation. */
public class CameraRenderState {
    public final Vec3 pos;
    public final Matrix4f viewRotationMatrix;

    public CameraRenderState(Vec3 pos, float yaw, float pitch) {
        this.pos = pos;
        this.viewRotationMatrix = new Matrix4f().rotationX((float) Math.toRadians(pitch))
                .rotateY((float) Math.toRadians(yaw + 180.0f));
    }
}
