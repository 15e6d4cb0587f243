/*
 * Builds a JavaFX dialog for searching, paging through, deleting and choosing stored models. The
 * nested list subclass fetches each page and the total count from the DataBaseController singleton
 * and asks for confirmation before a delete. It also builds a table of nested columns that turns
 * each model's flags and coded values into readable text. build() wires the list's selection
 * callback to the Load button. It also makes a double-click or a Load click hand the selected
 * model back as the dialog result.
 */
package org.calmenex.hohner.view;

import java.io.IOException;
import java.net.URL;
import java.util.List;
import java.util.Optional;

import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.util.Callback;

import org.calmenex.hohner.model.ModelI;

/**
 * Has no fields, so each build() call creates its own dialog and list, and nothing is shared
 * between dialogs except the database singleton.
 */
public class ModelSearchDialog {

    /**
     * Implements the paging, counting, deletion and column-layout hooks of PaginatedSearchableList
     * for ModelI rows; table, delete and scrollable come from that base class.
     */
    private static class ModelPaginatedSearchableList extends PaginatedSearchableList<ModelI> {

        @Override
        protected List<ModelI> getItems(int startRow, int numRows, String search) {
            // The database method takes the search text first and then the row window, so the
            // parameter order differs from this override's; swapping startRow and numRows would
            // fetch the wrong page.
            return DataBaseController.getInstance().searchModelsPaginated(search, startRow, numRows);
        }

        @Override
        protected int getItemsCount(String search) {
            // Uses the same search text as getItems so the count covers the same filtered set that
            // pages are drawn from; the boolean argument is passed as it stands.
            return DataBaseController.getInstance().countModels(search, true);
        }

        @Override
        protected void processDeleteRequest(ModelI model) {
            // showAndWait blocks until the user answers, so nothing is deleted before a choice is
            // made.
            Alert confirm = new Alert(Alert.AlertType.CONFIRMATION);
            confirm.setContentText("");

            confirm.setHeaderText(String.format("Do you want to delete the model \"%s\"", model.getName()));
            confirm.setTitle("");
            Optional<ButtonType> bt = confirm.showAndWait();

            // Closing the alert gives an empty Optional and Cancel gives a different ButtonType,
            // so only an explicit OK reaches the delete.
            if (bt.isPresent() && bt.get() == ButtonType.OK) {
                // Deletion goes by id, not by the row object, and its boolean result is the only
                // failure signal checked.
                boolean res = DataBaseController.getInstance().deleteModel(model.getId());
                if (!res) {
                    Alert error = new Alert(Alert.AlertType.ERROR);
                    error.setContentText("");
                    error.setHeaderText("An error occurred trying to delete the model");
                    error.setTitle("");
                    // show() does not block, so this method returns while the error alert is still
                    // open.
                    error.show();
                }
            }
        }
        // Loads a list of display values declared in an FXML resource
        private CustomObservableList<String> getValueResources(String urlS){
            // Stays null when loading throws IOException, and the wrapper is then built around
            // null.
            ObservableList<String> fxc=null;
            try {
                // The relative name is resolved against PrincipalPageController's package, not
                // this class's package.
                URL url = PrincipalPageController.class.getResource(urlS);
                // FXMLLoader.load returns the FXML root object, and the unchecked cast assumes
                // that root is a list of strings.
                fxc = (ObservableList<String>) FXMLLoader.load(url);

            } catch (IOException e) {
                e.printStackTrace();;
            }
            // The raw constructor call wraps whatever was loaded, including null, so callers
            // always receive a wrapper and never null.
            return new CustomObservableList(fxc);   }

        /**
         * Produces the multiples of 4 from 4 up to max as strings; for example, max = 14 gives
         * "4", "8", "12", and any max below 4 gives an empty list.
         */
        private CustomObservableList<String> fillItemsFResolution(int max) {
            ObservableList<String> items = FXCollections.observableArrayList();
            for (int value = 4; value <= max; value += 4) {
                items.add(Integer.toString(value));
            }
            return new CustomObservableList<String>(items);
        }
        // List wrapper whose get returns null instead of failing on a bad index or missing list
        private class CustomObservableList<T> {
            ObservableList<T> list;

