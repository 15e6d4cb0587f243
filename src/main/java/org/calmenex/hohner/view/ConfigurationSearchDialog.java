/*
 * Builds a dialog for picking a stored Configuration from a paginated, searchable table whose
 * rows, counts and deletions go through the DataBaseController singleton. The nested list subclass
 * supplies the page query, the row count, a confirm-then-delete step and the table columns.
 * build() puts that list in the dialog and links its selection and double-click callbacks to the
 * dialog. The Load button is enabled only while a selection with a usable id exists. Load or a
 * double-click yields the selected configuration as the result, and Cancel yields null.
 */
package org.calmenex.hohner.view;

import java.util.List;
import java.util.Optional;

import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.value.ObservableValue;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableColumn.CellDataFeatures;
import javafx.util.Callback;

import org.calmenex.hohner.model.Configuration;

public class ConfigurationSearchDialog {

	/**
	 * Fills in the data and table hooks of PaginatedSearchableList. Every query and deletion is
	 * delegated to DataBaseController.getInstance() rather than held here.
	 */
	private static class ConfigurationSearchableList extends PaginatedSearchableList<Configuration> {

		@Override
		protected List<Configuration> getItems(int startRow, int numRows, String search) {
			// The database method takes the search text first, then the start row and row count,
			// so the hook's parameters are passed in a different order.
			return DataBaseController.getInstance().searchConfigurationsPaginated(search, startRow, numRows);
		}

		@Override
		protected int getItemsCount(String search) {
			// Counts with the same search text that getItems uses for its pages.
			return DataBaseController.getInstance().countConfigurations(search, true);
		}

		@Override
		protected void processDeleteRequest(Configuration conf) {
			Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
		    alert.setContentText("");
		    alert.setHeaderText(String.format("Do you want to delete configuration \"%s\"", conf.getName()));
		    alert.setTitle("");

		    // showAndWait blocks until the alert closes. Only an explicit OK continues; closing
		    // the window or any other button returns without deleting.
		    Optional<ButtonType> bt = alert.showAndWait();
		    if (bt.isPresent() && bt.get() == ButtonType.OK) {
		    	boolean res = DataBaseController.getInstance().deleteConfiguration(conf.getId());
		    	// The error alert uses show(), so this method returns without waiting for it to be
		    	// dismissed.
		    	if (!res) {
					Alert errorAlert = new Alert(Alert.AlertType.ERROR);
				    errorAlert.setContentText("");
				    errorAlert.setHeaderText("An error occurred trying to delete the configuration");
				    errorAlert.setTitle("");
				    errorAlert.show();
				}
		    }
		}
		
