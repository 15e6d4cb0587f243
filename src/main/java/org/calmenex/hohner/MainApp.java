/*
 * Starts the JavaFX application: it builds the main window from an FXML root layout and puts a
 * version-dependent principal page in its center. One SerialPortManager is created in start and
 * handed to the page's ProtocolManager, the root layout controller and the dialog controllers.
 * Startup connects the database and loads alarm types, then loads the root layout, then the
 * principal page, then fills the ports menu. changeLanguage repeats that sequence with another
 * resource bundle and reuses the existing Scene. stop disconnects the device through the static
 * page controller, closes the database and exits the JVM.
 */
package org.calmenex.hohner;

import java.io.IOException;
import java.util.Locale;
import java.util.ResourceBundle;

import javafx.application.Application;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.BorderPane;
import javafx.stage.Modality;
import javafx.stage.Stage;

import org.calmenex.hohner.model.Alarm;
import org.calmenex.hohner.protocol.AlarmsControllerI;
import org.calmenex.hohner.protocol.AlarmsHistoryControllerI;
import org.calmenex.hohner.protocol.ProtocolManager;
import org.calmenex.hohner.view.AlarmsController;
import org.calmenex.hohner.view.AlarmsHistoryController;
import org.calmenex.hohner.view.Controller;
import org.calmenex.hohner.view.DataBaseController;
import org.calmenex.hohner.view.HexEditorController;
import org.calmenex.hohner.view.InitializeController;
import org.calmenex.hohner.view.PrincipalPageClientController;
import org.calmenex.hohner.view.RootLayoutController;
import org.calmenex.hohner.view.SerialPortManager;

/**
 * JavaFX App
 */
public class MainApp extends Application {

	/**
	 * Build variants; showPrincipalPage uses the variant to choose the principal page FXML and
	 * whether the alarm handlers are real singletons or no-ops.
	 */
	public enum AppVersionType {
		LABORATORY,
		CLIENT,
		METALLICA
	};
	
    /**
     * Fixed at compile time; with CLIENT the page comes from PrincipalPageClient.fxml and all
     * alarm calls are ignored.
     */
    public static final AppVersionType APPVERSION = AppVersionType.CLIENT;
    public static final boolean DEBUG_MODE = false;

    public static final String APP_VERSION_NUMBER = "1.8";
    public static final String DB_VERSION_NUMBER = "1.5";

    private Stage primaryStage;
    private BorderPane rootLayout;
    /**
     * Static and assigned on every showPrincipalPage call; stop dereferences it, so a page must
     * have been loaded before the application shuts down.
     */
    public static Controller mainPageController;
    private HexEditorController controllerHexEditorController;
    private InitializeController initializeController;
    public RootLayoutController rootLayoutController;
    public PrincipalPageClientController principalPageClientController;  

    /**
     * Created once in start and shared by the protocol manager, the root layout controller and the
     * hex editor and initialize dialogs.
     */
    private SerialPortManager serialPortManager;
    
    /**
     * Both bundles are loaded once from the same base name, and changeLanguage only chooses
     * between them.
     */
    private ResourceBundle enBundle;
    private ResourceBundle esBundle;
    /**
     * Language tag passed to each new root layout controller; changeLanguage compares it with
     * "es-ES" and "ca-ES".
     */
    private String language="en-GB";

    private Scene scene;
    /**
     * True until the first initRootLayout creates the Scene; later calls swap the root of that
     * same Scene instead of building a new one.
     */
    private boolean isInitialInitializacion=true;



    public MainApp() {
    	enBundle = ResourceBundle.getBundle("org.calmenex.hohner.bundles.bundle", Locale.forLanguageTag("en"));
    	esBundle = ResourceBundle.getBundle("org.calmenex.hohner.bundles.bundle", Locale.forLanguageTag("es"));
    	
    }

    /**
     * Default handler that writes the thread and the stack trace to standard error.
     */
    private static void showError(Thread t, Throwable e) {
        System.err.println("***Default exception handler***");
        System.err.println("An unexpected error occurred in "+ t);
       e.printStackTrace();
    }

    @Override
    public void start(Stage primaryStage) {

    	// Installed first, so failures in the later startup steps and in other threads are
    	// reported.
    	Thread.setDefaultUncaughtExceptionHandler(MainApp::showError);
        // This is the JavaFX application thread; its own handler takes priority over the default
        // one, so it is given the same one.
        Thread.currentThread().setUncaughtExceptionHandler(MainApp::showError);

        this.primaryStage = primaryStage;
        this.primaryStage.setTitle("PR90");
        this.primaryStage.getIcons().add(new Image("/images/icon.png"));

        this.primaryStage.setWidth(1500);
        this.primaryStage.setHeight(800);
                
        // Must exist before showPrincipalPage, which passes it to the ProtocolManager and to the
        // root layout controller.
        serialPortManager = new SerialPortManager();
        DataBaseController.getInstance().conectToDataBase();

        // The database connection opened on the previous line must be in place before this query
        // fills the static alarm type list.
        Alarm.alarmsType=DataBaseController.getInstance().getAlarmsType();

        

        // The root layout must be loaded first, because showPrincipalPage puts its page into
        // rootLayout's center and calls rootLayoutController.
        initRootLayout(enBundle);
        showPrincipalPage(enBundle);

        // Runs after showPrincipalPage, which has just given the serial port manager to the root
        // layout controller.
        rootLayoutController.fillSetPortsMenu();
    }


