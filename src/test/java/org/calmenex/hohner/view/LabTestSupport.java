package org.calmenex.hohner.view;

import static org.calmenex.hohner.FxTestSupport.*;

import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.Labeled;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputControl;
import javafx.scene.layout.VBox;
import javafx.stage.Window;

import org.calmenex.hohner.FxTestSupport;
import org.calmenex.hohner.MainApp;
import org.calmenex.hohner.protocol.ProtocolFormat;

/**
 * The laboratory page in the started program, joined to the encoder stand-in on COM8 (error bits
 * on, 300 pulses per real-time frame): a new program and stand-in for each test class.
 */
class LabTestSupport {

	static MainApp app;
	static Process encoder;
	static PrincipalPageController page;

	static void openLab() throws Exception {
		encoder = startEncoder("--error", "--step", "300");
		app = startAppWithPage(MainApp.AppVersionType.LABORATORY);
		page = (PrincipalPageController) MainApp.mainPageController;
		// print the FX thread's exceptions (in place of MainApp's handler, which prints them too)
		runFx(() -> Thread.currentThread().setUncaughtExceptionHandler((t, e) -> e.printStackTrace()));
		runFx(() -> app.rootLayoutController.setPortsButton.getItems().stream()
				.filter(m -> portName().equals(m.getText())).findFirst().get().fire());
		deleteLabModels();
	}

	/** The models the laboratory tests made: lab-... */
	static void deleteLabModels() {
		DataBaseController db = DataBaseController.getInstance();
		db.getModels().stream().filter(m -> m.getName().startsWith("lab-")).forEach(m -> db.deleteModel(m.getId()));
	}

	static void closeLab() throws Exception {
		if (app == null) return;
		deleteLabModels();
		runFx(() -> {
			page.protocolManager.disactivateRealTime();
			port().close();
			app.getPrimaryStage().hide();
			return null;
		});
		stopEncoder(encoder);
		DataBaseController.getInstance().close();
		app = null;
	}

	static SerialPortManager port() throws Exception {
		return (SerialPortManager) readField(app, "serialPortManager");
	}

	/** What the program writes to the port from now on, a frame a line in hex ("25 09 00"). */
	static List<String> recordSent() throws Exception {
		List<String> frames = java.util.Collections.synchronizedList(new java.util.ArrayList<>());
		SerialPortManager p = port();
		p.output = new java.io.FilterOutputStream(p.output) {
			@Override
			public void write(byte[] b) throws java.io.IOException {
				frames.add(java.util.HexFormat.ofDelimiter(" ").formatHex(b));
				out.write(b);
			}
		};
		return frames;
	}

	@SuppressWarnings("unchecked")
	static <T> T f(String name) throws Exception {
		return (T) readField(page, name);
	}

	static Scene scene() {
		return app.getPrimaryStage().getScene();
	}

	/** The page's button with this text (most of them have no fx:id). */
	static Button button(String text) {
		return find(scene().getRoot(), text);
	}

	private static Button find(Node n, String text) {
		if (n instanceof Button && text.equals(((Button) n).getText()))
			return (Button) n;
		if (n instanceof Parent)
			for (Node c : ((Parent) n).getChildrenUnmodifiable()) {
				Button b = find(c, text);
				if (b != null) return b;
			}
		return null;
	}

	/** Presses a button of a dialog that is showing. */
	static void press(DialogPane pane, ButtonType type) throws Exception {
		runFx(() -> ((Button) pane.lookupButton(type)).fire());
	}

	static void pressText(DialogPane pane, String text) throws Exception {
		runFx(() -> pane.getButtonTypes().stream().filter(t -> t.getText().equals(text))
				.forEach(t -> ((Button) pane.lookupButton(t)).fire()));
	}

	/** The model save form (name, F.Resolution start and end) that is showing. */
	static DialogPane waitSaveDialog() throws Exception {
		DialogPane[] found = new DialogPane[1];
		waitUntil("the save form", () -> {
			for (DialogPane d : dialogsNow())
				if (d.getButtonTypes().stream().anyMatch(t -> t.getText().equals("Save"))) found[0] = d;
			return found[0] != null;
		});
		return found[0];
	}

	/** As FxTestSupport.dialogs, on the FX thread. */
	static List<DialogPane> dialogsNow() {
		return Window.getWindows().stream()
				.filter(w -> w.getScene() != null && w.getScene().getRoot() instanceof DialogPane)
				.map(w -> (DialogPane) w.getScene().getRoot()).collect(Collectors.toList());
	}

	/** Types the name and range into the save form; returns its error text ("" when hidden). */
	static String fillSaveDialog(DialogPane form, String name, String start, String end) throws Exception {
		return onFx(() -> {
			Object[] fields = form.getContent().lookupAll(".text-field").toArray();
			String[] values = { name, start, end };
			for (int i = 0; i < 3; i++)
				((TextField) fields[i]).setText(values[i]);
			Label error = (Label) ((VBox) form.getContent()).getChildren().get(0);
			return error.isVisible() ? error.getText() : "";
		});
	}

	static String label(Labeled l) throws Exception {
		return onFx(l::getText);
	}

	/** Identify and full read: the device node, then the 0x49 and 0x42 replies. */
	static void identify() throws Exception {
		pressAndAwait("Read / Identify", ProtocolFormat.READPARAMSPIC);
	}

	/**
	 * Presses a page button and waits until the program has handled the device's reply with this
	 * command byte (the last of the chain), and the form refresh it posts.
	 */
	static void pressAndAwait(String button, int reply) throws Exception {
		runFx(() -> { page.protocolManager.currentData = null; });
		FxTestSupport.press(button);
		waitUntil("reply " + Integer.toHexString(reply) + " to " + button, () -> page.protocolManager.currentData != null
				&& page.protocolManager.currentData[0] == reply);
		runFx(() -> null);
	}

	static Object rf(String name) {
		try {
			return readField(page, name);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
