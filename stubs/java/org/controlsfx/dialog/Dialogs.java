// Stand-in for the org.controlsfx.dialog Dialogs: a chainable message box that hands on to
// javafx.scene.control.Alert. Only the members this program calls.
package org.controlsfx.dialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;

/**
 * Collects a title, masthead, message and buttons, then shows them in an {@link Alert}.
 * Must be shown on the JavaFX application thread.
 */
public final class Dialogs {

	private String title;
	private String masthead;
	private String message;
	private final List<Dialog.Action> actions = new ArrayList<>();

	private Dialogs() {
	}

	/** @return a new, empty dialog description */
	public static Dialogs create() {
		return new Dialogs();
	}

	/** Window title. */
	public Dialogs title(String title) {
		this.title = title;
		return this;
	}

	/** Header line above the message. */
	public Dialogs masthead(String masthead) {
		this.masthead = masthead;
		return this;
	}

	/** Body text. */
	public Dialogs message(String message) {
		this.message = message;
		return this;
	}

	/** Buttons to show, in order; without any, an OK button is shown. */
	public Dialogs actions(Dialog.Action... actions) {
		this.actions.clear();
		if (actions != null) {
			for (Dialog.Action a : actions) {
				if (a != null) {
					this.actions.add(a);
				}
			}
		}
		return this;
	}

	/**
	 * Shows the dialog and waits until it is closed.
	 *
	 * @return the action the user clicked, or null if the dialog was closed without one
	 */
	public Dialog.Action showConfirm() {
		List<Dialog.Action> shown = actions.isEmpty() ? List.of(Dialog.ACTION_OK) : actions;
		Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
		alert.setTitle(title);
		alert.setHeaderText(masthead);
		alert.setContentText(message);
		List<ButtonType> buttons = new ArrayList<>();
		for (Dialog.Action a : shown) {
			buttons.add(a.getButtonType());
		}
		alert.getButtonTypes().setAll(buttons);
		Optional<ButtonType> clicked = alert.showAndWait();
		if (clicked.isEmpty()) {
			return null;
		}
		for (Dialog.Action a : shown) {
			if (a.getButtonType() == clicked.get()) {
				return a;
			}
		}
		return null;
	}
}
