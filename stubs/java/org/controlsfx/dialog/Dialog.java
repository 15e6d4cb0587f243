// Stand-in for the org.controlsfx.dialog Dialog: here only the holder of the dialog buttons
// ("actions") that Dialogs can show. Only the members this program calls.
package org.controlsfx.dialog;

import javafx.scene.control.ButtonType;

/**
 * Holds the actions (buttons) that {@link Dialogs} can put in a dialog.
 */
public final class Dialog {

	/** The OK button. */
	public static final Action ACTION_OK = new Action(ButtonType.OK);

	private Dialog() {
	}

	/**
	 * One button of a dialog.
	 */
	public static final class Action {

		private final ButtonType buttonType;

		Action(ButtonType buttonType) {
			this.buttonType = buttonType;
		}

		/** @return the JavaFX button type shown for this action */
		public ButtonType getButtonType() {
			return buttonType;
		}
	}
}
