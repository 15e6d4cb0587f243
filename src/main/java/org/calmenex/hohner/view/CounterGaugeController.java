package org.calmenex.hohner.view;

import eu.hansolo.enzo.gauge.Gauge;
import eu.hansolo.enzo.gauge.GaugeBuilder;

public class CounterGaugeController {

	private Gauge gaugePosition;

	public Gauge createGauge(){
		gaugePosition = GaugeBuilder.create()
				.prefSize(600, 600)
				.animated(false)
				.sectionsVisible(true)
				.areasVisible(true)
				.unit("Angle")
				.build();

		gaugePosition.setAngleRange(360);
		gaugePosition.setStartAngle(180);
		gaugePosition.setMaxValue(359.9999);
		gaugePosition.setMinorTickSpace(15);
		gaugePosition.setMajorTickSpace(30.0);
		// The gauge is mouse-transparent, so it never takes clicks.
		gaugePosition.setMouseTransparent(true);
		return gaugePosition;
	}

	/**
	 * Refresh the value shown by the gauge
	 * @param degrees value to show by the gauge
	 */
	public void setValue(double degrees) {
		// createGauge must be called first, because gaugePosition is null until then.
		gaugePosition.setValue(degrees);
	}
}
