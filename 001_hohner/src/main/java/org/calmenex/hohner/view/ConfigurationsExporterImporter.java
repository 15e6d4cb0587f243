/*
 * Imports and exports encoder configurations as semicolon-separated CSV, plugging configuration
 * rules into the generic import flow of DataExporterImporter. Imported rows are matched to stored
 * configurations by name. Each name clash is resolved through a dialog: skip it, overwrite the
 * stored row, or insert under a suffixed name. The results are then written through the shared
 * DataBaseController in a fixed order: plain inserts, then updates, then renamed inserts.
 */
package org.calmenex.hohner.view;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;
import javafx.stage.Window;

import org.calmenex.hohner.model.Configuration;

public class ConfigurationsExporterImporter extends DataExporterImporter<Configuration> {
	
	public ConfigurationsExporterImporter(Window w) {
		super(w, Configuration.class);
	}
	
	@Override
	protected List<String> getHeader() {
		List<String> cols = new LinkedList<>();
		cols.add("id");
		cols.add("name");
		cols.add("direction");
		cols.add("outputAInverted");
		cols.add("outputBInverted");
		cols.add("outputZInverted");
		cols.add("zPulsePosition");
		cols.add("zPulseWidth");
		cols.add("gainRange");
		cols.add("gainSine");
		cols.add("gainCosine");
		cols.add("offsetPSine");
		cols.add("offsetNSine");
		cols.add("offsetPCosine");
		cols.add("offsetNCosine");
		cols.add("controlType");
		cols.add("controlValue");
		cols.add("oscilator");
		cols.add("outputSR");
		cols.add("shiftRegisterLength");
		cols.add("incrementalOutput");
		cols.add("ABZPinOutput");
		cols.add("iState");
		cols.add("iFilter");
		cols.add("iResolution");
		cols.add("fState");
		cols.add("fStop");
		cols.add("fHysteresis");
		cols.add("oResolution");
		cols.add("output");
		cols.add("voltage");
		cols.add("HTLDrMin");
		cols.add("HTLDrMax");
		cols.add("TTLLow");
		cols.add("FResolution");
		return cols;
	}

	@Override
	protected List<Configuration> getConflicting(Configuration entity) {
		// A clash is a stored configuration with the same name, so the result is either empty or
		// holds exactly one element.
		Configuration c = db.getConfigurationByName(entity.getName());
		LinkedList<Configuration> conflicts = new LinkedList<>();
		if (c != null) {
			conflicts.add(c);
		}
		return conflicts;
	}

	@Override
	protected String getSummaryMessage(int lines, int inserted, int insertWithDifferentName, int skiped, int updated) {
		return String.format("Import summary:\n" + 
				"Total configurations in file: %d\n" + 
				"Configurations inserted: %d\n" + 
				"Configurations inserted with a different name: %d\n" + 
				"Configurations skipped: %d\n" + 
				"Configurations updated: %d\n", lines, inserted, insertWithDifferentName, skiped, updated);
	}

	@Override
	protected void updateDB(List<Configuration> toInsert, List<Configuration> toUpdate,
			List<Configuration> toInsertWithDifferentName) {
		// Plain inserts go first, so the suffix search below also sees names added by this import.
		for (Configuration conf : toInsert) {
			db.doConfigurationInsert(conf);
		}
		for (Configuration conf : toUpdate) {
			db.doConfigurationUpdate(conf);
		}
		for (Configuration conf : toInsertWithDifferentName) {
			// The suffix starts at 1 and grows until no configuration with that name is counted.
			// For example, "conf" becomes "conf_1", or "conf_2" if "conf_1" exists. The imported
			// object is renamed in place before the insert.
			String finalName = conf.getName();
			int i = 0;
			do {
				i++;
				finalName = conf.getName() + "_" + i;
			} while (db.countConfigurations(finalName, false) > 0);
			conf.setName(finalName);
			db.doConfigurationInsert(conf);
		}
	}

	@Override
	protected void handleConflicts(Map<Configuration, List<Configuration>> configurationsAndConflicts,
			List<Configuration> toUpdate, List<Configuration> toInsertWithDifferentName) {
		// i is the 1-based position of the current conflict, shown in the title as "(i/total)".
		// With 3 conflicts, the first dialog offers to apply the choice to the remaining 2.
		int i = 1;
		boolean fixedConflictResolutionStrategy = false;
		ConflictResolutionStrategy strategy = ConflictResolutionStrategy.UNDEFINED;
		// The loop walks a copy of the key set, so conflicts are visited in hash order, not file
		// order.
		for (Configuration conflicting : new HashSet<>(configurationsAndConflicts.keySet())) {
		    // Once "do this for the remaining" is ticked, no more dialogs appear and the last
		    // chosen strategy is reused for every later conflict.
		    if (!fixedConflictResolutionStrategy) {
				Alert alert = new Alert(Alert.AlertType.WARNING);
				alert.setTitle(String.format("Conflict found (%d/%d)", i, configurationsAndConflicts.size()));
				alert.setHeaderText("A conflict with one configuration from the database has been found");
				String message = String.format("The imported file contains a configuration with name \"%s\" and there is a configuration in the database with this name.\n" +
						"Choose what you want to do:\n\n" +
						"Skip configuration: The configuration from the data base will be left unchanged.\n" +
						"Update configuration: The configuration from the data base will be updated with the values of the imported configuration.\n" +
						"Insert configuration: The imported configuration will be inserted with a sufix (e.g. conf_1).\n\n",
						conflicting.getName());
				VBox vbox = new VBox();
				vbox.getChildren().add(new Label(message));
				CheckBox forAllCheckbox = new CheckBox();
				forAllCheckbox.setText(String.format("Do this for the remaining %d conflicts", configurationsAndConflicts.size() - i));
				// The checkbox is added only when conflicts remain. On the last conflict it stays
				// unselected, so the choice applies to that conflict alone.
				if (configurationsAndConflicts.size()-i > 0) {
					vbox.getChildren().add(forAllCheckbox);
				}
				alert.getDialogPane().setContent(vbox);
				vbox.setSpacing(20);
				ButtonType skipButton = new ButtonType("Skip configuration");
				ButtonType updateButton = new ButtonType("Update configuration");
				ButtonType insertButton = new ButtonType("Insert configuration");
				alert.getButtonTypes().setAll(skipButton, updateButton, insertButton);
				Optional<ButtonType> result = alert.showAndWait();
				if (result.get() == skipButton){
				    strategy = ConflictResolutionStrategy.SKIP;
				} else if (result.get() == updateButton) {
					strategy = ConflictResolutionStrategy.UPDATE;
				} else if (result.get() == insertButton) {
				    strategy = ConflictResolutionStrategy.INSERT;
				} else {
					strategy = ConflictResolutionStrategy.UNDEFINED;
				}
				if (forAllCheckbox.isSelected()) {
					fixedConflictResolutionStrategy = true;
				}
		    }
		    // SKIP and UNDEFINED add to neither list. The base class counts both as skipped, by
		    // subtracting the two list sizes from the conflict count.
		    switch(strategy) {
		    case UPDATE:
		    	// The imported configuration takes over the id of the stored one, so the update
		    	// overwrites that row instead of creating a new one.
		    	conflicting.setId(configurationsAndConflicts.get(conflicting).get(0).getId());
		    	toUpdate.add(conflicting);
		    	break;
		    case INSERT:
		    	toInsertWithDifferentName.add(conflicting);
		    	break;
		    default:
		    	break;
		    }
		    i++;
	    }
	}

}
