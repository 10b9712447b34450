/*
 * Copies each pipeline's fragment shader from the classpath into a temporary file, compiles it
 * with glslangValidator using that pipeline's defines, and reads back glslang's reflection of
 * active uniforms. That list is checked against the names in the pipeline's bind group layouts.
 * The test needs glslangValidator on the PATH.
 */
package dev.drarivan.cryolux.fx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.renderpearl.api.pipeline.BindGroupLayout;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.pipeline.UniformType;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/**
 * Every fragment shader of Passes.ALL compiles with glslangValidator, with the pipeline's defines,
 * and reads the samplers and blocks its pipeline binds: each bound sampler and the projection are
 * active, nothing unbound is read, and CryoluxParams has the size Pipeline writes.
 */
class ShadersTest {
    /** Active samplers (type 8b5e) and uniform blocks (type ffffffff) in glslang's reflection. */
    private static final Pattern ACTIVE = Pattern.compile("(?m)^(\\w+): offset -?\\d+, type (8b5e|ffffffff), size (\\d+)");

    @Test
    void everyShaderCompilesAndReadsWhatItsPipelineBinds() throws Exception {
        for (RenderPipeline p : Passes.ALL) {
            // The resource path is built from the shader's namespace and path, the same way it is
            // found in assets.
            String res = "assets/" + p.fragmentShader().namespace() + "/shaders/" + p.fragmentShader().path() + ".fsh";
            Path file = Files.createTempFile("cryolux", ".fsh");
            try (InputStream in = ShadersTest.class.getClassLoader().getResourceAsStream(res)) {
                assertNotNull(in, "missing " + res);
                Files.copy(in, file, StandardCopyOption.REPLACE_EXISTING);
            }
            // -S frag sets the stage, -l links, and -q prints the reflection that ACTIVE parses.
            List<String> cmd = new ArrayList<>(List.of("glslangValidator", "-S", "frag", "-l", "-q"));
            p.shaderDefines().forEach((k, v) -> cmd.add("-D" + k + "=" + v));
            cmd.add(file.toString());
            Process proc = new ProcessBuilder(cmd).redirectErrorStream(true).start();
            // The output is read to its end before waitFor, so a full pipe cannot stall the
            // process.
            String out = new String(proc.getInputStream().readAllBytes());
            int rc = proc.waitFor();
            Files.delete(file);
            String what = " in " + res + ":\n" + out;
            assertEquals(0, rc, "glslangValidator" + what);

            Set<String> bound = new HashSet<>();
            Set<String> mustBeActive = new HashSet<>();
            for (BindGroupLayout layout : p.bindGroupLayouts()) {
                for (BindGroupLayout.Entry e : layout.entries()) {
                    bound.add(e.name());
                    // Only samplers and Projection must be read. Other bound blocks may go unread,
                    // but anything read must be bound.
                    if (e.type() == UniformType.COMBINED_IMAGE_SAMPLER || e.name().equals("Projection")) {
                        mustBeActive.add(e.name());
                    }
                }
            }
            Matcher m = ACTIVE.matcher(out);
            while (m.find()) {
                assertTrue(bound.contains(m.group(1)), m.group(1) + " is read but not bound" + what);
                mustBeActive.remove(m.group(1));
                if (m.group(1).equals("CryoluxParams")) {
                    // TAA and TAAU have two mat4 and three vec4, which is 2 × 64 + 3 × 16 = 176
                    // bytes. Every other pipeline has three vec4, which is 48 bytes.
                    int size = p == Passes.TAA || p == Passes.TAAU ? 176 : 48;
                    assertEquals(size, Integer.parseInt(m.group(3)), "CryoluxParams size" + what);
                }
            }
            assertTrue(mustBeActive.isEmpty(), mustBeActive + " bound but not read" + what);
        }
    }
}
