/*
 * Tests model management on the laboratory page against the running program and its database. The
 * m-tests drive the page's dialogs through the FxTestSupport and LabTestSupport helpers, while the
 * r-tests call ModelSaveDialog, ModelsExporterImporter, DataBaseController and
 * PaginatedSearchableList directly. The lab is opened and the device identified once before all
 * tests, and closed after them, which deletes every model whose name starts with lab-.
 * Name-ascending order runs m1, m2 and m3 before the r-tests. Models made by earlier tests stay in
 * the database until the class ends, so later range checks must allow for them.
 */
package org.calmenex.hohner.view;

import static org.calmenex.hohner.FxTestSupport.*;
import static org.calmenex.hohner.view.LabTestSupport.*;
import static org.junit.Assert.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import javafx.event.Event;
import javafx.scene.control.*;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;

import org.calmenex.hohner.model.ModelI;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Models on the laboratory page: save, load, export and import, and the rules behind them. The
 * models made here are named lab-..., with F. resolution ranges above the seed models' 4..262144.
 * Saving comes first: the page keeps the last model saved or loaded.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LaboratoryModelsTest {

	static final DataBaseController db = DataBaseController.getInstance();

	@BeforeClass
	public static void open() throws Exception {
		openLab();
		// The read fills the form with the device's values; m1 relies on this when it expects the
		// saved model's gain sine to be 20.
		identify();
	}

	@AfterClass
	public static void close() throws Exception {
		closeLab();
	}

	/**
	 * Inserts a model straight into the database, without the dialogs. Its range is
	 * start..start+96, so a start of 310000 spans 310000..310096, and both ends divide by 4
	 * whenever start does. The test fails unless doModelInsert returns a positive value.
	 */
	static ModelI model(String name, int start, int gainSine, boolean fStop) {
		ModelI m = new ModelI(new org.calmenex.hohner.model.Configuration());
		m.setName(name);
		m.setfResolutionRangeStart(start);
		m.setfResolutionRangeEnd(start + 96);
		m.setGainSine(gainSine);
		m.setfStop(fStop);
		m.setiState(true);
		assertTrue(db.doModelInsert(m) > 0);
		return m;
	}

	/**
	 * Searches only the buttons inside the dialog content, not its button bar, and matches them by
	 * text prefix; get() throws when none matches, which fails the test.
	 */
	static Button contentButton(DialogPane pane, String prefix) throws Exception {
		return onFx(() -> pane.getContent().lookupAll(".button").stream().map(n -> (Button) n)
				.filter(b -> b.getText().startsWith(prefix)).findFirst().get());
	}

	@Test
	public void m1_saveModelNewThenUpdateOrCreate() throws Exception {
		// Posted with laterFx because the press opens a form that the test then waits for with
		// waitSaveDialog.
		laterFx(() -> button("Save model").fire());
		DialogPane form = waitSaveDialog();
		// Before anything is typed, the form's first button is disabled.
		assertTrue(onFx(() -> form.lookupButton(form.getButtonTypes().get(0)).isDisabled()));
		// 300000..300100 lies above the seed models' top of 262144 and both ends divide by 4; the
		// empty string means no error label is showing.
		assertEquals("", fillSaveDialog(form, "lab-m1", "300000", "300100"));
		pressText(form, "Save");
		press(waitDialog("Model successfully saved!"), ButtonType.OK);
		// The page sets the name field after the success dialog closes, so the test polls instead
		// of reading it at once.
		waitUntil("the saved name", () -> "lab-m1".equals(((TextField) rf("ModelTextFileld")).getText()));
		ModelI saved = db.getModelByName("lab-m1");
		assertEquals(300100, saved.getfResolutionRangeEnd(), 0);
		assertEquals(20, saved.getGainSine(), 0);
		// The page now holds the saved model's id, which is why the next Save offers an update
		// instead of a plain save.
		assertEquals(saved.getId(), page.currentConfiguration.getId());

		// a loaded or saved model is offered for update, with its form filled in
		runFx(() -> ((ComboBox<?>) rf("GainSineComboBox")).getSelectionModel().select(25));
		laterFx(() -> button("Save model").fire());
		// The update button's text carries the held model's name, so the prefix also checks that
		// lab-m1 is the model being offered.
		Button updateButton = contentButton(waitDialog("You are already edditing a model"), "Update model \"lab-m1\"");
		laterFx(updateButton::fire);
		DialogPane update = waitSaveDialog();
		assertEquals("", fillSaveDialog(update, "lab-m1", "300000", "300200"));
		pressText(update, "Save");
		press(waitDialog("Model successfully updated!"), ButtonType.OK);
		ModelI updated = db.getModelByName("lab-m1");
		// Same id, so the row was changed in place; the new gain (25) and end (300200) show the
		// form's values were stored.
		assertEquals(saved.getId(), updated.getId());
		assertEquals(25, updated.getGainSine(), 0);
		assertEquals(300200, updated.getfResolutionRangeEnd(), 0);

		// or kept, and a new model made from the form
		laterFx(() -> button("Save model").fire());
		Button createButton = contentButton(waitDialog("You are already edditing a model"), "Create new model");
		laterFx(createButton::fire);
		DialogPane create = waitSaveDialog();
		// 300400..300500 does not overlap lab-m1's 300000..300200, so no collision error appears.
		assertEquals("", fillSaveDialog(create, "lab-m2", "300400", "300500"));
		pressText(create, "Save");
		press(waitDialog("Model successfully saved!"), ButtonType.OK);
		waitUntil("the new name", () -> "lab-m2".equals(((TextField) rf("ModelTextFileld")).getText()));
		assertNotEquals(saved.getId(), db.getModelByName("lab-m2").getId());
		// Creating lab-m2 left lab-m1's widened end untouched.
		assertEquals(300200, db.getModelByName("lab-m1").getfResolutionRangeEnd(), 0);
	}

	@Test
	public void r1_saveDialogChecks() throws Exception {
		// lab-s1 covers 330000..330096, which the 330048..331000 case below overlaps.
		model("lab-s1", 330000, 3, false);
		// The seed model 1's id lets the last case validate an update of that model.
		int seed1 = db.getModelByName("1").getId();
		// Worked cases: 4000..5000 reaches into seed 0's 4..4096; 350001 does not divide by 4; and
		// the seed 1 update passes with its own name and range because its own id is passed in.
		String[][] cases = {
				// name, start, end, model id, expected: "ok" or the message ("" = refused silently)
				{ "", "8", "16", "-1", "" },
				{ "1", "350000", "350100", "-1", "This name is already being used. Please, use another one" },
				{ "lab-x", "4a", "8", "-1", "" },
				{ "lab-x", "", "8", "-1", "" },
				{ "lab-x", "350100", "350000", "-1", "Start is bigger than end" },
				{ "lab-x", "4000", "5000", "-1", "Collision in Flexcount Resolution ranges detected." },
				{ "lab-x", "330048", "331000", "-1", "Collision in Flexcount Resolution ranges detected." },
				{ "lab-x", "350001", "350005", "-1", "Resolution should be divisible by 4" },
				{ "lab-x", "350000", "350100", "-1", "ok" },
				// an update keeps its own name and range
				{ "1", "4100", "16384", "" + seed1, "ok" } };
		for (String[] c : cases) {
			Label error = new Label();
			// Each case gets a fresh Label, so a message left over from an earlier case cannot
			// leak into this one.
			boolean ok = ModelSaveDialog.validateSaveDialog(c[0], c[1], c[2], error, Integer.parseInt(c[3]));
			// The joined case is the assertion message, so a failure names the row that broke.
			assertEquals(String.join(",", c), c[4].equals("ok"), ok);
			if (!ok)
				assertEquals(String.join(",", c), c[4], error.isVisible() ? error.getText() : "");
		}
	}

	@Test
	public void m2_loadModel() throws Exception {
		// Nine models lab-p0..lab-p8 starting at 310000, 310100 … 310800, with gain sine equal to
		// i; only lab-p8 has fStop set.
		for (int i = 0; i < 9; i++)
			model("lab-p" + i, 310000 + 100 * i, i, i == 8);
		laterFx(() -> button("Load model").fire());
		DialogPane pane = waitDialog("Select a model from the list below.");
		PaginatedSearchableList<ModelI> list = onFx(() -> (PaginatedSearchableList<ModelI>) pane.getContent());
		runFx(() -> ((TextField) list.lookup(".text-field")).setText("lab-p"));
		Pagination pages = onFx(() -> (Pagination) list.lookup(".pagination"));
		// The search matches all nine, and at eight rows a page that makes two pages: 8 + 1.
		assertEquals(2, (int) onFx(pages::getPageCount));
		assertEquals(8, (int) onFx(() -> list.table.getItems().size()));
		// the Flexcount stop column shows the stop setting (all these have the interpolator on)
		assertEquals("Normal", stopCell(list, 7));
		runFx(() -> pages.setCurrentPageIndex(1));
		waitUntil("page 2", () -> list.table.getItems().size() == 1);
		// The second page's only row is the one model with fStop set, shown as Stop.
		assertEquals("Stop", stopCell(list, 0));

		// Delete, after a confirmation
		Button delete = onFx(() -> (Button) list.table.lookupAll(".button").stream()
				.filter(n -> "Delete".equals(((Button) n).getText())).findFirst().get());
		// Delete is reached through a synthetic MOUSE_CLICKED event (primary button, one click)
		// instead of fire(); laterFx is used because a confirmation dialog follows.
		laterFx(() -> Event.fireEvent(delete, new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 1,
				false, false, false, false, true, false, false, true, false, false, null)));
		press(waitDialog("Do you want to delete the model \"lab-p8\""), ButtonType.OK);
		// After lab-p8 is deleted, eight models remain, which fit on one page.
		waitUntil("one page of 8", () -> ((Pagination) list.lookup(".pagination")).getPageCount() == 1 && list.table.getItems().size() == 8);
		assertNull(db.getModelByName("lab-p8"));

		// Load fills the form
		runFx(() -> list.table.getSelectionModel().select(3));
		Button load = onFx(() -> (Button) pane.lookupButton(pane.getButtonTypes().get(0)));
		assertFalse(onFx(load::isDisabled));
		runFx(load::fire);
		waitUntil("the loaded model", () -> "lab-p3".equals(((TextField) rf("ModelTextFileld")).getText()));
		assertEquals(3, (int) onFx(() -> ((ComboBox<?>) rf("GainSineComboBox")).getSelectionModel().getSelectedIndex()));
		// The loaded F. resolution is lab-p3's range start: 310000 + 100·3 = 310300.
		assertEquals(310300, page.currentConfiguration.getfResolution(), 0);
		assertEquals(db.getModelByName("lab-p3").getId(), page.currentConfiguration.getId());
	}

	static Object stopCell(PaginatedSearchableList<ModelI> list, int row) throws Exception {
		// The table's columns are grouped, so the child columns are flattened to find Fc. Stop.
		return onFx(() -> list.table.getColumns().stream().flatMap(c -> c.getColumns().stream())
				.filter(c -> c.getText().equals("Fc. Stop")).findFirst().get().getCellData(row));
	}

	/** The cells of the CSV line, unquoted. */
	static List<String> cells(String line) {
		// Splits on every semicolon and removes every double quote; line() below is its inverse
		// for plain cells.
		return java.util.Arrays.stream(line.split(";")).map(c -> c.replace("\"", "")).collect(Collectors.toList());
	}

	static String line(List<String> cells) {
		return cells.stream().map(c -> "\"" + c + "\"").collect(Collectors.joining(";"));
	}

	static void pick(int item) throws Exception {
		// Index 0 of the choice box exports and index 1 imports, as used below; laterFx is used
		// because the choice opens a file chooser.
		laterFx(() -> ((ComboBox<?>) rf("exportChoiceButton")).getSelectionModel().select(item));
	}

	@Test
	public void m3_exportAndImportModels() throws Exception {
		model("lab-i1", 320000, 5, false);
		ModelI gray = db.getModelByName("lab-i1");
		// Output format is set to true, so the assertion after the import can check that the
		// update keeps it.
		gray.setOutputFormat(true);
		db.doModelUpdate(gray);
		Path csv = Files.createTempFile("lab-models", ".csv"), in = Files.createTempFile("lab-import", ".csv");
		// Only the name is kept, so the export creates the file itself.
		Files.delete(csv);
		pick(0);
		chooseFile(csv);
		press(waitDialog("exported successfully"), ButtonType.OK);
		List<String> lines = Files.readAllLines(csv);
		List<String> header = cells(lines.get(0));
		assertEquals(new ModelsExporterImporter(null).getHeader(), header);
		// One header line plus one line for each model in the database.
		assertEquals(db.getModels().size() + 1, lines.size());
		List<String> i1 = cells(lines.stream().filter(l -> l.contains("\"lab-i1\"")).findFirst().get());
		int gain = header.indexOf("gainSine"), name = header.indexOf("name"), start = header.indexOf("fResolutionRangeStart"),
				end = header.indexOf("fResolutionRangeEnd");
		// Numbers are exported as doubles, so 320000 reads back as "320000.0".
		assertEquals("320000.0", i1.get(start));

		// the same name: update; a range over another model's: skip; the rest: insert
		List<String> same = new ArrayList<>(i1), over = new ArrayList<>(i1), fresh = new ArrayList<>(i1);
		// same keeps lab-i1's name but has gain 9; over is lab-i2 from 4000 to lab-i1's end of
		// 320096, overlapping seeds and lab models; fresh is lab-i3 at 320200..320300.
		same.set(gain, "9.0");
		over.set(name, "lab-i2");
		over.set(start, "4000.0");
		fresh.set(name, "lab-i3");
		fresh.set(start, "320200.0");
		fresh.set(end, "320300.0");
		Files.write(in, List.of(lines.get(0), line(same), line(over), line(fresh)));
		pick(1);
		chooseFile(in);
		// the conflicts come in any order
		for (int i = 0; i < 100 && dialogs().stream().noneMatch(d -> "The file has been processed".equals(d.getHeaderText())); i++) {
			for (DialogPane d : dialogs())
				if (String.valueOf(d.getHeaderText()).startsWith("A conflict"))
					pressText(d, d.getButtonTypes().size() == 2 ? "Update model" : "Skip model");
			Thread.sleep(100);
		}
		DialogPane summary = waitDialog("The file has been processed");
		// Three lines give one insert (lab-i3), one skip (lab-i2) and one update (lab-i1).
		assertEquals("Import summary:\nTotal models in file: 3\nModels inserted: 1\nModels skipped: 1\nModels updated: 1\n",
				onFx(summary::getContentText));
		press(summary, ButtonType.OK);
		assertEquals(9, db.getModelByName("lab-i1").getGainSine(), 0);
		assertTrue("still Gray", db.getModelByName("lab-i1").getOutputFormat());
		assertEquals(320300, db.getModelByName("lab-i3").getfResolutionRangeEnd(), 0);
		assertNull(db.getModelByName("lab-i2"));

		// a file whose header differs is refused whole
		Files.write(in, List.of(lines.get(0).replace("\"id\"", "\"ident\""), line(fresh)));
		pick(1);
		chooseFile(in);
		press(waitDialog("The file is invalid."), ButtonType.OK);
		Files.delete(csv);
		Files.delete(in);
	}

	@Test
	public void r2_importConflictRules() throws Exception {
		// lab-c1 covers 340000..340096.
		model("lab-c1", 340000, 1, false);
		ModelsExporterImporter io = new ModelsExporterImporter(null);
		ModelI m = new ModelI(new org.calmenex.hohner.model.Configuration());
		m.setName("lab-c2");
		m.setfResolutionRangeStart(340200);
		m.setfResolutionRangeEnd(340300);
		// lab-c2 at 340200..340300 matches no name and overlaps no range.
		assertTrue(io.getConflicting(m).isEmpty());
		// by name alone
		m.setName("lab-c1");
		assertEquals(List.of("lab-c1"), names(io.getConflicting(m)));
		// by range, with the models whose range overlaps (the seed model 0 holds 4..4096)
		m.setName("lab-c2");
		// 4000..4092 falls only within seed 0's 4..4096.
		m.setfResolutionRangeStart(4000);
		m.setfResolutionRangeEnd(4092);
		assertEquals(List.of("0"), names(io.getConflicting(m)));
		// Ending at 340000 touches lab-c1's start, so a shared end counts as overlap; containsAll
		// is used because lab models left by earlier tests also lie in 4000..340000.
		m.setfResolutionRangeEnd(340000);
		assertTrue(names(io.getConflicting(m)).containsAll(List.of("0", "1", "2", "lab-c1")));
		// both: the same-name model comes last
		m.setName("lab-c1");
		List<String> both = names(io.getConflicting(m));
		assertEquals("lab-c1", both.get(both.size() - 1));
		// A model matching both by name and by range is listed once.
		assertEquals(1, both.stream().filter("lab-c1"::equals).count());
	}

	@Test
	public void r3_modelQueriesUnderCommaLocale() throws Exception {
		// Restored in finally so the comma locale cannot affect later tests even if an assertion
		// fails.
		Locale before = Locale.getDefault();
		// Spanish writes 5000.0 as "5000,000000"
		Locale.setDefault(new Locale("es", "ES"));
		try {
			// 5000 lies in seed 1's range, 4100..16384.
			org.calmenex.hohner.model.Model m = db.getModelByFRes(5000);
			assertNotNull("the model of 5000", m);
			assertEquals("1", m.getName());
			// 4000..5000 holds the ends of the seed models 0 (4..4096) and 1 (4100..16384)
			assertEquals(2, db.existModelColidingInRange(4000, 5000, -1));
			// Sorted because the query's order is not part of what is checked.
			assertEquals(List.of("0", "1"), names(db.getModelsColidingInRange(4000, 5000, -1)).stream().sorted().collect(Collectors.toList()));
		} finally {
			Locale.setDefault(before);
		}
	}

	@Test
	public void r4_listWithPageSize() throws Exception {
		// Five in-memory models; with a page size of 2 the list needs ceil(5/2) = 3 pages.
		List<ModelI> all = new ArrayList<>();
		for (int i = 0; i < 5; i++) {
			all.add(new ModelI());
			all.get(i).setName("lab-l" + i);
		}
		PaginatedSearchableList<ModelI> list = onFx(() -> new PaginatedSearchableList<ModelI>(2) {
			@Override
			protected List<ModelI> getItems(int from, int num, String name) {
				// The end is clamped, so the last page (from 4) gets one item.
				return all.subList(from, Math.min(from + num, all.size()));
			}

			@Override
			protected int getItemsCount(String name) {
				return all.size();
			}

			@Override
			protected void processDeleteRequest(ModelI m) {
				all.remove(m);
			}

			@Override
			protected void fillTable() {
			}
		});
		// the search box and three pages of two
		assertNotNull(onFx(() -> list.lookup(".text-field")));
		assertEquals(3, (int) onFx(() -> ((Pagination) list.lookup(".pagination")).getPageCount()));
		runFx(() -> list.getPage(0));
		assertEquals(2, (int) onFx(() -> list.table.getItems().size()));
		// Deleting one leaves four items, which fill exactly two pages.
		runFx(() -> list.delete(all.get(0)));
		assertEquals(2, (int) onFx(() -> ((Pagination) list.lookup(".pagination")).getPageCount()));
	}

	static List<String> names(List<ModelI> models) {
		return models.stream().map(ModelI::getName).collect(Collectors.toList());
	}
}
