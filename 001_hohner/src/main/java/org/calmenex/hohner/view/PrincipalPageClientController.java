/*
 * Runs a JavaFX page that edits an encoder configuration and exchanges fixed-length byte frames
 * with the device over a serial port. User edits reach currentConfiguration through the two
 * text-field listeners and principalHandler; the write and read buttons turn it into frames
 * through setParamsICLNB, setParamsPIC and the one-byte request methods, all sent with
 * serialPortManager.writeData. Replies come back through processData, which joins split frames
 * using extraData, dispatches on the header byte and posts decoding to the FX thread, where
 * currentConfiguration is rebuilt and refreshConfigView pushes it back into the controls. The
 * flags isInitializated, isPrinting and isReading make the listeners ignore changes the code
 * itself makes, and RealTimeButton's "ON"/"OFF" text is the state that real-time streaming and
 * processSignals check.
 */
package org.calmenex.hohner.view;

import com.google.common.primitives.Bytes;

import eu.hansolo.enzo.experimental.led.Led;

import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import javafx.animation.FadeTransition;
import javafx.animation.SequentialTransition;
import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.RadioButton;
import javafx.scene.control.RadioMenuItem;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.layout.Pane;
import javafx.util.Callback;
import javafx.util.Duration;

import org.calmenex.hohner.model.Configuration;
import org.calmenex.hohner.model.Device;
import org.calmenex.hohner.model.Model;
import org.calmenex.hohner.model.ProtocolFormat;
import org.calmenex.hohner.model.Util.BinaryManipulation;

public class PrincipalPageClientController extends Controller {

	// GLOBAL VARIABLES

	private Device currentDevice = new Device();
	/**
	 * Configuration being edited and sent; handlePPRInputTextChange and the load dialog replace
	 * the object, while the frame builders briefly change some of its flags and set them back
	 * before returning.
	 */
	private Configuration currentConfiguration = new Configuration();
	private int currentIResolutionDevice = Integer.MIN_VALUE;
	/**
	 * Fine resolution decoded from the last parameter frame (ressub + 1); stays Long.MIN_VALUE
	 * until one arrives.
	 */
	private long currentFResolution = Long.MIN_VALUE;
	/**
	 * Shift register length from bits 0-2 of byte 9 of the last parameter frame.
	 */
	private int currentShiftRegister = Integer.MIN_VALUE;

	/**
	 * Bytes left after the last complete frame, or a frame still missing bytes; processData puts
	 * them in front of the next input, and null means nothing is waiting.
	 */
	private byte[] extraData = null;
	/**
	 * Buffer being parsed by processData; each pass of its loop either consumes one frame from the
	 * front or keeps it for later.
	 */
	private byte[] currentData = null;

	/**
	 * Both gauge controllers are created in initialize, so nothing may call them before the FXML
	 * load has finished.
	 */
	private CounterGaugeController counterGaugeController;
	private PositionGaugeController positionGaugeController;

	/**
	 * False while initialize or handleFirstReadEncoder resets state, so the listeners and
	 * principalHandler do not treat those resets as user edits.
	 */
	private boolean isInitializated = false;
	private boolean isPrinting = false;

	/**
	 * Set only on the FX thread while a decoded parameter frame is being applied to the controls.
	 */
	private boolean isReading = false;

	/**
	 * Makes processSignals take the next sample as its starting point instead of measuring a
	 * movement from stale values.
	 */
	private boolean isFirstTimeReadRealTime = true;

	private final String colorRed = "ff0000";
	private final String colorGreen = "#6bff00";

	// FXML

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
	private Button WriteEncoderButton;

	/**
	 * Holds plain Labels as its entries; the selection listener tells them apart by their text.
	 */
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

	/**
	 * Shows one branch per identified device under the hidden rootNode.
	 */
	@FXML
	private TreeView<String> DevicesTreeView;

	/**
	 * Hidden root; setParamsDevice adds device nodes to it and initializeTreeDevices empties it.
	 */
	private TreeItem<String> rootNode = new TreeItem<String>(
			"RootDevices");

	/**
	 * Running sum of the rev values of every real-time sample since the page was loaded.
	 */
	private long turnCounter = 0;
	/**
	 * PPR value used by the latest processSignals call.
	 */
	private long PPRCounter = 0;
	/**
	 * Direction bit, revolution count and position of the previous real-time sample, which
	 * processSignals compares with the next one.
	 */
	private int lastDir;
	private long lastRev;
	private long pvps;

	// FXML METHODS

	@FXML
	private void initialize() {

		// Show version

		VersionLabel.setText("Version: " + "1.5");

		// Keep the listeners quiet while the controls and state are being built; the flag is set
		// back to true only as the last step.
		isInitializated = false;
		isFirstTimeReadRealTime = true;

		// Each typed PPR value is checked at once, so the Write button and the status label follow
		// every keystroke.
		PPRTextField.textProperty()
				.addListener(
						(observable, oldValue, newValue) -> {
							// Changes made by the code itself (setup, or refreshConfigView while a
							// frame is applied) must not be taken as user input.
							if (!isInitializated || isPrinting || isReading) {
								return;
							}
							handlePPRInputTextChange(newValue);
						});

		// The Z pulse position is stored as soon as it is typed; it is only sent later, inside the
		// frame built by setParamsICLNB.
		PulsePositionTextField.textProperty().addListener(
				(observable, oldValue, newValue) -> {
					if (!isInitializated || isPrinting || isReading) {
						return;
					}

					// Double.parseDouble wants a dot as the decimal separator, so "12,5" or an
					// empty field throws and the position falls back to 0.
					try {
						currentConfiguration.setzPulsePosition(Double
								.parseDouble(newValue));
					} catch (Exception ex) {
						currentConfiguration.setzPulsePosition(0);
					}
				});

		// The device tree and the current configuration are reset before the toggle groups and
		// gauges are built, so no control starts out tied to an earlier state.
		initializeTreeDevices();
		initializeCurrentVar();

		initializeConfigurationOptions();

		ConfigurationLoadedMessage.setVisible(false);

		// Gauge init
		counterGaugeController = new CounterGaugeController();
		// Adding at index 0 makes the gauge the first child of the pane, so it is drawn below
		// anything the FXML already placed there.
		CounterAnchorPane.getChildren().add(0,
				counterGaugeController.createGauge());

		positionGaugeController = new PositionGaugeController();
		PositionAnchorPane.getChildren().add(0,
				positionGaugeController.createGauge());

		initializeExportMenu();
		// Only now may the listeners and principalHandler react to user changes.
		isInitializated = true;

	}

	/**
	 * Button SaveConfig listener
	 */
	@FXML
	private void handleSaveConfigButton() {
		// Blocks until the save dialog closes; the dialog gets the configuration object currently
		// in use.
		ConfigurationSaveDialog.build(currentConfiguration).showAndWait();
	}

	/**
	 * Button LoadConfig listener
	 */
	@FXML
	private void handleLoadConfigButton() {
		// showAndWait blocks; an empty Optional means the user cancelled and the current
		// configuration stays as it was.
		final Optional<Configuration> res = ConfigurationSearchDialog.build()
				.showAndWait();
		if (res.isPresent()) {
			currentConfiguration = res.get();
			// Once loading is done, isInitializated is true and isReading false, so if
			// refreshConfigView changes the PPR text, the listener passes it on to
			// handlePPRInputTextChange.
			refreshConfigView();
		}
	}

	/**
	 * The combo box acts as a menu of three actions: each pick runs one export or import dialog,
	 * after which the box is reset so the same entry can be picked again.
	 */
	@SuppressWarnings("unchecked")
	private void initializeExportMenu() {
		final List<Label> labels = new LinkedList<>();
		final Label exportLabel = new Label("Export");
		final Tooltip exportTip = new Tooltip();
		exportTip.setText("Export encoder configuration in external text document");
		Tooltip.install(exportLabel, exportTip);
		labels.add(exportLabel);
		final Label exportAllLabel = new Label("Export All");
		final Tooltip exportAllTip = new Tooltip();
		exportAllTip.setText("Export all saved configurations in external text documents");
		Tooltip.install(exportAllLabel, exportAllTip);
		labels.add(exportAllLabel);
		final Label importLabel = new Label("Import");
		final Tooltip importTip = new Tooltip();
		importTip.setText("Import encoder configuration previously exported");
		Tooltip.install(importLabel, importTip);
		importLabel.setOnMouseClicked(e -> {
		});
		labels.add(importLabel);
		exportChoiceButton.setItems(FXCollections.observableArrayList(labels));
		exportChoiceButton.getSelectionModel().selectedIndexProperty()
				.addListener(new ChangeListener<Number>() {

					@Override
					public void changed(
							final ObservableValue<? extends Number> observable,
							final Number oldValue, final Number newValue) {

						// Clearing the selection below fires this listener again with no item
						final Label selectedLabel = exportChoiceButton
								.getSelectionModel().getSelectedItem();
						if (selectedLabel == null) {
							return;
						}

						// A new exporter is made for each pick, owned by the window that holds the
						// combo box, so its dialogs open over this page.
						final ConfigurationsExporterImporter exporterImporter = new ConfigurationsExporterImporter(
								exportChoiceButton.getScene().getWindow());
						switch (selectedLabel.getText()) {
						// "Export All" passes every configuration from the database, while
						// "Export" passes only the configuration being edited, as a one-item list.
						case "Export All": {
							exporterImporter.showExportDialog(DataBaseController
									.getInstance().getAllConfigurations());
							break;
						}
						case "Export":
							exporterImporter
									.showExportDialog(Arrays
											.asList(currentConfiguration));
							break;
						case "Import":
							exporterImporter.showImportDialog();
							break;
						default:
							break;
						}
						// Clearing the selection fires this listener again with no selected item
						// (handled by the null check above); putting the items back lets the next
						// pick, even of the same entry, count as a change.
						exportChoiceButton.getSelectionModel().clearSelection();
						exportChoiceButton.getItems().clear();
						exportChoiceButton.getItems().addAll(labels);
					}
				});
	}

	/**
	 * Modal alert used whenever writeData reports failure; it blocks the calling thread until the
	 * user closes it.
	 */
	private void showCommunicationError() {
		final Alert errorAlert = new Alert(Alert.AlertType.ERROR);
		errorAlert.setContentText("Could not write to port");
		errorAlert.setHeaderText("Could not write to port");
		errorAlert.setTitle("Error on communication");
		errorAlert.showAndWait();
	}

	// LOCAL METHODS

