/*
 * Drives the main configuration and monitoring page for a connected encoder device: it binds the
 * FXML controls, copies their values into the inherited currentConfiguration, and hands that
 * configuration to protocolManager for RAM and EEPROM reads and writes. When device data or a
 * loaded model arrives, refreshConfigView copies the configuration back into the controls, and
 * refreshRealTimeView feeds live readings to the LEDs, gauges and chart. Two flags coordinate
 * these paths. isInitializated stays false until myInitialize has populated the controls, and
 * isPrinting is true while refreshConfigView writes them. fillModelWithForm and principalHandler
 * return early in either case, so programmatic selection changes are not written back into the
 * configuration.
 */
package org.calmenex.hohner.view;

import eu.hansolo.enzo.experimental.led.Led;
import eu.hansolo.enzo.gauge.Gauge;

import java.io.IOException;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.ToolBar;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.AnchorPane;
import javafx.util.StringConverter;

import org.calmenex.hohner.model.Alarm;
import org.calmenex.hohner.model.Configuration;
import org.calmenex.hohner.model.FxUtil;
import org.calmenex.hohner.model.ModelI;

public class PrincipalPageController extends Controller {

	ObservableList<Integer> ResolutionItems = FXCollections.observableArrayList();

	//Speed Gauge
	private SpeedGaugeController speedGaugeController;
	//Position Gauge
	private PositionGaugeController positionGaugeController;
	// Signal Graphic
	private ChartController chartController;
	//Model pointer
	private ModelI currentModel;

	/**
	 * Set false at the start of myInitialize and true only after every control has its items,
	 * groups and converter. Event handlers that fire during that setup are ignored.
	 */
	public boolean isInitializated = false;
	/**
	 * True only for the duration of refreshConfigView. The guard in fillModelWithForm and
	 * principalHandler reads it, so the selection changes made by the refresh do not feed back
	 * into currentConfiguration.
	 */
	public boolean isPrinting = false;

	@FXML
	private ToolBar MainToolBar;
	
	@FXML
	private Button DeviceButton;
	
	@FXML
	private Button HybridButton;

	@FXML
	private Button ConfigurationButton;

	@FXML
	private Button MonitoringButton;
	
	@FXML
	private Button ModelsDBButton;

	@FXML
	private Label NonIntrusiveMessagesPlaceholder;

	@FXML
	private ComboBox<Label> exportChoiceButton;

	@FXML
	private Button AlarmButton;

	@FXML
	private SplitPane ConfigurationSplitPanel;

	@FXML
	private AnchorPane SpeedAnchorPane;

	@FXML
	private AnchorPane PositionAnchorPane;

	@FXML
	private RadioButton SPIRadioButton;

	@FXML
	private RadioButton SSIRadioButton;

	@FXML
	private TextField VoltageOutputTextField;

	@FXML
	private Led CWLed;

	@FXML
	private Led CCWLed;

	@FXML
	private TextField PPSTextField;

	@FXML
	private TextField AngleTextField;

	@FXML
	private Button RealTimeButton;

	@FXML
	private TextField CounterChartTextField;

	@FXML
	private TitledPane SignalTitledPanel;

	@FXML
	private Led ICLNBErrorLed;

	@FXML
	private Led ÂµCErrorLed;

	@FXML
	private Led DriverErrorLed;

	@FXML
	private Led PowerErrorLed;

	@FXML
	private Led TOLed;

	@FXML
	private Led HumidityLed;

	@FXML
	private Led ERRPErrorLed;

	@FXML
	private Led ERRSErrorLed;

	@FXML
	private Led SPILed;

	@FXML
	private Led LowTTLLed;

	@FXML
	private Led LowHTLLed;

	/*
	 * Alarms histories's table
	 */
	@FXML
	private TableView<Alarm> alarmsHistoryTable;

	@FXML
	private TableColumn<Alarm, String> CodeTableColumn;

	@FXML
	private TableColumn<Alarm, String> TypeTableColumn;

	@FXML
	private TableColumn<Alarm, String> SourceTableColumn;

	@FXML
	private TableColumn<Alarm, String> NameTableColumn;

	@FXML
	private TableColumn<Alarm, String> DescriptionTableColumn;

	@FXML
	private TableColumn<Alarm, String> DateTableColumn;

	@FXML
	private Button ResetButton;

	@FXML
	private Button SaveModelButton;

	@FXML
	private Button LoadModelButton;

	@FXML
	private Button ReadEncoderButton;

	@FXML
	private Button WriteEncoderButton;

	@FXML
	private TextField  ModelTextFileld;

	@FXML
	private Button ShowTablePRButton;

	@FXML
	private Button HexEditorButton;

	@FXML
	private Button RefreshButton;

	@FXML
	private Button InitializeDeviceButton;  

	@FXML
	private CheckBox RealTimeCheckBox;

	//Tab Sensor

	@FXML
	private RadioButton VoltageControlTTLRadioButton;

	@FXML
	private RadioButton VoltageControlHTLRadioButton;

	/**
	 * This and the other ToggleGroup fields are assigned by createToggle in
	 * initializeConfigurationOptions. Each group makes its pair of radio buttons mutually
	 * exclusive, so selecting one deselects the other.
	 */
	private ToggleGroup VoltageControlRadioButtonsGroup;

	@FXML
	private RadioButton DirectionCWRadioButton;

	@FXML
	private RadioButton DirectionCCWRadioButton;

	private ToggleGroup DirectionRadioButtonsGroup;

	@FXML
	private RadioButton LCCControlTypeSquareRadioButton;

	@FXML
	private RadioButton LCCControlTypeSumRadioButton;

	@FXML
	private Button LCCControlValueADDButton;

	@FXML
	private Button LCCControlValueButton;

	@FXML
	private ComboBox<String>  ControlValueComboBox;

	private ToggleGroup LCCControlTypeRadioButtonsGroup;

	@FXML
	private ComboBox<String>  GainRangeComboBox;

	@FXML
	private ComboBox<String>  GainSineComboBox;

	@FXML
	private ComboBox<String>  GainCosineComboBox;

