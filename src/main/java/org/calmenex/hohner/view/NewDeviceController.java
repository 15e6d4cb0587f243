/*
 * Shows a scripted test sequence when Apply is pressed. It resets the progress bar and log text,
 * steps progress from 1% to 100%, and appends fixed status lines at 50, 75 and 100. Then it
 * re-enables the anchor pane. All steps run inside one event handler on the JavaFX application
 * thread.
 */
package org.calmenex.hohner.view;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.TextArea;
import javafx.scene.layout.AnchorPane;

public class NewDeviceController {
	
	@FXML
	private Button ApplyTest;
	
	@FXML
	private ProgressBar ProgressBar;
	
	@FXML
	private TextArea TextArea;
	
	@FXML
	private AnchorPane AnchorPanel;
	
	@FXML 
	private void handlerApplyTest() {
		
		String message="Loading test 1................................OK";
		ProgressBar.setProgress(0);
		TextArea.setText(message);
		
		// i = 25 appends nothing. The nested branches add a line only at i = 50, 75 and 100.
		for(int i = 1; i <= 100; i++){
			
			ProgressBar.setProgress(i / 100.0);
			
			if(i != 25){ 
				if(i == 50){
					
					message = message.concat("\nAplplying test 1.............................OK");
					TextArea.setText(message);
					
				} else {

					if(i == 75){
						
						message = message.concat("\nLoading test 1................................OK");
						TextArea.setText(message);
						
					} else {
						if(i == 100){
							message = message.concat("\nAplplying test 1.............................OK");
							TextArea.setText(message);
						}
					}
					
				}
			}
			
		}
				
		// The pane is enabled only after the loop has finished all 100 steps.
		AnchorPanel.setDisable(false);
	}

}
