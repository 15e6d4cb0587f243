/*
 * Draws three stacked square-wave traces on one line chart, A on top, B in the middle and Z at the
 * bottom, with A's and B's edges a quarter period apart. createChart must run first, because it
 * builds the series and x axis that every other method writes to, and initializeChart must run
 * before play or stop. Two paths feed the same series. One is a 200 ms timer that advances a
 * shared time by 0.5 and lets plotTime toggle levels. The other is plotStaticSignal, which lays
 * out a whole set of pulses through plotSignals.
 */
package org.calmenex.hohner.view;

import java.util.Arrays;

import javafx.animation.Animation;
import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.chart.LineChart;
import javafx.scene.chart.NumberAxis;
import javafx.scene.chart.XYChart;
import javafx.scene.shape.Path;
import javafx.util.Duration;

public class ChartController {

    private XYChart.Series<Number, Number> signalA;
    private XYChart.Series<Number, Number> signalB;
    private XYChart.Series<Number, Number> signalZ;
    private NumberAxis xAxis;
    private Timeline animation;

    /**
     * time is the x of the timer path and grows 0.5 per tick. prevY and y are the level, 1 or 2,
     * before and after the last whole-step toggle; the A/Z branch and the B branch of plotTime
     * share them.
     */
    private double time = 0;
    private double prevY = 1;
    private double y = 1;

    /**
     * These are the levels last passed to plotSignals, used as the start of its next vertical
     * edge. Neither clear nor plotStaticSignal resets them, so a new static plot begins from the
     * previous plot's final levels.
     */
    private int oldA = 0;
    private int oldB = 0;
    private int oldZ = 0;

    public void initializeChart(){
        animation = new Timeline();
        // Each 200 ms frame moves time on by 0.5 and plots it, so one whole x unit passes every
        // 400 ms. INDEFINITE keeps the frames cycling until stop pauses them.
        animation.getKeyFrames().add(new KeyFrame(Duration.millis(200), new EventHandler<ActionEvent>() {
            // KeyFrames call the handle() method periodically
            @Override
            public void handle(ActionEvent actionEvent) {
                nextTime();
                plotTime();
            }
        }));
        animation.setCycleCount(Animation.INDEFINITE);
    }

    public LineChart<Number,Number> createChart(){
        // The x window starts 20 units wide; plotTime slides it once time passes 19, and
        // plotStaticSignal spreads its pulses over exactly this width. The y range 0 to 7 leaves
        // room for the bands 1–2 (Z), 3–4 (B) and 5–6 (A).
        xAxis = new NumberAxis(0, 20, 1);
        NumberAxis yAxis = new NumberAxis(0, 7, 1);

        LineChart<Number, Number> lc = new LineChart<Number,Number>(xAxis,yAxis);
        lc.setId("signalsChart");
        lc.setCreateSymbols(false);
        lc.setAnimated(false);
        lc.setLegendVisible(false);

        xAxis.setForceZeroInRange(false);
        xAxis.setTickLabelsVisible(false);

        yAxis.setLabel("Z\t\tB\t\tA");
        yAxis.setTickLabelsVisible(false);

        signalA = new XYChart.Series<Number, Number>();
        signalA.setName("Signal A");
        signalB = new XYChart.Series<Number, Number>();
        signalB.setName("Signal B");
        signalZ = new XYChart.Series<Number, Number>();
        signalZ.setName("Signal Z");

        // Each series starts with one point at the current time and level 1, so the first timer
        // edges start from there.
        signalA.getData().add(new XYChart.Data<Number, Number>(time, Double.valueOf(prevY)));
        signalB.getData().add(new XYChart.Data<Number, Number>(time, Double.valueOf(prevY)));
        signalZ.getData().add(new XYChart.Data<Number, Number>(time, Double.valueOf(prevY)));

        lc.getData().add(signalA);
        lc.getData().add(signalB);
        lc.getData().add(signalZ);

        return lc;
    }

    private void nextTime(){
        time+=0.5;
    }

    /**
     * The test time % 1 == 0 is exact because steps of 0.5 are exact in binary floating point.
     * Whole times flip y between 1 and 2, and half times add B's points offset by 2.
     */
    private void plotTime(){
        if(time%1 == 0){
            double oldY = y;
            if(oldY == 1) y = 2;
            else y = 1;

            prevY = oldY;

            // Both points of a pair share one x, the old level and then the new one, which draws a
            // vertical edge instead of a slope. A is drawn highest and Z lowest.
            signalA.getData().add(new XYChart.Data<Number, Number>(time, Double.valueOf(prevY+4)));
            signalA.getData().add(new XYChart.Data<Number, Number>(time, Double.valueOf(y+4)));
            signalZ.getData().add(new XYChart.Data<Number, Number>(time, Double.valueOf(prevY)));
            signalZ.getData().add(new XYChart.Data<Number, Number>(time, Double.valueOf(y)));
            // Past 20, the two oldest points of each series are dropped, as many as each whole
            // step adds, so the lists stay bounded while the timer runs.
            if(time>20){
                signalA.getData().remove(0, 2);
                signalB.getData().remove(0, 2);
                signalZ.getData().remove(0, 2);
            }
            // At time 20 the window moves from 0–20 to 1–21, and it moves one more unit at each
            // later whole step, so the newest edge stays at the right side.
            if(time>19){
                xAxis.setLowerBound(xAxis.getLowerBound()+1);
                xAxis.setUpperBound(xAxis.getUpperBound()+1);
            }
        }else{
            // At half times only B changes, from prevY+2 to y+2. For example, after A goes high at
            // 1.0, B goes from 3 to 4 at 1.5, so B's edges fall half a step after A's and Z's.
            signalB.getData().add(new XYChart.Data<Number, Number>(time, Double.valueOf(prevY+2)));
            signalB.getData().add(new XYChart.Data<Number, Number>(time, Double.valueOf(y+2)));
        }
    }