    /**
     * JavaFX calls this when the application ends; System.exit then ends the JVM even if other
     * non-daemon threads are still running.
     */
    @Override
    public void stop() {
        mainPageController.disconnectDevice();
        DataBaseController.getInstance().close();
        System.exit(0);
    }


    /**
     * Initializes the root layout.
     */
    public void initRootLayout(ResourceBundle _bundle) {
        try {
            // Load root layout from fxml file.
            FXMLLoader loader = new FXMLLoader();
            loader.setLocation(MainApp.class.getResource("view/RootLayout.fxml"));
            loader.setResources(_bundle);

            // Every call builds a fresh layout and controller, replacing the ones from the
            // previous call.
            rootLayout = (BorderPane) loader.load();
            rootLayoutController = loader.getController();
            rootLayoutController.setMainApp(this);
            // Passes the current language, so after changeLanguage the new controller knows the
            // selected tag.
            rootLayoutController.setLanguage(language);

            // Show the scene containing the root layout.
            if (isInitialInitializacion) {
                scene = new Scene(rootLayout);
                isInitialInitializacion=false;
            } else {
                // Reusing the Scene keeps the stage's existing scene object and only changes its
                // content.
                scene.setRoot(rootLayout);
            }

            primaryStage.setScene(scene);
            scene.getStylesheets().add("org/calmenex/hohner/Chart.css");
            scene.getStylesheets().add("org/calmenex/hohner/Gauge.css");

            primaryStage.show();
	
        } catch (IOException e) {
            // On a load failure the error is printed, and rootLayout and rootLayoutController keep
            // their previous values.
            e.printStackTrace();
        }
    }



