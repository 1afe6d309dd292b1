/*
 * File and shell helpers. readFile loads a text file under a shared lock, runCommand runs commands
 * either through su or as a plain process and collects both output streams, drainStream empties a
 * stream on a background thread, and writeStreamToFile copies a stream into a file. runCommand
 * reports its outcome twice, through the optional callback and as the returned string.
 */
package com.melmevia.android.haicambox.util;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;

import com.melmevia.android.haicambox.ui.AppController;

public class FileUtils {

    /**
     * Receives the exit code and the trimmed stderr and stdout of one runCommand call.
     */
    public interface ExecCallback {
        void onResult(int exitCode, String stdErr, String stdOut);
    }

    /**
     * Returns the whole file decoded as UTF-8, or null if it cannot be opened, locked or read.
     */
    public static String readFile(String path) {
        String content = null;
        try {
            FileInputStream hFile = new FileInputStream(path);
            FileChannel ch = hFile.getChannel();
            // A shared lock over the whole file admits other readers but waits while another
            // process holds an exclusive lock.
            FileLock lock = ch.lock(0, Long.MAX_VALUE, true/* shared */);
            StringBuilder builder = new StringBuilder();
            try {
                Reader fileReader = new InputStreamReader(hFile, "UTF-8");
                char[] buf = new char[1024];

                int r = 0;
                while ((r = fileReader.read(buf)) > 0) {
                    builder.append(buf, 0, r);
                }

            } finally {
                lock.release();
                ch.close();
                hFile.close();
            }
            content = builder.toString();
        } catch (Exception ignore) {
        }
        return content;
    }

    public static String runCommand(String[] cmds, boolean rootPermission, ExecCallback callback) {
        // If root is required but the device is not rooted, nothing runs, the callback gets -1 and
        // "" is returned.
        if (!AppController.isRooted && rootPermission) {
            if (callback != null)
                callback.onResult(-1, "Root permission is not available", "");
            return "";
        }
        Runtime rt = Runtime.getRuntime();
        Process proc = null;
        DataOutputStream dos;
        StringBuffer outs = new StringBuffer();
        StringBuffer errOut = new StringBuffer();
        int exitCode = 0;
        try {
            if (rootPermission) {
                // Root mode starts one su shell and writes each command to its stdin as a line,
                // then "exit", so the shell ends and the reads below reach end of stream.
                proc = rt.exec("su");
                dos = new DataOutputStream(proc.getOutputStream());

                for (int i = 0; i < cmds.length; i++) {
                    dos.writeBytes(cmds[i] + "\n");
                }
                dos.writeBytes("exit\n");
                dos.flush();
            } else {
                // Without root, cmds[0] is the program, split on whitespace by exec, and the
                // remaining entries are fed to it as stdin lines; an empty array throws here and
                // ends with exit code -1.
                proc = rt.exec(cmds[0]);
                if (cmds.length > 1) {
                    dos = new DataOutputStream(proc.getOutputStream());
                    for (int i = 1; i < cmds.length; i++) {
                        dos.writeBytes(cmds[i] + "\n");
                    }
                    dos.flush();
                }
                // Closing stdin lets a program that reads it to the end finish.
                proc.getOutputStream().close();
            }
            BufferedReader br = new BufferedReader(new InputStreamReader(proc.getInputStream()));
            BufferedReader er = new BufferedReader(new InputStreamReader(proc.getErrorStream()));
            String out = null;

            // stderr is read on its own thread while stdout is read here, so a command that fills
            // one pipe is never blocked while the other is read.
            Thread errReader = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        String line;
                        while ((line = er.readLine()) != null) {
                            errOut.append(line);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            });
            errReader.start();
            // readLine drops line breaks, so output lines "a" and "b" are stored as "ab".
            while ((out = br.readLine()) != null) {
                outs.append(out);
            }
            // Joining before waitFor ensures errOut is complete when the callback and the return
            // value read it.
            errReader.join();

            exitCode = proc.waitFor();
        } catch (Exception e) {
            e.printStackTrace();
            exitCode = -1;
        } finally {
            // Also closes the process's streams.
            if (proc != null) proc.destroy();
        }
        // exitCode is -1 if exec or waitFor threw.
        if (callback != null) {
            callback.onResult(exitCode, errOut.toString().trim(), outs.toString().trim());
        }
        // Stdout wins; stderr is returned only when stdout is empty, as for a failing command that
        // prints just an error message.
        String result = (outs.length() > 0) ? outs.toString() : errOut.toString();
        return result.trim();
    }


    /**
     * Reads and discards lines until end of stream on a new thread, so a process writing to the
     * stream never stalls on a full pipe; the caller does not wait, and the stream is not closed
     * here.
     */
    public static void drainStream(final InputStream stream) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                BufferedReader in = new BufferedReader(new InputStreamReader(stream));
                try {
                    while (in.readLine() != null) {
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Overwrites the destination file. Both streams are closed in all cases, including after a
     * failed copy, which deletes the destination file.
     */
    public static void writeStreamToFile(InputStream inputStream, File destinationFile) {
        OutputStream outStream = null;
        try {
            int read = 0;
            byte[] bytes = new byte[1024];
            outStream = new FileOutputStream(destinationFile);
            // read returns -1 at end of stream, which ends the copy.
            while ((read = inputStream.read(bytes)) > 0) {
                outStream.write(bytes, 0, read);
            }
        } catch (Exception e) {
            e.printStackTrace();
            destinationFile.delete();
        } finally {
            try {
                if (outStream != null) outStream.close();
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
