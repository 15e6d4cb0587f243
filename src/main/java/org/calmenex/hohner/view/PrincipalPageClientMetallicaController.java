/*
 * Runs the main encoder configuration screen. It copies a shared Configuration
 * (currentConfiguration) into radio buttons, check boxes and text fields, and writes user edits
 * back into it. myInitialize attaches listeners, toggle groups, gauges and the export/import
 * combo, and sets isInitializated last, so listeners ignore changes made during setup. Entering a
 * PPR looks up a Model by four times that value and builds a new Configuration that keeps the
 * other user settings. Button handlers drive protocolManager to connect, read, write and toggle
 * real-time mode, and refreshRealTimeView paints rtValues onto the gauges and LEDs while real time
 * is on.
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
import javafx.event.EventHandler;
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
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.util.Duration;

import org.calmenex.hohner.MainApp;
import org.calmenex.hohner.model.Configuration;
import org.calmenex.hohner.model.Device;
import org.calmenex.hohner.model.Model;
import org.calmenex.hohner.protocol.ProtocolFormat;

/**
 * Relies on currentConfiguration, protocolManager, rtValues and mainApp, and on
 * initializeTreeDevices, initializeCurrentVar and showNonIntrusiveMessage, none of which are
 * declared here, so they come from Controller.
 */
public class PrincipalPageClientMetallicaController extends Controller {
	// COUNTER GAUGE
	private CounterGaugeController counterGaugeController;

	// POSITION GAUGE
	private PositionGaugeController positionGaugeController;

	/**
	 * Stays false while myInitialize fills the controls, so the pulse-position listener and
	 * principalHandler skip updates fired during setup; it becomes true only on the last line of
	 * myInitialize.
	 */
	private boolean isInitializated = false;

	// LEDs Colors
	private final String colorRed = "ff0000";
	private final String colorGreen = "#6bff00";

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

	/**
	 * Used as an action menu rather than a setting: each Label item is a command, and picking one
	 * runs it and then resets the list (see initializeExportMenu).
	 */
	@FXML
	private ComboBox<Label> exportChoiceButton;

	@FXML
	private Button SaveConfigButton;
	@FXML
	private Button LoadConfigButton;

	/**
	 * Status badge for PPR entry: made visible, then faded from opaque to transparent over two
	 * seconds.
	 */
	@FXML
	private Label ConfigurationLoadedMessage;

	@FXML
	private Button testButton;

	// UI FOR REAL TIME
	@FXML
	private Pane CounterAnchorPane;

	@FXML
	private Pane PositionAnchorPane;

	@FXML
	private Button RealTimeButton;

	@FXML
	private TextField AngleTextField;

	@FXML
	private TextField CounterChartTextField;
	@FXML
	private TextField CCPPRTextField;
	@FXML
	private TextField CCVoltageOutputTextField;
	@FXML
	private TextField CCZPPosTextField;
	@FXML
	private TextField CCZPWidthTextField;

	/**
	 * The CW/CCW pair is always set as opposites, and both are switched off when real time stops.
	 */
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

