/*
 * Builds the JavaFX dialogs used to save a model, either as a new record or as an update of the
 * one being edited. build picks the entry point from the model's id. The save-or-update chooser
 * opens the data form, and the form's Save button writes the edited name and range onto the same
 * ModelI and then runs a Callback that does the database insert or update. Each dialog's Boolean
 * result is the callback's success flag, and false is used when a nested dialog returns nothing.
 * validateSaveDialog is re-run on every keystroke to enable or disable Save.
 */
package org.calmenex.hohner.view;

import java.util.Optional;

import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.Separator;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.util.Callback;

import org.calmenex.hohner.model.ModelI;

public class ModelSaveDialog {

	/**
	 * Returns the two-way chooser for a model that already has a database id, and the plain
	 * new-model form otherwise.
	 */
	public static Dialog<Boolean> build(ModelI config) {
		// A model that has never been saved keeps Integer.MIN_VALUE as its id
		if (config.getId() != Integer.MIN_VALUE ) 
			return buildSaveOrUpdate(config);
		else
			return buildSaveDialog(config);
	}
	
	public static Dialog<Boolean> buildSaveOrUpdate(ModelI config) {
		
		
		Dialog<Boolean> dialog = new Dialog<>();
		dialog.setTitle("Save/Update model");
		dialog.setHeaderText("You are already edditing a model. Choose what do you want to do:");
		
		VBox vBox = new VBox();
		
		// The button grows to fill the VBox width so both action buttons line up with the
		// separator row.
		Button updateConfigButton = new Button(String.format("Update model \"%s\"", config.getName()));
		updateConfigButton.setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);
		vBox.getChildren().add(updateConfigButton);
		VBox.setVgrow(updateConfigButton, Priority.ALWAYS);
		