	@FXML
	private ComboBox<String>  OffsetPSineComboBox;

	@FXML
	private ComboBox<String>  OffsetNSineComboBox;

	@FXML
	private ComboBox<String>  OffsetPCosineComboBox;

	@FXML
	private ComboBox<String>  OffsetNCosineComboBox;

	@FXML
	private TextField HTLDrMinTextFileld;

	@FXML
	private TextField HTLDrMaxTextFileld;

	@FXML
	private TextField  TTLLowTextFileld;

	//Tab Interpolator

	@FXML
	private ComboBox<String>  IResolutionComboBox;

	@FXML
	private TextField MaxSinCosTextFileld;

	@FXML
	private CheckBox IStateCheckBox;

	@FXML
	private CheckBox IFilterCheckBox;

	//Tab Flexcount

	@FXML
	private CheckBox FStateCheckBox;

	@FXML
	private CheckBox FStopCheckBox;

	@FXML
	private RadioButton FlexcountOutputLowRadioButton;  

	@FXML
	private RadioButton FlexcountOutputNormalRadioButton;

	@FXML
	private RadioButton FlexcountORFlexcountRadioButton;

	@FXML
	private RadioButton FlexcountORMaximumRadioButton;

	@FXML
	private RadioButton FlexcountZPulseWidth180RadioButton;  

	@FXML
	private RadioButton FlexcountZPulseWidth90RadioButton;  

	@FXML
	private ComboBox<Integer>  FResolutionComboBox;

	@FXML
	private ComboBox<String>  FHysteresisComboBox;

	@FXML
	private TextField IResolutionTextField;

	@FXML
	private CheckBox OAInvertedCheckBox;

	@FXML
	private CheckBox OBInvertedCheckBox;

	@FXML
	private CheckBox OZInvertedCheckBox;

	@FXML
	private TextField  PulsePositionTextField;

	@FXML
	private Group FlexcountGroup;

	private ToggleGroup FOutputRadioButtonsGroup;

	private ToggleGroup FlexcountORRadioButtonsGroup;

	private ToggleGroup FlexcountZPulseWidthRadioButtonsGroup;

	// Tab Oscillator

	@FXML
	private ComboBox<String>  OscilatorComboBox;

	//Tab Shift Register

	@FXML
	private RadioButton  SROutputMSBRadioButton;  

	@FXML
	private RadioButton  SROutput1RadioButton;

	@FXML
	private RadioButton  SROutputFormatGrayRadioButton;  

	@FXML
	private RadioButton SROutputFormatBinaryRadioButton;

	@FXML
	private ComboBox<String> SRLengthComboBox;  

	@FXML
	private CheckBox ReversalDirectionCheckBox;  

	private ToggleGroup SROutputRadioButtonsGroup;

	private ToggleGroup SROutputFormatRadioButtonsGroup;

	//Tab Incremental Output and Industrial Input/Output

	@FXML
	private RadioButton IOABZIncrementalRadioButton;

	@FXML
	private RadioButton IOABZTristateRadioButton;

	@FXML
	private ComboBox<String> IOComboBox;

	private ToggleGroup IOABZRadioButtonsGroup;


	@Override
	public void myInitialize(){
		isInitializated = false;
		// Marks the next real-time read as the first one, so the protocol side treats the next
		// session as new.
		protocolManager.isFirstTimeReadRealTime = true;
		initializeTreeDevices();
		initializeCurrentVar();
		initializeStateOptions();
		initializeConfigurationOptions();
		//Speed Gauge
		speedGaugeController = new SpeedGaugeController();
		// Each gauge replaces whatever the anchor pane held, so repeated initialisation does not
		// stack gauges.
		Gauge speedGauge = speedGaugeController.createGauge();
		speedGauge.setPrefSize(150, 150);
		SpeedAnchorPane.getChildren().setAll(speedGauge);
		//Position Gauge
		positionGaugeController = new PositionGaugeController();
		Gauge positionGauge = positionGaugeController.createGauge();
		positionGauge.setPrefSize(150, 150);
		PositionAnchorPane.getChildren().setAll(positionGauge);
		//Chart
		chartController = new ChartController();
		SignalTitledPanel.setContent(chartController.createChart());
		//Alarms
		AlarmsController.getInstance().setAlarmsFromLaboratory(ICLNBErrorLed,ÂµCErrorLed,DriverErrorLed,PowerErrorLed,TOLed,HumidityLed,ERRPErrorLed,ERRSErrorLed,
				SPILed,LowTTLLed,LowHTLLed);
		AlarmsHistoryController.getInstance().initialize(alarmsHistoryTable,CodeTableColumn,TypeTableColumn,SourceTableColumn,NameTableColumn,DescriptionTableColumn,DateTableColumn);

		// add autocomplete feature
		FxUtil.autoCompleteComboBox(FResolutionComboBox, FxUtil.AutoCompleteMode.STARTS_WITH);
		// The Flexcount resolution box holds Integer items but is also editable through
		// autocomplete, so typed text must be converted. Null maps to null in both directions.
		// Text that is not an integer, such as "12a", prints the stack trace and yields null
		// rather than throwing.
		FResolutionComboBox.setConverter(new StringConverter<Integer>() {

			@Override
			public String toString(Integer object) {
				if (object == null)
					return null;
				else
					return object.toString();
			}

			@Override
			public Integer fromString(String string) {
				if (string == null) {
					return null;
				} else {
					try {
						return Integer.parseInt(string);
					} catch (NumberFormatException ex) {
						ex.printStackTrace();
						return null;
					}
				}
			}
		});
		isInitializated = true;
		// Runs after the flag is raised. The export menu does not go through the guarded handlers,
		// so its position here only reflects setup order.
		initializeExportMenu();
	}

	private void initializeStateOptions() {
		// The group is kept only in a local variable. Once both buttons belong to it, they exclude
		// each other; the reference itself is no longer needed.
		ToggleGroup voltageOutputRadioButtonsGroup = new ToggleGroup();
		SPIRadioButton.setToggleGroup(voltageOutputRadioButtonsGroup);
		SSIRadioButton.setToggleGroup(voltageOutputRadioButtonsGroup);
	}

