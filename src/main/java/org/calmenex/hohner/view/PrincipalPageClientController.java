/*
 * Backs the main encoder page: form controls edit the inherited currentConfiguration, buttons send
 * read, write and real-time commands through protocolManager, and the remaining methods copy
 * configuration and live device values back into the controls. Typing a PPR value looks up a Model
 * by four times that value and rebuilds currentConfiguration from it, keeping the id, name and
 * option flags. Radio buttons and check boxes all route through principalHandler, which dispatches
 * on the clicked node's id. myInitialize must run before anything else, since it creates the
 * gauges and sets isInitializated last so the text listeners ignore setup work.
 */
package org.calmenex.hohner.view;

import eu.hansolo.enzo.experimental.led.Led;

import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import javafx.animation.FadeTransition;
import javafx.animation.SequentialTransition;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.Pane;
import javafx.util.Duration;

import org.calmenex.hohner.MainApp;
import org.calmenex.hohner.model.Configuration;
import org.calmenex.hohner.model.Device;
import org.calmenex.hohner.model.Model;
import org.calmenex.hohner.protocol.ProtocolFormat;

public class PrincipalPageClientController extends Controller {

	/**
	 * Both gauges are created in myInitialize; before that they are null, so realTimeStatusChanged
	 * and refreshRealTimeView depend on initialization having run.
	 */
	private CounterGaugeController counterGaugeController;
	private PositionGaugeController positionGaugeController;

	/**
	 * Both text listeners return early while this is false. Text set before myInitialize ends therefore
	 * never rebuilds or edits currentConfiguration.
	 */
	private boolean isInitializated = false;

	private final String colorRed = "ff0000";
	private final String colorGreen = "#6bff00"; // css format RGB

	/**
	 * The names of these injected controls double as their fx:id values, and principalHandler's
	 * case labels compare against those ids as strings, so renaming a control means changing its
	 * case label too.
	 */
	@FXML
	private RadioButton VoltageControlTTLRadioButton;
	@FXML
	private RadioButton VoltageControlHTLRadioButton;
	@FXML
	private RadioButton DirectionCWRadioButton;
	@FXML
	private RadioButton DirectionCCWRadioButton;
	@FXML
	private RadioButton FlexcountZPulseWidth180RadioButton;
	@FXML
	private RadioButton FlexcountZPulseWidth90RadioButton;
	@FXML
	private TextField PulsePositionTextField;
	@FXML
	private CheckBox OAInvertedCheckBox;
	@FXML
	private CheckBox OBInvertedCheckBox;
	@FXML
	private CheckBox OZInvertedCheckBox;
	@FXML
	private TextField PPRTextField;
	@FXML
	private Label VersionLabel;
	@FXML
	private Label NonIntrusiveMessagesPlaceholder;
	@FXML
	private Button WriteEncoderButton;
	@FXML
	private ComboBox<Label> exportChoiceButton;
	@FXML
	private Button SaveConfigButton;
	@FXML
	private Button LoadConfigButton;
	@FXML
	private Label ConfigurationLoadedMessage;
	@FXML
	private Pane CounterAnchorPane;
	@FXML
	private Pane PositionAnchorPane;
	@FXML
	private Button RealTimeButton;

	// Real Time Layout components
	@FXML
	private TextField AngleTextField;
	@FXML
	private TextField CounterChartTextField;
	@FXML
	private TextField CounterChartTextFieldPPR;
	@FXML
	private TextField CCPPRTextField;
	@FXML
	private TextField CCVoltageOutputTextField;
	@FXML
	private TextField CCZPPosTextField;
	@FXML
	private TextField CCZPWidthTextField;
	@FXML
	private Led CCCWLed;
	@FXML
	private Led CCCCWLed;
	@FXML
	private Led CCAInvertedLed;
	@FXML
	private Led CCZInvertedLed;
	@FXML
	private Led CCBInvertedLed;