		// Builds a "—— or ——" divider: a growing separator on each side of the label.
		HBox hBox = new HBox();
		hBox.setSpacing(5);
		Separator sep = new Separator(Orientation.HORIZONTAL);
		sep.setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);
		hBox.getChildren().add(sep);
		HBox.setHgrow(sep, Priority.ALWAYS);
		
		Label or = new Label("or");
		hBox.getChildren().add(or);
		HBox.setHgrow(or, Priority.ALWAYS);
		
		sep = new Separator(Orientation.HORIZONTAL);
		sep.setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);
		hBox.getChildren().add(sep);
		HBox.setHgrow(sep, Priority.ALWAYS);
		
		vBox.getChildren().add(hBox);
		VBox.setVgrow(hBox, Priority.ALWAYS);
		
		Button saveConfigButton = new Button("Create new model");
		vBox.getChildren().add(saveConfigButton);
		saveConfigButton.setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);
		VBox.setVgrow(saveConfigButton, Priority.ALWAYS);
		
		vBox.setAlignment(Pos.CENTER);
		vBox.setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);
		vBox.setSpacing(5);
		
		dialog.getDialogPane().setContent(vBox);
		
		dialog.getDialogPane().getButtonTypes().addAll(ButtonType.CANCEL);
		// Cancel gives no result.
		dialog.setResultConverter(button -> null);
		
		// Creating a new model opens the insert form on top of this dialog, then copies its
		// outcome here. An empty Optional becomes false.
		saveConfigButton.setOnAction(event -> {
			Optional<Boolean> res = buildSaveDialog(config).showAndWait();
			dialog.setResult(res.isPresent() ? res.get() : false);
			dialog.close();
		});
		
		updateConfigButton.setOnAction(event -> {
			// Raw Callback whose call ignores its argument and returns a Boolean. buildDataDialog
			// casts that return value to boolean after copying the form fields onto config.
			Callback c = new Callback() {

				@Override
				public Object call(Object o) {
					boolean success = false;
					// A positive return from doModelUpdate counts as success. Any other value
					// shows the error alert and returns false.
					if (DataBaseController.getInstance().doModelUpdate(config) > 0) {
						Alert a = new Alert(Alert.AlertType.INFORMATION);
						a.setContentText("");
						a.setHeaderText("Model successfully updated!");
						a.setTitle("");
						a.show();	
						success = true;
					} else {
						Alert a = new Alert(Alert.AlertType.ERROR);
						a.setContentText("");
						a.setHeaderText("There was an error updating the model");
						a.setTitle("");
						a.show();	
					}
					return success;
				}
				
			};
			
			
			// update is true, so the form is prefilled with the model's values and Save starts
			// enabled.
			Optional<Boolean> res = buildDataDialog(config, true, c).showAndWait();
			dialog.setResult(res.isPresent() ? res.get() : false);
			dialog.close();
		});

		return dialog;
	}
	
	/**
	 * Returns true only when the name is non-empty and unused by any other model, and both range
	 * fields are integers with start <= end. The range must not collide with another model and
	 * both ends must be divisible by 4. Example: 1024..2048 passes, while 1026..2048 fails with
	 * the divisibility message. Empty fields and parse failures return false with the label left
	 * hidden. The collision check runs before the divisibility check.
	 */
	public static boolean validateSaveDialog(String name, String fresStart, String fresEnd, Label errorLabel, int modelId) {
		// The label is hidden first, so a stale message never stays next to a different or silent
		// failure.
		errorLabel.setVisible(false);
		if (name.isEmpty()) return false;
		
		ModelI m = DataBaseController.getInstance().getModelByName(name);
		// modelId lets the model being updated keep its own name. New models pass -1.
		if (m != null && m.getId() != modelId) {
			errorLabel.setVisible(true);
			errorLabel.setText("This name is already being used. Please, use another one");
			return false;	
		}
				
		int fstart = -1;
		int fend = -1;
		
		
		if (!fresStart.isEmpty() && !fresEnd.isEmpty())
		{
			try {
				fstart = Integer.parseInt(fresStart);
				fend = Integer.parseInt(fresEnd);
			} catch (Exception ex) {
				return false;
			}
			
			if (fstart > fend)
			{
				errorLabel.setText("Start is bigger than end");
				errorLabel.setVisible(true);
				return false;
			}
			
			if (DataBaseController.getInstance().existModelColidingInRange(fstart, fend, modelId) > 0)
			{
				errorLabel.setText("Collision in Flexcount Resolution ranges detected.");
				errorLabel.setVisible(true);
				return false;
			}
		
			if (fstart % 4 == 0 && fend % 4 == 0)
			{
				return true;
			}
			
			errorLabel.setText("Resolution should be divisible by 4");
			errorLabel.setVisible(true);
			return false;
		}
		else
		{
			return false;
		}
	}
	
	public static Dialog<Boolean> buildSaveDialog(ModelI config) {
		
		// Inserts the model and stores the returned id on config in both branches. A positive id
		// counts as success.
		Callback c = new Callback() {

			@Override
			public Object call(Object o) {
				int id = DataBaseController.getInstance().doModelInsert(config);
				boolean success = false;
				if (id > 0) {
					Alert a = new Alert(Alert.AlertType.INFORMATION);
					a.setContentText("");
					a.setHeaderText("Model successfully saved!");
					a.setTitle("");
					a.show();	
					success = true;
				} else {
					Alert a = new Alert(Alert.AlertType.ERROR);
					a.setContentText("");
					a.setHeaderText("There was an error saving the model");
					a.setTitle("");
					a.show();	
				}
				config.setId(id);
				return success;
			}
			
		};

		
		return buildDataDialog(config, false, c);
		
	}
	
	/**
	 * Shared name and range form. onSave runs only after the Save handler has copied the field
	 * values onto config. In insert mode Save starts disabled until a text change passes
	 * validation. In update mode the prefilled values are not checked until a field is edited.
	 */
	public static Dialog<Boolean> buildDataDialog(ModelI config, boolean update, Callback onSave) {

		Dialog<Boolean> dialog = new Dialog<>();
		dialog.setTitle("Save model");
		dialog.setHeaderText("");

		ButtonType saveButtonType = new ButtonType("Save", ButtonBar.ButtonData.OK_DONE);
		dialog.getDialogPane().getButtonTypes().addAll(saveButtonType, ButtonType.CANCEL);
		// Cancel gives no result; Save's handler sets the callback's result.
		dialog.setResultConverter(button -> null);

		Button saveButton = (Button) dialog.getDialogPane().lookupButton(saveButtonType);
		if (!update) saveButton.setDisable(true);

		VBox vBox = new VBox();
	

		Label errorLabel = new Label("");
		
		HBox nameInputGroup = new HBox();
		Label configurationNameLabel = new Label("Name");
		TextField configurationNameTextField = new TextField();
		if (update) {
			configurationNameTextField.setText(config.getName());
		}
		nameInputGroup.getChildren().addAll(configurationNameLabel, configurationNameTextField);
		nameInputGroup.setSpacing(15);
		
		HBox fresStartInputGroup = new HBox();
		Label fresStartLabel = new Label("F.Resolution Start"); 
		TextField fStartTextField = new TextField();
		if (update) {
			// The range is stored as a double on the model but shown as an integer, matching what
			// validation parses.
			String a = new String(Integer.toString((int)config.getfResolutionRangeStart()));
			fStartTextField.setText(a);
		}
		fresStartInputGroup.getChildren().addAll(fresStartLabel, fStartTextField);
		fresStartInputGroup.setSpacing(15);
		
		HBox fresEndInputGroup = new HBox();
		Label fresEndLabel = new Label("F.Resolution End"); 
		TextField fEndTextField = new TextField();
		if (update) {
			String a = new String(Integer.toString((int)config.getfResolutionRangeEnd()));
			fEndTextField.setText(a);
		}
		fresEndInputGroup.getChildren().addAll(fresEndLabel, fEndTextField);
		fresEndInputGroup.setSpacing(15);
		
		vBox.setSpacing(10);
		vBox.getChildren().addAll(errorLabel, nameInputGroup, fresStartInputGroup, fresEndInputGroup);
		
		errorLabel.setVisible(false);
		// All three fields share one listener body that re-validates every field, so a change to
		// any one of them re-evaluates the whole form.
		for (TextField tf: new TextField[] { fStartTextField, fEndTextField, configurationNameTextField}) {
			tf.textProperty().addListener((observable, oldValue, newValue) -> {
				if (validateSaveDialog(configurationNameTextField.getText(),
									   fStartTextField.getText(),
									   fEndTextField.getText(),
									   errorLabel,
									   (update? config.getId() : -1)))
				{
					saveButton.setDisable(false);
				}
				else
				{
					saveButton.setDisable(true);
				}
			});
		}

		saveButton.setOnAction(event -> {
			config.setName(configurationNameTextField.getText());
			// The text already passed Integer.parseInt in validation, so Double.parseDouble
			// accepts it as well.
			config.setfResolutionRangeStart(Double.parseDouble(fStartTextField.getText()));
			config.setfResolutionRangeEnd(Double.parseDouble(fEndTextField.getText()));
			
			boolean succes = (boolean) onSave.call(null);
			dialog.setResult(succes);		
		});
		
		dialog.getDialogPane().setContent(vBox);
		
		return dialog;

	}

}
