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

import org.calmenex.hohner.model.SerialPortManager;
import org.calmenex.hohner.view.Controller;
import org.calmenex.hohner.view.DataBaseController;
import org.calmenex.hohner.view.InitializeController;
import org.calmenex.hohner.view.RootLayoutController;

/**
 * 
 * Main application class of the PR90 application.
 */
public class MainApp extends Application{
	
    /**
     * Enumeration of the application versions.
     */
    public enum AppVersionType {
    	/** Laboratory version. */
    	LABORATORY, 
    	/** Client version. */
    	CLIENT, 
    	/** Factory version. */
    	FACTORY
    };
    
    /** Current version of the application. */
    public final static AppVersionType APPVERSION = AppVersionType.CLIENT;
    
    /** Current version number of the application. */
    public final static String APP_VERSION_NUMBER = "1.5";
    
    /** Current version of the client databases. */
    public final static String DB_VERSION_NUMBER = "1.5";
    
    /** Debug mode flag. */
    public final static boolean DEBUG_MODE = false;
    
   
    /** Graphics update interval. */
    public final static int REALTIME = 25;    
    
    /** Main stage of the application. */
    private Stage primaryStage;
    
    /** Main layout of the application. */
    private BorderPane rootLayout;
    
    /** Root layout controller.  */
    public RootLayoutController rootLayoutController;
    
    /** Controller of the principal page shown in the center of the root layout. */
    public static Controller mainPageController;
    
    /** Initialize page controller.  */
    private InitializeController initializeController;
    
    /** Serial port manager.  */
    private SerialPortManager serialPortManager;

    /** English language resource bundle.  */
    private ResourceBundle enBundle = ResourceBundle.getBundle("org.calmenex.hohner.bundles.bundle", Locale.forLanguageTag("en"));
    
    /** Spanish language resource bundle.  */
    private ResourceBundle esBundle = ResourceBundle.getBundle("org.calmenex.hohner.bundles.bundle", Locale.forLanguageTag("es")); 
    
    /** Default language of the application. */
    private String language = "en-GB";
    
    /** If true, application is at its original loading step. */
    private boolean isInitialInitializacion = true;
    
    /** Main scene where all the elements of JavaFX that display the window are contained. */
    private Scene scene;

    /**
     * Creates the primary stage of the application and all its components.
     */
    @Override
    public void start(Stage primaryStage) {
    	// Uncaught exceptions on the graphical thread are printed to stderr.
    	Thread.currentThread().setUncaughtExceptionHandler((thread, throwable) -> throwable.printStackTrace());
    		
       
        // members initialization.
        this.primaryStage = primaryStage;
        this.primaryStage.setTitle("PR90");
        this.primaryStage.getIcons().add(new Image("/images/icon.png"));

        this.primaryStage.setWidth(1300.0);
        this.primaryStage.setHeight(750.0);
        
        // One port manager serves the whole session. showPrincipalPage wires it into each newly
        // loaded controller, so a language change keeps the same serial connection.
        this.serialPortManager = new SerialPortManager();
        
        // Database connection.
        DataBaseController.getInstance().conectToDataBase();
        
        // Root layout loading.
        initRootLayout(enBundle);
        
        // Right-hand panel loading.
        showPrincipalPage(enBundle);   
        
        // Receives the port numbers to list them when desired.
        rootLayoutController.setPorts();
    }
    
    /**
     * Sets the actions when closing the window.
     */
    public void stop(){    	
    	// Disconnects the selected device.
    	mainPageController.disconnectDevice();
    	
        // The device is disconnected before the database is closed. System.exit then ends the JVM,
        // so nothing after stop() runs.
        DataBaseController.getInstance().close();
    	
        System.exit(0); 
    }
    
    /**
     * Initializes and shows the location's root layout.
     */
    public void initRootLayout(ResourceBundle bundle) {
        try {
            // Load the main layout from the FXML file.
            FXMLLoader loader = new FXMLLoader();
            // The path is relative to MainApp's package, so this resolves to
            // org/calmenex/hohner/view/RootLayout.fxml.
            loader.setLocation(MainApp.class.getResource("view/RootLayout.fxml"));
            loader.setResources(bundle);
            rootLayout = (BorderPane) loader.load();

            rootLayoutController = (RootLayoutController) loader.getController();     
            rootLayoutController.setMainApp(this);
            // The root controller is recreated on every reload, so it is given the current
            // language again each time.
            rootLayoutController.setLanguage(this.language);

            // Show the scene containing the root layout.
            // If it is the first time, a new scene is created, if not, it is only updated.            
            if (isInitialInitializacion) {
            	// Only the first call creates a scene. Later calls swap the root into the same
            	// scene, so the stage keeps one Scene object across language changes.
            	scene = new Scene(rootLayout);
            	isInitialInitializacion = false;
            }else {
            	scene.setRoot(rootLayout);
            }
            primaryStage.setScene(scene);
            // Includes the style.
            // Chart graph.
            scene.getStylesheets().add("org/calmenex/hohner/Chart.css");
            // Circular gauges.
            scene.getStylesheets().add("org/calmenex/hohner/Gauge.css");
            
            primaryStage.show();

        } catch (IOException e) {
            // On a load failure only the trace is printed. rootLayout and rootLayoutController
            // keep their previous values, which are null on the first call.
            e.printStackTrace();
        }
    }

