/*
 * Drives the Initialize and Hex editor dialogs of the laboratory page against an encoder process
 * on a serial port the program opens. Setup starts the encoder and the app on the laboratory page,
 * keeps the app's SerialPortManager and picks the encoder's port; teardown closes the port and
 * stops the encoder. Dialogs are opened through open, which fires their handler later and finds
 * the Stage by its title. Their fields and buttons are then reached through helpers that wrap
 * FX-thread lookups for the test thread. Alerts are checked by their text and closed with OK
 * through confirm.
 */
package org.calmenex.hohner.view;

import static org.calmenex.hohner.FxTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Date;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.calmenex.hohner.FxTestSupport;
import org.calmenex.hohner.MainApp;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The Initialize and Hex editor dialogs of the laboratory page, opened from its buttons and
 * working against the encoder stand-in on ./COM8.
 */
public class DeviceDialogsTest {

	/** Hex editor fields in wire order B1..B18. */
	static final String[] B = { "aa", "ab", "ac", "ad", "ae", "af", "ag", "ah", "ai", "aj", "ak", "al", "am", "an", "ao", "ap",
			"ba", "bb" };
	/**
	 * Window titles that open waits for.
	 */
	static final String INIT = "Device Initialization", HEX = "Hex Editor";

	static Process encoder;
	static MainApp app;
	/**
	 * The program's port manager, read reflectively; it is used to send a raw command and is
	 * closed after the tests.
	 */
	static SerialPortManager serial;

	@BeforeClass
	public static void start() throws Exception {
		encoder = startEncoder();
		app = startAppWithPage(MainApp.AppVersionType.LABORATORY);
		serial = (SerialPortManager) readField(app, "serialPortManager");
		openPort();
	}

	@AfterClass
	public static void stop() throws Exception {
		serial.close();
		stopEncoder(encoder);
	}

	/** Picks the stand-in's port in the ports menu. */
	static void openPort() throws Exception {
		// Fires the ports menu item whose text is the encoder's port name.
		runFx(() -> app.rootLayoutController.setPortsButton.getItems().stream()
				.filter(m -> FxTestSupport.portName().equals(m.getText())).findFirst().get().fire());
	}

	// FX thread only
	static Node page(String id) {
		// Takes a full selector such as #HexEditorButton, unlike tf, which adds the # itself.
		return app.getPrimaryStage().getScene().lookup(id);
	}

	static TextField tf(Stage stage, String id) {
		return (TextField) stage.getScene().lookup("#" + id);
	}

	static Button button(Stage stage, String text) {
		// The first button in the stage's scene with that text; get() fails if there is none.
		return (Button) stage.getScene().getRoot().lookupAll(".button").stream()
				.filter(b -> text.equals(((Button) b).getText())).findFirst().get();
	}

	// test thread
	static String text(Stage stage, String id) throws Exception {
		return onFx(() -> tf(stage, id).getText());
	}

	static void type(Stage stage, String id, String text) throws Exception {
		runFx(() -> tf(stage, id).setText(text));
	}

	static void press(Stage stage, String text) throws Exception {
		runFx(() -> button(stage, text).fire());
	}

	/** Starts the handler, which blocks in showAndWait, and returns the dialog Stage it shows. */
	static Stage open(Runnable handler, String title) throws Exception {
		laterFx(handler);
		// A one-element array lets the lambda below hand out the Stage it finds.
		Stage[] stage = new Stage[1];
		// Scans every window for a showing Stage with that title; peek records the match while
		// count runs.
		waitUntil(title, () -> Window.getWindows().stream()
				.filter(w -> w instanceof Stage && w.isShowing() && title.equals(((Stage) w).getTitle()))
				.peek(w -> stage[0] = (Stage) w).count() > 0);
		return stage[0];
	}

	/** Presses the button, whose handler shows an alert, then checks the alert and closes it with OK. */
	static void alert(Stage stage, String button, String text) throws Exception {
		laterFx(() -> button(stage, button).fire());
		confirm(text);
	}

	/** Checks the dialog showing the text and closes it with OK. */
	static void confirm(String text) throws Exception {
		DialogPane pane = waitDialog(text);
		// The window is kept so the wait below can see it close, so the next step does not find
		// this alert again.
		Window window = onFx(() -> pane.getScene().getWindow());
		runFx(() -> ((Button) pane.lookupButton(ButtonType.OK)).fire());
		waitUntil("the dialog closed", () -> !window.isShowing());
	}

	/** Identifies the device as the Read/identify button does (the page then chains 49 and 42). */
	static String connect() throws Exception {
		// Pressing the page's Read button identifies the device and adds it to the tree.
		runFx(() -> ((Button) page("#ReadEncoderButton")).fire());
		TreeView<String> tree = onFx(() -> (TreeView<String>) page("#DevicesTreeView"));
		waitUntil("the device in the tree", () -> !tree.getRoot().getChildren().isEmpty());
		Thread.sleep(500);
		// Returns the device's child item that starts with Serial.
		return onFx(() -> tree.getRoot().getChildren().get(0).getChildren().stream().map(TreeItem::getValue)
				.filter(s -> s.startsWith("Serial")).findFirst().get());
	}

