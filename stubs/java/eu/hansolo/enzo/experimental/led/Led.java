// Stand-in for the eu.hansolo.enzo Led: a small round lamp that is lit or dark and can blink.
// Only the members this program calls.
package eu.hansolo.enzo.experimental.led;

import javafx.animation.Animation;
import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.scene.effect.DropShadow;
import javafx.scene.layout.Region;
import javafx.scene.paint.Color;
import javafx.scene.paint.CycleMethod;
import javafx.scene.paint.LinearGradient;
import javafx.scene.paint.Paint;
import javafx.scene.paint.RadialGradient;
import javafx.scene.paint.Stop;
import javafx.scene.shape.Circle;
import javafx.scene.shape.Ellipse;
import javafx.util.Duration;

/**
 * A round LED: a dark bezel, a coloured lens and a small glare spot. When on, the lens glows in
 * the LED colour; when off, it shows a dark version of it. While blinking, an on LED goes dark
 * and lit again every half second; {@link #isOn()} keeps reporting the value that was set.
 */
public class Led extends Region {

	private static final double DEFAULT_SIZE = 16;
	private static final Duration BLINK_HALF_PERIOD = Duration.millis(500);

	private final Circle bezel = new Circle();
	private final Circle lens = new Circle();
	private final Ellipse glare = new Ellipse();

	private boolean on;
	private boolean blinking;
	/** False during the dark half of a blink. */
	private boolean blinkPhase = true;
	private Paint ledColor = Color.RED;
	private Timeline blinkTimeline;

	/** Creates a dark red LED. */
	public Led() {
		getStyleClass().add("led");
		glare.setMouseTransparent(true);
		getChildren().addAll(bezel, lens, glare);
		updateLook();
	}

	/** @return whether the LED is switched on */
	public boolean isOn() {
		return on;
	}

	/** Switches the LED on (lit) or off (dark). */
	public void setOn(boolean on) {
		this.on = on;
		updateLook();
	}

	/** @return the colour of the lit LED */
	public Paint getLedColor() {
		return ledColor;
	}

	/** Sets the colour of the lit LED; the dark state uses a darker shade of it. */
	public void setLedColor(Paint color) {
		ledColor = color == null ? Color.RED : color;
		updateLook();
	}

	/** @return whether the LED is blinking */
	public boolean isBlinking() {
		return blinking;
	}

	/** Starts or stops blinking; stopping leaves the LED steady in its on or off state. */
	public void setBlinking(boolean blinking) {
		if (this.blinking == blinking) {
			return;
		}
		this.blinking = blinking;
		if (blinking) {
			if (blinkTimeline == null) {
				blinkTimeline = new Timeline(new KeyFrame(BLINK_HALF_PERIOD, e -> {
					blinkPhase = !blinkPhase;
					updateLook();
				}));
				blinkTimeline.setCycleCount(Animation.INDEFINITE);
			}
			blinkTimeline.play();
		} else {
			if (blinkTimeline != null) {
				blinkTimeline.stop();
			}
			blinkPhase = true;
			updateLook();
		}
	}

	/** @return whether the lens shows lit right now (on, and not in the dark half of a blink) */
	boolean isLit() {
		return on && (!blinking || blinkPhase);
	}

	private void updateLook() {
		Color base = ledColor instanceof Color ? (Color) ledColor : Color.RED;
		if (isLit()) {
			lens.setFill(new RadialGradient(0, 0, 0.5, 0.5, 0.5, true, CycleMethod.NO_CYCLE,
					new Stop(0, base.interpolate(Color.WHITE, 0.45)),
					new Stop(0.6, base),
					new Stop(1, base.deriveColor(0, 1, 0.75, 1))));
			lens.setEffect(new DropShadow(4, base));
		} else {
			Color dark = base.deriveColor(0, 0.8, 0.35, 1);
			lens.setFill(new RadialGradient(0, 0, 0.5, 0.5, 0.5, true, CycleMethod.NO_CYCLE,
					new Stop(0, dark.deriveColor(0, 1, 1.4, 1)),
					new Stop(1, dark.deriveColor(0, 1, 0.6, 1))));
			lens.setEffect(null);
		}
		if (!(ledColor instanceof Color) && isLit()) {
			lens.setFill(ledColor);
		}
		bezel.setFill(new LinearGradient(0, 0, 0, 1, true, CycleMethod.NO_CYCLE,
				new Stop(0, Color.rgb(40, 40, 40)), new Stop(1, Color.rgb(150, 150, 150))));
		glare.setFill(new LinearGradient(0, 0, 0, 1, true, CycleMethod.NO_CYCLE,
				new Stop(0, Color.rgb(255, 255, 255, 0.65)), new Stop(1, Color.rgb(255, 255, 255, 0))));
	}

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
		double w = getWidth();
		double h = getHeight();
		double r = Math.min(w, h) / 2;
		double cx = w / 2;
		double cy = h / 2;
		bezel.setCenterX(cx);
		bezel.setCenterY(cy);
		bezel.setRadius(r);
		lens.setCenterX(cx);
		lens.setCenterY(cy);
		lens.setRadius(r * 0.8);
		glare.setCenterX(cx);
		glare.setCenterY(cy - r * 0.38);
		glare.setRadiusX(r * 0.5);
		glare.setRadiusY(r * 0.3);
	}
}
