// Stand-in for the KB3 client (kb3.jar), a program that is not part of this project.
// Getter starts it as "java -jar kb3.jar IP Port"; it appends "IP Port" as one line to kb3.log
// in its working folder. Build: javac -d target/kb3 stubs/Kb3.java && jar cfe kb3.jar Kb3 -C target/kb3 .
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

public class Kb3 {
  public static void main(String[] args) throws Exception {
    Files.writeString(Path.of("kb3.log"), String.join(" ", args) + "\n",
        StandardOpenOption.CREATE, StandardOpenOption.APPEND);
  }
}
