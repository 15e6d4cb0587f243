/*
 * Drives the laboratory page against the encoder process that LabTestSupport starts on the port.
 * Each j-test presses page buttons, waits for the device's reply in protocolManager.currentData,
 * then checks the form, LEDs, gauges, alarm table or database. Every test shares one program,
 * device and form, so name-ascending order matters: j01 identifies first, j05-j07 build on earlier
 * writes, j14 empties the alarm history and j15 disconnects. r1 runs last and calls
 * AlarmsController directly.
 */
package org.calmenex.hohner.view;

import static org.calmenex.hohner.FxTestSupport.*;
import static org.calmenex.hohner.view.LabTestSupport.*;
import static org.junit.Assert.*;

import java.util.List;
import java.util.stream.Collectors;

import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.control.*;
import javafx.scene.chart.LineChart;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.GridPane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Path;

import eu.hansolo.enzo.experimental.led.Led;
import eu.hansolo.enzo.gauge.Gauge;

import org.calmenex.hohner.model.Alarm;
import org.calmenex.hohner.protocol.ProtocolFormat;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The laboratory page's jobs against the encoder stand-in (error bits on, 300 pulses per frame).
 * The jobs run in name order on one device, as a user would: the reads find what the writes left.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LaboratoryPageTest {

	/**
	 * The exact colours assertLed expects for an alarmed and a quiet LED.
	 */
	static final Color RED = Color.web("ff0000"), GREEN = Color.web("#6bff00");

	@BeforeClass
	public static void open() throws Exception {
		openLab();
	}

	@AfterClass
	public static void close() throws Exception {
		closeLab();
	}

	static int sel(String combo) throws Exception {
		return onFx(() -> ((ComboBox<?>) rf(combo)).getSelectionModel().getSelectedIndex());
	}

	static void select(String combo, int index) throws Exception {
		runFx(() -> ((ComboBox<?>) rf(combo)).getSelectionModel().select(index));
	}

	/** Red and blinking, or green and steady, and lit. */
	static void assertLed(String led, boolean alarm) throws Exception {
		// Read by reflection from the page's private field of that name.
		Led l = f(led);
		assertEquals(led, alarm ? RED : GREEN, onFx(l::getLedColor));
		assertEquals(led, alarm, onFx(l::isBlinking));
		assertTrue(led, onFx(l::isOn));
	}

	static List<Integer> lastAlarmCodes(int n) throws Exception {
		// Takes the last n rows in table order; n must not exceed the row count, or subList
		// throws.
		TableView<Alarm> table = f("alarmsHistoryTable");
		return onFx(() -> table.getItems().subList(table.getItems().size() - n, table.getItems().size())
				.stream().map(Alarm::getCode).collect(Collectors.toList()));
	}

	@Test
	public void j01_identifyAndFullRead() throws Exception {
		// Counted first so the checks below are relative to rows left in the database by earlier
		// runs for serial 123456.
		int inDb = DataBaseController.getInstance().getAlarmsHistoryWhithDevice(123456).size();
		identify();
		TreeView<String> tree = onFx(() -> (TreeView<String>) scene().lookup("#DevicesTreeView"));
		TreeItem<String> device = onFx(() -> tree.getRoot().getChildren().get(0));
		assertEquals("Device 1", device.getValue());
		assertEquals("Serial Num.: 123456", device.getChildren().get(0).getValue());
		assertTrue(device.getChildren().get(1).getValue().startsWith("M. Date: "));
		// The Initialize button becomes visible once a device has been identified.
		assertTrue(onFx(() -> ((Button) rf("InitializeDeviceButton")).isVisible()));
		// the form holds the stand-in's EEPROM and PIC values
		assertEquals("Unknown", text("ModelTextFileld"));
		assertEquals("10.0", text("HTLDrMinTextFileld"));
		assertEquals(20, sel("GainSineComboBox"));
		assertEquals(10, sel("FHysteresisComboBox"));
		assertEquals(Integer.valueOf(4096), onFx(() -> ((ComboBox<Integer>) rf("FResolutionComboBox")).getValue()));
		// status errs and tOv: their LEDs and group LEDs alarm, the others are green
		assertLed("ERRSErrorLed", true);
		assertLed("ICLNBErrorLed", true);
		assertLed("ERRPErrorLed", false);
		assertLed("SPILed", false);
		assertLed("TOLed", true);
		assertLed("DriverErrorLed", true);
		assertLed("HumidityLed", false);
		assertLed("PowerErrorLed", false);
		assertLed("LowTTLLed", false);
		assertLed("LowHTLLed", false);
		// the device's counters (errs 2, tOv 1) became history rows, in the table and the database
		assertEquals(List.of(1, 1, 3), lastAlarmCodes(3));
		assertEquals(inDb + 3, DataBaseController.getInstance().getAlarmsHistoryWhithDevice(123456).size());
		// a second read lists each of the device's rows once
		identify();
		TableView<Alarm> table = f("alarmsHistoryTable");
		// The second read adds three more database rows, and the table shows inDb + 6, so each row
		// appears once and is not repeated from the first read.
		assertEquals(inDb + 6, (int) onFx(() -> table.getItems().size()));
	}

	@Test
	public void j02_activate() throws Exception {
		// Cleared first, so the wait can match only the reply to this press.
		runFx(() -> { page.protocolManager.currentData = null; });
		press("Activate");
		// the device acknowledges [23 06]
		waitUntil("the ACK", () -> page.protocolManager.currentData != null && page.protocolManager.currentData[0] == ProtocolFormat.SETACTIVATE
				&& page.protocolManager.currentData[1] == ProtocolFormat.ACK);
	}

	@Test
	public void j03_readCalibration() throws Exception {
		// Set to 33 so that a read restoring the device's 20 is visible.
		select("GainSineComboBox", 33);
		pressAndAwait("Read calibration", ProtocolFormat.READPARAMSPIC);
		assertEquals(20, sel("GainSineComboBox"));
	}

	@Test
	public void j04_readRam() throws Exception {
		select("GainCosineComboBox", 33);
		pressAndAwait("Read RAM", ProtocolFormat.READPARAMSPIC);
		assertEquals(20, sel("GainCosineComboBox"));
	}

	@Test
	public void j05_writeRam() throws Exception {
		select("GainSineComboBox", 40);
		runFx(() -> ((TextField) rf("HTLDrMinTextFileld")).setText("12"));
		// Write RAM sends 40 and 12; the test then scrambles gain sine so the read proves the
		// values came from the device. The text reads back as "12.0".
		pressAndAwait("Write RAM", ProtocolFormat.READPARAMSPIC);
		// what the device holds now comes back from a fresh read
		select("GainSineComboBox", 33);
		pressAndAwait("Read RAM", ProtocolFormat.READPARAMSPIC);
		assertEquals(40, sel("GainSineComboBox"));
		assertEquals("12.0", text("HTLDrMinTextFileld"));
	}

	@Test
	public void j06_readEeprom() throws Exception {
		// the EEPROM still holds what was frozen before the RAM write
		pressAndAwait("Read EEPROM", ProtocolFormat.READPARAMSPIC);
		// Still 20, because the RAM write in j05 did not reach the EEPROM.
		assertEquals(20, sel("GainSineComboBox"));
	}

	@Test
	public void j07_writeEeprom() throws Exception {
		// Write EEPROM sends what the last read or Write RAM left, not the form
		select("GainSineComboBox", 44);
		// A Write RAM first, because Write EEPROM sends what the last read or Write RAM left.
		pressAndAwait("Write RAM", ProtocolFormat.READPARAMSPIC);
		// the save gate: without a stored model nothing is written
		List<String> sent = recordSent();
		laterFx(() -> button("Write EEPROM").fire());
		press(waitDialog("Writing parameters on EEPROM"), ButtonType.OK);
		// Cancelling the save form ends in Can't write, and the empty list shows no frame went
		// out.
		press(waitSaveDialog(), ButtonType.CANCEL);
		press(waitDialog("Can't write"), ButtonType.OK);
		assertEquals(List.of(), sent);
		pressAndAwait("Read EEPROM", ProtocolFormat.READPARAMSPIC);
		assertEquals(20, sel("GainSineComboBox"));
		// saved as a model: written, frozen and read back
		select("GainSineComboBox", 44);
		pressAndAwait("Write RAM", ProtocolFormat.READPARAMSPIC);
		// Cleared so the wait below matches only the read that follows the EEPROM write.
		runFx(() -> { page.protocolManager.currentData = null; });
		laterFx(() -> button("Write EEPROM").fire());
		press(waitDialog("Writing parameters on EEPROM"), ButtonType.OK);
		DialogPane save = waitSaveDialog();
		// This range is free because openLab deleted any earlier lab- models.
		fillSaveDialog(save, "lab-eeprom", "300000", "300100");
		pressText(save, "Save");
		press(waitDialog("Model successfully saved!"), ButtonType.OK);
		waitUntil("the read back", () -> page.protocolManager.currentData != null && page.protocolManager.currentData[0] == ProtocolFormat.READPARAMSPIC);
		// the id frozen is the saved model's
		int id = DataBaseController.getInstance().getModelByName("lab-eeprom").getId();
		// The freeze frame is 25 hex followed by the id's low and high bytes; for example, id 300
		// gives "25 2c 01".
		assertTrue(sent.contains(String.format("25 %02x %02x", id & 0xFF, id >> 8)));
		select("GainSineComboBox", 33);
		pressAndAwait("Read EEPROM", ProtocolFormat.READPARAMSPIC);
		// The EEPROM now holds the 44 written before the save.
		assertEquals(44, sel("GainSineComboBox"));
		// Cancel in the chooser that a held model opens: the same gate
		sent.clear();
		laterFx(() -> button("Write EEPROM").fire());
		press(waitDialog("Writing parameters on EEPROM"), ButtonType.OK);
		// The page now holds lab-eeprom, so the chooser appears in place of the save form; Cancel
		// there also blocks the write.
		press(waitDialog("You are already edditing a model"), ButtonType.CANCEL);
		press(waitDialog("Can't write"), ButtonType.OK);
		assertEquals(List.of(), sent);
	}

	@Test
	public void j08_realTime() throws Exception {
		SpeedGaugeController speed = f("speedGaugeController");
		PositionGaugeController position = f("positionGaugeController");
		Gauge speedGauge = (Gauge) readField(speed, "gaugeSpeed"), positionGauge = (Gauge) readField(position, "gaugePosition");
		TitledPane signal = f("SignalTitledPanel");
		LineChart<Number, Number> chart = onFx(() -> (LineChart<Number, Number>) signal.getContent());
		// The button reading OFF starts real time; its text then reads ON, and pressing ON stops
		// it.
		press("OFF");
		// Waits until frames have arrived: PPS shows 300 and the turn counter has moved.
		waitUntil("frames", () -> "300".equals(((TextField) rf("PPSTextField")).getText()) && page.rtValues.turnCounter > 0);
		assertEquals("ON", label(button("ON")));
		// 300 pulses a frame: 300/125 on the speed gauge, the chart at scale 1:50 (600 plotted)
		assertEquals(2.0, onFx(speedGauge::getValue), 0);
		assertTrue(onFx(signal::getText).contains("(scale 1:50 )"));
		assertTrue(onFx(() -> chart.getData().stream().allMatch(s -> !s.getData().isEmpty())));
		assertTrue(onFx(() -> ((Led) rf("CWLed")).isOn() && !((Led) rf("CCWLed")).isOn()));
		assertEquals("TTL", text("VoltageOutputTextField"));
		assertTrue(text("CounterChartTextField").matches("[1-9][0-9]*"));
		String angle = text("AngleTextField");
		// The angle has exactly two decimals, and the position gauge agrees with it within 0.01.
		assertTrue(angle.matches("\\d+\\.\\d\\d"));
		assertEquals(Double.parseDouble(angle), onFx(positionGauge::getValue), 0.01);
		press("ON");
		waitUntil("real time off", () -> !page.protocolManager.isRealTime);
		// After stopping, PPS, angle and voltage are all empty, so their concatenation is "".
		assertEquals("", text("PPSTextField") + text("AngleTextField") + text("VoltageOutputTextField"));
		assertEquals("0", text("CounterChartTextField"));
		assertEquals("Signal", onFx(signal::getText));
		assertEquals(0.0, onFx(() -> speedGauge.getValue() + positionGauge.getValue()), 0);
		// Stopping clears each series' data and also each series' drawn path.
		assertTrue(onFx(() -> chart.getData().stream().allMatch(s -> s.getData().isEmpty()
				&& ((Path) s.getNode()).getElements().isEmpty())));
		assertFalse(onFx(() -> ((Led) rf("CWLed")).isOn() || ((Led) rf("CCWLed")).isOn()));
	}

	/** The ± button of a combo box's row. */
	static void step(String combo, String sign) throws Exception {
		runFx(() -> {
			// Finds the button with this sign in the same GridPane row as the combo; the combo's
			// parent must be a GridPane.
			Node c = (Node) rf(combo);
			GridPane grid = (GridPane) c.getParent();
			grid.getChildren().stream().filter(n -> n instanceof Button && sign.equals(((Button) n).getText())
					&& GridPane.getRowIndex(n).equals(GridPane.getRowIndex(c))).map(n -> (Button) n).findFirst().get().fire();
		});
	}

	@Test
	public void j09_stepButtons() throws Exception {
		select("GainRangeComboBox", 2);
		step("GainRangeComboBox", "+");
		// From index 2, + goes to 3; the next + leaves it at 3, so 3 is the last index.
		assertEquals(3, sel("GainRangeComboBox"));
		// no wrap at the end
		step("GainRangeComboBox", "+");
		assertEquals(3, sel("GainRangeComboBox"));
		step("GainRangeComboBox", "-");
		assertEquals(2, sel("GainRangeComboBox"));
		// Interpolator resolution and shift register length run the other way
		select("IResolutionComboBox", 2);
		step("IResolutionComboBox", "+");
		// For these two combos + lowers the index and - raises it: 2 becomes 1, and 0 becomes 1.
		assertEquals(1, sel("IResolutionComboBox"));
		select("SRLengthComboBox", 0);
		step("SRLengthComboBox", "-");
		assertEquals(1, sel("SRLengthComboBox"));
	}

	@Test
	public void j10_interpolatorResolutionLists() throws Exception {
		ComboBox<Integer> fres = f("FResolutionComboBox");
		ComboBox<String> hys = f("FHysteresisComboBox");
		// Indexed by code: code i gives the hysteresis item count and the largest F. resolution.
		// The F. resolution list has max/4 items, for example 262144/4 = 65536.
		int[] hysteresis = { 256, 128, 64, 256 }, maxFres = { 262144, 131072, 65536, 262144 };
		for (int i : new int[] { 1, 2, 3, 0 }) {
			select("IResolutionComboBox", i);
			assertEquals("code " + i, text("IResolutionTextField"));
			assertEquals(hysteresis[i], (int) onFx(() -> hys.getItems().size()));
			// Each change of interpolator resolution resets the hysteresis choice to the first
			// item.
			assertEquals(0, sel("FHysteresisComboBox"));
			assertEquals(maxFres[i] / 4, (int) onFx(() -> fres.getItems().size()));
			assertEquals(Integer.valueOf(maxFres[i]), onFx(() -> fres.getItems().get(fres.getItems().size() - 1)));
			assertEquals(i, (int) page.currentConfiguration.getiResolution());
		}
		// 3 and 0 share the range, so going from 3 to 0 keeps the chosen F. resolution
		assertEquals(Integer.valueOf(4), onFx(fres::getValue));
		select("IResolutionComboBox", 3);
		runFx(() -> fres.getSelectionModel().select(Integer.valueOf(2048)));
		select("IResolutionComboBox", 0);
		assertEquals(2048.0, page.currentConfiguration.getfResolution(), 0);
		select("IResolutionComboBox", 1);
		// Code 1 has a different range (up to 131072), so the value returns to 4.
		assertEquals(4.0, page.currentConfiguration.getfResolution(), 0);
	}

	@Test
	public void j11_ledControlType() throws Exception {
		ComboBox<String> value = f("ControlValueComboBox");
		// Index 17 is picked so the test can check that the position survives the switch of lists.
		select("ControlValueComboBox", 17);
		List<String> square = onFx(value::getItems);
		// the other list of values, at the same place
		runFx(() -> ((RadioButton) rf("LCCControlTypeSumRadioButton")).fire());
		// Sum sets the control type false and Square sets it true, and index 17 stays selected in
		// both lists.
		assertFalse(page.currentConfiguration.getControlType());
		assertNotSame(square, onFx(value::getItems));
		assertEquals(17, sel("ControlValueComboBox"));
		runFx(() -> ((RadioButton) rf("LCCControlTypeSquareRadioButton")).fire());
		assertTrue(page.currentConfiguration.getControlType());
		assertEquals(17, sel("ControlValueComboBox"));
	}

	@Test
	public void j12_flexcountOnOff() throws Exception {
		CheckBox off = f("FStateCheckBox");
		Node group = f("FlexcountGroup");
		runFx(off::fire);
		// A selected check box means Flexcount is off: its group is disabled and fState is false.
		assertTrue(onFx(off::isSelected) && onFx(group::isDisabled));
		assertFalse(page.currentConfiguration.getfState());
		runFx(off::fire);
		assertFalse(onFx(off::isSelected) || onFx(group::isDisabled));
		assertTrue(page.currentConfiguration.getfState());
	}

	static void type(TextField editor, String text) throws Exception {
		runFx(() -> {
			editor.setText(text);
			// The text is set and KEY_RELEASED is fired, so the page's key handler filters the
			// list as if the user had typed.
			Event.fireEvent(editor, new KeyEvent(KeyEvent.KEY_RELEASED, "", "", KeyCode.DIGIT0, false, false, false, false));
		});
	}

	@Test
	public void j13_fResolutionTyped() throws Exception {
		ComboBox<Integer> fres = f("FResolutionComboBox");
		select("IResolutionComboBox", 0);
		// With code 0 the list runs from 4 to 262144, so "409" matches many values.
		type(fres.getEditor(), "409");
		// the popup lists only the values starting with the typed text, and the text stays
		assertTrue(onFx(fres::isShowing));
		List<Integer> shown = onFx(() -> List.copyOf(fres.getItems()));
		// Both 4096 and 40960 start with "409".
		assertTrue(shown.contains(4096) && shown.contains(40960));
		assertTrue(shown.stream().allMatch(v -> v.toString().startsWith("409")));
		assertEquals("409", onFx(() -> fres.getEditor().getText()));
		type(fres.getEditor(), "4096");
		runFx(() -> { fres.commitValue(); fres.hide(); });
		// the full list is back, with the typed value chosen, and Write RAM takes it
		assertEquals(65536, (int) onFx(() -> fres.getItems().size()));
		assertEquals(Integer.valueOf(4096), onFx(fres::getValue));
		select("GainSineComboBox", 33);
		pressAndAwait("Write RAM", ProtocolFormat.READPARAMSPIC);
		assertEquals(4096.0, page.currentConfiguration.getfResolution(), 0);
		// Write RAM is followed by a read, which returns the 33 just written.
		assertEquals(33, sel("GainSineComboBox"));
	}

	@Test
	public void j14_emptyAlarmHistory() throws Exception {
		TableView<Alarm> table = f("alarmsHistoryTable");
		// Rows remain from the reads in j01.
		assertFalse(onFx(() -> table.getItems().isEmpty()));
		press("Empty alarm history (all devices)");
		assertTrue(onFx(() -> table.getItems().isEmpty()));
		assertTrue(DataBaseController.getInstance().getAlarmsHistoryWhithDevice(123456).isEmpty());
	}

	@Test
	public void j15_disconnect() throws Exception {
		// Identified again because j14 emptied the history and the page needs a device to
		// disconnect.
		identify();
		press("OFF");
		// Real time is on, so the check below can show that disconnecting stops it.
		waitUntil("real time", () -> page.protocolManager.isRealTime);
		TreeView<String> tree = onFx(() -> (TreeView<String>) scene().lookup("#DevicesTreeView"));
		TableView<Alarm> table = f("alarmsHistoryTable");
		// The first item of the Device 1 cell's context menu is fired, and the table is checked
		// inside the same FX call.
		assertTrue(onFx(() -> {
			tree.lookupAll(".tree-cell").stream().map(n -> (TreeCell<?>) n)
					.filter(c -> "Device 1".equals(c.getText())).findFirst().get().getContextMenu().getItems().get(0).fire();
			return table.getItems().isEmpty();
		}));
		assertTrue(onFx(() -> tree.getRoot().getChildren().isEmpty()));
		assertFalse(page.protocolManager.isRealTime);
		assertEquals("OFF", label(button("OFF")));
		assertEquals(0, page.currentDevice.getSerialNum());
		// The device and configuration return to their empty values: serial 0 and id
		// Integer.MIN_VALUE.
		assertEquals(Integer.MIN_VALUE, page.currentConfiguration.getId());
	}

	@Test
	public void r1_alarmLedGroups() throws Exception {
		// Runs after j15, with no device connected.
		AlarmsController alarms = AlarmsController.getInstance();
		// Integer.MIN_VALUE marks a value as missing.
		int none = Integer.MIN_VALUE;
		// (mc, errs, errp, tOv, hum, ercom, lttl, lhtl): a group alarms when any member is set, a
		// single LED only for exactly 1
		runFx(() -> alarms.setAlarms(none, 0, 1, 0, 2, 1, 0, 1));
		assertLed("ICLNBErrorLed", true);
		assertLed("ERRSErrorLed", false);
		assertLed("ERRPErrorLed", true);
		assertLed("SPILed", true);
		assertLed("DriverErrorLed", true);
		assertLed("TOLed", false);
		// hum is 2, so its single LED stays green; only a value of exactly 1 lights a single LED.
		assertLed("HumidityLed", false);
		assertLed("PowerErrorLed", true);
		assertLed("LowTTLLed", false);
		assertLed("LowHTLLed", true);
		// a group with a missing value is left as it was
		runFx(() -> alarms.setAlarms(none, 0, 0, 0, 0, none, 0, none));
		assertLed("ICLNBErrorLed", true);
		assertLed("PowerErrorLed", true);
		assertLed("DriverErrorLed", false);
	}
}
