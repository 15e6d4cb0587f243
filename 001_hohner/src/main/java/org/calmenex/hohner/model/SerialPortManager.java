package org.calmenex.hohner.model;

import gnu.io.CommPortIdentifier;
import gnu.io.SerialPort;
import gnu.io.SerialPortEvent;
import gnu.io.SerialPortEventListener;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;

import javafx.application.Platform;

import org.calmenex.hohner.view.Controller;
import org.calmenex.hohner.view.InitializeController;
import org.calmenex.hohner.view.PrincipalPageClientController;

public class SerialPortManager implements SerialPortEventListener {

	/** Main controller of the program, responsible to reflact the data processed and sent*/
	private static Controller mainController;
	
	/** InitializeController to display info related to that pop up (InitializeView.fxml) */
	private static InitializeController initializeController;
	
	private SerialPort serialPort;
	/** The port we're normally going to use. */
	private static final String PORT_NAMES[] = {"/dev/tty.usbserial-A9007UX1", "/dev/ttyACM0", "COM2"};
	 
	
	public InputStream input;
	public OutputStream output;
	

	
	public CommPortIdentifier port;
	/** Milliseconds to block while waiting for port open */
	public static final int TIME_OUT = 2000;
	/** Maximum bytes to read */
	public static final int MAX_BYTES_READ = 10000;
	 
	/** Default bits per second for COM port. */
	public static final int DATA_RATE = 921600;
	
	
	
	/**
	 * The break leaves only the inner loop, so the last matching port in enumeration order is
	 * used. If none matches, nothing is opened.
	 */
	public void initialize() {
		CommPortIdentifier portId = null;
		Enumeration portEnum = CommPortIdentifier.getPortIdentifiers();
 
		// First, Find an instance of serial port as set in PORT_NAMES.
		while (portEnum.hasMoreElements()) {
			CommPortIdentifier currPortId = (CommPortIdentifier) portEnum.nextElement();
			for (String portName : PORT_NAMES) {
				if (currPortId.getName().equals(portName)) {
					portId = currPortId;
					break;
				}
			}
		}
		if (portId == null) {
			System.out.println("Could not find COM port.");
			return;
		}
 
		System.out.println("Conected to PORT: " + portId.getName());
		
		conectToPort(portId);
	}
	
	/**
	 * False when no port has been opened, or when the opened port's name is no longer enumerated.
	 */
	private boolean checkPortExists(){
		Enumeration portEnum = CommPortIdentifier.getPortIdentifiers();
		if(port == null)
			return false;
		else{
			while (portEnum.hasMoreElements()) {				
				CommPortIdentifier currPortId = (CommPortIdentifier) portEnum.nextElement();
				if (currPortId.getName().equals(port.getName()))
					return true;
			}
			return false;
		}		
	}
	
	/**
	 * port is assigned last, so it is non-null only after every step succeeded. If a later step
	 * throws, serialPort may already be open while port stays null. close() still releases it
	 * because it checks serialPort.
	 */
	private void conectToPort(CommPortIdentifier portId){
		try {
			// open serial port, and use class name for the appName.
			serialPort = (SerialPort) portId.open(this.getClass().getName(),
					TIME_OUT);
			// set port parameters
			serialPort.setSerialPortParams(DATA_RATE,
					SerialPort.DATABITS_8,
					SerialPort.STOPBITS_1,
					SerialPort.PARITY_NONE);
			// open the streams
			input = serialPort.getInputStream();
			output = serialPort.getOutputStream();
			// add event listeners
			serialPort.addEventListener(this);
			// Without this, serialEvent never receives DATA_AVAILABLE events.
			serialPort.notifyOnDataAvailable(true);
			port = portId;
		} catch (Exception e) {
			System.err.println(e.toString());
		}
	}
	
