package org.calmenex.hohner.view;

import eu.hansolo.enzo.experimental.led.Led;

import javafx.fxml.FXML;
import javafx.scene.paint.Paint;

import org.calmenex.hohner.protocol.AlarmsControllerI;

/**
 * Shared instance. The Led fields stay null until a setAlarmsFromLaboratory overload runs, so
 * setAlarms must not be called before that.
 */
public class AlarmsController implements AlarmsControllerI{
	
	private static AlarmsController instance = new AlarmsController();
	
	/**
	 * True only after the 11-led overload. It gates the ERRP, ERRS and SPI leds in setICLNBAlarms.
	 */
	private boolean mode;
	private final String colorRed = "ff0000",colorGreen = "#6bff00";
	
	@FXML
	private Led ICLNBErrorLed, ÂµCErrorLed, DriverErrorLed, PowerErrorLed, TOLed, HumidityLed, ERRPErrorLed, ERRSErrorLed,
		 SPILed, LowTTLLed, LowHTLLed;
	
	/**
	 * Initialize the alarms from laboratory mode
	 * 
	 * @param ICLNBErrorLed
	 * @param ÂµCErrorLed
	 * @param DriverErrorLed
	 * @param PowerErrorLed
	 * @param TOLed
	 * @param HumidityLed
	 * @param ERRPErrorLed
	 * @param ERRSErrorLed
	 * @param SPILed
	 * @param LowTTLLed
	 * @param LowHTLLed
	 */
	public void setAlarmsFromLaboratory(Led ICLNBErrorLed, Led ÂµCErrorLed, Led DriverErrorLed, Led PowerErrorLed, Led TOLed, Led HumidityLed,
			Led ERRPErrorLed, Led ERRSErrorLed, Led SPILed, Led LowTTLLed, Led LowHTLLed){
		// Enables updates of ERRPErrorLed, ERRSErrorLed and SPILed.
		this.mode = true;
		this.ICLNBErrorLed = ICLNBErrorLed;
		this.ÂµCErrorLed = ÂµCErrorLed;
		this.DriverErrorLed = DriverErrorLed;
		this.PowerErrorLed = PowerErrorLed;
		this.TOLed = TOLed;
		this.HumidityLed = HumidityLed;
		this.ERRPErrorLed = ERRPErrorLed;
		this.ERRSErrorLed = ERRSErrorLed;
		this.SPILed = SPILed;
		this.LowTTLLed = LowTTLLed;
		this.LowHTLLed = LowHTLLed;
	}
	
	/**
	 * Initialize the alarms from laboratory mode, without the ERRP, ERRS and SPI leds
	 * 
	 * @param ICLNBErrorLed
	 * @param ÂµCErrorLed
	 * @param DriverErrorLed
	 * @param PowerErrorLed
	 * @param TOLed
	 * @param HumidityLed
	 * @param LowTTLLed
	 * @param LowHTLLed 
	 */
	public void setAlarmsFromLaboratory(Led ICLNBErrorLed, Led ÂµCErrorLed, Led DriverErrorLed, Led PowerErrorLed, Led TOLed, Led HumidityLed,
			Led LowTTLLed, Led LowHTLLed){
		// This overload leaves ERRPErrorLed, ERRSErrorLed and SPILed unassigned, so mode must be
		// false to keep setICLNBAlarms off them.
		this.mode = false;
		this.ICLNBErrorLed = ICLNBErrorLed;
		this.ÂµCErrorLed = ÂµCErrorLed;
		this.DriverErrorLed = DriverErrorLed;
		this.PowerErrorLed = PowerErrorLed;
		this.TOLed = TOLed;
		this.HumidityLed = HumidityLed;
		this.LowTTLLed = LowTTLLed;
		this.LowHTLLed = LowHTLLed;
	}
	
	/**
	 * The driver alarms
	 * 
	 * @param tOv
	 * @param hum
	 */
	private void setDriverAlarms(int tOv, int hum){
		// The group led turns red when the flags sum to non-zero, e.g. tOv=1, hum=0. Each single
		// led is red only for a value of exactly 1.
		if((tOv+hum) != 0){
			//Driver
			DriverErrorLed.setLedColor(Paint.valueOf(colorRed));
			DriverErrorLed.setBlinking(true);
		}else{
			DriverErrorLed.setLedColor(Paint.valueOf(colorGreen));
			DriverErrorLed.setBlinking(false);
		}
		// Every led is switched on in both states, so colour and blinking alone carry the alarm
		// state.
		DriverErrorLed.setOn(true);
		//Temp
		if(tOv == 1){
			TOLed.setLedColor(Paint.valueOf(colorRed));
			TOLed.setBlinking(true);
		}else{
			TOLed.setLedColor(Paint.valueOf(colorGreen));
			TOLed.setBlinking(false);
		}
		TOLed.setOn(true);
		//Hum	
		if(hum == 1){
			HumidityLed.setLedColor(Paint.valueOf(colorRed));
			HumidityLed.setBlinking(true);
		}else{
			HumidityLed.setLedColor(Paint.valueOf(colorGreen));
			HumidityLed.setBlinking(false);
		}
		HumidityLed.setOn(true);
	}
	
