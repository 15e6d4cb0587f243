package org.calmenex.hohner.model;

import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.scene.control.ComboBox;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

/**
 * JavaFX helpers shared by the views.
 */
public class FxUtil {

	public enum AutoCompleteMode {
		STARTS_WITH
	};

	private static final String AUTOCOMPLETE_KEY = "FxUtil.autoComplete";
	private static final String ALL_ITEMS_KEY = "FxUtil.allItems";

	/**
	 * Makes the combo box editable and, while the user types, lists in its popup only the items
	 * whose text starts with what has been typed. The combo box's own items are given back when
	 * the popup hides, so the owner can keep refilling them. Installing it twice has no effect.
	 */
	public static <T> void autoCompleteComboBox(final ComboBox<T> comboBox, AutoCompleteMode mode) {
		if (comboBox.getProperties().put(AUTOCOMPLETE_KEY, mode) != null)
			return;
		comboBox.setEditable(true);
		comboBox.getEditor().addEventHandler(KeyEvent.KEY_RELEASED, event -> {
			KeyCode key = event.getCode();
			if (key.isNavigationKey() || key == KeyCode.ENTER || key == KeyCode.ESCAPE || key == KeyCode.TAB)
				return;
			String typed = comboBox.getEditor().getText();
			ObservableList<T> allItems = allItems(comboBox);
			ObservableList<T> matching = FXCollections.observableArrayList();
			for (T item : allItems)
				if (item != null && item.toString().startsWith(typed == null ? "" : typed))
					matching.add(item);
			comboBox.getProperties().put(ALL_ITEMS_KEY, allItems);
			// Should the owner refill the items while the popup shows, its new items stay.
			matching.addListener((ListChangeListener<T>) change -> comboBox.getProperties().remove(ALL_ITEMS_KEY));
			comboBox.setItems(matching);
			// Changing the items may clear the editor: the typed text stays.
			comboBox.getEditor().setText(typed);
			comboBox.getEditor().positionCaret(typed == null ? 0 : typed.length());
			if (matching.isEmpty())
				comboBox.hide();
			else
				comboBox.show();
		});
		comboBox.addEventHandler(ComboBox.ON_HIDDEN, event -> {
			@SuppressWarnings("unchecked")
			ObservableList<T> allItems = (ObservableList<T>) comboBox.getProperties().remove(ALL_ITEMS_KEY);
			if (allItems != null) {
				T value = comboBox.getValue();
				String text = comboBox.getEditor().getText();
				comboBox.setItems(allItems);
				comboBox.setValue(value);
				comboBox.getEditor().setText(text);
			}
		});
	}

	@SuppressWarnings("unchecked")
	private static <T> ObservableList<T> allItems(ComboBox<T> comboBox) {
		Object allItems = comboBox.getProperties().get(ALL_ITEMS_KEY);
		return allItems != null ? (ObservableList<T>) allItems : comboBox.getItems();
	}
}
