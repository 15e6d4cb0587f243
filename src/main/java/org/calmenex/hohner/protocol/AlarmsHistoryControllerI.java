/*
 * Declares what an alarm-history handler offers: adding one Alarm, filling itself for a serial
 * number, processing raw per-alarm bytes, and closing.
 */
package org.calmenex.hohner.protocol;

import org.calmenex.hohner.model.Alarm;

public interface AlarmsHistoryControllerI {
	
	public void addAlarm(Alarm alarm);
	
	public void fillTableFromDB(Long serialNumber);

	public void processAlarms(double serialNumber, boolean continuous, byte hiserr,
			byte cerrs, byte cerrp, byte ctOv, byte chum, byte cercom);

	public void close();
}
