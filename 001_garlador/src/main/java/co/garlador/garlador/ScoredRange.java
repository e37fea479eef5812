package co.garlador.garlador;

/**
 * An inclusive range of frame numbers with the summed score of its frames.
 */
class ScoredRange {
    int start;
    int end;
    int score;

    ScoredRange(int start, int end, int score) {
        this.start = start;
        this.end = end;
        this.score = score;
    }
}
