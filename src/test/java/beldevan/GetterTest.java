/*
 * Checks Getter end to end by launching it as a separate JVM in a per-test folder that holds a
 * freshly built kb3.jar. Each test judges Getter by its exit code, its captured output and the
 * kb3.log that the client jar appends. buildClient compiles the client once per class, and each
 * test copies the jar into its own folder. A test may start the provider program first and wait
 * until it says it is listening. Every process started goes into one list that is killed after the
 * test.
 */
package beldevan;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.BufferedReader;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

// Runs Getter in its own process, in a folder that holds the kb3 stand-in's jar, as its users do.
// Needs a display and a network namespace with only loopback (see README).
@Timeout(90)
class GetterTest {
  /**
   * Uses the tools of the JDK running the tests, so the child JVMs match it.
   */
  static final String BIN = System.getProperty("java.home") + "/bin/";
  @TempDir static Path client;
  @TempDir Path work;
  final List<Process> started = new ArrayList<>();

  @BeforeAll
  static void buildClient() throws Exception {
    run(BIN + "javac", "-d", client.toString(), "stubs/Kb3.java");
    // The "e" flag writes Kb3 as Main-Class, which lets Getter launch it with java -jar.
    run(BIN + "jar", "cfe", client + "/kb3.jar", "Kb3", "-C", client.toString(), "Kb3.class");
  }

  static void run(String... command) throws Exception {
    assertEquals(0, new ProcessBuilder(command).inheritIO().start().waitFor());
  }

  @BeforeEach
  void copyClient() throws IOException {
    // Getter runs in this folder, so the copy here is the jar it finds, and kb3.log lands beside
    // it.
    Files.copy(client.resolve("kb3.jar"), work.resolve("kb3.jar"));
  }

  @AfterEach
  void stop() {
    // Kills a hung Getter or the endlessly looping provider so neither outlives its test.
    started.forEach(Process::destroyForcibly);
  }

  @Test
  void findsServerAndStartsClient() throws Exception {
    provider("127.0.0.42", "8765", "test");
    // Both tests expect exit code 164; exitCode waits at most 30 seconds for it.
    assertEquals(164, exitCode(getter("3", "1000")));
    // The log line repeats the provider's IP and port, showing Getter passed its answer to the
    // client.
    assertEquals("127.0.0.42 8765\n", awaitClientLog());
  }

  @Test
  void exitRequestStopsProvider() throws Exception {
    Process provider = provider("127.0.0.42", "8765", "test");
    assertEquals(164, exitCode(getter("9999", "500")));
    // The provider returns only on a KBexit request, so its ending within 10 seconds shows Getter
    // sent one.
    assertTrue(provider.waitFor(10, SECONDS));
    assertFalse(output().contains("java -jar"));
  }

  @Test
  void unresolvableGroupEndsWithoutClient() throws Exception {
    // A name under .invalid never resolves, so the request cannot be sent.
    assertEquals(164, exitCode(getter("2", "500", "kb3", "no.such.group.invalid")));
    assertTrue(output().contains("Providerへの要求の送信に失敗しました"));
    assertFalse(output().contains("java -jar"));
  }

  @Test
  void entersServerByHandWhenNoProviderAnswers() throws Exception {
    Process getter = getter("2", "500");
    Robot robot = new Robot();
    robot.setAutoDelay(40);
    Point url = awaitUrlField(robot);
    robot.mouseMove(url.x, url.y);
    robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
    robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
    press(robot, KeyEvent.VK_END);
    type(robot, "5");
    press(robot, KeyEvent.VK_TAB);
    robot.keyPress(KeyEvent.VK_CONTROL);
    press(robot, KeyEvent.VK_A);
    robot.keyRelease(KeyEvent.VK_CONTROL);
    type(robot, "9191");
    press(robot, KeyEvent.VK_TAB);
    press(robot, KeyEvent.VK_SPACE);
    assertEquals(164, exitCode(getter));
    assertEquals("127.0.0.5 9191\n", awaitClientLog());
  }

  // The URL field is the first white area from the top in the screen's middle column.
  static Point awaitUrlField(Robot robot) throws InterruptedException {
    Rectangle column = new Rectangle(Toolkit.getDefaultToolkit().getScreenSize());
    column.x = column.width / 2;
    column.width = 1;
    while (true) {
      var image = robot.createScreenCapture(column);
      // Scans top to bottom and returns 5 pixels below the first pure white pixel, to land inside
      // the field; it polls until one appears, bounded only by the class timeout.
      for (int y = 0; y < column.height; y++)
        if ((image.getRGB(0, y) & 0xFFFFFF) == 0xFFFFFF)
          return new Point(column.x, y + 5);
      Thread.sleep(200);
    }
  }

  static void type(Robot robot, String keys) {
    for (char c : keys.toCharArray())
      press(robot, c);
  }

  static void press(Robot robot, int key) {
    robot.keyPress(key);
    robot.keyRelease(key);
  }

  Process getter(String... args) throws IOException {
    // Forces UTF-8 so the Japanese message matches what Files.readString decodes.
    List<String> command = new ArrayList<>(List.of(BIN + "java", "-Dfile.encoding=UTF-8",
        "-cp", Path.of("target/classes").toAbsolutePath().toString(), "beldevan.Getter"));
    command.addAll(List.of(args));
    return start(new ProcessBuilder(command).directory(work.toFile())
        .redirectErrorStream(true).redirectOutput(work.resolve("getter.out").toFile()));
  }

  Process provider(String... args) throws IOException {
    List<String> command = new ArrayList<>(List.of(BIN + "java", "stubs/Provider.java"));
    command.addAll(List.of(args));
    Process provider = start(new ProcessBuilder(command).redirectErrorStream(true));
    BufferedReader lines = provider.inputReader();
    String line;
    // Waits until the group is joined before Getter sends; a null line means the provider exited
    // first.
    while ((line = lines.readLine()) != null && !line.startsWith("Provider listening"))
      ;
    assertNotNull(line, "the Provider stand-in did not start");
    return provider;
  }

  Process start(ProcessBuilder builder) throws IOException {
    Process process = builder.start();
    started.add(process);
    return process;
  }

  static int exitCode(Process process) throws InterruptedException {
    // exitValue throws on a live process, so the bounded wait must succeed first.
    assertTrue(process.waitFor(30, SECONDS));
    return process.exitValue();
  }

  String output() throws IOException {
    return Files.readString(work.resolve("getter.out"));
  }

  String awaitClientLog() throws Exception {
    Path log = work.resolve("kb3.log");
    // Polls up to 100 times at 100 ms, about 10 seconds, and waits for the trailing newline so a
    // half-written line is not read; it returns "" if the log never appears.
    for (int i = 0; i < 100 && !(Files.exists(log) && Files.readString(log).endsWith("\n")); i++)
      Thread.sleep(100);
    return Files.exists(log) ? Files.readString(log) : "";
  }
}
