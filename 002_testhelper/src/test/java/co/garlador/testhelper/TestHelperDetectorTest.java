/*
 * Runs the lint command line on a generated project to check that the TestHelper detector reports
 * calls to `@TestHelper` members from main sources only. The check jar is packed from the
 * detector's compiled classes, with a manifest entry naming the issue registry. The project has
 * one main file calling both marked and unmarked members, and one test file calling the marked
 * ones. The report text and the exit code are compared exactly.
 */
package co.garlador.testhelper;

import static org.junit.Assert.assertEquals;

import com.android.tools.lint.Main;
import java.io.OutputStream;
import java.nio.file.*;
import java.util.jar.*;
import java.util.stream.Stream;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TestHelperDetectorTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Creates parent directories first, so nested paths can be written in any order.
     */
    private void write(Path dir, String file, String text) throws Exception {
        Path p = dir.resolve(file);
        Files.createDirectories(p.getParent());
        Files.writeString(p, text);
    }

    @Test
    public void reportsMainCallsOnly() throws Exception {
        Path dir = tmp.getRoot().toPath();
        // The check jar, built from target/classes with the registry manifest entry.
        Path classes = Paths.get(TestHelperDetector.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        Manifest mf = new Manifest();
        mf.getMainAttributes().putValue("Manifest-Version", "1.0");
        mf.getMainAttributes().putValue("Lint-Registry-v2", GarladorIssueRegistry.class.getName());
        try (OutputStream out = new JarOutputStream(Files.newOutputStream(dir.resolve("checks.jar")), mf);
             Stream<Path> files = Files.walk(classes)) {
            for (Path f : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                ((JarOutputStream) out).putNextEntry(new JarEntry(classes.relativize(f).toString().replace('\\', '/')));
                Files.copy(f, out);
            }
        }
        write(dir, "src/co/garlador/garlador/TestHelper.java",
                "package co.garlador.garlador; public @interface TestHelper {}");
        write(dir, "src/Helper.java", "import co.garlador.garlador.TestHelper;\n"
                + "public class Helper { @TestHelper public Helper(int i) {} public Helper() {}\n"
                + "  @TestHelper public void reset() {} public void plain() {} }");
        write(dir, "src/Main.java", "public class Main { void run() {\n"
                + "  new Helper(1).reset();\n  new Helper().plain(); } }");
        write(dir, "test/MainTest.java", "public class MainTest { void t() { new Helper(1).reset(); } }");
        // checkTestSources makes lint hand test files to the detector too, which must skip them.
        write(dir, "lint.xml", "<lint checkTestSources=\"true\"/>");
        // `test="true"` marks `MainTest` as a test source, which the detector must skip.
        write(dir, "project.xml", "<project><root dir=\"" + dir + "\"/><module name=\"demo\" android=\"false\""
                + " library=\"true\" javaLanguage=\"1.8\"><lint-checks jar=\"checks.jar\"/>"
                + "<src file=\"src/co/garlador/garlador/TestHelper.java\"/><src file=\"src/Helper.java\"/>"
                + "<src file=\"src/Main.java\"/><src file=\"test/MainTest.java\" test=\"true\"/></module></project>");

        Path report = dir.resolve("report.txt");
        // `--exitcode` makes lint exit with 1 when errors are found, and `--nolines` drops source
        // excerpts so the report matches the expected text exactly.
        int code = new Main().run(new String[] {"--config", dir.resolve("lint.xml").toString(), "--check", "TestHelper",
                "--project", dir.resolve("project.xml").toString(), "--text", report.toString(), "--nolines", "--exitcode"});

        assertEquals(1, code);
        assertEquals("src/Main.java:2: Error: This constructor should only be used in tests [TestHelper from co.garlador.testhelper.garlador]\n"
                + "src/Main.java:2: Error: reset should only be used in tests [TestHelper from co.garlador.testhelper.garlador]\n"
                + "2 errors, 0 warnings\n", Files.readString(report));
    }
}
