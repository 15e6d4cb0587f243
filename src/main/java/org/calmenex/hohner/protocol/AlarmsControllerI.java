package org.calmenex.hohner.protocol;

public interface AlarmsControllerI {
	/**
	 * Delivers all eight alarm values in one call, in the order mc to lhtl.
	 */
	public void setAlarms(int mc, int errs, int errp, int tOv, int hum, int ercom, int lttl, int lhtl);
}
