/*
 * Runs seq 1 100000 through the shared ShellExecutor ten times, requiring exit code 0 and every
 * line, so output printed just before the exit must not be lost.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ShellExecutorTest {
    @Test
    public void theResultHoldsAllOutputPrintedUpToTheExit() {
        StringBuilder expected = new StringBuilder();
        for (int i = 1; i <= 100000; i++) {
            expected.append(i).append('\n');
        }
        for (int run = 0; run < 10; run++) {
            ShellExecutor.ShellResult result = ShellExecutor.getInstance().exec("seq 1 100000");
            assertEquals(0, result.exitCode);
            assertEquals(expected.toString(), result.getOutput());
        }
    }
}
