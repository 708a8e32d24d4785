package com.vd.tyrix.settings.storage;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

/**
 * Runs commands as operating system processes. The input text, when given, is written to the
 * process's stdin as UTF-8; stdout and stderr are read in full as UTF-8.
 */
final class ProcessCommandExecutor implements CommandExecutor {

    static final ProcessCommandExecutor DEFAULT = new ProcessCommandExecutor();

    private ProcessCommandExecutor() {
    }

    /**
     * A command that cannot be started, or a wait that is interrupted, gives exit code -1 with the
     * reason as stderr text.
     */
    @Override
    public CommandResult run(List<String> command, String input) {
        Process process;
        try {
            process = new ProcessBuilder(command).start();
        } catch (IOException | RuntimeException ex) {
            return new CommandResult(-1, "", String.valueOf(ex.getMessage()));
        }
        // stdout and stderr are drained on their own threads so that neither pipe can fill up and block the process.
        CompletableFuture<String> stderr = CompletableFuture.supplyAsync(() -> readAll(process.getErrorStream()));
        CompletableFuture<String> stdout = CompletableFuture.supplyAsync(() -> readAll(process.getInputStream()));
        try {
            try (OutputStream stdin = process.getOutputStream()) {
                if (input != null) {
                    stdin.write(input.getBytes(StandardCharsets.UTF_8));
                }
            } catch (IOException ignored) {
                // A process that exits without reading its input closes the pipe early.
            }
            String output = stdout.get();
            int exitCode = process.waitFor();
            return new CommandResult(exitCode, output, stderr.get());
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            process.destroy();
            return new CommandResult(-1, "", String.valueOf(ex.getMessage()));
        } catch (ExecutionException | UncheckedIOException ex) {
            process.destroy();
            return new CommandResult(-1, "", String.valueOf(ex.getMessage()));
        }
    }

    /**
     * The command must be an executable file in one of the PATH folders.
     */
    @Override
    public boolean isCommandAvailable(String command) {
        String path = System.getenv("PATH");
        if (command == null || command.isBlank() || path == null) {
            return false;
        }
        for (String folder : path.split(File.pathSeparator)) {
            if (folder.isBlank()) {
                continue;
            }
            Path candidate = Path.of(folder).resolve(command);
            if (Files.isRegularFile(candidate) && Files.isExecutable(candidate)) {
                return true;
            }
        }
        return false;
    }

    private static String readAll(InputStream stream) {
        try (InputStream in = stream) {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            in.transferTo(buffer);
            return buffer.toString(StandardCharsets.UTF_8);
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }
}
