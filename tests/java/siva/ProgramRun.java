package siva;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A temporary copy of the run folder, as git holds it, in which one program's siva.Main runs in
 * a JVM of its own, as a user starts it.
 */
public class ProgramRun {
  public final Path dir;

  public ProgramRun(Path tmp) throws Exception {
    dir = tmp.resolve("run");
    Path run = Paths.get("..", "run").toAbsolutePath().normalize();
    Process git = new ProcessBuilder("git", "ls-files", "--cached", "--others", "--exclude-standard", ".")
        .directory(run.toFile()).start();
    for (String name : new String(git.getInputStream().readAllBytes(), StandardCharsets.UTF_8).split("\n")) {
      if (name.isEmpty())
        continue;
      Path to = dir.resolve(name);
      Files.createDirectories(to.getParent());
      Files.copy(run.resolve(name), to);
    }
  }

  /** Runs siva.Main with the arguments and returns what it printed. */
  public String main(String... args) throws Exception {
    List<String> command = new ArrayList<>(Arrays.asList("java", "-cp", System.getProperty("java.class.path"), "siva.Main"));
    command.addAll(Arrays.asList(args));
    Process p = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).start();
    String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    p.waitFor();
    return out;
  }

  public void write(String name, String text) throws IOException {
    Files.createDirectories(dir.resolve(name).getParent());
    Files.write(dir.resolve(name), text.getBytes(StandardCharsets.UTF_8));
  }

  public String read(String name) throws IOException {
    return new String(Files.readAllBytes(dir.resolve(name)), StandardCharsets.UTF_8);
  }

  public boolean exists(String name) {
    return new File(dir.toFile(), name).exists();
  }
}