	private void initializeTreeDevices() {
		// Removes device nodes one by one from the front until none is left, so old devices vanish
		// before a new ID reply adds its node.
		while (rootNode.getChildren().size() > 0) {
			rootNode.getChildren().remove(0);
		}

		DevicesTreeView.setRoot(rootNode);
		// With the root hidden, every device node shows as a top-level entry.
		DevicesTreeView.setShowRoot(false);
	}

	/**
	 * Starts a fresh device and configuration and drops any half-received frame, so bytes from an
	 * earlier session cannot be joined to the next reply.
	 */
	private void initializeCurrentVar() {
		currentDevice = new Device();
		currentConfiguration = new Configuration();
		// If this ID, it's a default configuration on i-CLNB
		currentConfiguration.setId(Integer.MIN_VALUE);
		// The device points at the new configuration so later model updates go to the same object.
		currentDevice.setModel(currentConfiguration);
		extraData = null;
		currentData = null;
	}

	/**
	 * Each pair of radio buttons gets its own ToggleGroup, so only one choice per pair can be
	 * selected; principalHandler relies on this when it reads only the first button of a pair.
	 */
	private void initializeConfigurationOptions() {
		createToggle(VoltageControlTTLRadioButton,
				VoltageControlHTLRadioButton);
		createToggle(DirectionCWRadioButton, DirectionCCWRadioButton);
		createToggle(FlexcountZPulseWidth180RadioButton,
				FlexcountZPulseWidth90RadioButton);
	}

	/**
	 * Applies a new PPR value typed by the user
	 * 
	 * @param text
	 *            the PPR text
	 */
	public void handlePPRInputTextChange(final String text) {

		// Showing the change does not meant the change is Ok
		ConfigurationLoadedMessage.setVisible(true);

		// -1 marks text that could not be parsed; it is also sent to the lookup as -4, and the
		// check below rejects it.
		double ppr = -1;
		try {
			ppr = Double.parseDouble(text);
		} catch (final Exception ignore) {
		}
		// The database is searched by fine resolution, which is four times the PPR: typing 1024
		// looks for a model with fResolution 4096.
		final Model model = DataBaseController.getInstance().getModelByFRes(
				ppr * 4);

		// Check if the introduced PPR is correct
		if (ppr != -1 && model != null) {
			// Green label that fades from fully visible to transparent over two seconds; it stays
			// visible, only with opacity 0, until the next change.
			ConfigurationLoadedMessage.setStyle("-fx-background-color:#77EA77");
			final FadeTransition fade = new FadeTransition(
					Duration.seconds(2), ConfigurationLoadedMessage);
			ConfigurationLoadedMessage.setText("OK");
			fade.setFromValue(1.0);
			fade.setToValue(0.0);
			final SequentialTransition fadeTransition = new SequentialTransition(
					ConfigurationLoadedMessage, fade);
			fadeTransition.play();

			// A valid PPR turns the Write button on; any later invalid entry turns it off again.
			WriteEncoderButton.setDisable(false);
			// The new configuration starts from the database model but keeps the current id, so a
			// later setFreezeParams still sends the same id.
			final Configuration newConfig = new Configuration(model);
			newConfig.setId(currentConfiguration.getId());
			if (currentConfiguration != null) {
				// fResolution is set from the typed PPR, and the user's direction, inversion,
				// voltage and Z pulse choices are copied, so changing the PPR keeps those
				// settings.
				newConfig.setfResolution(ppr * 4);
				newConfig.setDirection(currentConfiguration.getDirection());
				newConfig.setOutputAInverted(currentConfiguration
						.getOutputAInverted());
				newConfig.setOutputBInverted(currentConfiguration
						.getOutputBInverted());
				newConfig.setOutputZInverted(currentConfiguration
						.getOutputZInverted());
				newConfig.setVoltage(currentConfiguration.getVoltage());
				newConfig.setzPulsePosition(currentConfiguration
						.getzPulsePosition());
				newConfig
						.setzPulseWidth(currentConfiguration.getzPulseWidth());
			}
			// From now on the frame builders use the object built from the model, not the old one.
			currentConfiguration = newConfig;
		} else {
			// Red label for text that will not parse or matches no model; the configuration is
			// left unchanged.
			ConfigurationLoadedMessage
					.setStyle("-fx-background-color:rgba(255, 78, 50, 0.89)");
			final FadeTransition fade = new FadeTransition(
					Duration.seconds(2), ConfigurationLoadedMessage);
			ConfigurationLoadedMessage.setText("Incorrect PPR");
			fade.setFromValue(1.0);
			fade.setToValue(0.0);
			final SequentialTransition fadeTransition = new SequentialTransition(
					ConfigurationLoadedMessage, fade);
			fadeTransition.play();
			WriteEncoderButton.setDisable(true);
		}
	}

	/**
	 * General event
	 * 
	 * @param event
	 */
	@FXML
	private void principalHandler(final ActionEvent event) {
		// Same check as the text listeners: control changes caused by setup or by applying a
		// device frame are ignored.
		if (!isInitializated || isPrinting || isReading) {
			return;
		}

		// The fx:id of the control that fired picks which field of the configuration to update.
		final Node node = (Node) event.getSource();

		switch (node.getId()) {

		// Both buttons of a pair share one case and only the first one is read: TTL selected means
		// voltage true, HTL selected means false.
		case "VoltageControlTTLRadioButton":
		case "VoltageControlHTLRadioButton":
			if (VoltageControlTTLRadioButton.isSelected()) {
				currentConfiguration.setVoltage(true);
			} else {
				currentConfiguration.setVoltage(false);
			}
			break;

		// CW selected stores direction true; CCW stores false.
		case "DirectionCWRadioButton":
		case "DirectionCCWRadioButton":
			if (DirectionCWRadioButton.isSelected()) {
				currentConfiguration.setDirection(true);
			} else {
				currentConfiguration.setDirection(false);
			}
			break;

		// 180° selected stores zPulseWidth true; 90° stores false.
		case "FlexcountZPulseWidth180RadioButton":
		case "FlexcountZPulseWidth90RadioButton":
			if (FlexcountZPulseWidth180RadioButton.isSelected()) {
				currentConfiguration.setzPulseWidth(true);
			} else {
				currentConfiguration.setzPulseWidth(false);
			}
			break;

		// Each check box maps straight to one inversion flag, which setParamsICLNB later packs
		// into byte 12.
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

		// An id not handled above is only printed, and the configuration stays as it was.
		default:
			System.out.println("Unknown Button ID: " + node.getId());
			break;
		}
	}

	/**
	 * FXML methods
	 */
	@FXML
	private void handleFirstReadEncoder() throws InterruptedException {
		// Resets the tree and state with the listeners off, then sends the activate frame, waits
		// 100 ms on the FX thread, and asks for the device ID; the ID reply in processData goes on
		// to request the stored parameters.
		isInitializated = false;
		isFirstTimeReadRealTime = true;
		initializeTreeDevices();
		initializeCurrentVar();
		isInitializated = true;
		setActivate();
		Thread.sleep(100);
		readIdDevice();
	}

	/**
	 * FXML methods
	 */
	@FXML
	private void handleReadEncoder() {
		// The reply (header 0x49) is decoded in processData, which then asks for the parameters of
		// setParamsPIC's frame as well.
		readEEPROMFreezedParams();
	}

	/**
	 * FXML methods
	 */
	@FXML
	private void handleWriteEncoder() throws InterruptedException {

		try {
			// The second frame is sent only if the two frames of processProtocolWriteICLNB were
			// written; the success alert needs all of them.
			boolean res = processProtocolWriteICLNB();
			res = res && setParamsPIC(true);

			if (res) {
				// show, not showAndWait, so the freeze and read-back below go ahead while the
				// alert is open.
				final Alert infoAlert = new Alert(Alert.AlertType.INFORMATION);
				infoAlert.setContentText("");
				infoAlert.setHeaderText("Your encoder has been successfully programmed!");
				infoAlert.setTitle("");
				infoAlert.show();
			}
			// Freeze and read-back run even when a write failed, and the controls then show what
			// the device really reports.
			Thread.sleep(50);
			setFreezeParams();
			Thread.sleep(50);
			// The reply repaints the controls from the device's stored values.
			readEEPROMFreezedParams();

		} catch (final Exception e2) {
			e2.printStackTrace();
		}

	}

	/**
	 * Writes the i-CLNB parameters in two steps: first with the outputs
	 * stopped, then with them active again.
	 */
	private boolean processProtocolWriteICLNB() throws InterruptedException {
		// Reads the interpolation resolution and direction and puts the same values back, so both
		// frames carry them unchanged.
		final double newIResolutionDevice = currentConfiguration
				.getiResolution();
		final boolean newDirection = currentConfiguration.getDirection();

		// Step 1 => Deactivate the outputs and I before modify parameters
		currentConfiguration.setiResolution(newIResolutionDevice);
		currentConfiguration.setiState(false);
		currentConfiguration.setfStop(true);
		currentConfiguration.setDirection(newDirection);
		// Sends the frame with iState false and fStop true.
		boolean res = setParamsICLNB(true, false);

		// Wait
		Thread.sleep(50);

		// Step 2 => Activate the outputs and I
		currentConfiguration.setiState(true);
		currentConfiguration.setfStop(false);
		// The second frame, with iState true and fStop false, goes out only if the first was
		// written; if the first write fails the configuration still holds the second pair of
		// flags.
		res = res && setParamsICLNB(true, false);
		Thread.sleep(50);
		return res;
	}

	@Override
	public void disconnectDevice() {
		// Clears the port selection in the main menu, stops any real-time stream, resets tree and
		// state, and closes the port last, because stopping the stream still writes to it.
		for (final MenuItem item : mainApp.rootLayoutController.CommunicationPortMenu
				.getItems())
			if (item instanceof RadioMenuItem) {
				((RadioMenuItem) item).setSelected(false);
			}
		disactivateRealTime();
		initializeTreeDevices();
		initializeCurrentVar();
		serialPortManager.close();
	}

	private void disactivateRealTime() {
		// The text is set to OFF before the stop request is sent, because
		// readSensorDataTransmission calls this method again; that call then finds OFF and returns
		// without recursing.
		if (RealTimeButton.getText().equals("ON")) {
			RealTimeButton.setText("OFF");
			RealTimeButton.setStyle("-fx-base:#DFE0DA");
			readSensorDataTransmission();
			try {
				// Gives the device 50 ms to stop streaming before the caller writes its own frame.
				Thread.sleep(50);
			} catch (final InterruptedException ignore) {
			}
		}
	}

