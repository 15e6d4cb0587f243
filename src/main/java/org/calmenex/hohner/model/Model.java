/*
 * Holds one flat set of numeric and boolean parameters plus an id and a name, each reached through
 * a plain getter and setter. Instances are filled field by field, copied from another model, or
 * built through the positional constructor, and both constructors route every value through the
 * setters. equals compares the id, the name and a fixed group of nine fields, writing one error
 * line per logged mismatch to the instance logger, and hashCode hashes that same group. toString
 * yields only the name, while toString2 lists every field, the logger included.
 */
package org.calmenex.hohner.model;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shared parameter set; Configuration and ModelI add their own fields and chain to equals here.
 */
public abstract class Model{
	/**
	 * One logger per instance, always named after Model, so messages from subclasses appear under
	 * that name too. Marked transient so serializers honouring the modifier skip it.
	 */
	transient Logger logger = LoggerFactory.getLogger(Model.class);
	/**
	 * Part of the equality key together with name and the nine fields compared in equals; the
	 * no-argument constructor leaves it 0.
	 */
	private int id;
	private String name;
	private boolean direction;
	private boolean outputAInverted;
	private boolean outputBInverted;
	private boolean outputZInverted;
	private double zPulsePosition;
	/**
	 * Held as a boolean, so only two settings can be stored; the positional constructor takes it
	 * right before oscilator.
	 */
	private boolean zPulseWidth;
	/**
	 * gainRange, the two gains and the four offsets are stored and copied but take no part in
	 * equals or hashCode, so two models differing only there compare equal and hash alike.
	 */
	private double gainRange;
	private double gainSine;
	private double gainCosine;
	private double offsetPSine;
	private double offsetNSine;
	private double offsetPCosine;
	private double offsetNCosine;
	private boolean controlType;
	private double controlValue;
	private double oscilator;
	private boolean outputSR;
	private boolean outputFormat;
	private double shiftRegisterLength;
	private double incrementalOutput;
	/**
	 * This field and iState, iFilter, iResolution, fState, fStop, fHysteresis, oResolution and
	 * output are the nine that equals and hashCode use beyond id and name.
	 */
	private boolean ABZPinOutput;
	private boolean iState;
	private boolean iFilter;
	private double iResolution;
	private boolean fState;
	private boolean fStop;
	private double fHysteresis;
	private boolean oResolution;
	private boolean output;
	private boolean voltage;
	/**
	 * HTLDrMin, HTLDrMax and TTLLow are held independently; nothing here requires HTLDrMin to be
	 * at most HTLDrMax.
	 */
	private double HTLDrMin;
	private double HTLDrMax;
	private double TTLLow;
	
