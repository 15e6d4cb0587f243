/*
 * Starts the program as the launcher does and checks the window, the client page controller, the
 * port menu and the seeded database. A second test checks that an exception thrown by a task on
 * the JavaFX thread is printed to System.err.
 */
package org.calmenex.hohner;

import static org.calmenex.hohner.FxTestSupport.onFx;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import javafx.scene.layout.BorderPane;

import org.calmenex.hohner.model.Alarm;
import org.calmenex.hohner.view.DataBaseController;
import org.calmenex.hohner.view.PrincipalPageClientController;
import org.junit.Test;

/**
 * The program starts as the JavaFX launcher starts it and shows the client page.
 */
public class StartTest {

	@Test
	public void startShowsClientPageAndSeedsDatabase() throws Exception {
		MainApp app = FxTestSupport.startApp();

		assertTrue(onFx(() -> app.getPrimaryStage().isShowing()));
		BorderPane root = onFx(() -> (BorderPane) app.getPrimaryStage().getScene().getRoot());
		assertTrue(onFx(() -> root.getCenter() != null));
		assertTrue(MainApp.mainPageController instanceof PrincipalPageClientController);
		// the ports menu keeps its fixed refresh item
		assertFalse(onFx(() -> app.rootLayoutController.setPortsButton.getItems().isEmpty()));

		// The file is looked for in the working directory, and the seed holds exactly three
		// models.
		assertTrue(new File("database1.5.db").exists());
		assertEquals(3, DataBaseController.getInstance().getModels().size());
		assertFalse(Alarm.alarmsType.isEmpty());
	}

	@Test
	public void failureOnTheWindowThreadIsReported() throws Exception {
		FxTestSupport.startApp();
		java.io.PrintStream err = System.err;
		java.io.ByteArrayOutputStream printed = new java.io.ByteArrayOutputStream();
		// Autoflush makes every printed line visible in the buffer straight away.
		System.setErr(new java.io.PrintStream(printed, true));
		try {
			javafx.application.Platform.runLater(() -> { throw new IllegalStateException("handler failed"); });
			// Tasks given to runLater run in order, so once this empty call returns, the failing
			// task has already run.
			onFx(() -> null);
		} finally {
			// Restored in finally so a timeout in onFx does not leave later tests writing into the
			// buffer.
			System.setErr(err);
		}
		assertTrue(printed.toString().contains("handler failed"));
	}
}
