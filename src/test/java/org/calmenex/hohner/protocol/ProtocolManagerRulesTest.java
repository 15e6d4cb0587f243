package org.calmenex.hohner.protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.calmenex.hohner.model.Alarm;
import org.calmenex.hohner.model.Configuration;
import org.calmenex.hohner.model.Device;
import org.calmenex.hohner.view.SerialPortManager;
import org.junit.Before;
import org.junit.Test;

/**
 * How ProtocolManager.processData cuts the device's byte stream into frames and applies them, how
 * real-time frames become direction, pulses and turns, and how a write is split into frames.
 */
public class ProtocolManagerRulesTest {

	private final List<String> seen = new ArrayList<>();
	/** Frames written to the port; the one at failingWrite fails. */
	private final List<byte[]> sent = new ArrayList<>();
	private int failingWrite = -1;
	/** While not null, the tasks given to runLater wait here, as they wait for the FX thread. */
	private List<Runnable> later;
	private ProtocolManager protocolManager;
	private ProtocolManagerAdapter adapter;

	@Before
	public void setUp() {
		adapter = new ProtocolManagerAdapter() {
			private Configuration configuration = new Configuration();
			private Device device = new Device();
			public void runLater(Runnable runnable) { if (later != null) later.add(runnable); else runnable.run(); }
			public Configuration getConfiguration() { return configuration; }
			public Device getDevice() { return device; }
			public void showInfo(boolean ack, byte command, byte error) { seen.add((ack ? "ACK " : "NAK ") + command + " " + error); }
			public void realTimeStatusChanged() { }
			public void refreshRealTimeView() { seen.add("realtime"); }
			public void setParamsDevice() { }
			public void refreshConfigView() { seen.add("config"); }
			public Configuration getConfigurationFromDataBase(int id) {
				if (id != 7)
					return null;
				Configuration saved = new Configuration();
				saved.setId(7);
				saved.setName("saved 7");
				return saved;
			}
			public void showCommunicationErrorAlert() { }
		};
		protocolManager = new ProtocolManager(new SerialPortManager() {
					@Override
					public synchronized int writeData(byte[] data) {
						sent.add(data);
						return sent.size() - 1 == failingWrite ? -2 : 0;
					}
				}, adapter,
				(a0, a1, a2, a3, a4, a5, a6, a7) -> { },
				new AlarmsHistoryControllerI() {
					public void processAlarms(double id, boolean continuous, byte s0, byte s1, byte s2, byte s3, byte s4, byte s5) { }
					public void fillTableFromDB(Long id) { }
					public void addAlarm(Alarm alarm) { }
					public void close() { }
				});
	}

	private static byte[] bytes(int... values) {
		byte[] data = new byte[values.length];
		for (int i = 0; i < values.length; i++)
			data[i] = (byte) values[i];
		return data;
	}

	@Test
	public void framesAreCutFromTheStream() {
		// a frame split over two reads
		byte[] ram = bytes(0x41, 0x20, 0x20, 0x40, 0x40, 0x40, 0x40, 0x30, 0x09, 0x78, 0, 0, 0x04, 0, 0, 0x40, 0x7f, 0x1f, 0x50);
		protocolManager.processData(java.util.Arrays.copyOfRange(ram, 0, 7));
		assertEquals(0, seen.size());
		protocolManager.processData(java.util.Arrays.copyOfRange(ram, 7, 19));
		assertTrue(seen.contains("config"));
		assertEquals(1024 * 4, adapter.getConfiguration().getfResolution(), 0);

		// two frames in one read, then one more: each is handled once
		seen.clear();
		protocolManager.processData(bytes(0x43, 0x02, 0x00, 0x43, 0x02, 0x00));
		protocolManager.processData(bytes(0x43, 0x02, 0x00));
		assertEquals(3, seen.size());

		// an unknown byte after a complete frame is skipped, and parsing goes on
		seen.clear();
		protocolManager.processData(bytes(0x43, 0x02, 0x00, 0x7e, 0x43, 0x02, 0x00));
		assertEquals(2, seen.size());
	}

