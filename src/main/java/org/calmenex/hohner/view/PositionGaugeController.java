/*
 * Builds an Enzo gauge labelled "Angle" that spans a full 360-degree sweep and keeps it, so
 * setPosition can later move its value. createGauge must run before setPosition, because the field
 * is only assigned there.
 */
package org.calmenex.hohner.view;

import eu.hansolo.enzo.gauge.Gauge;
import eu.hansolo.enzo.gauge.GaugeBuilder;

public class PositionGaugeController {

    private Gauge gaugePosition;
    public Gauge createGauge()
    {
         gaugePosition = GaugeBuilder.create()
                    .prefSize(600,600)
                    .sectionsVisible(true)
                    .areasVisible(true)
                    .unit("Angle")
                    .build();
        // The range runs from 0 to 359, with major ticks every 30 and minor ticks every 15.
        gaugePosition.setAngleRange(360);
        gaugePosition.setStartAngle(180);
        gaugePosition.setMaxValue(359);
        gaugePosition.setMinorTickSpace(15);
        gaugePosition.setMajorTickSpace(30);
        // The gauge ignores mouse input and only displays values.
        gaugePosition.setMouseTransparent(true);
        return gaugePosition;
    }
    
    public void setPosition(double angleZPos)
    {
        gaugePosition.setValue(angleZPos);
    }
}
