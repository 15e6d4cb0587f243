/*
 * Reads and writes a device's identification data (serial number, manufacturing date, model
 * number, firmware version) over a serial port. readDevice sends a one-byte READID request.
 * processData later receives the reply on the JavaFX thread and process_READID_Command decodes it
 * into the form fields. do_SETID_Command checks the form, builds a SETID frame through
 * ProtocolFormat and writes it. do_GenerateNextSerialNumber bumps the serial number in both serial
 * fields. The setters must supply the SerialPortManager before these actions run.
 */
package org.calmenex.hohner.view;

import java.util.Arrays;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Button;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

import org.calmenex.hohner.MainApp;
import org.calmenex.hohner.protocol.ProtocolFormat;
import org.calmenex.hohner.protocol.Util.BinaryManipulation;
import org.calmenex.hohner.protocol.Util.DateManipulation;

public class InitializeController {
	private Stage dialogStage;
	private MainApp mainApp;
	private SerialPortManager serialPortManager;
	
	@FXML private TextField FWVersionTextField;
	@FXML private TextField ModelTextField;
	@FXML private TextField ManufactoringDateTextField;
	@FXML private TextField SerialNumberTextField;
	@FXML private TextField RepeatSerialNumberTextField;
		
	@FXML private Button ReadDeviceButton;
	@FXML private Button ResetFormButton;
	@FXML private Button GenerateSerialButton;
	@FXML private Button WriteDeviceButton;
	

    @FXML
    private void initialize() {

    }
    
    @FXML 
    public void resetForm() {
    	FWVersionTextField.setText("");
    	ManufactoringDateTextField.setText(DateManipulation.getCurrentDate());
    	ModelTextField.setText("");
    	SerialNumberTextField.setText("");
    	RepeatSerialNumberTextField.setText("");
    }
    
    @FXML
    public void readDevice() {
    	// Send the READ_ID command to the device
    	byte[] data = new byte[1];

    	// The request is just the command code; the 20-byte reply is decoded by
    	// process_READID_Command.
    	data[0]= ProtocolFormat.READID;   	
    	
    	if (serialPortManager.writeData(data) < 0) {
    		Alert alert = new Alert(AlertType.ERROR);
    		alert.setTitle("Error on communication");
    		alert.setHeaderText("Could not write to port");
    		alert.setContentText("Could not write to port");
    		alert.showAndWait();
		}
    }
    
    /**
     * Runs on the JavaFX thread through runLater so the decode can update text fields; exceptions
     * from decoding are printed and dropped, so a bad frame leaves the form partly or wholly
     * unchanged.
     */
    public void processData(final byte [] data) {
        Platform.runLater(new Runnable() {
			
			@Override
			public void run() {
		        try {
		    		// ACK and NAK replies are recognised but change nothing on the form.
		    		if (data[1]==ProtocolFormat.ACK && data.length == 2) {
		    			// Command OK.
		    			
		    			
		    		} else if (data[1]==ProtocolFormat.NAK && data.length == 3) {
		    			// Command NOK.
		    			
		    		} else if (data[0] == ProtocolFormat.READID && data.length == 20) {
						process_READID_Command(data);
		    		}
		        } catch (Exception e) {
		        	e.printStackTrace();
		        }
			}
		});
    }
    
    /**
     * Reply layout after the command byte: bytes 1–4 serial number, 5–6 year, 7 month, 8 day, 9–10
     * model number, 11 firmware version, 12 subversion, 13 and 14 firmware year parts, 15 firmware
     * month, 16 firmware day.
     */
    private void process_READID_Command(byte[] data) {
		int dataPointer = 1;
		long SerialNumber = BinaryManipulation.byteArrayToLong(Arrays.copyOfRange(data, dataPointer, dataPointer + 4));

	
		// Moves the pointer past the four serial-number bytes (1–4); later reads advance it by
		// hand.
		dataPointer = 5;    				
		String SerialNumberStr = Long.toString(SerialNumber);
		SerialNumberTextField.setText(SerialNumberStr);
		// Both serial fields get the same value so that a later SETID passes its match check
		// without retyping.
		RepeatSerialNumberTextField.setText(SerialNumberStr);
		
		int ModelYear = BinaryManipulation.byteArrayToInt(Arrays.copyOfRange(data,dataPointer,dataPointer+2));
		dataPointer++; dataPointer++;
		
		int ModelMonth = BinaryManipulation.byteToInt(data[dataPointer++]);
		int ModelDay = BinaryManipulation.byteToInt(data[dataPointer++]);
		// Built as day/month/year with no zero padding; for example day 5, month 3 and year 2015
		// give "5/3/2015".
		String ManufactoringDate = "" + Integer.toString(ModelDay)  + "/" + Integer.toString(ModelMonth) + "/" + Integer.toString(ModelYear);
		ManufactoringDateTextField.setText(ManufactoringDate);
		
		int ModelNumber = BinaryManipulation.byteArrayToInt(Arrays.copyOfRange(data,dataPointer,dataPointer+2));
		dataPointer++; dataPointer++;
		ModelTextField.setText(Integer.toString(ModelNumber));
		
		String FWVersionStr = "";
		int FWVersion = BinaryManipulation.byteToInt(data[dataPointer++]);
		int FWSubversion = BinaryManipulation.byteToInt(data[dataPointer++]);
		int FWYear_1 = BinaryManipulation.byteToInt(data[dataPointer++]);
		int FWYear_2 = BinaryManipulation.byteToInt(data[dataPointer++]);
		int FWMonth = BinaryManipulation.byteToInt(data[dataPointer++]);
		int FWDay = BinaryManipulation.byteToInt(data[dataPointer]);
		
		FWVersionStr = Integer.toString(FWVersion) + "." + Integer.toString(FWSubversion);
		// The year is the two year bytes joined as decimal text; for example version 1, subversion
		// 2, bytes 20 and 15, month 6 and day 9 give "1.2 (9/6/2015)".
		FWVersionStr = FWVersionStr + " (" +  Integer.toString(FWDay)  + "/" + Integer.toString(FWMonth) + "/" + Integer.toString(FWYear_1) + Integer.toString(FWYear_2) + ")";
		
		FWVersionTextField.setText(FWVersionStr);	
    }

