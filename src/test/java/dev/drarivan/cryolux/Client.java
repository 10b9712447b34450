package dev.drarivan.cryolux;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The README's start, as a player uses it: the stand-in client in a game folder of its own, fed
 * lines on standard input. Each {@link #send} returns what the client printed for those lines.
 */
final class Client implements AutoCloseable {
    /**
     * The client does not know this line and echoes it as unknown input; the echo shows that every
     * line typed before it has been read.
     */
    private static final String SYNC = "#sync";
    private final Process process;
    private final Writer input;
    /**
     * Appended by the reader thread and searched by the test thread, so it must be a synchronized
     * buffer.
     */
    private final StringBuffer output = new StringBuffer();
    private final Thread reader;
    /**
     * Offset into output up to which earlier answers have been handed out.
     */
    private int read;

    Client(Path gameDir, String... jvmOptions) throws IOException {
        this(gameDir, System.getProperty("java.class.path"), List.of(jvmOptions));
    }

    Client(Path gameDir, String classPath, List<String> jvmOptions) throws IOException {
        List<String> cmd = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "--enable-native-access=ALL-UNNAMED", "--sun-misc-unsafe-memory-access=allow"));
        cmd.addAll(jvmOptions);
        cmd.addAll(List.of("-cp", classPath, "net.minecraft.client.main.Main"));
        // Standard error is merged so crash traces show up in the output that assertions print.
        process = new ProcessBuilder(cmd).directory(gameDir.toFile()).redirectErrorStream(true).start();
        input = process.outputWriter(StandardCharsets.UTF_8);
        reader = Thread.ofVirtual().start(() -> {
            try (BufferedReader out = process.inputReader(StandardCharsets.UTF_8)) {
                for (String line; (line = out.readLine()) != null; ) {
                    output.append(line).append('\n');
                }
            } catch (IOException ignored) {
                // The client is gone.
            }
        });
    }

    /** Types the lines and returns what the client printed until it has read them all. */
    String send(String... lines) throws IOException, InterruptedException {
        type(lines);
        type(SYNC);
        String echo = "[Client] unknown input: " + SYNC + "\n";
        for (long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(60); output.indexOf(echo, read) < 0; ) {
            // Checks once more after the process died, since the echo may have been printed just
            // before it ended.
            if (System.nanoTime() > end || !process.isAlive() && output.indexOf(echo, read) < 0) {
                fail("client stopped answering:\n" + output);
            }
            Thread.sleep(20);
        }
        int at = output.indexOf(echo, read);
        String answer = output.substring(read, at);
        // Skips the echo, so the next answer starts after it.
        read = at + echo.length();
        return answer;
    }

    /** Leaves the world and returns what the client printed until it ended. */
    String quit() throws IOException, InterruptedException {
        type("quit");
        assertTrue(process.waitFor(60, TimeUnit.SECONDS), "client did not end:\n" + output);
        // Waiting for the reader as well ensures the returned text holds every line printed before
        // the end.
        reader.join();
        return output.substring(read);
    }

    /** The passes of the frames in the text: label | pipeline | target and size, without the bindings. */
    static List<String> passes(String text) {
        // "[Pass] " is 7 characters; everything from " | {" on is the bindings and is dropped.
        return text.lines().filter(l -> l.startsWith("[Pass] "))
                .map(l -> l.substring(7).replaceFirst(" \\| \\{.*", "")).toList();
    }

    private void type(String... lines) throws IOException {
        for (String line : lines) {
            input.write(line + "\n");
        }
        input.flush();
    }

    @Override
    public void close() {
        process.destroyForcibly();
    }
}