	@Override
	public void myInitialize() {

		VersionLabel.setText(new StringBuilder("Version: ").append(MainApp.APP_VERSION_NUMBER).toString());

		protocolManager.isFirstTimeReadRealTime = true;

		isInitializated = false;

		// Once initialized, every text change is forwarded, including text set by
		// refreshConfigView. Loading a configuration therefore also rebuilds currentConfiguration
		// through the model lookup. The listener fires only when the new text differs from the
		// old.
		PPRTextField.textProperty().addListener((observable, oldValue, newValue) -> {
			if (!isInitializated)
				return;
			handlePPRInputTextChange(newValue);

		});

		// For the Z position
		PulsePositionTextField.textProperty().addListener((observable, oldValue, newValue) -> {
			
			if (!isInitializated)
				return;

			// Any text Double.parseDouble rejects sets the position to 0.0. For example, "" or
			// "12,5" both give 0.0, while "12.5000" from refreshConfigView parses back unchanged.
			try {
				this.currentConfiguration.setzPulsePosition(Double.parseDouble(newValue));
			} catch (Exception ex) {
				this.currentConfiguration.setzPulsePosition(0.0);
			}			
		});

		initializeTreeDevices(); // from Controller
		initializeCurrentVar(); // from Controller

		// Group the radio buttons of each option
		initializeConfigurationOptions();

		// Hidden until a PPR value is checked
		ConfigurationLoadedMessage.setVisible(false);

		// Create the gauges for the position/speed
		counterGaugeController = new CounterGaugeController();
		// Inserting at index 0 puts the gauge first among the pane's children, so it is drawn
		// beneath anything already in the pane.
		CounterAnchorPane.getChildren().add(0, counterGaugeController.createGauge());

		positionGaugeController = new PositionGaugeController();
		PositionAnchorPane.getChildren().add(0, positionGaugeController.createGauge());

		initializeExportMenu();

		isInitializated = true;
	}

	@FXML
	private void handleSaveConfigButton() {

		// showAndWait blocks until the dialog closes. The dialog receives the current object
		// itself, not a snapshot.
		ConfigurationSaveDialog.build(this.currentConfiguration).showAndWait();
	}

	@FXML
	private void handleLoadConfigButton() {

		Optional<Configuration> res = ConfigurationSearchDialog.build().showAndWait();

		// A cancelled dialog gives an empty result and leaves currentConfiguration untouched. On
		// success, refreshConfigView pushes the loaded values into the controls.
		if (res.isPresent() && res.get() instanceof Configuration) {
			currentConfiguration = res.get();

			refreshConfigView();

			showNonIntrusiveMessage("Configuration successfully loaded");
		}
	}