	/**
	 * Handle Real-time button
	 * 
	 * @throws InterruptedException
	 */
	@FXML
	private void handleRealTime() throws InterruptedException {
		// The button's text is the real-time state that disactivateRealTime and processSignals
		// check.
		if (RealTimeButton.getText().equals("OFF")) {
			RealTimeButton.setText("ON");
			RealTimeButton.setStyle(("-fx-base:#" + "C3E462"));
			// The streaming request does not call disactivateRealTime, so the ON state just set
			// stays as it is; 25 is sent in one byte as the request's second byte.
			readSensorDataTransmissionContinuousABZ(25);
		} else {
			RealTimeButton.setText("OFF");
			RealTimeButton.setStyle(("-fx-base:#" + "DFE0DA"));
			// The stop request and the display reset are posted as one task; the text is already
			// OFF, so the disactivateRealTime inside readSensorDataTransmission does nothing.
			Platform.runLater(new Runnable() {
				@Override
				public void run() {
					try {
						readSensorDataTransmission();
						CounterChartTextField.setText(Long.toString(0));
						counterGaugeController.setValue(0);
					} catch (final Exception e) {
						e.printStackTrace();
					}
				}
			});
		}
	}

	@FXML
	private void goToLink(final ActionEvent event) {
		// The link's visible text is passed to the host services as the address to open.
		final Hyperlink link = (Hyperlink) event.getSource();
		mainApp.getHostServices().showDocument(link.getText());
	}

	// COMUNICATIONS

	/**
	 * Builds the i-CLNB parameters frame and optionally sends it
	 * 
	 * @param sendToDevice
	 *            whether the frame is written to the port
	 * @param specialProtocolDirection
	 *            whether the direction bit is taken directly from the
	 *            configuration
	 */
	public boolean setParamsICLNB(final boolean sendToDevice,
			final boolean specialProtocolDirection) {
		// 19-byte frame: header 0x21 and 18 bytes that each go through addParityBit, with the
		// fields packed into the low seven bits. processData decodes the same layout for headers
		// 0x41, 0x48 and 0x49.
		final byte data[] = new byte[19];

		data[0] = (byte) 0x21; // send header

		// data[1]
		byte gs = (byte) currentConfiguration.getGainSine();
		// The sine gain goes in unmasked; processData reads it back from bits 0-5.
		data[1] = BinaryManipulation.addParityBit(gs);

		// data[2]
		byte gc = (byte) currentConfiguration.getGainCosine();
		byte lcmod = 0; // always use ON/OFF control
		// lcmod is zero, so the OR sends only the cosine gain.
		data[2] = BinaryManipulation.addParityBit((byte) (gc | lcmod));

		// data[3]
		data[3] = BinaryManipulation.addParityBit((byte) currentConfiguration
				.getOffsetPSine());

		// data[4]
		data[4] = BinaryManipulation.addParityBit((byte) currentConfiguration
				.getOffsetNSine());

		// data[5]
		data[5] = BinaryManipulation.addParityBit((byte) currentConfiguration
				.getOffsetPCosine());

		// data[6]
		data[6] = BinaryManipulation.addParityBit((byte) currentConfiguration
				.getOffsetNCosine());

		// data[7]
		byte lcset = (byte) currentConfiguration.getControlValue();
		// The control value has to fit in bits 0-5 (processData masks with 0x3f); bit 6 (0x40) is
		// set for ON/OFF control and clear for intensity control.
		byte lctyp = 0;
		if (currentConfiguration.getControlType()) // I, Intensity control
			lctyp = 0;
		else
			lctyp = (byte) 0x40; // 0/1, ON/OFF control
		data[7] = BinaryManipulation.addParityBit((byte) (lcset | lctyp));

		// data[8]
		byte gr = (byte) currentConfiguration.getGainRange();
		// Gain range takes bits 0-1 and the oscillator is shifted into bits 2-3; processData reads
		// them back with the same positions.
		byte oszc = (byte) (((byte) currentConfiguration.getOscilator()) << 2);
		byte epg = 0;
		byte dir = 0;
		// Both branches set bit 5 (0x20) only when direction is false; the second also sets the
		// flag to true and puts it back, so direction is the same afterwards.
		if (specialProtocolDirection) {
			if (!currentConfiguration.getDirection()) // false reverse direction
				dir = 0x20;
			else
				// true reverse NOT direction
				dir = 0x00;
		} else {
			final boolean prevDirect = currentConfiguration.getDirection();
			// Always send true direction
			currentConfiguration.setDirection(true);
			if (prevDirect == false) { // false reverse direction
				dir = 0x20;
				currentConfiguration.setDirection(false);
			} else {
				// true reverse NOT direction
				dir = 0x00;
			}
		}
		// Bit 6 (0x40) is set when getOutputFormat() is false.
		byte ngray = 0;
		if (!currentConfiguration.getOutputFormat()) // binary output format
			ngray = 0x40;
		else
			// GRAY output format
			ngray = 0x00;

		data[8] = BinaryManipulation.addParityBit((byte) (gr | oszc | dir | ngray));

		// data[9]
		byte src = (byte) currentConfiguration.getShiftRegisterLength();
		byte rnf = 0;
		if (!currentConfiguration.getOutputSR()) // NOT Output SR
			rnf = 0x08;
		else
			rnf = 0x00;

		byte inc = (byte) (((byte) currentConfiguration
				.getIncrementalOutput()) << 4);
		data[9] = BinaryManipulation.addParityBit((byte) (src | rnf | inc));

		// data[10] tmux i ta son reservats i s'ha de sempre posar un 0
		byte tmux = 0;
		byte ta = 0;
		byte nenf = 0;
		// Bit 6 of byte 10 is set when the filter is off; the other two fields are zero.
		if (!currentConfiguration.getiFilter())
			nenf = 0x40;
		data[10] = BinaryManipulation.addParityBit((byte) (tmux | ta | nenf));

		// data[11]
		data[11] = BinaryManipulation
				.addParityBit((byte) ((int) currentConfiguration
						.getfHysteresis() & 0x7f));

		// data[12] #ATENCIO
		byte hys = (byte) (((byte) (((byte) currentConfiguration
				.getfHysteresis()) >> 7)) & 0x01);
		// Byte 11 carries the low seven bits of the hysteresis, and hys (computed just above) puts
		// bit 7 into bit 0 of this byte: hysteresis 200 (0xC8) gives 0x48 in byte 11 and hys = 1.
		// nenflex is bit 1 (0x02), set when fState is false.
		byte nenflex = 0;
		if (currentConfiguration.getfState())
			nenflex = 0x00;
		else
			nenflex = 0x02;
		// selabs is bit 2 (0x04), set when getoResolution() is false; triabz below is bit 3
		// (0x08), set when getABZPinOutput() is false.
		byte selabs = 0;
		if (currentConfiguration.getoResolution())
			selabs = 0x00;
		else
			selabs = 0x04;

		byte triabz = 0;
		if (currentConfiguration.getABZPinOutput())
			triabz = 0x00;
		else
			triabz = 0x08;

		// Inversion flags Z, B and A take bits 4, 5 and 6 (0x10, 0x20, 0x40); each is cleared and
		// then put back from the saved value, so the configuration is the same afterwards.
		byte invz = 0;
		final boolean prevInvz = currentConfiguration.getOutputZInverted();
		// Always send false NOT inverted
		currentConfiguration.setOutputZInverted(false);
		if (prevInvz == false)
			invz = 0x00;
		else {
			invz = 0x10;
			currentConfiguration.setOutputZInverted(true);
		}

		byte invb = 0;
		final boolean prevInvb = currentConfiguration.getOutputBInverted();
		// Always send false NOT inverted
		currentConfiguration.setOutputBInverted(false);
		if (prevInvb == false)
			invb = 0x00;
		else {
			invb = 0x20;
			currentConfiguration.setOutputBInverted(true);
		}

		byte inva = 0;
		final boolean prevInva = currentConfiguration.getOutputAInverted();
		// Always send false NOT inverted
		currentConfiguration.setOutputAInverted(false);
		if (prevInva == false)
			inva = 0x00;
		else {
			inva = 0x40;
			currentConfiguration.setOutputAInverted(true);
		}

		// Byte 12 holds hysteresis bit 7, flex enable, scale select, tristate and the three
		// inversion bits, bits 0 to 6 in that order.
		data[12] = BinaryManipulation.addParityBit((byte) (hys | nenflex
				| selabs | triabz | invz | invb | inva));

		// data[13], data[14] and data[15] part 1
		int ZPOS_int = ProtocolFormat.sexagesimalGradesToZPOS(
				currentConfiguration.getzPulsePosition(),
				(int) currentConfiguration.getiResolution());

		// The Z position is an 18-bit value split 7/7/4: bits 0-6 go in byte 13, bits 7-13 in byte
		// 14 and bits 14-17 in the low nibble of byte 15. ZPOS 300 (0x12C) puts 0x2C in byte 13
		// and 0x02 in byte 14.
		data[13] = BinaryManipulation.addParityBit((byte) (ZPOS_int & 0x7f));

		ZPOS_int >>= 7;
		data[14] = BinaryManipulation.addParityBit((byte) (ZPOS_int & 0x7f));

		ZPOS_int >>= 7;
		byte zpos = BinaryManipulation.addParityBit((byte) (ZPOS_int & 0x0f));

		// Z pulse width
		int z90 = 0;
		// Bit 4 (0x10) of byte 15 marks the 90° width; the flag is briefly set to true and then
		// restored, as with direction.
		final boolean zPulseWidth = currentConfiguration.getzPulseWidth();
		// Always send true 180º
		currentConfiguration.setzPulseWidth(true);
		if (zPulseWidth == true) {
			// 180º
			z90 = 0x00;
		} else {
			// 90º
			z90 = 0x10;
			currentConfiguration.setzPulseWidth(false);
		}

		// The interpolation resolution is multiplied by 32, which puts it in bits 5-6 of byte 15:
		// resolution 3 gives 96, and with a 90° width these two fields add 0x70 to zpos.
		final int resipo = (int) currentConfiguration.getiResolution() * 32;

		data[15] = BinaryManipulation.addParityBit((byte) ((zpos + z90 + resipo) & 0x7f));

		// data[16], data[17] and data[18]
		double ressub = currentConfiguration.getfResolution();
		ressub--;
		final byte ressubB16 = (byte) ((byte) ressub & 0x7f);
		data[16] = BinaryManipulation.addParityBit(ressubB16);

		ressub = (double) (ressub - ressubB16) / 128.0;
		final byte ressubB17 = (byte) ((byte) ressub & 0x7f);
		data[17] = BinaryManipulation.addParityBit(ressubB17);

		ressub = (double) (ressub - ressubB17) / 128.0;
		byte ressubB18 = (byte) ressub;
		/*
		 * Another bits of data[18]
		 */
		byte enipo = 0;
		// Byte 18 bits 4, 5 and 6 hold iState, fStop and "output off" (set when getOutput() is
		// false), above the top four ressub bits.
		if (currentConfiguration.getiState())
			enipo = 0x10;
		byte stopflex = 0;
		if (currentConfiguration.getfStop())
			stopflex = 0x20;
		byte noutlo = 0;
		if (!currentConfiguration.getOutput())
			noutlo = 0x40; // outputs are active alow by default

		data[18] = BinaryManipulation.addParityBit((byte) (ressubB18 | enipo
				| stopflex | noutlo));

		// The device model is updated even when the frame is only built and not sent.
		currentDevice.setModel(currentConfiguration);

		if (sendToDevice) {
			// Any running real-time stream is stopped first, so the device is not streaming while
			// it receives new parameters.
			disactivateRealTime();

			// Before sending data, show on interface
			System.out.print("Sending PARAMS i-CLNB \t");

			// A negative result from writeData means the write failed: the error alert is shown
			// and false is returned; without sending, the result is always true.
			if (serialPortManager.writeData(data) < 0) {
				try {
					showCommunicationError();
				} catch (final Exception e1) {
					e1.printStackTrace();
				}
				return false;
			}
			return true;
		} else {
			return true;
		}
	}

