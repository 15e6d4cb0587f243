/*
 * Builds an Enzo gauge that shows speed on a 0 to 1000 scale with three coloured sections, and
 * forwards values to it. createGauge must run before setValue, because setValue writes to the
 * gauge that createGauge stores.
 */
package org.calmenex.hohner.view;

import eu.hansolo.enzo.common.Section;
import eu.hansolo.enzo.gauge.Gauge;
import eu.hansolo.enzo.gauge.GaugeBuilder;

import javafx.animation.AnimationTimer;
import javafx.scene.paint.Color;

/**
 * This class builds the speed gauge.
 *
 */
public class SpeedGaugeController {

	private Gauge gaugeSpeed;
    private AnimationTimer timer;


	public Gauge createGauge() {

		/*****************************
		 * CREATE SPEED GAUGE
		****************************/

		gaugeSpeed = GaugeBuilder.create()
				.prefSize(600, 600)
			     .sectionsVisible(true)
			     .areasVisible(true)
			     .unit("x125 pps")
			     .build();
		
		gaugeSpeed.setMaxValue(1000);
		gaugeSpeed.setMinorTickSpace(20);
		gaugeSpeed.setMajorTickSpace(100);

		gaugeSpeed.setStyle("-background: ladder(-base, black 100%, white 0%);");
		// setStyle replaces the whole style string, so the foreground rule is appended to keep the
		// background rule set just before.
		gaugeSpeed.setStyle(gaugeSpeed.getStyle() + "-foreground: ladder(-base, black 100%, white 0%);");
    
		gaugeSpeed.setMouseTransparent(true);

		// The three sections cover the full 0 to 1000 range, and sectionFill 0, 1 and 2 colour
		// them in that order.
		gaugeSpeed.setSections(
		new Section(0, 600),
		new Section(600, 800),
		new Section(800, 1000));
		
		gaugeSpeed.setSectionFill0(Color.rgb(192, 215, 123));
		gaugeSpeed.setSectionFill1(Color.rgb(217, 191, 78));
		gaugeSpeed.setSectionFill2(Color.rgb(225, 75, 69));

		return gaugeSpeed;
	}
	     
	public void setValue(long value){
		gaugeSpeed.setValue(value);
	}
	
	public void timerStart()
	{
		timer.start();
	}

}