	/**
	 * Uses the ComboBox as an action menu. Each Label carries a tooltip, and the selection
	 * listener picks the action by the label's text, so every label text must match a case string
	 * exactly.
	 */
	private void initializeExportMenu() {

		// Create items list: Export, Import
		List<Label> labels = new LinkedList<>();

		// Export Config
		Label exportConfigLabel = new Label("Export Config");
		Tooltip exportConfigTip = new Tooltip();
		exportConfigTip.setText("Export encoder configuration in external text document");
		Tooltip.install(exportConfigLabel, exportConfigTip);
		labels.add(exportConfigLabel);

		// Export All Configs
		Label exportAllConfigsLabel = new Label("Export All Configs");
		Tooltip exportAllConfigsTip = new Tooltip();
		exportAllConfigsTip.setText("Export all saved configurations in external text documents");
		Tooltip.install(exportAllConfigsLabel, exportAllConfigsTip);
		labels.add(exportAllConfigsLabel);

		// Import
		Label importConfigsLabel = new Label("Import Configs");
		Tooltip importConfigsTip = new Tooltip();
		importConfigsTip.setText("Import encoder configuration previously exported");
		Tooltip.install(importConfigsLabel, importConfigsTip);
		importConfigsLabel.setOnMouseClicked(e -> {
		});
		labels.add(importConfigsLabel);

		// Import Models
		Label importModelsLabel = new Label("Import Models");
		Tooltip importModelsTip = new Tooltip();
		importModelsTip.setText("Import encoder models previously exported");
		Tooltip.install(importModelsLabel, importModelsTip);
		importModelsLabel.setOnMouseClicked(e -> {
		});
		labels.add(importModelsLabel);

		// Remove All Models
		Label removeModelsLabel = new Label("Remove Models");
		Tooltip removeModelsTip = new Tooltip();
		removeModelsTip.setText("Remove all the Models from the database");
		Tooltip.install(removeModelsLabel, removeModelsTip);
		removeModelsLabel.setOnMouseClicked(e -> {
		});
		labels.add(removeModelsLabel);

		// The same labels list is captured by the listener and used to refill the items after
		// every action.
		this.exportChoiceButton.setItems(FXCollections.observableArrayList(labels));

		this.exportChoiceButton.getSelectionModel().selectedIndexProperty()
				.addListener(new ChangeListener<Number>() {
					@Override
					public void changed(ObservableValue<? extends Number> observable, Number oldValue,
							Number newValue) {

						// Clearing the selection below fires this listener again with no item
						Label selected = exportChoiceButton.getSelectionModel().getSelectedItem();
						if (selected == null)
							return;

						// Built anew on each pick, with the combo's window passed in so the
						// dialogs have an owner.
						ConfigurationsExporterImporter ie = new ConfigurationsExporterImporter(
								exportChoiceButton.getScene().getWindow());

						// Text that matches no case performs no action, but the selection is still
						// reset below.
						switch (selected.getText()) {
						case "Export Config":
							// Export selected
							ie.showExportDialog(Arrays.asList(currentConfiguration));
							break;

						case "Export All Configs":
							ie.showExportDialog(DataBaseController.getInstance().getAllConfigurations());
							break;

						case "Import Configs":
							// import a configuration file to database
							ie.showImportDialog();
							break;

						case "Import Models":
							// import models config to database
							ModelsExporterImporter mie = new ModelsExporterImporter(exportChoiceButton.getScene().getWindow());
							mie.showImportDialog();
							break;
							
						case "Remove Models":
							deleteAllModels();
							break;
						}

						// Clearing the selection moves the index back to -1. Picking the same
						// entry again then still changes the index and fires this listener.
						exportChoiceButton.getSelectionModel().clearSelection();
						exportChoiceButton.getItems().clear();
						exportChoiceButton.getItems().addAll(labels);
					}
				});
	}
	
	/**
	 * Deletes only after the user presses OK. The information alert appears only when
	 * deleteAllModels returns true, and a false result shows nothing.
	 */
	private void deleteAllModels() {
		
		// request confirmation to the user
		Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
		alert.setTitle("Delete models");
		alert.setHeaderText("Delete all the models");
		alert.setContentText("Are you sure you want to delete all the models?");
		
		Optional<ButtonType> result = alert.showAndWait();
		if (result.isPresent() && result.get() == ButtonType.OK) {
			if (DataBaseController.getInstance().deleteAllModels()) {
				// show info
				Alert infoAlert = new Alert(Alert.AlertType.INFORMATION);
				infoAlert.setContentText("");
				infoAlert.setHeaderText("All the models have been deleted.");
				infoAlert.setTitle("Models deleted");
				infoAlert.showAndWait();
			}
			
		}
	}

	private void showCommunicationError() {

		// Modal error alert. showAndWait blocks the caller until it is dismissed.
		Alert alert = new Alert(Alert.AlertType.ERROR);
		alert.setContentText("Could not write to port");
		alert.setHeaderText("Could not write to port");
		alert.setTitle("Error on communication");

		alert.showAndWait();
	}

	@Override
	protected Label getNonIntrusiveMessagesPlaceholder() {
		return NonIntrusiveMessagesPlaceholder;
	}

