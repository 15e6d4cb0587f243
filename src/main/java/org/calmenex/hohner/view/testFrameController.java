package org.calmenex.hohner.view;

import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;

import org.calmenex.hohner.MainApp;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class testFrameController {

    // Reference to the main application.
    private MainApp mainApp;

    @FXML
    private TextField testNameTextField;

    @FXML
    private Label testLabel;

    /**
     * One static logger, named after this class, is shared by every instance.
     */
    static Logger LOGGER = LoggerFactory.getLogger(testFrameController.class);

    public testFrameController() {

    }

    /**
     * The initialize method is called automatically after the fxml file has been
     * loaded.
     *
     */
    @FXML
    private void initialize() {

        // Logged once each time the FXML view is loaded.
        LOGGER.info("Initialize testFrameController");
    }

}
