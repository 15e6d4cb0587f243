/*
 * Stores encoder models, configurations and alarm records in a local SQLite file, through one JDBC
 * connection owned by a single eagerly created instance. conectToDataBase must run first: it opens
 * the file with auto-commit off and calls initDB, which creates any missing tables and seeds
 * default models and alarm definitions. Each write method commits right after its statement, and
 * every method reassigns the shared stmt field before using it. Rows are turned into objects by
 * fillModel, which copies the columns MODELS and CONFIGURATIONS share, while getModel(ResultSet)
 * and getConfiguration(ResultSet) add the frequency-resolution columns where the two tables
 * differ. Most failures are printed and returned as null, zero, false, -1, Integer.MIN_VALUE or an
 * empty or partly filled collection rather than thrown.
 */
package org.calmenex.hohner.view;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.calmenex.hohner.MainApp;
import org.calmenex.hohner.model.Alarm;
import org.calmenex.hohner.model.Configuration;
import org.calmenex.hohner.model.Model;
import org.calmenex.hohner.model.ModelI;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataBaseController {
	static Logger LOGGER = LoggerFactory.getLogger(DataBaseController.class);
	

	/**
	 * Created when the class loads; the private constructor below means every caller of
	 * getInstance shares this object and therefore the one connection.
	 */
	private static DataBaseController instance = new DataBaseController();
	
	/**
	 * Null until conectToDataBase succeeds. Every query method dereferences it, so calling one
	 * earlier throws a NullPointerException, which their SQLException handlers do not catch.
	 */
	Connection c = null;
	/**
	 * Holds whichever statement the last method created. Some methods store a PreparedStatement
	 * here so the same stmt.close() call releases it.
	 */
	Statement stmt = null;
	
	private DataBaseController(){
	}
	
	public static DataBaseController getInstance(){
		return instance;
	}
	
	/**
	 * Loads the SQLite driver and opens a file in the working directory whose name carries the
	 * version number, for example version 3 gives database3.db. A failure here logs the error and
	 * ends the process. Exceptions inside initDB are caught there and do not reach this handler.
	 */
	public void conectToDataBase(){
		try {
			
				LOGGER.info("Opening database.....");
				// Loading the driver class registers it with DriverManager before the jdbc:sqlite
				// URL is resolved.
				Class.forName("org.sqlite.JDBC");
				String dbName = "database" + MainApp.DB_VERSION_NUMBER + ".db";
				this.c = DriverManager.getConnection("jdbc:sqlite:" + dbName);
				// With auto-commit off, every change stays in an open transaction until commit(),
				// which is why each write method below commits explicitly.
				this.c.setAutoCommit(false);
				initDB();			
			}
			catch (Exception e) {
				LOGGER.error(e.getClass().getName() + ": " + e.getMessage());
				LOGGER.error("Open database error");
				// Exits with status 0, so no caller ever receives a half-initialised controller.
				System.exit(0);
			}
			// Reached only when no exception occurred, because System.exit does not return.
			LOGGER.info("Opened database successfully");		
	}
	
	/**
	 * Each table and seed row sits in its own try block, so one failure is printed and the next
	 * step still runs. CREATE TABLE IF NOT EXISTS and INSERT OR IGNORE let this run on every start
	 * against an existing file without duplicating anything.
	 */
	private void initDB(){
		LOGGER.info("Initializing database.....");

		// Table Models
				try {
					stmt = c.createStatement();
					String sql;
					// MODELS stores the frequency resolution as an inclusive range
					// (FResolutionRangeStart to FResolutionRangeEnd), which getModelByFRes and the
					// collision queries search. CONFIGURATIONS instead has a single FResolution
					// column.
					sql = "CREATE TABLE IF NOT EXISTS MODELS( " +
						  "ID  INTEGER PRIMARY KEY NOT NULL UNIQUE, "+
						  "Name VARCHAR(50) UNIQUE NOT NULL, "+
						  "Direction BOOLEAN NOT NULL, "+
						  "OutputAInverted BOOLEAN NOT NULL, "+
						  "OutputBInverted BOOLEAN NOT NULL, "+
						  "OutputZInverted BOOLEAN NOT NULL, "+
						  "ZPulsePosition REAL    NOT NULL, "+
						  "ZPulseWidth BOOLEAN NOT NULL, "+
						  "Oscilator REAL    NOT NULL, "+
						  "GainRange REAL    NOT NULL, "+
						  "GainSine REAL    NOT NULL, "+
						  "GainCosine REAL    NOT NULL, "+
						  "OffsetPSine REAL    NOT NULL, "+
						  "OffsetNSine REAL    NOT NULL, "+
						  "OffsetPCosine REAL    NOT NULL, "+
						  "OffsetNCosine REAL    NOT NULL, "+
						  "ControlType BOOLEAN NOT NULL, "+
						  "ControlValue REAL    NOT NULL, "+
						  "OutputSR BOOLEAN NOT NULL, "+
						  "OutputFormat BOOLEAN NOT NULL, "+
						  "ShiftRegisterLength REAL    NOT NULL, "+
						  "IncrementalOutput REAL    NOT NULL, "+
						  "ABZPinOutput BOOLEAN NOT NULL, "+
						  "Voltage BOOLEAN NOT NULL, "+
						  "HTLDrMin REAL    NOT NULL, "+
						  "HTLDrMax REAL    NOT NULL, "+
						  "TTLLow REAL    NOT NULL, "+
						  "IState BOOLEAN NOT NULL, "+
						  "IFilter BOOLEAN NOT NULL, "+
						  "IResolution REAL    NOT NULL, "+
						  "FState BOOLEAN NOT NULL, "+
						  "FStop REAL    NOT NULL, " +
						  "FResolutionRangeStart REAL    NOT NULL, " +
						  "FResolutionRangeEnd REAL    NOT NULL, " +
						  "FHysteresis REAL    NOT NULL, "+
						  "OResolution BOOLEAN NOT NULL, "+
						  "Output BOOLEAN NOT NULL ); "; 						    

					stmt.executeUpdate(sql);
					stmt.close();
					// The commit makes the new table part of committed state before countModels
					// queries it.
					c.commit();
					// Because searchCanBeSubString is false, "%" is used as the LIKE pattern
					// itself and matches every name. Seeding therefore happens only when MODELS is
					// empty, including on the next start after deleteAllModels.
					if (countModels("%", false) == 0) {
						stmt = c.createStatement();
						// Values are positional in the CREATE TABLE column order, 37 per row, so a
						// column added to MODELS needs a value added to each row. The quoted
						// digits are stored as numbers because BOOLEAN and REAL columns have
						// numeric affinity in SQLite. The seeded resolution ranges are 4–4096,
						// 4100–16384 and 16388–262144, which do not overlap.
						sql = "INSERT INTO MODELS VALUES (0, '0', '1', '0', '0', '0', '0', '0', '2', '1', '32', '32', '64', '64', '64', '64', '1', '48', '0', '0', '0', '7', '1', '0', '80', '85', '43', '1', '1', '2', '1', '0','4', '4096', '0', '0', '0'); " +
								"INSERT INTO MODELS VALUES (1, '1', '1', '0', '0', '0', '0', '0', '2', '1', '32', '32', '64', '64', '64', '64', '1', '48', '0', '0', '0', '7', '1', '0', '80', '85', '43', '1', '1', '1', '1', '0','4100', '16384', '0', '0', '0'); " +
								"INSERT INTO MODELS VALUES (2, '2', '1', '0', '0', '0', '0', '0', '2', '1', '32', '32', '64', '64', '64', '64', '1', '48', '0', '0', '0', '7', '1', '1', '81', '86', '44', '1', '1', '0', '1', '0', '16388','262144', '0', '0', '0'); "; 								   
						stmt.executeUpdate(sql);
						stmt.close();
						c.commit();
					}
					
				} catch (Exception e) {
					e.printStackTrace();
				}
		// Table Configurations
				try {
					stmt = c.createStatement();
					String sql;
					// Same layout as MODELS except for the single FResolution column. No rows are
					// seeded.
					sql = "CREATE TABLE IF NOT EXISTS CONFIGURATIONS( " +
					  "ID  INTEGER PRIMARY KEY NOT NULL UNIQUE, "+
					  "Name VARCHAR(50) UNIQUE NOT NULL, "+
					  "Direction BOOLEAN NOT NULL, "+
					  "OutputAInverted BOOLEAN NOT NULL, "+
					  "OutputBInverted BOOLEAN NOT NULL, "+
					  "OutputZInverted BOOLEAN NOT NULL, "+
					  "ZPulsePosition REAL    NOT NULL, "+
					  "ZPulseWidth BOOLEAN NOT NULL, "+
					  "Oscilator REAL    NOT NULL, "+
					  "GainRange REAL    NOT NULL, "+
					  "GainSine REAL    NOT NULL, "+
					  "GainCosine REAL    NOT NULL, "+
					  "OffsetPSine REAL    NOT NULL, "+
					  "OffsetNSine REAL    NOT NULL, "+
					  "OffsetPCosine REAL    NOT NULL, "+
					  "OffsetNCosine REAL    NOT NULL, "+
					  "ControlType BOOLEAN NOT NULL, "+
					  "ControlValue REAL    NOT NULL, "+
					  "OutputSR BOOLEAN NOT NULL, "+
					  "OutputFormat BOOLEAN NOT NULL, "+
					  "ShiftRegisterLength REAL    NOT NULL, "+
					  "IncrementalOutput REAL    NOT NULL, "+
					  "ABZPinOutput BOOLEAN NOT NULL, "+
					  "Voltage BOOLEAN NOT NULL, "+
					  "HTLDrMin REAL    NOT NULL, "+
					  "HTLDrMax REAL    NOT NULL, "+
					  "TTLLow REAL    NOT NULL, "+
					  "IState BOOLEAN NOT NULL, "+
					  "IFilter BOOLEAN NOT NULL, "+
					  "IResolution REAL    NOT NULL, "+
					  "FState BOOLEAN NOT NULL, "+
					  "FStop REAL    NOT NULL, " +
					  "FResolution REAL    NOT NULL, " +
					  "FHysteresis REAL    NOT NULL, "+
					  "OResolution BOOLEAN NOT NULL, "+
					  "Output BOOLEAN NOT NULL ); "; 							    

					stmt.executeUpdate(sql);
					stmt.close();
					c.commit();
					
					
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Table Tests Models
				
				try {
					stmt = c.createStatement();
					String sql;
					// Position is UNIQUE, so no two rows can hold the same position.
					sql = "CREATE TABLE IF NOT EXISTS TESTSMODELS (  "+
							  "ID       INTEGER PRIMARY KEY " +
							  "\t\t\tNOT NULL " +
							  "\t\t\tUNIQUE, "+
							  "  ModelID  INTEGER NOT NULL, "+
							  "  Position INTEGER NOT NULL "+
							  "                   UNIQUE "+
							  ");";
					stmt.executeUpdate(sql);
					stmt.close();
					c.commit();
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				// Table Alarms
				
				try {
					stmt = c.createStatement();
					String sql;
					// Code and Type are both UNIQUE. Each code therefore identifies exactly one
					// definition, which lets getAlarmsType key its map by Code and lets the
					// history joins match at most one definition per entry.
					sql = "CREATE TABLE IF NOT EXISTS ALARMS (  "+
							  "ID       INTEGER PRIMARY KEY " +
							  "\t\t\tNOT NULL " +
							  "\t\t\tUNIQUE, "+
							  "  Code     INTEGER NOT NULL "+
							  "                   UNIQUE, "+
							  "  Type     INTEGER NOT NULL "+
							  "                   UNIQUE, "+
							  "  Source   TEXT    NOT NULL, "+
							  " Name     TEXT    NOT NULL, "+
							  " Description   TEXT    NOT NULL"+
							  ");";
					
					stmt.executeUpdate(sql);
					stmt.close();
					c.commit();
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				// insert default alarms
				
				try {
					stmt = c.createStatement();
					// Fixed IDs combined with INSERT OR IGNORE mean an existing definition with ID
					// 1 is left untouched on later starts. The seven definitions are inserted and
					// committed one by one, so a failure on one does not block the others.
					String sql = "INSERT OR IGNORE INTO ALARMS " + "\t\t\t\t\t(ID,Code,Type,Source,Name,Description) "
							+ "\t\t\tVALUES "
							+ "\t\t\t\t\t(1,1,1,'OPTO - ASIC','ERRS Led Range',"
							+ "\t\t\t\t\t\t'Led power control exceed its control range');";

					stmt.executeUpdate(sql);
					stmt.close();
					c.commit();
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				try {
					stmt = c.createStatement();
					String sql = "INSERT OR IGNORE INTO ALARMS " + "\t\t\t\t\t(ID,Code,Type,Source,Name,Description) "
							+ "\t\t\tVALUES "
							+ "\t\t\t\t\t(2,2,2,'OPTO - ASIC','ERRP Parity Error',"
							+ "\t\t\t\t\t\t'Parity check signals an error in the RAM area');";

					stmt.executeUpdate(sql);
					stmt.close();
					c.commit();
				} catch (Exception e) {
					// This block logs through LOGGER, whereas its neighbours print a stack trace.
					LOGGER.error(e.getClass().getName() + ": " + e.getMessage());
				}
				
				try {
					stmt = c.createStatement();
					String sql = "INSERT OR IGNORE INTO ALARMS " + "\t\t\t\t\t(ID,Code,Type,Source,Name,Description) "
							+ "\t\t\tVALUES "
							+ "\t\t\t\t\t(3,3,3,'Driver','Temp./Overload',"
							+ "\t\t\t\t\t\t'Temperature/Overcharge error in driver');";

					stmt.executeUpdate(sql);
					stmt.close();
					c.commit();
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				try {
					stmt = c.createStatement();
					String sql = "INSERT OR IGNORE INTO ALARMS " + "\t\t\t\t\t(ID,Code,Type,Source,Name,Description) "
							+ "\t\t\tVALUES "
							+ "\t\t\t\t\t(4,4,4,'Driver','Humidity',"
							+ "\t\t\t\t\t\t'Humidity error in driver sensor');";

					stmt.executeUpdate(sql);
					stmt.close();
					c.commit();
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				try {
					stmt = c.createStatement();
					String sql = "INSERT OR IGNORE INTO ALARMS " + "\t\t\t\t\t(ID,Code,Type,Source,Name,Description) "
							+ "\t\t\tVALUES "
							+ "\t\t\t\t\t(5,5,5,'OPTO - ASIC','Communication Error',"
							+ "\t\t\t\t\t\t'Communication error on SPI chanel with OPTO - ASIC');";

					stmt.executeUpdate(sql);
					stmt.close();
					c.commit();
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				try {
					stmt = c.createStatement();
					String sql = "INSERT OR IGNORE INTO ALARMS " + "\t\t\t\t\t(ID,Code,Type,Source,Name,Description) "
							+ "\t\t\tVALUES "
							+ "\t\t\t\t\t(6,6,6,'OPTO - ASIC','Encoder Error','OPTO - ASIC Reset fail.');";

					stmt.executeUpdate(sql);
					stmt.close();
					c.commit();
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				try {
					stmt = c.createStatement();
					String sql = "INSERT OR IGNORE INTO ALARMS " + "\t\t\t\t\t(ID,Code,Type,Source,Name,Description) "
							+ "\t\t\tVALUES "
							+ "\t\t\t\t\t(7,7,7,'EEPROM','Freeze Parameters Endurance',"
							+ "\t\t\t\t\t\t'Number of EEPROM writes has been exceeded');";

					stmt.executeUpdate(sql);
					stmt.close();
					c.commit();
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				// Table Alarms History
				
				try {
					stmt = c.createStatement();
					String sql;
					sql = "CREATE TABLE IF NOT EXISTS ALARMSHISTORY (  "+
							  "ID       INTEGER PRIMARY KEY AUTOINCREMENT " +
							  "\t\t\tNOT NULL " +
							  "\t\t\tUNIQUE, "+
							  "  DeviceID INTEGER NOT NULL, "+
							  "  Code     INTEGER NOT NULL "+
							  "                   REFERENCES ALARMS ( Code ), "+
							  "  Date     TEXT    NOT NULL"+
							  ");";
					
					stmt.executeUpdate(sql);
					stmt.close();
					c.commit();
				} catch (Exception e) {
					e.printStackTrace();
				}

	}
	
	/**
	 * Any exception is swallowed, including the NullPointerException raised when no connection was
	 * ever opened.
	 */
	public void close(){
		try {
			c.close();
		}
		catch (Exception e){
			// errors on closing are ignored
		}	
	}
	/**
	 * Matches names containing the search text, sorted by name, and returns numRows rows after
	 * skipping firstRow. For example, search "A_1" with firstRow 20 and numRows 10 becomes LIKE
	 * '%A^_1%' ESCAPE '^' … LIMIT 10 OFFSET 20, the third page of ten. Returns null on an
	 * SQLException and throws NullPointerException for a null search.
	 */
	public List<Configuration> searchConfigurationsPaginated(String search, int firstRow, int numRows)
	{
		try {
			stmt = c.createStatement();
			// An underscore is a single-character wildcard in LIKE. Prefixing it with the declared
			// escape character ^ makes it match a literal underscore instead.
			search = search.replaceAll("_", "^_");
			List<Configuration> items = new LinkedList<Configuration>();
			ResultSet rs = stmt.executeQuery(
			          String.format("SELECT * FROM CONFIGURATIONS WHERE name LIKE '%%%s%%' ESCAPE '^' ORDER BY name LIMIT %d OFFSET  %d", escapeSql(search), numRows, firstRow));
			while (rs.next()) {
				items.add(getConfiguration(rs));
			}
			// Closing the statement also closes its ResultSet under JDBC rules.
			stmt.close();
			
			return items;
		} catch (SQLException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * When searchCanBeSubString is true, the text is wrapped in % and rows whose name contains it
	 * are counted. Otherwise the text is the whole LIKE pattern, so "%" counts every row and
	 * "cfg1" counts only names equal to it under LIKE's case-insensitive ASCII comparison. An
	 * error returns 0, the same value as no match.
	 */
	public int countConfigurations(String search, boolean searchCanBeSubString)
	{
		search = (!searchCanBeSubString) ? search : "%" + search + "%";
		search = search.replaceAll("_", "^_");

		try {
			stmt = c.createStatement();
			ResultSet rs = stmt.executeQuery(
			          String.format("SELECT COUNT(*) FROM Configurations WHERE name LIKE '%s' ESCAPE '^'  ", escapeSql(search)));
			// COUNT(*) always yields one row, so next() is not checked.
			rs.next();
			int count = rs.getInt(1);
			stmt.close();
			
			return count;
		} catch (SQLException e) {
			e.printStackTrace();
			return 0;
		}
	}
	/**
	 * Returns every configuration in no defined order. After an SQLException the list holds
	 * whatever rows were read before it, and is never null.
	 */
	public List<Configuration> getAllConfigurations(){
		List<Configuration> items = new LinkedList<Configuration>();
			ResultSet rs;
			try {
				stmt = c.createStatement();
				rs = stmt.executeQuery("SELECT * FROM Configurations ");
				while (rs.next()) {
					items.add(getConfiguration(rs));
				}
				stmt.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
			return items;
	}
	
	/**
	 * Uses = rather than LIKE, so the match is exact and case-sensitive. Because Name is UNIQUE
	 * there is at most one row. Returns null when none matches or on error.
	 */
	public Configuration getConfigurationByName(String name) {
		Configuration config = null;

		try {
			stmt = c.createStatement();
			
			  ResultSet rs = stmt.executeQuery(
			          String.format("SELECT * FROM Configurations WHERE name = '%s' ", escapeSql(name)));

				  if (rs.next()) {
					  config = getConfiguration(rs);
				  }
		          stmt.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return config;
	}
	
	/**
	 * The name decides the branch. For an existing name, the update matches by c.getId(), so the
	 * object must carry the ID of the row that has that name; the result is that ID, or -1 when no
	 * row changed. For a new name, the result is the generated ID, or Integer.MIN_VALUE on
	 * failure. The parameter c hides the connection field inside this method.
	 */
	public int insertOrUpdateConfiguration(Configuration c){
		int id;
		// existsConfigurationName returns false on a query error, which sends the call to the
		// insert branch. There the UNIQUE Name constraint rejects a duplicate.
		if(existsConfigurationName(c.getName())){
			if (doConfigurationUpdate(c)) id = c.getId();
			else id = -1;
		}else{
			id = doConfigurationInsert(c);
		}
		return id;
	}
	
	 /**
	  * Returns whether a configuration with the given name exists.
	  * @param name
	  * @return
	  */
	 private boolean existsConfigurationName(String name) {
				ResultSet rs;
				int count=0;
				try {
					stmt = c.createStatement();
					// The name is embedded as a quoted literal after escapeSql doubles its single
					// quotes.
					rs = stmt.executeQuery("SELECT * FROM CONFIGURATIONS WHERE Name = '"+escapeSql(name)+"';");
					while ( rs.next() ) {
						count++;
					}
					rs.close();
			        stmt.close();
				} catch (SQLException e) {
					e.printStackTrace();
					return false;
				}
				// Name is UNIQUE, so count is 0 or 1 and only zero versus non-zero matters.
				if(count>0)return true; 
				else return false;	
	 }
		
	    /**
	     * ID is the primary key, so the loop runs at most once. Returns null when no row has that
	     * ID or on error.
	     */
	    public Configuration getConfiguration(int id) {
			try {

				stmt = c.createStatement();
				ResultSet rs = stmt.executeQuery("SELECT * FROM CONFIGURATIONS " + "WHERE ID = "
						+ id + ";");
                Configuration config = null;
				while (rs.next()) {
					config = getConfiguration(rs);
				}
				rs.close();
				stmt.close();
				return config;
			} catch (SQLException e) {
				e.printStackTrace();
			}
			return null;
	    }
	    
	    /**
	     * Finds the model whose inclusive range contains fres. With the seeded rows, 5000 selects
	     * the row named '1' (4100–16384), while 4098 falls between ranges and gives null. If
	     * ranges overlapped, the last row read would win, and the query sets no order.
	     */
	    public Model getModelByFRes(double fres) {
			try {
				PreparedStatement pstmt = c.prepareStatement("SELECT * FROM MODELS WHERE FResolutionRangeStart<= ? AND FResolutionRangeEnd >= ?;");
				// Stored in stmt so the shared close call below releases the prepared statement.
				stmt = pstmt;
				// Parameters keep the locale's decimal separator out of the SQL.
				pstmt.setDouble(1, fres);
				pstmt.setDouble(2, fres);
				
				ResultSet rs = pstmt.executeQuery();
                Model m = null;
				while ( rs.next() ) {
					m = getModel(rs);
				}
				rs.close();
		        stmt.close();
		        return m;
			} catch (SQLException e) {
				e.printStackTrace();
				
			}
			
			return null;
	    }
	    
	    /**
	     * Builds an UPDATE keyed on ID, writing booleans as 1/0 and doubles through Java's
	     * toString, which always uses a dot (4096.0). Name is not among the columns set, so a
	     * configuration cannot be renamed here. Returns true only when at least one row changed.
	     */
	    public boolean doConfigurationUpdate(Configuration m) {
			int res = 0;
			try {
				stmt = c.createStatement();
				String sql = "UPDATE CONFIGURATIONS SET " +
						"Direction = "+booleanFormat(m.getDirection())+", "+
						"OutputAInverted = "+booleanFormat(m.getOutputAInverted())+", "+
						"OutputBInverted = "+booleanFormat(m.getOutputBInverted())+", "+
						"OutputZInverted = "+booleanFormat(m.getOutputZInverted())+","+
						"ZPulsePosition = "+m.getzPulsePosition()+","+
						"ZPulseWidth = "+booleanFormat(m.getzPulseWidth())+","+
						"Oscilator = "+m.getOscilator()+","+
						"GainRange = "+m.getGainRange()+","+
						"GainSine = "+m.getGainSine()+","+
						"GainCosine = "+m.getGainCosine()+","+
						"OffsetPSine = "+m.getOffsetPSine()+","+
						"OffsetNSine = "+m.getOffsetNSine()+","+
						"OffsetPCosine = "+m.getOffsetPCosine()+","+
						"OffsetNCosine = "+m.getOffsetNCosine()+","+
						"ControlType = "+booleanFormat(m.getControlType())+","+
						"ControlValue = "+m.getControlValue()+","+
						"OutputSR = "+booleanFormat(m.getOutputSR())+","+
						"OutputFormat = "+booleanFormat(m.getOutputFormat())+","+
						"ShiftRegisterLength = "+m.getShiftRegisterLength()+","+
						"IncrementalOutput = "+m.getIncrementalOutput()+","+
						"ABZPinOutput = "+booleanFormat(m.getABZPinOutput())+", "+
						"IState = "+booleanFormat(m.getiState())+", "+
						"IFilter = "+booleanFormat(m.getiFilter())+", "+
						"IResolution = "+m.getiResolution()+", "+
						"FState = "+booleanFormat(m.getfState())+", "+
						"FStop = "+booleanFormat(m.getfStop())+", "+
						"FResolution= "+m.getfResolution()+", "+
						"FHysteresis = "+m.getfHysteresis()+", "+
						"OResolution = "+booleanFormat(m.getoResolution())+", "+
						"Output = "+booleanFormat(m.getOutput())+", "+
						"Voltage = "+booleanFormat(m.getVoltage())+", "+
						"HTLDrMin = "+m.getHTLDrMin()+", "+
						"HTLDrMax = "+m.getHTLDrMax()+", "+
						"TTLLow = "+m.getTTLLow()+" "+
						"WHERE (ID = "+m.getId()+");" ;
						// executeUpdate returns the number of affected rows, which is 0 when no
						// row has that ID. res also stays 0 if an exception occurs.
						res = stmt.executeUpdate(sql);
						stmt.close();
						c.commit();
			} catch (SQLException e) {
				e.printStackTrace();
			}
			if(res>0){
				return true;
			}else{
				return false;
			}
	}

	/**
	 * Returns true whenever the statement runs, even if no row had that ID, unlike deleteModel,
	 * which checks the affected-row count.
	 */
	public boolean deleteConfiguration(int id) {
		try {
			stmt = c.createStatement();
			String sql = "DELETE from CONFIGURATIONS where ID="+id+";";
				stmt.executeUpdate(sql);
				stmt.close();
				c.commit();
				return true;
		} catch (SQLException e) {
			e.printStackTrace();
		}			
		return false;
	}
	
	/**
	 * Same search and paging rules as searchConfigurationsPaginated, but ordered by the start of
	 * the resolution range, so pages follow ascending resolution. SQLite column names are
	 * case-insensitive, so the lower-case fresolutionRangeStart resolves to the column.
	 */
	public List<ModelI> searchModelsPaginated(String search, int firstRow, int numRows)
	{
		try {
			stmt = c.createStatement();
			search = search.replaceAll("_", "^_");
			List<ModelI> items = new LinkedList<ModelI>();
			ResultSet rs = stmt.executeQuery(
			          String.format("SELECT * FROM MODELS WHERE name LIKE '%%%s%%' ESCAPE '^' ORDER BY fresolutionRangeStart LIMIT %d OFFSET  %d", escapeSql(search), numRows, firstRow));
			while (rs.next()) {
				items.add(getModel(rs));
			}
			stmt.close();
			
			return items;
		} catch (SQLException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Same pattern rules as countConfigurations. initDB calls it with "%" and false to test
	 * whether MODELS is empty.
	 */
	public int countModels(String search, boolean searchCanBeSubString)
	{
		search = (!searchCanBeSubString) ? search : "%" + search + "%";
		search = search.replaceAll("_", "^_");

		try {
			stmt = c.createStatement();
			ResultSet rs = stmt.executeQuery(
			          String.format("SELECT COUNT(*) FROM MODELS WHERE name LIKE '%s' ESCAPE '^'  ", escapeSql(search)));
			rs.next();
			int count = rs.getInt(1);
			stmt.close();
			
			return count;
		} catch (SQLException e) {
			e.printStackTrace();
			return 0;
		}
	}
	
	/**
	 * On the update path the result is an affected-row count (1 on a match, 0 otherwise), not an
	 * ID. On the insert path it is the new ID, or Integer.MIN_VALUE on failure.
	 */
	public int insertOrUpdateModel(ModelI m){
		int id; 
		if(existsModelName(m.getName())){
			id = doModelUpdate(m);
		}else{
			id = doModelInsert(m);
		}
		return id;
	}
	
	 /**
	  * Returns whether a model with the given name exists.
	  * @param name
	  * @return
	  */
	 private boolean existsModelName(String name) {
				ResultSet rs;
				int count=0;
				try {
					stmt = c.createStatement();
					// Name is UNIQUE in MODELS, so at most one row is counted.
					rs = stmt.executeQuery("SELECT * FROM MODELS WHERE Name = '"+escapeSql(name)+"';");
					while ( rs.next() ) {
						count++;
					}
					rs.close();
			        stmt.close();
				} catch (SQLException e) {
					e.printStackTrace();
					return false;
				}
				if(count>0)return true; 
				else return false;	
	 }
	 
	 /**
	  * Counts other models whose range overlaps [frangeStart, frangeEnd]: an existing range
	  * contains the start, contains the end, or lies inside the new range, which together cover
	  * every overlap when start ≤ end. For example, 4000–5000 against the seeds counts 2 (rows '0'
	  * and '1'). Bounds are inclusive, so 4096–4100 also counts 2. The id <> ?3 term excludes the
	  * model being edited. An error returns 0, the same as no collision.
	  */
	 public int existModelColidingInRange(double frangeStart, double frangeEnd, int modelId){
			try {
				// SQLite's numbered ?1, ?2 and ?3 parameters may appear several times in the
				// statement, and each occurrence takes the single value bound to that number
				// below.
				PreparedStatement pstmt = c.prepareStatement("SELECT COUNT(*) FROM MODELS WHERE ((fResolutionRangeStart <= ?1 AND fResolutionRangeEnd >= ?1) OR (fResolutionRangeStart <= ?2 AND fResolutionRangeEnd >= ?2) OR (fResolutionRangeStart >=?1 AND fResolutionRangeEnd <= ?2 )) AND id <> ?3");
				stmt = pstmt;
				pstmt.setDouble(1, frangeStart);
				pstmt.setDouble(2, frangeEnd);
				pstmt.setInt(3, modelId);
				ResultSet rs = pstmt.executeQuery();
				rs.next();
				int count = rs.getInt(1);
				stmt.close();
				
				return count;
			} catch (SQLException e) {
				e.printStackTrace();
				return 0;
			}
	 }
	 
	 /**
	  * Same overlap test as existModelColidingInRange, returning the colliding models. An error
	  * gives an empty or partial list.
	  */
	 public List<ModelI> getModelsColidingInRange(double frangeStart, double frangeEnd, int modelId){
			List<ModelI> items = new LinkedList<ModelI>();
				ResultSet rs;
				try {
					PreparedStatement pstmt = c.prepareStatement("SELECT * FROM MODELS WHERE ((fResolutionRangeStart <= ?1 AND fResolutionRangeEnd >= ?1) OR (fResolutionRangeStart <= ?2 AND fResolutionRangeEnd >= ?2) OR (fResolutionRangeStart >=?1 AND fResolutionRangeEnd <= ?2 )) AND id <> ?3");
					stmt = pstmt;
					pstmt.setDouble(1, frangeStart);
					pstmt.setDouble(2, frangeEnd);
					pstmt.setInt(3, modelId);
					rs = pstmt.executeQuery();
					while (rs.next()) {
						items.add(getModel(rs));
					}
					stmt.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
				return items;
	 }
	 
	 
	 /**
	  * Inserts a model without an ID, so SQLite assigns the rowid. Because MODELS lacks
	  * AUTOINCREMENT, the ID of a deleted highest row can be handed out again. Returns
	  * Integer.MIN_VALUE on failure, for example when the name is already taken and the UNIQUE
	  * constraint rejects it.
	  */
	 public int doModelInsert(ModelI m) {
			int id = Integer.MIN_VALUE;
			try {
				stmt = c.createStatement();
				String sql = 
						"INSERT INTO MODELS (Name, Direction,OutputAInverted, OutputBInverted,OutputZInverted,ZPulsePosition, ZPulseWidth, Oscilator,GainRange, GainSine, GainCosine, OffsetPSine,OffsetNSine, OffsetPCosine, OffsetNCosine, ControlType, ControlValue, OutputSR,OutputFormat, ShiftRegisterLength, IncrementalOutput, ABZPinOutput,IState, IFilter, IResolution, FState, FStop, FResolutionRangeStart,FResolutionRangeEnd,FHysteresis, OResolution, Output,Voltage, HTLDrMin, HTLDrMax, TTLLow) VALUES ('"
						+ escapeSql(m.getName()) +"',"
						+ booleanFormat(m.getDirection()) +","
						+ booleanFormat(m.getOutputAInverted()) +","
						+ booleanFormat(m.getOutputBInverted()) +","
						+ booleanFormat(m.getOutputZInverted()) +","
						+ m.getzPulsePosition()+ ","
						+ booleanFormat(m.getzPulseWidth()) +","
						+ m.getOscilator()+ ","
						+ m.getGainRange()+ ","
						+ m.getGainSine()+ ","
						+ m.getGainCosine()+ ","
						+ m.getOffsetPSine()+ ","
						+ m.getOffsetNSine()+ ","
						+ m.getOffsetPCosine()+ ","
						+ m.getOffsetNCosine()+ ","
						+ booleanFormat(m.getControlType()) +","
						+ m.getControlValue()+ ","
						+ booleanFormat(m.getOutputSR()) +","
						+ booleanFormat(m.getOutputFormat()) +","
						+ m.getShiftRegisterLength()+ ","
						+ m.getIncrementalOutput()+ ","
						+ booleanFormat(m.getABZPinOutput()) +","
						+ booleanFormat(m.getiState()) +","
						+ booleanFormat(m.getiFilter()) +","
						+ m.getiResolution()+ ","
						+ booleanFormat(m.getfState()) +","
						+ booleanFormat(m.getfStop()) +","
						+ m.getfResolutionRangeStart() +","
						+ m.getfResolutionRangeEnd()+ ","
						+ m.getfHysteresis()+ ","
						+ booleanFormat(m.getoResolution()) +","
						+ booleanFormat(m.getOutput()) +", "
						+ booleanFormat(m.getVoltage()) +","
						+ m.getHTLDrMin()+ ","
						+ m.getHTLDrMax()+ ","
						+ m.getTTLLow()+ ");";
						stmt.executeUpdate(sql);
						// The generated key must be read before stmt.close(), because closing the
						// statement closes the generated-keys result.
						id = stmt.getGeneratedKeys().getInt("last_insert_rowid()");
						stmt.close();
						c.commit();
						
			} catch (SQLException e) {
				e.printStackTrace();
				
			}
			
			return id;
		}
	    
	    /**
	     * Sets every column, including Name, on the row whose ID matches, so this path can rename
	     * a model. Returns the affected-row count, which is 0 on a miss or an error.
	     */
	    public int doModelUpdate(ModelI m) {
			int res = 0;
			try {
				stmt = c.createStatement();
				String sql = "UPDATE MODELS SET " +
						"Name ='"+escapeSql(m.getName())+"', "+
						"Direction = "+booleanFormat(m.getDirection())+", "+
						"OutputAInverted = "+booleanFormat(m.getOutputAInverted())+", "+
						"OutputBInverted = "+booleanFormat(m.getOutputBInverted())+", "+
						"OutputZInverted = "+booleanFormat(m.getOutputZInverted())+","+
						"ZPulsePosition = "+m.getzPulsePosition()+","+
						"ZPulseWidth = "+booleanFormat(m.getzPulseWidth())+","+
						"Oscilator = "+m.getOscilator()+","+
						"GainRange = "+m.getGainRange()+","+
						"GainSine = "+m.getGainSine()+","+
						"GainCosine = "+m.getGainCosine()+","+
						"OffsetPSine = "+m.getOffsetPSine()+","+
						"OffsetNSine = "+m.getOffsetNSine()+","+
						"OffsetPCosine = "+m.getOffsetPCosine()+","+
						"OffsetNCosine = "+m.getOffsetNCosine()+","+
						"ControlType = "+booleanFormat(m.getControlType())+","+
						"ControlValue = "+m.getControlValue()+","+
						"OutputSR = "+booleanFormat(m.getOutputSR())+","+
						"OutputFormat = "+booleanFormat(m.getOutputFormat())+","+
						"ShiftRegisterLength = "+m.getShiftRegisterLength()+","+
						"IncrementalOutput = "+m.getIncrementalOutput()+","+
						"ABZPinOutput = "+booleanFormat(m.getABZPinOutput())+", "+
						"IState = "+booleanFormat(m.getiState())+", "+
						"IFilter = "+booleanFormat(m.getiFilter())+", "+
						"IResolution = "+m.getiResolution()+", "+
						"FState = "+booleanFormat(m.getfState())+", "+
						"FStop = "+booleanFormat(m.getfStop())+", "+
						"FResolutionRangeStart= "+m.getfResolutionRangeStart()+", "+
						"FResolutionRangeEnd= "+m.getfResolutionRangeEnd()+", "+
						"FHysteresis = "+m.getfHysteresis()+", "+
						"OResolution = "+booleanFormat(m.getoResolution())+", "+
						"Output = "+booleanFormat(m.getOutput())+", "+
						"Voltage = "+booleanFormat(m.getVoltage())+", "+
						"HTLDrMin = "+m.getHTLDrMin()+", "+
						"HTLDrMax = "+m.getHTLDrMax()+", "+
						"TTLLow = "+m.getTTLLow()+" "+
						"WHERE (ID = "+m.getId()+");" ;
				// Logs the complete statement text, with all values, at info level.
				LOGGER.info(sql);
						res = stmt.executeUpdate(sql);
						stmt.close();
						c.commit();
			} catch (SQLException e) {
				e.printStackTrace();
				
			}
			
			return res;
	 }
	    
		/**
		 * Empties MODELS and returns true on success whatever the row count. On the next
		 * conectToDataBase, initDB finds the table empty and inserts the three seed rows again.
		 */
		public boolean deleteAllModels() {
			try {
				stmt = c.createStatement();
				String sql = "DELETE from MODELS;";
					stmt.executeUpdate(sql);
					stmt.close();
					c.commit();
					return true;
			} catch (SQLException e) {
				e.printStackTrace();
			}			
			return false;
		}

		/**
		 * res starts at -1 and stays there on an exception, so both an error and a missing ID
		 * return false.
		 */
		public boolean deleteModel(int id) {
			int res = -1;
			try {
				stmt = c.createStatement();
				String sql = "DELETE from MODELS where ID="+id+";";
					res = stmt.executeUpdate(sql);
					stmt.close();
					c.commit();
			} catch (SQLException e) {
				e.printStackTrace();
			}
			if(res>0){
				return true;
			}else{
				return false;
			}
					
		}
	    
	    /**
	     * ID is the primary key, so at most one row comes back. The inner rs.next() advances the
	     * cursor: with rows A, B, C it reads A, logs at B, then reads C, so the last
	     * odd-positioned row is returned.
	     */
	    public ModelI getModel(int ID) {
			ModelI model = null;
			try {
				// Models
				stmt = c.createStatement();
				ResultSet rs = stmt.executeQuery("SELECT * FROM MODELS " + "WHERE ID = "
						+ ID + ";");
				while (rs.next()) {
					model = getModel(rs); 
					if (rs.next()){
						 LOGGER.info("Error DB: two or more Models with same ID");
					}
				}
				rs.close();
				stmt.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
			return model;

	    }
	    
	    public ModelI getModelByName(String name) {
			ModelI model = null;
			try {
				// Models
				stmt = c.createStatement();
				// Name is UNIQUE, so at most one row matches. The cursor behaviour is the same as
				// in getModel(int).
				ResultSet rs = stmt.executeQuery("SELECT * FROM MODELS " + "WHERE Name = '"
						+ escapeSql(name) + "';");
				while (rs.next()) {
					model = getModel(rs); 
					if (rs.next()){
						 LOGGER.info("Error DB: two or more Models with same ID");
					}
				}
				rs.close();
				stmt.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
			return model;

	    }

	    /**
	     * Sorted by Name as text, so '10' comes before '2'. Returns an empty or partial list on
	     * error.
	     */
	    public List<ModelI> getModels() {
	    	ArrayList<ModelI> models = new ArrayList<ModelI>();
			try {
				stmt = c.createStatement();
				ResultSet rs = stmt.executeQuery("SELECT * FROM MODELS ORDER BY Name;");
				while (rs.next()) {
					models.add(getModel(rs));
				}
				rs.close();
				stmt.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
			return models;
	    }
	    
	    /**
	     * Returns models whose PPRID column equals the argument, sorted by name. An SQLException
	     * leaves the list empty.
	     */
	    public List<ModelI> getModelWithPPRID (int PPRID) {
	    	List<ModelI> models = new ArrayList<ModelI>();
			try {
				stmt = c.createStatement();
				ResultSet rs = stmt.executeQuery("SELECT * FROM MODELS " + 
						"WHERE PPRID = " + PPRID + " " +
						"ORDER BY Name;");
				while (rs.next()) {
					models.add(getModel(rs));
				}
				rs.close();
				stmt.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
			return models;
	    }
	    


	    /**
	     * Maps the row the cursor is on, so the caller must already have called next(). Any
	     * exception gives null, and the list-building callers add that null without checking.
	     */
	    public ModelI getModel(ResultSet rs) {
			try {
				ModelI model = new ModelI();
				
				fillModel(rs, model);
				model.setfResolutionRangeStart(rs.getDouble("FResolutionRangeStart"));
				model.setfResolutionRangeEnd(rs.getDouble("FResolutionRangeEnd"));

				return model;
			} catch (Exception ex) {
				ex.printStackTrace();
				return null;
			}
		}
	    
		/**
		 * Inserts a configuration, letting SQLite assign the rowid, and writes FResolution where
		 * the model insert writes the range pair. Returns Integer.MIN_VALUE on failure, which
		 * insertOrUpdateConfiguration passes back unchanged.
		 */
		public int doConfigurationInsert(Configuration m) {
			int id = Integer.MIN_VALUE;
			try {
				stmt = c.createStatement();
				String sql = "INSERT INTO CONFIGURATIONS (Name, Direction,OutputAInverted, OutputBInverted,OutputZInverted,ZPulsePosition, ZPulseWidth, Oscilator,GainRange, GainSine, GainCosine, OffsetPSine,OffsetNSine, OffsetPCosine, OffsetNCosine, ControlType, ControlValue, OutputSR,OutputFormat, ShiftRegisterLength, IncrementalOutput, ABZPinOutput,IState, IFilter, IResolution, FState, FStop, FResolution,FHysteresis, OResolution, Output,Voltage, HTLDrMin, HTLDrMax, TTLLow) VALUES ('"
						+ escapeSql(m.getName()) +"',"
						+ booleanFormat(m.getDirection()) +","
						+ booleanFormat(m.getOutputAInverted()) +","
						+ booleanFormat(m.getOutputBInverted()) +","
						+ booleanFormat(m.getOutputZInverted()) +","
						+ m.getzPulsePosition()+ ","
						+ booleanFormat(m.getzPulseWidth()) +","
						+ m.getOscilator()+ ","
						+ m.getGainRange()+ ","
						+ m.getGainSine()+ ","
						+ m.getGainCosine()+ ","
						+ m.getOffsetPSine()+ ","
						+ m.getOffsetNSine()+ ","
						+ m.getOffsetPCosine()+ ","
						+ m.getOffsetNCosine()+ ","
						+ booleanFormat(m.getControlType()) +","
						+ m.getControlValue()+ ","
						+ booleanFormat(m.getOutputSR()) +","
						+ booleanFormat(m.getOutputFormat()) +","
						+ m.getShiftRegisterLength()+ ","
						+ m.getIncrementalOutput()+ ","
						+ booleanFormat(m.getABZPinOutput()) +","
						+ booleanFormat(m.getiState()) +","
						+ booleanFormat(m.getiFilter()) +","
						+ m.getiResolution()+ ","
						+ booleanFormat(m.getfState()) +","
						+ booleanFormat(m.getfStop()) +","
						+ m.getfResolution()+ ","
						+ m.getfHysteresis()+ ","
						+ booleanFormat(m.getoResolution()) +","
						+ booleanFormat(m.getOutput()) +", "
						+ booleanFormat(m.getVoltage()) +","
						+ m.getHTLDrMin()+ ","
						+ m.getHTLDrMax()+ ","
						+ m.getTTLLow()+ ");";
						stmt.executeUpdate(sql);
						// Read before close for the same reason as in doModelInsert.
						id = stmt.getGeneratedKeys().getInt("last_insert_rowid()");
						stmt.close();
						c.commit();
			} catch (SQLException e) {
				e.printStackTrace();
				
			}
			
			return id;
		}

		

		
// ************************** Alarms **************************************

		public void deleteAlarms() {
			// Removes every alarm history entry. The definitions in ALARMS are left in place.
			try{
				stmt = c.createStatement();
				String sql = "DELETE from ALARMSHISTORY;";
				stmt.executeUpdate(sql);
				stmt.close();
				c.commit();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		
		/**
		 * Records one history entry with bound parameters, then stores the generated ID on the
		 * same Alarm object and returns it. On failure the alarm is returned without its ID being
		 * set.
		 */
		public Alarm insertAlarmHis(Alarm alarm) {
			int id = 0;
			try {
				String sql;
				sql = "INSERT INTO ALARMSHISTORY (DeviceID, Code, Date) VALUES (?, ?, ?);";
				PreparedStatement pstmt = c.prepareStatement(sql);
				pstmt.setObject(1, alarm.getIdDevice());
				pstmt.setObject(2, alarm.getCode());
				pstmt.setString(3, String.valueOf(alarm.getDate()));
				pstmt.executeUpdate();
				// The ALARMSHISTORY ID comes from AUTOINCREMENT, so it always exceeds every ID
				// used before, even after deleteAlarms.
				id = pstmt.getGeneratedKeys().getInt("last_insert_rowid()");
				alarm.setId(id);
				pstmt.close();
				c.commit();
			} catch (SQLException e) {
				e.printStackTrace();
				
			}
			return alarm;
		}
		
	    /**
	     * The argument is compared with ALARMSHISTORY.DeviceID, not with the history ID. The join
	     * supplies the definition fields. With the inner rs.next() skipping rows, entries r1, r2,
	     * r3 give back r3, and no ORDER BY fixes which entry that is. The history ID is not copied
	     * onto the result.
	     */
	    public Alarm getAlarm(int id) {
			Alarm alarm = null;
			try {
				// Alarm History
				stmt = c.createStatement();
				ResultSet rs = stmt.executeQuery("SELECT * FROM ALARMSHISTORY ah, ALARMS a "
						+ "WHERE ah.DeviceID = "+id+" AND ah.Code = a.Code"
						+ ";");
				while (rs.next()) {
					
					alarm = new Alarm();
					
					// Both joined tables have a Code column, but the join condition makes them
					// equal, so either one gives the same value.
					alarm.setCode(rs.getInt("Code"));
					alarm.setType(rs.getInt("Type"));
					alarm.setSource(rs.getString("Source"));
					alarm.setName(rs.getString("Name"));
					alarm.setDescription(rs.getString("Description"));
					alarm.setDate(rs.getString("Date"));
					
					if (rs.next()){
						 LOGGER.info("Error DB: two or more Alarms with same ID");
					}
				}
				rs.close();
				stmt.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
			return alarm;
	    }
		
	    /**
	     * Returns every history entry for the device, joined to its definition. An entry whose
	     * code has no ALARMS row is dropped by the join. There is no defined order, and an error
	     * returns what was read so far.
	     */
	    public List<Alarm> getAlarmsHistoryWhithDevice(long  idDevice){
			List<Alarm> list = new ArrayList<Alarm>();
			Alarm alarm = null;
			try {
				
				stmt = c.createStatement();
				String query = "SELECT a.Code, a.Type, a.Source, a.Name, a.Description, ah.Date FROM ALARMSHISTORY ah, ALARMS a "
						+ "WHERE ah.DeviceID = "+idDevice+" AND ah.Code = a.Code"
						+ ";";
				ResultSet rs = stmt.executeQuery(query);
				while (rs.next()) {
					alarm = new Alarm();
					alarm.setCode(rs.getInt("Code"));
					alarm.setType(rs.getInt("Type"));
					alarm.setSource(rs.getString("Source"));
					alarm.setName(rs.getString("Name"));
					alarm.setDescription(rs.getString("Description"));
					alarm.setDate(rs.getString("Date"));
					list.add(alarm);
				}
				rs.close();
				stmt.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
			return list;
		}
		
	    /**
	     * Builds a map from alarm code to definition, without dates. Code is UNIQUE, so no entry
	     * overwrites another. An error returns the map as filled up to that point.
	     */
	    public HashMap<Integer,Alarm> getAlarmsType(){
			HashMap<Integer,Alarm> map = new HashMap<Integer,Alarm>();
				ResultSet rs;
				try {
					stmt = c.createStatement();
					rs = stmt.executeQuery("SELECT * FROM Alarms;");
					while (rs.next()) {
						map.put(rs.getInt("Code"),
								new Alarm(rs.getInt("Code"), rs.getInt("Type"), 
								rs.getString("Source"), rs.getString("Name"),
								rs.getString("Description")));
					}
					rs.close();
					stmt.close();
					return map;
				} catch (SQLException e) {
					e.printStackTrace();
				}
				return map;
		}
		
		
// **************************	Functions ***************************
	    
		/**
		 * Copies the columns shared by models and configurations from the current row into the given model.
		 * @param rs
		 * @param model
		 * @throws SQLException
		 */
		public void fillModel(ResultSet rs, Model model) throws SQLException  {
				
			// Reads columns by name, so the same code serves both tables. The FResolution columns
			// are left to the callers because the two tables name them differently. An
			// SQLException propagates, and getModel(ResultSet) and getConfiguration(ResultSet)
			// turn it into null.
			model.setId(rs.getInt("ID"));
			model.setName(rs.getString("Name"));
			// Booleans are stored as 1 or 0, and getBoolean reads any non-zero value as true.
			model.setDirection(rs.getBoolean("Direction"));
			model.setOutputAInverted(rs.getBoolean("OutputAInverted"));
			model.setOutputBInverted(rs.getBoolean("OutputBInverted"));
			model.setOutputZInverted(rs.getBoolean("OutputZInverted"));
			model.setzPulsePosition(rs.getDouble("ZPulsePosition"));
			model.setzPulseWidth(rs.getBoolean("ZPulseWidth"));
			model.setOscilator(rs.getDouble("Oscilator"));
			model.setGainRange(rs.getDouble("GainRange"));
			model.setGainSine(rs.getDouble("GainSine"));
			model.setGainCosine(rs.getDouble("GainCosine"));
			model.setOffsetPSine(rs.getDouble("OffsetPSine"));
			model.setOffsetNSine(rs.getDouble("OffsetNSine"));
			model.setOffsetPCosine(rs.getDouble("OffsetPCosine"));
			model.setOffsetNCosine(rs.getDouble("OffsetNCosine"));
			model.setControlType(rs.getBoolean("ControlType"));
			model.setControlValue(rs.getDouble("ControlValue"));
			model.setOutputSR(rs.getBoolean("OutputSR"));
			model.setOutputFormat(rs.getBoolean("OutputFormat"));
			model.setShiftRegisterLength(rs.getDouble("ShiftRegisterLength"));
			model.setIncrementalOutput(rs.getDouble("IncrementalOutput"));
			model.setABZPinOutput(rs.getBoolean("ABZPinOutput"));
			model.setiState(rs.getBoolean("IState"));
			model.setiFilter(rs.getBoolean("IFilter"));
			model.setiResolution(rs.getDouble("IResolution"));
			model.setfState(rs.getBoolean("FState"));
			model.setfStop(rs.getBoolean("FStop"));
			model.setfHysteresis(rs.getDouble("FHysteresis"));
			model.setoResolution(rs.getBoolean("OResolution"));
			model.setOutput(rs.getBoolean("Output"));
			model.setVoltage(rs.getBoolean("Voltage"));
			model.setHTLDrMin(rs.getDouble("HTLDrMin"));
			model.setHTLDrMax(rs.getDouble("HTLDrMax"));
			model.setTTLLow(rs.getDouble("TTLLow"));

		}

		/**
		 * Builds a configuration from the current row, or returns null on error.
		 * @param rs
		 * @return
		 */
		public Configuration getConfiguration(ResultSet rs) {
			try {
				Configuration config = new Configuration();
				fillModel(rs, config);
				// CONFIGURATIONS has no range columns, so only the single FResolution value is
				// added on top of the shared fields.
				config.setfResolution(rs.getDouble("FResolution"));
				
				return config;
			} catch (Exception ex) {
				ex.printStackTrace();
				return null;
			}
		}
		
		private String booleanFormat(boolean value){
			// Gives the numeric literal embedded in the UPDATE and INSERT text, matching the 1/0
			// form used by the seed rows.
			if(value)return "1";
			else return "0";
		}

		// Doubles single quotes so the value can be embedded in an SQL string literal
		private String escapeSql(String value){
			// A null result concatenated into SQL becomes the text null, so a null name is queried
			// as the string 'null'. Otherwise it's becomes it''s, so the quote stays inside the
			// string literal.
			if(value == null)return null;
			return value.replace("'", "''");
		}
}
