package org.calmenex.hohner;

import static org.calmenex.hohner.FxTestSupport.onFx;
import static org.calmenex.hohner.FxTestSupport.runFx;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.stream.Collectors;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Labeled;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.RadioMenuItem;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The language menu rebuilds the interface with the chosen bundle and keeps the port list.
 */
public class LanguageTest {

	private static Process encoder;
	private static MainApp app;

	@BeforeClass
	public static void start() throws Exception {
		encoder = FxTestSupport.startEncoder();
		app = FxTestSupport.startApp();
	}

	@AfterClass
	public static void stop() throws Exception {
		FxTestSupport.stopEncoder(encoder);
	}

	/**
	 * Path is root top HBox, its first child (the MenuBar), then the first menu; index 0 is the
	 * item showing "English", and items 1 and 2 both give labels containing "Conectar".
	 */
	private static RadioMenuItem languageItem(int index) throws Exception {
		return onFx(() -> {
			BorderPane root = (BorderPane) app.getPrimaryStage().getScene().getRoot();
			MenuBar bar = (MenuBar) ((HBox) root.getTop()).getChildren().get(0);
			return (RadioMenuItem) bar.getMenus().get(0).getItems().get(index);
		});
	}

	private static String texts() throws Exception {
		return onFx(() -> texts(app.getPrimaryStage().getScene().getRoot(), new StringBuilder()).toString());
	}

	/**
	 * Depth-first walk that appends each Labeled's text plus '|' and still descends into it, so
	 * text inside buttons or other labeled containers is collected too.
	 */
	private static StringBuilder texts(Parent parent, StringBuilder all) {
		for (Node node : parent.getChildrenUnmodifiable()) {
			if (node instanceof Labeled)
				all.append(((Labeled) node).getText()).append('|');
			if (node instanceof Parent)
				texts((Parent) node, all);
		}
		return all;
	}

	private static String ports() throws Exception {
		return onFx(() -> app.rootLayoutController.setPortsButton.getItems().stream()
				.map(MenuItem::getText).collect(Collectors.joining("|")));
	}

	@Test
	public void spanishThenEnglish() throws Exception {
		assertTrue(ports().contains(FxTestSupport.portName()));

		// After firing, the fired radio item must report itself selected.
		runFx(languageItem(1)::fire);
		assertTrue(texts().contains("Conectar"));
		assertTrue(onFx(languageItem(1)::isSelected));
		assertTrue(ports().contains(FxTestSupport.portName()));

		runFx(languageItem(2)::fire);
		assertTrue(texts().contains("Conectar"));
		assertTrue(onFx(languageItem(2)::isSelected));

		runFx(languageItem(0)::fire);
		assertTrue(texts().contains("Connect"));
		assertEquals("English", onFx(languageItem(0)::getText));
		assertTrue(ports().contains(FxTestSupport.portName()));
	}
}
