package co.garlador.garlador;

import android.support.annotation.Keep;

/**
 * A hint as to what should be done with frames that overflow a recording.
 */
@Keep
public enum OverflowStrategy {
	/**
	 * Declaration order sets ordinal(), so reorder with care.
	 */
	LATEST, TIMELAPSE, HIGHLIGHT;

	@Override
	public String toString() {
		// For example, TIMELAPSE becomes "timelapse".
		return name().toLowerCase();
	}
}
