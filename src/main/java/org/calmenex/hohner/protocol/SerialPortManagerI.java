package org.calmenex.hohner.protocol;

import gnu.io.CommPortIdentifier;
import gnu.io.SerialPort;
import gnu.io.SerialPortEvent;
import gnu.io.SerialPortEventListener;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;

@SuppressWarnings("unused")
public abstract class SerialPortManagerI implements SerialPortEventListener {
	/**
	 * This is static, so it is shared by all instances. It enables the hex dump of received bytes
	 * and the logging of other event types.
	 */
	public static boolean DEBUG_MODE = false;
    
    protected SerialPort serialPort;
    protected ProtocolManager protocolManager;
    
    private static final String PORT_NAMES[] = { 
    	"/dev/tty.usbserial-A9007UX1", "/dev/ttyACM0", "COM2"
    };
    
    public void initialize(){
    	CommPortIdentifier portId = null;
    	Enumeration portEnum = CommPortIdentifier.getPortIdentifiers();
 
    	// The break leaves only the name loop, so enumeration continues and the last port matching
    	// any listed name wins.
    	while (portEnum.hasMoreElements()) {
    		CommPortIdentifier currPortId = (CommPortIdentifier) portEnum.nextElement();
    		for (String portName : PORT_NAMES) {
    			if (currPortId.getName().equals(portName)) {
    				portId = currPortId;
    				break;
    			}
    		}
    	}
 
    	if (portId == null){
    		System.out.println("initialize Could not find COM port.");
    		return;
    	}
    	
		System.out.println("initialize Conected to PORT: "+portId.getName());
    	conectToPort(portId);
    }
    
    private boolean checkPortExists(){
    	Enumeration portEnum = CommPortIdentifier.getPortIdentifiers();
    	if(port == null){
    		return false;
    	}
    	while (portEnum.hasMoreElements()) {
    		CommPortIdentifier currPortId = (CommPortIdentifier) portEnum.nextElement();
    		if (currPortId.getName().equals(port.getName())){
    			return true;
    		}
    	}
    	return false;
    }

    public void setProtocolManager(ProtocolManager proto){
    	protocolManager = proto;
    }
    
    public CommPortIdentifier port;
    
    /* Milliseconds to block while waiting for port open */
    public static final int TIME_OUT = 2000;
    /* Size of the buffer used for each read. */
    public static final int MAX_BYTES_READ = 10000;
    /* Default bits per second for COM port. */
    public static final int DATA_RATE = 921600;
    public InputStream input;
    public OutputStream output;
	
    private void conectToPort(CommPortIdentifier portId){
    	// Opens at 921600 baud with 8 data bits, 1 stop bit and no parity. TIME_OUT bounds the
    	// wait for the open.
    	try {
    		// open serial port, and use class name for the appName.
    		serialPort = (SerialPort) portId.open(this.getClass().getName(), TIME_OUT);

    		// set port parameters.
    		serialPort.setSerialPortParams(DATA_RATE,SerialPort.DATABITS_8,SerialPort.STOPBITS_1,SerialPort.PARITY_NONE);

    		// open the streams
    		input = serialPort.getInputStream();
    		output = serialPort.getOutputStream();

    		
    		// add event listeners
    		serialPort.addEventListener(this);
    		// Without this, serialEvent receives no DATA_AVAILABLE events.
    		serialPort.notifyOnDataAvailable(true);
    		// Assigned last, so port is set only after open, parameters, streams and listener all
    		// succeeded. Any failure is printed and releases a port opened on the way.
    		port = portId;
    	} catch (Exception e) {
    		System.err.println(e.toString());
    		close();
    	}
    }

    public void setPort(String port){
    	Enumeration portEnum = CommPortIdentifier.getPortIdentifiers();
    	CommPortIdentifier portId = null;
		System.out.println("PORTS");

    	while (portEnum.hasMoreElements()) {
    		CommPortIdentifier currPortId = (CommPortIdentifier) portEnum.nextElement();
    		if (currPortId.getName().equals(port)){
    			portId = currPortId;
    			break;
    		}
    		System.out.println(">"+currPortId.getName());
    	}
 
    	if (portId == null){
    		System.out.println("setPort Could not find COM port. "+port);
    		return;
    	}
    	
		System.out.println("setPort Conected to PORT: "+portId.getName());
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
			// The listener is removed before closing so no further callbacks arrive.
			serialPort.removeEventListener();
			serialPort.close();
			
			input = null;
			output = null;
		}
		port = null;
	}
    
	/**
	 * Handle an event on the serial port. Read the data and process it.
	 */
	public synchronized void serialEvent(SerialPortEvent oEvent) {
		if (oEvent.getEventType() == SerialPortEvent.DATA_AVAILABLE) {
			try
			{
				// Each event does a single read of at most MAX_BYTES_READ bytes. doProcessData
				// gets exactly those bytes, with no framing.
				byte[] buff = new byte[MAX_BYTES_READ];
				int len = -1;
				// A read returning 0 or -1 passes nothing on.
				if ((len = readData(buff)) > 0) {
					processData(buff, len);
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		// Ignore all the other eventTypes, but you should consider the other ones.
		else
		{
			if(DEBUG_MODE) System.out.println("Received event. Type: "+oEvent.getEventType()+", old value: "+oEvent.getOldValue()+", new value: "+oEvent.getNewValue());
		}
	}

	public synchronized int readData(byte[] buff) {
		try
		{
			int len = -1;
			// Only IOException becomes -1. If input is still null, the NullPointerException
			// reaches the caller.
			len = input.read(buff);
			return len;
		}
		catch (IOException e)
		{
			e.printStackTrace();
			return -1;
		}
	}

	public abstract void doProcessData(byte[] data);

	public synchronized void processData(byte[] buff, int len) {
		if (len > 0)
		{
			if(DEBUG_MODE) {
				System.out.print("DATA: ");
				for(int i = 0; i < len; i++){
					System.out.print(Integer.toHexString(Util.BinaryManipulation.byteToInt(buff[i]))+" ");
				}
				System.out.print("\n");
			}
			
			// The copy trims to len, so the subclass gets an exact-length array.
			byte[] runData = new byte[len];
			for(int i = 0; i < len; i++){
				runData[i] = buff[i];
			}
			doProcessData(runData);
		}
	}

	/**
	 * Returns 0 on success and -2 on any failure, including output still being null before a
	 * connection.
	 */
	public synchronized int writeData(byte[] data) {
		try {
			output.write(data);
			System.out.print("SENT (Hexadecimal): ");
			for(int i = 0 ; i < data.length; i++){
				System.out.print(Integer.toHexString(data[i])+" ");
			}
		} catch (Throwable e) {
			System.out.println("could not write to port");
			return -2;
		}
		return 0;
	}
}
