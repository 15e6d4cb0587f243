/*
 * Mutable holder for live readings, exposed as public fields that callers read and write directly,
 * with no checks.
 */
package org.calmenex.hohner.model;

public class RealTimeValues {
	// Real time variables
	public boolean clockWise;
	public long turnCounter;
	public double degrees;
	public boolean HTL;
	public double angleZPos;
	public long pps;
	public long ppsPlot;
	public int escale;
	public int dir;
	public long ppr;
}