	@Test
	public void initializeReadsResetsNumbersAndWritesTheId() throws Exception {
		assertEquals("Serial Num.: 123456", connect());
		// Opened through the page's button; the next test opens the dialog through
		// app.showInitialize directly.
		Stage dialog = open(() -> ((Button) page("#InitializeDeviceButton")).fire(), INIT);

		press(dialog, "Read device");
		waitUntil("the id", () -> !tf(dialog, "SerialNumberTextField").getText().isEmpty());
		assertEquals("123456", text(dialog, "SerialNumberTextField"));
		assertEquals("123456", text(dialog, "RepeatSerialNumberTextField"));
		// The device's date shows day first and unpadded: 5/3/2015.
		assertEquals("5/3/2015", text(dialog, "ManufactoringDateTextField"));
		assertEquals("1", text(dialog, "ModelTextField"));
		assertEquals("1.2 (9/4/2015)", text(dialog, "FWVersionTextField"));

		press(dialog, "Reset");
		for (String id : new String[] { "SerialNumberTextField", "RepeatSerialNumberTextField", "ModelTextField", "FWVersionTextField" })
			assertEquals("", text(dialog, id));
		// Reset empties the fields but sets the date to today in dd/MM/yyyy.
		assertEquals(new SimpleDateFormat("dd/MM/yyyy").format(new Date()), text(dialog, "ManufactoringDateTextField"));

		type(dialog, "SerialNumberTextField", "987654320");
		// Next serial number adds one, 987654320 to 987654321, and fills both serial fields.
		press(dialog, "Next serial number");
		assertEquals("987654321", text(dialog, "SerialNumberTextField"));
		assertEquals("987654321", text(dialog, "RepeatSerialNumberTextField"));

		type(dialog, "ManufactoringDateTextField", "07/08/2019");
		type(dialog, "ModelTextField", "77");
		press(dialog, "Write device");
		Thread.sleep(300); // the ACK goes to this dialog, which shows nothing for it
		assertTrue(dialogs().isEmpty());
		// Reset first, so the read has to refill the fields.
		press(dialog, "Reset");
		press(dialog, "Read device");
		waitUntil("the written id", () -> !tf(dialog, "SerialNumberTextField").getText().isEmpty());
		assertEquals("987654321", text(dialog, "RepeatSerialNumberTextField"));
		// The typed 07/08/2019 reads back as 7/8/2019.
		assertEquals("7/8/2019", text(dialog, "ManufactoringDateTextField"));
		assertEquals("77", text(dialog, "ModelTextField"));
		runFx(dialog::close);

		// The tree now shows the written serial.
		assertEquals("Serial Num.: 987654321", connect());
	}

	@Test
	public void initializeAlertsOnDifferentSerialsBadDateAndBadData() throws Exception {
		Stage dialog = open(app::showInitialize, INIT);
		// Each step fixes the previous error and adds the next one: mismatched serials, a dotted
		// date, a non-numeric model, then an empty serial for Next.
		type(dialog, "SerialNumberTextField", "100");
		type(dialog, "RepeatSerialNumberTextField", "101");
		type(dialog, "ModelTextField", "5");
		alert(dialog, "Write device", "Serial numbers do not match.");

		type(dialog, "RepeatSerialNumberTextField", "100");
		type(dialog, "ManufactoringDateTextField", "5.3.2015");
		alert(dialog, "Write device", "Error on date format.");

		type(dialog, "ManufactoringDateTextField", "05/03/2015");
		type(dialog, "ModelTextField", "five");
		alert(dialog, "Write device", "Error on data.");

		type(dialog, "SerialNumberTextField", "");
		alert(dialog, "Next serial number", "Error on data.");
		runFx(dialog::close);
	}

	@Test
	public void hexEditorReadsWritesAndShowsAckAndNak() throws Exception {
		Stage dialog = open(() -> ((Button) page("#HexEditorButton")).fire(), HEX);
		press(dialog, "Read");
		waitUntil("the bytes", () -> !tf(dialog, "bb").getText().isEmpty());
		// the stand-in's start-up RAM, parity bits included, unpadded lowercase hex
		String[] read = { "14", "14", "c0", "c0", "c0", "c0", "a0", "5", "0", "0", "a", "0", "0", "0", "0", "ff", "9f", "0" };
		// Each failure message names the field id.
		for (int i = 0; i < 18; i++)
			assertEquals(B[i], read[i], text(dialog, B[i]));

		// Field i gets 0x10 + 7·i in hex, so "10" for i = 0, "17" for i = 1 and "87" for i = 17;
		// field 3 is left empty.
		for (int i = 0; i < 18; i++)
			type(dialog, B[i], i == 3 ? "" : Integer.toHexString(0x10 + 7 * i));
		press(dialog, "Write");
		confirm("Command successful");

		for (String f : B)
			type(dialog, f, "");
		press(dialog, "Read");
		waitUntil("the written bytes", () -> !tf(dialog, "bb").getText().isEmpty());
		// The empty field 3 reads back as 0.
		for (int i = 0; i < 18; i++)
			assertEquals(B[i], i == 3 ? "0" : Integer.toHexString(0x10 + 7 * i), text(dialog, B[i]));

		// the editor sends no opcode the stand-in refuses: an unknown one through the program's port
		assertEquals(0, serial.writeData(new byte[] { 0x30 }));
		confirm("Error on command");
		runFx(dialog::close);
	}

	@Test
	public void hexEditorWriteWithoutPortShowsCommunicationError() throws Exception {
		runFx(() -> app.rootLayoutController.setPortsButton.getItems().get(0).fire()); // refresh closes the port
		try {
			// Opened through app.showHexEditor directly; the finally block reopens the port so
			// later tests have it.
			Stage dialog = open(app::showHexEditor, HEX);
			alert(dialog, "Write", "Could not write to port");
			runFx(dialog::close);
		} finally {
			openPort();
		}
	}
}