	// ---------------------
	// Initialization
	// ---------------------
	@Override
	public void myInitialize() {
		// Listeners are attached before the initialize calls and refreshes below, but
		// isInitializated stays false until the end, so any callbacks fired during setup do
		// nothing.
		VersionLabel.setText("Version: " + MainApp.APP_VERSION_NUMBER);
		protocolManager.isFirstTimeReadRealTime = true;
		isInitializated = false;

		// Only ENTER commits a PPR. Typing alone does not change the configuration, unlike the
		// pulse-position field, which updates on every text change.
		PPRTextField.setOnKeyPressed(new EventHandler<KeyEvent>() {
			@Override
			public void handle(KeyEvent event) {
				if (event.getCode() == KeyCode.ENTER) {
					System.out.println("Enter Pressed. Field value: " + PPRTextField.getText());
					handlePPRInputTextChange(PPRTextField.getText());
				}
			}
		});

		// Each change is parsed as a double, and any text that fails to parse stores 0.0. For
		// example, "12.5" stores 12.5, while "12,5" or an empty field during editing stores 0.0.
		PulsePositionTextField.textProperty().addListener((observable, oldValue, newValue) -> {
			if (!isInitializated) {
				return;
			}
			try {
				currentConfiguration.setzPulsePosition(Double.parseDouble(newValue));
			} catch (Exception ex) {
				currentConfiguration.setzPulsePosition(0.0);
			}
		});

		initializeTreeDevices();
		initializeCurrentVar();
		initializeConfigurationOptions();
		ConfigurationLoadedMessage.setVisible(false);

		Label ph = getNonIntrusiveMessagesPlaceholder();

		ph.setTextFill(Color.BLACK);
		ph.setStyle("-fx-background-color:linear-gradient(#93E2FF, #49CEFF)");
		// Fades the placeholder from invisible to fully visible over three seconds to show the
		// connect hint.
		FadeTransition fade = new FadeTransition(Duration.seconds(3), ph);

		ph.setText("Before programming the encoder you must select the Communication Port and click Connect");

		fade.setFromValue(0);
		fade.setToValue(1);
		SequentialTransition fadeTransition = new SequentialTransition(ph, fade);
		fadeTransition.play();

		// INITIALIZATION OF GAUGE CONTROLLERS
		counterGaugeController = new CounterGaugeController();
		// Inserting at index 0 puts the gauge first in the child list, so JavaFX draws it beneath
		// the pane's other children.
		CounterAnchorPane.getChildren().add(0, counterGaugeController.createGauge());

		positionGaugeController = new PositionGaugeController();
		PositionAnchorPane.getChildren().add(0, positionGaugeController.createGauge());

		initializeExportMenu();
		isInitializated = true;
	}

	// ---------------------
	// Handlers
	// ---------------------
	@FXML
	private void handleSaveConfigButton() {
		ConfigurationSaveDialog.build(currentConfiguration).showAndWait();
	}

	@FXML
	private void handleLoadConfigButton() {
		// Blocks until the search dialog closes. An empty result leaves the current configuration
		// and view unchanged.
		Optional<Configuration> res = ConfigurationSearchDialog.build().showAndWait();

		if (res.isPresent() && res.get() instanceof Configuration) {
			// Replaces the shared configuration, then pushes its values into every control.
			this.currentConfiguration = res.get();
			refreshConfigView();
			showNonIntrusiveMessage("Configuration successfully loaded");
		}
	}

	/**
	 * Builds five command labels with tooltips and one selection listener that dispatches on label
	 * text, so each label's text and its switch case must match exactly.
	 */
	private void initializeExportMenu() {
		List<Label> labels = new LinkedList<>();

		Label exportLabel = new Label("Export Config");
		Tooltip exportTip = new Tooltip();
		exportTip.setText("Export encoder configuration in external text document");
		Tooltip.install(exportLabel, exportTip);
		labels.add(exportLabel);

		Label exportAllLabel = new Label("Export All Configs");
		Tooltip exportAllTip = new Tooltip();
		exportAllTip.setText("Export all saved configurations in external text documents");
		Tooltip.install(exportAllLabel, exportAllTip);
		labels.add(exportAllLabel);

		Label importConfigsLabel = new Label("Import Configs");
		Tooltip importConfigsTip = new Tooltip();
		importConfigsTip.setText("Import encoder configuration previously exported");
		Tooltip.install(importConfigsLabel, importConfigsTip);
		importConfigsLabel.setOnMouseClicked((event) -> {
		});
		labels.add(importConfigsLabel);

		Label importModelsLabel = new Label("Import Models");
		Tooltip importModelsTip = new Tooltip();
		importModelsTip.setText("Import encoder models previously exported");
		Tooltip.install(importModelsLabel, importModelsTip);
		importModelsLabel.setOnMouseClicked((event) -> {
		});
		labels.add(importModelsLabel);
		
		Label removeModelsLabel = new Label("Remove Models");
		Tooltip removeModelsTip = new Tooltip();
		removeModelsTip.setText("Remove all the Models from the database");
		Tooltip.install(removeModelsLabel, removeModelsTip);
		removeModelsLabel.setOnMouseClicked((event) -> {
		});
		labels.add(removeModelsLabel);


		exportChoiceButton.setItems(FXCollections.observableArrayList(labels));

		exportChoiceButton.getSelectionModel().selectedIndexProperty()
				.addListener(new ChangeListener<Number>() {

					@Override
					public void changed(ObservableValue<? extends Number> observable,
							Number oldValue, Number newValue) {
						Label selectedLabel = exportChoiceButton.getSelectionModel().getSelectedItem();
						// the selection is cleared below, which fires this listener again
						if (selectedLabel == null) {
							return;
						}
						// A fresh exporter/importer is created for each selection and given the
						// combo's window.
						ConfigurationsExporterImporter ie = new ConfigurationsExporterImporter(
								exportChoiceButton.getScene().getWindow());

						switch (selectedLabel.getText()) {
						case "Export Config":
							// Wraps the single current configuration in a one-element list, so the
							// same export dialog handles both single and bulk export.
							ie.showExportDialog(
									Arrays.asList(PrincipalPageClientMetallicaController.this.currentConfiguration));
							break;
						case "Export All Configs":
							ie.showExportDialog(DataBaseController.getInstance().getAllConfigurations());
							break;
						case "Import Configs":
							ie.showImportDialog();
							break;
						case "Import Models":
							ModelsExporterImporter me = new ModelsExporterImporter(
									exportChoiceButton.getScene().getWindow());
							me.showImportDialog();
							break;
						case "Remove Models":
							deleteAllModels();
							break;
						default:
							break;
						}
						// Clearing and re-adding the same Label instances leaves the combo with no
						// selection, so the same command can be picked again; the labels list from
						// the enclosing method is reused and no new tooltips are created.
						exportChoiceButton.getSelectionModel().clearSelection();
						exportChoiceButton.getItems().clear();
						exportChoiceButton.getItems().addAll(labels);
					}
				});
	}

