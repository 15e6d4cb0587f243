/*
 * Routes each block of bytes received from the serial port to exactly one consumer on the JavaFX
 * application thread: the hex editor if its dialog is showing, else the initialize dialog if its
 * dialog is showing, else the inherited protocol manager. Both controller references are static,
 * so every instance shares them and a setter called on any instance changes the routing for all.
 */
package org.calmenex.hohner.view;

import javafx.application.Platform;

import org.calmenex.hohner.protocol.SerialPortManagerI;

/**
 * Dispatches received serial data to the visible controller, or to the
 * protocol manager otherwise.
 *
 */

public class SerialPortManager extends SerialPortManagerI{

	/**
	 * A null value means the hex editor branch is skipped.
	 */
	protected static HexEditorController controllerHexEditorController;

	protected static InitializeController initializeController;

	@Override
	public void doProcessData(final byte[] runData) {

		// The showing checks run on the calling thread when data arrives, and the hex editor wins
		// when both dialogs are showing; runLater then queues the work on the JavaFX thread with
		// the same array reference.
		if(getControllerHexEditorController() != null && getControllerHexEditorController().getDialogState().isShowing()){
			Platform.runLater(new Runnable() {
				@Override
				public void run() {
					getControllerHexEditorController().processData(runData);	
				}
			});
		}else if(getControllerInitializeController() != null && getControllerInitializeController().getDialogState().isShowing()){
			Platform.runLater(new Runnable() {
				@Override
				public void run() {
					try{
						getControllerInitializeController().processData(runData);	
					}catch(Exception e){
						e.printStackTrace();
					}
				}
			});
		}else{
			// Fallback when neither dialog is showing, including when both controllers are still
			// null.
			Platform.runLater(new Runnable() {
				@Override
				public void run() {
					try{
						protocolManager.processData(runData);	
					}catch(Exception e){
						e.printStackTrace();
					}
				}
			});
		}
	}

	public void setHexEditorController(HexEditorController controllerHexEditorController) {
        setControllerHexEditorController(controllerHexEditorController);
	}

	public static HexEditorController getControllerHexEditorController() {
		return controllerHexEditorController;
	}

	public static void setControllerHexEditorController(HexEditorController controllerHexEditorController) {
		SerialPortManager.controllerHexEditorController = controllerHexEditorController;
	}

	public void setInitializeController(InitializeController initializeController) {
        setControllerInitializeController(initializeController);
    }

	public static InitializeController getControllerInitializeController() {
        return initializeController;
    }

	public static void setControllerInitializeController(InitializeController initializeController) {
        SerialPortManager.initializeController = initializeController;
    }
}