	/**
	 * Each combo box receives a list loaded from an FXML resource and then a default index. For
	 * example, gain sine and cosine start at entry 32 and the four offsets start at entry 64.
	 * These are list positions, not values, and fillModelWithForm later stores the selected index,
	 * not the item text, into the configuration.
	 */
	private void initializeConfigurationOptions() {
		//VoltageControlTTLRadioButton
		VoltageControlRadioButtonsGroup = createToggle(VoltageControlTTLRadioButton, VoltageControlHTLRadioButton);

		// DirectionCWRadioButton
		DirectionRadioButtonsGroup = createToggle(DirectionCWRadioButton, DirectionCCWRadioButton);

		//LCCControlTypeSquareRadioButton 
		LCCControlTypeRadioButtonsGroup = createToggle(LCCControlTypeSquareRadioButton, LCCControlTypeSumRadioButton);

		//GainRangeComboBox
		GainRangeComboBox.setItems(getValueResources("GainRangeValues.fxml"));
		GainRangeComboBox.getSelectionModel().select(1);
		//GainSineComboBox
		GainSineComboBox.setItems(getValueResources("GainSineCosineValues.fxml"));
		// Gain sine and gain cosine load the same resource, but each call loads its own list
		// instance, so their selections stay independent.
		GainSineComboBox.getSelectionModel().select(32);
		//GainCosineComboBox
		GainCosineComboBox.setItems(getValueResources("GainSineCosineValues.fxml"));
		GainCosineComboBox.getSelectionModel().select(32);
		//OffsetPSineComboBox
		OffsetPSineComboBox.setItems(getValueResources("OffsetValues.fxml"));
		OffsetPSineComboBox.getSelectionModel().select(64);
		//OffsetNSineComboBox
		OffsetNSineComboBox.setItems(getValueResources("OffsetValues.fxml"));
		OffsetNSineComboBox.getSelectionModel().select(64);
		//OffsetPCosineComboBox
		OffsetPCosineComboBox.setItems(getValueResources("OffsetValues.fxml"));
		OffsetPCosineComboBox.getSelectionModel().select(64);
		//OffsetNCosineComboBox
		OffsetNCosineComboBox.setItems(getValueResources("OffsetValues.fxml"));
		OffsetNCosineComboBox.getSelectionModel().select(64);


		//ControlValueComboBox
		ControlValueComboBox.setItems(getValueResources("LEDControlValuesSquare.fxml"));
		ControlValueComboBox.getSelectionModel().select(32);

		//OscilatorComboBox
		OscilatorComboBox.setItems(getValueResources("OscilatorValues.fxml"));
		// The oscillator, interpolator resolution, hysteresis, shift register length and
		// incremental output boxes all start at their first entry.
		OscilatorComboBox.getSelectionModel().select(0);
		//IResolutionComboBox

		IResolutionComboBox.setItems(getValueResources("InterpolatorResolutionValues.fxml"));
		IResolutionComboBox.getSelectionModel().select(0);

		//FHysteresisComboBox
		FHysteresisComboBox.setItems(getValueResources("Hysteresis8bValues.fxml"));
		FHysteresisComboBox.getSelectionModel().select(0);

		//FlexcountOutputLowRadioButton & other RadioButtons
		FOutputRadioButtonsGroup = createToggle(FlexcountOutputLowRadioButton, FlexcountOutputNormalRadioButton);
		FlexcountORRadioButtonsGroup = createToggle(FlexcountORFlexcountRadioButton, FlexcountORMaximumRadioButton);
		FlexcountZPulseWidthRadioButtonsGroup = createToggle(FlexcountZPulseWidth180RadioButton, FlexcountZPulseWidth90RadioButton);

		SRLengthComboBox.setItems(getValueResources("SRLengthValues.fxml"));
		SRLengthComboBox.getSelectionModel().select(0);
		//SROutputRadioButtons
		SROutputRadioButtonsGroup = createToggle(SROutputMSBRadioButton, SROutput1RadioButton);
		//SROutputFormatRadioButtons
		SROutputFormatRadioButtonsGroup = createToggle(SROutputFormatGrayRadioButton, SROutputFormatBinaryRadioButton);

		//IOComboBox
		IOComboBox.setItems(getValueResources("IncrementalOutputValues.fxml"));
		IOComboBox.getSelectionModel().select(0);
		//ABZandTristatelOutputRadioButtons
		IOABZRadioButtonsGroup = createToggle(IOABZTristateRadioButton, IOABZIncrementalRadioButton);
	}


	// ########### COMBOBOX OPTIONS BUTTONS ##########################

	@FXML
	private void handleInitializeDevice(){
		mainApp.showInitialize();

	}

	@FXML
	private void handleAddGainRange(){
		GainRangeComboBox.getSelectionModel().selectNext();
	}

	@FXML
	private void handleSubtractGainRange(){
		GainRangeComboBox.getSelectionModel().selectPrevious();
	}

	@FXML
	private void handleAddGainSine(){
		GainSineComboBox.getSelectionModel().selectNext();
	}

	@FXML
	private void handleSubtractGainSine(){
		GainSineComboBox.getSelectionModel().selectPrevious();
	}

	@FXML
	private void handleAddGainCosine(){
		GainCosineComboBox.getSelectionModel().selectNext();
	}

	@FXML
	private void handleSubtractGainCosine(){
		GainCosineComboBox.getSelectionModel().selectPrevious();
	}

	@FXML
	private void handleAddOffsetPSine(){
		OffsetPSineComboBox.getSelectionModel().selectNext();
	}

	@FXML
	private void handleSubtractOffsetPSine(){
		OffsetPSineComboBox.getSelectionModel().selectPrevious();
	}

	@FXML
	private void handleAddOffsetNSine(){
		OffsetNSineComboBox.getSelectionModel().selectNext();
	}

	@FXML
	private void handleSubtractOffsetNSine(){
		OffsetNSineComboBox.getSelectionModel().selectPrevious();
	}

	@FXML
	private void handleAddOffsetPCosine(){
		OffsetPCosineComboBox.getSelectionModel().selectNext();
	}

