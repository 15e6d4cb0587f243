// Stand-in for the eu.hansolo.enzo Gauge: a round dial drawn on a Canvas, with ticks, labels,
// a unit text, coloured section bands and a needle. Only the members this program calls.
package eu.hansolo.enzo.gauge;

import eu.hansolo.enzo.common.Section;
import javafx.animation.Interpolator;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.geometry.VPos;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.layout.Region;
import javafx.scene.paint.Color;
import javafx.scene.paint.CycleMethod;
import javafx.scene.paint.RadialGradient;
import javafx.scene.paint.Stop;
import javafx.scene.shape.ArcType;
import javafx.scene.shape.StrokeLineCap;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.TextAlignment;
import javafx.util.Duration;

/**
 * A round dial with a needle.
 * <p>
 * Angles are measured in degrees, clockwise, from the bottom of the dial (6 o'clock). The start
 * angle is the middle of the empty gap at the foot of the scale, so the minimum value sits at
 * {@code startAngle + (360 - angleRange) / 2} and the scale runs clockwise from there. With the
 * defaults (range 300, start 0) the scale runs from about 7 o'clock to 5 o'clock; with range 360
 * and start 180 the minimum is at the top and the dial reads like a compass.
 */
public class Gauge extends Region {

	private static final double DEFAULT_SIZE = 200;
	private static final int MAX_TICKS = 2000;
	private static final Duration ANIMATION_TIME = Duration.millis(250);

	private final Canvas canvas = new Canvas();
	/** Value the needle points at right now; differs from {@link #value} only while animating. */
	private final DoubleProperty needle = new SimpleDoubleProperty(0);
	private Timeline timeline;

	private double minValue = 0;
	private double maxValue = 100;
	private double value = 0;
	private double angleRange = 300;
	private double startAngle = 0;
	private double minorTickSpace = 1;
	private double majorTickSpace = 10;
	private String unit = "";
	private boolean animated = true;
	private boolean sectionsVisible = true;
	private Section[] sections = new Section[0];
	private Color[] sectionFills = {
		Color.rgb(120, 200, 120), Color.rgb(230, 200, 80), Color.rgb(220, 80, 70)
	};

	/** Creates a gauge from 0 to 100 with a 300 degree scale. */
	public Gauge() {
		getChildren().add(canvas);
		needle.addListener(o -> draw());
		getStyleClass().add("gauge");
	}

	// ---- values ----

	/** @return the value last given to {@link #setValue(double)} (not clamped) */
	public double getValue() {
		return value;
	}

	/**
	 * Moves the needle to the value. Values outside min..max pin the needle at the end of the
	 * scale, except on a full-circle dial, where they wrap round.
	 */
	public void setValue(double value) {
		this.value = value;
		moveNeedle();
	}

	/** Sets the highest value of the scale. */
	public void setMaxValue(double maxValue) {
		this.maxValue = maxValue;
		refresh();
	}

	// ---- geometry ----

	/** Sets the degrees covered by the scale, 0 to 360. */
	public void setAngleRange(double angleRange) {
		this.angleRange = Math.max(0, Math.min(360, angleRange));
		refresh();
	}

	/** Sets the start angle (see the class comment). */
	public void setStartAngle(double startAngle) {
		this.startAngle = startAngle;
		refresh();
	}

	/** Sets the value step between small ticks. */
	public void setMinorTickSpace(double space) {
		minorTickSpace = space;
		refresh();
	}

	/** Sets the value step between big, labelled ticks. */
	public void setMajorTickSpace(double space) {
		majorTickSpace = space;
		refresh();
	}

	// ---- look ----

	/** Sets the unit text shown under the centre. */
	public void setUnit(String unit) {
		this.unit = unit == null ? "" : unit;
		refresh();
	}

	/** Whether the needle glides to new values (true) or jumps (false). */
	public void setAnimated(boolean animated) {
		this.animated = animated;
	}

	/** Whether the section bands are drawn. */
	public void setSectionsVisible(boolean visible) {
		sectionsVisible = visible;
		refresh();
	}

