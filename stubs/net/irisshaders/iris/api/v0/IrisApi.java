package net.irisshaders.iris.api.v0;

/**
 * Stand-in for the Iris shader mod's API, which Cryolux looks up by reflection. No shaderpack is in
 * use unless a test starts the client with -Dstandin.iris.shaderpack=true.
 */
public final class IrisApi {
    private static final IrisApi INSTANCE = new IrisApi();

    private IrisApi() {}

    public static IrisApi getInstance() {
        return INSTANCE;
    }

    public boolean isShaderPackInUse() {
        return Boolean.getBoolean("standin.iris.shaderpack");
    }
}
