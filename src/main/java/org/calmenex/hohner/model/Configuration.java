/*
 * Extends the shared Model parameter set with one more value, fResolution, and carries it through
 * copying, equality and text output. Each constructor fills the inherited fields through a Model
 * constructor before it sets fResolution. equals checks fResolution and then defers to Model's
 * comparison.
 */
package org.calmenex.hohner.model;

public class Configuration extends Model {
	private double fResolution;
	
	public Configuration(){
		super();
	}
	/**
	 * Copies only the inherited fields, so fResolution keeps its default of 0.0.
	 */
	public Configuration(Model config){
		super(config);
	}
	/**
	 * Full copy: the inherited fields come through Model's copy constructor, then fResolution is
	 * copied.
	 */
	public Configuration(Configuration config){
		super(config);
		this.setfResolution(config.getfResolution());
	}
	public Configuration(int id, String name,boolean direction, boolean outputAInverted,boolean outputBInverted, 
			boolean outputZInverted, double zPulsePosition, boolean zPulseWidth, double oscilator, double gainRange, double gainSine, 
			double gainCosine, double offsetPSine, double offsetNSine, double offsetPCosine, 
			double offsetNCosine, boolean controlType, double controlValue, boolean outputSR, boolean outputFormat, double shiftRegisterLength,
			double incrementalOutput, boolean ABZPinOutput, boolean iState, boolean iFilter, double iResolution, boolean fState, boolean fStop, 
			double fHysteresis, boolean oResolution, boolean output, boolean voltage, double HTLDrMin, double HTLDrMax, double TTLLow, double fResolution) {
		super(id, name, direction, outputAInverted, outputBInverted, outputZInverted, zPulsePosition, zPulseWidth, 
				oscilator, gainRange, gainSine, gainCosine, offsetPSine, offsetNSine, offsetPCosine,
				offsetNCosine, controlType, controlValue, outputSR, outputFormat, shiftRegisterLength, incrementalOutput, ABZPinOutput, iState, iFilter, 
				iResolution, fState, fStop, fHysteresis, oResolution, output, voltage, HTLDrMin, HTLDrMax, TTLLow);
		this.setfResolution(fResolution);
	}
	public double getfResolution() {
		return fResolution;
	}
	public void setfResolution(double fResolution) {
		this.fResolution = fResolution;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null){
			this.logger.error("null");
			return false;
		}
		// eq records a fResolution mismatch instead of returning at once, so the Model comparison
		// below still runs.
		boolean eq = true;
		// An exact class match is required, so a Configuration never equals a plain Model or a
		// ModelI, even when every shared field matches.
		if (getClass() != obj.getClass())
			return false;
		Configuration other = (Configuration) obj;
		// Plain != on doubles means NaN never matches itself, while 0.0 and -0.0 count as equal.
		if (fResolution != other.fResolution) {
			this.logger.error("fResolution: " + fResolution + " != " + other.fResolution);
			eq = false;
		}		
		
		// super.equals is evaluated first, so it runs even when eq is already false.
		if(super.equals(obj) && eq)
			return true;
		else
			return false;
	}
	
	@Override
	public String toString(){
		String str = "Configuration [fResolution=" + fResolution;
		str += ", logger=" + this.logger;
		str += super.toString2() + "]";
		// Every comma becomes a line break, including commas inside values such as the name, so
		// most fields land on their own line.
		return str.replace(",", "\n");
	}

}