	/**
	 * Delete all the models from the database
	 */
	private void deleteAllModels() {
		// Nothing is deleted unless the user confirms with OK; any other button or closing the
		// dialog does nothing. The information alert appears only when the database call returns
		// true.
		Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
		alert.setTitle("Delete models");
		alert.setHeaderText("Delete all the models");
		alert.setContentText("Are you sure you want to delete all the models?");

		Optional<ButtonType> result = alert.showAndWait();
		if (result.isPresent() && (result.get() == ButtonType.OK)) {
			if (DataBaseController.getInstance().deleteAllModels()) {
				Alert infoAlert = new Alert(Alert.AlertType.INFORMATION);
				infoAlert.setContentText("");
				infoAlert.setHeaderText("All the models have been deleted.");
				infoAlert.setTitle("Models deleted");
				infoAlert.showAndWait();
			}
		}
	}

	/**
	 * Modal error alert with the same text in its header and content; blocks until dismissed.
	 */
	private void showCommunicationError() {
		Alert alert = new Alert(Alert.AlertType.ERROR);
		alert.setContentText("Could not write to port");
		alert.setHeaderText("Could not write to port");
		alert.setTitle("Error on communication");
		alert.showAndWait();
	}

	// ---------------------
	// Methods
	// ---------------------
	@Override
	protected Label getNonIntrusiveMessagesPlaceholder() {
		// Supplies this page's placeholder label for the base class hook; myInitialize also styles
		// it directly.
		return NonIntrusiveMessagesPlaceholder;
	}

	/**
	 * Puts each pair of radio buttons in its own ToggleGroup, so selecting one deselects the
	 * other.
	 */
	private void initializeConfigurationOptions() {
		createToggle(VoltageControlTTLRadioButton, VoltageControlHTLRadioButton);

		createToggle(DirectionCWRadioButton, DirectionCCWRadioButton);

		createToggle(FlexcountZPulseWidth180RadioButton, FlexcountZPulseWidth90RadioButton);
	}

