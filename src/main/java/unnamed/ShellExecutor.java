/*
 * Runs a command and collects stdout and stderr into one string along with the exit code.
 * ProcessOutput starts one reader thread per stream as soon as it is built, so both pipes drain
 * while the process runs. awaitExitCode waits for the process and then for both readers, and only
 * after that is the output read.
 */
package unnamed;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

/**
 * Executes shell commands and captures their combined output and exit code.
 */
public class ShellExecutor {

    public static final ShellExecutor instance = new ShellExecutor();

    public static ShellExecutor getInstance() {
        return instance;
    }

    /**
     * Runs a shell command and drains its streams on background threads to avoid blocking.
     *
     * @param command command to execute
     * @return execution result including exit code and output
     */
    public ShellResult exec(String command) {
        String output = "";
        // -273 stays as the exit code if starting or waiting on the process throws.
        int exit = -273;
        try {
            Process process = Runtime.getRuntime().exec(command);
            ProcessOutput processOutput = new ProcessOutput(process);
            // Must come before getOutput: the joins inside ensure all output has been appended.
            exit = processOutput.awaitExitCode();
            output = processOutput.getOutput();
            process.destroy();
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return new ShellResult(exit, output);
    }

    public static class ShellResult {
        public int exitCode;
        public String output;

        public ShellResult(int exitCode, String output) {
            this.exitCode = exitCode;
            this.output = output;
        }

        public String getOutput() {
            return output;
        }

        @Override
        public String toString() {
            // Builds the text from decoded pieces around the exit code and the output, closing
            // with "'}".
            return StringDecoder.decode("", "") + exitCode + StringDecoder.decode("", "") + output + "'}";
        }
    }

    public static class ProcessOutput {

        /**
         * Both reader threads append to this builder, so chunks from stdout and stderr may
         * interleave.
         */
        public final StringBuilder output = new StringBuilder();
        public final Process process;
        public final StreamReader stdOut;
        public final StreamReader stdErr;

        public ProcessOutput(Process process) {
            this.process = process;

            // Reading begins immediately, so a process writing a lot never stalls on a full pipe
            // before waitFor is called.
            stdOut = new StreamReader(process.getInputStream(), this);
            stdOut.start();

            stdErr = new StreamReader(process.getErrorStream(), this);
            stdErr.start();
        }

        /**
         * Synchronized because two reader threads call this concurrently.
         */
        public synchronized void append(String str) {
            output.append(str);
        }

        public synchronized String getOutput() {
            return output.toString();
        }

        public int awaitExitCode() throws InterruptedException {
            int exit = process.waitFor();
            // the readers finish what is still in the pipes
            stdOut.join();
            stdErr.join();
            return exit;
        }
    }

    public static class StreamReader extends Thread {

        public final InputStream stream;
        public final ProcessOutput collector;

        public StreamReader(InputStream stream, ProcessOutput collector) {
            this.stream = stream;
            this.collector = collector;
        }

        @Override
        public void run() {
            // Thread was built without a Runnable, so this call does nothing.
            super.run();

            // a reader keeps a character split across two reads whole
            Reader stream = new InputStreamReader(new BufferedInputStream(this.stream));
            char[] buf = new char[4096];
            try {
                while (true) {
                    int count = stream.read(buf);
                    if (count == -1) break;
                    collector.append(new String(buf, 0, count));
                }
                // The stream is closed only when the loop ends normally.
                stream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