		@Override
		protected void fillTable() {
			TableColumn<Configuration, Integer> idCol = new TableColumn<Configuration, Integer>("Id");
			idCol.setCellValueFactory(new Callback<CellDataFeatures<Configuration, Integer>, ObservableValue<Integer>>() {
			
				@Override
				public ObservableValue<Integer> call(CellDataFeatures<Configuration, Integer> features) {
					return new ReadOnlyObjectWrapper<>(features.getValue().getId());
				}
			});
			idCol.setSortable(false);
			idCol.setMinWidth(20);
			table.getColumns().add(idCol);

			TableColumn<Configuration, String> nameCol = new TableColumn<Configuration, String>("Name");
			nameCol.setCellValueFactory(new Callback<CellDataFeatures<Configuration, String>, ObservableValue<String>>() {
			
				@Override
				public ObservableValue<String> call(CellDataFeatures<Configuration, String> features) {
					return new ReadOnlyObjectWrapper<>(features.getValue().getName());
				}
			});
			nameCol.setSortable(false);
			nameCol.setMinWidth(20);
			table.getColumns().add(nameCol);
			
			TableColumn<Configuration, String> pprCol = new TableColumn<Configuration, String>("PPR");
			pprCol.setCellValueFactory(new Callback<CellDataFeatures<Configuration, String>, ObservableValue<String>>() {
			
				@Override
				public ObservableValue<String> call(CellDataFeatures<Configuration, String> features) {
					// Shows a quarter of fResolution rounded to a whole number: 4096 gives "1024",
					// and 1022 gives 255.5, which prints as "256".
					return new ReadOnlyObjectWrapper<>(String.format("%.0f", (features.getValue().getfResolution() / 4.0d)));
				}
			});
			pprCol.setSortable(false);
			pprCol.setMinWidth(20);
			table.getColumns().add(pprCol);
			
			TableColumn<Configuration, String> ovcCol = new TableColumn<Configuration, String>("Output Voltage Control");
			ovcCol.setCellValueFactory(new Callback<CellDataFeatures<Configuration, String>, ObservableValue<String>>() {
			
				@Override
				public ObservableValue<String> call(CellDataFeatures<Configuration, String> features) {
					// A true voltage flag shows "TTL", and false shows "HTL".
					return new ReadOnlyObjectWrapper<>(features.getValue().getVoltage() ? "TTL" : "HTL");
				}
			});
			ovcCol.setSortable(false);
			ovcCol.setMinWidth(20);
			table.getColumns().add(ovcCol);

			TableColumn<Configuration, String> dirCol = new TableColumn<Configuration, String>("Direction");
			dirCol.setCellValueFactory(new Callback<CellDataFeatures<Configuration, String>, ObservableValue<String>>() {
			
				@Override
				public ObservableValue<String> call(CellDataFeatures<Configuration, String> features) {
					// A true direction flag shows "CW", and false shows "CCW".
					return new ReadOnlyObjectWrapper<>(features.getValue().getDirection() ? "CW" : "CCW");
				}
			});
			dirCol.setSortable(false);
			dirCol.setMinWidth(20);
			table.getColumns().add(dirCol);

			TableColumn<Configuration, String> aInvCol = new TableColumn<Configuration, String>("A inverted");
			aInvCol.setCellValueFactory(new Callback<CellDataFeatures<Configuration, String>, ObservableValue<String>>() {
			
				@Override
				public ObservableValue<String> call(CellDataFeatures<Configuration, String> features) {
					// The A, B and Z inversion columns all turn their boolean into the text "True"
					// or "False".
					return new ReadOnlyObjectWrapper<>(features.getValue().getOutputAInverted() ? "True" : "False");
				}
			});
			aInvCol.setSortable(false);
			aInvCol.setMinWidth(20);
			table.getColumns().add(aInvCol);

			TableColumn<Configuration, String> bInvCol = new TableColumn<Configuration, String>("B inverted");
			bInvCol.setCellValueFactory(new Callback<CellDataFeatures<Configuration, String>, ObservableValue<String>>() {
			
				@Override
				public ObservableValue<String> call(CellDataFeatures<Configuration, String> features) {
					return new ReadOnlyObjectWrapper<>(features.getValue().getOutputBInverted() ? "True" : "False");
				}
			});
			bInvCol.setSortable(false);
			bInvCol.setMinWidth(20);
			table.getColumns().add(bInvCol);
			
			TableColumn<Configuration, String> zInvCol = new TableColumn<Configuration, String>("Z inverted");
			zInvCol.setCellValueFactory(new Callback<CellDataFeatures<Configuration, String>, ObservableValue<String>>() {
			
				@Override
				public ObservableValue<String> call(CellDataFeatures<Configuration, String> features) {
					return new ReadOnlyObjectWrapper<>(features.getValue().getOutputZInverted() ? "True" : "False");
				}
			});
			zInvCol.setSortable(false);
			zInvCol.setMinWidth(20);
			table.getColumns().add(zInvCol);
			
			TableColumn<Configuration, String> zPulseCol = new TableColumn<Configuration, String>("Z Pulse Position");
			zPulseCol.setCellValueFactory(new Callback<CellDataFeatures<Configuration, String>, ObservableValue<String>>() {
			
				@Override
				public ObservableValue<String> call(CellDataFeatures<Configuration, String> features) {
					// Two decimals plus a degree sign, so 90.0 shows "90.00º". String.format uses
					// the default locale, which may print a comma as the decimal separator.
					return new ReadOnlyObjectWrapper<>(String.format("%.2fº", features.getValue().getzPulsePosition()));
				}
			});
			zPulseCol.setSortable(false);
			zPulseCol.setMinWidth(20);
			table.getColumns().add(zPulseCol);
			
			TableColumn<Configuration, String> widthCol = new TableColumn<Configuration, String>("Z Pulse Width");
			widthCol.setCellValueFactory(new Callback<CellDataFeatures<Configuration, String>, ObservableValue<String>>() {
			
				@Override
				public ObservableValue<String> call(CellDataFeatures<Configuration, String> features) {
					// A true width flag shows "180º", and false shows "90º".
					return new ReadOnlyObjectWrapper<>(features.getValue().getzPulseWidth() ? "180º" : "90º");
				}
			});
			table.getColumns().add(widthCol);
			widthCol.setSortable(false);
			widthCol.setMinWidth(20);

			// This column's cell value is the whole row object, so the button cell can pass that
			// row's Configuration to delete().
			TableColumn<Configuration, Configuration> deleteCol = new TableColumn<Configuration, Configuration>("");
			deleteCol.setCellValueFactory(new Callback<CellDataFeatures<Configuration, Configuration>, ObservableValue<Configuration>>() {
			
				@Override
				public ObservableValue<Configuration> call(CellDataFeatures<Configuration, Configuration> features) {
					return new ReadOnlyObjectWrapper<>(features.getValue());
				}
			});
			deleteCol.setCellFactory(new Callback<TableColumn<Configuration,Configuration>, TableCell<Configuration,Configuration>>() {
			
				@Override
				public TableCell<Configuration, Configuration> call(TableColumn<Configuration, Configuration> param) {
					TableCell<Configuration, Configuration> cell = new TableCell<Configuration, Configuration>() {

						@Override
						protected void updateItem(Configuration item, boolean empty) {
							super.updateItem(item, empty);

							// The test is on item rather than on the empty flag, so any cell with
							// no item gets no button.
							if (item != null) {
								// A new button is created on each update that has an item. Its
								// click handler captures the item for that update, so a reused
								// cell deletes the row it currently shows.
								Button b = new Button("Delete");
								setGraphic(b);
								b.setOnMouseClicked(event -> {
									delete(item);
								});
							} else {
								// Reused cells left without an item must not keep an old button
								setGraphic(null);
							}
						}
					};
					return cell;
				}
			});
			table.getColumns().add(deleteCol);
			deleteCol.setSortable(false);
		}	
	}

