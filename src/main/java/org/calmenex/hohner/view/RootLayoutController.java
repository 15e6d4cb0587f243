package org.calmenex.hohner.view;

import gnu.io.CommPortIdentifier;

import java.util.Enumeration;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuButton;
import javafx.scene.control.RadioMenuItem;
import javafx.scene.control.ToggleGroup;
import javafx.stage.Stage;

import org.calmenex.hohner.MainApp;

public class RootLayoutController {
	
	// Reference to the main application.
	private Stage dialogStage;
	private MainApp mainApp;

	private SerialPortManager serialPortManager;
	
	@FXML
	public MenuButton setPortsButton; 
	@FXML
	private RadioMenuItem LanguageENRadioMenuItem;

	@FXML
	private RadioMenuItem LanguageESRadioMenuItem;

	@FXML
	private RadioMenuItem LanguageCARadioMenuItem;

    @FXML
    public Menu CommunicationPortMenu;

	public RootLayoutController() {		
	}
	
	@FXML
    private void handleEnglishLanguage() {
		mainApp.changeLanguage("en-GB");
    }
	@FXML
    private void handleSpanishLanguage() {
		mainApp.changeLanguage("es-ES");
    }
	
	@FXML
    private void handleCatalanLanguage() {
		mainApp.changeLanguage("ca-ES");
    }

	/**
	 * The INIT method is called automatically after the fxml file has been
	 * loaded.
	 */
	@FXML
	private void initialize() {
	}

	/**
	 * Ticks the menu item of the language in use.
	 *
	 * @param language name/code of the language
	 */
	public void setLanguage(String language) {
		LanguageENRadioMenuItem.setSelected(language.equals("en-GB"));
		LanguageESRadioMenuItem.setSelected(language.equals("es-ES"));
		LanguageCARadioMenuItem.setSelected(language.equals("ca-ES"));
	}
	
    
    public void setPorts(){
    	
    	// Removes every item from index 1 onward, so the first menu entry stays fixed and only the
    	// port list is rebuilt. The menu must hold at least one item beforehand.
    	CommunicationPortMenu.getItems().remove(1,CommunicationPortMenu.getItems().size());

        Enumeration ports = CommPortIdentifier.getPortIdentifiers();   
        CommPortIdentifier currPortId ;
        // A new ToggleGroup on each rebuild makes the listed ports mutually exclusive, so at most
        // one is selected.
        final ToggleGroup portToggleGroup = new ToggleGroup();
        
        while (ports.hasMoreElements()) {
        	currPortId = (CommPortIdentifier) ports.nextElement();

        	// Only serial ports named COM* or /dev/tty* are listed
        	if(!currPortId.getName().contains("COM") && !currPortId.getName().contains("/dev/tty")){
        		// The test uses contains, so a name holding COM or /dev/tty anywhere is kept.
        		// Every other port gets no menu entry.
        		continue;
        	}
        	final RadioMenuItem radioMenuItem = new RadioMenuItem();

        	radioMenuItem.setId(currPortId.getName());
        	radioMenuItem.setText(currPortId.getName());
        	radioMenuItem.setToggleGroup(portToggleGroup);

        	radioMenuItem.setOnAction(new EventHandler<ActionEvent>() {
				public void handle(ActionEvent event)
				{
        			// The item text is the port name. serialPortManager must be set through
        			// setSerialPortManager before a port is picked.
        			serialPortManager.setPort(radioMenuItem.getText());
				}
			});
        	CommunicationPortMenu.getItems().add(radioMenuItem);
        }
    }

    @FXML
    private void refreshPorts()
    {
    	try{
    		// Any failure while closing is only printed, so the menu is still refilled.
    		serialPortManager.close();
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    		
    	// This refills setPortsButton, not CommunicationPortMenu.
    	fillSetPortsMenu();
    }
    
    
	/**
	 * Sets the stage of this dialog.
	 * 
	 * @param dialogStage
	 */
	public void setDialogStage(Stage dialogStage) {
		this.dialogStage = dialogStage;
	}

	/**
	 * Is called by the main application to give a reference back to itself.
	 * 
	 * @param mainApp
	 */
	public void setMainApp(MainApp mainApp) {
		this.mainApp = mainApp;
	}

	/**
	 * Sets the SerialPortManager used to setPort
	 *
	 */
	public void setSerialPortManager(SerialPortManager serialPortManager){
        this.serialPortManager = serialPortManager;
    }

    /**
     *
     * Creates dynamically a list of available ports on this machine in the GUI
     *
     *
     * */
    public void fillSetPortsMenu(){

    	Enumeration ports = CommPortIdentifier.getPortIdentifiers();
        setPortsButton.getItems().remove(1,setPortsButton.getItems().size());

        final ToggleGroup portToggleGroup = new ToggleGroup();
        while (ports.hasMoreElements()) {
        	final CommPortIdentifier currPortId = (CommPortIdentifier) ports.nextElement();
        	// Only serial ports named COM* or /dev/tty* are listed
        	if(!currPortId.getName().contains("COM") && !currPortId.getName().contains("/dev/tty")){
        		continue;
        	}
        	final RadioMenuItem radioMenuItem = new RadioMenuItem();
        	radioMenuItem.setId(currPortId.getName());
        	radioMenuItem.setText(currPortId.getName());
        	radioMenuItem.setToggleGroup(portToggleGroup);
        	
        	radioMenuItem.setOnAction(new EventHandler<ActionEvent>() {
				public void handle(ActionEvent event)
				{
        			serialPortManager.setPort(radioMenuItem.getText());
				}
			});
    		setPortsButton.getItems().add(radioMenuItem);
        }
    }
}