	/** Sets the coloured ranges; section n is painted with section fill n. */
	public void setSections(Section... sections) {
		this.sections = sections == null ? new Section[0] : sections.clone();
		refresh();
	}

	/** Colour of the first section. */
	public void setSectionFill0(Color color) {
		setSectionFill(0, color);
	}

	/** Colour of the second section. */
	public void setSectionFill1(Color color) {
		setSectionFill(1, color);
	}

	/** Colour of the third section. */
	public void setSectionFill2(Color color) {
		setSectionFill(2, color);
	}

	private void setSectionFill(int index, Color color) {
		sectionFills[index] = color;
		refresh();
	}

	// ---- layout ----

	@Override
	protected double computePrefWidth(double height) {
		return DEFAULT_SIZE;
	}

	@Override
	protected double computePrefHeight(double width) {
		return DEFAULT_SIZE;
	}

	@Override
	protected void layoutChildren() {
		double w = snapSizeX(getWidth());
		double h = snapSizeY(getHeight());
		if (canvas.getWidth() != w || canvas.getHeight() != h) {
			canvas.setWidth(w);
			canvas.setHeight(h);
			draw();
		}
	}

	// ---- drawing ----

	private void refresh() {
		draw();
	}

	private boolean isFullCircle() {
		return angleRange >= 360;
	}

	private void moveNeedle() {
		if (timeline != null) {
			timeline.stop();
		}
		double target = value;
		if (!animated) {
			needle.set(target);
			return;
		}
		double from = needle.get();
		if (isFullCircle() && maxValue > minValue) {
			// Go the short way round: shift the start by whole turns of the dial.
			double turn = (maxValue - minValue) * 360 / angleRange;
			from = target + Math.IEEEremainder(from - target, turn);
			needle.set(from);
		}
		timeline = new Timeline(new KeyFrame(ANIMATION_TIME,
				new KeyValue(needle, target, Interpolator.EASE_BOTH)));
		timeline.play();
	}

	/** @return the dial angle (clockwise from the bottom) of a value */
	private double angleOf(double v) {
		double span = maxValue - minValue;
		double fraction = span == 0 ? 0 : (v - minValue) / span;
		if (!isFullCircle()) {
			fraction = Math.max(0, Math.min(1, fraction));
		}
		return startAngle + (360 - angleRange) / 2 + fraction * angleRange;
	}

	/** @return x of a point at the dial angle and radius */
	private static double px(double cx, double angle, double radius) {
		return cx - radius * Math.sin(Math.toRadians(angle));
	}

	/** @return y of a point at the dial angle and radius */
	private static double py(double cy, double angle, double radius) {
		return cy + radius * Math.cos(Math.toRadians(angle));
	}

	/** Converts a dial angle to the angle used by GraphicsContext arcs (counterclockwise from 3 o'clock). */
	private static double arcAngle(double angle) {
		return -90 - angle;
	}