	/**
	 * Builds the PIC parameters frame and optionally sends it
	 * 
	 * @return false if the frame could not be written
	 */
	public boolean setParamsPIC(final boolean sendToDevice) {
		// 5-byte frame with header 0x22; unlike the other parameter frame, no byte goes through
		// addParityBit.
		byte data[] = new byte[5];

		data[0] = 0x22; // send header

		// data[1]
		final boolean oldVoltage = currentConfiguration.getVoltage();
		// Always send true
		currentConfiguration.setVoltage(true);
		byte drtyp = 0;
		// Bit 7 (0x80) is set only when voltage is false (HTL selected); processData's 0x42 and
		// 0x49 cases read bit 7 clear as voltage true. The flag is briefly set to true and then
		// restored.
		if (oldVoltage == false) {
			drtyp = (byte) 0x80;
			currentConfiguration.setVoltage(false);
		} else
			drtyp = 0;

		// The binary format is always sent, with no bits set for it.
		byte ssi = (byte) 0x00; // always binary format

		data[1] = (byte) (drtyp | ssi);

		// data[2] (only HTL)
		data[2] = (byte) ((byte) currentConfiguration.getHTLDrMin() & 0xff);

		// data[3]
		data[3] = (byte) ((byte) currentConfiguration.getHTLDrMax() & 0xff);

		// data[4]
		data[4] = (byte) ((byte) currentConfiguration.getTTLLow() & 0xff);

		// Bytes 2-4 (set just above) carry the low eight bits of the HTL minimum, HTL maximum and
		// TTL low values; the device model is updated whether or not the frame is sent.
		currentDevice.setModel(currentConfiguration);
		if (sendToDevice) {
			disactivateRealTime();

			// Before sending data, show on interface
			System.out.print("Sending PARAMS PIC\t");

			if (serialPortManager.writeData(data) < 0) {
				showCommunicationError();
				return false;
			}
			return true;
		} else
			return true;
	}

	@FXML
	public void setActivate() {
		// Two-byte frame, header 0x23, with data byte 0x03 (both flags set).
		final byte data[] = new byte[2];

		data[0] = 0x23; // send header

		// data[1]
		final byte ra = 0x02; // always YES
		final byte pa = 0x01; // always YES
		data[1] = (byte) (ra | pa);

		disactivateRealTime();

		if (serialPortManager.writeData(data) < 0) {
			showCommunicationError();
		}
	}

	public void readIdDevice() {
		// One-byte request; the 20-byte reply, header 0x40, is decoded in processData, which then
		// asks for the stored parameters.
		final byte data[] = new byte[1];

		data[0] = 0x40; // send header

		disactivateRealTime();

		if (serialPortManager.writeData(data) < 0) {
			showCommunicationError();
		}
	}

	public void setFreezeParams() {
		// Header 0x25 followed by the configuration id as low byte then high byte: id 300 sends
		// 0x2C, 0x01. The reset id Integer.MIN_VALUE sends two zero bytes.
		final byte data[] = new byte[3];

		data[0] = 0x25;

		data[1] = (byte) (currentConfiguration.getId() & 0xff);

		data[2] = (byte) ((currentConfiguration.getId() >> 8) & 0xff);

		disactivateRealTime();

		if (serialPortManager.writeData(data) < 0) {
			showCommunicationError();
		}
	}

	public void readParamsICLNB() {
		// Asks for the 19-byte parameter frame that processData decodes under header 0x41.
		final byte data[] = new byte[1];

		data[0] = 0x41; // send header

		disactivateRealTime();

		if (serialPortManager.writeData(data) < 0) {
			showCommunicationError();
		}
	}

	public void readParamsPIC() {
		// Asks for the 14-byte frame that processData decodes under header 0x42.
		final byte data[] = new byte[1];

		data[0] = 0x42; // send header

		disactivateRealTime();

		if (serialPortManager.writeData(data) < 0) {
			showCommunicationError();
		}
	}

	public void readRegister() {
		// Asks for the 3-byte status frame, header 0x43.
		final byte data[] = new byte[1];

		data[0] = 0x43; // send header

		disactivateRealTime();

		if (serialPortManager.writeData(data) < 0) {
			showCommunicationError();
		}
	}

	public void readSensorDataTransmission() {
		// Asks for one 16-byte sensor frame, header 0x44; disactivateRealTime also sends this
		// request to end a continuous stream.
		final byte data[] = new byte[1];

		data[0] = 0x44; // send header

		disactivateRealTime();

		if (serialPortManager.writeData(data) < 0) {
			showCommunicationError();
		}
	}

	public void readSensorDataTransmissionContinuous(final int time) {
		// Header 0x45 plus the time argument cut to one byte; each reply frame is 11 bytes.
		final byte data[] = new byte[2];

		data[0] = 0x45; // send header
		data[1] = (byte) time;

		disactivateRealTime();

		if (serialPortManager.writeData(data) < 0) {
			showCommunicationError();
		}
	}

	public void readRevolutionsCounter() {
		// Asks for the 4-byte frame, header 0x46.
		final byte data[] = new byte[1];

		data[0] = 0x46; // send header

		disactivateRealTime();

		if (serialPortManager.writeData(data) < 0) {
			showCommunicationError();
		}
	}

	public void readSensorDataTransmissionContinuousABZ(final int time) {
		// Starts the 15-byte stream, header 0x47, that drives processSignals; it does not call
		// disactivateRealTime, as the caller has just set the button to ON.
		final byte data[] = new byte[2];

		data[0] = 0x47; // send header
		data[1] = (byte) time;

		if (serialPortManager.writeData(data) < 0) {
			showCommunicationError();
		}
	}

	/**
	 * Asks for the 20-byte frame, header 0x48.
	 */
	public void readRealConfigurationParams() {
		final byte data[] = new byte[1];

		data[0] = 0x48; // send header

		disactivateRealTime();

		if (serialPortManager.writeData(data) < 0) {
			showCommunicationError();
		}
	}

	/**
	 * Asks for the 27-byte frame, header 0x49, which carries the parameters plus the PIC values
	 * and the stored model id.
	 */
	public void readEEPROMFreezedParams() {
		final byte data[] = new byte[1];

		data[0] = 0x49; // send header

		disactivateRealTime();

		if (serialPortManager.writeData(data) < 0) {
			showCommunicationError();
		}
	}

