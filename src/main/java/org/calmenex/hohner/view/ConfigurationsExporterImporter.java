/*
 * Implements the Configuration-specific hooks of DataExporterImporter: the file's column order,
 * conflict detection, interactive conflict resolution, the database writes and the import summary.
 * getConflicting reports an existing database configuration that has the same name.
 * handleConflicts asks the user per conflict, or once for all of them, and sorts each conflicting
 * configuration into an update list or a renamed-insert list. updateDB then writes the plain
 * inserts, the updates and the renamed inserts through the shared db object.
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
    
    public ConfigurationsExporterImporter(Window window) {
        super(window, Configuration.class);
    }

    /**
     * Column names in file order, 36 in all.
     */
    @Override
    protected List<String> getHeader() {
		List<String> cols = new LinkedList<String>();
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
		cols.add("outputFormat");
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

    /**
     * Conflicts are detected by name only, so the returned list is empty or holds exactly one
     * configuration.
     */
    @Override
	protected List<Configuration> getConflicting(Configuration entity) {
		Configuration c =  db.getConfigurationByName(entity.getName());
		
		LinkedList<Configuration> conflicts = new LinkedList<Configuration>();
		if (c != null) {
			conflicts.add(c);
		}
		return conflicts;
	}
    
    @Override
    protected String getSummaryMessage(int lines, int inserted, int insertWithDifferentName, int skiped, int updated) {
    	return String.format(
				"Import summary:\n"
				+ "Total configurations in file: %d\n"
				+ "Configurations inserted: %d\n"
				+ "Configurations inserted with a different name: %d\n"
				+ "Configurations skipped: %d\n"
				+ "Configurations updated: %d\n",
				lines,
				inserted,
				insertWithDifferentName,
				skiped,
				updated);
    }

    @Override
    protected void updateDB(List<Configuration> toInsert, List<Configuration> toUpdate, List<Configuration> toInsertWithDifferentName) {
    	
		// Renamed inserts are written last, so the free-name check sees names already inserted
		// earlier in this call.
		for (Configuration conf : toInsert) {
			db.doConfigurationInsert(conf);
		}
		
		for (Configuration conf : toUpdate) {
			db.doConfigurationUpdate(conf);
		}
		
		
		for (Configuration conf: toInsertWithDifferentName) {
			String finalName = conf.getName();
			int i =0;
			// Append an increasing suffix until the name is free
			do {
				i++;
				finalName = conf.getName() + "_" + i;
			} while (db.countConfigurations(finalName, false) > 0);
			
			// The imported object itself is renamed before it is inserted.
			conf.setName(finalName);
			
			db.doConfigurationInsert(conf);
		}
    }

    @Override
	protected void handleConflicts(
			Map<Configuration, List<Configuration>> configurationsAndConflicts,
			List<Configuration> toUpdate, List<Configuration> toInsertWithDifferentName) {
		// One-based position of the current conflict, used in the dialog title and the remaining
		// count.
		int i = 1;
		boolean fixedConflictResolutionStrategy = false;
		ConflictResolutionStrategy strategy = ConflictResolutionStrategy.UNDEFINED;
		
		// Iterates in HashSet order, which need not match the order of the imported file.
		for (Configuration conflicting: new HashSet<Configuration>(configurationsAndConflicts.keySet())) {
			if (!fixedConflictResolutionStrategy) {
				
				Alert alert = new Alert(Alert.AlertType.WARNING);
				alert.setTitle(String.format("Conflict found (%d/%d)", i, configurationsAndConflicts.size()));
				alert.setHeaderText("A conflict with one configuration from the database has been found");
				String message = String.format("The imported file contains a configuration with name \"%s\" and there is a configuration in the database with this name.\n" + 
						"Choose what you want to do:\n" +
						"\n" +
						"Skip configuration: The configuration from the data base will be left unchanged.\n" +
						"Update configuration: The configuration from the data base will be updated with the values of the imported configuration.\n" + 
						"Insert configuration: The imported configuration will be inserted with a sufix (e.g. conf_1).\n" +
						"\n",
						conflicting.getName());
				
				VBox vbox = new VBox();				
				vbox.getChildren().add(new Label(message));
				
				CheckBox forAllCheckbox = new CheckBox();
				// Remaining conflicts after this one; for example, with five conflicts and i = 2
				// the checkbox reads "remaining 3 conflicts".
				forAllCheckbox.setText(String.format("Do this for the remaining %d conflicts", configurationsAndConflicts.size() - i));
				
				// The checkbox is added only when later conflicts remain, so it is never offered
				// on the last one.
				if (configurationsAndConflicts.size() - i > 0)
					vbox.getChildren().add(forAllCheckbox);
				
				alert.getDialogPane().setContent(vbox);
				vbox.setSpacing(20);
				

				ButtonType skipButton = new ButtonType("Skip configuration");
				ButtonType updateButton = new ButtonType("Update configuration");
				ButtonType insertButton = new ButtonType("Insert configuration");

				alert.getButtonTypes().setAll(skipButton, updateButton, insertButton);

				Optional<ButtonType> result = alert.showAndWait();

				if (result.get() == skipButton) {
				    strategy = ConflictResolutionStrategy.SKIP;
				} else if (result.get() == updateButton) {
				    strategy = ConflictResolutionStrategy.UPDATE;
				} else if (result.get() == insertButton) {
				    strategy = ConflictResolutionStrategy.INSERT;
				} else {
					// Any other result leaves UNDEFINED, which the switch below handles like a
					// skip.
					strategy = ConflictResolutionStrategy.UNDEFINED;
				}
			
					
				// Once set, later iterations skip the dialog and reuse the last chosen strategy.
				if (forAllCheckbox.isSelected())
					fixedConflictResolutionStrategy = true;
			}
			
			
			// SKIP and UNDEFINED have no case here, so such a configuration goes into neither
			// list.
			switch(strategy) {
			case UPDATE:
				// Takes the id of the existing database row, so the update writes the imported
				// values onto that row.
				conflicting.setId(configurationsAndConflicts.get(conflicting).get(0).getId());
				toUpdate.add(conflicting);
				break;
				
			case INSERT:
				toInsertWithDifferentName.add(conflicting);
				break;
			}					
			
			i++;
		}
	}
}
