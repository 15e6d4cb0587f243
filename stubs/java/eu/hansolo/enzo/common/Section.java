// Stand-in for the eu.hansolo.enzo Section: a value range that a Gauge paints as a coloured band.
// Only the members this program calls.
package eu.hansolo.enzo.common;

/**
 * A range of gauge values, from start to stop, that gets its own colour on the dial.
 */
public class Section {

	private final double start;
	private final double stop;

	/**
	 * @param start first value of the range
	 * @param stop last value of the range
	 */
	public Section(double start, double stop) {
		this.start = start;
		this.stop = stop;
	}

	/** @return first value of the range */
	public double getStart() {
		return start;
	}

	/** @return last value of the range */
	public double getStop() {
		return stop;
	}

}