	/**
	 * Each pair shares its own ToggleGroup, so selecting one button deselects its partner. This is
	 * why principalHandler only needs to test the first button of each pair.
	 */
	private void initializeConfigurationOptions() {
		createToggle(VoltageControlTTLRadioButton, VoltageControlHTLRadioButton);
		createToggle(DirectionCWRadioButton, DirectionCCWRadioButton);
		createToggle(FlexcountZPulseWidth180RadioButton, FlexcountZPulseWidth90RadioButton);
	}

	/**
	 * Parses the PPR and looks up the Model whose resolution is four times it. For example, "1024"
	 * queries 4096. Unparsable text leaves the -1.0 marker and queries -4.0, and the ppr check
	 * below rejects that case whatever the lookup returns. Literal input "-1" is rejected the same
	 * way.
	 */
	public void handlePPRInputTextChange(String text) {

		// Made visible here, then faded from opacity 1 to 0 over two seconds. The label stays
		// visible but ends fully transparent.
		ConfigurationLoadedMessage.setVisible(true);

		double ppr = -1.0;
		try {
			ppr = Double.parseDouble(text);
		} catch (Exception e) {
		}

		// Search for the Standard Model
		Model m = DataBaseController.getInstance().getModelByFRes(ppr * 4);

		if (ppr != -1.0 && m != null) {
			// Search OK
			ConfigurationLoadedMessage.setStyle(
					 "-fx-background-color:" + "linear-gradient(#89FF9B, #70FF8A)");

			FadeTransition fade = new FadeTransition(Duration.seconds(2), ConfigurationLoadedMessage);
			ConfigurationLoadedMessage.setText("OK");
			fade.setFromValue(1.0);
			fade.setToValue(0.0);

			// A sequence with a single child, so it plays just the fade.
			SequentialTransition fadeTransition = new SequentialTransition(ConfigurationLoadedMessage, fade);
			fadeTransition.play();

			// Writing to the encoder is enabled only while the typed PPR matches a known model.
			WriteEncoderButton.setDisable(false);

			// Create the newConfiguration based on the new Model
			Configuration newConfig = new Configuration(m);

			// Copy the ID and name
			newConfig.setId(currentConfiguration.getId());
			newConfig.setName(currentConfiguration.getName());

			// Copy the values from the current configuration
			if (this.currentConfiguration != null) {
				// Stores four times the PPR, which refreshConfigView divides back. For example,
				// 1024 is stored as 4096 and shown again as "1024".
				newConfig.setfResolution(ppr * 4);
				newConfig.setDirection(this.currentConfiguration.getDirection());
				newConfig.setOutputAInverted(this.currentConfiguration.getOutputAInverted());
				newConfig.setOutputBInverted(this.currentConfiguration.getOutputBInverted());
				newConfig.setOutputZInverted(this.currentConfiguration.getOutputZInverted());
				newConfig.setVoltage(this.currentConfiguration.getVoltage());
				newConfig.setzPulsePosition(this.currentConfiguration.getzPulsePosition());
				newConfig.setzPulseWidth(this.currentConfiguration.getzPulseWidth());
			}

			// Replace the currentConfiguration
			currentConfiguration = newConfig;

		} else {

			// On failure currentConfiguration is left unchanged; only the message and the Write
			// button reflect the bad input.
			ConfigurationLoadedMessage.setStyle("-fx-background-color:" + "rgba(255, 78, 50, 0.89)");
			FadeTransition fade = new FadeTransition(Duration.seconds(2), ConfigurationLoadedMessage);
			ConfigurationLoadedMessage.setText("Incorrect PPR");
			fade.setFromValue(1.0);
			fade.setToValue(0.0);

			SequentialTransition fadeTransition = new SequentialTransition(ConfigurationLoadedMessage, fade);
			fadeTransition.play();

			WriteEncoderButton.setDisable(true);
		}
	}