	@FXML
	private void handleSubtractOffsetPCosine(){
		OffsetPCosineComboBox.getSelectionModel().selectPrevious();
	}

	@FXML
	private void handleAddOffsetNCosine(){
		OffsetNCosineComboBox.getSelectionModel().selectNext();
	}

	@FXML
	private void handleSubtractOffsetNCosine(){
		OffsetNCosineComboBox.getSelectionModel().selectPrevious();
	}

	@FXML
	private void handleAddControlValue(){
		ControlValueComboBox.getSelectionModel().selectNext();
	}

	@FXML
	private void handleSubtractControlValue(){
		ControlValueComboBox.getSelectionModel().selectPrevious();
	}

	@FXML
	private void handleAddOscilator(){
		OscilatorComboBox.getSelectionModel().selectNext();
	}

	@FXML
	private void handleSubtractOscilator(){
		OscilatorComboBox.getSelectionModel().selectPrevious();
	}

	@FXML
	private void handleAddIResolution(){
		IResolutionComboBox.getSelectionModel().selectPrevious();
	}

	@FXML
	private void handleSubtractIResolution(){
		IResolutionComboBox.getSelectionModel().selectNext();
	}

	@FXML
	private void handleAddFHysteresis(){
		FHysteresisComboBox.getSelectionModel().selectNext();
	}

	@FXML
	private void handleSubtractFHysteresis(){
		FHysteresisComboBox.getSelectionModel().selectPrevious();
	}

	@FXML
	private void handleAddSRLength(){
		SRLengthComboBox.getSelectionModel().selectPrevious();
	}

	@FXML
	private void handleSubtractSRLength(){
		SRLengthComboBox.getSelectionModel().selectNext();
	}

	@FXML
	private void handleAddIO(){
		IOComboBox.getSelectionModel().selectNext();
	}

	@FXML
	private void handleSubtractIO(){
		IOComboBox.getSelectionModel().selectPrevious();
	}

	@FXML
	private void handleHexEditor() {
		mainApp.showHexEditor();
	}

	@FXML
	private void emptyAlarms(){
		DataBaseController.getInstance().deleteAlarms();
		AlarmsHistoryController.getInstance().close();
		AlarmsHistoryController.getInstance().fillTableFromDB(currentDevice.getSerialNum());
	}

	//#################  METHODS #########################################

