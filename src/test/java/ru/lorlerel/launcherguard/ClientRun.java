package ru.lorlerel.launcherguard;

import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Runs the stand-in client as the README starts it, in its own JVM, with a game folder, a site
 * folder and a game server file under one temporary folder, and a free loopback port for the site.
 */
final class ClientRun {
    final Path dir;
    final int port;
    final List<String> props = new ArrayList<>();

    ClientRun(Path dir) throws IOException {
        this.dir = dir;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        props.add("-Dhost.gameDir=" + dir);
        props.add("-Dymine.site.base=http://127.0.0.1:" + port);
        props.add("-Dymine.server.host=127.0.0.1");
        props.add("-Dhost.player.name=Steve");
        props.add("-Dhost.player.uuid=00000000-0000-0000-0000-000000000001");
    }

    /** Writes a file under the game folder. */
    ClientRun file(String path, String text) throws IOException {
        Path file = dir.resolve(path);
        Files.createDirectories(file.getParent());
        Files.writeString(file, text);
        return this;
    }

    /** Feeds the console these commands, then quit, and returns what it printed. */
    String run(String... commands) throws Exception {
        String classpath = "target/classes" + java.io.File.pathSeparator
                + Files.readString(Path.of("target/classpath.txt")).trim();
        List<String> cmd = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", classpath));
        cmd.addAll(props);
        if (Files.exists(dir.resolve("server.json"))) {
            cmd.add("-Dhost.server.file=" + dir.resolve("server.json"));
        }
        if (Files.isDirectory(dir.resolve("site"))) {
            cmd.add("-Dhost.site.dir=" + dir.resolve("site"));
        }
        cmd.add("net.fabricmc.loader.impl.Launch");
        Process p = new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        try (OutputStream in = p.getOutputStream()) {
            in.write((String.join("\n", commands) + "\nquit\n").getBytes(StandardCharsets.UTF_8));
        }
        byte[] out = p.getInputStream().readAllBytes();
        if (!p.waitFor(60, TimeUnit.SECONDS)) {
            p.destroyForcibly();
        }
        return new String(out, StandardCharsets.UTF_8);
    }
}
