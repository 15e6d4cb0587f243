package org.calmenex.hohner.model;

import java.util.Date;

public class Device {
	private long serialNum;
	private Date manufacturingDate;
	private Model model;
	/**
	 * Kept separately from model; no setter here keeps the two in step.
	 */
	private int modelNumber;
	
	public Device(){
		
	}
	public Device (long serialNum, Date manDate){
		this.serialNum = serialNum;
		this.manufacturingDate = manDate;
	}
	public void setManufacturingDate(int mYear, int mMonth, int mDay){
		try{
			// The deprecated Date constructor adds 1900 to the year and counts months from 0, so the
			// device's full year and 1-based month are shifted; out-of-range parts roll over.
			this.manufacturingDate = new Date(mYear - 1900, mMonth - 1, mDay);
		}catch(Throwable t){
			this.manufacturingDate = new Date(2000, 1, 1);
		}
	}
	public long getSerialNum() {
		return serialNum;
	}
	public void setSerialNum(long serialNum) {
		this.serialNum = serialNum;
	}
	public Date getManufacturingDate() {
		return manufacturingDate;
	}
	public void setManufacturingDate(Date manufacturingDate) {
		this.manufacturingDate = manufacturingDate;
	}
	public Model getModel() {
		return model;
	}
	public void setModel(Model model) {
		this.model = model;
	}
	public int getModelNumber() {
		return modelNumber;
	}
	public void setModelNumber(int modelNumber) {
		this.modelNumber = modelNumber;
	}
	
	
	
}