	/**
	 * Processes the bytes received from the device, keeping incomplete
	 * messages until the rest arrives.
	 * 
	 * @param sData
	 */
	@Override
	public void processData(final byte[] sData) {
		// Scratch arrays that belong to this call; the decoding tasks posted below write into them
		// later on the FX thread.
		byte auxByte[] = new byte[1]; // Auxilizari per un byte
		byte auxBytes3[] = new byte[3]; // Auxilizari per 3 bytes

		// Only one call at a time may read or change extraData and currentData.
		synchronized (this) {
			boolean reentry = false;

			// Bytes kept from the last call go first: if 5 bytes of a 20-byte ID frame were kept
			// and 15 arrive now, the ID frame is complete.
			if (extraData != null) {
				currentData = Bytes.concat(extraData, sData);
			} else {
				currentData = sData;
			}

			extraData = null;

			// Each pass handles the frame at the front of currentData; reentry true means more
			// bytes follow and another pass is needed.
			do {

				// On later passes the remainder saved by the previous case becomes the buffer;
				// after an unknown-header skip extraData is null and the trimmed currentData is
				// used as is.
				if (extraData != null) {
					currentData = extraData;
					extraData = null;
				}

				// A single byte cannot be told from the start of an ACK or NAK yet, so it waits
				// for the next call like a short leftover.
				if (currentData.length < 2) {
					extraData = currentData;
					break;
				}

				// An ACK is matched only when the buffer is exactly two bytes with 0x06 second;
				// its first byte is the header of the command being answered.
				if (currentData[1] == 0x06 && currentData.length == 2) {

					if (currentData.length < 2) {
						extraData = Arrays.copyOfRange(currentData, 0, currentData.length);
						reentry = false;
						break;
					} else if (currentData.length > 2) {
						extraData = Arrays.copyOfRange(currentData, 2, currentData.length);
						reentry = true;
					} else {
						reentry = false;
					}

					System.out.println("ACK::: " + Long.toHexString(currentData[0]));
					// showInfo sleeps 50 ms while the lock is held, so later data waits until it
					// returns.
					showInfo(true, currentData[0], (byte) 0);

				} else if (currentData[1] == (byte) 0x15 && currentData.length == 3) {

					if (currentData.length < 3) {
						extraData = Arrays.copyOfRange(currentData, 0, currentData.length);
						reentry = false;
						break;
					} else if (currentData.length > 3) {
						extraData = Arrays.copyOfRange(currentData, 3, currentData.length);
						reentry = true;
					} else {
						reentry = false;
					}

					System.out.println("NAK::: " + Long.toHexString(currentData[0]));
					showInfo(false, currentData[0], currentData[2]);

				} else {

					// The first byte is the header
					switch (currentData[0]) {

					case 0x40: // 0x40 Read Id Device

						// Every header case uses the same framing rule: fewer bytes than the frame
						// length keeps the whole buffer and stops; more keeps the bytes after the
						// frame and loops; an exact length consumes it and stops. 25 bytes
						// starting with 0x40 use 20 and keep 5.
						if (currentData.length < 20) {
							extraData = Arrays.copyOfRange(currentData, 0, currentData.length);
							reentry = false;
							break;
						} else if (currentData.length > 20) {
							extraData = Arrays.copyOfRange(currentData, 20, currentData.length);
							reentry = true;
						} else {
							reentry = false;
						}

						// Read Serial Number
						long serialNumber = BinaryManipulation.byteArrayToLong(Arrays.copyOfRange(
								currentData, 1, 5));
						currentDevice.setSerialNumber(serialNumber);

						// Read Manufacturing Date
						long mYear = BinaryManipulation.byteArrayToLong(Arrays.copyOfRange(
								currentData, 5, 7));
						auxByte[0] = currentData[7];
						long mMonth = BinaryManipulation.byteArrayToLong(auxByte);
						auxByte[0] = currentData[8];
						long mDay = BinaryManipulation.byteArrayToLong(auxByte);

						currentDevice.setManufacturingDate((int) mYear, (int) mMonth, (int) mDay);

						// Model Nbr.
						final long mdNbr = BinaryManipulation.byteArrayToLong(Arrays.copyOfRange(
								currentData, 9, 11));
						currentDevice.setModelNumber((int) mdNbr);

						// Read HW, SW and BL versions
						auxByte[0] = currentData[11];
						BinaryManipulation.byteArrayToLong(auxByte);

						auxByte[0] = currentData[11];
						BinaryManipulation.byteArrayToLong(auxByte);

						auxByte[0] = currentData[11];
						BinaryManipulation.byteArrayToLong(auxByte);

						auxByte[0] = currentData[11];
						BinaryManipulation.byteArrayToLong(auxByte);

						auxByte[0] = currentData[11];
						BinaryManipulation.byteArrayToLong(auxByte);

						auxByte[0] = currentData[11];
						BinaryManipulation.byteArrayToLong(auxByte);

						// setParamsDevice only posts the tree update; the request below is written
						// right away on this thread.
						setParamsDevice();

						// An ID reply always leads to a request for the stored parameters, so a
						// first read fills both the tree and the controls.
						readEEPROMFreezedParams();

						break;

					case 0x41: // i-CLNB parameters
					case 0x48: // REAL values
					case 0x49: // FREEZED values

						// The three headers share one decoder but differ in length: 19 bytes for
						// 0x41, 20 for 0x48, 27 for 0x49.
						if (currentData[0] == 0x41) { // i-CLNB
							if (currentData.length < 19) {
								extraData = Arrays.copyOfRange(currentData, 0, currentData.length);
								reentry = false;
								break;
							} else if (currentData.length > 19) {
								extraData = Arrays.copyOfRange(currentData, 19, currentData.length);
								reentry = true;
							} else {
								reentry = false;
							}
						} else if (currentData[0] == 0x48) { // REAL
							// values
							if (currentData.length < 20) {
								extraData = Arrays.copyOfRange(currentData, 0, currentData.length);
								reentry = false;
								break;
							} else if (currentData.length > 20) {
								extraData = Arrays.copyOfRange(currentData, 20, currentData.length);
								reentry = true;
							} else {
								reentry = false;
							}
						} else if (currentData[0] == 0x49) { // FREEZED
							// values
							if (currentData.length < 27) {
								extraData = Arrays.copyOfRange(currentData, 0, currentData.length);
								reentry = false;
								break;
							} else if (currentData.length > 27) {
								extraData = Arrays.copyOfRange(currentData, 27, currentData.length);
								reentry = true;
							} else {
								reentry = false;
							}
						}

						// The copy keeps this frame for the posted task, since currentData is
						// replaced on the next pass or call before the FX thread runs it.
						final byte runData[] = currentData.clone(); // clone
						// allows
						// asynchronous
						// change

						Platform.runLater(new Runnable() {
							@Override
							public void run() {
								try {
									// The text field listeners and principalHandler ignore changes
									// while this flag is set. It is cleared again after
									// refreshConfigView has run.
									isReading = true;
									// Params seen and setted to currentConfiguration

									// Interpolation resolution, data[15]
									auxByte[0] = (byte) ((byte) (runData[15] >> 5) & 0x03);
									final long resipo = BinaryManipulation.byteArrayToLong(auxByte);

									// data[1]
									auxByte[0] = (byte) (runData[1] & 0x3f);
									final long gs = BinaryManipulation.byteArrayToLong(auxByte);

									// data[2]
									auxByte[0] = (byte) (runData[2] & 0x3f);
									final long gc = BinaryManipulation.byteArrayToLong(auxByte);
									// Control mode, not used
									auxByte[0] = (byte) ((byte) (runData[2] >> 6) & 0x01);
									BinaryManipulation.byteArrayToLong(auxByte);

									// data[3]
									auxByte[0] = (byte) (runData[3] & 0x7f);
									final long osp = BinaryManipulation.byteArrayToLong(auxByte);
									// data[4]
									auxByte[0] = (byte) (runData[4] & 0x7f);
									final long osn = BinaryManipulation.byteArrayToLong(auxByte);
									// data[5]
									auxByte[0] = (byte) (runData[5] & 0x7f);
									final long ocp = BinaryManipulation.byteArrayToLong(auxByte);
									// data[6]
									auxByte[0] = (byte) (runData[6] & 0x7f);
									final long ocn = BinaryManipulation.byteArrayToLong(auxByte);

									// data[7]

									// Control type
									boolean lctype = false;
									// Bit 6 clear means intensity control (true); setParamsICLNB
									// sets 0x40 for ON/OFF.
									if ((byte) ((runData[7] >> 6) & 0x01) == 0) // I, Intensity
										// control
										lctype = true;
									else
										lctype = false; // 0/1, ON/OFF
										// control
									// Control value
									auxByte[0] = (byte) (runData[7] & 0x3f);
									final long lcset = BinaryManipulation.byteArrayToLong(auxByte);

									// data[8]
									// Gain range
									auxByte[0] = (byte) ((byte) (runData[8]) & 0x03);
									final long gr = BinaryManipulation.byteArrayToLong(auxByte);
									// Oscilator
									auxByte[0] = (byte) ((byte) (runData[8] >> 2) & 0x03);
									final long oscz = BinaryManipulation.byteArrayToLong(auxByte);
									// eprog, not used
									auxByte[0] = (byte) ((byte) (runData[8] >> 4) & 0x01);
									BinaryManipulation.byteArrayToLong(auxByte);
									// direction
									boolean dir = false;
									// Bit 5 clear means direction true, the reverse of the 0x20
									// that setParamsICLNB writes for false.
									if ((byte) ((runData[8] >> 5) & 0x01) == 0)
										dir = true;
									else
										dir = false;
									// ngray
									boolean ngray = false;
									if ((byte) ((runData[8] >> 6) & 0x01) == 0) // binary output
										// format
										ngray = true;
									else
										ngray = false; // GRAY output format

									// data[9] SRLN
									auxByte[0] = (byte) (runData[9] & 0x07); // bits
									// 0, 1, 2
									final long src = BinaryManipulation.byteArrayToLong(auxByte);
									// Also kept in the field, apart from the configuration.
									currentShiftRegister = (int) src;

									// Tristate register and flag
									boolean rnf = false;
									if ((byte) ((runData[9] >> 3) & 0x01) == 0)
										rnf = true;
									else
										rnf = false;
									// Incremental output
									auxByte[0] = (byte) ((byte) (runData[9] >> 4) & 0x07); // bits
									// 4-6
									final long inc = BinaryManipulation.byteArrayToLong(auxByte);

									// data[10]
									// Noise filter
									boolean nenf = false;
									if ((byte) ((runData[10] >> 6) & 0x01) == 0)
										nenf = true;
									else
										nenf = false;

									// data[11] and bit 0 of data[12]: hysteresis
									auxByte[0] = (byte) (runData[11] & 0x7f | (runData[12] & 0x01) << 7);
									final long hys = BinaryManipulation.byteArrayToLong(auxByte);

									// If this is actived return you actual pos,
									// if diactived return only zeros
									boolean nenflex = false;
									// The flex bits of byte 12 read back inverted as in
									// setParamsICLNB: a clear bit means true.
									if ((byte) ((runData[12] >> 1) & 0x01) == 0)
										nenflex = true;
									else
										nenflex = false;

									// 0 = resolution defined by ressub
									// 1 = full scale
									boolean selabs = false;
									if ((byte) ((runData[12] >> 2) & 0x01) == 0) // ressub
																// scalating
										selabs = true;
									else
										selabs = false; // full scale

									boolean triabz = false;
									if ((byte) ((runData[12] >> 3) & 0x01) == 0)
										triabz = true;
									else
										triabz = false;

									boolean invz = false;
									if ((byte) ((runData[12] >> 4) & 0x01) == 0) // Z
										invz = false;
									else
										invz = true; // -Z

									boolean invb = false;
									if ((byte) ((runData[12] >> 5) & 0x01) == 0) // B
										invb = false;
									else
										invb = true; // -B

									boolean inva = false;
									if ((byte) ((runData[12] >> 6) & 0x01) == 0) // A
										inva = false;
									else
										inva = true; // -A

									// data[13] data[14] data[15]: Z pulse position

									long zPos = 0;
									// Rebuilds the 18-bit Z position as three bytes holding bits
									// 0-7, 8-15 and 16-17: byte 13 = 0x2C and byte 14 = 0x02 give
									// 0x2C, 0x01 and 0x00, which is ZPOS 300 again.
									auxBytes3[0] = (byte) (runData[13] & 0x7f);

									byte aux3Shifted = (byte) (runData[14] & 0x01);
									aux3Shifted <<= 7;
									auxBytes3[0] |= aux3Shifted;

									auxBytes3[1] = (byte) (runData[14] >> 1);
									auxBytes3[1] &= 0x3f;
									aux3Shifted = (byte) (runData[15] & 0x03);
									aux3Shifted <<= 6;
									auxBytes3[1] |= aux3Shifted;

									auxBytes3[2] = (byte) (runData[15] >> 2);
									auxBytes3[2] &= 0x03;

									zPos = BinaryManipulation.byteArrayToLong(auxBytes3);

									final double zPulsePositionEncoded = ProtocolFormat
											.ZPOSToSexagesimalGrades(zPos);
									final DecimalFormat f = new DecimalFormat("0.00");
									// DecimalFormat uses the default locale, so these two displays
									// may show a comma, unlike PulsePositionTextField, which
									// refreshConfigView formats with Locale.ROOT.
									AngleTextField.setText(f.format(zPulsePositionEncoded));

									positionGaugeController.setPosition(zPulsePositionEncoded);
									CCZPPosTextField.setText(f.format(zPulsePositionEncoded));

									// data[15] part 2
									boolean z90 = false;
									// Bit 4 clear means the 180° width (true), matching the 0x10
									// that setParamsICLNB sends for 90°.
									if ((byte) ((runData[15] >> 4) & 0x01) == 0) // 180 degrees
										z90 = true;
									else
										// 90 degrees
										z90 = false;

									// data[16] data[17] data[18] (ressub)
									auxBytes3[0] = (byte) (runData[16] & 0x7f | ((runData[17] & 0x01) << 7)); // ressub
																										// bits
									// 0-7
									auxBytes3[1] = (byte) ((byte) (runData[17] >> 1) & 0x3f | ((byte) (runData[18] & 0x03) << 6)); // ressub
																																// bits
									// 8-15
									auxBytes3[2] = (byte) ((byte) ((byte) (runData[18]) >> 2) & 0x03); // ressub
																							// bits
									// 16-17

									final long ressub = BinaryManipulation.byteArrayToLong(auxBytes3);
									// Bytes 16 = 127 and 17 = 31 give 0xFF, 0x0F and 0x00, i.e.
									// bits 0-7, 8-15 and 16-17 of ressub 4095; the stored fine
									// resolution is 4096, which refreshConfigView shows as PPR
									// 1024.
									currentFResolution = ressub + 1;

									// enipo
									boolean enipo = false;
									if ((byte) ((runData[18] >> 4) & 0x01) == 0)
										enipo = false;
									else
										enipo = true;

									// stopflex
									boolean stopflex = false;
									if ((byte) ((runData[18] >> 5) & 0x01) == 0)
										stopflex = false;
									else
										stopflex = true;

									// noutlo
									boolean noutlo = false;
									if ((byte) ((runData[18] >> 6) & 0x01) == 0)
										noutlo = true;
									else
										noutlo = false;

									// Only 0x48 and 0x49 frames have bytes past 18; the 0x41 frame
									// stops at the ressub bytes.
									if (runData[0] == 0x48) {

										final int posok = runData[19] & 0x01; // if 1,
																	// position
																	// in sync

										final int errs = (runData[19] >> 1) & 0x01; // if
																			// 1,
																			// error
																			// in
																			// processing

										final int errp = (runData[19] >> 2) & 0x01; // power supply
										// error

									} else if (runData[0] == 0x49) {

										// Byte 19 holds the voltage bit (bit 7 clear means TTL,
										// true), bytes 20-22 the HTL and TTL values, and bytes
										// 23-24 the stored model id.
										final int ssi = (runData[19] >> 6) & 0x01;

										boolean drtype = false;
										if ((byte) ((runData[19] >> 7) & 0x01) == 0)
											drtype = true;
										else
											drtype = false;

										auxByte[0] = runData[20];
										final double drmin = BinaryManipulation.byteArrayToLong(auxByte);
										auxByte[0] = runData[21];
										final double drmax = BinaryManipulation.byteArrayToLong(auxByte);
										auxByte[0] = runData[22];
										final double ttlow = BinaryManipulation.byteArrayToLong(auxByte);

										// data[23], data[24]
										// Address to store the model identificator
										auxBytes3[0] = runData[23];
										auxBytes3[1] = runData[24];
										auxBytes3[2] = (byte) 0x00;
										final long modelId = BinaryManipulation.byteArrayToLong(auxBytes3);

										final Configuration c = DataBaseController.getInstance()
												.getConfiguration((int) modelId);
										// If the database has no configuration for the id, only
										// the name becomes "Unknown" and the current id is kept.
										if (c == null) {
											currentConfiguration.setName("Unknown");
										} else {
											currentConfiguration.setId((int) modelId);
											currentConfiguration.setName(c.getName());
										}

										// Params seen and setted to
										// currentConfiguration
										currentConfiguration.setVoltage(drtype);
										currentConfiguration.setHTLDrMin(drmin);
										currentConfiguration.setHTLDrMax(drmax);
										currentConfiguration.setTTLLow(ttlow);
										currentDevice.setModel(currentConfiguration);

									}

									// Fields common to all three headers are applied after the
									// header-specific ones.
									currentConfiguration.setiState(enipo);
									currentConfiguration.setiFilter(nenf);
									currentConfiguration.setiResolution(resipo);
									currentConfiguration.setfState(nenflex);
									currentConfiguration.setfStop(stopflex);
									currentConfiguration.setfResolution(ressub + 1);
									currentConfiguration.setfHysteresis(hys);
									currentConfiguration.setoResolution(selabs);
									currentConfiguration.setOutput(noutlo);
									// The name is looked up again from the id now in the
									// configuration, which for 0x41 and 0x48 frames is the id
									// already held.
									final Configuration c = DataBaseController
											.getInstance()
											.getConfiguration(
													currentConfiguration.getId());
									final String modelName = c == null ? "Unknown"
											: c.getName();
									currentConfiguration.setId(currentConfiguration
											.getId());
									currentConfiguration.setName(modelName);
									currentConfiguration.setDirection(dir);
									currentConfiguration.setOutputAInverted(inva);
									currentConfiguration.setOutputBInverted(invb);
									currentConfiguration.setOutputZInverted(invz);
									currentConfiguration
											.setzPulsePosition(ProtocolFormat
													.ZPOSToSexagesimalGrades(zPos));
									currentConfiguration.setzPulseWidth(z90);
									currentConfiguration.setOscilator(oscz);
									currentConfiguration.setGainRange(gr);
									currentConfiguration.setGainSine(gs);
									currentConfiguration.setGainCosine(gc);
									currentConfiguration.setOffsetPSine(osp);
									currentConfiguration.setOffsetNSine(osn);
									currentConfiguration.setOffsetPCosine(ocp);
									currentConfiguration.setOffsetNCosine(ocn);
									currentConfiguration.setControlType(lctype);
									currentConfiguration.setControlValue(lcset);
									currentConfiguration.setOutputSR(rnf);
									currentConfiguration.setOutputFormat(ngray);
									currentConfiguration.setShiftRegisterLength(src);
									currentConfiguration.setIncrementalOutput(inc);
									currentConfiguration.setABZPinOutput(triabz);
									// isReading is still true here, so the setText and setSelected
									// calls inside refreshConfigView do not feed back through the
									// listeners or principalHandler.
									refreshConfigView();
									// Reached only when nothing above throws; on an exception
									// isReading keeps its true value.
									isReading = false;
								} catch (final Exception e) {
									e.printStackTrace();
								}
							}
						});
						// Every 0x41, 0x48 or 0x49 frame is followed by a request for the 0x42
						// frame, sent from this thread while the task above may still be waiting
						// to run.
						readParamsPIC();
						break;

					case 0x42: // PIC parameters
						// Send from device as result of readParamsPIC()

						if (currentData.length < 14) {
							extraData = Arrays.copyOfRange(currentData, 0, currentData.length);
							reentry = false;
							break;
						} else if (currentData.length > 14) {
							extraData = Arrays.copyOfRange(currentData, 14, currentData.length);
							reentry = true;
						} else {
							reentry = false;
						}

						Platform.runLater(new Runnable() {
							// Copied now, as the field may hold the next frame by the time this runs.
							private final byte[] currentData = PrincipalPageClientController.this.currentData.clone();
							@Override
							public void run() {
								try {
									// data[1]
									final int ssi = (currentData[1] >> 6) & 0x01;

									boolean drtype = false;
									// Bit 7 of byte 1 clear means voltage true (TTL), the reverse
									// of the 0x80 that setParamsPIC sends for HTL.
									if ((byte) ((currentData[1] >> 7) & 0x01) == 0)
										drtype = true;
									else
										drtype = false;

									// Bytes 2-4 come back in the same order setParamsPIC wrote
									// them: HTL minimum, HTL maximum, TTL low.
									auxByte[0] = currentData[2];
									final double drmin = BinaryManipulation.byteArrayToLong(auxByte);

									auxByte[0] = currentData[3];
									final double drmax = BinaryManipulation.byteArrayToLong(auxByte);

									auxByte[0] = currentData[4];
									final double ttlow = BinaryManipulation.byteArrayToLong(auxByte);

									final int lttl = (currentData[5] >> 6) & 0x01;

									final int errs = (currentData[6] >> 1) & 0x01; // if 1,
									// error
									// in
									// processing

									final int errp = (currentData[6] >> 2) & 0x01; // power
									// supply
									// error

									final int tOv = (currentData[6] >> 3) & 0x01; // temperature
									// exceeds
									// designed
									// threshold

									final int hum = (currentData[6] >> 4) & 0x01; // humidity
																	// exceeds
																	// design
																	// thresholds

									final int ercom = (currentData[6] >> 5) & 0x01; // Communications
									// Error

									// serial bus voltage input is TTL
									if (((byte) (currentData[6] >> 7) & 0x01) == 0)
										CCVoltageOutputTextField.setText("TTL");
									// serial bus voltage input is HTL
									else
										CCVoltageOutputTextField.setText("HTL");

									int lhtl = 0;
									if (((byte) (currentData[1] >> 7) & 0x01) == 1
											& ((byte) (currentData[6] >> 7) & 0x01) == 0)
										lhtl = 1;

									// Params seen and setted to
									// currentConfiguration
									currentConfiguration.setVoltage(drtype);
									currentConfiguration.setHTLDrMin(drmin);
									currentConfiguration.setHTLDrMax(drmax);
									currentConfiguration.setTTLLow(ttlow);
									currentDevice.setModel(currentConfiguration);

									// isReading is not set here, so a PPR text that differs from
									// the field's current one reaches handlePPRInputTextChange.
									refreshConfigView();

								} catch (final Exception e) {
									e.printStackTrace();
								}
							}
						});

						break;

					case 0x43: // Register Data Transmission

						// 3-byte frame; only bit 7 of byte 1 changes the view, through the voltage
						// label.
						if (currentData.length < 3) {
							extraData = Arrays.copyOfRange(currentData, 0, currentData.length);
							reentry = false;
							break;
						} else if (currentData.length > 3) {
							extraData = Arrays.copyOfRange(currentData, 3, currentData.length);
							reentry = true;
						} else {
							reentry = false;
						}

						Platform.runLater(new Runnable() {
							// Copied now, as the field may hold the next frame by the time this runs.
							private final byte[] currentData = PrincipalPageClientController.this.currentData.clone();
							@Override
							public void run() {

								try {
									// data[1]
									final int errs = (currentData[1] >> 1) & 0x01; // if 1,
									// error
									// in
									// processing

									final int errp = (currentData[1] >> 2) & 0x01; // power
									// supply
									// error

									final int tOv = (currentData[1] >> 3) & 0x01; // temperature
									// exceeds
									// designed
									// threshold

									final int hum = (currentData[1] >> 4) & 0x01; // humidity
																	// exceeds
																	// design
																	// thresholds

									final int ercom = (currentData[1] >> 5) & 0x01; // Communications
									// Error

									// serial bus voltage input is TTL
									if (((byte) (currentData[1] >> 7) & 0x01) == 0)
										CCVoltageOutputTextField.setText("TTL");
									// serial bus voltage input is HTL
									else
										CCVoltageOutputTextField.setText("HTL");

								} catch (final Exception e) {
									e.printStackTrace();
								}

							}
						});

						break;

					case 0x44: // Sensor Data Transmission

						// 16-byte frame; only bit 7 of byte 8 changes the view, through the
						// voltage label.
						if (currentData.length < 16) {
							extraData = Arrays.copyOfRange(currentData, 0, currentData.length);
							reentry = false;
							break;
						} else if (currentData.length > 16) {
							extraData = Arrays.copyOfRange(currentData, 16, currentData.length);
							reentry = true;
						} else {
							reentry = false;
						}

						Platform.runLater(new Runnable() {
							// Copied now, as the field may hold the next frame by the time this runs.
							private final byte[] currentData = PrincipalPageClientController.this.currentData.clone();
							@Override
							public void run() {

								try {

									final int incz = (byte) (currentData[3]
											& 0x01);
									final int incb = (byte) ((currentData[3] >> 1) & 0x01);
									final int inca = (byte) ((currentData[3] >> 2) & 0x01);

									final int lttl = (currentData[4] >> 6) & 0x01;

									final int errs = (currentData[8] >> 1) & 0x01; // if
									// 1,
									// error
									// in
									// processing

									final int errp = (currentData[8] >> 2) & 0x01; // power
									// supply
									// error

									final int tOv = (currentData[8] >> 3) & 0x01; // temperature
									// exceeds
									// designed
									// threshold

									final int hum = (currentData[8] >> 4) & 0x01; // humidity
																		// exceeds
																		// design
																		// thresholds

									final int ercom = (currentData[8] >> 5) & 0x01; // Communications
									// Error

									// serial bus voltage input is TTL
									if (((byte) (currentData[8] >> 7) & 0x01) == 0)
										CCVoltageOutputTextField.setText("TTL");
									// serial bus voltage input is HTL
									else
										CCVoltageOutputTextField.setText("HTL");

									auxByte[0] = currentData[10];

								} catch (final Exception e) {
									e.printStackTrace();
								}

							}
						});

						break;

					case 0x45: // 0x45 Continuous Sensor Data Transmission

						// 11-byte frame; only the first 11 bytes are copied for the posted task,
						// which updates just the voltage label.
						if (currentData.length < 11) {
							extraData = Arrays.copyOfRange(currentData, 0, currentData.length);
							reentry = false;
							break;
						} else if (currentData.length > 11) {
							extraData = Arrays.copyOfRange(currentData, 11, currentData.length);
							reentry = true;
						} else {
							reentry = false;
						}

						final byte runDataRSDTC[] = Arrays.copyOfRange(currentData, 0, 11);

						Platform.runLater(new Runnable() {
							@Override
							public void run() {

								try {

									final byte signals = (byte) (runDataRSDTC[3] & 0x0f);

									final int lttl = (runDataRSDTC[7] >> 6) & 0x01;

									final int errs = (runDataRSDTC[8] >> 1) & 0x01; // if
									// 1,
									// error
									// in
									// processing

									final int errp = (runDataRSDTC[8] >> 2) & 0x01; // power
									// supply
									// error

									final int tOv = (runDataRSDTC[8] >> 3) & 0x01; // temperature
									// exceeds
									// designed
									// threshold

									final int hum = (runDataRSDTC[8] >> 4) & 0x01; // humidity
																			// exceeds
																			// design
																			// thresholds

									final int ercom = (runDataRSDTC[8] >> 5) & 0x01; // Communications
									// Error

									// serial bus voltage input is TTL
									if (((byte) (runDataRSDTC[8] >> 7) & 0x01) == 0)
										CCVoltageOutputTextField.setText("TTL");
									// serial bus voltage input is HTL
									else
										CCVoltageOutputTextField.setText("HTL");

									auxByte[0] = runDataRSDTC[10];

								} catch (final Exception e) {
									e.printStackTrace();
								}

							}
						});

						break;

					case 0x46: // 0x46 Number of revolutions of shaft

						// 4-byte frame holding a three-byte value in bytes 1-3; it is consumed
						// without changing the view.
						if (currentData.length < 4) {
							extraData = Arrays.copyOfRange(currentData, 0, currentData.length);
							reentry = false;
							break;
						} else if (currentData.length > 4) {
							extraData = Arrays.copyOfRange(currentData, 4, currentData.length);
							reentry = true;
						} else {
							reentry = false;
						}

						auxBytes3[0] = currentData[1];
						auxBytes3[1] = currentData[2];
						auxBytes3[2] = currentData[3];
						BinaryManipulation.byteArrayToLong(auxBytes3);

						break;

					case 0x47: // Answer to device continuous transmission data

						// 15-byte streaming frame: gray code in bytes 1-3, resolution in 4-6,
						// status in 8, direction change in 11 and revolution count in 12-14.
						if (currentData.length < 15) {
							extraData = Arrays.copyOfRange(currentData, 0, currentData.length);
							reentry = false;
							break;
						} else if (currentData.length > 15) {
							extraData = Arrays.copyOfRange(currentData, 15, currentData.length);
							reentry = true;
						} else {
							reentry = false;
						}

						final byte runDataRSDTCA[] = Arrays.copyOfRange(currentData, 0, 15);

						Platform.runLater(new Runnable() {
							@Override
							public void run() {

								/*
								 * Data from i-CLNB => grayCode & signals
								 */
								try {

									// The low nibble of byte 3 also holds the signal bits,
									// including the direction bit that processSignals reads at bit
									// 3.
									final long grayCode = ProtocolFormat.getGrayCode(
											runDataRSDTCA[1], runDataRSDTCA[2], runDataRSDTCA[3]);
									final byte signals = (byte) (runDataRSDTCA[3] & 0x0f);

									// Re-scale => ressub units
									final long resolution = ProtocolFormat.getRessub(
											runDataRSDTCA[4], runDataRSDTCA[5], runDataRSDTCA[6]);

									// The gray code is an 18-bit field; shifting right by 18 minus
									// the bits the resolution needs keeps only its top bits: if
									// bitsToRepresent returns 12, the shift is 6.
									final long neededBits = BinaryManipulation
											.bitsToRepresent(resolution);
									final long grayCodeAdjustedToEncoder = grayCode >> (18 - neededBits);

									/*
									 * Decode the REAL position (binary ang) from
									 * gray code+ang and scaling ressub
									 */
									final long binaryPosition = BinaryManipulation
											.decodeGrayLimitedToMaxRepresentedValueSimmetricallyCapped(
													grayCodeAdjustedToEncoder, resolution);

									final int lttl = (runDataRSDTCA[7] >> 6) & 0x01;

									final int errs = (runDataRSDTCA[8] >> 1) & 0x01;
									final int errp = (runDataRSDTCA[8] >> 2) & 0x01;
									final int tOv = (runDataRSDTCA[8] >> 3) & 0x01;
									final int hum = (runDataRSDTCA[8] >> 4) & 0x01;
									final int ercom = (runDataRSDTCA[8] >> 5) & 0x01;

									if (((byte) (runDataRSDTCA[8] >> 7) & 0x01) == 0) {
										CCVoltageOutputTextField.setText("TTL");
									} else {
										CCVoltageOutputTextField.setText("HTL");
									}

									// Direction change
									auxByte[0] = runDataRSDTCA[11];
									final long dirch = BinaryManipulation.byteArrayToLong(auxByte);

									// Equivalent number of revolutions of shaft
									auxBytes3[0] = runDataRSDTCA[12];
									auxBytes3[1] = runDataRSDTCA[13];
									auxBytes3[2] = runDataRSDTCA[14];
									final long rev = BinaryManipulation.byteArrayToLong(auxBytes3);

									// Runs on the FX thread with the decoded position, so
									// processSignals can update the gauges directly.
									processSignals(signals, binaryPosition, dirch, rev, resolution);

								} catch (final Exception e) {
									e.printStackTrace();
								}
							}
						});

						break;

					default:
						// An unknown header loses one byte and the loop tries again, so the stream
						// lines up with the next known header: 0x00, 0x40 and so on become a frame
						// starting with 0x40.
						if (currentData.length > 1) {
							System.out
									.println("ERROR: Undefined message (unknown header), discarting first byte");
							currentData = Arrays.copyOfRange(currentData, 1, currentData.length);
							reentry = true;
						} else {
							reentry = false;
						}
						break;
					}

				}

				// A remainder of fewer than two bytes cannot be matched yet, so it waits in
				// extraData for the next call.
				if (extraData != null && extraData.length < 2) {
					reentry = false;
				}
			} while (reentry);

			System.gc(); // Request garbage collection
		}
	}