    /**
     *  Shows the  page inside the root layout.
     */
    public void showPrincipalPage(ResourceBundle _bundle) {
        try {
            FXMLLoader loader = new FXMLLoader();
            // Both handlers are chosen per version and given to the ProtocolManager built below.
            AlarmsControllerI alarmController;
            AlarmsHistoryControllerI alarmHistController;

            if (APPVERSION == AppVersionType.LABORATORY) {
            	// The laboratory variant uses the shared singleton alarm views.
            	alarmController = AlarmsController.getInstance();
            	alarmHistController = AlarmsHistoryController.getInstance();
            	
                loader.setLocation(MainApp.class.getResource("view/PrincipalPage.fxml"));

            } else if (APPVERSION == AppVersionType.CLIENT || APPVERSION == AppVersionType.METALLICA) {
            	// No-op implementations, so the ProtocolManager still receives non-null handlers
            	// it can call.
            	alarmController = new AlarmsControllerI() {					
					@Override
					public void setAlarms(int mc, int errs, int errp, int tOv, int hum, int ercom, int lttl,
							int lhtl) {
						// Do nothing: client version has no alarm panel.
					}
            	};
            	
            	alarmHistController = new AlarmsHistoryControllerI() {
					@Override
					public void processAlarms(double serialNumber, boolean continuous, byte hiserr, byte cerrs, byte cerrp,
							byte ctOv, byte chum, byte cercom) {
						//  Do nothing: client version has no alarm panel nor history.
					}
					@Override
					public void fillTableFromDB(Long serialNumber) {
						// Do nothing: client version has no alarm panel nor history.
					}
					@Override
					public void addAlarm(Alarm alarm) {
						//  Do nothing: client version has no alarm panel nor history.
					}
					@Override
					public void close() {
						//  Do nothing: client version has no alarm panel nor history.
					}};
            	
            	
            	// CLIENT and METALLICA share the no-op handlers and differ only in the FXML page
            	// they load.
            	if (APPVERSION == AppVersionType.CLIENT)
            		loader.setLocation(MainApp.class.getResource("view/PrincipalPageClient.fxml"));
            	else if (APPVERSION == AppVersionType.METALLICA)
            		loader.setLocation(MainApp.class.getResource("view/PrincipalPageClient_Metallica.fxml"));


            } else {
            	System.out.println("ERROR Unknown version type.");
            	stop();
            	return;
            }

            // Set before load so that resource keys in the FXML are resolved from the chosen
            // bundle.
            loader.setResources(_bundle);

        	AnchorPane mainPage = loader.load();

    		// Set the page into the center of root layout.
    		rootLayout.setCenter(mainPage);

            // The FXML's controller class must implement Controller, or this assignment fails with
            // a ClassCastException.
            mainPageController = loader.getController();
            mainPageController.setMainApp(this);
            // A new ProtocolManager is built on each page load, linking the shared serial port,
            // this page controller and the alarm handlers.
            mainPageController.setProtocolManager(new ProtocolManager(serialPortManager, mainPageController, alarmController, alarmHistController));
            // Called after setMainApp and setProtocolManager, so both are available when it runs.
            mainPageController.myInitialize();

            rootLayoutController.setSerialPortManager(serialPortManager);

        } 
        catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Stores the tag before rebuilding, so initRootLayout passes the new language to the new root
     * layout controller.
     */
    public void changeLanguage(String _language){
        language = _language;

        // The size is saved and restored so the window keeps its dimensions across the rebuild.
        double width = primaryStage.getWidth();
        double height = primaryStage.getHeight();

        // "es-ES" and "ca-ES" both select the Spanish bundle; any other tag, "en-GB" included,
        // selects the English one.
        if(language.equals("es-ES")){
            initRootLayout(esBundle);
            showPrincipalPage(esBundle);
        }
        else if(language.equals("ca-ES"))
            {
            initRootLayout(esBundle);      // Catalan uses the Spanish bundle
            showPrincipalPage(esBundle);
            }
        else {
            initRootLayout(enBundle);
            showPrincipalPage(enBundle);
        }
        // The rebuilt root layout lists the ports again.
        rootLayoutController.fillSetPortsMenu();

        primaryStage.setWidth(width);
        primaryStage.setHeight(height);

    }

    /**
     * Opens a window-modal dialog owned by the main stage; showAndWait blocks this method until
     * the user closes it.
     */
    public void showHexEditor() {

        try {
            // Load the fxml file and create a new stage for the popup dialog.
            FXMLLoader loader = new FXMLLoader();
            loader.setLocation(MainApp.class.getResource("view/HexEditor.fxml"));
            AnchorPane page = (AnchorPane) loader.load();

            // Create the dialog Stage.
            Stage dialogStage = new Stage();
            dialogStage.setTitle("Hex Editor");
            dialogStage.initModality(Modality.WINDOW_MODAL);
            dialogStage.initOwner(primaryStage);
            Scene scene = new Scene(page);
            dialogStage.setScene(scene);
            dialogStage.resizableProperty().set(false);

            // Set up the controller.
            controllerHexEditorController = loader.getController();
            controllerHexEditorController.setDialogStage(dialogStage);
            controllerHexEditorController.setSerialPortManager(serialPortManager);

            // Each opening registers the new dialog controller with the shared serial port
            // manager, replacing any earlier one.
            serialPortManager.setHexEditorController(controllerHexEditorController);
            

            // Show the dialog and wait until the user closes it
            dialogStage.showAndWait();

        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Same modal dialog pattern as showHexEditor, but it loads testFrame.fxml and wires no
     * controller.
     */
    public void showTestFrame() {

        try {
            // Load the fxml file and create a new stage for the popup dialog.
            FXMLLoader loader = new FXMLLoader();
            loader.setLocation(MainApp.class.getResource("view/testFrame.fxml"));
            AnchorPane page = (AnchorPane) loader.load();

            // Create the dialog Stage.
            Stage dialogStage = new Stage();
            dialogStage.setTitle("Hex Editor");
            dialogStage.initModality(Modality.WINDOW_MODAL);
            dialogStage.initOwner(primaryStage);
            Scene scene = new Scene(page);
            dialogStage.setScene(scene);
            dialogStage.resizableProperty().set(false);

            // Show the dialog and wait until the user closes it
            dialogStage.showAndWait();

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Like showHexEditor, it registers its controller with the serial port manager and also calls
     * resetForm before the dialog is shown.
     */
    public void showInitialize() {

        try {
        	// Load the fxml file and create a new stage for the popup dialog.
            FXMLLoader loader = new FXMLLoader();
            loader.setLocation(MainApp.class.getResource("view/Initialize.fxml"));
            AnchorPane page = (AnchorPane) loader.load();
    
            // Create the dialog Stage.
            Stage dialogStage = new Stage();
            dialogStage.setTitle("Device Initialization");
            dialogStage.initModality(Modality.WINDOW_MODAL);
            dialogStage.initOwner(primaryStage);
            Scene scene = new Scene(page);
            dialogStage.setScene(scene);
            dialogStage.resizableProperty().set(false);

            // Set up the controller.
            initializeController = loader.getController();
            initializeController.setDialogStage(dialogStage);
            initializeController.setSerialPortManager(serialPortManager);

            serialPortManager.setInitializeController(initializeController);

            initializeController.resetForm();

            // Show the dialog and wait until the user closes it
            dialogStage.showAndWait();

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public Stage getPrimaryStage() {
        return primaryStage;
    }

    public static void main(String[] args) {
        // launch constructs MainApp, which loads both bundles, and then calls start on the JavaFX
        // application thread.
        launch(args);
    }
}