	/**
	 * Leaves numbers at 0, booleans false and name null.
	 */
	public Model(){
		
	}
	/**
	 * Copies every field through the setters in the same order as the full constructor. The logger
	 * is not copied; the new instance keeps its own. A null model throws NullPointerException.
	 */
	public Model(Model model){
		// Values are read through the source's getters, so a subclass overriding a getter decides
		// what gets copied; the name reference is shared, which is harmless because String is
		// immutable.
		this.setId(model.getId());
		this.setName(model.getName());
		this.setDirection(model.getDirection());
		this.setOutputAInverted(model.getOutputAInverted());
		this.setOutputBInverted(model.getOutputBInverted());
		this.setOutputZInverted(model.getOutputZInverted());
		this.setzPulsePosition(model.getzPulsePosition());
		this.setzPulseWidth(model.getzPulseWidth());
		this.setOscilator(model.getOscilator());
		this.setGainRange(model.getGainRange());
		this.setGainSine(model.getGainSine());
		this.setGainCosine(model.getGainCosine());
		this.setOffsetPSine(model.getOffsetPSine());
		this.setOffsetNSine(model.getOffsetNSine());
		this.setOffsetPCosine(model.getOffsetPCosine());
		this.setOffsetNCosine(model.getOffsetNCosine());
		this.setControlType(model.getControlType());
		this.setControlValue(model.getControlValue());
		this.setOutputSR(model.getOutputSR());
		this.setOutputFormat(model.getOutputFormat());
		this.setShiftRegisterLength(model.getShiftRegisterLength());
		this.setIncrementalOutput(model.getIncrementalOutput());
		this.setABZPinOutput(model.getABZPinOutput());
		this.setiState(model.getiState());
		this.setiFilter(model.getiFilter());
		this.setiResolution(model.getiResolution());
		this.setfState(model.getfState());
		this.setfStop(model.getfStop());
		this.setfHysteresis(model.getfHysteresis());
		this.setoResolution(model.getoResolution());
		this.setOutput(model.getOutput());
		this.setVoltage(model.getVoltage());
		this.setHTLDrMin(model.getHTLDrMin());
		this.setHTLDrMax(model.getHTLDrMax());
		this.setTTLLow(model.getTTLLow());
	}
	/**
	 * Arguments are positional and many share a type, so a swapped pair still compiles. This
	 * order, with oscilator right after zPulseWidth, differs from the field order, and subclass
	 * constructors must follow it.
	 */
	public Model(int id, String name,boolean direction, boolean outputAInverted,boolean outputBInverted, 
			boolean outputZInverted, double zPulsePosition, boolean zPulseWidth, double oscilator, double gainRange, double gainSine, 
			double gainCosine, double offsetPSine, double offsetNSine, double offsetPCosine, 
			double offsetNCosine, boolean controlType, double controlValue, boolean outputSR, boolean outputFormat, double shiftRegisterLength,
			double incrementalOutput, boolean ABZPinOutput, boolean iState, boolean iFilter, double iResolution, boolean fState, boolean fStop, 
			double fHysteresis, boolean oResolution, boolean output, boolean voltage, double HTLDrMin, double HTLDrMax, double TTLLow) {
		// Field initializers, including the logger, run right after this call and before the
		// setters below.
		super();

		// Setters are called instead of assigning fields, so a subclass overriding a setter sees
		// each value during construction, at a point where that subclass's own fields are not yet
		// initialized.
		this.setId(id);
		this.setName(name);
		this.setDirection(direction);
		this.setOutputAInverted(outputAInverted);
		this.setOutputBInverted(outputBInverted);
		this.setOutputZInverted(outputZInverted);
		this.setzPulsePosition(zPulsePosition);
		this.setzPulseWidth(zPulseWidth);
		// oscilator is set ninth to mirror the argument order rather than the field order; since
		// the setters are independent, the order does not change the result.
		this.setOscilator(oscilator);
		this.setGainRange(gainRange);
		this.setGainSine(gainSine);
		this.setGainCosine(gainCosine);
		this.setOffsetPSine(offsetPSine);
		this.setOffsetNSine(offsetNSine);
		this.setOffsetPCosine(offsetPCosine);
		this.setOffsetNCosine(offsetNCosine);
		this.setControlType(controlType);
		this.setControlValue(controlValue);
		this.setOutputSR(outputSR);
		this.setOutputFormat(outputFormat);
		this.setShiftRegisterLength(shiftRegisterLength);
		this.setIncrementalOutput(incrementalOutput);
		this.setABZPinOutput(ABZPinOutput);
		this.setiState(iState);
		this.setiFilter(iFilter);
		this.setiResolution(iResolution);
		this.setfState(fState);
		this.setfStop(fStop);
		this.setfHysteresis(fHysteresis);
		this.setoResolution(oResolution);
		this.setOutput(output);
		this.setVoltage(voltage);
		this.setHTLDrMin(HTLDrMin);
		this.setHTLDrMax(HTLDrMax);
		this.setTTLLow(TTLLow);
	}

	/**
	 * Returns only the name, which may be null; toString2 gives the full dump.
	 */
	@Override
    public String toString() {
        // When the name is null this returns null itself, and string concatenation then shows the
        // text null.
        return this.getName();
    }