	private void draw() {
		double w = canvas.getWidth();
		double h = canvas.getHeight();
		GraphicsContext g = canvas.getGraphicsContext2D();
		g.clearRect(0, 0, w, h);
		double size = Math.min(w, h);
		if (size <= 0) {
			return;
		}
		double cx = w / 2;
		double cy = h / 2;
		double r = size / 2 * 0.97;

		// Frame and face.
		g.setFill(new RadialGradient(0, 0, cx, cy - r * 0.3, r * 1.5, false, CycleMethod.NO_CYCLE,
				new Stop(0, Color.rgb(120, 120, 120)), new Stop(1, Color.rgb(40, 40, 40))));
		g.fillOval(cx - r, cy - r, 2 * r, 2 * r);
		double face = r * 0.93;
		g.setFill(new RadialGradient(0, 0, cx, cy, face, false, CycleMethod.NO_CYCLE,
				new Stop(0, Color.rgb(250, 250, 250)), new Stop(1, Color.rgb(215, 215, 215))));
		g.fillOval(cx - face, cy - face, 2 * face, 2 * face);

		// Section bands, under the ticks.
		if (sectionsVisible) {
			double band = r * 0.07;
			double bandRadius = r * 0.845;
			g.setLineCap(StrokeLineCap.BUTT);
			g.setLineWidth(band);
			for (int i = 0; i < sections.length; i++) {
				Section s = sections[i];
				if (s == null) {
					continue;
				}
				double a0 = angleOf(Math.min(s.getStart(), s.getStop()));
				double a1 = angleOf(Math.max(s.getStart(), s.getStop()));
				g.setStroke(i < sectionFills.length ? sectionFills[i] : Color.GRAY);
				g.strokeArc(cx - bandRadius, cy - bandRadius, 2 * bandRadius, 2 * bandRadius,
						arcAngle(a0), -(a1 - a0), ArcType.OPEN);
			}
		}

		// Ticks and labels.
		double outer = r * 0.88;
		double fontSize = Math.max(6, r * 0.11);
		g.setFont(Font.font("System", FontWeight.NORMAL, fontSize));
		g.setTextAlign(TextAlignment.CENTER);
		g.setTextBaseline(VPos.CENTER);
		g.setStroke(Color.rgb(40, 40, 40));
		g.setFill(Color.rgb(40, 40, 40));
		g.setLineCap(StrokeLineCap.BUTT);
		double span = maxValue - minValue;
		double step = minorTickSpace > 0 ? minorTickSpace : majorTickSpace;
		if (span > 0 && step > 0) {
			int count = (int) Math.min(MAX_TICKS, Math.floor(span / step + 1e-9));
			double firstAngle = angleOf(minValue);
			for (int i = 0; i <= count; i++) {
				double v = minValue + i * step;
				double angle = angleOf(v);
				// On a full circle a tick landing back on the minimum is drawn only once.
				if (i > 0 && isFullCircle() && Math.abs(Math.IEEEremainder(angle - firstAngle, 360)) < 1e-6) {
					continue;
				}
				boolean major = isMajor(v);
				double inner = major ? r * 0.74 : r * 0.81;
				g.setLineWidth(major ? Math.max(1, r * 0.02) : Math.max(0.5, r * 0.008));
				g.strokeLine(px(cx, angle, inner), py(cy, angle, inner), px(cx, angle, outer), py(cy, angle, outer));
				if (major) {
					double lr = r * 0.60;
					g.fillText(format(v), px(cx, angle, lr), py(cy, angle, lr));
				}
			}
		}

		// Unit text.
		if (!unit.isEmpty()) {
			g.setFont(Font.font("System", FontWeight.BOLD, Math.max(6, r * 0.10)));
			g.setFill(Color.rgb(70, 70, 70));
			g.fillText(unit, cx, cy + r * 0.32);
		}

		// Needle: a thin triangle with a short tail, then the hub.
		double angle = angleOf(needle.get());
		double tip = r * 0.80;
		double tail = r * 0.15;
		double half = Math.max(1.5, r * 0.035);
		double[] xs = {
			px(cx, angle, tip),
			px(cx, angle + 90, half),
			px(cx, angle + 180, tail),
			px(cx, angle - 90, half)
		};
		double[] ys = {
			py(cy, angle, tip),
			py(cy, angle + 90, half),
			py(cy, angle + 180, tail),
			py(cy, angle - 90, half)
		};
		g.setFill(Color.rgb(200, 30, 30));
		g.fillPolygon(xs, ys, 4);
		double hub = r * 0.07;
		g.setFill(Color.rgb(50, 50, 50));
		g.fillOval(cx - hub, cy - hub, 2 * hub, 2 * hub);
	}

	private boolean isMajor(double v) {
		if (majorTickSpace <= 0) {
			return false;
		}
		double q = (v - minValue) / majorTickSpace;
		return Math.abs(q - Math.rint(q)) < 1e-6;
	}

	private static String format(double v) {
		if (Math.abs(v - Math.rint(v)) < 1e-6) {
			return Long.toString(Math.round(v));
		}
		return String.format("%.1f", v);
	}
}