	/**
	 * Writes currentConfiguration into the controls. The PPR shown is fResolution / 4 with no
	 * decimals (4096 shows 1024); the Z position uses Locale.ROOT so its dot decimal still parses
	 * in the text listener.
	 */
	private void refreshConfigView() {
		/*
		 * Refresh the display with the new values
		 */
		PPRTextField.setText(String.format("%.0f", currentConfiguration.getfResolution() / 4));

		// Refresh input switches view
		VoltageControlTTLRadioButton.setSelected(currentConfiguration.getVoltage());
		// The HTL button, the CCW button and the 90° button below are always set to the opposite
		// of their partner, so each pair has exactly one selected.
		VoltageControlHTLRadioButton.setSelected(!currentConfiguration.getVoltage());

		// Change the direction view state
		DirectionCWRadioButton.setSelected(currentConfiguration.getDirection());
		DirectionCCWRadioButton.setSelected(!currentConfiguration.getDirection());
		// The LEDs of the current-configuration panel follow the same flags as the editing
		// controls.
		CCCWLed.setOn(currentConfiguration.getDirection());
		CCCCWLed.setOn(!currentConfiguration.getDirection());

		// Change the invert output view state
		OAInvertedCheckBox.setSelected(currentConfiguration.getOutputAInverted());
		OBInvertedCheckBox.setSelected(currentConfiguration.getOutputBInverted());
		OZInvertedCheckBox.setSelected(currentConfiguration.getOutputZInverted());

		// Change default Z position view state
		PulsePositionTextField
				.setText(String.format(Locale.ROOT, "%.2f", currentConfiguration.getzPulsePosition()));

		// Change the Z pulse width view
		FlexcountZPulseWidth180RadioButton.setSelected(currentConfiguration.getzPulseWidth());
		FlexcountZPulseWidth90RadioButton.setSelected(!currentConfiguration.getzPulseWidth());

		// Refresh the current configuration panel
		CCPPRTextField.setText(String.format("%.0f", currentConfiguration.getfResolution() / 4));
		CCAInvertedLed.setOn(currentConfiguration.getOutputAInverted());
		CCBInvertedLed.setOn(currentConfiguration.getOutputBInverted());
		CCZInvertedLed.setOn(currentConfiguration.getOutputZInverted());
		// The width is shown as text, from the same flag as the radio buttons.
		CCZPWidthTextField.setText(currentConfiguration.getzPulseWidth() ? "180º" : "90º");
	}