	/**
	 * Example: "500" gives ppr 500 and looks up a model with resolution 2000; if one exists,
	 * writing is enabled and a new configuration with resolution 2000 replaces the current one.
	 * "abc" leaves ppr at -1, marks the input incorrect and disables writing.
	 */
	public void handlePPRInputTextChange(String text) {
		ConfigurationLoadedMessage.setVisible(true);
		// -1 is the parse-failure sentinel, so a typed "-1" takes the same error path.
		double ppr = -1;
		try {
			ppr = Double.parseDouble(text);
		} catch (Exception ex) {
		}
		// The stored resolution is four times the PPR (PPR 1024 gives 4096), which matches the
		// division by 4 in refreshConfigView. The lookup still runs after a parse failure, with
		// -4.
		Model m = DataBaseController.getInstance().getModelByFRes(ppr * 4);

		if (ppr == -1 || m == null) {
			ConfigurationLoadedMessage.setStyle("-fx-background-color:rgba(255, 78, 50, 0.89)");
			FadeTransition fade = new FadeTransition(Duration.seconds(2), ConfigurationLoadedMessage);
			ConfigurationLoadedMessage.setText("Incorrect PPR");
			fade.setFromValue(1);
			fade.setToValue(0);
			SequentialTransition fadeTransition = new SequentialTransition(ConfigurationLoadedMessage, fade);
			fadeTransition.play();
			WriteEncoderButton.setDisable(true);

		} else {
			ConfigurationLoadedMessage.setStyle("-fx-background-color:linear-gradient(#89FF9B, #70FF8A)");
			FadeTransition fade = new FadeTransition(Duration.seconds(2), ConfigurationLoadedMessage);
			ConfigurationLoadedMessage.setText("OK");
			fade.setFromValue(1);
			fade.setToValue(0);
			SequentialTransition fadeTransition = new SequentialTransition(ConfigurationLoadedMessage, fade);
			fadeTransition.play();
			WriteEncoderButton.setDisable(false);

			// Starts from the model's values, then restores the id and name so the configuration
			// keeps its identity.
			Configuration newConfig = new Configuration(m);
			newConfig.setId(currentConfiguration.getId());
			newConfig.setName(currentConfiguration.getName());
			if (currentConfiguration != null) {
				// Re-applies the requested resolution and carries over direction, inversions,
				// voltage and Z-pulse settings, so changing the PPR does not reset the user's
				// other choices.
				newConfig.setfResolution(ppr * 4);
				// copy the rest of the parameters of the current configuration:
				newConfig.setDirection(currentConfiguration.getDirection());
				newConfig.setOutputAInverted(currentConfiguration.getOutputAInverted());
				newConfig.setOutputBInverted(currentConfiguration.getOutputBInverted());
				newConfig.setOutputZInverted(currentConfiguration.getOutputZInverted());
				newConfig.setVoltage(currentConfiguration.getVoltage());
				newConfig.setzPulsePosition(currentConfiguration.getzPulsePosition());
				newConfig.setzPulseWidth(currentConfiguration.getzPulseWidth());
			}
			// Swaps in the new object rather than changing the old one; the view is not refreshed
			// here.
			this.currentConfiguration = newConfig;
		}
	}

	@FXML
	private void principalHandler(ActionEvent event) {
		// Ignores actions that arrive before initialisation has finished.
		if (!isInitializated) {
			return;
		}

		// get the id of the radiobutton pressed
		Node node = (Node) event.getSource();
		// Dispatches on the control's id, so the FXML ids must match these strings exactly; an id
		// that matches nothing is only logged.
		switch (node.getId()) {
		case "VoltageControlTTLRadioButton":
		case "VoltageControlHTLRadioButton":
			// Each radio pair maps to one boolean: true means TTL, CW or 180° width. Reading the
			// first button covers a click on either one.
			if (VoltageControlTTLRadioButton.isSelected()) {
				currentConfiguration.setVoltage(true);
			} else {
				currentConfiguration.setVoltage(false);
			}
			break;
		case "DirectionCWRadioButton":
		case "DirectionCCWRadioButton":
			if (DirectionCWRadioButton.isSelected()) {
				currentConfiguration.setDirection(true);
			} else {
				currentConfiguration.setDirection(false);
			}

			break;
		case "FlexcountZPulseWidth180RadioButton":
		case "FlexcountZPulseWidth90RadioButton":
			if (FlexcountZPulseWidth180RadioButton.isSelected()) {
				currentConfiguration.setzPulseWidth(true);
			} else {
				currentConfiguration.setzPulseWidth(false);
			}
			break;
		case "OAInvertedCheckBox":
			if (OAInvertedCheckBox.isSelected()) {
				currentConfiguration.setOutputAInverted(true);
			} else {
				currentConfiguration.setOutputAInverted(false);
			}
			break;
		case "OBInvertedCheckBox":
			if (OBInvertedCheckBox.isSelected()) {
				currentConfiguration.setOutputBInverted(true);
			} else {
				currentConfiguration.setOutputBInverted(false);
			}
			break;
		case "OZInvertedCheckBox":
			if (OZInvertedCheckBox.isSelected()) {
				currentConfiguration.setOutputZInverted(true);
			} else {
				currentConfiguration.setOutputZInverted(false);
			}
			break;
		default:
			System.out.println("Unknown Button ID: " + node.getId());
			break;
		}
	}

