/*
 * Provides the shared base for the application's view controllers and also serves as the protocol
 * callback adapter. It keeps the device and configuration currently being worked on and hands them
 * to the protocol layer through the getConfiguration and getDevice overrides. It also maintains a
 * tree of connected devices whose cells offer a "Disconnect" menu that calls the subclass's
 * disconnectDevice. Work coming from the protocol side is marshalled onto the JavaFX thread
 * through Platform.runLater. Subclasses supply the tree view via FXML, the message label, and the
 * view refresh callbacks.
 */
package org.calmenex.hohner.view;

import javafx.animation.Animation;
import javafx.animation.FadeTransition;
import javafx.animation.SequentialTransition;
import javafx.application.Platform;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.paint.Color;
import javafx.util.Callback;
import javafx.util.Duration;

import org.calmenex.hohner.MainApp;
import org.calmenex.hohner.model.Configuration;
import org.calmenex.hohner.model.Device;
import org.calmenex.hohner.protocol.ProtocolManager;
import org.calmenex.hohner.protocol.ProtocolManagerAdapter;

public abstract class Controller extends ProtocolManagerAdapter {

	protected MainApp mainApp;

	 /* Nested tree cell that offers a "Disconnect" context menu.*/
	private final class TextFieldTreeCellImpl extends TreeCell<String>{
		private TextField textField;
		/**
		 * A single menu instance per cell, reused on every updateItem call.
		 */
		private ContextMenu addMenu = new ContextMenu();
		
		public TextFieldTreeCellImpl() {
			//for features to be added to all tree-items
			MenuItem addMenuItem = new MenuItem("Disconnect");
			addMenu.getItems().add(addMenuItem);
			// The raw EventHandler is accepted because the handler only forwards to the enclosing
			// controller's disconnectDevice, with no check of which item was clicked.
			addMenuItem.setOnAction(new EventHandler() {
				@Override
				public void handle(Event t) {
					disconnectDevice();
				}
			});
		}

		@Override
		public void updateItem(String item, boolean empty) {
			super.updateItem(item, empty);
			setContextMenu(addMenu);
			// Cells are recycled by the TreeView, so an empty cell must clear both its text and
			// its graphic. Otherwise it would keep showing a previous device.
			if (empty) {
			  setText(null);
			  setGraphic(null);
			} else {
			  if (isEditing()) {
				// The guard keeps the editing branch from failing when no text field has been
				// created.
				if (textField != null) {
				  textField.setText(getString());
				}
				setText(null);
				setGraphic(textField);
			  } else {
				  setText(getString());
				  setGraphic(getTreeItem().getGraphic());
				  if (!getTreeItem().isLeaf()&&getTreeItem().getParent()!= null) {
					  setContextMenu(addMenu);
				  }
			  }
			}
		}

		/**
		 * Maps a null item to an empty string, so setText never receives the string "null".
		 */
		private String getString() {
			return getItem() == null ? "" : getItem().toString();
		}
	}

	public Device currentDevice = new Device();

	public Configuration currentConfiguration = new Configuration();

	public DataBaseController dataBaseController;

	protected SerialPortManager serialPortManager;
	
	public ProtocolManager protocolManager;

	@FXML
	private TreeView<String> DevicesTreeView;

	/**
	 * A hidden root: its children show as the top-level device entries once initializeTreeDevices
	 * attaches it.
	 */
	private TreeItem<String> rootNode = new TreeItem<String>("RootDevices");

	public abstract void disconnectDevice();
	
	public void setProtocolManager(ProtocolManager pmanager) {
		this.protocolManager=pmanager;
	}

	public void setDataBaseController(
			DataBaseController dataBaseController) {
		this.dataBaseController = dataBaseController;
	}

	/**
	 * Is called by the main application to give a reference back to itself.
	 * 
	 */
	public void setMainApp(MainApp mainApp) {
		this.mainApp = mainApp;
	}

