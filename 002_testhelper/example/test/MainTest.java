/**
 * Same test-only calls from test code, which must not be reported.
 */
public class MainTest {
    void test() {
        new Counter(5).reset();
    }
}