	/**
	 * Returns the per-instance logger, which is the Model-named one unless setLogger replaced it.
	 */
	public Logger getLogger() {
		return logger;
	}
	/**
	 * Replaces the logger that equals uses for mismatch reports.
	 */
	public void setLogger(Logger logger) {
		// A null logger makes equals throw NullPointerException as soon as it has something to
		// log, such as a null argument or a logged field mismatch.
		this.logger = logger;
	}
	public int getId() {
		return id;
	}
	/**
	 * Setters store values as given, with no range checks, so negative, NaN or infinite numbers
	 * pass straight into equals and the string dumps.
	 */
	public void setId(int id) {
		this.id = id;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public boolean getDirection() {
		return direction;
	}
	public void setDirection(boolean direction) {
		this.direction = direction;
	}
	public boolean getOutputAInverted() {
		return outputAInverted;
	}
	public void setOutputAInverted(boolean outputAInverted) {
		this.outputAInverted = outputAInverted;
	}
	public boolean getOutputBInverted() {
		return outputBInverted;
	}
	public void setOutputBInverted(boolean outputBInverted) {
		this.outputBInverted = outputBInverted;
	}
	public boolean getOutputZInverted() {
		return outputZInverted;
	}
	public void setOutputZInverted(boolean outputZInverted) {
		this.outputZInverted = outputZInverted;
	}
	public double getzPulsePosition() {
		return zPulsePosition;
	}
	public void setzPulsePosition(double zPulsePosition) {
		this.zPulsePosition = zPulsePosition;
	}
	public boolean getzPulseWidth() {
		return zPulseWidth;
	}
	public void setzPulseWidth(boolean zPulseWidth) {
		this.zPulseWidth = zPulseWidth;
	}
	public double getGainRange() {
		return gainRange;
	}
	public void setGainRange(double gainRange) {
		this.gainRange = gainRange;
	}
	public double getGainSine() {
		return gainSine;
	}
	public void setGainSine(double gainSine) {
		this.gainSine = gainSine;
	}
	public double getGainCosine() {
		return gainCosine;
	}
	public void setGainCosine(double gainCosine) {
		this.gainCosine = gainCosine;
	}
	public double getOffsetPSine() {
		return offsetPSine;
	}
	public void setOffsetPSine(double offsetPSine) {
		this.offsetPSine = offsetPSine;
	}
	public double getOffsetNSine() {
		return offsetNSine;
	}
	public void setOffsetNSine(double offsetNSine) {
		this.offsetNSine = offsetNSine;
	}
	public double getOffsetPCosine() {
		return offsetPCosine;
	}
	public void setOffsetPCosine(double offsetPCosine) {
		this.offsetPCosine = offsetPCosine;
	}
	public double getOffsetNCosine() {
		return offsetNCosine;
	}
	public void setOffsetNCosine(double offsetNCosine) {
		this.offsetNCosine = offsetNCosine;
	}
	public boolean getControlType() {
		return controlType;
	}
	public void setControlType(boolean controlType) {
		this.controlType = controlType;
	}
	public double getControlValue() {
		return controlValue;
	}
	public void setControlValue(double controlValue) {
		this.controlValue = controlValue;
	}
	public double getOscilator() {
		return oscilator;
	}
	public void setOscilator(double oscilator) {
		this.oscilator = oscilator;
	}
	public boolean getOutputSR() {
		return outputSR;
	}
	public void setOutputSR(boolean outputSR) {
		this.outputSR = outputSR;
	}
	public boolean getOutputFormat() {
		return outputFormat;
	}
	public void setOutputFormat(boolean outputFormat) {
		this.outputFormat = outputFormat;
	}
	public double getShiftRegisterLength() {
		return shiftRegisterLength;
	}
	public void setShiftRegisterLength(double shiftRegisterLength) {
		this.shiftRegisterLength = shiftRegisterLength;
	}
	public double getIncrementalOutput() {
		return incrementalOutput;
	}
	public void setIncrementalOutput(double incrementalOutput) {
		this.incrementalOutput = incrementalOutput;
	}
	public boolean getABZPinOutput() {
		return ABZPinOutput;
	}
	/**
	 * The parameter differs from the field only in case, so the unqualified assignment targets the
	 * field; the HTL and TTL setters below work the same way.
	 */
	public void setABZPinOutput(boolean aBZPinOutput) {
		ABZPinOutput = aBZPinOutput;
	}
	public boolean getiState() {
		return iState;
	}
	public void setiState(boolean iState) {
		this.iState = iState;
	}
	public boolean getiFilter() {
		return iFilter;
	}
	public void setiFilter(boolean iFilter) {
		this.iFilter = iFilter;
	}
	public double getiResolution() {
		return iResolution;
	}
	public void setiResolution(double iResolution) {
		this.iResolution = iResolution;
	}
	public boolean getfState() {
		return fState;
	}
	public void setfState(boolean fState) {
		this.fState = fState;
	}
	public boolean getfStop() {
		return fStop;
	}
	public void setfStop(boolean fStop) {
		this.fStop = fStop;
	}
	public double getfHysteresis() {
		return fHysteresis;
	}
	public void setfHysteresis(double fHysteresis) {
		this.fHysteresis = fHysteresis;
	}
	public boolean getoResolution() {
		return oResolution;
	}
	public void setoResolution(boolean oResolution) {
		this.oResolution = oResolution;
	}
	public boolean getOutput() {
		return output;
	}
	public void setOutput(boolean output) {
		this.output = output;
	}
	public boolean getVoltage() {
		return voltage;
	}
	public void setVoltage(boolean voltage) {
		this.voltage = voltage;
	}
	public double getHTLDrMin() {
		return HTLDrMin;
	}
	public void setHTLDrMin(double hTLDrMin) {
		HTLDrMin = hTLDrMin;
	}
	public double getHTLDrMax() {
		return HTLDrMax;
	}
	public void setHTLDrMax(double hTLDrMax) {
		HTLDrMax = hTLDrMax;
	}
	public double getTTLLow() {
		return TTLLow;
	}
	public void setTTLLow(double tTLLow) {
		TTLLow = tTLLow;
	}
	
	
	/**
	 * Only id, name and nine other fields decide equality. Gains, offsets, inversions, z-pulse
	 * settings, oscilator, control, shift register, incremental output, voltage and the HTL/TTL
	 * limits are ignored.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		// A null argument is logged as the single word null at error level before returning false,
		// unlike the class check below, which returns silently.
		if (obj == null){
			this.logger.error("null");
			return false;
		}
		// Checks keep going after a field mismatch, so one call logs every differing field at
		// error level.
		boolean eq = true;
		// Exact class match: instances of two different subclasses never compare equal, even with
		// identical fields, and no line is logged in that case.
		if (getClass() != obj.getClass())
			return false;
		Model other = (Model) obj;
		// Example: ids 3 and 5 log 3 != 5 and clear eq, but the remaining checks still run.
		if (id != other.id) {
			this.logger.error(id + " != " + other.id);
			eq = false;
		}
		// Two null names count as equal; a null name against a non-null one logs !name.
		if (name == null) {
			if (other.name != null){
				this.logger.error("!name");
				eq = false;
			}
		} else if (!name.equals(other.name))
			eq = false;
		// Doubles are compared with !=, so NaN never matches itself and 0.0 matches -0.0.
		if (fHysteresis != other.fHysteresis){
			this.logger.error("fHysteresis: " + fHysteresis + " != " + other.fHysteresis);
			eq = false;
		}
		if (fState != other.fState){
			this.logger.error("fState: " + fState + " != " + other.fState);
			eq = false;
		}
		if (fStop != other.fStop){
			this.logger.error("fStop: " + fStop + " != " + other.fStop);
			eq = false;
		}
		if (iFilter != other.iFilter){
			this.logger.error("iFilter: " + iFilter + " != " + other.iFilter);
			eq = false;
		}
		// iResolution is compared exactly, so 1.0 and 1.0000001 count as different and produce a
		// log line.
		if (iResolution != other.iResolution){
			this.logger.error("iResolution: " + iResolution + " != " + other.iResolution);
			eq = false;
		}
		if (ABZPinOutput != other.ABZPinOutput){
			this.logger.error("ABZPinOutput: " + ABZPinOutput + " != " + other.ABZPinOutput);
			eq = false;
		}
		if (iState != other.iState){
			this.logger.error("iState: " + iState + " != " + other.iState);
			eq = false;
		}
		if (oResolution != other.oResolution){
			this.logger.error("oResolution: " + oResolution + " != " + other.oResolution);
			eq = false;
		}
		if (output != other.output){
			this.logger.error("output: " + output + " != " + other.output);
			eq = false;
		}
		// Example: models differing only in id and fStop produce two error lines and return false;
		// matching key fields return true without logging.
		return eq;
	}

	/** Built from the fields that equals compares, so equal models give equal hash codes. */
	@Override
	public int hashCode() {
		// Any change to the set of fields compared in equals needs the same change here, or equal
		// models could hash differently.
		return Objects.hash(id, name, fHysteresis, fState, fStop, iFilter, iResolution, ABZPinOutput, iState,
				oResolution, output);
	}
	
	/**
	 * Fields are joined with ", " because Configuration.toString turns each comma into a line
	 * break; new fields need the same separator to get their own line.
	 */
	public String toString2(){
		// The logger's own toString is embedded first, so the text depends on the logging backend
		// even for models whose fields all match.
		return "Model [logger=" + logger + ", id=" + id
				+ ", name=" + name + ", direction=" + direction
				+ ", outputAInverted=" + outputAInverted
				+ ", outputBInverted=" + outputBInverted
				+ ", outputZInverted=" + outputZInverted
				+ ", zPulsePosition=" + zPulsePosition + ", zPulseWidth="
				+ zPulseWidth + ", gainRange=" + gainRange
				+ ", gainSine=" + gainSine + ", gainCosine=" + gainCosine
				+ ", offsetPSine=" + offsetPSine + ", offsetNSine="
				+ offsetNSine + ", offsetPCosine=" + offsetPCosine
				+ ", offsetNCosine=" + offsetNCosine + ", controlType="
				+ controlType + ", controlValue=" + controlValue
				+ ", oscilator=" + oscilator + ", outputSR=" + outputSR
				+ ", outputFormat=" + outputFormat
				+ ", shiftRegisterLength=" + shiftRegisterLength
				+ ", incrementalOutput=" + incrementalOutput
				+ ", ABZPinOutput=" + ABZPinOutput + ", iState="
				+ iState + ", iFilter=" + iFilter + ", iResolution="
				+ iResolution + ", fState=" + fState + ", fStop=" + fStop
				+ ", fHysteresis=" + fHysteresis + ", oResolution="
				+ oResolution + ", output=" + output + ", voltage="
				+ voltage + ", HTLDrMin=" + HTLDrMin + ", HTLDrMax="
				+ HTLDrMax + ", TTLLow=" + TTLLow + "]";
	}
	
}