    /**
     * Shows the principal page of the application inside the root layout.
     */
    public void showPrincipalPage(ResourceBundle bundle) {
        try {
            // Load the main page.
            FXMLLoader loader = new FXMLLoader();
            // APPVERSION is a compile-time constant, so only the branch for its value ever runs.
            if (APPVERSION == AppVersionType.LABORATORY) {
            	// No page location is set for the laboratory version.
            }else if (APPVERSION == AppVersionType.CLIENT) {
            	loader.setLocation(MainApp.class.getResource("view/PrincipalPageClient.fxml"));
            }else if (APPVERSION == AppVersionType.FACTORY) {
            	loader.setLocation(MainApp.class.getResource("view/PrincipalPage.fxml"));
            }else {
            	// This is reached only if a type is added to AppVersionType without a branch here.
            	// stop() calls System.exit, so the return below is never passed.
            	System.out.println("ERROR Unknown version type.");
            	this.stop();
            	return;
            }
            
            loader.setResources(bundle);
            AnchorPane mainPage = (AnchorPane) loader.load();
            
            // Place the graphical elements in the center of the root layout.
            rootLayout.setCenter(mainPage);
            
            // Every principal page FXML must declare a controller assignable to Controller, or
            // this cast throws ClassCastException.
            mainPageController = (Controller) loader.getController();
            mainPageController.setMainApp(this);
            
            // These links must be remade after every load because the FXML creates new controller
            // instances. The port manager is told about the newest page controller last.
            mainPageController.setSerialPortManager(serialPortManager);
            rootLayoutController.setSerialPortManager(serialPortManager);
            serialPortManager.setPrincipalPageController(mainPageController);
            
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Updates the graphical interface with a chosen language.
     * 
     * @param language Language to update the interface.
     */
    public void changeLanguage(String language) {  
    	// The language is stored before reloading because initRootLayout hands this.language to
    	// the new root controller.
    	this.language = language;
    	ResourceBundle bundle;
    	
    	// Gets current window size.
    	double width = this.primaryStage.getWidth();
	    // The size is captured before the reload because initRootLayout calls setScene again, and
	    // the window size is set back afterwards.
	    double height = this.primaryStage.getHeight();
	    
	    // Depending on the chosen language, updates the interface to the language.
    	if (language.equals("es-ES")) {
    		
    		bundle = esBundle;
    		
    		 // Root layout loading.
            initRootLayout(bundle);
            
            // Right-hand panel loading.
            showPrincipalPage(bundle);  
    		
    	}else if (language.equals("ca-ES")) {
    		// "ca-ES" shares the Spanish bundle, since only English and Spanish bundles are loaded
    		// here.
    		bundle = esBundle;
    		
    		 // Root layout loading.
            initRootLayout(bundle);
            
            // Right-hand panel loading.
            showPrincipalPage(bundle);  	
            
    	}else {	
    		// Any other tag, including the default "en-GB", falls back to English.
    		bundle = enBundle;
    		
    		 // Root layout loading.
            initRootLayout(bundle);
            
            // Right-hand panel loading.
            showPrincipalPage(bundle);  
            
    	}
    	
    	// Returns the window to the original size.
        this.primaryStage.setWidth(width);
        this.primaryStage.setHeight(height);
    }
    
    /**
     * Opens the hex editor window.
     */
    public void showHexEditor() {
        try {
        	
            // Load the hex editor page.
        	FXMLLoader loader = new FXMLLoader();
            loader.setLocation(MainApp.class.getResource("view/HexEditor.fxml"));
            // No resource bundle is set, so this page is loaded without localized texts.
            AnchorPane page = (AnchorPane) loader.load();

            // Creates the dialog stage.
            Stage dialogStage = new Stage();
            dialogStage.setTitle("Hex Editor");
            // WINDOW_MODAL with primaryStage as owner blocks input to the main window only while
            // the dialog is open.
            dialogStage.initModality(Modality.WINDOW_MODAL);
            dialogStage.initOwner(primaryStage);
            Scene scene = new Scene(page);
            dialogStage.setScene(scene);

            // Show the dialog and wait until the user closes it.
            dialogStage.resizableProperty().set(false);
            // This blocks until the dialog closes, so anything set up after this line would come
            // too late for the dialog.
            dialogStage.showAndWait();

        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Opens the device initialization window.
     */
    public void showInitialize() {
        try {
        	
            // Load the initialize page.
        	FXMLLoader loader = new FXMLLoader();
            loader.setLocation(MainApp.class.getResource("view/Initialize.fxml"));
            AnchorPane page = (AnchorPane) loader.load();

            // Creates the dialog stage.
            Stage dialogStage = new Stage();
            dialogStage.setTitle("Device Initialization");
            dialogStage.initModality(Modality.WINDOW_MODAL);
            dialogStage.initOwner(primaryStage);
            Scene scene = new Scene(page);
            dialogStage.setScene(scene);

            dialogStage.resizableProperty().set(false);
            
            // Sets up the initialization controller.
            initializeController = (InitializeController) loader.getController();
            // All wiring happens before showAndWait, which blocks. The port manager receives this
            // dialog's controller so it can reach the open form, and resetForm clears it on each
            // opening.
            initializeController.setDialogStage(dialogStage);
            initializeController.setSerialPortManager(this.serialPortManager);
            this.serialPortManager.setInitializeController(initializeController);
            initializeController.resetForm();
              
            // Show the dialog and wait until the user closes it.
            dialogStage.showAndWait();

        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Getter of the primary stage.
     * @return Main stage of the application.
     */
    public Stage getPrimaryStage() {
        return primaryStage;
    }

    /**
     * Launches the application.
     * @param args Arguments passed to the application when launched.
     */
    public static void main(String[] args) {
        // launch creates a MainApp instance and calls start on the JavaFX application thread.
        launch(args);
    }
}
