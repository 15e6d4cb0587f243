/*
 * Keeps one shared, table-bound list of historical alarms and grows it from a device's error
 * flags. initialize must run first: it wires the view's table and columns and binds the list, so
 * later adds, reloads and clears show up in the table. processAlarms turns a status byte and
 * per-kind counters into new Alarm rows, each stored through DataBaseController before it is
 * listed, while fillTableFromDB reloads the list from the database and close empties it. Between
 * processAlarms calls, the last status byte is kept.
 */
package org.calmenex.hohner.view;

import java.util.Date;
import java.util.List;

import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;

import org.calmenex.hohner.model.Alarm;
import org.calmenex.hohner.protocol.AlarmsHistoryControllerI;

public class AlarmsHistoryController implements AlarmsHistoryControllerI{

	/**
	 * Created eagerly; with the private constructor, getInstance is the only way to reach it.
	 */
	private static AlarmsHistoryController alarmsHistoryController = new AlarmsHistoryController();
	
	private final ObservableList<Alarm> alarms = FXCollections.observableArrayList();
    
	@FXML 
	private TableView<Alarm> alarmsHistoryTable;
	@FXML
	private TableColumn<Alarm, Number> CodeTableColumn;
	@FXML
	private TableColumn<Alarm, Number> TypeTableColumn;
	@FXML
	private TableColumn<Alarm, String> SourceTableColumn;
	@FXML
	private TableColumn<Alarm, String> NameTableColumn;
	@FXML
	private TableColumn<Alarm, String> DescriptionTableColumn;
	@FXML
	private TableColumn<Alarm, String> DateTableColumn;
	
	/**
	 * Status byte from the previous processAlarms call. Starting at 0x01 means bits 1 to 5 count
	 * as cleared, so the first continuous call reports every flag already set.
	 */
	byte lastHiserr = (byte) 0x01;
	/**
	 * Scratch values for the current and previous bit of each flag, used only inside
	 * processAlarms.
	 */
	int errsHist,errpHist,tOvHist,humHist,ercomHist;
	int errsHistLast,errpHistLast,tOvHistLast,humHistLast,ercomHistLast;
			
	private AlarmsHistoryController(){}
	
	/**
     * Initialize the alarms table and its columns with the given view components
     */
	public void initialize(TableView alarmsHistoryTable, TableColumn CodeTableCol,TableColumn TypeTableCol,
			TableColumn SourceTableCol,TableColumn NameTableCol,TableColumn DescriptionTableCol,TableColumn DateTableCol ){ 
		this.alarmsHistoryTable = alarmsHistoryTable;
		this.CodeTableColumn =  CodeTableCol;
		this.TypeTableColumn = TypeTableCol;
		this.SourceTableColumn = SourceTableCol;
		this.NameTableColumn = NameTableCol;
		this.DescriptionTableColumn = DescriptionTableCol;
		this.DateTableColumn = DateTableCol;
		initializeTable();
	}
	
	/**
	 * Initialize the alarms table, setting relation of the columns with the alarm's fields
	 */
	private void initializeTable(){
		// Code and type are wrapped as double properties to match the Number columns.
		CodeTableColumn.setCellValueFactory(cellData -> new SimpleDoubleProperty(cellData.getValue().getCode()));
		TypeTableColumn.setCellValueFactory(cellData -> new SimpleDoubleProperty(cellData.getValue().getType()));
		SourceTableColumn.setCellValueFactory(cellData -> new SimpleStringProperty(cellData.getValue().getSource()));
		NameTableColumn.setCellValueFactory(cellData -> new SimpleStringProperty(cellData.getValue().getName()));
		DescriptionTableColumn.setCellValueFactory(cellData -> new SimpleStringProperty(cellData.getValue().getDescription()));
		DateTableColumn.setCellValueFactory(cellData -> new SimpleStringProperty(cellData.getValue().getDate()));
		//Set the item of the table
		alarmsHistoryTable.setItems(alarms);
	}
	
	/**
     * Add an alarm to the list
     * 
     * @param alarm
     */
    @Override
    public void addAlarm(Alarm alarm){
		// The row listed is the alarm returned by the database insert, not the argument itself.
		alarms.add(DataBaseController.getInstance().insertAlarmHis(alarm));
    }
    
    /**
     * Take the information of the dataBase and fill the table with those alarms
     * 
     * @param serialNumber
     */
    @Override
    public void fillTableFromDB(Long serialNumber){
    	// Replaces the current rows, so each read shows that device's rows once.
    	List<Alarm> alarmsDB = DataBaseController.getInstance().getAlarmsHistoryWhithDevice(serialNumber);
		alarms.setAll(alarmsDB);
    }
    
