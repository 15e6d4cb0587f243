/*
 * Lets a user view and edit a block of device parameters as two-digit hex text fields, send them
 * to a device over a serial port, and request the current values back. Each field gets a listener
 * that cuts input to two characters, clears anything that is not hex, and then enables the write
 * button only if every field in listFields holds valid hex. setParamsICLNB packs the fields into a
 * command frame for SerialPortManager. processData receives replies, shows ACK or NAK dialogs, and
 * fills the fields from a read reply. The setters must inject the SerialPortManager before any
 * button action runs.
 */
package org.calmenex.hohner.view;

import com.google.common.primitives.UnsignedBytes;

import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

import org.calmenex.hohner.MainApp;
import org.calmenex.hohner.protocol.ProtocolFormat;
import org.controlsfx.dialog.Dialog;
import org.controlsfx.dialog.Dialogs;

public class HexEditorController {
	private Stage dialogStage;
	private MainApp mainApp;
	private SerialPortManager serialPortManager;
	/**
	 * One byte needs at most two hex characters, so the listener truncates longer input to this
	 * length.
	 */
	private static final int maxLengthFields = 2;
	
	@FXML private Button WriteButton;
	@FXML private TextField aa;
	@FXML private TextField ab;
	@FXML private TextField ac;
	@FXML private TextField ad;
	@FXML private TextField ae;
	@FXML private TextField af;
	@FXML private TextField ag;
	@FXML private TextField ah;
	@FXML private TextField ai; 
	@FXML private TextField aj; 
	@FXML private TextField ak; 
	@FXML private TextField al; 
	@FXML private TextField am; 
	@FXML private TextField an; 
	@FXML private TextField ao; 
	@FXML private TextField ap; 
	@FXML private TextField ba; 
	@FXML private TextField bb; 
	@FXML private TextField bc;
	
	private List<TextField> listFields = new ArrayList<TextField>();

    @FXML
    private void initialize() {
    	listFields.add(aa);
    	listFields.add(ab);
    	listFields.add(ac);
    	listFields.add(ad);
    	listFields.add(ae);
    	listFields.add(af);
    	listFields.add(ag);
    	listFields.add(ah);
    	listFields.add(ai);
    	listFields.add(aj);
    	listFields.add(ak);
    	listFields.add(al);
    	listFields.add(am);
    	listFields.add(an);
    	listFields.add(ao);
    	listFields.add(ap);
    	listFields.add(ba);
    	listFields.add(bb);
    	
    	addTextLimiter(aa);
    	addTextLimiter(ab);
    	addTextLimiter(ac);
    	addTextLimiter(ad);
    	addTextLimiter(ae);
    	addTextLimiter(af);
    	addTextLimiter(ag);
    	addTextLimiter(ah);
    	addTextLimiter(ai);
    	addTextLimiter(aj);
    	addTextLimiter(ak);
    	addTextLimiter(al);
    	addTextLimiter(am);
    	addTextLimiter(an);
    	addTextLimiter(ao);
    	addTextLimiter(ap);
    	addTextLimiter(ba);
    	addTextLimiter(bb);
    	addTextLimiter(bc);
    }
    
