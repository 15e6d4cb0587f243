/*
 * Answers protocol requests over a serial link: it opens a named port at 921600 baud, 8 data bits,
 * 1 stop bit and no parity, listens for data-available events, and prints every byte received or
 * sent in hex. When either of the COM test client's doTestSoftware flags is set, the first byte of
 * each received chunk selects the reply: READID gets softwareOPC40, READPARAMSICLNB gets
 * softwareOPC41, and READPARAMSPIC starts the client's software test loops. The streams are static
 * so that the static writeData can send once initialize has run.
 */
package org.calmenex.hohner.test;

import gnu.io.CommPortIdentifier;
import gnu.io.SerialPort;
import gnu.io.SerialPortEvent;
import gnu.io.SerialPortEventListener;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;

import org.calmenex.hohner.protocol.ProtocolFormat;

public class SerialPortManagerTest implements SerialPortEventListener {
	
	public SerialPort serialPort;

	/** Buffered input stream from the port */
	public static InputStream input;
    
    /** Milliseconds to block while waiting for port open */
    public static final int TIME_OUT = 2000;
    
    public static final int MAX_BYTES_READ = 10000;
    /** Default bits per second */
    public static final int DATA_RATE = 921600;
	
	/** Buffered output stream to the port */
	public static OutputStream output;


	/**
	 * Finds the port by exact name; if none matches, it prints a message and returns with
	 * serialPort null and the streams unset.
	 */
	public void initialize(String portName){	
		
		CommPortIdentifier portId = null;
		
	    //first, check that correct port identifier has been provided  
	    
	    Enumeration<?> portEnum = CommPortIdentifier.getPortIdentifiers();
	    while (portEnum.hasMoreElements()) {
            CommPortIdentifier currPortId = (CommPortIdentifier) portEnum.nextElement();
			if (currPortId.getName().equals(portName)) {
                    portId = currPortId;
                    break;
                }
         }
	    
	    if (portId == null) {
            System.out.println("Could not find COM port.");
            return;
        }
        
        System.out.println("Conected to PORT: " + portId.getName());
        
        try {
            // Waits up to TIME_OUT ms to open the port; any failure while opening or configuring
            // it is printed and swallowed.
            serialPort = (SerialPort) portId.open(this.getClass().getName(), TIME_OUT);
            serialPort.setSerialPortParams(DATA_RATE,
                                                SerialPort.DATABITS_8,
                                                SerialPort.STOPBITS_1,
                                                SerialPort.PARITY_NONE);

                // open streams
            input = serialPort.getInputStream();
            output = serialPort.getOutputStream();

            // add event listeners
            serialPort.addEventListener(this);
            serialPort.notifyOnDataAvailable(true);
        } catch (Exception e) {
            System.err.println(e.toString());
        }
	
	}
	
	public synchronized void close() {
        if (serialPort != null) {
        	serialPort.removeEventListener();
            serialPort.close();
        }
    }

	
	// THIS CODE IS FOR RECIEVE DATA FROM COM PORT!!!
	@Override
	public synchronized void serialEvent(SerialPortEvent oEvent) {
		
	    if (oEvent.getEventType() == SerialPortEvent.DATA_AVAILABLE) {
	        try {
	        	// Reads at most MAX_BYTES_READ bytes per event, so only the first byte of each
	        	// chunk is matched below.
	        	byte[] buff = new byte[MAX_BYTES_READ];
	        	int len = input.read(buff);
                byte[] data = new byte[len];
	        	if (len > 0) {
	        		for(int i = 0; i < len; i++) {
	        			data[i] = buff[i];
	        		}
	                System.out.print("RECEIVED (Hexadecimal): ");
	        		for (int i = 0; i < len ; i++) {
	            		System.out.print(Integer.toHexString(Util.BinariManipulation.byteToInt(data[i])) + " ");
	        		}
                    System.out.println(" "); 
                
                 if( (HohnerCOMTestClient.doTestSoftware1) || (HohnerCOMTestClient.doTestSoftware2) ) {  
	        		if (data[0] == ProtocolFormat.READID) writeData(HohnerCOMTestClient.softwareOPC40);
	        		if (data[0] == ProtocolFormat.READPARAMSICLNB) writeData(HohnerCOMTestClient.softwareOPC41);
	        		if (data[0] == ProtocolFormat.READPARAMSPIC) {
	        			if(HohnerCOMTestClient.doTestSoftware1) {
		        			// 25 runs 100 ms apart; the branch below runs 50 runs 1000 ms apart,
		        			// both inside this synchronized handler.
		        			int loops = 25;
		        			boolean sleep_between_loops = true;
		        			long milis_sleep = 100; 
        					HohnerCOMTestClient.DoSoftwareTest1(loops, sleep_between_loops, milis_sleep);
        				}
	        			if(HohnerCOMTestClient.doTestSoftware2) {
		        			int loops = 50;
		        			boolean sleep_between_loops = true;
		        			long milis_sleep = 1000; 
        					HohnerCOMTestClient.DoSoftwareTest2(loops, sleep_between_loops, milis_sleep);
        				}
        			}        			
	        	  }
                }
	        	
            } catch (Exception e) {
                System.err.println(e.toString());
            }
        }
	    
	    
	}
	
	/**
	 * Static synchronized, so it locks the class rather than the instance and does not wait on
	 * serialEvent or close; if the write fails, one message is printed and the hex dump is
	 * skipped.
	 */
	public static synchronized void writeData(byte[] data) {
        try {
        	output.write(data);
        	
    		System.out.print("SENT (Hexadecimal): ");
    		for (int i = 0; i < data.length; i++) {
        		System.out.print(Integer.toHexString(Util.BinariManipulation.byteToInt(data[i])) + " ");
    		}
    		System.out.println(" ");
        }
        catch (Exception e) {
            System.out.println("ERROR: Could not write to port");
        }
	    }
	

}