	// Read Id Device
	@FXML
	private void handleFirstReadEncoder() throws InterruptedException {
		// Connect sequence: mark the next real-time read as the first, activate, pause 100 ms,
		// then read the device id.
		protocolManager.isFirstTimeReadRealTime = true;
		protocolManager.setActivate();
		Thread.sleep(100);
		protocolManager.readIdDevice();
		showNonIntrusiveMessage("The encoder has been succesfully connected!");
	}

	// Read EEROM data
	@FXML
	private void handleReadEncoder() {
		protocolManager.readEEPROMFreezedParams();
	}

	// Write EEROM data
	@FXML
	private void handleWriteEncoder() throws InterruptedException {
		// setParamsPIC runs only if the ICLNB write returned true, and the success message needs
		// both. The freeze and read-back below run whatever the outcome, each after a 50 ms pause.
		boolean res = protocolManager.processProtocolWriteICLNB();
		res = res && protocolManager.setParamsPIC(true);
		if (res)
			showNonIntrusiveMessage("Your encoder has been successfully programmed!");

		Thread.sleep(50);
		protocolManager.setFreezeParams();
		Thread.sleep(50);
		protocolManager.readEEPROMFreezedParams();
	}

	@Override
	public void disconnectDevice() {
		// Resets the device tree and working variables, disconnects, then redraws the controls
		// from whatever configuration is now current.
		initializeTreeDevices();
		initializeCurrentVar();
		protocolManager.disconnectDevice();
		refreshConfigView();
	}

