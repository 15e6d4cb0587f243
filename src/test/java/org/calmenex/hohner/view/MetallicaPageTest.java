/*
 * Integration tests for the METALLICA main page, driven through its JavaFX window against an
 * external encoder process that FxTestSupport starts. One application, page and encoder process
 * are shared by all tests and built once in start(). The tests run in name order (a_ to g_) and
 * depend on that order: a_ checks the page before any connection, b_ connects and waits for the
 * PPR read-back, and the later tests use that live link. The helpers capture console output around
 * a step and switch real-time mode on and off.
 */
package org.calmenex.hohner.view;

import static org.calmenex.hohner.FxTestSupport.laterFx;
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
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Locale;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.Labeled;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.calmenex.hohner.FxTestSupport;
import org.calmenex.hohner.MainApp;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The METALLICA page's jobs where they differ from the client page, from its window against the
 * encoder stand-in, and its test frame.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MetallicaPageTest {

	/**
	 * Handle to the encoder process, kept so stop() can end it after the port is closed.
	 */
	private static Process encoder;
	private static MainApp app;
	private static PrincipalPageClientMetallicaController page;

	/**
	 * The cast of MainApp.mainPageController only succeeds because startAppWithPage built the
	 * METALLICA page, and every test reads its controller through this field.
	 */
	@BeforeClass
	public static void start() throws Exception {
		encoder = FxTestSupport.startEncoder();
		app = FxTestSupport.startAppWithPage(MainApp.AppVersionType.METALLICA);
		page = (PrincipalPageClientMetallicaController) MainApp.mainPageController;
	}

	@AfterClass
	public static void stop() throws Exception {
		// "Refresh ports" closes the port, so later tests in this JVM can open it again
		MenuItem refresh = onFx(() -> app.rootLayoutController.setPortsButton.getItems().get(0));
		runFx(refresh::fire);
		FxTestSupport.stopEncoder(encoder);
	}

	/**
	 * Unlike Runnable, this lets printed() wrap steps that throw checked exceptions.
	 */
	interface Step {
		void run() throws Exception;
	}

	/** What the program prints on System.out (or System.err) while the step runs. */
	static String printed(boolean err, Step step) throws Exception {
		PrintStream old = err ? System.err : System.out;
		ByteArrayOutputStream seen = new ByteArrayOutputStream();
		// Each byte goes to both the original stream and the buffer, so the console output still
		// appears. write is synchronized because the FX thread and the test thread can print at
		// the same time.
		PrintStream tee = new PrintStream(new OutputStream() {
			@Override
			public synchronized void write(int b) {
				old.write(b);
				seen.write(b);
			}
		}, true);
		if (err) System.setErr(tee); else System.setOut(tee);
		try {
			step.run();
		} finally {
			// Restored in finally so that a failing step cannot leave System.out or System.err
			// redirected for the tests that follow.
			if (err) System.setErr(old); else System.setOut(old);
		}
		return seen.toString();
	}

	/**
	 * RealTimeButton toggles, so this expects real time to be off. It waits for both the flag and
	 * a counter that is neither empty nor "0", proving that frames were decoded rather than only
	 * requested.
	 */
	static void realTimeOnUntilFramesShow() throws Exception {
		click("RealTimeButton");
		waitUntil("real-time frames", () -> {
			String counter = ((TextField) app.getPrimaryStage().getScene().lookup("#CounterChartTextField")).getText();
			return page.protocolManager.isRealTime && !counter.isEmpty() && !counter.equals("0");
		});
	}

	static void realTimeOff() throws Exception {
		click("RealTimeButton");
		waitUntil("real time off", () -> !page.protocolManager.isRealTime);
	}

	/**
	 * Must run first, since it checks the hint shown before any port is chosen or connected.
	 */
	@Test
	public void a_startShowsTheConnectHintAndTheTestButtonInPlaceOfCounterPPR() throws Exception {
		assertEquals("Before programming the encoder you must select the Communication Port and click Connect",
				text("NonIntrusiveMessagesPlaceholder"));
		Node hint = node("NonIntrusiveMessagesPlaceholder");
		waitUntil("the hint faded in", () -> hint.getOpacity() == 1.0);
		assertNotNull(node("testButton"));
		assertNull(node("CounterChartTextFieldPPR"));
	}

	@Test
	public void b_connectSaysConnected() throws Exception {
		// get() throws if no menu item carries the expected port name, which fails the test early.
		MenuItem port = onFx(() -> app.rootLayoutController.setPortsButton.getItems().stream()
				.filter(i -> FxTestSupport.portName().equals(i.getText())).findFirst().get());
		runFx(port::fire);
		assertNotNull(((SerialPortManager) readField(app, "serialPortManager")).port);

		Button connect = onFx(() -> (Button) app.getPrimaryStage().getScene().getRoot().lookupAll(".button").stream()
				.filter(b -> "Connect".equals(((Button) b).getText())).findFirst().get());
		runFx(connect::fire);
		assertEquals("The encoder has been succesfully connected!", text("NonIntrusiveMessagesPlaceholder"));
		// The PPR field showing "1024" marks the end of the EEPROM read that follows the connect.
		waitUntil("the EEPROM read", () -> "1024".equals(((TextField) app.getPrimaryStage().getScene().lookup("#PPRTextField")).getText()));
	}

	@Test
	public void c_pprIsAppliedOnlyOnEnter() throws Exception {
		TextField ppr = node("PPRTextField");
		runFx(() -> ppr.setText("2048"));
		// Only typing leaves the resolution at 4096 (4 x 1024). After Enter it becomes 8192, that
		// is 4 x 2048.
		assertEquals(4096.0, page.currentConfiguration.getfResolution(), 0);
		assertEquals("", text("ConfigurationLoadedMessage"));

		runFx(() -> ppr.fireEvent(new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.ENTER, false, false, false, false)));
		assertEquals("OK", text("ConfigurationLoadedMessage"));
		assertEquals(8192.0, page.currentConfiguration.getfResolution(), 0);
		assertFalse(onFx(((Button) node("WriteEncoderButton"))::isDisable));
	}

	@Test
	public void d_realTimeStartsWithoutWritingFirst() throws Exception {
		String sent = printed(false, MetallicaPageTest::realTimeOnUntilFramesShow);
		assertEquals("ON", text("RealTimeButton"));
		// The log must show opcode 47 being sent, which starts the stream, and never 21, the
		// parameter write.
		assertTrue(sent, sent.contains("SENT (Hexadecimal): 47 19 "));
		assertFalse(sent, sent.contains("SENT (Hexadecimal): 21 "));
		realTimeOff();
	}

	@Test
	public void e_voltageShownComesFromTheDevice() throws Exception {
		// the device is programmed HTL, then the form is set back to TTL without writing
		click("VoltageControlHTLRadioButton");
		click("WriteEncoderButton");
		waitUntil("the device's voltage read back", () -> page.rtValues.HTL);
		click("VoltageControlTTLRadioButton");
		// true is the TTL state of the form, while the device itself keeps HTL.
		assertTrue(page.currentConfiguration.getVoltage());

		realTimeOnUntilFramesShow();
		assertEquals("HTL", text("CCVoltageOutputTextField"));
		realTimeOff();
	}

	@Test
	public void f_testButtonOpensTheModalTestFrame() throws Exception {
		Button test = node("testButton");
		String log = printed(true, () -> {
			// Fired with laterFx, and the test then polls for the window. The stderr capture
			// checks that the frame's controller was initialized.
			laterFx(test::fire);
			waitUntil("the test frame", () -> testFrame() != null);
		});
		assertTrue(log, log.contains("Initialize testFrameController"));
		Stage frame = onFx(MetallicaPageTest::testFrame);
		assertEquals(Modality.WINDOW_MODAL, onFx(frame::getModality));
		assertSame(app.getPrimaryStage(), onFx(frame::getOwner));
		assertNotNull(onFx(() -> frame.getScene().lookup("#testLabel")));

		runFx(frame::close);
		waitUntil("the test frame closed", () -> testFrame() == null);
	}

	@Test
	public void g_aReadBackKeepsTheZPulsePositionUnderADecimalCommaLocale() throws Exception {
		Locale old = Locale.getDefault();
		// es-ES formats decimals with a comma, which is the case this read-back must survive.
		Locale.setDefault(Locale.forLanguageTag("es-ES"));
		try {
			type("PulsePositionTextField", "12.5");
			click("WriteEncoderButton");
			waitUntil("the read back", () -> !"12.5".equals(((TextField) app.getPrimaryStage().getScene().lookup("#PulsePositionTextField")).getText()));
			assertEquals(12.5, page.currentConfiguration.getzPulsePosition(), 0.001);
		} finally {
			// The default locale is global to the JVM, so it is restored even when the test fails.
			Locale.setDefault(old);
		}
	}

	/**
	 * Finds the test frame by a node it contains and returns null when none is open. This serves
	 * both the wait for opening and the wait for closing.
	 */
	static Stage testFrame() {
		return (Stage) Window.getWindows().stream()
				.filter(w -> w.getScene() != null && w.getScene().lookup("#testNameTextField") != null)
				.findFirst().orElse(null);
	}
}