	/**
	 * Shared onAction handler for the radio buttons and check boxes. It reads each control's state
	 * after the click. For a pair, only the first button is tested: TTL selected stores voltage
	 * true, and HTL selected stores false. Programmatic setSelected calls in refreshConfigView
	 * fire no ActionEvent, so they do not pass through here.
	 */
	@FXML
	private void principalHandler(ActionEvent event) {
		if (!isInitializated)
			return;
		Node node = (Node) event.getSource();
		switch (node.getId()) {

		// Voltage Output
		case "VoltageControlHTLRadioButton":
		case "VoltageControlTTLRadioButton":
			if (VoltageControlTTLRadioButton.isSelected()) {
				currentConfiguration.setVoltage(true);
			} else {
				currentConfiguration.setVoltage(false);
			}
			break;

		// Rotation Direction
		case "DirectionCWRadioButton":
		case "DirectionCCWRadioButton":
			if (DirectionCWRadioButton.isSelected()) {
				currentConfiguration.setDirection(true);
			} else {
				currentConfiguration.setDirection(false);
			}
			break;

		// Zpulse Width 180/90 Selector
		case "FlexcountZPulseWidth180RadioButton":
		case "FlexcountZPulseWidth90RadioButton":
			if (FlexcountZPulseWidth180RadioButton.isSelected()) {
				currentConfiguration.setzPulseWidth(true);
			} else {
				currentConfiguration.setzPulseWidth(false);
			}
			break;

		// Output A Inverted
		case "OAInvertedCheckBox":
			if (OAInvertedCheckBox.isSelected()) {
				currentConfiguration.setOutputAInverted(true);
			} else {
				currentConfiguration.setOutputAInverted(false);
			}
			break;

		// Output B Inverted
		case "OBInvertedCheckBox":
			if (OBInvertedCheckBox.isSelected()) {
				currentConfiguration.setOutputBInverted(true);
			} else {
				currentConfiguration.setOutputBInverted(false);
			}
			break;

		// Output Z Inverted
		case "OZInvertedCheckBox":
			if (OZInvertedCheckBox.isSelected()) {
				currentConfiguration.setOutputZInverted(true);
			} else {
				currentConfiguration.setOutputZInverted(false);
			}
			break;

		default:
			// Any id without a case is only printed; the configuration is left unchanged.
			System.out.println(new StringBuilder("Unknown Button ID: ").append(node.getId()).toString());
			break;
		}

	}

	@FXML
	private void handleFirstReadEncoder() throws InterruptedException {
		// The flag is set again before activating, as myInitialize also does. The 100 ms pause
		// separates activation from the id read, and it runs on the calling thread, freezing the
		// UI for that time.
		protocolManager.isFirstTimeReadRealTime = true;
		protocolManager.setActivate();
		Thread.sleep(100);
		protocolManager.readIdDevice();
	}

	@FXML
	private void handleReadEncoder() {
		
		protocolManager.readEEPROMFreezedParams();
	}

	@FXML
	private void handleWriteEncoder() throws InterruptedException {

		// The && means setParamsPIC runs only when the first write returned true. The success
		// message appears only when both succeed.
		boolean res = protocolManager.processProtocolWriteICLNB();
		res = res && protocolManager.setParamsPIC(true);
		
		if (res) {
			showNonIntrusiveMessage("Your encoder has been successfully programmed!");
		}
		
		// Freezing and reading back happen whatever res was, each after a 50 ms pause.
		Thread.sleep(50);
		protocolManager.setFreezeParams();
		
		Thread.sleep(50);
		protocolManager.readEEPROMFreezedParams();		
	}

	@Override
	public void disconnectDevice() {
		// The device tree and current variables are reset before the port is disconnected.
		// refreshConfigView2 then redraws the controls.
		initializeTreeDevices();
		initializeCurrentVar();
		protocolManager.disconnectDevice();

		// refreshConfigView2 differs from refreshConfigView only in leaving PPRTextField alone, so
		// the PPR listener does not fire and rebuild the configuration here.
		refreshConfigView2();
	}