	// Real time status Changed
	@Override
	public void realTimeStatusChanged() {
		// ON shows a green button. OFF zeroes the gauges, LEDs and real-time fields so no stale
		// readings stay visible.
		if (protocolManager.isRealTime) {
			RealTimeButton.setText("ON");
			RealTimeButton.setStyle("-fx-base:#C3E462");
		} else // clear real time values
		{
			RealTimeButton.setText("OFF");
			RealTimeButton.setStyle("-fx-base:#DFE0DA");

			counterGaugeController.setValue(0);
			CCCCWLed.setOn(false);
			CCCWLed.setOn(false);
			CounterChartTextField.setText(Long.toString(0));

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

	// Real Time
	@FXML
	private void handleRealTime() throws InterruptedException {
		// Only toggles the protocol state; realTimeStatusChanged is what sets the button's text
		// and colour.
		if (protocolManager.isRealTime)
			protocolManager.disactivateRealTime();
		else
			protocolManager.activateRealTime();
	}

	@FXML
	private void goToLink(ActionEvent event) {
		Hyperlink link = (Hyperlink) event.getSource();
		// Opens the hyperlink's visible text as the address via HostServices, so the link text
		// must be a complete address.
		mainApp.getHostServices().showDocument(link.getText());
	}

	// ---------------------
	// Other methods
	// ---------------------
	@Override
	public void refreshConfigView() {
		// Shows the PPR as resolution divided by 4 with no decimals, e.g. 4096 shows "1024". This
		// uses the default locale.
		PPRTextField.setText(String.format("%.0f", currentConfiguration.getfResolution() / 4));
		// Voltage
		VoltageControlTTLRadioButton.setSelected(currentConfiguration.getVoltage());
		VoltageControlHTLRadioButton.setSelected(!currentConfiguration.getVoltage());
		// Direction
		DirectionCWRadioButton.setSelected(currentConfiguration.getDirection());
		DirectionCCWRadioButton.setSelected(!currentConfiguration.getDirection());

		// Counter Gauge
		CCCWLed.setOn(currentConfiguration.getDirection());
		CCCCWLed.setOn(!currentConfiguration.getDirection());

		// Inverted outputs
		OAInvertedCheckBox.setSelected(currentConfiguration.getOutputAInverted());
		OBInvertedCheckBox.setSelected(currentConfiguration.getOutputBInverted());
		OZInvertedCheckBox.setSelected(currentConfiguration.getOutputZInverted());

		// Locale.ROOT forces a '.' decimal separator, which Double.parseDouble in the
		// pulse-position listener accepts; a comma would store 0.0. Setting the text fires that
		// listener, which writes back the value rounded to four decimals.
		PulsePositionTextField.setText(String.format(Locale.ROOT, "%.4f", currentConfiguration.getzPulsePosition()));
		FlexcountZPulseWidth180RadioButton.setSelected(currentConfiguration.getzPulseWidth());
		FlexcountZPulseWidth90RadioButton.setSelected(!currentConfiguration.getzPulseWidth());

	}

	@Override
	public void refreshRealTimeView() {
		// Returns at once when real time is off, so a late update cannot refill fields that
		// realTimeStatusChanged cleared.
		if (protocolManager.isRealTime == false)
			return;

		// Counter Gauge
		CCCWLed.setOn(rtValues.clockWise);
		CCCCWLed.setOn(!rtValues.clockWise);
		counterGaugeController.setValue(rtValues.degrees);
		// The int cast drops any fractional part before display.
		CounterChartTextField.setText((int) rtValues.degrees + "");

		// Voltage Control
		if (!rtValues.HTL)
			CCVoltageOutputTextField.setText("TTL");
		else
			CCVoltageOutputTextField.setText("HTL");

		// Position Gauge
		DecimalFormat f = new DecimalFormat("0.00");
		// DecimalFormat "0.00" gives two decimals and at least one integer digit, e.g. 5.678
		// becomes "5.68", using the default locale's symbols.
		AngleTextField.setText(f.format(rtValues.angleZPos));
		positionGaugeController.setPosition(rtValues.angleZPos);
		CCZPPosTextField.setText(f.format(rtValues.angleZPos) + "");
		// PPR, the inversion LEDs and the pulse width come from the configuration, not from the
		// live reading.
		CCPPRTextField.setText(String.format("%.0f", currentConfiguration.getfResolution() / 4));

		// Inverted outputs
		CCAInvertedLed.setOn(currentConfiguration.getOutputAInverted());
		CCBInvertedLed.setOn(currentConfiguration.getOutputBInverted());
		CCZInvertedLed.setOn(currentConfiguration.getOutputZInverted());
		// Uses the same mapping as the radio pair: true is 180º, false is 90º.
		CCZPWidthTextField.setText((currentConfiguration.getzPulseWidth()) ? "180º" : "90º");
	}

	@FXML
	private void handletestButtonPress() throws InterruptedException {
		// Delegates opening the test window to mainApp.
		mainApp.showTestFrame();
	}

	@Override
	public void showInfo(boolean type, byte typeProtocol, byte typeError) {
		// Builds an ACK or NAK trace from the command type, adding the error name for NAK, then
		// pauses 50 ms; an interrupt during the pause is printed and otherwise ignored.
		String text = "";
		// Construir traza
		if (type)
			text = "ACK: " + ProtocolFormat.typeComand(typeProtocol);
		else {
			text = "NAK: " + ProtocolFormat.typeComand(typeProtocol) + ProtocolFormat.TypeErrorName(typeError);
			ProtocolFormat.typeComand(typeProtocol).equals((byte) -128);
		}

		try {
			Thread.sleep(50);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	// ---------------------
	// Private methods
	// ---------------------
	private ToggleGroup createToggle(RadioButton... rb) {
		// create toggle groups
		ToggleGroup toggle = new ToggleGroup();

		// Assign toggle grouos
		for (RadioButton radioButton : rb) {

			// Adding a button to a group removes it from any group it was in before; with no
			// arguments, the group is empty.
			radioButton.setToggleGroup(toggle);
		}

		// initializeConfigurationOptions discards the returned group; each button still refers to
		// it through its toggleGroup property.
		return toggle;
	}
}
