/*
 * Adapts the generic DataExporterImporter to ModelI records. It supplies the column header list,
 * finds which database models clash with an imported one by name or by flex-resolution range, and
 * asks the user per clash. It then writes the sorted imports to the database through the inherited
 * db handle. Models imported with a new name get a numeric suffix that does not collide with
 * existing names.
 */
package org.calmenex.hohner.view;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;
import javafx.stage.Window;

import org.calmenex.hohner.model.ModelI;

public class ModelsExporterImporter extends DataExporterImporter<ModelI> {

	public ModelsExporterImporter(Window window) {
		super(window, ModelI.class);
	}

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
		cols.add("fResolutionRangeStart");
		cols.add("fResolutionRangeEnd");
		return cols;
	}

	@Override
	protected List<ModelI> getConflicting(ModelI entity) {
		ModelI confWithSameName = db.getModelByName(entity.getName());
		List<ModelI> conflicting = db.getModelsColidingInRange(entity.getfResolutionRangeStart(), entity.getfResolutionRangeEnd(), confWithSameName == null ? -1 : confWithSameName.getId());
		if (confWithSameName != null) conflicting.add(confWithSameName);
		return conflicting;
	}

	@Override
	protected String getSummaryMessage(int lines, int inserted, int insertWithDifferentName, int skiped, int updated) {
		return String.format("Import summary:\n" +
				"Total models in file: %d\n" +
				"Models inserted: %d\n" +
				"Models skipped: %d\n" +
				"Models updated: %d\n", lines, inserted, skiped, updated);
	}

	@Override
	protected void updateDB(List<ModelI> toInsert, List<ModelI> toUpdate, List<ModelI> toInsertWithDifferentName) {
		for (ModelI conf: toInsert) {
			db.doModelInsert(conf);
		}
		for (ModelI conf: toUpdate) {
			db.doModelUpdate(conf);
		}
		for (ModelI conf: toInsertWithDifferentName) {
			String finalName = conf.getName();
			int i = 0;
			// The suffix starts at 1 and increases until countConfigurations reports no match.
			// Example: if "Alpha_1" is taken and "Alpha_2" is free, the model is inserted as
			// "Alpha_2".
			do {
				finalName = conf.getName() +"_"+ (++i);
			} while (db.countConfigurations(finalName, false) > 0);

			conf.setName(finalName);
			db.doModelInsert(conf);
		}
	}

	@Override
	protected void handleConflicts(Map<ModelI, List<ModelI>> configurationsAndConflicts, List<ModelI> toUpdate,
			List<ModelI> toInsertWithDifferentName) {
		int i = 1;
		// Iterates over a copy of the keys, so the order of the prompts follows HashSet order. i
		// numbers them as "(i/total)".
		for (ModelI conflicting : new HashSet<>(configurationsAndConflicts.keySet())) {
			List<ModelI> conflicts = configurationsAndConflicts.get(conflicting);
			Alert alert = new Alert(Alert.AlertType.WARNING);
			alert.setTitle(String.format("Conflict found (%d/%d)", i, configurationsAndConflicts.size()));
			alert.setHeaderText("A conflict with one model from the database has been found");

			// It is a pure name clash only when the sole conflict has the imported model's name.
			// Any other case means a range collision, even if a same-name model is also in the
			// list.
			boolean rangeConflict = conflicts.size() > 1 || !conflicts.get(0).getName().equals(conflicting.getName());
			boolean nameConflict = !rangeConflict;

			if (nameConflict) {
				String message = String.format("The imported file contains a model with name \"%s\" and there is a model in the database with this name.\n"
						+"Choose what you want to do:\n\n"
						+"Skip model: The model from the data base will be left unchanged.\n"
						+"Update model: The model from the data base will be updated with the values of the imported model.\n"
						, conflicting.getName());
				VBox vbox = new VBox();
				vbox.getChildren().add(new Label(message));
				alert.getDialogPane().setContent(vbox);
				vbox.setSpacing(20);
				ButtonType skipButton = new ButtonType("Skip model");
				ButtonType updateButton = new ButtonType("Update model");
				alert.getButtonTypes().setAll(skipButton, updateButton);
				Optional<ButtonType> result =alert.showAndWait();

				if (result.get() != skipButton) {
					if (result.get() == updateButton) {
						// Taking the database model's id makes the later update overwrite that
						// record. Skipping leaves the import out of every list.
						conflicting.setId(conflicts.get(0).getId());
						toUpdate.add(conflicting);
					}
				}

			}
			// A range collision only offers Skip, so the imported model is not queued for insert
			// or update.
			if (!nameConflict) {
				String message = String.format("The imported file contains a model with name \"%s\" and"
						+" fResolutionRange from %s to %s.\n"
						+ " This fResolutionRange collides with others from models in the database"
						+ " and can not be inserterd.\n If you want to import this Model,"
						+ " please remove the conflicting ones.\n"
						, conflicting.getName(),
							conflicting.getfResolutionRangeStart(),
							conflicting.getfResolutionRangeEnd());
				VBox vbox = new VBox();
				vbox.getChildren().add(new Label(message));
				alert.getDialogPane().setContent(vbox);
				vbox.setSpacing(20);
				ButtonType skipButton = new ButtonType("Skip model");
				alert.getButtonTypes().setAll(skipButton);
				alert.showAndWait();
			}

			i++;
		}


	}

}
