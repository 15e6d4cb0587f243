/*
 * Extends the shared Model parameter set with a range for fResolution, given as a start value and
 * an end value. Constructors fill the inherited fields through a Model constructor and then set
 * the two range ends. equals compares the range ends before it defers to Model's comparison.
 */
package org.calmenex.hohner.model;

public class ModelI extends Model {
	private double fResolutionRangeStart;
	private double fResolutionRangeEnd;
	
	/**
	 * Copies only the inherited fields, so both range ends keep their default of 0.0.
	 */
	public ModelI(Model m){
		super(m);
	}
	public ModelI() {
		super();
	}

	public ModelI(int id, String name,boolean direction, boolean outputAInverted,boolean outputBInverted, 
			boolean outputZInverted, double zPulsePosition, boolean zPulseWidth, double oscilator, double gainRange, double gainSine, 
			double gainCosine, double offsetPSine, double offsetNSine, double offsetPCosine, 
			double offsetNCosine, boolean controlType, double controlValue, boolean outputSR, boolean outputFormat, double shiftRegisterLength,
			double incrementalOutput, boolean ABZPinOutput, boolean iState, boolean iFilter, double iResolution, boolean fState, boolean fStop, 
			double fHysteresis, boolean oResolution, boolean output, boolean voltage, double HTLDrMin, double HTLDrMax, double TTLLow,
			double fResolutionRangeStart, double fResolutionRangeEnd) {
		super(id, name, direction, outputAInverted, outputBInverted, outputZInverted, zPulsePosition, zPulseWidth, oscilator, gainRange, 
				gainSine, gainCosine, offsetPSine, offsetNSine, offsetPCosine, offsetNCosine, controlType, controlValue, outputSR, outputFormat, 
				shiftRegisterLength, incrementalOutput, ABZPinOutput, iState, iFilter, iResolution, fState, fStop, fHysteresis, oResolution, 
				output, voltage, HTLDrMin, HTLDrMax, TTLLow);
		// Both ends are stored as given, with no check of their order.
		this.setfResolutionRangeStart(fResolutionRangeStart);
		this.setfResolutionRangeEnd(fResolutionRangeEnd);
	}
	public double getfResolutionRangeStart() {
		return fResolutionRangeStart;
	}
	public void setfResolutionRangeStart(double fResolutionRangeStart) {
		this.fResolutionRangeStart = fResolutionRangeStart;
	}
	public double getfResolutionRangeEnd() {
		return fResolutionRangeEnd;
	}
	public void setfResolutionRangeEnd(double fResolutionRangeEnd) {
		this.fResolutionRangeEnd = fResolutionRangeEnd;
	}
	@Override
	public boolean equals(Object obj) {
		// Any range mismatch returns false at once, so Model's equals runs only when both ends
		// match, and nothing is logged here.
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// An exact class match is required, so a ModelI never equals a plain Model or a
		// Configuration.
		if (getClass() != obj.getClass())
			return false;
		ModelI other = (ModelI) obj;
		// Plain != on doubles means a NaN end never matches, while 0.0 and -0.0 count as equal.
		if (fResolutionRangeStart != other.fResolutionRangeStart)
			return false;
		if (fResolutionRangeEnd != other.fResolutionRangeEnd)
			return false;
		return super.equals(obj);
	}
	
}
