package org.calmenex.hohner.protocol;

public interface AlarmsControllerI {
	/**
	 * Delivers all eight alarm values in one call, in the order alarm1 to alarm8.
	 */
	public void setAlarms(int alarm1, int alarm2, int alarm3, int alarm4, int alarm5, int alarm6, int alarm7, int alarm8);
}