	@Override
	public void realTimeStatusChanged() {

		// Set the buttons text
		if (protocolManager.isRealTime) {
			RealTimeButton.setText("ON");
			RealTimeButton.setStyle("-fx-base:#C3E462");
		} else {
			RealTimeButton.setText("OFF");
			RealTimeButton.setStyle("-fx-base:#DFE0DA");

			// reset fields
			CounterChartTextField.setText(Long.toString(0));
			counterGaugeController.setValue(0.0);

			CCCCWLed.setOn(false);
			CCCWLed.setOn(false);

			CCPPRTextField.setText("");

			CCAInvertedLed.setOn(false);
			CCZInvertedLed.setOn(false);
			CCBInvertedLed.setOn(false);

			CCVoltageOutputTextField.setText("");
			CCZPPosTextField.setText("");
			CCZPWidthTextField.setText("");

			AngleTextField.setText("");
			positionGaugeController.setPosition(0.0);
		}
	}

	@FXML
	private void handleRealTime() throws InterruptedException {
		// Acts as a toggle. Turning on sets the output format flag, writes the configuration,
		// waits 100 ms, then activates real time.
		if (protocolManager.isRealTime) {
			protocolManager.disactivateRealTime();
		} else {
			
			currentConfiguration.setOutputFormat(true);
			protocolManager.processProtocolWriteICLNB();
			Thread.sleep(100);
			protocolManager.activateRealTime();
		}
	}

	@FXML
	private void goToLink(ActionEvent event) {
		Hyperlink link = (Hyperlink) event.getSource();
		// The link's visible text is passed as the document to open, so the text must be a
		// complete address.
		mainApp.getHostServices().showDocument(link.getText());
	}

	@Override
	public void refreshConfigView() {
		// Shows resolution divided by four with no decimals, for example 4096 as "1024", using the
		// default locale. After initialization, setting this text triggers the PPR listener.
		PPRTextField.setText(String.format("%.0f", this.currentConfiguration.getfResolution() / 4));

		VoltageControlTTLRadioButton.setSelected(this.currentConfiguration.getVoltage());
		VoltageControlHTLRadioButton.setSelected(!this.currentConfiguration.getVoltage());
		DirectionCWRadioButton.setSelected(this.currentConfiguration.getDirection());
		DirectionCCWRadioButton.setSelected(!this.currentConfiguration.getDirection());

		CCCWLed.setOn(this.currentConfiguration.getDirection());
		CCCCWLed.setOn(!this.currentConfiguration.getDirection());

		OAInvertedCheckBox.setSelected(this.currentConfiguration.getOutputAInverted());
		OBInvertedCheckBox.setSelected(this.currentConfiguration.getOutputBInverted());
		OZInvertedCheckBox.setSelected(this.currentConfiguration.getOutputZInverted());

		// Locale.ROOT forces a '.' decimal separator with four places, for example 12.5 as
		// "12.5000", so the listener's Double.parseDouble can read the value back.
		PulsePositionTextField.setText(String.format(Locale.ROOT, "%.4f", this.currentConfiguration.getzPulsePosition()));

		FlexcountZPulseWidth180RadioButton.setSelected(this.currentConfiguration.getzPulseWidth());
		FlexcountZPulseWidth90RadioButton.setSelected(!this.currentConfiguration.getzPulseWidth());
	}

