/*
 * Abstract base whose subclasses supply configuration, device and database lookups, schedule work,
 * and react to info, status, refresh and communication-error events. The constructor creates the
 * public RealTimeValues instance that subclasses and callers share.
 */
package org.calmenex.hohner.protocol;

import org.calmenex.hohner.model.Configuration;
import org.calmenex.hohner.model.Device;
import org.calmenex.hohner.model.RealTimeValues;

public abstract class ProtocolManagerAdapter {
		public RealTimeValues rtValues;
		
		public ProtocolManagerAdapter(){
			rtValues = new RealTimeValues();
		}
		
		public abstract void runLater(Runnable runnable);
		public abstract Configuration getConfiguration();
		public abstract Device getDevice();

		public abstract void showInfo(boolean ack, byte command, byte error);

		public abstract void realTimeStatusChanged();
		
		public abstract void refreshRealTimeView();
	
		public abstract void setParamsDevice();

		public abstract void refreshConfigView();

		public abstract Configuration getConfigurationFromDataBase(int configId);
		
		public abstract void showCommunicationErrorAlert();
}