	/**
	 * The ICLNB alarms
	 * 
	 * @param errs
	 * @param errp
	 * @param ercom
	 */
	private void setICLNBAlarms(int errs, int errp, int ercom){
		
		// Same rule as the driver group: a non-zero sum makes the ICLNB led blink red.
		if((errp+errs+ercom) != 0){
			ICLNBErrorLed.setLedColor(Paint.valueOf(colorRed));
			ICLNBErrorLed.setBlinking(true);
		}else{
			ICLNBErrorLed.setLedColor(Paint.valueOf(colorGreen));
			ICLNBErrorLed.setBlinking(false);
		}
		ICLNBErrorLed.setOn(true);
		//OthersForAllPCBMode
		if(mode == true){
			//ERRP
			if(errp == 1){
				ERRPErrorLed.setLedColor(Paint.valueOf(colorRed));
				ERRPErrorLed.setBlinking(true);
			}else{
				ERRPErrorLed.setLedColor(Paint.valueOf(colorGreen));
				ERRPErrorLed.setBlinking(false);
			}
			ERRPErrorLed.setOn(true);
			//ERRS
			if(errs == 1){
				ERRSErrorLed.setLedColor(Paint.valueOf(colorRed));
				ERRSErrorLed.setBlinking(true);
			}else{
				ERRSErrorLed.setLedColor(Paint.valueOf(colorGreen));
				ERRSErrorLed.setBlinking(false);
			}
			ERRSErrorLed.setOn(true);
			//SPI	
			if(ercom == 1){
				SPILed.setLedColor(Paint.valueOf(colorRed));
				SPILed.setBlinking(true);
			}else{
				SPILed.setLedColor(Paint.valueOf(colorGreen));
				SPILed.setBlinking(false);
			}
			SPILed.setOn(true);
		}
	}
	
	/**
	 * The power alarms
	 * 
	 * @param lttl
	 * @param lhtl
	 */
	private void setPowerAlarms(int lttl, int lhtl){
		//Power
		if((lttl+lhtl) != 0){
			PowerErrorLed.setLedColor(Paint.valueOf(colorRed));
			PowerErrorLed.setBlinking(true);
		}else{
			PowerErrorLed.setLedColor(Paint.valueOf(colorGreen));
			PowerErrorLed.setBlinking(false);
		}
		PowerErrorLed.setOn(true);
		//LowTTL	
		if(lttl == 1){
			LowTTLLed.setLedColor(Paint.valueOf(colorRed));
			LowTTLLed.setBlinking(true);
		}else{
			LowTTLLed.setLedColor(Paint.valueOf(colorGreen));
			LowTTLLed.setBlinking(false);
		}
		LowTTLLed.setOn(true);
		//LowHTL	
		if(lhtl == 1){
			LowHTLLed.setLedColor(Paint.valueOf(colorRed));
			LowHTLLed.setBlinking(true);
		}else{
			LowHTLLed.setLedColor(Paint.valueOf(colorGreen));
			LowHTLLed.setBlinking(false);
		}
		LowHTLLed.setOn(true);
	}
	

	/**
	 * The micro controller alarm, always shown as not failing
	 * 
	 * @param mc
	 */
	private void setMicroControlerAlarm(int mc){
		// mc is ignored; this led is always green.
		ÂµCErrorLed.setLedColor(Paint.valueOf(colorGreen));
		ÂµCErrorLed.setBlinking(false);
		ÂµCErrorLed.setOn(true);
	}
	
	/**
	 * Set all the alarms; a value of Integer.MIN_VALUE leaves its group untouched
	 * 
	 * @param mc
	 * @param errs
	 * @param errp
	 * @param tOv
	 * @param hum
	 * @param ercom
	 * @param lttl
	 * @param lhtl
	 */
	@Override
	public void setAlarms(int mc, int errs, int errp, int tOv, int hum, int ercom, int lttl, int lhtl){
		
		// Integer.MIN_VALUE marks an absent value. A group is redrawn only when all of its values
		// are present.
		if(mc != Integer.MIN_VALUE)
			setMicroControlerAlarm(mc);
		
		if(tOv != Integer.MIN_VALUE & hum != Integer.MIN_VALUE)
			setDriverAlarms(tOv,hum);
		
		if(errs != Integer.MIN_VALUE & errp != Integer.MIN_VALUE & ercom != Integer.MIN_VALUE)
			setICLNBAlarms(errs,errp,ercom);
			
		if((lttl != Integer.MIN_VALUE) & (lhtl != Integer.MIN_VALUE))
			setPowerAlarms(lttl,lhtl);
	}
	
	public static AlarmsController getInstance(){
		return instance;
	}
}