    /**
     * Generate the alarms in Historical mode
     * 
     * @param serialNumber
     * @param continuous
     * @param hiserr
     * @param cerrs
     * @param cerrp
     * @param ctOv
     * @param chum
     * @param cercom
     */
    @Override
    public void processAlarms(double serialNumber, boolean continuous, byte hiserr, byte cerrs, byte cerrp, byte ctOv, byte chum, byte cercom){
    	
	  	   if(hiserr == 0){//There is no alarms in the device
	  		   lastHiserr = hiserr;
	  		   return;
	  	   }
	  	   // Counter mode: each counter byte is read as an unsigned count and that many alarms of
	  	   // kinds 1 to 5 are added, each stamped with the current time; a counter of (byte) 0xFF
	  	   // adds 255 alarms.
	  	   if(!continuous){
	  		   byte[] aux = new byte[1];
	  		   
	  		   aux[0] = cerrs;
	  		   // A one-element array makes byteArrayToLong return the byte's unsigned value, e.g.
	  		   // -1 becomes 255.
	  		   for(int i = 0; i < byteArrayToLong(aux); i++)
	  			   addAlarm(new Alarm(1, serialNumber, Date.from(java.time.Instant.now()).toString()));
	  		   
	  		   aux[0] = cerrp;
	  		   for(int i = 0; i < byteArrayToLong(aux); i++)
	  			   addAlarm(new Alarm(2, serialNumber, Date.from(java.time.Instant.now()).toString()));
	  		   
	  		   aux[0] = ctOv;
	  		   for(int i = 0; i < byteArrayToLong(aux); i++)
	  			   addAlarm(new Alarm(3, serialNumber, Date.from(java.time.Instant.now()).toString()));
	  		   
	  		   aux[0] = chum;
	  		   for(int i = 0; i < byteArrayToLong(aux); i++)
	  			   addAlarm(new Alarm(4, serialNumber, Date.from(java.time.Instant.now()).toString()));
	  		   
	  		   aux[0] = cercom;
	  		   for(int i = 0; i < byteArrayToLong(aux); i++)
	  			   addAlarm(new Alarm(5, serialNumber, Date.from(java.time.Instant.now()).toString()));
	  		   
	  	   }else{
	  		   // Continuous mode: bits 1 to 5 of hiserr stand for kinds 1 to 5, and an alarm is
	  		   // added only when a bit goes from 0 to 1 since the last call; last 0x02 and now
	  		   // 0x06 add a single kind-2 alarm. Bit 0 is not checked.
	  		   errsHist = ((hiserr)>>1)&1;
	  		   errsHistLast = ((lastHiserr)>>1)&1;
	  		   if(errsHist > 0 && errsHist != errsHistLast)
	  			   addAlarm(new Alarm(1, serialNumber, Date.from(java.time.Instant.now()).toString()));
	  		   
	  		   errpHist = ((hiserr)>>2)&1;
	  		   errpHistLast = ((lastHiserr)>>2)&1;
	  		   if(errpHist > 0 && errpHist != errpHistLast)
	  			 addAlarm(new Alarm(2, serialNumber, Date.from(java.time.Instant.now()).toString()));
	  		   
	  		   tOvHist = ((hiserr)>>3)&1;
	  		   tOvHistLast = ((lastHiserr)>>3)&1;
	  		   if(tOvHist > 0 && tOvHist != tOvHistLast)
	  			 addAlarm(new Alarm(3, serialNumber, Date.from(java.time.Instant.now()).toString()));
	  		   
	  		   humHist = ((hiserr)>>4)&1;
	  		   humHistLast = ((lastHiserr)>>4)&1;
	  		   if(humHist > 0 && humHist != humHistLast)
	  			 addAlarm(new Alarm(4, serialNumber, Date.from(java.time.Instant.now()).toString()));
	  		   
	  		   ercomHist = ((hiserr)>>5)&1;
	  		   ercomHistLast = ((lastHiserr)>>5)&1;
	  		   if(ercomHist > 0 && ercomHist != ercomHistLast)
	  			 addAlarm(new Alarm(5, serialNumber, Date.from(java.time.Instant.now()).toString()));	  		   
	  	   }
	  	   // Stored in both modes so the next continuous call compares against this byte.
	  	   lastHiserr = hiserr;
    }
    
    @Override
    public void close(){
		// Empties the list and therefore the table; lastHiserr keeps its value.
		alarms.clear();
    }
    
    /**
	 * Byte array to long
	 * 
	 * @param b
	 * @return
	 */
	 public static long byteArrayToLong(byte[] b) {
	    // Unlike Util's version this reads b[0] as the most significant byte and has no length
	    // cap, so {0x01, 0x02} gives 258 and bytes beyond eight push the earliest ones out. An
	    // empty array throws on b[0].
	    long longVar = b[0];	
	    longVar = (longVar << 56) >>> 56;
	    for (int i = 1; i < b.length; i++) {
	       long tempLongVar = b[i];	
	       tempLongVar = (tempLongVar << 56) >>> 56;
	       longVar = longVar << 8;
	       longVar |= tempLongVar;
	    }
	    return longVar;
	 }
    
    public static AlarmsHistoryController getInstance(){
        return alarmsHistoryController;
    }
    
}