	public void refreshConfigView2() {
		VoltageControlTTLRadioButton.setSelected(this.currentConfiguration.getVoltage());
		VoltageControlHTLRadioButton.setSelected(!this.currentConfiguration.getVoltage());
		DirectionCWRadioButton.setSelected(this.currentConfiguration.getDirection());
		DirectionCCWRadioButton.setSelected(!this.currentConfiguration.getDirection());

		CCCWLed.setOn(this.currentConfiguration.getDirection());
		CCCCWLed.setOn(!this.currentConfiguration.getDirection());

		OAInvertedCheckBox.setSelected(this.currentConfiguration.getOutputAInverted());
		OBInvertedCheckBox.setSelected(this.currentConfiguration.getOutputBInverted());
		OZInvertedCheckBox.setSelected(this.currentConfiguration.getOutputZInverted());

		PulsePositionTextField.setText(String.format(Locale.ROOT, "%.4f", this.currentConfiguration.getzPulsePosition()));

		FlexcountZPulseWidth180RadioButton.setSelected(this.currentConfiguration.getzPulseWidth());
		FlexcountZPulseWidth90RadioButton.setSelected(!this.currentConfiguration.getzPulseWidth());
	}

	@Override
	public void refreshRealTimeView() {

		boolean volt = false;

		// Does nothing unless real time is active. Direction, degrees, PPR and Z angle come from
		// rtValues; voltage, resolution, inversion and pulse width are taken from
		// currentConfiguration.
		if (!protocolManager.isRealTime)
			return;

		// Direction
		if (rtValues.clockWise) {
			CCCWLed.setOn(true);
			CCCCWLed.setOn(false);
		} else {
			CCCWLed.setOn(false);
			CCCCWLed.setOn(true);
		}

		// update position and speed
		counterGaugeController.setValue(rtValues.degrees);
		// The int cast truncates toward zero, so 359.9 degrees displays as "359".
		CounterChartTextField.setText(new StringBuilder().append((int) rtValues.degrees).toString());
		CounterChartTextFieldPPR.setText(new StringBuilder().append(rtValues.ppr).toString());

		// Voltage Output
		volt = this.currentConfiguration.getVoltage();

		if (volt) {
			CCVoltageOutputTextField.setText("TTL");
		} else {
			CCVoltageOutputTextField.setText("HTL");
		}

		// Angle
		DecimalFormat f = new DecimalFormat("0.00");

		AngleTextField.setText(f.format(rtValues.angleZPos));
		positionGaugeController.setPosition(rtValues.angleZPos);
		CCZPPosTextField.setText(f.format(rtValues.angleZPos));

		// Pulse Per Revolution (normal and flex)
		CCPPRTextField.setText(String.format("%.0f", this.currentConfiguration.getfResolution() / 4));

		// Inverted A B Z
		CCAInvertedLed.setOn(this.currentConfiguration.getOutputAInverted());
		CCBInvertedLed.setOn(this.currentConfiguration.getOutputBInverted());
		CCZInvertedLed.setOn(this.currentConfiguration.getOutputZInverted());

		// Flex Z
		CCZPWidthTextField.setText(this.currentConfiguration.getzPulseWidth() ? "180\u00ba" : "90\u00ba");

	}

	@Override
	public void showInfo(boolean type, byte typeProtcol, byte typeError) {

		String text = "";

		// true builds an ACK line with the command name; false builds a NAK line that also appends
		// the error name.
		if (type) {
			text = new StringBuilder("ACK: ").append(ProtocolFormat.typeComand(typeProtcol)).toString();
		} else {
			text = new StringBuilder("NAK: ").append(ProtocolFormat.typeComand(typeProtcol))
					.append(ProtocolFormat.TypeErrorName(typeError)).toString();
			ProtocolFormat.typeComand(typeProtcol).equals((byte) -128);

		}

		// Pauses the calling thread for 50 ms. An interruption is printed and the method returns
		// normally.
		try {
			Thread.sleep(50);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Puts every given radio button into one new ToggleGroup, so at most one of them can be
	 * selected at a time.
	 */
	private ToggleGroup createToggle(RadioButton... rb) {
		ToggleGroup toggle = new ToggleGroup();
		for (RadioButton radioButton : rb) {
			radioButton.setToggleGroup(toggle);
		}
		return toggle;
	}

}
