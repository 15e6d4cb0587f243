/*
 * Exercises ProtocolManager against a live device on a serial port by reading its configuration,
 * randomizing it, writing it back and checking that a second read returns what was written.
 * beforeClass wires one ProtocolManager to a serial manager that forwards every received chunk to
 * processData, and to TestPMAdapter, whose public config field is the one Configuration that all
 * tests read, edit and compare. These objects are static and shared by every test, so device and
 * model state carry over from one test to the next. Each helper sends a request and then sleeps a
 * fixed 50 ms, which is the only wait for the device's reply. copyConfig takes the expected value
 * and compareConfigs checks it against pma.config.
 */
package org.calmenex.hohner.test;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.Random;

import junit.framework.AssertionFailedError;

import org.calmenex.hohner.model.Alarm;
import org.calmenex.hohner.model.Configuration;
import org.calmenex.hohner.model.Device;
import org.calmenex.hohner.model.ModelI;
import org.calmenex.hohner.model.RealTimeValues;
import org.calmenex.hohner.protocol.AlarmsControllerI;
import org.calmenex.hohner.protocol.AlarmsHistoryControllerI;
import org.calmenex.hohner.protocol.ProtocolManager;
import org.calmenex.hohner.protocol.ProtocolManagerAdapter;
import org.calmenex.hohner.protocol.SerialPortManagerI;
import org.junit.BeforeClass;
import org.junit.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProtocolManagerTest {

	Logger logger = LoggerFactory.getLogger(ProtocolManagerTest.class);

	static SerialPortManagerI spm;
	static ProtocolManager pm;
	static TestPMAdapter pma;
	/**
	 * Expected configuration, set by copyConfig and read by compareConfigs; each test fills it
	 * before comparing.
	 */
	Configuration oldConfig;

	/**
	 * Unseeded, so every run draws different values; a failing case can be replayed from the JSON
	 * that compareConfigs logs, as the testOffending tests do.
	 */
	Random r = new Random();

	Gson gson = new GsonBuilder().create();

	/**
	 * Passes each received byte chunk straight to the inherited protocolManager, so replies from
	 * the port are decoded by pm with no buffering here.
	 */
	private static class CustomSerialPortManager extends SerialPortManagerI {
		@Override
		public void doProcessData(byte[] runData) {
			protocolManager.processData(runData);
		}
	}

	@BeforeClass
	public static void beforeClass() throws InterruptedException {
		// Prints the default JSON form of each model type, the same field/value/valid shape as the
		// strings the testOffending tests deserialize.
		System.out.println(new GsonBuilder().create().toJson(new ModelI()));
		System.out.println(new GsonBuilder().create()
				.toJson(new Configuration()));
		System.out.println(new GsonBuilder().create().toJson(
				new Device(0L, null)));
		System.out.println(new GsonBuilder().create().toJson(
				new RealTimeValues()));
		spm = new CustomSerialPortManager();
		pma = new TestPMAdapter();
		// Device and Configuration are given to the adapter before pm is built, so the adapter's
		// getters never return null once pm exists.
		pma.device = new Device(1L, null);
		pma.config = new Configuration();
		// Alarm callbacks are ignored; only configuration traffic is checked.
		AlarmsControllerI aci = new AlarmsControllerI() {
			@Override
			public void setAlarms(int mc, int errs, int errp, int tOv,
					int hum, int ercom, int lttl, int lhtl) {
				// nothing
			}
		};
		AlarmsHistoryControllerI ahc = new AlarmsHistoryControllerI() {

			@Override
			public void processAlarms(double serialNumber,
					boolean continuous, byte hiserr, byte cerrs, byte cerrp,
					byte ctOv, byte chum, byte cercom) {
				// nothing
			}

			@Override
			public void fillTableFromDB(Long serialNumber) {
				// nothing
			}

			@Override
			public void close() {

			}

			@Override
			public void addAlarm(Alarm alarm) {

			}
		};
		// The serial manager, the adapter and both alarm sinks all exist at this point; the port
		// is named only afterwards.
		pm = new ProtocolManager(spm, pma, aci, ahc);
		// Every test needs the device attached to COM8.
		spm.setPort("COM8");

		// Activate first, then read the device id, each step followed by a 50 ms pause for the
		// reply.
		pm.setActivate();
		Thread.sleep(50);
		pm.readIdDevice();
		Thread.sleep(50);
	}

	/**
	 * Keeps the Configuration and Device in public fields so tests can read them or replace config
	 * outright, and turns every view callback into a no-op.
	 */
	private static class TestPMAdapter extends ProtocolManagerAdapter {

		public Configuration config;
		public Device device;

		@Override
		public Configuration getConfiguration() {
			return config;
		}

		@Override
		public Device getDevice() {
			return device;
		}

		@Override
		public void showInfo(boolean type, byte typeProtocol, byte typeError) {
			// nothing
		}

		@Override
		public void realTimeStatusChanged() {
			// nothing
		}

		@Override
		public void refreshRealTimeView() {
			// nothing
		}

		@Override
		public void setParamsDevice() {
			// nothing
		}

		@Override
		public void refreshConfigView() {
			// nothing
		}

		/**
		 * Returns null for any id, so pm has no stored configurations to load.
		 */
		@Override
		public Configuration getConfigurationFromDataBase(int configId) {
			return null;
		}

		/**
		 * Runs the task at once on the calling thread instead of deferring it, so work posted
		 * while a reply is handled completes inside that handling.
		 */
		@Override
		public void runLater(Runnable runable) {
			runable.run();
		}

		@Override
		public void showCommunicationErrorAlert() {
			// nothing
		}

	}

	/**
	 * Sends the readParamsICLNB request, waits 50 ms, then logs pma.config, the object the reply
	 * is expected to have filled.
	 */
	private void readRAM() throws InterruptedException {
		logger.error("readRAM");
		pm.readParamsICLNB();
		Thread.sleep(50);
		logger.error(pma.config.toString());
	}

	/**
	 * Sends the ICLNB parameters and then the PIC parameters from pma.config, in that order, and
	 * ends with a read request; callers still call readRAM before they compare.
	 */
	private void writeRAM() throws InterruptedException {
		logger.error("writeRAM");
		logger.error(pma.config.toString());
		pm.processProtocolWriteICLNB();
		pm.setParamsPIC(true);
		Thread.sleep(50);
		pm.readParamsICLNB();
	}

	/**
	 * EEPROM counterpart of readRAM, using readEEPROMFreezedParams instead.
	 */
	private void readEEPROM() throws InterruptedException {
		logger.error("readEEPROM");
		pm.readEEPROMFreezedParams();
		Thread.sleep(50);
		logger.error(pma.config.toString());
	}

	/**
	 * Same two writes as writeRAM, then setFreezeParams instead of a read request, with a 50 ms
	 * pause after each of the last two steps.
	 */
	private void writeEEPROM() throws InterruptedException {
		logger.error("writeEEPROM");
		logger.error(pma.config.toString());
		pm.processProtocolWriteICLNB();
		pm.setParamsPIC(true);
		Thread.sleep(50);
		pm.setFreezeParams();
		Thread.sleep(50);
	}

	/**
	 * Takes the expected value as a separate Configuration object built from pma.config, apart
	 * from the object that later reads and edits act on.
	 */
	private void copyConfig() {
		oldConfig = new Configuration(pma.config);
	}

	/**
	 * Works on fresh copies, so the lite overrides never touch oldConfig or pma.config. With lite
	 * true, ABZPinOutput, output, iState and fStop are copied from the actual value into the
	 * expected copy, so those four fields can never cause a mismatch.
	 */
	private void compareConfigs(boolean lite) {
		Configuration oldConfigCopy = new Configuration(oldConfig);
		Configuration newConfigCopy = new Configuration(pma.config);
		// No asumas ninguna consistencia
		if (lite) {
			oldConfigCopy.setABZPinOutput(newConfigCopy.getABZPinOutput());
			oldConfigCopy.setOutput(newConfigCopy.getOutput());
			oldConfigCopy.setiState(newConfigCopy.getiState());
			oldConfigCopy.setfStop(newConfigCopy.getfStop());
		}
		// On a mismatch both sides are logged as JSON with the quotes escaped and the whole text
		// wrapped in quotes, which gives Java string literals that can be pasted into a
		// testOffending test.
		if (!(oldConfigCopy.equals(newConfigCopy))) {
			logger.error("Expected:");
			logger.error("\"" + gson.toJson(oldConfigCopy).replace("\"", "\\\"")
					+ "\"");
			logger.error("-----------------------------");
			logger.error("Got:");
			logger.error("\"" + gson.toJson(newConfigCopy).replace("\"", "\\\"")
					+ "\"");
			throw new AssertionFailedError("");
		}
	}

	private void compareConfigs() {
		compareConfigs(false);
	}

	/**
	 * Draws from 0 to max*4-1 and divides by 4, so the result lies in 0..max-1; for max 262144 the
	 * largest draw is 1048575, which gives 262143. max*4 must stay positive or nextInt throws.
	 */
	private int generateFResolution(int max) {
		return (r.nextInt(max * 4) / 4);
	}

	/**
	 * fHysteresis is always 0..249. The fResolution bound follows iResolution: 0 gives 262144, 1
	 * gives 131072, 2 gives 65536, and any other value falls back to 262144.
	 */
	private void handleResolutionRelatedParams(Configuration config) {
		int resipo = (int) config.getiResolution();

		if (resipo == 0) {
			config.setfHysteresis(r.nextInt(250));
			config.setfResolution(this.generateFResolution(1024 * 256));
		} else if (resipo == 1) {
			config.setfHysteresis(r.nextInt(250));
			config.setfResolution(this.generateFResolution(512 * 256));
		} else if (resipo == 2) {
			config.setfHysteresis(r.nextInt(250));
			config.setfResolution(this.generateFResolution(256 * 256));
		} else {
			config.setfHysteresis(r.nextInt(250));
			config.setfResolution(this.generateFResolution(1024 * 256));
		}
	}

	/**
	 * Randomizes every field of the shared pma.config in place. Integer fields stay below their
	 * nextInt bound, such as 0..63 for the gains and 0..127 for the offsets, and doubles fall in
	 * [0, 1).
	 */
	private void fuzzy() {
		Configuration config = pma.config;
		config.setABZPinOutput(r.nextBoolean());
		config.setControlType(r.nextBoolean());
		config.setControlValue(r.nextInt(64));
		config.setDirection(r.nextBoolean());
		config.setfState(r.nextBoolean());
		config.setfStop(r.nextBoolean());
		config.setGainCosine(r.nextInt(64));
		config.setGainRange(r.nextInt(4));
		config.setGainSine(r.nextInt(64));
		config.setHTLDrMax(r.nextDouble());
		config.setHTLDrMin(r.nextDouble());
		config.setiFilter(r.nextBoolean());
		config.setIncrementalOutput(r.nextInt(8));
		config.setiState(r.nextBoolean());
		config.setiResolution(r.nextInt(4));
		config.setOffsetNCosine(r.nextInt(128));
		config.setOffsetNSine(r.nextInt(128));
		config.setOffsetPCosine(r.nextInt(128));
		config.setOffsetPSine(r.nextInt(128));
		config.setoResolution(r.nextBoolean());
		config.setOscilator(r.nextInt(8));
		config.setOutput(r.nextBoolean());
		config.setOutputAInverted(r.nextBoolean());
		config.setOutputBInverted(r.nextBoolean());
		config.setOutputFormat(r.nextBoolean());
		config.setOutputSR(r.nextBoolean());
		config.setOutputZInverted(r.nextBoolean());
		config.setShiftRegisterLength(r.nextInt(8));
		config.setTTLLow(r.nextDouble());
		config.setVoltage(r.nextBoolean());
		config.setzPulsePosition(r.nextDouble());
		config.setzPulseWidth(r.nextBoolean());
		// depends on iResolution
		this.handleResolutionRelatedParams(config);
	}

	/**
	 * Reads once and compares the snapshot with the object it was taken from, so it checks only
	 * that copying and equals agree.
	 */
	@Test
	public void test1() throws InterruptedException {
		logger.error("Test1");
		readRAM();
		copyConfig();
		compareConfigs();
	}

	/**
	 * Randomize, snapshot, write, read back, then compare in lite mode so that ABZPinOutput,
	 * output, iState and fStop are left out.
	 */
	@Test
	public void writeRAMFuzzy() throws InterruptedException {
		logger.error("writeRAMFuzzy");
		readRAM();
		fuzzy();
		copyConfig();
		writeRAM();
		readRAM();
		compareConfigs(true);
	}

	@Test
	public void writeEEPROMFuzzy() throws InterruptedException {
		logger.error("writeEEPROMFuzzy");
		readEEPROM();
		fuzzy();
		copyConfig();
		writeEEPROM();
		readEEPROM();
		compareConfigs(true);
	}

	/**
	 * Repeats the RAM round trip ten times with a one-second pause between runs; each run starts
	 * from whatever the previous one left on the device.
	 */
	@Test
	public void writeRAMFuzzy10() throws InterruptedException {
		logger.error("writeEEPROMFuzzy10");
		for (int i = 0; i < 10; i++) {
			logger.error("/*********************************************/");
			logger.error(String.format(
					"/********************ITERATION %d*********************/", i));
			logger.error("/*********************************************/");
			writeRAMFuzzy();
			Thread.sleep(1000);
		}
	}

	/**
	 * Same as the loop above, using the EEPROM round trip.
	 */
	@Test
	public void writeEEPROMFuzzy10() throws InterruptedException {
		logger.error("writeEEPROMFuzzy10");
		for (int i = 0; i < 10; i++) {
			logger.error("/*********************************************/");
			logger.error(String.format(
					"/********************ITERATION %d*********************/", i));
			logger.error("/*********************************************/");
			writeEEPROMFuzzy();
			Thread.sleep(1000);
		}
	}

	/**
	 * First writes a random configuration so the device holds something other than the case under
	 * test, then swaps in the deserialized configuration, writes it, and expects a strict match
	 * after reading back.
	 */
	private void testOffendingEEProm(String offending)
			throws InterruptedException {
		// Leer y escribir la eeprom con algo valido
		readEEPROM();
		fuzzy();
		writeEEPROM();
		// Escribir la offending
		pma.config = gson.fromJson(offending, Configuration.class);
		copyConfig();
		writeEEPROM();
		// Leer
		readEEPROM();
		compareConfigs();
	}

	/**
	 * RAM counterpart of testOffendingEEProm, built on readRAM and writeRAM.
	 */
	private void testOffendingRAM(String offending)
			throws InterruptedException {
		// Leer y escribir la RAM con algo valido
		readRAM();
		fuzzy();
		writeRAM();
		// Escribir la offending
		pma.config = gson.fromJson(offending, Configuration.class);
		copyConfig();
		writeRAM();
		// Leer
		readRAM();
		compareConfigs();
	}

	/**
	 * Replays a logged configuration through the RAM path with strict comparison.
	 */
	@Test
	public void testOffending1() throws InterruptedException {
		String offending = "{\"fResolution\":{\"name\":\"\",\"value\":33013.0,\"valid\":true},\"logger\":{\"name\":\"org.bdigital.hohner.model.Model\"},\"id\":0,\"name\":{\"name\":\"\",\"value\":\"Unknown\",\"valid\":true},\"direction\":{\"name\":\"\",\"value\":true,\"valid\":false},\"outputAInverted\":{\"name\":\"\",\"value\":true,\"valid\":false},\"outputBInverted\":{\"name\":\"\",\"value\":true,\"valid\":false},\"outputZInverted\":{\"name\":\"\",\"value\":true,\"valid\":false},\"zPulsePosition\":{\"name\":\"\",\"value\":0.708365387793925,\"valid\":false},\"zPulseWidth\":{\"name\":\"\",\"value\":true,\"valid\":false},\"gainRange\":{\"name\":\"\",\"value\":0.0,\"valid\":true},\"gainSine\":{\"name\":\"\",\"value\":5.0,\"valid\":false},\"gainCosine\":{\"name\":\"\",\"value\":8.0,\"valid\":false},\"offsetPSine\":{\"name\":\"\",\"value\":80.0,\"valid\":false},\"offsetNSine\":{\"name\":\"\",\"value\":119.0,\"valid\":false},\"offsetPCosine\":{\"name\":\"\",\"value\":111.0,\"valid\":false},\"offsetNCosine\":{\"name\":\"\",\"value\":59.0,\"valid\":false},\"controlType\":{\"name\":\"\",\"value\":false,\"valid\":true},\"controlValue\":{\"name\":\"\",\"value\":0.0,\"valid\":true},\"oscilator\":{\"name\":\"\",\"value\":1.0,\"valid\":false},\"outputSR\":{\"name\":\"\",\"value\":false,\"valid\":true},\"outputFormat\":{\"name\":\"\",\"value\":true,\"valid\":false},\"shiftRegisterLength\":{\"name\":\"\",\"value\":0.0,\"valid\":true},\"incrementalOutput\":{\"name\":\"\",\"value\":5.0,\"valid\":false},\"ABZPinOutput\":{\"name\":\"\",\"value\":false,\"valid\":true},\"iState\":{\"name\":\"\",\"value\":false,\"valid\":true},\"iFilter\":{\"name\":\"\",\"value\":false,\"valid\":true},\"iResolution\":{\"name\":\"\",\"value\":2.0,\"valid\":true},\"fState\":{\"name\":\"\",\"value\":false,\"valid\":true},\"fStop\":{\"name\":\"\",\"value\":false,\"valid\":true},\"fHysteresis\":{\"name\":\"\",\"value\":114.0,\"valid\":true},\"oResolution\":{\"name\":\"\",\"value\":true,\"valid\":true},\"output\":{\"name\":\"\",\"value\":true,\"valid\":true},\"voltage\":{\"name\":\"\",\"value\":false,\"valid\":true},\"HTLDrMin\":{\"name\":\"\",\"value\":0.7613372425651783,\"valid\":false},\"HTLDrMax\":{\"name\":\"\",\"value\":0.4779698483218968,\"valid\":false},\"TTLLow\":{\"name\":\"\",\"value\":0.7058723628922845,\"valid\":false}}";
		testOffendingRAM(offending);
	}

	@Test
	public void testOffending2() throws InterruptedException {
		String offending = "{\"fResolution\":{\"name\":\"\",\"value\":28512.0,\"valid\":true},\"id\":0,\"name\":{\"name\":\"\",\"value\":\"Unknown\",\"valid\":true},\"direction\":{\"name\":\"\",\"value\":true,\"valid\":false},\"outputAInverted\":{\"name\":\"\",\"value\":false,\"valid\":true},\"outputBInverted\":{\"name\":\"\",\"value\":false,\"valid\":true},\"outputZInverted\":{\"name\":\"\",\"value\":true,\"valid\":false},\"zPulsePosition\":{\"name\":\"\",\"value\":0.24355926832682595,\"valid\":false},\"zPulseWidth\":{\"name\":\"\",\"value\":false,\"valid\":true},\"gainRange\":{\"name\":\"\",\"value\":3.0,\"valid\":false},\"gainSine\":{\"name\":\"\",\"value\":29.0,\"valid\":false},\"gainCosine\":{\"name\":\"\",\"value\":59.0,\"valid\":false},\"offsetPSine\":{\"name\":\"\",\"value\":99.0,\"valid\":false},\"offsetNSine\":{\"name\":\"\",\"value\":87.0,\"valid\":false},\"offsetPCosine\":{\"name\":\"\",\"value\":103.0,\"valid\":false},\"offsetNCosine\":{\"name\":\"\",\"value\":34.0,\"valid\":false},\"controlType\":{\"name\":\"\",\"value\":false,\"valid\":true},\"controlValue\":{\"name\":\"\",\"value\":49.0,\"valid\":false},\"oscilator\":{\"name\":\"\",\"value\":5.0,\"valid\":false},\"outputSR\":{\"name\":\"\",\"value\":false,\"valid\":true},\"outputFormat\":{\"name\":\"\",\"value\":true,\"valid\":false},\"shiftRegisterLength\":{\"name\":\"\",\"value\":7.0,\"valid\":false},\"incrementalOutput\":{\"name\":\"\",\"value\":0.0,\"valid\":true},\"ABZPinOutput\":{\"name\":\"\",\"value\":false,\"valid\":true},\"iState\":{\"name\":\"\",\"value\":false,\"valid\":true},\"iFilter\":{\"name\":\"\",\"value\":false,\"valid\":true},\"iResolution\":{\"name\":\"\",\"value\":2.0,\"valid\":true},\"fState\":{\"name\":\"\",\"value\":true,\"valid\":true},\"fStop\":{\"name\":\"\",\"value\":true,\"valid\":true},\"fHysteresis\":{\"name\":\"\",\"value\":55.0,\"valid\":true},\"oResolution\":{\"name\":\"\",\"value\":false,\"valid\":true},\"output\":{\"name\":\"\",\"value\":true,\"valid\":true},\"voltage\":{\"name\":\"\",\"value\":true,\"valid\":false},\"HTLDrMin\":{\"name\":\"\",\"value\":0.7590656060554953,\"valid\":false},\"HTLDrMax\":{\"name\":\"\",\"value\":0.6477039759727298,\"valid\":false},\"TTLLow\":{\"name\":\"\",\"value\":0.8385354690240292,\"valid\":false}}";
		testOffendingRAM(offending);
	}

	/**
	 * After a write with fStop false and ABZPinOutput true, output false and iState true are set
	 * only locally before the snapshot, so the test passes only if the device reports those values
	 * when read back.
	 */
	@Test
	public void programmingSequence1Test() throws InterruptedException {
		readRAM();
		fuzzy();
		writeRAM();
		readRAM();
		pma.config.setfStop(false);
		pma.config.setABZPinOutput(true);
		writeRAM();
		pma.config.setOutput(false);
		pma.config.setiState(true);
		copyConfig();
		readRAM();
		compareConfigs();
	}

	/**
	 * Like programmingSequence1Test, but it writes ABZPinOutput false and still expects
	 * ABZPinOutput true, output false and iState true when read back.
	 */
	@Test
	public void programmingSequence2Test() throws InterruptedException {
		readRAM();
		fuzzy();
		writeRAM();
		readRAM();
		pma.config.setfStop(false);
		pma.config.setABZPinOutput(false);
		writeRAM();
		pma.config.setOutput(false);
		pma.config.setiState(true);
		pma.config.setABZPinOutput(true);
		copyConfig();
		readRAM();
		compareConfigs();
	}

	/**
	 * Writes with fStop true and expects iState true and ABZPinOutput true when read back.
	 */
	@Test
	public void programmingSequence3Test() throws InterruptedException {
		readRAM();
		fuzzy();
		writeRAM();
		readRAM();
		pma.config.setfStop(true);
		writeRAM();
		pma.config.setiState(true);
		pma.config.setABZPinOutput(true);
		copyConfig();
		readRAM();
		compareConfigs();
	}

	/**
	 * Writes with iState true, then draws new values only for fResolution and fHysteresis and
	 * checks a second write of them strictly.
	 */
	@Test
	public void specialProtocol1() throws InterruptedException {
		readRAM();
		fuzzy();
		pma.config.setiState(true);
		writeRAM();
		readRAM();
		handleResolutionRelatedParams(pma.config);
		copyConfig();
		writeRAM();
		readRAM();
		compareConfigs();
	}

	/**
	 * iState is false in the first write and true in the second, with fresh resolution values.
	 */
	@Test
	public void specialProtocol2() throws InterruptedException {
		readRAM();
		fuzzy();
		pma.config.setiState(false);
		writeRAM();
		readRAM();
		pma.config.setiState(true);
		handleResolutionRelatedParams(pma.config);
		copyConfig();
		writeRAM();
		readRAM();
		compareConfigs();
	}

	/**
	 * iState is true in the first write and false in the second, with fresh resolution values.
	 */
	@Test
	public void specialProtocol3() throws InterruptedException {
		readRAM();
		fuzzy();
		pma.config.setiState(true);
		writeRAM();
		readRAM();
		pma.config.setiState(false);
		handleResolutionRelatedParams(pma.config);
		copyConfig();
		writeRAM();
		readRAM();
		compareConfigs();
	}

	/**
	 * Flips direction between two writes with fStop false both times; the next two tests use fStop
	 * true then false, and false then true.
	 */
	@Test
	public void specialProtocol4() throws InterruptedException {
		readRAM();
		fuzzy();
		pma.config.setfStop(false);
		writeRAM();
		readRAM();
		pma.config.setDirection(!pma.config.getDirection());
		pma.config.setfStop(false);
		copyConfig();
		writeRAM();
		readRAM();
		compareConfigs();
	}

	@Test
	public void specialProtocol5() throws InterruptedException {
		readRAM();
		fuzzy();
		pma.config.setfStop(true);
		writeRAM();
		readRAM();
		pma.config.setDirection(!pma.config.getDirection());
		pma.config.setfStop(false);
		copyConfig();
		writeRAM();
		readRAM();
		compareConfigs();
	}

	@Test
	public void specialProtocol6() throws InterruptedException {
		readRAM();
		fuzzy();
		pma.config.setfStop(false);
		writeRAM();
		readRAM();
		pma.config.setDirection(!pma.config.getDirection());
		pma.config.setfStop(true);
		copyConfig();
		writeRAM();
		readRAM();
		compareConfigs();
	}

}
