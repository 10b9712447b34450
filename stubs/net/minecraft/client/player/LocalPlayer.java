package net.minecraft.client.player;

import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.world.phys.Vec3;

/** Stand-in for the local player: where it stands and looks, and its connection. */
public class LocalPlayer {
    public final ClientPacketListener connection = new ClientPacketListener();
    private final Vec3 position = new Vec3(0.5, 65.62, 0.5);
    private float yRot;
    private float xRot;

    public void setYRot(float yRot) {
        this.yRot = yRot;
    }

    public void setXRot(float xRot) {
        this.xRot = xRot;
    }

    public float getYRot() {
        return yRot;
    }

    public float getXRot() {
        return xRot;
    }

    public Vec3 getEyePosition() {
        return position;
    }
}