            /**
             * Keeps a reference to the given list without copying it.
             */
            public CustomObservableList(ObservableList<T> list) {
                this.list = list;
            }
            /**
             * Any exception, such as an index out of range or a null list, is printed and turned
             * into null, so a bad code shows as an empty cell instead of breaking rendering.
             */
            public T get(int idx) {
                try {
                    return list.get(idx);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    return null;
                }
            }
        }

        @Override
        protected void fillTable() {
            // Each lookup list is loaded once per fillTable call, and the cell lambdas below
            // capture the wrappers, so every row reuses the same lists.
            CustomObservableList<String> osz = getValueResources("OscilatorValues.fxml");
            CustomObservableList<String> gr = getValueResources("GainRangeValues.fxml");
            CustomObservableList<String> gsc = getValueResources("GainSineCosineValues.fxml");
            CustomObservableList<String> ov = getValueResources("OffsetValues.fxml");
            CustomObservableList<String> srl = getValueResources("SRLengthValues.fxml");
            CustomObservableList<String> io = getValueResources("IncrementalOutputValues.fxml");
            CustomObservableList<String> ires = getValueResources("InterpolatorResolutionValues.fxml");
            CustomObservableList<String> imax = getValueResources("InterpolatorMaxSinCosFValues.fxml");
            CustomObservableList<String> fhys = getValueResources("Hysteresis8bValues.fxml");

            TableColumn<ModelI, String> modelCol = new TableColumn<>("Model");
            // Cell value factories run per displayed cell and build a fresh property from the
            // current row's model each time, so the cells are read-only snapshots.
            modelCol.setCellValueFactory(cellData -> new SimpleStringProperty(cellData.getValue().getName()));
            table.getColumns().add(modelCol);

            TableColumn<ModelI, Integer> idCol = new TableColumn<>("Id");
            idCol.setCellValueFactory(cellData -> new ReadOnlyObjectWrapper<>(cellData.getValue().getId()));
            table.getColumns().add(idCol);

            // Header-only column: it has no cell value factory and exists only to group the
            // sub-columns added to it under one heading.
            TableColumn<ModelI, String> interpolatorCol = new TableColumn<>("Interpolator");
            TableColumn<ModelI, String> col = new TableColumn<>("Int. State");
            // Each boolean column maps true to the first label and false to the second; here true
            // shows "Enable".
            col.setCellValueFactory(cellData -> new SimpleStringProperty(cellData.getValue().getiState()?"Enable":"Disable"));
            interpolatorCol.getColumns().add(col);
            TableColumn<ModelI, String> col1 = new TableColumn<>("Resolution");
            // The stored code is cast to int and used as a position in the lookup list; for
            // example, a code of 2 shows the third entry, and a code outside the list's range
            // shows an empty cell.
            col1.setCellValueFactory(cellData -> new SimpleStringProperty(ires.get((int)cellData.getValue().getiResolution())));
            interpolatorCol.getColumns().add(col1);
            TableColumn<ModelI, String> col2 = new TableColumn<>("Max. Sin/Cos Frec.");
            col2.setCellValueFactory(cellData -> new SimpleStringProperty(imax.get((int)cellData.getValue().getiResolution())));
            interpolatorCol.getColumns().add(col2);
            TableColumn<ModelI, String> col3 = new TableColumn<>("Filter");
            col3.setCellValueFactory(cellData -> new SimpleStringProperty(cellData.getValue().getiFilter()?"Enable":"Disable"));
            interpolatorCol.getColumns().add(col3);
            table.getColumns().add(interpolatorCol);

            TableColumn<ModelI, String> fcountCol = new TableColumn<>("Flexcount");
            TableColumn<ModelI, String> col4 = new TableColumn<>("Fc. State");
            col4.setCellValueFactory(cellData -> new SimpleStringProperty(cellData.getValue().getfState()?"Enable":"Disable"));
            fcountCol.getColumns().add(col4);
            TableColumn<ModelI, String> col5 = new TableColumn<>("Fc. Stop");
            col5.setCellValueFactory(cellData -> new SimpleStringProperty(cellData.getValue().getfStop()?"Stop":"Normal"));
            fcountCol.getColumns().add(col5);
            TableColumn<ModelI, String> resRangeCol = new TableColumn<>("Resolution Range");
            TableColumn<ModelI, String> col6 = new TableColumn<>("Start");
            // The int cast drops any fractional part before the value is concatenated with "" to
            // make the cell text.
            col6.setCellValueFactory(cellData -> new SimpleStringProperty((int)cellData.getValue().getfResolutionRangeStart()+""));
            resRangeCol.getColumns().add(col6);
            TableColumn<ModelI, String> col7 = new TableColumn<>("End");
            col7.setCellValueFactory(cellData -> new SimpleStringProperty((int)cellData.getValue().getfResolutionRangeEnd()+""));
            resRangeCol.getColumns().add(col7);
            fcountCol.getColumns().add(resRangeCol);
            TableColumn<ModelI, String> col8 = new TableColumn<>("Hysteresis");
            // Hysteresis text comes from the Hysteresis8bValues list, indexed by the model's
            // hysteresis code.
            col8.setCellValueFactory(cellData -> new SimpleStringProperty(fhys.get((int)cellData.getValue().getfHysteresis())));
            fcountCol.getColumns().add(col8);
            TableColumn<ModelI, String> col9 = new TableColumn<>("Output");
            col9.setCellValueFactory(cellData -> new SimpleStringProperty(cellData.getValue().getOutput()?"Low":"Normal"));
            fcountCol.getColumns().add(col9);
            TableColumn<ModelI, String> col10 = new TableColumn<>("Output Resolution");
            col10.setCellValueFactory(cellData -> new SimpleStringProperty(cellData.getValue().getoResolution()?"Flexcount":"Maximum"));
            fcountCol.getColumns().add(col10);
            table.getColumns().add(fcountCol);

            TableColumn<ModelI, String> voltageCol = new TableColumn<>("Voltage");
            voltageCol.setCellValueFactory(cellData -> new SimpleStringProperty(cellData.getValue().getVoltage()?"TTL":"HTL"));
            table.getColumns().add(voltageCol);
            TableColumn<ModelI, String> directionCol = new TableColumn<>("Direction");
            directionCol.setCellValueFactory(cellData -> new SimpleStringProperty(cellData.getValue().getDirection()? "ClockWise": "C.ClockWise"));
            table.getColumns().add(directionCol);

            TableColumn<ModelI, String> threasholdsCol = new TableColumn<>("Thresholds");
            TableColumn<ModelI, String> HTLDrMinCol = new TableColumn<>("HTL Dr Min");
            // Double.toString keeps the raw value's format, so 5 is shown as "5.0" and no rounding
            // is applied.
            HTLDrMinCol.setCellValueFactory(cellData -> new SimpleStringProperty(Double.toString(cellData.getValue().getHTLDrMin())));
            threasholdsCol.getColumns().add(HTLDrMinCol);
            TableColumn<ModelI, String> HTLDrMaxCol = new TableColumn<>("HTL Dr Max");
            HTLDrMaxCol.setCellValueFactory(cellData -> new SimpleStringProperty(Double.toString(cellData.getValue().getHTLDrMax())));
            threasholdsCol.getColumns().add(HTLDrMaxCol);
            TableColumn<ModelI, String> TTLowCol = new TableColumn<>("TTL Low");
            TTLowCol.setCellValueFactory(cellData -> new SimpleStringProperty(Double.toString(cellData.getValue().getTTLLow())));
            threasholdsCol.getColumns().add(TTLowCol);
            table.getColumns().add(threasholdsCol);

            TableColumn<ModelI, String> col11 = new TableColumn<>("Output A");
            col11.setCellValueFactory(cellData -> new SimpleStringProperty(cellData.getValue().getOutputAInverted()?"Inverted":"Normal"));
            table.getColumns().add(col11);

            TableColumn<ModelI, String> col12 = new TableColumn<>("Output B");
            col12.setCellValueFactory(cellData -> new SimpleStringProperty(cellData.getValue().getOutputBInverted()?"Inverted":"Normal"));
            table.getColumns().add(col12);
            TableColumn<ModelI, String> col13 = new TableColumn<>("Output Z");
            col13.setCellValueFactory(cellData -> new SimpleStringProperty(cellData.getValue().getOutputZInverted()?"Inverted":"Normal"));
            table.getColumns().add(col13);
            TableColumn<ModelI, String> col14 = new TableColumn<>("Z Pulse pos.");
            col14.setCellValueFactory(cellData -> new SimpleStringProperty(Double.toString(cellData.getValue().getzPulsePosition())));
            table.getColumns().add(col14);
            TableColumn<ModelI, String> col15 = new TableColumn<>("Z Pulse Width");
            col15.setCellValueFactory(cellData -> new SimpleStringProperty(cellData.getValue().getzPulseWidth()?"180°":"90°"));
            table.getColumns().add(col15);

            TableColumn<ModelI, String> col16 = new TableColumn<>("Oscilator");
            // The oscillator code indexes the OscilatorValues list the same way as the other coded
            // columns.
            col16.setCellValueFactory(cellData -> new SimpleStringProperty(osz.get((int)cellData.getValue().getOscilator())));
            table.getColumns().add(col16);

            TableColumn<ModelI, String> signalCondcol = new TableColumn<>("Signal Conditioning");
            TableColumn<ModelI, String> col17 = new TableColumn<>("Gain Range");
            col17.setCellValueFactory(cellData -> new SimpleStringProperty(gr.get((int)cellData.getValue().getGainRange())));
            signalCondcol.getColumns().add(col17);
            TableColumn<ModelI, String> col18 = new TableColumn<>("Gain Sine");
            // The sine and cosine gain columns share one lookup list, so a given code shows the
            // same label in both.
            col18.setCellValueFactory(cellData -> new SimpleStringProperty(gsc.get((int)cellData.getValue().getGainSine())));
            signalCondcol.getColumns().add(col18);
            TableColumn<ModelI, String> col19 = new TableColumn<>("Gain Cosine");
            col19.setCellValueFactory(cellData -> new SimpleStringProperty(gsc.get((int)cellData.getValue().getGainCosine())));
            signalCondcol.getColumns().add(col19);
            TableColumn<ModelI, String> col20 = new TableColumn<>("Offset P-Sine");
            // All four offset columns share the OffsetValues list and differ only in which model
            // value they use as the index.
            col20.setCellValueFactory(cellData -> new SimpleStringProperty(ov.get((int)cellData.getValue().getOffsetPSine())));
            signalCondcol.getColumns().add(col20);
            TableColumn<ModelI, String> col21 = new TableColumn<>("Offset N-Sine");
            col21.setCellValueFactory(cellData -> new SimpleStringProperty(ov.get((int)cellData.getValue().getOffsetNSine())));
            signalCondcol.getColumns().add(col21);
            TableColumn<ModelI, String> col22 = new TableColumn<>("Offset P-Cosine");
            col22.setCellValueFactory(cellData -> new SimpleStringProperty(ov.get((int)cellData.getValue().getOffsetPCosine())));
            signalCondcol.getColumns().add(col22);
            TableColumn<ModelI, String> col23 = new TableColumn<>("Offset N-Cosine");
            col23.setCellValueFactory(cellData -> new SimpleStringProperty(ov.get((int)cellData.getValue().getOffsetNCosine())));
            signalCondcol.getColumns().add(col23);
            table.getColumns().add(signalCondcol);

            TableColumn<ModelI, String> shiftRegisterCol = new TableColumn<>("Shift Register");
            TableColumn<ModelI, String> col24 = new TableColumn<>("Output");
            // When the flag is false the cell shows the literal text "1".
            col24.setCellValueFactory(cellData -> new SimpleStringProperty(cellData.getValue().getOutputSR()?"MSB":"1"));
            shiftRegisterCol.getColumns().add(col24);
            TableColumn<ModelI, String> col25 = new TableColumn<>("Output Format");
            col25.setCellValueFactory(cellData -> new SimpleStringProperty(cellData.getValue().getOutputFormat()?"Gray":"Binary"));
            shiftRegisterCol.getColumns().add(col25);
            TableColumn<ModelI, String> col26 = new TableColumn<>("Shift Register Length(bits)");
            // Register length text is looked up in SRLengthValues by position, not printed as a
            // number.
            col26.setCellValueFactory(cellData -> new SimpleStringProperty(srl.get((int)cellData.getValue().getShiftRegisterLength())));
            shiftRegisterCol.getColumns().add(col26);
            table.getColumns().add(shiftRegisterCol);

            TableColumn<ModelI, String> incOutCol = new TableColumn<>("Incremental Output");
            TableColumn<ModelI, String> col27 = new TableColumn<>("I. Output");
            col27.setCellValueFactory(cellData -> new SimpleStringProperty(io.get((int)cellData.getValue().getIncrementalOutput())));
            incOutCol.getColumns().add(col27);
            TableColumn<ModelI, String> col28 = new TableColumn<>("ABZ Pin Output");
            col28.setCellValueFactory(cellData -> new SimpleStringProperty(cellData.getValue().getABZPinOutput()?"Incremental":"Tristate"));
            incOutCol.getColumns().add(col28);
            table.getColumns().add(incOutCol);

            // The delete column's value is the row's model itself, so each cell knows which model
            // its button acts on.
            TableColumn<ModelI, ModelI> deleteCol = new TableColumn<>("");
            deleteCol.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<ModelI, ModelI>, ObservableValue<ModelI>>() {
                @Override
                public ObservableValue<ModelI> call(TableColumn.CellDataFeatures<ModelI, ModelI> p) {
                    return new ReadOnlyObjectWrapper<>(p.getValue());
                }
            });
            deleteCol.setCellFactory(new Callback<TableColumn<ModelI, ModelI>, TableCell<ModelI, ModelI>>() {
                @Override
                public TableCell<ModelI, ModelI> call(TableColumn<ModelI, ModelI> param) {
                    return new TableCell<ModelI, ModelI>() {

                        @Override
                        protected void updateItem(ModelI item, boolean empty) {
                            // Calling super first keeps the base cell's item and empty state
                            // current before the graphic is set.
                            super.updateItem(item, empty);

                            // Cells are reused while scrolling and paging, so an empty row (null
                            // item) must clear the button, or a stale Delete button would stay
                            // visible.
                            if (item != null) {
                                // A new button is created on each update, and its handler captures
                                // the item from this update, not from an earlier one.
                                Button b = new Button("Delete");
                                setGraphic(b);
                                // Forwards the click to the base class's delete with this row's
                                // model.
                                b.setOnMouseClicked(e -> delete(item));
                            } else {
                                setGraphic(null);
                            }
                        }
                    };
                }
            });
            table.getColumns().add(deleteCol);
            // The column holds model objects instead of text, so sorting is turned off for it.
            deleteCol.setSortable(false);
        }
    }

    public static Dialog<ModelI> build() {
        Dialog<ModelI> dialog = new Dialog<>();
        dialog.setTitle("Load model");
        dialog.setHeaderText("Select a model from the list below.");

        ButtonType loadButtonType = new ButtonType("Load", ButtonBar.ButtonData.OK_DONE);
        dialog.getDialogPane().getButtonTypes().addAll(loadButtonType, ButtonType.CANCEL);

        Node loadButton = dialog.getDialogPane().lookupButton(loadButtonType);
        // Disabled at first because nothing is selected yet; the selection callback below is the
        // only place that enables it.
        loadButton.setDisable(true);
        final ModelPaginatedSearchableList list = new ModelPaginatedSearchableList();
        // Sets the base class's scrollable field before the list is shown.
        list.scrollable = true;
        list.setSelectedItemChangedCallback(new Callback<Void, Void>() {
            @Override
            public Void call(Void param) {
                // A selection whose id equals Integer.MIN_VALUE keeps Load disabled, just like
                // having no selection.
                if (list.getSelectedItem() != null && list.getSelectedItem().getId() != Integer.MIN_VALUE) {
                    loadButton.setDisable(false);
                } else {
                    loadButton.setDisable(true);
                }
                return null;
            }
        });
        list.setItemDoubleClick(new Callback<Void, Void>() {
            @Override
            public Void call(Void param) {
                // Sets the result straight from the current selection and closes the dialog,
                // without going through the result converter or the id check that guards the Load
                // button.
                dialog.setResult(list.getSelectedItem());
                dialog.close();
                return null;
            }
        });

        // A mouse click on Load sets the result directly, the same way the double-click does.
        loadButton.setOnMouseClicked(t -> {
            dialog.setResult(list.getSelectedItem());
            dialog.close();
        });
        list.setPrefSize(800, 500);
        // Turns a button press into the result: Load returns the current selection, and Cancel or
        // closing the dialog returns null.
        dialog.setResultConverter(dialogButton -> {
            if (dialogButton == loadButtonType) {
                return list.getSelectedItem();
            }
            return null;
        });


        // The list becomes the dialog's only content, sized by the preferred 800 by 500 set above.
        dialog.getDialogPane().setContent(list);

        return dialog;
    }
}
