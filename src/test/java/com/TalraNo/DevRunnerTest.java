/*
 * Runs dev2.Runner as a separate JVM with this test's class path. Its working directory is a
 * temporary folder whose res/ holds the two XML files copied from src/main/assets. A reader thread
 * collects the merged stdout and stderr into a shared list while the main thread polls counts of
 * line prefixes. The process is killed once 300 actions are submitted and at least one has
 * finished, or after a minute. The counts are then checked.
 */
package com.TalraNo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** dev2.Runner, the request-pool stress runner: a plain JVM program. */
public class DevRunnerTest {

    /** Run as README says: a plain JVM with the pool's two XML files under res/. */
    @Test
    public void poolRunnerRunsItsTenBatchesThroughThePool() throws Exception {
        File dir = Files.createTempDirectory("runner").toFile();
        File res = new File(dir, "res");
        res.mkdir();
        for (String name : new String[] {"actionVertexTypes.xml", "actionTransitions.xml"}) {
            Files.copy(new File("src/main/assets", name).toPath(), new File(res, name).toPath());
        }
        // Uses the java binary of the running JVM. redirectErrorStream merges stderr, so log lines
        // on either stream are counted.
        Process runner = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), "dev2.Runner")
                .directory(dir).redirectErrorStream(true).start();
        List<String> lines = new ArrayList<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(runner.getInputStream(), StandardCharsets.UTF_8))) {
                // The loop ends at end of stream. If the process is destroyed mid-read, the
                // exception is ignored.
                for (String line; (line = in.readLine()) != null; ) {
                    synchronized (lines) {
                        lines.add(line);
                    }
                }
            } catch (Exception ignored) {
                // the process was ended
            }
        });
        reader.start();
        // until every batch is submitted and the pool has finished actions, or a minute has gone
        long end = System.currentTimeMillis() + 60000;
        // Polls every 50 ms. The minute's deadline bounds the wait even if the runner stalls.
        while ((count(lines, "Executor - executing action: ") < 300 || count(lines, "ApiAction finished: ") == 0)
                && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        // Destroying the process closes its output, which lets the reader thread end so join
        // returns.
        runner.destroy();
        reader.join();
        long submitted = count(lines, "Executor - executing action: ");
        long started = count(lines, "ApiAction started: ");
        long finished = count(lines, "ApiAction finished: ");
        assertEquals(300, submitted);
        assertTrue(started > 0);
        // Actions may still be running when the process is killed, so finished can be lower than
        // started but never higher.
        assertTrue(finished > 0 && finished <= started);
    }

    private static long count(List<String> lines, String prefix) {
        // The reader thread may still be adding lines, so counting holds the same lock it uses.
        synchronized (lines) {
            return lines.stream().filter(l -> l.startsWith(prefix)).count();
        }
    }
}