    /**
     * Attaches a text listener that keeps the field at two hex characters or fewer and
     * re-evaluates the write button after each accepted change.
     */
    private void addTextLimiter(final TextField tf) {
        tf.textProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(final ObservableValue<? extends String> ov, final String oldValue, final String newValue) {
                if (newValue.length() > maxLengthFields ) {
                    String s = newValue.substring(0, maxLengthFields);
                    // setText fires this listener again with the shortened text, and that nested
                    // call does the hex check and button update, so this call returns straight
                    // away instead of checking the stale longer value.
                    tf.setText(s);
                    return;
                }
                
                if( ! newValue.matches("[a-fA-F0-9]*")) {
                	// Clearing re-fires the listener with "" and that value passes, because the
                	// pattern's * also matches the empty string.
                	tf.setText("");
                }
                
                // Check whether button can be enabled
                if (checkFields()) {
                	WriteButton.setDisable(false);
                } else {
                	WriteButton.setDisable(true);
                }
            }
        });
    }
    
    /**
     * Returns false as soon as one field in listFields holds non-hex text; empty fields count as
     * valid.
     */
    private boolean checkFields() {
    	boolean isValid = true;
    
    	for (TextField tf:listFields) {
    		if( ! tf.getText().matches("[a-fA-F0-9]*")){
    			isValid = false;
    			break;
    		}
    	}
    	return isValid;
    }
    
    @FXML
    @SuppressWarnings("unused")
	private void reset() {
    }
    
    @FXML
    private void readParamsICLNB(){
    	// The read request is a one-byte frame holding only the command code; the device's reply
    	// comes back through processData.
    	byte[] data = new byte[1];
    	data[0]=ProtocolFormat.READPARAMSICLNB;
    	if(serialPortManager.writeData(data) < 0) {
      	    Dialogs.create()
    		.title("Error on communication")
    		.masthead("Could not write to port")
    		.message("Could not write to port.")
    		.actions(Dialog.ACTION_OK)
    		.showConfirm();
      	}    	
    }
    
    @FXML 
    private void setParamsICLNB(){
    	// Frame is the command byte followed by one byte per field, in the same order that
    	// processData uses to fill the fields from a read reply.
    	byte [] data = new byte[19];
    	data[0]=ProtocolFormat.SETPARAMSICLNB;
    	data[1]=formatdata(aa);
    	data[2]=formatdata(ab);
    	data[3]=formatdata(ac);
    	data[4]=formatdata(ad);
    	data[5]=formatdata(ae);
    	data[6]=formatdata(af);
    	data[7]=formatdata(ag);
    	data[8]=formatdata(ah);
    	data[9]=formatdata(ai);
    	data[10]=formatdata(aj);
    	data[11]=formatdata(ak);
    	data[12]=formatdata(al);
    	data[13]=formatdata(am);
    	data[14]=formatdata(an);
    	data[15]=formatdata(ao);
    	data[16]=formatdata(ap);
    	data[17]=formatdata(ba);
    	data[18]=formatdata(bb);
    	// A negative result from writeData is treated as a failed write and reported in a dialog.
    	if(serialPortManager.writeData(data) < 0) {
    		Dialogs.create()
    		.title("Error on communication")
    		.masthead("Could not write to port")
    		.message("Could not write to port.")
    		.actions(Dialog.ACTION_OK)
    		.showConfirm();
    	}
    }

    /**
     * Converts a field to a byte, with empty text meaning 0; for example "7f" parses to 127, and
     * "ff" parses to 255, which the cast stores as the byte 0xFF (-1 as a signed Java byte).
     */
    private byte formatdata(TextField textField) {
		if(textField.getText().isEmpty()) return 0x00;
		return (byte) Long.parseLong(textField.getText().toUpperCase(), 16);
	}

	/**
	 * Called with a received frame and moved onto the JavaFX application thread with runLater,
	 * because dialogs and text fields may only be changed on that thread.
	 */
	public void processData(final byte [] data) {
    	Platform.runLater(new Runnable() {				
			@Override
			public void run() {
				 // ACK is expected as a 2-byte frame and NAK as a 3-byte frame, each with the code
				 // at index 1.
				 if (data[1]==ProtocolFormat.ACK && data.length == 2){
					 Dialogs.create()
	            		.title("Command successful")
	            		.masthead("Command successful")
	            		.message("ACK")
	            		.actions(Dialog.ACTION_OK)
	            		.showConfirm();				
				 } else if (data[1]==ProtocolFormat.NAK && data.length == 3){
					 Dialogs.create()
	            		.title("Error on command")
	            		.masthead("Error on command")
	            		.message("NAK")
	            		.actions(Dialog.ACTION_OK)
	            		.showConfirm();	
				 }
				 else if(data[0] == ProtocolFormat.READPARAMSICLNB && data.length == 19){
					 // UnsignedBytes.toInt maps the signed byte to 0–255 before formatting, so
					 // 0xFF shows as "ff" and not a negative value; toHexString does not pad, so
					 // 0x0A shows as "a", and each setText also runs the field's limiter listener.
					 aa.setText(Integer.toHexString(UnsignedBytes.toInt(data[1])));
					 ab.setText(Integer.toHexString(UnsignedBytes.toInt(data[2])));
					 ac.setText(Integer.toHexString(UnsignedBytes.toInt(data[3])));
					 ad.setText(Integer.toHexString(UnsignedBytes.toInt(data[4])));
					 ae.setText(Integer.toHexString(UnsignedBytes.toInt(data[5])));
					 af.setText(Integer.toHexString(UnsignedBytes.toInt(data[6])));
					 ag.setText(Integer.toHexString(UnsignedBytes.toInt(data[7])));
					 ah.setText(Integer.toHexString(UnsignedBytes.toInt(data[8])));
					 ai.setText(Integer.toHexString(UnsignedBytes.toInt(data[9])));
					 aj.setText(Integer.toHexString(UnsignedBytes.toInt(data[10])));
					 ak.setText(Integer.toHexString(UnsignedBytes.toInt(data[11])));
					 al.setText(Integer.toHexString(UnsignedBytes.toInt(data[12])));
					 am.setText(Integer.toHexString(UnsignedBytes.toInt(data[13])));
					 an.setText(Integer.toHexString(UnsignedBytes.toInt(data[14])));
					 ao.setText(Integer.toHexString(UnsignedBytes.toInt(data[15])));
					 ap.setText(Integer.toHexString(UnsignedBytes.toInt(data[16])));
					 ba.setText(Integer.toHexString(UnsignedBytes.toInt(data[17])));
					 bb.setText(Integer.toHexString(UnsignedBytes.toInt(data[18])));
				 }				 
			}
		});
    }
    
    public void setDialogStage(Stage dialogStage) {
    	this.dialogStage = dialogStage;       	
    }
  
    public void setMainApp(MainApp mainapp) {
    	mainApp = mainapp;
    }
    
    /**
     * Must be called before any button action, since readParamsICLNB and setParamsICLNB write
     * through this reference.
     */
    public void setSerialPortManager(SerialPortManager serialPortManager) {
    	this.serialPortManager = serialPortManager;
    }
    
    public Stage getDialogState() {
    	return this.dialogStage;
    }
}
