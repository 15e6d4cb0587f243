/*
 * Runs the client page's tasks from its window against an encoder process reached through the
 * program's own serial port. All tests share one app and one encoder, started once, and rely on
 * running in name order. a opens the port, b connects and fills the form, c to f keep working on
 * that connection, and g closes the window. Under name ordering e1 runs before e. Values set in
 * one test, such as the PPR 2048 written in d, are checked in later ones.
 */
package org.calmenex.hohner.view;

import static org.calmenex.hohner.FxTestSupport.click;
import static org.calmenex.hohner.FxTestSupport.node;
import static org.calmenex.hohner.FxTestSupport.onFx;
import static org.calmenex.hohner.FxTestSupport.press;
import static org.calmenex.hohner.FxTestSupport.readField;
import static org.calmenex.hohner.FxTestSupport.runFx;
import static org.calmenex.hohner.FxTestSupport.selected;
import static org.calmenex.hohner.FxTestSupport.text;
import static org.calmenex.hohner.FxTestSupport.type;
import static org.calmenex.hohner.FxTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.security.Permission;
import java.sql.Connection;
import java.util.Locale;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeView;

import org.calmenex.hohner.FxTestSupport;
import org.calmenex.hohner.MainApp;
import org.calmenex.hohner.model.Configuration;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import eu.hansolo.enzo.experimental.led.Led;

