package org.calmenex.hohner.protocol;

import org.calmenex.hohner.model.Alarm;

public interface AlarmsHistoryControllerI {
	
	public void addAlarm(Alarm alarmFromBD);
	
	public void fillTableFromDB(Long currentSelectedDrivableUnitID);

	/**
	 * Takes a double value, a boolean flag and six raw bytes in one call.
	 */
	public void processAlarms(double doubleValue, boolean lastExceededTemperature, byte b,
			byte c, byte d, byte e, byte f, byte g);

	public void close();
}
