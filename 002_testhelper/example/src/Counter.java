/*
 * Counter whose int constructor and reset are marked test-only.
 */
import co.garlador.garlador.TestHelper;

public class Counter {
    int n;
    public Counter() {}
    @TestHelper public Counter(int n) { this.n = n; }
    @TestHelper public void reset() { n = 0; }
    public void add() { n++; }
}
