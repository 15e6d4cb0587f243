package org.calmenex.hohner;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.CheckBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Labeled;
import javafx.scene.control.TextInputControl;
import javafx.scene.control.Toggle;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.calmenex.hohner.protocol.AlarmsControllerI;
import org.calmenex.hohner.protocol.AlarmsHistoryControllerI;
import org.calmenex.hohner.protocol.ProtocolManager;
import org.calmenex.hohner.view.AlarmsController;
import org.calmenex.hohner.view.AlarmsHistoryController;
import org.calmenex.hohner.view.DataBaseController;
import org.calmenex.hohner.view.SerialPortManager;

/**
 * Test helpers: the JavaFX toolkit, the program as MainApp.start builds it, and the encoder
 * stand-in of stubs/encoder on ./COM8 of the working directory.
 */
public class FxTestSupport {

	private static boolean started;
	private static final List<MainApp> apps = new java.util.ArrayList<>();
	private static MainApp shown;

	public static synchronized void startFx() {
		if (!started) {
			Platform.startup(() -> {});
			Platform.setImplicitExit(false);
			started = true;
		}
	}

	/** Runs the call on the JavaFX thread and waits for its result. */
	public static <T> T onFx(Callable<T> call) throws Exception {
		startFx();
		CompletableFuture<T> result = new CompletableFuture<>();
		Platform.runLater(() -> {
			try {
				result.complete(call.call());
			} catch (Throwable t) {
				result.completeExceptionally(t);
			}
		});
		return result.get(30, TimeUnit.SECONDS);
	}

	public static void runFx(Runnable run) throws Exception {
		onFx(() -> { run.run(); return null; });
	}

	public static void runFx(Callable<?> run) throws Exception {
		onFx(run);
	}

	/** Starts a handler that may block in showAndWait, without waiting for it. */
	public static void laterFx(Runnable run) {
		Platform.runLater(run);
	}