	private void fillModelWithForm (){
		// Copies every control into currentConfiguration. Nothing is written while the page is
		// uninitialised, while a refresh is in progress, or while the protocol is reading. The
		// guard stops device data from being overwritten by a half-updated form.
		try {
			if (!isInitializated || isPrinting || protocolManager.isReading) return;

			if (VoltageControlTTLRadioButton.isSelected()) currentConfiguration.setVoltage(true);
			else currentConfiguration.setVoltage(false);

			// Double.parseDouble throws on empty or non-numeric text. The catch at the end then
			// only prints the trace, so fields set before the failing one keep their new values
			// and every later field keeps its old value.
			currentConfiguration.setHTLDrMin(Double.parseDouble(HTLDrMinTextFileld.getText()));
			currentConfiguration.setHTLDrMax(Double.parseDouble(HTLDrMaxTextFileld.getText()));
			currentConfiguration.setTTLLow(Double.parseDouble(TTLLowTextFileld.getText()));

			if (IStateCheckBox.isSelected()) currentConfiguration.setiState(true);
			else currentConfiguration.setiState(false);

			currentConfiguration.setiResolution(IResolutionComboBox.getSelectionModel().getSelectedIndex());

			// These two checkboxes are stored inverted: a checked filter box sets iFilter false,
			// and a checked Flexcount state box sets fState false. refreshConfigView applies the
			// same inversion in reverse.
			if (IFilterCheckBox.isSelected()) currentConfiguration.setiFilter(false);
			else currentConfiguration.setiFilter(true);

			if (FStateCheckBox.isSelected()) currentConfiguration.setfState(false);
			else currentConfiguration.setfState(true);

			if (FStopCheckBox.isSelected()) currentConfiguration.setfStop(true);
			else currentConfiguration.setfStop(false);

			// An empty Flexcount resolution selection is stored as 0 instead of failing.
			currentConfiguration.setfResolution((FResolutionComboBox.getValue()!=null?FResolutionComboBox.getValue():0));
			currentConfiguration.setfHysteresis(FHysteresisComboBox.getSelectionModel().getSelectedIndex());
			//output: true-->low, false-->normal
			if (!FlexcountOutputLowRadioButton.isSelected()) currentConfiguration.setOutput(false);
			else currentConfiguration.setOutput(true);
			//oResolution: true-->flexcount, false-->maximum
			if (!FlexcountORFlexcountRadioButton.isSelected()) currentConfiguration.setoResolution(false);
			else currentConfiguration.setoResolution(true);

			//direction: true-->CW, false-->CCW
			if (DirectionCWRadioButton.isSelected()) currentConfiguration.setDirection(true);
			else currentConfiguration.setDirection(false);

			if (OAInvertedCheckBox.isSelected()) currentConfiguration.setOutputAInverted(true);
			else currentConfiguration.setOutputAInverted(false);

			if (OBInvertedCheckBox.isSelected()) currentConfiguration.setOutputBInverted(true);
			else currentConfiguration.setOutputBInverted(false);

			if (OZInvertedCheckBox.isSelected()) currentConfiguration.setOutputZInverted(true);
			else currentConfiguration.setOutputZInverted(false);

			currentConfiguration.setzPulsePosition(Double.parseDouble(PulsePositionTextField.getText()));

			//zPulseWidth: false-->90 degree, true--> 180 degree
			if (!FlexcountZPulseWidth180RadioButton.isSelected()) currentConfiguration.setzPulseWidth(false);
			else currentConfiguration.setzPulseWidth(true);

			// The oscillator, gain, offset, shift register, incremental output and control value
			// fields all store the combo box position, not the displayed text. For example, gain
			// sine left at its default stores 32.
			currentConfiguration.setOscilator(OscilatorComboBox.getSelectionModel().getSelectedIndex());

			currentConfiguration.setGainRange(GainRangeComboBox.getSelectionModel().getSelectedIndex());
			currentConfiguration.setGainSine(GainSineComboBox.getSelectionModel().getSelectedIndex());
			currentConfiguration.setGainCosine(GainCosineComboBox.getSelectionModel().getSelectedIndex());
			currentConfiguration.setOffsetPSine(OffsetPSineComboBox.getSelectionModel().getSelectedIndex());
			currentConfiguration.setOffsetNSine(OffsetNSineComboBox.getSelectionModel().getSelectedIndex());
			currentConfiguration.setOffsetPCosine(OffsetPCosineComboBox.getSelectionModel().getSelectedIndex());
			currentConfiguration.setOffsetNCosine(OffsetNCosineComboBox.getSelectionModel().getSelectedIndex());

			//outputSR: true-->MSB, false-->1
			if (!SROutputMSBRadioButton.isSelected()) currentConfiguration.setOutputSR(false);
			else currentConfiguration.setOutputSR(true);

			//outputFormat: true-->Gray, false-->Binary
			if (!SROutputFormatGrayRadioButton.isSelected()) currentConfiguration.setOutputFormat(false);
			else currentConfiguration.setOutputFormat(true);

			currentConfiguration.setShiftRegisterLength(SRLengthComboBox.getSelectionModel().getSelectedIndex());
			currentConfiguration.setIncrementalOutput(IOComboBox.getSelectionModel().getSelectedIndex());
			// The ABZ pin output flag is true when the incremental radio button is selected and
			// false when tristate is selected.
			currentConfiguration.setABZPinOutput(IOABZIncrementalRadioButton.isSelected());


			currentConfiguration.setControlValue(ControlValueComboBox.getSelectionModel().getSelectedIndex());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Requires iResolution to be a valid index into the interpolator list, because
	 * list.get(resipo) reads that entry for the text field. The hysteresis list is replaced and
	 * reset to entry 0 on every call. The Flexcount resolution list is rebuilt only when its size
	 * does not already match the mode. For example, resipo 1 with 65536 items does not match
	 * 32768, so the list is refilled with 4..131072 in steps of 4 and entry 0, the value 4, is
	 * selected.
	 */
	private void handleResolutionRelatedParams() {
		int resipo = (int) currentConfiguration.getiResolution();
		ObservableList<String> list = getValueResources("InterpolatorMaxSinCosFValues.fxml");

		IResolutionTextField.setText(list.get(resipo));

		// Mode 0 and any value above 2 behave alike: 8-bit hysteresis and resolutions up to
		// 262144, which gives 262144 / 4 = 65536 items.
		if (resipo == 0) {
			FHysteresisComboBox.setItems(getValueResources("Hysteresis8bValues.fxml"));
			FHysteresisComboBox.getSelectionModel().select(0);
			if (FResolutionComboBox.getItems().size()!=65536){
				fillItemsFResolution(262144);
				FResolutionComboBox.getSelectionModel().select(0);
			}

		}
		else if (resipo == 1) {
			FHysteresisComboBox.setItems(getValueResources("Hysteresis7bValues.fxml"));
			FHysteresisComboBox.getSelectionModel().select(0);
			if (FResolutionComboBox.getItems().size()!=32768){
				fillItemsFResolution(131072);
				FResolutionComboBox.getSelectionModel().select(0);
			}
		}
		else if (resipo == 2){
			FHysteresisComboBox.setItems(getValueResources("Hysteresis6bValues.fxml"));
			FHysteresisComboBox.getSelectionModel().select(0);
			if (FResolutionComboBox.getItems().size()!=16384){
				fillItemsFResolution(65536);
				FResolutionComboBox.getSelectionModel().select(0);
			}
		} else {
			FHysteresisComboBox.setItems(getValueResources("Hysteresis8bValues.fxml"));
			FHysteresisComboBox.getSelectionModel().select(0);
			if (FResolutionComboBox.getItems().size()!=65536){
				fillItemsFResolution(262144);
				FResolutionComboBox.getSelectionModel().select(0);
			}
		}
	}

	@FXML
	private void handleLedCurrentControl(){
		// Swaps the control value list for the selected LED control type and always resets the
		// selection to entry 32. Any previous index is dropped, unlike the LCC case in
		// principalHandler.
		if (LCCControlTypeSquareRadioButton.isSelected()) ControlValueComboBox.setItems(getValueResources("LEDControlValuesSquare.fxml"));
		else ControlValueComboBox.setItems(getValueResources("LEDControlValuesSum.fxml"));
		ControlValueComboBox.getSelectionModel().select(32);
	}


	// ###################### PRINCIPAL HANDLER ########################################################
	@FXML
	private void principalHandler(ActionEvent event) {
		// Single action handler shared by several controls. It dispatches on the source node's
		// FXML id. The same guard as fillModelWithForm applies, and each accepted event also
		// copies the configuration name into the model field.
		if (!isInitializated || isPrinting || protocolManager.isReading) return;
		ModelTextFileld.setText(currentConfiguration.getName());
		Node  source = (Node)  event.getSource();
		switch (source.getId()) {
		case "LCCControlTypeSumRadioButton":
		case "LCCControlTypeSquareRadioButton":
			// The index is captured before the list swap so the same position stays selected in
			// the new list. For example, entry 10 of the square list becomes entry 10 of the sum
			// list.
			int index = ControlValueComboBox.getSelectionModel().getSelectedIndex();
			if (LCCControlTypeSquareRadioButton.isSelected()) {
				currentConfiguration.setControlType(true);
				ControlValueComboBox.setItems(getValueResources("LEDControlValuesSquare.fxml"));
			} else {
				currentConfiguration.setControlType(false);
				ControlValueComboBox.setItems(getValueResources("LEDControlValuesSum.fxml"));
			}
			ControlValueComboBox.getSelectionModel().select(index);
			break;
		case "FStateCheckBox":
			// A checked Flexcount state box disables the whole Flexcount group and stores fState
			// false. This matches the inverted mapping in fillModelWithForm.
			if (FStateCheckBox.isSelected()) {
				FlexcountGroup.setDisable(true);
				currentConfiguration.setfState(false);
			}
			else {
				FlexcountGroup.setDisable(false);
				currentConfiguration.setfState(true);
			}
			break;
		case "IResolutionComboBox":
			currentConfiguration.setiResolution(IResolutionComboBox.getSelectionModel().getSelectedIndex());
			handleResolutionRelatedParams();
			// If the range was just rebuilt, the selection is index 0 and fResolution becomes 4.0.
			// Otherwise the previous selection is kept; none is stored as 0, as in fillModelWithForm.
			currentConfiguration.setfResolution(FResolutionComboBox.getSelectionModel().getSelectedItem()!=null?FResolutionComboBox.getSelectionModel().getSelectedItem():0);
			break;
		default:
			// Ids not listed above are only logged to standard output.
			System.out.println("Unknown Button ID: " + source.getId());
			break;
		}

	}

	// ############################## COMMUNICATION BUTTONS ##########################################

	@FXML
	private void handleFirstReadEncoder() throws InterruptedException{

		// Resets the whole form to defaults first, so values still shown from a previous device
		// are discarded. The device is then activated, and after a 50 ms pause on the calling
		// thread its id is requested.
		myInitialize();
		protocolManager.setActivate();
		Thread.sleep(50);
		protocolManager.readIdDevice();
	}

	@FXML
	public void setActivate() {
		protocolManager.setActivate();
	}

	@FXML 
	private void handleReadEncoder(){
		// Asks the protocol layer for the configuration parameters currently held by the device.
		protocolManager.readRealConfigurationParams();
	}

	@FXML 
	private void handleReadRAM(){

		protocolManager.readParamsICLNB();

	}

	@FXML 
	private void handleWriteRAM() throws InterruptedException{

		// Sends the form's current state: the form is copied into the configuration, written with
		// processProtocolWriteICLNB, and followed by setParamsPIC(true). After a 50 ms pause the
		// ICLNB parameters are read back so the page reflects what the device accepted.
		fillModelWithForm();
		protocolManager.processProtocolWriteICLNB();
		protocolManager.setParamsPIC(true);
		Thread.sleep(50);
		protocolManager.readParamsICLNB();
	}

	@FXML 
	private void handleReadEEPROM(){

		// Copies the form into the configuration before requesting the frozen EEPROM parameters.
		fillModelWithForm();
		protocolManager.readEEPROMFreezedParams();		

	}

	@FXML 
	private void handleWriteEEPROM() throws InterruptedException{

		// Writing to EEPROM needs two confirmations. The first is this OK dialog. The second is
		// the model save dialog, which must return true. Unlike the RAM write, the form is not
		// copied first, so the write sends currentConfiguration as it stands.
		Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
		alert.setTitle("Write EEPROM");
		alert.setHeaderText("Writing parameters on EEPROM");
		alert.setContentText("Are you sure?");
		Optional<ButtonType> result = alert.showAndWait();
		if (result.isPresent() && result.get() == ButtonType.OK){
			// With no model loaded or saved yet, a model is built from the current configuration
			// so the save dialog has something to store.
			if (currentModel == null) currentModel = new ModelI(currentConfiguration);

			Optional<Boolean> opt = ModelSaveDialog.build(currentModel).showAndWait();
			if (opt.isPresent() && opt.get()) {
				System.out.print("Saving \n");
				// The id frozen to EEPROM is that of the model the dialog saved.
				currentConfiguration.setId(currentModel.getId());
				protocolManager.processProtocolWriteICLNB();
				protocolManager.setParamsPIC(true);
				Thread.sleep(50);

				// Runs after the RAM write and a 50 ms pause. After another pause, the frozen
				// parameters are read back and the view is refreshed from the configuration.
				protocolManager.setFreezeParams();

				Thread.sleep(50);
				protocolManager.readEEPROMFreezedParams();

				refreshConfigView();

			} else {
				// Shown when the save dialog is cancelled or returns false. In that case nothing
				// is sent to the device.
				Alert alert2 = new Alert(Alert.AlertType.ERROR);
				alert2.setTitle("Error");
				alert2.setHeaderText("Can't write");
				alert2.setContentText("Can't write a Model on EEPROM if it is not stored in the database.");
				alert2.show();
			}
		}
	}

	@Override
	public void disconnectDevice() {
		// Real time is stopped first, while the device is still known. The tree and current
		// variables are reset afterwards, and the alarm history view is closed last.
		disactivateRealTime();
		initializeTreeDevices();
		initializeCurrentVar();
		AlarmsHistoryController.getInstance().close();
	}

	private void disactivateRealTime() {
		// Acts only when real time is on, then pauses 50 ms. An interruption during the pause is
		// ignored and the method returns normally.
		if (protocolManager.isRealTime){
			protocolManager.disactivateRealTime();
			try {
				Thread.sleep(50);
			} catch (InterruptedException e){
			}
		}
	}

	@FXML
	private void handleRealTime() throws InterruptedException {
		// Toggles real time based on the protocol's current flag. The button's label and colour
		// are updated separately, in realTimeStatusChanged.
		if (protocolManager.isRealTime) protocolManager.disactivateRealTime();
		else protocolManager.activateRealTime();		
	}

	@FXML
	private void handleSaveModel(){

		// The form is copied first so the model reflects what is on screen. An existing model is
		// replaced by a new one built from the configuration, but the previous model's Flexcount
		// resolution range start and end are carried over. A first save gets the id
		// Integer.MIN_VALUE before the dialog opens.
		fillModelWithForm();
		if (currentModel != null) {
			ModelI newModel = new ModelI(currentConfiguration);
			newModel.setfResolutionRangeEnd(currentModel.getfResolutionRangeEnd());
			newModel.setfResolutionRangeStart(currentModel.getfResolutionRangeStart());
			currentModel = newModel;
			
		} else {
			currentModel = new ModelI(currentConfiguration);
			currentModel.setId(Integer.MIN_VALUE);
			
		}
		// The dialog's result is not checked. The model's id and name are copied into the
		// configuration, and the view is refreshed, whether or not the dialog saved.
		ModelSaveDialog.build(currentModel).showAndWait();
		currentConfiguration.setId(currentModel.getId());
		currentConfiguration.setName(currentModel.getName());
		refreshConfigView();
		
	}

	@FXML
	private void handleLoadModel() {

		// An empty result, meaning the search dialog closed without a choice, leaves the current
		// model and configuration untouched.
		Optional<ModelI> res = ModelSearchDialog.build().showAndWait();
		if (res.isPresent()) {
			currentModel = res.get();
			currentConfiguration = new Configuration(currentModel);
			// The configuration's Flexcount resolution is taken from the model's range start,
			// overriding whatever the Configuration constructor set.
			currentConfiguration.setfResolution(currentModel.getfResolutionRangeStart());
			refreshConfigView();
		}

	}


	// ################################### SHOW INFO ##############################################


	@Override
	public void showInfo (boolean type, byte typeProtocol, byte typeError) {
		synchronized (this) {
			String s = "";
		}
	}

	 /**
	  * Reuses the combo box's own item list: it is cleared in place and refilled with every
	  * multiple of 4 from 4 to max inclusive. For example, max 131072 gives 131072 / 4 = 32768
	  * entries. A max below 4 leaves the list empty.
	  */
	 private void fillItemsFResolution(int max){
		ObservableList<Integer> oli= FResolutionComboBox.getItems();
		oli.clear();

		for (int value=4;value<=max;value+=4) oli.add(value);
		FResolutionComboBox.setItems(oli);
	 }

	/**
	 * Puts every given radio button into one new group and returns it so the caller can keep the
	 * reference.
	 */
	private ToggleGroup createToggle(RadioButton... rb) {
		ToggleGroup toggle = new ToggleGroup();
		for (RadioButton radioButton : rb) {
			radioButton.setToggleGroup(toggle);
		}
		return toggle;
	}

	/**
	 * Loads an FXML resource located relative to this class and returns its root, expected to be
	 * an ObservableList<String>. On an IOException the stack trace is printed and null is
	 * returned.
	 */
	private ObservableList<String> getValueResources(String urlS){
		ObservableList<String> fxc = null;
		try {
			URL url = PrincipalPageController.class.getResource(urlS);
			fxc =  FXMLLoader.load(url);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return fxc;
	}

	@Override
	public void  refreshConfigView() {
		isPrinting = true;
		//Config
		VoltageControlTTLRadioButton.setSelected(currentConfiguration.getVoltage());
		VoltageControlHTLRadioButton.setSelected(!currentConfiguration.getVoltage());
		DirectionCWRadioButton.setSelected(currentConfiguration.getDirection());
		DirectionCCWRadioButton.setSelected(!currentConfiguration.getDirection()); 
		HTLDrMinTextFileld.setText(Double.toString(currentConfiguration.getHTLDrMin()));
		HTLDrMaxTextFileld.setText(Double.toString(currentConfiguration.getHTLDrMax()));
		TTLLowTextFileld.setText(Double.toString(currentConfiguration.getTTLLow()));

		GainRangeComboBox.getSelectionModel().select((int)currentConfiguration.getGainRange());
		GainSineComboBox.getSelectionModel().select((int)currentConfiguration.getGainSine());
		GainCosineComboBox.getSelectionModel().select((int)currentConfiguration.getGainCosine());
		OffsetPSineComboBox.getSelectionModel().select((int)currentConfiguration.getOffsetPSine());
		OffsetPCosineComboBox.getSelectionModel().select((int)currentConfiguration.getOffsetPCosine());
		OffsetNSineComboBox.getSelectionModel().select((int)currentConfiguration.getOffsetNSine());
		OffsetNCosineComboBox.getSelectionModel().select((int)currentConfiguration.getOffsetNCosine());

		LCCControlTypeSquareRadioButton.setSelected(currentConfiguration.getControlType());
		LCCControlTypeSumRadioButton.setSelected(!currentConfiguration.getControlType());
		// The control value list must be swapped before the stored index is selected.
		// handleLedCurrentControl resets the selection to 32, so calling it after the select would
		// lose the stored value.
		handleLedCurrentControl();
        ControlValueComboBox.getSelectionModel().select((int)currentConfiguration.getControlValue());

		//Interpolator

		IResolutionComboBox.getSelectionModel().select((int)currentConfiguration.getiResolution());
		// Must run before the Flexcount resolution and hysteresis selections below, because it
		// replaces both lists and resets hysteresis to entry 0.
		handleResolutionRelatedParams();

		IFilterCheckBox.setSelected(!currentConfiguration.getiFilter());
		IStateCheckBox.setSelected(currentConfiguration.getiState());

		//Oscillator
		OscilatorComboBox.getSelectionModel().select((int)currentConfiguration.getOscilator());

		SROutputMSBRadioButton.setSelected(currentConfiguration.getOutputSR());
		SROutput1RadioButton.setSelected(!currentConfiguration.getOutputSR());
		SROutputFormatGrayRadioButton.setSelected(currentConfiguration.getOutputFormat());
		SROutputFormatBinaryRadioButton.setSelected(!currentConfiguration.getOutputFormat());
        SRLengthComboBox.getSelectionModel().select((int)currentConfiguration.getShiftRegisterLength());
        //Flexcount
        FStateCheckBox.setSelected(!currentConfiguration.getfState());
        if (FStateCheckBox.isSelected()){
        	FlexcountGroup.setDisable(true);
        } else {
        	FlexcountGroup.setDisable(false);
        }
		FStopCheckBox.setSelected(currentConfiguration.getfStop());
		FlexcountOutputLowRadioButton.setSelected(currentConfiguration.getOutput());
		FlexcountOutputNormalRadioButton.setSelected(!currentConfiguration.getOutput());
		
		// Selected by value rather than index, because the items are the resolution numbers
		// themselves. For example, fResolution 4.0 selects the item 4. A value not in the current
		// list, such as 6, leaves the selection as handleResolutionRelatedParams set it.
		FResolutionComboBox.getSelectionModel().select(new Integer((int)currentConfiguration.getfResolution()));
		FHysteresisComboBox.getSelectionModel().select((int)currentConfiguration.getfHysteresis());
		FlexcountORFlexcountRadioButton.setSelected(currentConfiguration.getoResolution());
		FlexcountORMaximumRadioButton.setSelected(!currentConfiguration.getoResolution());
		
		// Written with four decimals in the default locale. fillModelWithForm later reads this
		// text back with Double.parseDouble.
		PulsePositionTextField.setText(String.format("%.4f", currentConfiguration.getzPulsePosition()));
		OAInvertedCheckBox.setSelected(currentConfiguration.getOutputAInverted());
		OBInvertedCheckBox.setSelected(currentConfiguration.getOutputBInverted());
		OZInvertedCheckBox.setSelected(currentConfiguration.getOutputZInverted());
		
		FlexcountZPulseWidth180RadioButton.setSelected(currentConfiguration.getzPulseWidth());
		FlexcountZPulseWidth90RadioButton.setSelected(!currentConfiguration.getzPulseWidth());
		
		//Incremental Output and Industrial Input/Output
		IOComboBox.getSelectionModel().select((int)currentConfiguration.getIncrementalOutput());
		IOABZIncrementalRadioButton.setSelected(currentConfiguration.getABZPinOutput());
		IOABZTristateRadioButton.setSelected(!currentConfiguration.getABZPinOutput());

		ModelTextFileld.setText(currentConfiguration.getName());
		isPrinting = false;
	}

	@Override
	public void refreshRealTimeView() {

		// Skipped entirely when real time is off, so the cleared displays set by
		// realTimeStatusChanged remain.
		if (!protocolManager.isRealTime) return;

		CWLed.setOn(rtValues.clockWise);
		CCWLed.setOn(!rtValues.clockWise);
		CounterChartTextField.setText(Long.toString(rtValues.turnCounter));
		// The speed gauge receives pps divided by 125 using integer division. For example, 12500
		// pps shows as 100, and 124 pps shows as 0, while the text field shows the raw count.
		speedGaugeController.setValue(rtValues.pps/125);
		PPSTextField.setText(Long.toString(rtValues.pps));
		SignalTitledPanel.setText("Signal    "+"(scale 1:"+rtValues.escale+" )");
		// The chart receives the plot samples, the same scale shown in the panel title, and the
		// direction.
		chartController.plotStaticSignal(rtValues.ppsPlot, 2, rtValues.escale, rtValues.dir);
		DecimalFormat f = new DecimalFormat("0.00");
		AngleTextField.setText(f.format(rtValues.angleZPos));
		positionGaugeController.setPosition(rtValues.angleZPos);
		VoltageOutputTextField.setText(rtValues.HTL ? "HTL" : "TTL");

	}

	@Override
	public void realTimeStatusChanged() {

		// The button shows ON with a green base while real time is active. Switching off also
		// resets the counter, speed, direction LEDs, angle, position gauge and chart to empty or
		// zero.
		if (protocolManager.isRealTime) {
			RealTimeButton.setText("ON");
			RealTimeButton.setStyle("-fx-base:#C3E462");
		} else {

			RealTimeButton.setText("OFF");
			RealTimeButton.setStyle("-fx-base:#DFE0DA");

			CounterChartTextField.setText(Long.toString(0));
			SignalTitledPanel.setText("Signal");
			PPSTextField.setText("");
			CWLed.setOn(false);
			CCWLed.setOn(false);
			VoltageOutputTextField.setText("");
			speedGaugeController.setValue(0);
			AngleTextField.setText("");
            positionGaugeController.setPosition(0);
			chartController.clear();
		}		
	}

	@Override
	public void setParamsDevice() {
		// The base class's work runs first. The UI changes are posted with Platform.runLater so
		// they happen on the JavaFX application thread, which allows this method to be called from
		// other threads.
		super.setParamsDevice();
		Platform.runLater (new Runnable() {
			@Override
			public void run() {
				InitializeDeviceButton.setVisible(true);
				ModelTextFileld.setText(currentConfiguration.getName());
			}
		});	
	}

	@Override
	protected Label getNonIntrusiveMessagesPlaceholder() {
		return NonIntrusiveMessagesPlaceholder;
	}

	private void initializeExportMenu() {
		// The combo box acts as a menu: picking an entry runs an action and the box is then
		// emptied and refilled with the same labels. The list is kept final so the listener can
		// restore it.
		final List<Label> labels = new LinkedList<Label>();
		Label label = new Label("Export All Models");
		Tooltip tip = new Tooltip();
		tip.setText("Export all saved models in external text documents");
		Tooltip.install(label, tip);
		labels.add(label);
		Label label1 = new Label("Import Models");
		Tooltip tip1 = new Tooltip();
		tip1.setText("Import encoder models previously exported");
		Tooltip.install(label1, tip1);
		label1.setOnMouseClicked(e -> {
			
		});
		labels.add(label1);
		exportChoiceButton.setItems(FXCollections.observableArrayList(labels));
		exportChoiceButton.getSelectionModel().selectedIndexProperty().addListener(new ChangeListener<Number>() {
			public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
				// A fresh exporter is created, bound to the combo box's window, on every selection
				// change.
				ModelsExporterImporter ie = new ModelsExporterImporter(exportChoiceButton.getScene().getWindow());
				Label selected = exportChoiceButton.getSelectionModel().getSelectedItem();
				// clearing the selection below fires this listener again with nothing selected
				if (selected == null) return;
				// Dispatches on the label text, so the case strings must match the label texts
				// created above exactly.
				switch (selected.getText()) {
				case "Export All Models":
					ie.showExportDialog(DataBaseController.getInstance().getModels());
					break;
				case "Import Models":
					ie.showImportDialog();
					break;
				}
				// Clearing and refilling the items returns the box to its unselected state, so the
				// same entry can be chosen again and fire the listener.
				exportChoiceButton.getSelectionModel().clearSelection();
				exportChoiceButton.getItems().clear();
				exportChoiceButton.getItems().addAll(labels);
			}
		});
	}

}