	private void setParamsDevice() {

		// Posted to the FX thread because processData calls it from the thread that delivers
		// serial data.
		Platform.runLater(new Runnable() {
			@Override
			public void run() {

				try {

					// Each ID reply adds one more device node; only initializeTreeDevices removes
					// them.
					final TreeItem<String> nodeDevice = new TreeItem<String>("Device "
							+ currentDevice.getModelNumber());
					nodeDevice.getChildren().addAll(
							new TreeItem<String>("Serial Num.: " + currentDevice.getSerialNum()),
							new TreeItem<String>("M. Date: "
									+ currentDevice.getManufacturingdate().toString()));

					rootNode.getChildren().add(nodeDevice);

					// The cell factory is set again on each call; every cell it makes gets the
					// Disconnect context menu.
					DevicesTreeView
							.setCellFactory(new Callback<TreeView<String>, TreeCell<String>>() {
								@Override
								public TreeCell<String> call(final TreeView<String> cellView) {
									return new PrincipalPageClientController.TextFieldTreeCellImpl();
								}
							});

				} catch (final Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Process the data received about the signals sent by the device during
	 * real time process and updates the counter gauge.
	 * 
	 * @param signals
	 * @param cups
	 *            current position
	 * @param dirch
	 * @param rev
	 * @param PPR
	 */
	private void processSignals(final byte signals, final long cups,
			final long dirch, long rev, final long PPR) {
		// Ignore data received once real time has been switched off
		if (RealTimeButton.getText().equals("OFF")) {
			return;
		}

		// Bit 3 of the signal nibble is the direction: 1 is handled as positive, anything else as
		// negative.
		final int dir = (byte) ((signals >> 3) & 0x01); // direction bit

		// The first sample after a read only records direction, revolution count and position,
		// because there is no earlier sample to compare it with.
		if (isFirstTimeReadRealTime) {
			isFirstTimeReadRealTime = false;
			lastDir = dir;
			lastRev = rev; // Get the first rev
			pvps = cups;

			return;
		}

		long pps = 0;

		long revsToAdd = 0;
		long newPCups = 0;

		// The running sum is shown at once, but the same field gets the degree value further down
		// in this call.
		turnCounter = turnCounter + (int) rev; // Index that store number of
		// turns given
		CounterChartTextField.setText(Long.toString(turnCounter)); // Chart

		revsToAdd = rev;
		newPCups = cups;

		// Position change since the last sample plus whole revolutions; a smaller position in the
		// positive direction means the count wrapped past PPR. With PPR 1000, previous 900, now
		// 100 and rev 1: one revolution is removed and pps = 100 + (1000 - 900) = 200.
		if (dir == 1) // Positive direction
		{
			if (newPCups >= pvps) {
				pps = (newPCups - pvps + revsToAdd * PPR) * 4;
			} else {
				/*
				 * This means that there is an overflow
				 */
				revsToAdd--; // Remove current revolution
				if (revsToAdd < 0) { // Not allow negative revolutions
					revsToAdd = 0;
				}
				pps = (newPCups + (PPR - pvps) + revsToAdd * PPR) * 4;
			}
		} else // Negative direction
		{
			// Mirror of the positive case: with PPR 1000, previous 100, now 900 and rev 0, the
			// wrap gives pps = 100 + (1000 - 900) = 200.
			if (newPCups < pvps) {
				pps = (pvps - newPCups + revsToAdd * PPR) * 4;
			} else {
				/*
				 * This means that there is an overflow
				 */
				revsToAdd--; // Remove current revolution
				if (revsToAdd < 0) { // Not allow negative revolutions
					revsToAdd = 0;
				}
				pps = (pvps + (PPR - newPCups) + revsToAdd * PPR) * 4;
			}
		}

		pps = pps / 4;

		PPRCounter = PPR;

		System.out.println("Position = " + newPCups + "   PrPosition = " + pvps
				+ "   PPR = " + PPR + "   PPS =  " + pps + "   Dir =  " + dir
				+ "   DirCH = " + dirch + "   Rev = " + rev);

		/*
		 * Processing of the Gauge
		 */
		final double degrees = (Math.min(Math.max(0, newPCups), PPR) / (PPR * 1.0) * 360);
		// The position is clamped to 0..PPR and turned into degrees: 250 of PPR 1000 gives 90,
		// which both the gauge and the text field show.
		counterGaugeController.setValue(degrees);
		CounterChartTextField.setText(new StringBuilder().append((int) degrees).toString());

		long ppsPlot = pps * 2;
		int escale = 0;
		final int mppp = 20;
		if (ppsPlot >= 0 && ppsPlot < mppp) {
			escale = 1;
		} else if (ppsPlot >= mppp && ppsPlot < mppp * 5) {
			escale = 5;
		} else if (ppsPlot >= mppp * 5 && ppsPlot < mppp * 10) {
			escale = 10;
		} else if (ppsPlot >= mppp * 50 && ppsPlot < mppp * 100) {
			escale = 100;
		} else if (ppsPlot >= mppp * 100 && ppsPlot < mppp * 500) {
			escale = 500;
		} else if (ppsPlot >= mppp * 500 && ppsPlot < mppp * 1000) {
			escale = 1000;
		} else if (ppsPlot >= mppp * 1000 && ppsPlot < mppp * 5000) {
			escale = 5000;
		} else if (ppsPlot >= mppp * 5000 && ppsPlot < mppp * 10000) {
			escale = 10000;
		} else if (ppsPlot >= mppp * 10000 && ppsPlot < mppp * 50000) {
			escale = 50000;
		} else if (ppsPlot >= mppp * 50000 && ppsPlot < mppp * 100000) {
			escale = 100000;
		} else if (ppsPlot >= mppp * 100000 && ppsPlot < mppp * 500000) {
			escale = 500000;
		} else if (ppsPlot >= mppp * 500000 && ppsPlot < mppp * 1000000) {
			escale = 1000000;
		} else if (ppsPlot >= mppp * 1000000 && ppsPlot < mppp * 5000000) {
			escale = 5000000;
		} else if (ppsPlot >= mppp * 5000000 && ppsPlot < mppp * 10000000) {
			escale = 10000000;
		} else {
			escale = 500000000;
		}

		ppsPlot = ppsPlot / escale;

		// This sample becomes the reference for the next call.
		lastDir = dir;
		lastRev = rev;
		pvps = cups;
	}

	/**
	 * Show info about the communication protocol
	 * 
	 * @param type
	 * @param typeProtocol
	 * @param typeError
	 */
	private void showInfo(final boolean type, final byte typeProtocol, final byte typeError) {
		String text = "";
		if (type) {
			text = "ACK: " + ProtocolFormat.typeComand(typeProtocol);
		} else {
			text = "NAK: " + ProtocolFormat.typeComand(typeProtocol)
					+ ProtocolFormat.TypeErrorName(typeError);
			ProtocolFormat.typeComand(typeProtocol).equals((byte) -128);
		}

		/*
		 * Wait between responses
		 */
		try {
			// Called from processData while its lock is held, so each ACK or NAK delays the
			// parsing of later frames by 50 ms.
			Thread.sleep(50);
		} catch (final InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Creates a list of radio buttons and groups them in a toggle
	 * 
	 * @param rb
	 *            radioButtons to include in the toggle
	 * @return toggle
	 */
	private ToggleGroup createToggle(final RadioButton... rb) {
		// Adds every given button to one new group and returns that group.
		final ToggleGroup toggle = new ToggleGroup();
		for (final RadioButton radioButton : rb) {
			radioButton.setToggleGroup(toggle);
		}
		return toggle;
	}

	/**
	 * Inner class to change the cell for a TreeView
	 */
	private final class TextFieldTreeCellImpl extends TreeCell<String> {

		/** TextField of the cell */
		private TextField textField;

		/** ContextMenu of the cell */
		private ContextMenu addMenu = new ContextMenu();

		/**
		 * Constructor
		 */
		public TextFieldTreeCellImpl() {
			// The only menu entry ends the session through disconnectDevice: port menu cleared,
			// stream stopped, tree and state reset, port closed.
			final MenuItem addMenuItem = new MenuItem("Disconnect");
			addMenu.getItems().add(addMenuItem);
			addMenuItem.setOnAction(new EventHandler() {

				@Override
				public void handle(final Event t) {
					disconnectDevice();
				}
			});
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see javafx.scene.control.Cell#updateItem(java.lang.Object, boolean)
		 */
		@Override
		public void updateItem(final String item, final boolean empty) {
			// The TreeCell base update has to run before this cell's text and graphic are changed.
			super.updateItem(item, empty);

			// The menu is attached to every cell, empty ones included, before the branches below
			// run.
			this.setContextMenu(addMenu);

			if (empty) {
				setText(null);
				setGraphic(null);
			} else {
				if (isEditing()) {
					if (textField != null) {
						textField.setText(getString());
					}
					setText(null);
					setGraphic(textField);
				} else {
					// A cell that is not being edited shows the item's text and the graphic of its
					// tree item.
					setText(getString());
					setGraphic(getTreeItem().getGraphic());
					if (!getTreeItem().isLeaf() && getTreeItem().getParent() != null) {
						this.setContextMenu(addMenu);
					}
				}
			}
		}

		/**
		 * It returns the item of the cell or an empty String
		 * 
		 * @return String
		 */
		private String getString() {
			// A null item is shown as an empty string, never as "null".
			return getItem() == null ? "" : getItem().toString();
		}
	}
}