    /**
     * Sends SETID only if the two serial fields are equal, the date passes the dd/MM/yyyy check
     * and splits into three parts, and the serial and model fields parse as numbers; otherwise it
     * shows an error alert.
     */
    @FXML
    private void do_SETID_Command() {
    	long serialNumber=0;
    	int modelYear=0;
    	int modelMonth=0;
    	int modelDay=0;
    	int modelNumber=0;
    	 

    	try {
	    	// Check if data are correct
	    	String manufactoringDate = ManufactoringDateTextField.getText();
	    	
	    	if (SerialNumberTextField.getText().equals(RepeatSerialNumberTextField.getText())) { // Serial numbers match
	    		
	    		if (DateManipulation.isStringADateInConcreteFormat(manufactoringDate, "dd/MM/yyyy")) {
	    			// Dates are OK
	    			serialNumber = Long.parseLong(SerialNumberTextField.getText());
	    			// The date parts are used in day, month, year order, matching the dd/MM/yyyy
	    			// format checked above.
	    			String[] md = manufactoringDate.split("/");
	    			
	    			if (md.length == 3) {
	    				modelYear = Integer.parseInt(md[2]);
	    				modelMonth = Integer.parseInt(md[1]);
	    				modelDay = Integer.parseInt(md[0]);
	    				
	        			modelNumber = Integer.parseInt(ModelTextField.getText());
	        			
	        			// Send the SETID command to the device
	        	    	byte[] command = ProtocolFormat.generate_SETIDENTIFICACIODEVICE_Command(serialNumber, modelYear, modelMonth, modelDay, modelNumber);
	        	    	if (serialPortManager.writeData(command) < 0) {
	        	    		Alert alert = new Alert(AlertType.ERROR);
	        	    		alert.setTitle("Error on communication");
	        	    		alert.setHeaderText("Could not write to port");
	        	    		alert.setContentText("Could not write to port");
	        	    		alert.showAndWait();
	        			}
	    			} else {
	    				Alert alert = new Alert(AlertType.ERROR);
	    				alert.setTitle("SET ID");
	    				alert.setHeaderText("Setting ID");
	    				alert.setContentText("Error on date format.");
	    				alert.showAndWait();
	    			}
	    		} else {
	    			Alert alert = new Alert(AlertType.ERROR);
	    			alert.setTitle("SET ID");
	    			alert.setHeaderText("Setting ID");
	    			alert.setContentText("Error on date format.");
	    			alert.showAndWait();
	    		}
	    		
	    	} else {
	    		Alert alert = new Alert(AlertType.ERROR);
	    		alert.setTitle("SET ID");
	    		alert.setHeaderText("Setting ID");
	    		alert.setContentText("Serial numbers do not match.");
	    		alert.showAndWait();
	    	}
    	} catch (Throwable t) {
    		Alert alert = new Alert(AlertType.ERROR);
			alert.setTitle("SET ID");
			alert.setHeaderText("Setting ID");
			alert.setContentText("Error on data.");
			alert.showAndWait();
    	}
    }
    
    @FXML
    private void do_GenerateNextSerialNumber() {
    	long serialNumber=0;
    	
    	try {
    		serialNumber = Long.parseLong(SerialNumberTextField.getText());
    		serialNumber ++;
    		
    		SerialNumberTextField.setText(Long.toString(serialNumber));
    		RepeatSerialNumberTextField.setText(Long.toString(serialNumber));
    	} catch (Throwable t) {
    		Alert alert = new Alert(AlertType.ERROR);
			alert.setTitle("SET ID");
			alert.setHeaderText("Setting ID");
			alert.setContentText("Error on data.");
			alert.showAndWait();
    	}
    }
	
	public void setDialogStage(Stage dialogStage) {
    	this.dialogStage = dialogStage;       	
    }
  
    public void setMainApp(MainApp mainapp) {
    	mainApp = mainapp;
    }
    
    /**
     * Must be set before readDevice or do_SETID_Command runs, since both write through this
     * reference.
     */
    public void setSerialPortManager(SerialPortManager serialPortManager) {
    	this.serialPortManager = serialPortManager;
    }
    
    public Stage getDialogState() {
    	return this.dialogStage;
    }
}