/**
 * The client page's jobs from its window, with the program's own wiring over a pseudo-terminal to
 * the encoder stand-in.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ClientPageTest {

	/**
	 * The encoder process, stopped after the last test.
	 */
	private static Process encoder;
	private static MainApp app;
	private static PrincipalPageClientController page;

	@BeforeClass
	public static void start() throws Exception {
		encoder = FxTestSupport.startEncoder();
		app = FxTestSupport.startApp();
		// Cast to the client page controller, whose currentConfiguration and protocolManager
		// fields the tests read.
		page = (PrincipalPageClientController) MainApp.mainPageController;
	}

	@AfterClass
	public static void stop() throws Exception {
		FxTestSupport.stopEncoder(encoder);
	}

	static MenuItem portItem(String name) throws Exception {
		// Returns null when no item has that text.
		return onFx(() -> app.rootLayoutController.setPortsButton.getItems().stream()
				.filter(i -> name.equals(i.getText())).findFirst().orElse(null));
	}

	@Test
	public void a_refreshListsAndPickingOpensThePort() throws Exception {
		// The first ports menu item refreshes the list.
		MenuItem refresh = onFx(() -> app.rootLayoutController.setPortsButton.getItems().get(0));
		runFx(refresh::fire);
		MenuItem port = portItem(FxTestSupport.portName());
		assertNotNull(port);
		runFx(port::fire);
		// Once the port is picked, the program's SerialPortManager, read reflectively, has its
		// output set.
		assertNotNull(((SerialPortManager) readField(app, "serialPortManager")).output);
	}

	@Test
	public void b_connectShowsDeviceThenFillsFormFromEeprom() throws Exception {
		press("Connect");
		TreeView<String> tree = node("DevicesTreeView");
		// The device node must have both of its children, the serial number and the date, before
		// they are read.
		waitUntil("the device node", () -> tree.getRoot().getChildren().size() == 1
				&& tree.getRoot().getChildren().get(0).getChildren().size() == 2);
		assertEquals("Device 1", onFx(() -> tree.getRoot().getChildren().get(0).getValue()));
		assertEquals("Serial Num.: 123456", onFx(() -> tree.getRoot().getChildren().get(0).getChildren().get(0).getValue()));
		// Only the month, day and year of the date are matched; the rest of its text may vary.
		assertTrue(onFx(() -> tree.getRoot().getChildren().get(0).getChildren().get(1).getValue()).matches("M\\. Date: .* Mar 05 .* 2015"));
		// The form fills from the device's EEPROM after identification; PPR 1024 shows that the
		// read arrived.
		waitUntil("the EEPROM read", () -> "1024".equals(((TextField) app.getPrimaryStage().getScene().lookup("#PPRTextField")).getText()));
		assertTrue(selected("VoltageControlTTLRadioButton"));
	}

	@Test
	public void c_pprEnablesWriteOnlyForASeededModel() throws Exception {
		Button write = node("WriteEncoderButton");
		// 100000 is refused as a PPR, and so is text, and Write stays disabled.
		type("PPRTextField", "100000");
		assertEquals("Incorrect PPR", text("ConfigurationLoadedMessage"));
		assertTrue(onFx(write::isDisable));
		type("PPRTextField", "abc");
		assertEquals("Incorrect PPR", text("ConfigurationLoadedMessage"));
		type("PPRTextField", "2048");
		assertEquals("OK", text("ConfigurationLoadedMessage"));
		assertFalse(onFx(write::isDisable));
		// PPR 2048 gives fResolution 8192, four times the PPR.
		assertEquals(8192.0, page.currentConfiguration.getfResolution(), 0);
	}

	@Test
	public void d_optionsAreWrittenFrozenAndReadBack() throws Exception {
		// Options are changed away from the read values, then written to the device.
		type("PPRTextField", "2048");
		click("VoltageControlHTLRadioButton");
		click("DirectionCCWRadioButton");
		click("FlexcountZPulseWidth90RadioButton");
		click("OAInvertedCheckBox");
		type("PulsePositionTextField", "90");
		click("WriteEncoderButton");
		assertEquals("Your encoder has been successfully programmed!", text("NonIntrusiveMessagesPlaceholder"));

		// the form is changed back by hand, then Read shows what the device holds
		type("PPRTextField", "1024");
		click("VoltageControlTTLRadioButton");
		click("OAInvertedCheckBox");
		// Read replaces the hand-edited form with the values the device stores.
		press("Read");
		waitUntil("the read back", () -> "2048".equals(((TextField) app.getPrimaryStage().getScene().lookup("#PPRTextField")).getText()));
		assertTrue(selected("VoltageControlHTLRadioButton"));
		assertTrue(selected("DirectionCCWRadioButton"));
		assertTrue(selected("FlexcountZPulseWidth90RadioButton"));
		assertTrue(selected("OAInvertedCheckBox"));
		assertFalse(selected("OBInvertedCheckBox"));
		// Compared as a number within 0.01, so the field's decimal places do not matter.
		assertEquals(90.0, Double.parseDouble(text("PulsePositionTextField")), 0.01);
	}

	@Test
	public void e1_aReadBackKeepsTheZPulsePositionUnderADecimalCommaLocale() throws Exception {
		// The default locale is switched to Spanish, which writes decimals with a comma, and
		// restored in finally so later tests keep the old one.
		Locale old = Locale.getDefault();
		Locale.setDefault(Locale.forLanguageTag("es-ES"));
		try {
			type("PulsePositionTextField", "12.5");
			click("WriteEncoderButton");
			// Waits until the read back changes the field away from the typed 12.5, then checks
			// that the configuration still holds 12.5 within 0.001.
			waitUntil("the read back", () -> !"12.5".equals(((TextField) app.getPrimaryStage().getScene().lookup("#PulsePositionTextField")).getText()));
			assertEquals(12.5, page.currentConfiguration.getzPulsePosition(), 0.001);
		} finally {
			Locale.setDefault(old);
		}
	}

	@Test
	public void e_realTimeFollowsTheEncoderAndOffClears() throws Exception {
		click("RealTimeButton");
		// Waits on the protocol manager's flag, then for a counter value, then for that value to
		// change, which shows that readings keep arriving.
		waitUntil("real time on", () -> page.protocolManager.isRealTime);
		String first = waitForCounter();
		waitUntil("the counter moving", () -> !first.equals(((TextField) app.getPrimaryStage().getScene().lookup("#CounterChartTextField")).getText()));
		Button button = node("RealTimeButton");
		assertEquals("ON", onFx(button::getText));
		Led cw = node("CCCWLed");
		assertTrue(onFx(cw::isOn));
		// The PPR written in d.
		assertEquals("2048", text("CCPPRTextField"));

		click("RealTimeButton");
		waitUntil("real time off", () -> "OFF".equals(button.getText()));
		// Turning real time off resets the counter to 0 and empties the angle.
		assertEquals("0", text("CounterChartTextField"));
		assertEquals("", text("AngleTextField"));
		assertFalse(onFx(cw::isOn));
	}

	private static String waitForCounter() throws Exception {
		// Blocks until the counter field shows any text.
		waitUntil("a counter value", () -> !((TextField) app.getPrimaryStage().getScene().lookup("#CounterChartTextField")).getText().isEmpty());
		return text("CounterChartTextField");
	}

	@Test
	public void f_disconnectFromTheTreeEmptiesTreeAndForm() throws Exception {
		TreeView<String> tree = node("DevicesTreeView");
		// Takes the first tree cell that has a context menu; its first item is Disconnect.
		MenuItem disconnect = onFx(() -> tree.lookupAll(".tree-cell").stream()
				.map(n -> ((TreeCell<?>) n).getContextMenu()).filter(m -> m != null).findFirst().get().getItems().get(0));
		assertEquals("Disconnect", onFx(disconnect::getText));
		runFx(disconnect::fire);
		assertTrue(onFx(() -> tree.getRoot().getChildren().isEmpty()));
		// Disconnecting resets the form: pulse position to 0.0000 and OA inversion off.
		assertEquals("0.0000", text("PulsePositionTextField"));
		assertFalse(selected("OAInvertedCheckBox"));

		// Save now asks for the name of a new configuration (the PPR field still shows 2048)
		type("PPRTextField", "1024");
		// Fired later so this thread can fill in the name dialog that Save opens.
		FxTestSupport.laterFx(() -> ((Button) app.getPrimaryStage().getScene().lookup("#SaveConfigButton")).fire());
		DialogPane save = FxTestSupport.waitDialog("Enter a name for the configuration");
		runFx(() -> ((TextField) save.lookup(".text-field")).setText("client after disconnect"));
		runFx(() -> save.getButtonTypes().stream().filter(t -> t.getText().equals("Save")).forEach(t -> ((Button) save.lookupButton(t)).fire()));
		runFx(((Button) FxTestSupport.waitDialog("Configuration successfully saved!").lookupButton(ButtonType.OK))::fire);
		Configuration saved = DataBaseController.getInstance().getConfigurationByName("client after disconnect");
		// Deleted before the assertion, so the row is gone whether or not the check passes.
		DataBaseController.getInstance().deleteConfiguration(saved.getId());
		// PPR 1024 is saved as fResolution 4096.
		assertEquals(4096.0, saved.getfResolution(), 0);
	}

	@Test
	public void g_closingTheWindowDisconnectsAndClosesTheDatabase() throws Exception {
		// Connects again so that closing has a device to disconnect.
		press("Connect");
		TreeView<String> tree = node("DevicesTreeView");
		waitUntil("the device node", () -> !tree.getRoot().getChildren().isEmpty());
		// Grants every permission but turns any System.exit into a SecurityException, so a stop
		// that exits leaves the test JVM running; the manager is removed in finally.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}
			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		try {
			runFx(() -> {
				try {
					// Called on the FX thread; an exit arrives as the caught exception, whose
					// message is returned and ignored.
					app.stop();
				} catch (SecurityException exit) {
					return exit.getMessage();
				}
				return null;
			});
		} finally {
			System.setSecurityManager(null);
		}
		assertTrue(onFx(() -> tree.getRoot().getChildren().isEmpty()));
		// The database's connection field c is read reflectively and must be closed.
		assertTrue(((Connection) readField(DataBaseController.getInstance(), "c")).isClosed());
		// Reopened for the tests that run after this class in the same JVM.
		DataBaseController.getInstance().conectToDataBase();
	}
}
