/*
 * Stand-in for the device framework's android.util.ShellCommand, which Android's own framework
 * lacks: only the members FirmwareUtils calls. It runs the command for real with "sh -c", waits
 * for it, and gives its stdout, stderr and exit value.
 */
package android.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class ShellCommand {
    private final String mCommand;
    private Process mProcess;
    private File mStderrFile;
    private String mStdout;
    private String mStderr;
    private int mRetval;

    /** With start true the command is launched at once; otherwise complete() launches it. */
    public ShellCommand(String command, boolean start) throws IOException {
        mCommand = command;
        if (start) {
            launch();
        }
    }

    private void launch() throws IOException {
        mStderrFile = File.createTempFile("shellcommand", ".err");
        mProcess = new ProcessBuilder("sh", "-c", mCommand).redirectError(mStderrFile).start();
    }

    /** Waits for the command to end and keeps its output and exit value. */
    public void complete() throws IOException, InterruptedException {
        if (mProcess == null) {
            launch();
        }
        mStdout = new String(mProcess.getInputStream().readAllBytes());
        mRetval = mProcess.waitFor();
        mStderr = new String(Files.readAllBytes(mStderrFile.toPath()));
        mStderrFile.delete();
    }

    public String getStdout() {
        return mStdout;
    }

    public String getStderr() {
        return mStderr;
    }

    public int getRetval() {
        return mRetval;
    }
}