	public static void waitUntil(String what, BooleanSupplier condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!onFx(condition::getAsBoolean)) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what);
			Thread.sleep(50);
		}
	}

	/** The dialogs showing now, newest last. */
	public static List<DialogPane> dialogs() throws Exception {
		return onFx(() -> Window.getWindows().stream()
				.filter(w -> w.getScene() != null && w.getScene().getRoot() instanceof DialogPane)
				.map(w -> (DialogPane) w.getScene().getRoot()).collect(Collectors.toList()));
	}

	/** Waits for a dialog whose header or content holds the text. */
	public static DialogPane waitDialog(String text) throws Exception {
		DialogPane[] found = new DialogPane[1];
		waitUntil("a dialog saying " + text, () -> Window.getWindows().stream()
				.filter(w -> w.getScene() != null && w.getScene().getRoot() instanceof DialogPane)
				.map(w -> (DialogPane) w.getScene().getRoot())
				.filter(d -> String.valueOf(d.getHeaderText()).contains(text) || String.valueOf(d.getContentText()).contains(text))
				.peek(d -> found[0] = d).count() > 0);
		return found[0];
	}

	/** Starts the program the way the JavaFX launcher does. */
	public static MainApp startApp() throws Exception {
		startFx();
		MainApp app = new MainApp();
		// start connects to the database again: the connection of an earlier start is closed
		DataBaseController.getInstance().close();
		runFx(() -> app.start(new Stage()));
		apps.add(app);
		shown = app;
		return app;
	}

	/**
	 * Starts the program, then puts the page of another APPVERSION into its window, joined to a
	 * ProtocolManager as MainApp.showPrincipalPage joins it for that value.
	 */
	public static MainApp startAppWithPage(MainApp.AppVersionType version) throws Exception {
		MainApp app = startApp();
		runFx(() -> {
			FXMLLoader loader = new FXMLLoader();
			AlarmsControllerI alarmController = AlarmsController.getInstance();
			AlarmsHistoryControllerI alarmHistController = AlarmsHistoryController.getInstance();
			if (version == MainApp.AppVersionType.METALLICA) {
				alarmController = (AlarmsControllerI) readField(MainApp.mainPageController.protocolManager, "alarmsController");
				alarmHistController = (AlarmsHistoryControllerI) readField(MainApp.mainPageController.protocolManager, "alarmsHistoryController");
				loader.setLocation(MainApp.class.getResource("view/PrincipalPageClient_Metallica.fxml"));
			} else
				loader.setLocation(MainApp.class.getResource("view/PrincipalPage.fxml"));
			loader.setResources(ResourceBundle.getBundle("org.calmenex.hohner.bundles.bundle", Locale.forLanguageTag("en")));
			AnchorPane mainPage = loader.load();
			((BorderPane) app.getPrimaryStage().getScene().getRoot()).setCenter(mainPage);
			MainApp.mainPageController = loader.getController();
			MainApp.mainPageController.setMainApp(app);
			MainApp.mainPageController.setProtocolManager(new ProtocolManager((SerialPortManager) readField(app, "serialPortManager"),
					MainApp.mainPageController, alarmController, alarmHistController));
			MainApp.mainPageController.myInitialize();
			return null;
		});
		return app;
	}

	/** The node of the last program started, by fx:id. */
	public static <T extends Node> T node(String id) throws Exception {
		return onFx(() -> {
			@SuppressWarnings("unchecked")
			T found = (T) shown.getPrimaryStage().getScene().lookup("#" + id);
			return found;
		});
	}

	/** Fires the button, radio button or check box of that fx:id. */
	public static void click(String id) throws Exception {
		ButtonBase button = node(id);
		runFx(button::fire);
	}

	/** Fires the button that shows this text. */
	public static void press(String text) throws Exception {
		ButtonBase button = onFx(() -> shown.getPrimaryStage().getScene().getRoot().lookupAll(".button").stream()
				.map(n -> (ButtonBase) n).filter(b -> text.equals(b.getText())).findFirst().get());
		runFx(button::fire);
	}

	/** The text of the label, button or text field of that fx:id. */
	public static String text(String id) throws Exception {
		Node found = node(id);
		return onFx(() -> found instanceof Labeled ? ((Labeled) found).getText() : ((TextInputControl) found).getText());
	}

	public static void type(String id, String text) throws Exception {
		TextInputControl field = node(id);
		runFx(() -> field.setText(text));
	}

	public static boolean selected(String id) throws Exception {
		Node found = node(id);
		return onFx(() -> found instanceof CheckBox ? ((CheckBox) found).isSelected() : ((Toggle) found).isSelected());
	}

	public static Object readField(Object owner, String name) throws Exception {
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}

	/** The port the program is told of: COM8, or another name given to the build as -Dserial.ports. */
	public static String portName() {
		return System.getProperty("gnu.io.rxtx.SerialPorts", "COM8");
	}

	/**
	 * Answers the GTK file dialog that is about to show as a user does: focus it, type the full
	 * path in its location field, Enter; retried while the dialog stays open (xdotool and xprop,
	 * packages xdotool and x11-utils).
	 */
	public static void chooseFile(Path file) throws Exception {
		String script = String.join("\n",
				"for i in $(seq 200); do",
				"  for w in $(xdotool search --onlyvisible --name '.*'); do",
				"    xprop -id $w WM_WINDOW_ROLE | grep -q GtkFileChooserDialog || continue",
				"    for try in 1 2 3; do",
				"      xdotool windowfocus --sync $w; sleep 0.3; xdotool key ctrl+l ctrl+a; sleep 0.3",
				"      xdotool type --delay 20 \"$0\"; sleep 0.3; xdotool key Return; sleep 1",
				"      xdotool search --onlyvisible --name '.*' | grep -qx $w || exit 0",
				"    done; exit 1",
				"  done; sleep 0.05",
				"done; exit 1");
		Process p = new ProcessBuilder("bash", "-c", script, file.toAbsolutePath().toString()).inheritIO().start();
		if (p.waitFor() != 0)
			throw new AssertionError("no file dialog answered");
	}

	/** The encoder stand-in on ./COM8 (see portName), started with its options. */
	public static Process startEncoder(String... options) throws Exception {
		Path link = Paths.get(portName()).toAbsolutePath();
		Files.deleteIfExists(link);
		String[] command = new String[options.length + 3];
		command[0] = "bash";
		command[1] = new File(System.getProperty("basedir", "."), "stubs/encoder/run.sh").getAbsolutePath();
		command[2] = link.toString();
		System.arraycopy(options, 0, command, 3, options.length);
		Process encoder = new ProcessBuilder(command).inheritIO().start();
		long end = System.currentTimeMillis() + 10000;
		while (!Files.exists(link) && System.currentTimeMillis() < end)
			Thread.sleep(50);
		// the stand-in's JVM compiles its source before it answers
		Thread.sleep(1500);
		return encoder;
	}

	/** Stops the stand-in, and closes the port of each program started, as the device is gone. */
	public static void stopEncoder(Process encoder) throws Exception {
		for (MainApp app : apps)
			((SerialPortManager) readField(app, "serialPortManager")).close();
		apps.clear();
		if (encoder != null) {
			encoder.descendants().forEach(ProcessHandle::destroy);
			encoder.destroy();
			encoder.waitFor(5, TimeUnit.SECONDS);
		}
	}
}