	/**
	 * Each call returns a new dialog with its own list. The caller shows it and reads the chosen
	 * Configuration, or an empty result, from it.
	 */
	public static Dialog<Configuration> build() {
		Dialog<Configuration> dialog = new Dialog<>();
		dialog.setTitle("Load configuration");
		dialog.setHeaderText("Select a configuration from the list below.");

		ButtonType loadButtonType = new ButtonType("Load", ButtonBar.ButtonData.OK_DONE);
		dialog.getDialogPane().getButtonTypes().addAll(loadButtonType, ButtonType.CANCEL);

		// lookupButton only finds button types already on the pane, so this must come after
		// addAll. Load starts disabled because nothing is selected yet.
		Node loadButton = dialog.getDialogPane().lookupButton(loadButtonType);
		loadButton.setDisable(true);

		ConfigurationSearchableList list = new ConfigurationSearchableList();
		list.setSelectedItemChangedCallback(new Callback<Void, Void>() {
			
			@Override
			public Void call(Void param) {
				// A selection whose id is Integer.MIN_VALUE keeps Load disabled, just as no
				// selection does.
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
				// Sets the result directly from the current selection and closes the dialog,
				// without going through the Load button or the result converter.
				dialog.setResult(list.getSelectedItem());
				dialog.close();
				return null;
			}
		});
		
		// Only the Load button maps to the selection. Cancel returns null, which showAndWait
		// reports as an empty Optional.
		dialog.setResultConverter(dialogButton -> {
		    if (dialogButton == loadButtonType) {
		    	return list.getSelectedItem();
		    }
		    return null;
		});
		
		// The list becomes the dialog's whole content area, beneath the header text.
		dialog.getDialogPane().setContent(list);
		return dialog;
	}
}