	public void setPort(String port){

		Enumeration portEnum = CommPortIdentifier.getPortIdentifiers();
		CommPortIdentifier portId = null;
 
		// First, Find an specific serial port as set in params.
		while (portEnum.hasMoreElements()) {				
			CommPortIdentifier currPortId = (CommPortIdentifier) portEnum.nextElement();
			// Exact name match. An unknown name leaves the current connection as it is.
			if (currPortId.getName().equals(port)) {
					portId = currPortId;
					break;
			}
		}
		if (portId == null) {
			System.out.println("Could not find COM port.");
			return;
		}
 
		System.out.println("Conected to PORT: " + portId.getName());
		// the port open until now is released before the chosen one is opened
		close();
		conectToPort(portId);
	}
	 
	/**
	 * This should be called when you stop using the port.
	 * This will prevent port locking on platforms like Linux.
	 */
	public synchronized void close() {
		if (serialPort != null) {
			// The listener is removed before closing, so no event arrives on a closed port.
			serialPort.removeEventListener();
			serialPort.close();
			
			input=null;
			output=null;
		}
		port = null;
	}
	 
	/**
	 * Handle an event on the serial port. Read the data and print it.
	 */
	@Override
	public synchronized void serialEvent(SerialPortEvent oEvent) {
		// Other event types are ignored.
		if (oEvent.getEventType() == SerialPortEvent.DATA_AVAILABLE) {
			try {
				// One read returns whatever bytes are available, at most 10000. A device reply may
				// therefore be split over several events, and each chunk is forwarded as received.
				byte[] buff = new byte[MAX_BYTES_READ];
				int len = readData(buff);
				if(len > 0){
					processData(buff, len);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Returns -1 on IOException. If no port is open, input is null and the NullPointerException
	 * reaches serialEvent's catch.
	 */
	public synchronized int readData(byte[] buff){
		try{
			int len =  input.read(buff);
			return len;
		}catch(IOException e){e.printStackTrace(); return -1;}
	}
	
	public synchronized void processData(byte[] buff, int len){
		if(len > 0){
			// A copy trimmed to len is handed to the FX thread, which runs the task after this
			// method returns.
			final byte[] runData = new byte[len];
			for(int i=0; i< len; i++){
				runData[i]= buff[i];
			}
			// The target is chosen when data arrives: the initialize dialog while it is showing,
			// otherwise the main controller. A null main controller fails inside run and is only
			// printed.
			if(getControllerInitializeController() != null && getControllerInitializeController().getDialogState().isShowing()){
				Platform.runLater(new Runnable() {
					@Override public void run() {
						try {
							getControllerInitializeController().processData(runData);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
			}else{
				Platform.runLater(new Runnable() {
					@Override public void run() {
						try {
							getMainController().processData(runData);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
			}
		}
	}
	
	/**
	 * Returns 0 on success and -2 on any failure, including no open port. Negative bytes print
	 * sign-extended, so 0x80 shows as ffffff80.
	 */
	public synchronized int writeData(byte[] data){
		try{
			output.write(data);
			System.out.print("SENT (Hexadecimal): ");
			for(int i=0; i<data.length;i++){
				System.out.print(Integer.toHexString(data[i])+" ");
			}
				
			return 0;
		}catch(Throwable e){
			System.out.println("could not write to port");
			return -2;
		}
	}
	
	
	/**
	 * Only PrincipalPageClientController instances are stored; any other controller is silently
	 * ignored.
	 */
	public void setPrincipalPageController(Controller mainController) {
		if(mainController instanceof PrincipalPageClientController)
			setMainController((PrincipalPageClientController)mainController);
	}

	public static Controller getMainController() {
		return mainController;
	}

	public static void setMainController(Controller mainController) {
		SerialPortManager.mainController = mainController;
	}
	
	public void setInitializeController(InitializeController initializeController) {
		setControllerInitializeController(initializeController);
	}

	public static InitializeController getControllerInitializeController() {
		return initializeController;
	}

	public static void setControllerInitializeController(InitializeController initializeController) {
		SerialPortManager.initializeController = initializeController;
	}
}