    /**
     * Adds a vertical edge at x to each series, from the stored old level to the new one. Offsets
     * 5, 3 and 1 put inputs of 0 or 1 into A 5–6, B 3–4 and Z 1–2. The new levels then become the
     * old ones for the next call.
     */
    public void plotSignals(int sA, int sB, int sZ, double x, double timeInc) {
        signalA.getData().add(new XYChart.Data<Number, Number>(x, oldA+5));
        signalA.getData().add(new XYChart.Data<Number, Number>(x, sA+5));
        signalB.getData().add(new XYChart.Data<Number, Number>(x, oldB+3));
        signalB.getData().add(new XYChart.Data<Number, Number>(x, sB+3));
        signalZ.getData().add(new XYChart.Data<Number, Number>(x, oldZ+1));
        signalZ.getData().add(new XYChart.Data<Number, Number>(x, sZ+1));
        oldA = sA;
        oldB = sB;
        oldZ = sZ;
    }

    public void play() {
        animation.play();
    }

    /**
     * Pausing keeps the timeline's position, so play resumes the ticks, and time and the series
     * are left as they are.
     */
    public void stop(){
        animation.pause();
    }

    public void clear(){
        signalA.getData().removeAll(signalA.getData());
        signalB.getData().removeAll(signalB.getData());
        signalZ.getData().removeAll(signalZ.getData());
        // A chart leaves a series' last line drawn when its points are all removed, so it is cleared too.
        for (XYChart.Series<Number, Number> signal : Arrays.asList(signalA, signalB, signalZ))
            ((Path) signal.getNode()).getElements().clear();
    }

    /**
     * Clears the series and redraws pprPlot pulses over x 0 to 20, each 20/pprPlot wide; pprPlot
     * 10 gives pulses 2 units wide. dir 0 draws the CW pattern and any other value the CCW one. Z
     * is raised on every stepsForZPulse-th pulse, using integer division: 10 pulses with 2 Z
     * pulses mark pulses 0 and 5.
     */
    public void plotStaticSignal(long pprPlot, int zPulses, int escale, int dir){

        signalA.getData().removeAll(signalA.getData());
        signalB.getData().removeAll(signalB.getData());
        signalZ.getData().removeAll(signalZ.getData());

        double timeInc = 0;
        // With no pulses the cleared chart stays empty, and the division by pprPlot below is not
        // reached.
        if(pprPlot == 0)
            return;
        timeInc = 20.0/pprPlot;
        double t = 0;
        int stepsForZPulse = ((int) pprPlot) /zPulses;
        for(int i=0; i<pprPlot; i++){
            if(dir == 0){       //CW
                if(i%stepsForZPulse == 0){
                    paintCWPulse(true, t, timeInc);
                } else {
                    paintCWPulse(false, t, timeInc);
                }
            } else {            //CCW
                if(i%stepsForZPulse == 0){
                    paintCCWPulse(true, t, timeInc);
                } else {
                    paintCCWPulse(false, t, timeInc);
                }
            }
            t += timeInc;
        }
    }

    /**
     * Splits one pulse into four quarter steps with A leading B, so (A,B) goes 10, 11, 01, 00.
     * When zPulse is set, Z is high only in the first two quarters. With timeInc 2 the edges land
     * at t, t+0.5, t+1 and t+1.5.
     */
    private void paintCWPulse(boolean zPulse, double time, double timeInc){
        int z = 0;
        if(zPulse){
            z = 1;
        }
        double minor_step = timeInc/4;
        plotSignals(1,0,z,time,minor_step);
        time += minor_step;
        plotSignals(1,1,z,time,minor_step);
        time += minor_step;
        plotSignals(0,1,0,time,minor_step);
        time += minor_step;
        plotSignals(0,0,0,time,minor_step);
    }

    /**
     * Uses the same four quarters with B leading A, so (A,B) goes 01, 11, 10, 00 and the phase
     * order is reversed. When zPulse is set, Z is raised only in the two middle quarters.
     */
    private void paintCCWPulse(boolean zPulse, double time, double timeInc){
        int z = 0;
        if(zPulse){
            z = 1;
        }
        double minor_step = timeInc/4;
        plotSignals(0,1,0,time,timeInc);
        time += minor_step;
        plotSignals(1,1,z,time,timeInc);
        time += minor_step;
        plotSignals(1,0,z,time,timeInc);
        time += minor_step;
        plotSignals(0,0,0,time,timeInc);
    }
}
