/**
 * Calls Counter's test-only constructor and reset from non-test code.
 */
public class Main {
    public static void main(String[] args) {
        Counter c = new Counter(5);
        c.reset();
        c.add();
    }
}
