// Stand-in for the eu.hansolo.enzo GaugeBuilder: a chainable way to set up a Gauge.
// Only the members this program calls.
package eu.hansolo.enzo.gauge;

/**
 * Collects settings for a {@link Gauge} and hands them over in {@link #build()}.
 */
public class GaugeBuilder {

	private double prefWidth = -1;
	private double prefHeight = -1;
	private boolean animated = true;
	private boolean sectionsVisible = true;
	private String unit = "";

	private GaugeBuilder() {
	}

	/** @return a new builder with default settings */
	public static GaugeBuilder create() {
		return new GaugeBuilder();
	}

	/** Preferred width and height of the gauge. */
	public GaugeBuilder prefSize(double width, double height) {
		prefWidth = width;
		prefHeight = height;
		return this;
	}

	/** Whether the needle glides to a new value (true) or jumps (false). */
	public GaugeBuilder animated(boolean animated) {
		this.animated = animated;
		return this;
	}

	/** Whether the coloured section bands are drawn. */
	public GaugeBuilder sectionsVisible(boolean visible) {
		sectionsVisible = visible;
		return this;
	}

	/** Accepted for the callers; this gauge has no separate areas, so the flag changes nothing. */
	public GaugeBuilder areasVisible(boolean visible) {
		return this;
	}

	/** Unit text shown under the centre of the dial. */
	public GaugeBuilder unit(String unit) {
		this.unit = unit;
		return this;
	}

	/** @return a new gauge with the collected settings */
	public Gauge build() {
		Gauge gauge = new Gauge();
		if (prefWidth >= 0 && prefHeight >= 0) {
			gauge.setPrefSize(prefWidth, prefHeight);
		}
		gauge.setAnimated(animated);
		gauge.setSectionsVisible(sectionsVisible);
		gauge.setUnit(unit);
		return gauge;
	}
}