	protected void initializeTreeDevices() {
		// Children are removed one at a time from index 0 until the list is empty.
		while (rootNode.getChildren().size() > 0)
			rootNode.getChildren().remove(0);

		DevicesTreeView.setRoot(rootNode);
		DevicesTreeView.setShowRoot(false);

	}

	/**
	 * Replaces the current device and configuration with fresh objects and links the configuration
	 * as the device's model, with its id set to Integer.MIN_VALUE.
	 */
	protected void initializeCurrentVar() {
		currentDevice = new Device();
		currentConfiguration = new Configuration();
		currentConfiguration.setId(Integer.MIN_VALUE);
		currentDevice.setModel(currentConfiguration);
	}

	@Override
		public void setParamsDevice() {
			// Tree changes are posted to the JavaFX application thread, where scene graph changes
			// must happen. Each call appends one more device node, with serial number and
			// manufacturing date children, rather than replacing earlier ones.
			Platform.runLater(new Runnable() {
	
				@Override
				public void run() {
					try {
	
						TreeItem<String> nodeDevice = new TreeItem<>("Device "+currentDevice.getModelNumber());
						nodeDevice.getChildren().addAll(
								new TreeItem<String>("Serial Num.: "+currentDevice.getSerialNum()),
								new TreeItem<String>("M. Date: "+currentDevice.getManufacturingDate().toString())
						);
						rootNode.getChildren().add(nodeDevice);
	
						// The cell factory is set again on every call, so every visible cell gets
						// the Disconnect menu.
						DevicesTreeView.setCellFactory(new Callback<TreeView<String>, TreeCell<String>>(){
							@Override
							public TreeCell<String> call(TreeView<String> cellView) {
								return new TextFieldTreeCellImpl();
							}
						});						
		
					} catch (Exception e) {				
						e.printStackTrace();
					}
	
				}
			});
	
		}

	@Override
	public abstract void showInfo(boolean ack, byte command, byte error);

	@Override
	public abstract void refreshConfigView();

	@Override
	public abstract void refreshRealTimeView();

	@Override
	public abstract void realTimeStatusChanged();

	public abstract void myInitialize();

	protected abstract Label getNonIntrusiveMessagesPlaceholder();

	/**
	 * Shows a success-style message in the subclass's label and fades it from opaque to
	 * transparent over 5 seconds. The label keeps its text at zero opacity, and the next call
	 * restarts the fade from full opacity.
	 */
	protected void showNonIntrusiveMessage(String message) {
		//Non-Intrusive feedback:
		String bgColor = null;
		String fontColor = null;
		bgColor = "-fx-background-color: linear-gradient(#89FF9B, #70FF8A)";
		fontColor = "black";

		Label ph = getNonIntrusiveMessagesPlaceholder();
		ph.setTextFill(Color.web(fontColor));
		ph.setStyle(bgColor);

		FadeTransition fade = new FadeTransition(Duration.seconds(5), ph);
		ph.setText(message);
		fade.setFromValue(1.0f);
		fade.setToValue(0.0f);
		SequentialTransition fadeTransition = new SequentialTransition(ph, new Animation[]{fade});
		fadeTransition.play();
		//~Non Intrusive feedback
	}

	@Override
	public Configuration getConfiguration() {
		return currentConfiguration;
	}

	@Override
	public Device getDevice() {
		return currentDevice;
	}

	@Override
	public Configuration getConfigurationFromDataBase(int configId) {
		// Reads through the DataBaseController singleton rather than the dataBaseController field
		// set by setDataBaseController.
		return DataBaseController.getInstance().getConfiguration(configId);
	}

	@Override
	public void runLater(Runnable runable) {
		// Lets protocol code queue work on the JavaFX thread without depending on Platform
		// directly.
		Platform.runLater(runable);
	}

	@Override
	public void showCommunicationErrorAlert() {
		//show communication error
		Alert alert = new Alert(Alert.AlertType.ERROR);
		alert.setTitle("Error on communication");
		alert.setHeaderText("Could not write to port");
		alert.setContentText("Could not write to port");
		// showAndWait blocks until the user closes the alert, so it must run on the JavaFX thread.
		alert.showAndWait();
	}
}