	@Test
	public void aByteAloneWaitsAndALaterTaskDecodesItsOwnFrame() {
		// an ACK and a status frame, each cut after its first byte
		protocolManager.processData(bytes(0x21));
		protocolManager.processData(bytes(0x06));
		protocolManager.processData(bytes(0x43));
		protocolManager.processData(bytes(0x02, 0x00));
		assertEquals(List.of("ACK 33 0", "realtime"), seen);

		// the PIC reply's task runs after the status frame behind it has been parsed
		adapter.getConfiguration().setVoltage(true);
		later = new ArrayList<>();
		protocolManager.processData(bytes(0x42, 0x80, 10, 30, 5, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0x43, 0x02, 0x00));
		later.forEach(Runnable::run);
		assertFalse(adapter.getConfiguration().getVoltage());
		assertEquals(30, adapter.getConfiguration().getHTLDrMax(), 0);
	}

	@Test
	public void theFrozenReplyTakesTheSavedConfigurationTheDeviceHolds() {
		adapter.getConfiguration().setId(Integer.MIN_VALUE);
		protocolManager.processData(bytes(0x49, 0x20, 0x20, 0x40, 0x40, 0x40, 0x40, 0x30, 0x09, 0x78, 0, 0, 0x04, 0, 0, 0x40, 0x7f, 0x1f, 0x50,
				0, 10, 30, 5, 7, 0, 0, 0));
		assertEquals(7, adapter.getConfiguration().getId());
		assertEquals("saved 7", adapter.getConfiguration().getName());
	}

	@Test
	public void writeSequencesChangeDirectionUnderFStopAndReportAFailedWrite() throws Exception {
		// the device holds f-stop on and CW; CCW with f-stop off is written
		protocolManager.processData(bytes(0x41, 0x20, 0x20, 0x40, 0x40, 0x40, 0x40, 0x30, 0x09, 0x78, 0, 0, 0x04, 0, 0, 0x40, 0x7f, 0x1f, 0x70));
		sent.clear();
		adapter.getConfiguration().setDirection(false);
		adapter.getConfiguration().setfStop(false);
		assertTrue(protocolManager.processProtocolWriteICLNB());
		// direction is B8 bit 5, f-stop is B18 bit 5
		assertEquals(2, sent.size());
		assertEquals(0x20, sent.get(0)[8] & 0x20);
		assertEquals(0x20, sent.get(0)[18] & 0x20);
		assertEquals(0, sent.get(1)[18] & 0x20);

		// i-resolution and direction both change, and the first frame is not written
		protocolManager.processData(bytes(0x41, 0x20, 0x20, 0x40, 0x40, 0x40, 0x40, 0x30, 0x09, 0x78, 0, 0, 0x04, 0, 0, 0x40, 0x7f, 0x1f, 0x50));
		sent.clear();
		failingWrite = 0;
		adapter.getConfiguration().setiResolution(1);
		adapter.getConfiguration().setDirection(false);
		assertFalse(protocolManager.processProtocolWriteICLNB());
	}

	@Test
	public void ackAndNakReachTheView() {
		protocolManager.processData(bytes(0x21, 0x06));
		protocolManager.processData(bytes(0x21, 0x15, 0x02));
		assertEquals(List.of("ACK 33 0", "NAK 33 2"), seen);
	}

	/** A 0x47 frame at a position of a 1024-pulse turn, as the device sends it. */
	private static byte[] realTime(int position, boolean increasing, int turns) {
		int word = ((position ^ (position >> 1)) << 8) << 6 | (increasing ? 0x08 : 0);
		return bytes(0x47, word >> 16, word >> 8, word, 1023 & 0x7f, 1023 >> 7 & 0x7f, 1023 >> 14, 0, 0, 0, 0, 0, turns, 0, 0);
	}

	@Test
	public void realTimeFramesGiveDirectionPulsesAndTurns() {
		protocolManager.isRealTime = true;
		protocolManager.isFirstTimeReadRealTime = true;
		for (int position : new int[] { 1000, 1010, 1020 })
			protocolManager.processData(realTime(position, true, 0));
		assertEquals(10, adapter.rtValues.pps);
		// past the index: 4 pulses to the end of the turn and 6 into the next one
		protocolManager.processData(realTime(6, true, 1));
		assertEquals(10, adapter.rtValues.pps);
		assertEquals(1, adapter.rtValues.turnCounter);
		assertTrue(adapter.rtValues.clockWise);
		assertEquals(6 * 360.0 / 1024, adapter.rtValues.degrees, 1e-9);

		for (int position : new int[] { 1, 1020, 1000, 990, 980 })
			protocolManager.processData(realTime(position, false, position == 1020 ? 1 : 0));
		assertFalse(adapter.rtValues.clockWise);
		assertEquals(10, adapter.rtValues.pps);
	}
}
