/*
 * Drives the client page of a running app through its own controls to check saving, loading,
 * deleting, exporting and importing configurations, and importing and removing models. The tests
 * run in name order against one app and one DataBaseController kept in static fields. Each test
 * starts with an empty configuration table, and after each one any open dialog is closed and
 * exceptions caught on the FX thread fail it. Presses that open a waiting dialog go through
 * laterFx. The test thread then finds that dialog by its text with waitDialog and fills it or
 * fires its buttons through runFx or onFx. File dialogs are answered with chooseFile, using files
 * in a temporary directory made once for the class.
 */
package org.calmenex.hohner.view;

import static org.calmenex.hohner.FxTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.Pagination;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TableRow;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.VBox;

import org.calmenex.hohner.MainApp;
import org.calmenex.hohner.model.Configuration;
import org.calmenex.hohner.model.ModelI;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Save, load, export and import on the client page, driven from its window. The GTK file dialogs
 * are answered with xdotool and xprop (packages xdotool, x11-utils).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ClientConfigurationsTest {

	/**
	 * The running application, set once in startProgram and shared by every test.
	 */
	private static MainApp app;
	/**
	 * The main page controller cast to the client page; t1 reads its currentConfiguration and t3
	 * sets it directly.
	 */
	private static PrincipalPageClientController page;
	private static DataBaseController db;
	/**
	 * Temporary directory holding the CSV files the tests export and import.
	 */
	private static Path dir;
	/**
	 * Exceptions thrown on the FX thread, added by the handler set in startProgram and read and
	 * emptied after each test. The list is synchronized because the FX thread adds to it while the
	 * test thread reads it.
	 */
	private static final List<Throwable> fxErrors = Collections.synchronizedList(new ArrayList<>());

	@BeforeClass
	public static void startProgram() throws Exception {
		db = DataBaseController.getInstance();
		// every test class runs in one JVM: end the connection an earlier start left open, as a
		// new process would, or its read lock makes each commit here fail with SQLITE_BUSY
		db.close();
		app = startApp();
		// The cast assumes startApp opened the client page; any other page controller throws
		// ClassCastException here.
		page = (PrincipalPageClientController) MainApp.mainPageController;
		dir = Files.createTempDirectory("configurations");
		// MainApp only prints the FX thread's exceptions; keep them so a failing handler fails the test
		runFx(() -> Thread.currentThread().setUncaughtExceptionHandler((t, e) -> { e.printStackTrace(); fxErrors.add(e); }));
	}

	@Before
	public void clearConfigurations() {
		// Removes every stored configuration, so the counts asserted later (3 in t1, 7 and 12 in
		// t3) start from zero.
		for (Configuration c : db.getAllConfigurations())
			db.deleteConfiguration(c.getId());
	}

	@After
	public void noErrorsOnTheFxThread() throws Exception {
		// The errors are read before the dialogs are closed, so anything thrown while hiding them
		// is cleared below rather than reported.
		String errors = fxErrors.toString();
		// a failed step can leave a dialog waiting: close it so the next test starts clean
		for (int i = 0; i < 20 && !dialogs().isEmpty(); i++) {
			// Retried up to 20 rounds, 100 ms apart, about two seconds in all, because closing one
			// dialog may be followed by another that the same handler shows, as the import
			// conflicts are.
			for (DialogPane d : dialogs())
				runFx(() -> d.getScene().getWindow().hide());
			Thread.sleep(100);
		}
		fxErrors.clear();
		// Comparing the list's text with "[]" puts every captured exception into the failure
		// message.
		assertEquals("exceptions on the FX thread", "[]", errors);
	}

	// ---------------------------------------------------------------- the jobs

	@Test
	public void t1_saveAsksForAFreeNameThenOffersUpdateOrCreateNew() throws Exception {
		// A name that already exists, so the name dialog can be seen refusing it.
		insert("conf taken", 4096, true);
		// PPR 1024 is entered, so the saved row holds fResolution 4096, four times the PPR;
		// choosing CCW stores direction false.
		runFx(() -> {
			this.<TextField>node("PPRTextField").setText("1024");
			this.<RadioButton>node("DirectionCCWRadioButton").fire();
		});

		// Fired later so this thread stays free to answer the name dialog the button opens and
		// waits on.
		laterFx(() -> this.<Button>node("SaveConfigButton").fire());
		DialogPane d = waitDialog("Enter a name for the configuration");
		TextField name = onFx(() -> (TextField) d.lookup(".text-field"));
		Button save = button(d, "Save");
		// The warning label is picked out by the start of its text among the dialog's labels.
		Label taken = onFx(() -> (Label) d.lookupAll(".label").stream().filter(n -> ((Label) n).getText().startsWith("This name is already")).findFirst().get());
		// An empty name keeps Save disabled.
		assertTrue(onFx(save::isDisabled));
		runFx(() -> name.setText("conf taken"));
		assertTrue(onFx(() -> save.isDisabled() && taken.isVisible()));
		runFx(() -> name.setText("conf saved"));
		assertFalse(onFx(() -> save.isDisabled() || taken.isVisible()));
		runFx(save::fire);
		ok("Configuration successfully saved!");
		Configuration saved = db.getConfigurationByName("conf saved");
		assertEquals(4096, saved.getfResolution(), 0);
		assertFalse(saved.getDirection());

		// saved once, Save now offers Update or Create new
		runFx(() -> this.<RadioButton>node("DirectionCWRadioButton").fire());
		laterFx(() -> this.<Button>node("SaveConfigButton").fire());
		// Once a configuration is current, Save shows a dialog whose choices are buttons in its
		// content rather than its button bar, hence contentButton.
		runFx(contentButton(waitDialog("You are already edditing"), "Update configuration \"conf saved\"")::fire);
		ok("Configuration successfully updated!");
		assertTrue(db.getConfigurationByName("conf saved").getDirection());

		laterFx(() -> this.<Button>node("SaveConfigButton").fire());
		Button create = contentButton(waitDialog("You are already edditing"), "Create new configuration");
		// Fired later because Create new opens a second name dialog that waits for an answer.
		laterFx(create::fire);
		DialogPane named = waitDialog("Enter a name for the configuration");
		runFx(() -> ((TextField) named.lookup(".text-field")).setText("conf copy"));
		runFx(button(named, "Save")::fire);
		ok("Configuration successfully saved!");
		// conf taken, conf saved and conf copy: Create new added a row instead of changing conf
		// saved.
		assertEquals(3, db.getAllConfigurations().size());
		// The new copy becomes the page's current configuration.
		assertEquals(db.getConfigurationByName("conf copy").getId(), page.currentConfiguration.getId());
	}

	@Test
	public void t2_loadListsEightAPageFiltersDeletesAndLoadsByButtonDoubleClickAndEnter() throws Exception {
		// Nine names containing conf page plus other make ten rows, so two pages of eight
		// unfiltered, and still two pages when the filter keeps nine.
		for (int i = 1; i <= 9; i++)
			insert("conf page " + i, 4096, true);
		Configuration three = db.getConfigurationByName("conf page 3");
		// conf page 3 gets values unlike the others, so the load checks below can tell that it was
		// the one loaded.
		three.setfResolution(8192);
		three.setDirection(false);
		three.setOutputAInverted(true);
		three.setzPulsePosition(12.5);
		assertTrue(db.doConfigurationUpdate(three));
		insert("other", 4096, true);

		// eight a page, and the search field filters by name
		PaginatedSearchableList<Configuration> list = openLoad();
		DialogPane d = onFx(() -> (DialogPane) list.getScene().getRoot());
		// Ten rows at eight a page give 2 pages.
		assertEquals(2, (int) onFx(() -> ((Pagination) d.lookup(".pagination")).getPageCount()));
		// Waits for exactly 8 rows on the first page, each with the text in its name.
		search(list, "conf page", 8);
		assertEquals(2, (int) onFx(() -> ((Pagination) d.lookup(".pagination")).getPageCount()));

		// Delete asks, then removes
		search(list, "page 9", 1);
		// The Delete button sits inside a table row and is clicked with a synthetic mouse event.
		// It is fired later because it opens a confirmation that waits.
		laterFx(() -> {
			Node delete = list.table.lookupAll(".button").stream().filter(b -> "Delete".equals(((Button) b).getText())).findFirst().get();
			Event.fireEvent(delete, click(1));
		});
		runFx(((Button) waitDialog("Do you want to delete configuration \"conf page 9\"").lookupButton(ButtonType.OK))::fire);
		// Zero rows once the list reloads after the delete.
		search(list, "page 9", 0);
		assertNull(db.getConfigurationByName("conf page 9"));

		// Load button
		search(list, "page 3", 1);
		Button load = button(d, "Load");
		// Load stays disabled until a row is selected.
		assertTrue(onFx(load::isDisabled));
		runFx(() -> list.table.getSelectionModel().select(0));
		assertFalse(onFx(load::isDisabled));
		runFx(load::fire);
		waitUntil("loaded", () -> "conf page 3".equals(page.currentConfiguration.getName()));
		assertEquals("Configuration successfully loaded", onFx(() -> this.<Label>node("NonIntrusiveMessagesPlaceholder").getText()));
		// fResolution 8192 shows as PPR 2048, direction false as CCW, and zPulsePosition 12.5 as
		// 12.5000 with four decimals.
		assertTrue(onFx(() -> "2048".equals(this.<TextField>node("PPRTextField").getText())
				&& this.<RadioButton>node("DirectionCCWRadioButton").isSelected()
				&& this.<CheckBox>node("OAInvertedCheckBox").isSelected()
				&& "12.5000".equals(this.<TextField>node("PulsePositionTextField").getText())));
		assertEquals(three.getId(), page.currentConfiguration.getId());

		// double click on a row
		PaginatedSearchableList<Configuration> again = openLoad();
		search(again, "page 5", 1);
		// The first non-empty row cell gets a two-click event; empty filler rows are skipped.
		runFx(() -> Event.fireEvent(again.table.lookupAll(".table-row-cell").stream()
				.filter(r -> !((TableRow<?>) r).isEmpty()).findFirst().get(), click(2)));
		waitUntil("loaded by double click", () -> "conf page 5".equals(page.currentConfiguration.getName()));
		// conf page 5 was inserted with 4096, which shows as PPR 1024.
		assertTrue(onFx(() -> "1024".equals(this.<TextField>node("PPRTextField").getText())));

		// Enter on the selected row
		PaginatedSearchableList<Configuration> third = openLoad();
		search(third, "page 7", 1);
		runFx(() -> {
			third.table.getSelectionModel().select(0);
			// A KEY_PRESSED Enter on the table, after the row is selected, loads that row.
			Event.fireEvent(third.table, new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.ENTER, false, false, false, false));
		});
		waitUntil("loaded by Enter", () -> "conf page 7".equals(page.currentConfiguration.getName()));
	}

	@Test
	public void t3_exportAndImportConfigurationsWithTheirConflictRules() throws Exception {
		// conf and conf_1 exist to test renaming: an imported conf cannot take conf_1, because
		// that name is taken.
		for (String name : Arrays.asList("conf new", "conf skip", "conf upd", "conf", "conf_1"))
			insert(name, 4096, true);
		// conf upd gets outputFormat true before the export, so the file carries it and the later
		// update can be seen keeping it.
		Configuration gray = db.getConfigurationByName("conf upd");
		gray.setOutputFormat(true);
		db.doConfigurationUpdate(gray);
		// Export Config writes the current configuration, set here directly to conf skip.
		page.currentConfiguration = db.getConfigurationByName("conf skip");

		Path one = dir.resolve("one.csv"), all = dir.resolve("all.csv"), bad = dir.resolve("bad.csv");
		menu("Export Config", one);
		ok("The requested data has been exported successfully");
		List<String> lines = Files.readAllLines(one);
		// The header is built from the exporter's own column names, each quoted and joined with
		// semicolons, and compared ignoring case.
		String header = "\"" + String.join("\";\"", new ConfigurationsExporterImporter(null).getHeader()) + "\"";
		assertTrue(lines.get(0).equalsIgnoreCase(header));
		// The header plus one row.
		assertEquals(2, lines.size());
		// The row begins with the quoted id and name.
		assertTrue(lines.get(1).startsWith("\"" + page.currentConfiguration.getId() + "\";\"conf skip\";\"true\";"));
		menu("Export All Configs", all);
		ok("The requested data has been exported successfully");
		// The header plus the five configurations.
		assertEquals(6, Files.readAllLines(all).size());

		// a wrong header is refused and nothing is written
		Files.write(bad, Arrays.asList(header.replace(";\"FResolution\"", ""), lines.get(1)));
		// conf skip is removed first, so finding it still absent afterwards shows that the refused
		// import wrote nothing.
		db.deleteConfiguration(db.getConfigurationByName("conf skip").getId());
		menu("Import Configs", bad);
		ok("The file is invalid.");
		assertNull(db.getConfigurationByName("conf skip"));
		// Put back with direction false, unlike the exported true, so a skip can be told apart
		// from an update.
		insert("conf skip", 4096, false);

		// skip, update and insert with a suffix, one conflict at a time
		db.deleteConfiguration(db.getConfigurationByName("conf new").getId());
		Configuration upd = db.getConfigurationByName("conf upd");
		upd.setDirection(false);
		// conf upd is changed to false, so the update back to the file's true is visible.
		db.doConfigurationUpdate(upd);
		menu("Import Configs", all);
		// conf and conf_1 are answered with Insert, which stores them under a new name.
		for (int i = 0; i < 4; i++)
			answerConflict(name -> name.equals("conf skip") ? "Skip configuration"
					: name.equals("conf upd") ? "Update configuration" : "Insert configuration", false);
		assertEquals("Import summary:\nTotal configurations in file: 5\nConfigurations inserted: 1\n"
				+ "Configurations inserted with a different name: 2\nConfigurations skipped: 1\nConfigurations updated: 1\n", summary());
		assertNotNull(db.getConfigurationByName("conf new"));
		assertFalse(db.getConfigurationByName("conf skip").getDirection());
		assertTrue(db.getConfigurationByName("conf upd").getDirection());
		assertTrue("still Gray", db.getConfigurationByName("conf upd").getOutputFormat());
		// the bare name is never reused and taken suffixes are passed over
		assertNotNull(db.getConfigurationByName("conf_2"));
		assertNotNull(db.getConfigurationByName("conf_1_1"));
		// The four rows kept from before, plus conf new, conf_2 and conf_1_1.
		assertEquals(7, db.getAllConfigurations().size());

		// "do this for the remaining" answers every later conflict the same way
		menu("Import Configs", all);
		// Every name in the file now exists, so all five conflict. The checkbox on the first
		// conflict counts the four after it, and checking it answers all of them with Insert.
		assertEquals("Do this for the remaining 4 conflicts", answerConflict(name -> "Insert configuration", true));
		assertEquals("Import summary:\nTotal configurations in file: 5\nConfigurations inserted: 0\n"
				+ "Configurations inserted with a different name: 5\nConfigurations skipped: 0\nConfigurations updated: 0\n", summary());
		// Each name takes the next free suffix: conf_1 and conf_2 are taken, so conf gets conf_3;
		// conf_1_1 is taken, so conf_1 gets conf_1_2.
		for (String name : Arrays.asList("conf new_1", "conf skip_1", "conf upd_1", "conf_3", "conf_1_2"))
			assertNotNull(name, db.getConfigurationByName(name));
		// Seven plus the five inserted here.
		assertEquals(12, db.getAllConfigurations().size());
	}

	@Test
	public void t4_importModelsWithTheirConflictRulesThenRemoveAllModels() throws Exception {
		// start from the three default models
		db.deleteAllModels();
		// Reconnecting after the delete seeds the defaults again; model 0's TTLLow is kept to
		// compare after the final reseed.
		db.close();
		db.conectToDataBase();
		double seededTTLLow = db.getModelByName("0").getTTLLow();
		// the laboratory page's export of the three default models
		Path models = dir.resolve("models.csv");
		// The export is called directly with the stored models and fired later, since it opens a
		// file dialog that chooseFile answers.
		laterFx(() -> new ModelsExporterImporter(app.getPrimaryStage()).showExportDialog(db.getModels()));
		chooseFile(models);
		ok("The requested data has been exported successfully");
		List<String> lines = Files.readAllLines(models);
		// Column names from the header, lowercased and unquoted, used to find a field's index by
		// name.
		List<String> cols = Arrays.asList(lines.get(0).toLowerCase().replace("\"", "").split(";"));
		// Rebuilds a row in the file's form: each field quoted, then joined with semicolons.
		Function<String[], String> row = f -> "\"" + String.join("\";\"", f) + "\"";
		List<String> out = new ArrayList<>(lines.subList(0, 1));
		String[] two = null;
		for (String line : lines.subList(1, lines.size())) {
			// Strips the outer quotes and splits on the quote-semicolon-quote between fields. f[1]
			// holds the model name, as the checks for 0 and 2 show.
			String[] f = line.substring(1, line.length() - 1).split("\";\"");
			// Model 0 gets TTLLow 9.0, so an update of it can be seen.
			if (f[1].equals("0"))
				f[cols.indexOf("ttllow")] = "9.0";
			if (f[1].equals("2"))
				two = f.clone();
			out.add(row.apply(f));
		}
		// Two copies of model 2 are appended: model new with range 300000 to 400000, and model
		// range with 5000 to 6000, which the import reports as colliding. Reusing the array is
		// fine because row.apply has already built the earlier line.
		two[1] = "model new";
		two[cols.indexOf("fresolutionrangestart")] = "300000.0";
		two[cols.indexOf("fresolutionrangeend")] = "400000.0";
		out.add(row.apply(two));
		two[1] = "model range";
		two[cols.indexOf("fresolutionrangestart")] = "5000.0";
		two[cols.indexOf("fresolutionrangeend")] = "6000.0";
		out.add(row.apply(two));
		Files.write(models, out);

		// same name: Skip or Update; overlapping range: Skip only
		menu("Import Models", models);
		// Models 0, 1 and 2 conflict by name and model range by its range; model new raises none,
		// so four dialogs appear.
		for (int i = 0; i < 4; i++) {
			DialogPane d = waitDialog("A conflict with one model from the database has been found");
			String text = message(d);
			String name = conflictName(d);
			List<String> buttons = onFx(() -> d.getButtonTypes().stream().map(ButtonType::getText).collect(Collectors.toList()));
			if (name.equals("model range")) {
				assertTrue(text.contains("collides"));
				assertEquals(Arrays.asList("Skip model"), buttons);
			} else
				assertEquals(Arrays.asList("Skip model", "Update model"), buttons);
			// Only model 0 is updated; the others are skipped.
			runFx(button(d, name.equals("0") ? "Update model" : "Skip model")::fire);
		}
		// Five rows: model new inserted; 1, 2 and model range skipped; 0 updated.
		assertEquals("Import summary:\nTotal models in file: 5\nModels inserted: 1\nModels skipped: 3\nModels updated: 1\n", summary());
		assertEquals(9.0, db.getModelByName("0").getTTLLow(), 0);
		assertNotNull(db.getModelByName("model new"));
		assertNull(db.getModelByName("model range"));
		// The three defaults plus model new.
		assertEquals(4, db.getModels().size());

		// Remove Models asks, then deletes them all; the next start seeds the defaults again
		laterFx(() -> select("Remove Models"));
		runFx(((Button) waitDialog("Are you sure you want to delete all the models?").lookupButton(ButtonType.OK))::fire);
		ok("All the models have been deleted.");
		assertEquals(0, db.getModels().size());
		db.close();
		// A fresh connection seeds the three defaults again, with model 0's original TTLLow rather
		// than the imported 9.0.
		db.conectToDataBase();
		List<ModelI> seeded = db.getModels();
		assertEquals(3, seeded.size());
		assertEquals(seededTTLLow, db.getModelByName("0").getTTLLow(), 0);
	}

	// ---------------------------------------------------------------- helpers

	@SuppressWarnings("unchecked")
	private <T extends Node> T node(String id) {
		// Looks up by CSS id in the primary stage's scene and must run on the FX thread. The
		// unchecked cast means a wrong type only fails where the result is used.
		Scene scene = app.getPrimaryStage().getScene();
		return (T) scene.lookup("#" + id);
	}

	private static void insert(String name, double fres, boolean direction) {
		// Uses the model the database returns for this fResolution; the insert must return a
		// positive id.
		Configuration c = new Configuration(db.getModelByFRes(fres));
		c.setName(name);
		c.setfResolution(fres);
		c.setDirection(direction);
		assertTrue(db.doConfigurationInsert(c) > 0);
	}

	private static Button button(DialogPane d, String text) throws Exception {
		// Runs buttonOf on the FX thread; buttonOf itself is for code that is already on it.
		return onFx(() -> buttonOf(d, text));
	}

	private static Button buttonOf(DialogPane d, String text) {
		// Finds the button-bar button whose ButtonType text matches; get() throws
		// NoSuchElementException if there is none.
		return d.getButtonTypes().stream().filter(t -> t.getText().equals(text))
				.map(t -> (Button) d.lookupButton(t)).findFirst().get();
	}

	private static Button contentButton(DialogPane d, String text) throws Exception {
		// Searches the dialog's content rather than its button bar.
		return onFx(() -> (Button) d.getContent().lookupAll(".button").stream()
				.filter(b -> text.equals(((Button) b).getText())).findFirst().get());
	}

	/** Presses OK on the alert saying the text. */
	private static void ok(String text) throws Exception {
		DialogPane d = waitDialog(text);
		runFx(((Button) d.lookupButton(ButtonType.OK))::fire);
	}

	private static String summary() throws Exception {
		DialogPane d = waitDialog("Import summary");
		// Reads the summary text before OK closes the dialog.
		String text = onFx(d::getContentText);
		runFx(((Button) d.lookupButton(ButtonType.OK))::fire);
		return text;
	}

	/** The text of a conflict alert, a label in its content. */
	private static String message(DialogPane d) throws Exception {
		// Assumes the content is a VBox whose first child is the label.
		return onFx(() -> ((Label) ((VBox) d.getContent()).getChildren().get(0)).getText());
	}

	private static String conflictName(DialogPane d) throws Exception {
		// Takes the first quoted text after "with name", such as model range, and fails the test
		// if the message has none.
		Matcher m = Pattern.compile("with name \"([^\"]*)\"").matcher(message(d));
		assertTrue(m.find());
		return m.group(1);
	}

	/** Answers the next configuration conflict by its name; returns the "remaining" checkbox text. */
	private static String answerConflict(Function<String, String> answer, boolean forRemaining) throws Exception {
		DialogPane d = waitDialog("A conflict with one configuration from the database has been found");
		// The answer function maps the conflicting name to a button text.
		String choice = answer.apply(conflictName(d));
		return onFx(() -> {
			CheckBox remaining = (CheckBox) d.lookup(".check-box");
			// The checkbox may be absent; in that case nothing is set and null is returned.
			if (remaining != null)
				remaining.setSelected(forRemaining);
			// The checkbox is set before the button is fired, so the choice carries over to the
			// remaining conflicts.
			buttonOf(d, choice).fire();
			return remaining == null ? null : remaining.getText();
		});
	}

	private void select(String item) {
		ComboBox<Label> combo = node("exportChoiceButton");
		// The export choices are Labels; selecting the one with matching text starts that job.
		combo.getSelectionModel().select(combo.getItems().stream().filter(l -> l.getText().equals(item)).findFirst().get());
	}

	/** Picks the export/import entry and answers its file dialog with the file. */
	private void menu(String item, Path file) throws Exception {
		// Fired later because the selection opens a file dialog that chooseFile then answers.
		laterFx(() -> select(item));
		chooseFile(file);
	}

	/** Presses Load config and returns the search list of the dialog it opens. */
	@SuppressWarnings("unchecked")
	private PaginatedSearchableList<Configuration> openLoad() throws Exception {
		laterFx(() -> this.<Button>node("LoadConfigButton").fire());
		DialogPane d = waitDialog("Select a configuration");
		// The dialog's content is the list itself.
		return (PaginatedSearchableList<Configuration>) onFx(d::getContent);
	}

	/** Types in the list's search field and waits for the page to show that many rows. */
	private static void search(PaginatedSearchableList<Configuration> list, String text, int rows) throws Exception {
		// The first text field inside the list is its search field.
		runFx(() -> ((TextField) list.lookup(".text-field")).setText(text));
		// Waits until the table exists and shows exactly that many rows, each with the text in its
		// name, so a stale page cannot pass.
		waitUntil(rows + " rows for " + text, () -> list.table != null && list.table.getItems().size() == rows
				&& list.table.getItems().stream().allMatch(c -> c.getName().contains(text)));
	}

	private static MouseEvent click(int count) {
		// A primary-button MOUSE_CLICKED at 0,0 with the given click count: 1 for a click, 2 for a
		// double click.
		return new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, count,
				false, false, false, false, true, false, false, true, false, false, null);
	}
}
