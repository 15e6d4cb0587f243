/*
 * Builds the dialogs that save a configuration through the database controller. build picks a
 * choice dialog when the configuration already has an id and a naming dialog when it does not. The
 * choice dialog either updates the existing record directly or opens the naming dialog to insert
 * the configuration as a new one. The naming dialog keeps Save disabled until the typed name is
 * non-empty and not already counted in the database. It then inserts the configuration and writes
 * the returned id back onto it. Success and failure are both reported with an alert shown without
 * waiting.
 */
package org.calmenex.hohner.view;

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

import org.calmenex.hohner.model.Configuration;

public class ConfigurationSaveDialog {

    static public Dialog<Void> build(Configuration config){
        Dialog<Void> dialog;
        // Integer.MIN_VALUE marks a configuration with no stored id; any other value leads to the
        // save-or-update choice.
        if(config.getId()!=Integer.MIN_VALUE){
            dialog = buildSaveOrUpdate(config);
        }else{
            dialog = buildSaveDialog(config);
        }
        return dialog;
    }

    public static Dialog<Void> buildSaveOrUpdate(Configuration config) {
        Dialog<Void> dialog = new Dialog<>();
        dialog.setTitle("Save/Update configuration");
        dialog.setHeaderText("You are already edditing a configuration. Choose what do you want to do:");

        VBox vBox = new VBox();

        // MAX_VALUE sizes let the buttons and separators stretch to the full width of the box
        // instead of keeping their preferred size.
        Button updateConfigButton = new Button(String.format("Update configuration \"%s\"",config.getName()));
        updateConfigButton.setMaxSize(Double.MAX_VALUE,Double.MAX_VALUE);
        vBox.getChildren().add(updateConfigButton);
        VBox.setVgrow(updateConfigButton,Priority.ALWAYS);

        // This row holds a separator, the word "or" and a second separator between the two
        // buttons. Both separators grow to share the spare width around the label.
        HBox hBox = new HBox();
        hBox.setSpacing(5);
        Separator sep = new Separator(Orientation.HORIZONTAL);
        sep.setMaxSize(Double.MAX_VALUE,Double.MAX_VALUE);
        hBox.getChildren().add(sep);
        HBox.setHgrow(sep,Priority.ALWAYS);
        Label or = new Label("or");
        hBox.getChildren().add(or);
        HBox.setHgrow(or,Priority.ALWAYS);
        sep = new Separator(Orientation.HORIZONTAL);
        sep.setMaxSize(Double.MAX_VALUE,Double.MAX_VALUE);
        hBox.getChildren().add(sep);
        HBox.setHgrow(sep,Priority.ALWAYS);
        vBox.getChildren().add(hBox);
        VBox.setVgrow(hBox,Priority.ALWAYS);

        Button saveConfigButton = new Button("Create new configuration");
        vBox.getChildren().add(saveConfigButton);
        saveConfigButton.setMaxSize(Double.MAX_VALUE,Double.MAX_VALUE);
        VBox.setVgrow(saveConfigButton,Priority.ALWAYS);


        vBox.setAlignment(Pos.CENTER);
        vBox.setMaxSize(Double.MAX_VALUE,Double.MAX_VALUE);

        vBox.setSpacing(5);

        dialog.getDialogPane().setContent(vBox);
        // CANCEL is the only button type, so leaving without either action goes through it.
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.CANCEL);

        // showAndWait blocks until the naming dialog is closed, and only then does this choice
        // dialog close.
        saveConfigButton.setOnAction(event -> {
            buildSaveDialog(config).showAndWait();
            dialog.close();
        });

        updateConfigButton.setOnAction(event -> {
            // doConfigurationUpdate reports success as a boolean. Its alert is shown without
            // waiting, and the choice dialog closes at once either way.
            if(DataBaseController.getInstance().doConfigurationUpdate(config)){
                Alert a = new Alert(Alert.AlertType.INFORMATION);
                a.setContentText("");
                a.setHeaderText("Configuration successfully updated!");
                a.setTitle("");
                a.show();
            }else{
                Alert a = new Alert(Alert.AlertType.ERROR);
                a.setContentText("");
                a.setHeaderText("There was an error updating the configuration");
                a.setTitle("");
                a.show();
            }
            dialog.close();
        });

        return dialog;
    }


    public static Dialog<Void> buildSaveDialog(Configuration config) {
        Dialog<Void> dialog = new Dialog<>();
        dialog.setTitle("Save configuration");
        dialog.setHeaderText("Enter a name for the configuration");

        ButtonType saveButtonType = new ButtonType("Save", ButtonBar.ButtonData.OK_DONE);
        dialog.getDialogPane().getButtonTypes().addAll(saveButtonType, ButtonType.CANCEL);

        // lookupButton returns the node for the Save button type, so it can be enabled and
        // disabled and given its own handler. It starts disabled because the name field starts
        // empty.
        Button saveButton = (Button)dialog.getDialogPane().lookupButton(saveButtonType);
        saveButton.setDisable(true);

        VBox vBox = new VBox();
        Label repeatedNameLabel = new Label("This name is already being used. Please, use another one");
        HBox hBox = new HBox();
        Label configurationNameLabel = new Label("Name");
        TextField configurationNameTextField = new TextField();
        hBox.getChildren().addAll(configurationNameLabel, configurationNameTextField);
        hBox.setSpacing(15);
        vBox.setSpacing(10);
        vBox.getChildren().addAll(repeatedNameLabel, hBox);
        repeatedNameLabel.setVisible(false);

        // Runs on every change of the text and queries the database each time. An empty name only
        // disables Save and leaves the repeated-name label as it was. Otherwise, the label and the
        // button follow whether countConfigurations finds the name.
        configurationNameTextField.textProperty().addListener((observable, oldValue, newValue) -> {
            String configName = configurationNameTextField.getText();
            if(configName.isEmpty()){
                saveButton.setDisable(true);
                return;
            }
            if(DataBaseController.getInstance().countConfigurations(configName,false)>0){
                repeatedNameLabel.setVisible(true);
                saveButton.setDisable(true);
            }else{
                repeatedNameLabel.setVisible(false);
                saveButton.setDisable(false);
            }
        });

        saveButton.setOnAction(event -> {
            config.setName(configurationNameTextField.getText());
            // doConfigurationInsert returns the new id, and only a positive id counts as saved.
            int id = DataBaseController.getInstance().doConfigurationInsert(config);
            if(id>0){
                Alert a = new Alert(Alert.AlertType.INFORMATION);
                a.setContentText("");
                a.setHeaderText("Configuration successfully saved!");
                a.setTitle("");
                a.show();
            }else{
                Alert a = new Alert(Alert.AlertType.ERROR);
                a.setContentText("");
                a.setHeaderText("There was an error saving the configuration");
                a.setTitle("");
                a.show();
            }
            // The returned id is written back whatever its value, so from now on build treats this
            // configuration as stored, unless that value is Integer.MIN_VALUE.
            config.setId(id);
        });


        dialog.getDialogPane().setContent(vBox);

        return dialog;
    }
}
