/*
 * Runs CSV export and import for one entity type through file chooser dialogs and JavaFX alerts,
 * leaving the type-specific rules to subclasses. Export writes the given beans with a
 * position-based column mapping and a ';' separator. Import checks the header, parses every data
 * line into a bean, and splits the beans into new ones and ones that clash with the database via
 * getConflicting. It then lets handleConflicts sort the clashes into update and rename lists,
 * writes everything through updateDB, and reports counts through getSummaryMessage. Any read or
 * parse error stops the import before the database is touched.
 */
package org.calmenex.hohner.view;

import com.opencsv.CSVReader;
import com.opencsv.CSVWriter;
import com.opencsv.bean.BeanToCsv;
import com.opencsv.bean.ColumnPositionMappingStrategy;
import com.opencsv.bean.CsvToBean;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javafx.scene.control.Alert;
import javafx.stage.FileChooser;
import javafx.stage.Window;

public abstract class DataExporterImporter<T> {

	/**
	 * Maps CSV columns to bean properties by position, in getHeader order. The same strategy
	 * serves both export and import.
	 */
	ColumnPositionMappingStrategy<T> csvMappingStrategy;
	Window window;
	protected DataBaseController db;
	protected enum ConflictResolutionStrategy {
		SKIP,
		UPDATE,
		INSERT,
		UNDEFINED
	}


	/**
	 * getHeader is called from here, so subclass overrides must not rely on their own instance
	 * fields.
	 */
	public DataExporterImporter(Window w, Class c) {
		window = w;
		this.csvMappingStrategy = new ColumnPositionMappingStrategy<>();
		this.csvMappingStrategy.setType(c);
		this.csvMappingStrategy.setColumnMapping(this.getHeader().toArray(new String[0]));
		this.db = DataBaseController.getInstance();
	}

	protected abstract List<String> getHeader();

	public void showExportDialog(List<T> configurations) {
		FileChooser fileChooser = new FileChooser();
		FileChooser.ExtensionFilter extFilter = new FileChooser.ExtensionFilter("CSV files (*.csv)", "*.csv");
		fileChooser.getExtensionFilters().add(extFilter);
		File file = fileChooser.showSaveDialog(window);
		if (file == null) {
			return;
		}
		try {
			FileWriter fileWriter;
			// CSVWriter quotes every field by default. The quoted, ';'-joined form is what
			// showImportDialog expects on the header line.
			CSVWriter csvWriter = new CSVWriter(new FileWriter(file), ';');
			BeanToCsv<T> bean = new BeanToCsv<>();
			bean.write(csvMappingStrategy, csvWriter, configurations);
			csvWriter.close();
			csvWriter = null;
			fileWriter = null;
			Alert alert = new Alert(Alert.AlertType.INFORMATION);
			alert.setTitle("Data exported");
			alert.setHeaderText("The requested data has been exported successfully");
			alert.setContentText("");
			alert.showAndWait();
		} catch (Exception ex) {
			Alert alert = new Alert(Alert.AlertType.ERROR);
			alert.setTitle("Data not exported");
			alert.setHeaderText("There has been an error trying to export the data. Please, chose another destination file");
			alert.setContentText("");
			alert.showAndWait();
			ex.printStackTrace();
		}
	}

	protected abstract List<T> getConflicting(T entity);

	protected abstract void handleConflicts(
			Map<T, List<T>> configurationsAndConflicts,
			List<T> toUpdate, List<T> toInsertWithDifferentName);

	public void showImportDialog() {
		FileChooser fileChooser = new FileChooser();
		FileChooser.ExtensionFilter extFilter = new FileChooser.ExtensionFilter("CSV files (*.csv)", "*.csv");
		fileChooser.getExtensionFilters().add(extFilter);
		File file = fileChooser.showOpenDialog(window);
		if (file == null) {
			return;
		}
		//import start
		int lineNumber = 0;
		List<T> readEntities = new LinkedList<>();
		CsvToBean<T> csvToBean = new CsvToBean<>();
		// lineNumber counts lines already consumed, header included. After the loop it equals
		// header plus data lines.
		try (BufferedReader br = new BufferedReader(new FileReader(file))) {
			String line;
			while ((line = br.readLine()) != null) {
				if (lineNumber == 0) {
					// The header must equal every getHeader name in double quotes joined by ";",
					// for example "id";"name";... Case is ignored because both sides are
					// lower-cased, but spacing and column order must match exactly.
					String expectedHeder = "\"" + String.join("\";\"", this.getHeader()) + "\"";
					expectedHeder = expectedHeder.toLowerCase();
					line = line.toLowerCase();
					if (!line.equals(expectedHeder)) {
						Alert alert = new Alert(Alert.AlertType.ERROR);
						alert.setTitle("Input file error");
						alert.setContentText("The file is invalid.");
						alert.showAndWait();
						return;
					}
					lineNumber++;
				} else {
					try (CSVReader reader = new CSVReader(new StringReader(line), ';')) {
						readEntities.add(csvToBean.parse(csvMappingStrategy, reader).get(0));
					} catch (Exception ex) {
						Alert alert = new Alert(Alert.AlertType.ERROR);
						alert.setTitle("Input file error");
						alert.setContentText(String.format("An error has been found at line %d. The CSV format is not correct. Please, fix the file and import it again.\nLine contents:\n\n%s", lineNumber+1, line));
						alert.showAndWait();
						return;
					}
					lineNumber++;
				}
			}
		} catch (IOException ioException) {
			Alert alert = new Alert(Alert.AlertType.ERROR);
			alert.setTitle("Import error");
			alert.setContentText(String.format("An error has occurred"));
			alert.showAndWait();
			ioException.printStackTrace();
			// As with a bad line, nothing read from a file that failed is written.
			return;
		}
		//checking import imported items.
		//For each entity found in the file, check if an existing one conflicts with it.
		Map<T, List<T>> entitiesAndConflicts = new HashMap<>();
		List<T> toInsert = new LinkedList<>();
		for (T readEntity : readEntities) {
			List<T> dbConflictingEntity = getConflicting(readEntity);
			if (!dbConflictingEntity.isEmpty()) {
				entitiesAndConflicts.put(readEntity, dbConflictingEntity);
			} else {
				toInsert.add(readEntity);
			}
		}
		List<T> toUpdate = new LinkedList<>();
		List<T> toInsertWithDifferentName = new LinkedList<>();
		handleConflicts(entitiesAndConflicts, toUpdate, toInsertWithDifferentName);
		updateDB(toInsert, toUpdate, toInsertWithDifferentName);
		// Clashes that were neither updated nor reinserted count as skipped. For example, 4
		// clashes with 1 update and 2 renames give 1 skip.
		int skiped = entitiesAndConflicts.size() - (toUpdate.size() + toInsertWithDifferentName.size());
		Alert alert = new Alert(Alert.AlertType.INFORMATION);
		alert.setTitle("Import ended");
		alert.setHeaderText("The file has been processed");
		// lineNumber minus the header gives the number of data rows. A header plus 5 rows reports
		// 5.
		alert.setContentText(getSummaryMessage(lineNumber-1,
				toInsert.size(),
				toInsertWithDifferentName.size(),
				skiped,
				toUpdate.size()
				));
		// show() does not block, unlike the earlier error alerts, so the method returns while the
		// summary is still open.
		alert.show();
	}

	protected abstract String getSummaryMessage(int lines,
			int inserted,
			int insertWithDifferentName,
			int skiped,
			int updated);

	protected abstract void updateDB(List<T> toInsert, List<T> toUpdate,
			List<T> toInsertWithDifferentName);


}
