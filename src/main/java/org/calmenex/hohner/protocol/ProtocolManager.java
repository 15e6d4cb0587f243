/*
 * Encodes encoder settings into serial command frames, sends read requests, and rebuilds and
 * decodes the device's replies. Most outgoing methods build a byte array whose first byte is a
 * ProtocolFormat header. They stop real-time streaming through disactivateRealTime, write through
 * the SerialPortManagerI, and report a negative result through the adapter. Incoming chunks go to
 * processData, which keeps partial frames in extraData and splits frames by header and fixed
 * length. Decoding is mostly deferred through adapter.runLater into the adapter's Configuration,
 * rtValues and the alarm controllers. Parameter frames also record the device's i-resolution,
 * i-state, direction and f-stop, which processProtocolWriteICLNB compares with the configuration
 * to choose a multi-step write.
 */
package org.calmenex.hohner.protocol;

import com.google.common.primitives.Bytes;

import java.util.Arrays;

import org.calmenex.hohner.model.Configuration;

public class ProtocolManager {

	/**
	 * Value sent as the second byte of the ABZ streaming request when activateRealTime starts
	 * streaming.
	 */
	public final static int REALTIME = 25;

	/**
	 * isRealTime records whether ABZ streaming was requested and gates processSignals; isReading
	 * is true while a parameter frame's values are being copied into the configuration.
	 */
	public boolean isRealTime = false, isReading = false;
	private SerialPortManagerI serialPortManager;
	private ProtocolManagerAdapter adapter;
	private AlarmsControllerI alarmsController;
	private AlarmsHistoryControllerI alarmsHistoryController;
	/**
	 * Device-side values captured from the last i-CLNB parameter frame, which
	 * processProtocolWriteICLNB compares with the configuration. MIN_VALUE differs from any
	 * resolution decoded from a frame (0 to 3), so before the first read the resolution always
	 * counts as changed.
	 */
	private int currentIResolutionDevice = Integer.MIN_VALUE;
	private boolean currentIStatusDevice, currentDirectionDevice, currentFStopDevice;

	/**
	 * While true, the next processSignals call only stores its sample as the baseline; nothing in
	 * this class sets it back to true.
	 */
	public boolean isFirstTimeReadRealTime = true;
	/**
	 * Registers this instance with the serial port manager; the adapter supplies the
	 * configuration, the device record and the views that every other method uses.
	 */
	public ProtocolManager(SerialPortManagerI spmanager, ProtocolManagerAdapter adapter,
			AlarmsControllerI alarmsController,
			AlarmsHistoryControllerI alarmsHistoryController) {
		this.serialPortManager = spmanager;
		this.alarmsController = alarmsController;
		this.alarmsHistoryController = alarmsHistoryController;
		this.serialPortManager.setProtocolManager(this);
		this.adapter = adapter;
	}

	/**
	 * Bytes left over from earlier parsing, either an incomplete frame or a short tail, that
	 * processData puts in front of the next chunk; disconnectDevice clears it.
	 */
	public byte[] extraData = null;
	/**
	 * Buffer being parsed; replaced by the leftover at the top of each loop pass, and trimmed in
	 * place when an unknown header byte is dropped.
	 */
	public byte[] currentData = null;
	
	/**
	 * Builds the 19-byte i-CLNB parameter frame: byte 0 is the header and bytes 1-18 each carry up
	 * to seven data bits from the configuration, passed through addParityBit. The READPARAMSICLNB
	 * decoder in processData reads the same bit positions, so the two must change together. The
	 * special flags only select which branch computes the direction and i-enable bits. Returns
	 * false only when writeData reports a negative result; with sendToDevice false nothing is
	 * written and true is returned.
	 */
	public Boolean setParamsICLNB(boolean sendToDevice, boolean specialProtocolIResolution,
			boolean specialProtocolDirection) {
		Byte header = ProtocolFormat.SETPARAMSICLNB, src, rnf, gs, gc, lcset, lctyp, gr, oszc, epg, dir, ngray, inc, tmux, ta, nenf,
				hys, nenflex, selabs, triabz, invz, invb, inva, enipo, stopflex, noutlo;
		int length = 19, ZPOS_int, resipo, ZPOS_0, z90;
		byte data[] = new byte[length];
		double ressub;
		byte ressubB16, ressubB17, ressubB18;
		double ressubDB16;
		double ressubDB17;
		data[0] = header;
		gs = (byte) adapter.getConfiguration().getGainSine();
		data[1] = Util.BinaryManipulation.addParityBit((byte) (gs));
		gc = (byte) adapter.getConfiguration().getGainCosine();
		data[2] = Util.BinaryManipulation.addParityBit((byte) (gc | ((byte) 0)));
		data[3] = Util.BinaryManipulation.addParityBit((byte) adapter.getConfiguration().getOffsetPSine());
		data[4] = Util.BinaryManipulation.addParityBit((byte) adapter.getConfiguration().getOffsetNSine());
		data[5] = Util.BinaryManipulation.addParityBit((byte) adapter.getConfiguration().getOffsetPCosine());
		data[6] = Util.BinaryManipulation.addParityBit((byte) adapter.getConfiguration().getOffsetNCosine());
		// B7 holds the control value in its low six bits, plus 0x40 when control type is false;
		// the decoder reads a clear bit 6 back as true.
		lcset = (byte) adapter.getConfiguration().getControlValue();
		if (adapter.getConfiguration().getControlType())
			lctyp = (byte) 0;
		else
			lctyp = (byte) 0x40;
		data[7] = Util.BinaryManipulation.addParityBit((byte) (lcset | lctyp));
		gr = (byte) adapter.getConfiguration().getGainRange();
		// B8 packs gain range in bits 0-1 and the oscillator in bits 2-3, which the decoder reads
		// back with the same masks.
		oszc = (byte) (((byte) adapter.getConfiguration().getOscilator()) << 2);
		epg = 0;
		dir = 0;
		// Either branch sets 0x20 exactly when direction is false; the second also briefly sets
		// direction true and then puts back the value it found.
		if (specialProtocolDirection) {
			if (!adapter.getConfiguration().getDirection())
				dir = 0x20;
		} else {
			boolean prevDirect = adapter.getConfiguration().getDirection();
			adapter.getConfiguration().setDirection(true);
			if (!prevDirect) {
				dir = 0x20;
				adapter.getConfiguration().setDirection(false);
			}
		}
		ngray = 0;
		// Gray flag 0x40 is set when output format is false; the decoder maps a clear bit back to
		// true.
		if (!adapter.getConfiguration().getOutputFormat()) {
			ngray = (byte) 0x40;
		}
		data[8] = Util.BinaryManipulation.addParityBit((byte) (gr | oszc | epg | dir | ngray));
		// B9 packs the shift register length in bits 0-2, 0x08 when output SR is false, and the
		// incremental output in bits 4-6.
		src = (byte) adapter.getConfiguration().getShiftRegisterLength();
		rnf = 0;
		if (!adapter.getConfiguration().getOutputSR())
			rnf = 0x08;
		inc = (byte) (((byte) adapter.getConfiguration().getIncrementalOutput()) << 4);
		data[9] = Util.BinaryManipulation.addParityBit((byte) (src | rnf | inc));
		tmux = 0;
		ta = 0;
		nenf = 0;
		// B10 gets bit 6 when the i-filter is off; tmux and ta contribute zero.
		if (!adapter.getConfiguration().getiFilter()) {
			nenf = 0x40;
		}
		data[10] = Util.BinaryManipulation.addParityBit((byte) (tmux | ta | nenf));
		// Hysteresis takes eight bits over two bytes: the low seven in B11 and bit 7 in bit 0 of
		// B12. For 200, B11 holds 72 and B12 bit 0 is 1; the decoder rebuilds 72 | 1 << 7 = 200.
		data[11] = Util.BinaryManipulation
				.addParityBit((byte) (((byte) adapter.getConfiguration().getfHysteresis()) & 0x7F));
		hys = (byte) ((((byte) adapter.getConfiguration().getfHysteresis()) >> 7) & 0x01);// B12 bit 0
		// Further B12 flags: 0x02 when f-state is off, 0x04 when o-resolution is false, 0x08 when
		// ABZ pin output is false.
		nenflex = 0;
		if (!adapter.getConfiguration().getfState())
			nenflex = 0x2;
		selabs = 0;
		if (!adapter.getConfiguration().getoResolution())
			selabs = 0x4;
		triabz = 0;
		if (!adapter.getConfiguration().getABZPinOutput())
			triabz = 0x8;
		// Each inversion bit (0x10 Z, 0x20 B, 0x40 A) is set only when its configuration value was
		// true; the set and restore around it leave that value unchanged.
		invz = 0;
		boolean prevInvz = adapter.getConfiguration().getOutputZInverted();
		adapter.getConfiguration().setOutputZInverted(false);
		if (prevInvz) {
			invz = 0x10;
			adapter.getConfiguration().setOutputZInverted(true);
		}
		invb = 0;
		boolean prevInvb = adapter.getConfiguration().getOutputBInverted();
		adapter.getConfiguration().setOutputBInverted(false);
		if (prevInvb) {
			invb = 0x20;
			adapter.getConfiguration().setOutputBInverted(true);
		}
		inva = 0;
		boolean prevInva = adapter.getConfiguration().getOutputAInverted();
		adapter.getConfiguration().setOutputAInverted(false);
		if (prevInva) {
			inva = 0x40;
			adapter.getConfiguration().setOutputAInverted(true);
		}
		data[12] = Util.BinaryManipulation.addParityBit((byte) (hys | nenflex | selabs | triabz | invz | invb | inva));
		// The z-pulse position count is split 7+7+4 over B13, B14 and the low nibble of B15. For
		// 20000: B13 = 32, B14 = 28, nibble = 1, and 32 + 28*128 + 1*16384 = 20000.
		ZPOS_int = ProtocolFormat.sexagesimalGradesToZPOS(adapter.getConfiguration().getzPulsePosition(),
				(int) adapter.getConfiguration().getiResolution());
		data[13] = Util.BinaryManipulation.addParityBit((byte) (ZPOS_int & 0x0000007F));
		ZPOS_int >>= 7;
		data[14] = Util.BinaryManipulation.addParityBit((byte) (ZPOS_int & 0x0000007F));
		ZPOS_int >>= 7;
		ZPOS_0 = Util.BinaryManipulation.addParityBit((byte) (ZPOS_int & 0x0000000F));
		// B15 also carries 0x10 when the z-pulse width flag is false and the i-resolution in bits
		// 5-6; the seven-bit mask drops anything above bit 6.
		z90 = 0;
		boolean zPulseWidth = adapter.getConfiguration().getzPulseWidth();
		if (!zPulseWidth)
			z90 = (byte) 0x10;
		resipo = (int) adapter.getConfiguration().getiResolution() << 5;
		int data15 = (byte) (ZPOS_0 + z90 + resipo);
		data[15] = Util.BinaryManipulation.addParityBit((byte) (data15 & 0x00000007F));
		// f-resolution is sent as (value - 1) split into 7-bit groups over B16..B18
		ressub = adapter.getConfiguration().getfResolution();
		ressub--;
		// For f-resolution 1000 the value sent is 999: B16 = 999 & 0x7F = 103, (999 - 103) / 128 =
		// 7 goes to B17, and the low bits of B18 get 0; the decoder adds the 1 back.
		ressubB16 = (byte) (((byte) ressub) & 0x7F);
		data[16] = Util.BinaryManipulation.addParityBit(ressubB16);
		ressubDB16 = (ressub - ressubB16) / 128d;
		ressubB17 = (byte) (((byte) ressubDB16) & 0x7F);
		data[17] = Util.BinaryManipulation.addParityBit(ressubB17);
		ressubDB17 = (ressubDB16 - ressubB17) / 128d;
		ressubB18 = (byte) ressubDB17;
		// i-enable 0x10 is set whenever i-state is true, whichever branch the flag picks; 0x20
		// marks f-stop and 0x40 a false output flag, sharing B18 with the top resolution bits.
		enipo = 0;
		if (specialProtocolIResolution) {
			if (adapter.getConfiguration().getiState())
				enipo = 0x10;
		} else {
			if (adapter.getConfiguration().getiState())
				enipo = 0x10;
		}
		stopflex = 0;
		if (adapter.getConfiguration().getfStop())
			stopflex = 0x20;
		noutlo = 0;
		if (!adapter.getConfiguration().getOutput())
			noutlo = 0x40;
		data[18] = Util.BinaryManipulation.addParityBit((byte) (ressubB18 | enipo | stopflex | noutlo));
		// If real-time mode was on, disactivateRealTime first sends a single sensor-read request,
		// so that request goes out on the port before this frame.
		if (sendToDevice) {
			disactivateRealTime();
			System.out.print("Sending PARAMS i-CLNB \t");
			if (serialPortManager.writeData(data) < 0) {
				adapter.showCommunicationErrorAlert();
				return false;
			}
		} else
			return true;
		return true;
	}

	/**
	 * Builds the 5-byte PIC frame: B1 carries 0x80 when voltage is false (ssi stays 0), and B2-B4
	 * carry the HTL minimum, HTL maximum and TTL low values as full bytes, not passed through
	 * addParityBit. The PIC and frozen-parameter decoders read these fields back from the same
	 * positions. Returns false only on a negative writeData result; with sendToDevice false
	 * nothing is sent and true is returned.
	 */
	public boolean setParamsPIC(boolean sendToDevice) {
		Byte header = ProtocolFormat.SETPARAMSPIC;
		int length = 5;
		byte data[] = new byte[length];
		byte drtyp, ssi;
		drtyp = 0;
		// The voltage set and restore leave the configuration value as it was; only drtyp depends
		// on it.
		boolean oldVoltage = adapter.getConfiguration().getVoltage();
		adapter.getConfiguration().setVoltage(true);
		if (!oldVoltage) {
			drtyp = (byte) 0x80;
			adapter.getConfiguration().setVoltage(false);
		}
		ssi = 0;
		data[0] = header;
		data[1] = (byte) (drtyp | ssi);
		// Each value is narrowed to its low eight bits, so 300 is sent as 44.
		data[2] = (byte) (((byte) adapter.getConfiguration().getHTLDrMin()) & 0xFF);
		data[3] = (byte) (((byte) adapter.getConfiguration().getHTLDrMax()) & 0xFF);
		data[4] = (byte) (((byte) adapter.getConfiguration().getTTLLow()) & 0xFF);
		if (sendToDevice) {
			disactivateRealTime();
			System.out.print("Sending PARAMS PIC\t");
			if (serialPortManager.writeData(data) < 0) {
				adapter.showCommunicationErrorAlert();
				return false;
			}
		} else
			return true;
		return true;
	}

	/**
	 * Joins a received chunk to any leftover bytes and parses as many complete frames as the
	 * buffer holds. The header fixes each frame's length: 2 for ACK, 3 for NAK, and a set length
	 * for each command below. A short buffer is kept whole in extraData for the next call. Bytes
	 * past a frame become extraData and set reentry, so the loop parses them. The parse runs under
	 * the instance lock, but most decoding is queued through adapter.runLater and runs later.
	 */
	public void processData(byte[] sData) {
		byte[] aux = new byte[1], aux3 = new byte[3];
		synchronized (this) {
			boolean reentry = false;
			// Leftover bytes from the previous call go in front of the new chunk, so a frame split
			// across reads is rebuilt.
			if (extraData != null)
				currentData = Bytes.concat(extraData, sData);
			else
				currentData = sData;
			extraData = null;
			// Each pass starts from the previous pass's leftover when there is one.
			do {
				if (extraData != null) {
					currentData = extraData;
					extraData = null;
				}
				// A single byte cannot be told from the start of an ACK or NAK yet, so it waits for
				// the next chunk like a short leftover.
				if (currentData.length < 2) {
					extraData = currentData;
					break;
				}
				// An ACK is recognised only when the buffer is exactly two bytes with ACK in byte
				// 1, and a NAK only when it is exactly three bytes with NAK in byte 1. Byte 0 goes
				// to showInfo, and for a NAK byte 2 as well. Any other buffer is dispatched on
				// byte 0.
				if (currentData[1] == ProtocolFormat.ACK && currentData.length == 2) {
					if (currentData.length < 2) {
						extraData = Arrays.copyOfRange(currentData, 0, currentData.length);
						reentry = false;
						break;
					} else if (currentData.length > 2) {
						extraData = Arrays.copyOfRange(currentData, 2, currentData.length);
						reentry = true;
					} else
						reentry = false;
					System.out.println("ACK::: " + Long.toHexString(currentData[0]));
					this.adapter.showInfo(true, currentData[0], (byte) 0);
				} else if (currentData[1] == ProtocolFormat.NAK && currentData.length == 3) {
					if (currentData.length < 3) {
						extraData = Arrays.copyOfRange(currentData, 0, currentData.length);
						reentry = false;
						break;
					} else if (currentData.length > 3) {
						extraData = Arrays.copyOfRange(currentData, 3, currentData.length);
						reentry = true;
					} else
						reentry = false;
					System.out.println("NAK::: " + Long.toHexString(currentData[0]));
					this.adapter.showInfo(false, currentData[0], currentData[2]);
				} else
					switch (currentData[0]) {
					// READID reply, 20 bytes: serial number from bytes 1-4, manufacturing year
					// from 5-6, month 7, day 8, model number 9-10. It is decoded on the calling
					// thread, then loads the alarm history for that serial number and requests the
					// frozen EEPROM parameters, continuing the read chain.
					case ProtocolFormat.READID: // Read Id Device
						// Length check used by every command: a buffer shorter than the frame is
						// kept whole and the switch is left, and a longer one has its tail split
						// off so the loop runs again.
						if (currentData.length < 20) {
							extraData = Arrays.copyOfRange(currentData, 0, currentData.length);
							reentry = false;
							break;
						} else if (currentData.length > 20) {
							extraData = Arrays.copyOfRange(currentData, 20, currentData.length);
							reentry = true;
						} else
							reentry = false;
						long serialNumber = Util.BinaryManipulation
								.byteArrayToLong(Arrays.copyOfRange(currentData, 1, 5));
						adapter.getDevice().setSerialNum(serialNumber);
						long mYear = Util.BinaryManipulation
								.byteArrayToLong(Arrays.copyOfRange(currentData, 5, 7));
						aux[0] = currentData[7];
						long mMonth = Util.BinaryManipulation.byteArrayToLong(aux);
						aux[0] = currentData[8];
						long mDay = Util.BinaryManipulation.byteArrayToLong(aux);
						adapter.getDevice().setManufacturingDate((int) mYear, (int) mMonth,
								(int) mDay);
						long mdNbr = Util.BinaryManipulation
								.byteArrayToLong(Arrays.copyOfRange(currentData, 9, 11));
						adapter.getDevice().setModelNumber((int) mdNbr);
						aux[0] = currentData[11];
						Util.BinaryManipulation.byteArrayToLong(aux);
						aux[0] = currentData[11];
						Util.BinaryManipulation.byteArrayToLong(aux);
						aux[0] = currentData[11];
						Util.BinaryManipulation.byteArrayToLong(aux);
						aux[0] = currentData[11];
						Util.BinaryManipulation.byteArrayToLong(aux);
						aux[0] = currentData[11];
						Util.BinaryManipulation.byteArrayToLong(aux);
						aux[0] = currentData[11];
						Util.BinaryManipulation.byteArrayToLong(aux);
						this.adapter.setParamsDevice();
						this.alarmsHistoryController.fillTableFromDB(serialNumber);
						this.readEEPROMFreezedParams();
						break;
					// Three parameter frames share one decoder: READPARAMSICLNB is 19 bytes,
					// READREALCONFIGURATIONPARAMS is 20 with an alarm byte 19, and
					// READEEPROMFREEZEDPARAMS is 27 with PIC settings and a configuration id in
					// bytes 19-24. A short frame leaves the switch at its inner break and queues
					// nothing.
					case ProtocolFormat.READPARAMSICLNB: // Read Parameters i-CLNB
					case ProtocolFormat.READREALCONFIGURATIONPARAMS: // Read Parameters i-CLNB Calibration
					case ProtocolFormat.READEEPROMFREEZEDPARAMS: // Read Parameters i-CLNB Full
						if (currentData[0] == ProtocolFormat.READPARAMSICLNB) {
							if (currentData.length < 19) {
								extraData = Arrays.copyOfRange(currentData, 0, currentData.length);
								reentry = false;
								break;
							} else if (currentData.length > 19) {
								extraData = Arrays.copyOfRange(currentData, 19,
										currentData.length);
								reentry = true;
							} else
								reentry = false;
						} else if (currentData[0] == ProtocolFormat.READREALCONFIGURATIONPARAMS) {
							if (currentData.length < 20) {
								extraData = Arrays.copyOfRange(currentData, 0, currentData.length);
								reentry = false;
								break;
							} else if (currentData.length > 20) {
								extraData = Arrays.copyOfRange(currentData, 20,
										currentData.length);
								reentry = true;
							} else
								reentry = false;
						} else if (currentData[0] == ProtocolFormat.READEEPROMFREEZEDPARAMS) {
							if (currentData.length < 27) {
								extraData = Arrays.copyOfRange(currentData, 0, currentData.length);
								reentry = false;
								break;
							} else if (currentData.length > 27) {
								extraData = Arrays.copyOfRange(currentData, 27,
										currentData.length);
								reentry = true;
							} else
								reentry = false;
						}
						// The deferred decoder gets a copy because later frames replace
						// currentData before it runs.
						final byte[] runData = currentData.clone();
						adapter.runLater(new Runnable() {
							@Override
							public void run() {
								try {
									// isReading stays true while device values are copied into the
									// configuration and is lowered before refreshConfigView.
									isReading = true;
									long osp, osn, gs, gc, lcset, src, inc, hys, ressub, ocp,
											ocn, resipo, oscz, gr;
									boolean enipo, lctype, rnf, dir, triabz, invz, invb, inva,
											ngray, nenf, nenflex, selabs, stopflex, z90, noutlo;
									// Decoding is the inverse of setParamsICLNB. The resolution
									// comes from bits 5-6 of B15 and is also kept as the
									// device-side value for processProtocolWriteICLNB.
									aux[0] = (byte) (runData[15] >> 5 & 0x03);
									resipo = Util.BinaryManipulation.byteArrayToLong(aux);
									currentIResolutionDevice = (int) resipo;
									aux[0] = (byte) (runData[1] & 0x3F);
									gs = Util.BinaryManipulation.byteArrayToLong(aux);
									aux[0] = (byte) (runData[2] & 0x3F);
									gc = Util.BinaryManipulation.byteArrayToLong(aux);

									aux[0] = (byte) (runData[2] >> 6 & 0x01);
									Util.BinaryManipulation.byteArrayToLong(aux);
									aux[0] = (byte) (runData[3] & 0x7F);
									osp = Util.BinaryManipulation.byteArrayToLong(aux);
									aux[0] = (byte) (runData[4] & 0x7F);
									osn = Util.BinaryManipulation.byteArrayToLong(aux);
									aux[0] = (byte) (runData[5] & 0x7F);
									ocp = Util.BinaryManipulation.byteArrayToLong(aux);
									aux[0] = (byte) (runData[6] & 0x7F);
									ocn = Util.BinaryManipulation.byteArrayToLong(aux);
									// Flags that the encoder sets for a false value read as true
									// when the bit is clear: control type, direction, gray, SR,
									// filters, selabs, ABZ pins, z-width and output. The
									// inversion, i-enable and f-stop flags are true when set.
									if ((byte) (runData[7] >> 6 & 0x01) == 0x00)
										lctype = true;
									else
										lctype = false;
									aux[0] = (byte) (runData[7] & 0x3F);
									lcset = Util.BinaryManipulation.byteArrayToLong(aux);
									aux[0] = (byte) (runData[8] & 0x03);
									gr = Util.BinaryManipulation.byteArrayToLong(aux);
									aux[0] = (byte) (runData[8] >> 2 & 0x03);
									oscz = Util.BinaryManipulation.byteArrayToLong(aux);
									aux[0] = (byte) (runData[8] >> 4 & 0x01);
									Util.BinaryManipulation.byteArrayToLong(aux);
									dir = (byte) (runData[8] >> 5 & 0x01) == 0x00;
									currentDirectionDevice = dir;
									ngray = (byte) (runData[8] >> 6 & 0x01) == 0x00;
									aux[0] = (byte) (runData[9] & 0x07);
									src = Util.BinaryManipulation.byteArrayToLong(aux);
									rnf = (byte) (runData[9] >> 3 & 0x01) == 0x00;
									aux[0] = (byte) (runData[9] >> 4 & 0x07);
									inc = Util.BinaryManipulation.byteArrayToLong(aux);
									nenf = (byte) (runData[10] >> 6 & 0x01) == 0x00;
									// Hysteresis is rebuilt from B11's seven bits plus B12 bit 0
									// as bit 7.
									aux[0] = (byte) ((runData[11] & 0x7F) | ((runData[12] & 0x01) << 7));
									hys = Util.BinaryManipulation.byteArrayToLong(aux);
									nenflex = (byte) (runData[12] >> 1 & 0x01) == 0x00;
									selabs = (byte) (runData[12] >> 2 & 0x01) == 0x00;
									triabz = (byte) (runData[12] >> 3 & 0x01) == 0x00;
									invz = (byte) (runData[12] >> 4 & 0x01) != 0x00;
									invb = (byte) (runData[12] >> 5 & 0x01) != 0x00;
									inva = (byte) (runData[12] >> 6 & 0x01) != 0x00;
									// The z position is regrouped from 7 bits of B13, 7 of B14 and
									// 4 of B15 into three whole bytes for byteArrayToLong: byte 0
									// gets B13 plus B14 bit 0, byte 1 gets B14 bits 1-6 plus B15
									// bits 0-1, and byte 2 gets B15 bits 2-3.
									aux3[0] = (byte) (runData[13] & 0x7F);
									byte aux3aux = (byte) (runData[14] & 0x01);
									aux3aux = (byte) (aux3aux << 7);
									aux3[0] |= aux3aux;
									aux3[1] = (byte) (runData[14] >> 1);
									aux3[1] = (byte) (aux3[1] & 0x3F);
									aux3aux = (byte) (runData[15] & 0x03);
									aux3aux = (byte) (aux3aux << 6);
									aux3[1] |= aux3aux;
									aux3[2] = (byte) (runData[15] >> 2);
									aux3[2] = (byte) (aux3[2] & 0x03);
									long zPos = Util.BinaryManipulation.byteArrayToLong(aux3);

									// The angle goes to the real-time view at once and is stored
									// in the configuration again further down.
									double angleZPos = ProtocolFormat.ZPOSToSexagesimalGrades(zPos);
									adapter.rtValues.angleZPos = angleZPos;
									adapter.refreshRealTimeView();
									z90 = (byte) (runData[15] >> 4 & 0x01) == 0x00;
									// f-resolution uses the same 7+7+4 regrouping over B16-B18; 1
									// is added back when it is stored, undoing the encoder's
									// decrement.
									aux3[0] = (byte) ((runData[16] & 0x7F) | ((runData[17] & 0x01) << 7));
									aux3[1] = (byte) (((runData[17] >> 1) & 0x3F) | ((runData[18] & 0x03) << 6));
									aux3[2] = (byte) ((runData[18] >> 2) & 0x03);
									ressub = Util.BinaryManipulation.byteArrayToLong(aux3);
									enipo = (byte) (runData[18] >> 4 & 0x01) != 0x00;
									currentIStatusDevice = enipo;
									stopflex = (byte) (runData[18] >> 5 & 0x01) != 0x00;
									currentFStopDevice = stopflex;
									noutlo = (byte) (runData[18] >> 6 & 0x01) == 0x00;
									// Calibration frames carry position and error flags in byte
									// 19. Only errs and errp are passed on, with Integer.MIN_VALUE
									// in every other alarm slot.
									if (runData[0] == ProtocolFormat.READREALCONFIGURATIONPARAMS) {
										int posok = (byte) (runData[19] & 0x01);
										int errs = (byte) ((runData[19] >> 1) & 0x01);
										int errp = (byte) ((runData[19] >> 2) & 0x01);
										alarmsController.setAlarms(
												Integer.MIN_VALUE, errs, errp,
												Integer.MIN_VALUE, Integer.MIN_VALUE,
												Integer.MIN_VALUE, Integer.MIN_VALUE,
												Integer.MIN_VALUE);
									} else if (runData[0] == ProtocolFormat.READEEPROMFREEZEDPARAMS) {
										// Frozen-parameter frames carry the PIC settings in bytes
										// 19-22, laid out as in the PIC frame, and the
										// configuration id in bytes 23-24.
										int ssi = (byte) (runData[19] >> 6 & 0x01);
										boolean drtype = (byte) ((runData[19] >> 7 & 0x01)) == 0;
										aux[0] = runData[20];
										double drmin = Util.BinaryManipulation.byteArrayToLong(aux);
										aux[0] = runData[21];
										double drmax = Util.BinaryManipulation.byteArrayToLong(aux);
										aux[0] = runData[22];
										double ttlow = Util.BinaryManipulation.byteArrayToLong(aux);
										aux3[0] = runData[23];
										aux3[1] = runData[24];
										aux3[2] = 0;
										long id = Util.BinaryManipulation.byteArrayToLong(aux3);

										// The database lookup uses the id from bytes 23-24, which is
										// stored only when that lookup finds a configuration.
										Configuration c = adapter
												.getConfigurationFromDataBase((int) id);
										if (c == null)
											adapter.getConfiguration().setName("Unknown");
										else {
											adapter.getConfiguration().setId((int) id);
											adapter.getConfiguration().setName(c.getName());
										}
										adapter.getConfiguration().setVoltage(drtype);
										adapter.getConfiguration().setHTLDrMin(drmin);
										adapter.getConfiguration().setHTLDrMax(drmax);
										adapter.getConfiguration().setTTLLow(ttlow);
									}
									// Values shared by all three frames are copied last and
									// overwrite whatever the configuration held.
									adapter.getConfiguration().setiState(enipo);
									adapter.getConfiguration().setiFilter(nenf);
									adapter.getConfiguration().setiResolution(resipo);
									adapter.getConfiguration().setfState(nenflex);
									adapter.getConfiguration().setfStop(stopflex);
									adapter.getConfiguration().setfResolution(ressub + 1L);
									adapter.getConfiguration().setfHysteresis(hys);
									adapter.getConfiguration().setoResolution(selabs);
									adapter.getConfiguration().setOutput(noutlo);
									// For every frame type the name is looked up again from the
									// configuration's current id, falling back to Unknown when the
									// database has no match.
									Configuration c = adapter.getConfigurationFromDataBase(adapter
											.getConfiguration().getId());
									String modelName = c != null ? c.getName() : "Unknown";
									adapter.getConfiguration().setId(adapter.getConfiguration().getId());
									adapter.getConfiguration().setName(modelName);
									adapter.getConfiguration().setDirection(dir);
									adapter.getConfiguration().setOutputAInverted(inva);
									adapter.getConfiguration().setOutputBInverted(invb);
									adapter.getConfiguration().setOutputZInverted(invz);
									adapter.getConfiguration()
											.setzPulsePosition(ProtocolFormat.ZPOSToSexagesimalGrades(zPos));
									adapter.getConfiguration().setzPulseWidth(z90);
									adapter.getConfiguration().setOscilator(oscz);
									adapter.getConfiguration().setGainRange(gr);
									adapter.getConfiguration().setGainSine(gs);
									adapter.getConfiguration().setGainCosine(gc);
									adapter.getConfiguration().setOffsetPSine(osp);
									adapter.getConfiguration().setOffsetNSine(osn);
									adapter.getConfiguration().setOffsetPCosine(ocp);
									adapter.getConfiguration().setOffsetNCosine(ocn);
									adapter.getConfiguration().setControlType(lctype);
									adapter.getConfiguration().setControlValue(lcset);
									adapter.getConfiguration().setOutputSR(rnf);
									adapter.getConfiguration().setOutputFormat(ngray);
									adapter.getConfiguration().setShiftRegisterLength(src);
									adapter.getConfiguration().setIncrementalOutput(inc);
									adapter.getConfiguration().setABZPinOutput(triabz);
									isReading = false;
									adapter.refreshConfigView();
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						});
						// The PIC parameters are requested right after the decode is queued, so
						// each parameter frame brings a READPARAMSPIC reply.
						readParamsPIC();
						break;
					// 14-byte PIC reply: drive type and limits as written by setParamsPIC, a TTL
					// flag in byte 5, error and HTL bits in byte 6, and alarm bytes 7 and 9-13 for
					// the history.
					case ProtocolFormat.READPARAMSPIC: // Read Parameters PIC
						if (currentData.length < 14) {
							extraData = Arrays.copyOfRange(currentData, 0, currentData.length);
							reentry = false;
							break;
						} else if (currentData.length > 14) {
							extraData = Arrays.copyOfRange(currentData, 14, currentData.length);
							reentry = true;
						} else
							reentry = false;
						adapter.runLater(new Runnable() {
							// Copied now, as the field may hold the next frame by the time this runs.
							private final byte[] currentData = ProtocolManager.this.currentData.clone();
							@Override
							public void run() {
								try {
									int ssi = (byte) (currentData[1] >> 6 & 0x01);
									boolean drtype = (byte) ((currentData[1] >> 7 & 0x01)) == 0;
									aux[0] = currentData[2];
									double drmin = Util.BinaryManipulation.byteArrayToLong(aux);
									aux[0] = currentData[3];
									double drmax = Util.BinaryManipulation.byteArrayToLong(aux);
									aux[0] = currentData[4];
									double ttlow = Util.BinaryManipulation.byteArrayToLong(aux);
									int lttl = (currentData[5] >> 6) & 0x01;
									int errs = (currentData[6] >> 1) & 0x01;
									int errp = (currentData[6] >> 2) & 0x01;
									int tOv = (currentData[6] >> 3) & 0x01;
									int hum = (currentData[6] >> 4) & 0x01;
									int ercom = (currentData[6] >> 5) & 0x01;
									adapter.rtValues.HTL = (byte) ((currentData[6] >> 7) & 0x01) != 0;
									adapter.refreshRealTimeView();
									// lhtl is 1 only when B1 bit 7 is set and B6 bit 7 is clear.
									int lhtl = (byte) ((currentData[1] >> 7) & 0x01) == 1
											& (byte) ((currentData[6] >> 7) & 0x01) == 0 ? 1 : 0;
									adapter.getConfiguration().setVoltage(drtype);
									adapter.getConfiguration().setHTLDrMin(drmin);
									adapter.getConfiguration().setHTLDrMax(drmax);
									adapter.getConfiguration().setTTLLow(ttlow);
									alarmsController.setAlarms(Integer.MIN_VALUE,
											errs, errp, tOv, hum, ercom, lttl, lhtl);
									// Process Alarms
									alarmsHistoryController.processAlarms(
											adapter.getDevice().getSerialNum(), false,
											currentData[7],
											currentData[9], currentData[10], currentData[11],
											currentData[12], currentData[13]);
									adapter.refreshConfigView();
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						});
						break;
					// Three-byte status register reply: error bits 1-5 and HTL bit 7 of byte 1
					// update the alarms and the real-time view.
					case ProtocolFormat.READREGISTER: // Read Status Register
						if (currentData.length < 3) {
							extraData = Arrays.copyOfRange(currentData, 0, currentData.length);
							reentry = false;
							break;
						} else if (currentData.length > 3) {
							extraData = Arrays.copyOfRange(currentData, 3, currentData.length);
							reentry = true;
						} else
							reentry = false;
						adapter.runLater(new Runnable() {
							// Copied now, as the field may hold the next frame by the time this runs.
							private final byte[] currentData = ProtocolManager.this.currentData.clone();
							@Override
							public void run() {
								try {
									int errs = currentData[1] >> 1 & 0x01;
									int errp = currentData[1] >> 2 & 0x01;
									int tOv = currentData[1] >> 3 & 0x01;
									int hum = currentData[1] >> 4 & 0x01;
									int ercom = currentData[1] >> 5 & 0x01;
									adapter.rtValues.HTL = (byte) ((currentData[1] >> 7) & 0x01) != 0;
									adapter.refreshRealTimeView();
									alarmsController.setAlarms(Integer.MIN_VALUE, errs, errp,
											tOv, hum, ercom, Integer.MIN_VALUE, Integer.MIN_VALUE);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						});
						break;
					// 16-byte single sensor reply, also requested by disactivateRealTime: TTL flag
					// in byte 4, error and HTL bits in byte 8, and alarm bytes 9 and 11-15 for the
					// history.
					case ProtocolFormat.READSENSORDATATRANSMISSION: // Read Sensor Data Transmission
						if (currentData.length < 16) {
							extraData = Arrays.copyOfRange(currentData, 0, currentData.length);
							reentry = false;
							break;
						} else if (currentData.length > 16) {
							extraData = Arrays.copyOfRange(currentData, 16, currentData.length);
							reentry = true;
						} else
							reentry = false;
						adapter.runLater(new Runnable() {
							// Copied now, as the field may hold the next frame by the time this runs.
							private final byte[] currentData = ProtocolManager.this.currentData.clone();
							@Override
							public void run() {
								try {
									int incz = (byte) (currentData[3] & 0x01);
									int incb = (byte) ((currentData[3] >> 1) & 0x01);
									int inca = (byte) ((currentData[3] >> 2) & 0x01);
									int lttl = (currentData[4] >> 6) & 0x01;
									int errs = (currentData[8] >> 1) & 0x01;
									int errp = (currentData[8] >> 2) & 0x01;
									int tOv = (currentData[8] >> 3) & 0x01;
									int hum = (currentData[8] >> 4) & 0x01;
									int ercom = (currentData[8] >> 5) & 0x01;
									adapter.rtValues.HTL = (byte) ((currentData[8] >> 7) & 0x01) != 0;
									adapter.refreshRealTimeView();
									aux[0] = (currentData[10]);
									alarmsController.setAlarms(Integer.MIN_VALUE, errs, errp,
											tOv, hum, ercom, lttl, Integer.MIN_VALUE);
									alarmsHistoryController.processAlarms(
											adapter.getDevice().getSerialNum(), false,
											currentData[9], currentData[11], currentData[12],
											currentData[13], currentData[14], currentData[15]);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						});
						break;
					// 11-byte continuous reply: gray-coded position in bytes 1-3, with the A/B/Z
					// signals in the low nibble of byte 3, resolution in bytes 4-6, and flags in
					// bytes 7-8. The slice leaves out any following frame.
					case ProtocolFormat.READSENSORDATATRANSMISSIONCONTINUOUS: // Read Sensor Data Transmission Continuous
						if (currentData.length < 11) {
							extraData = Arrays.copyOfRange(currentData, 0, currentData.length);
							reentry = false;
							break;
						} else if (currentData.length > 11) {
							extraData = Arrays.copyOfRange(currentData, 11, currentData.length);
							reentry = true;
						} else
							reentry = false;
						final byte[] runDataRSDTC = Arrays.copyOfRange(currentData, 0, 11);
						adapter.runLater(new Runnable() {
							@Override
							public void run() {
								try {
									long gCode = ProtocolFormat.getGrayCode(runDataRSDTC[1], runDataRSDTC[2],
											runDataRSDTC[3]);
									byte signals = (byte) (runDataRSDTC[3] & 0x0F);// Signals
																					// Z,B,A
									long resolution = ProtocolFormat.getRessub(runDataRSDTC[4], runDataRSDTC[5],
											runDataRSDTC[6]);
									// The gray code is handled as an 18-bit field, and a
									// resolution needing n bits keeps its top n bits, so n = 10
									// shifts it right by 8 before decoding.
									long gCodeLong = Util.BinaryManipulation
											.bitsToRepresent(resolution);
									gCode >>= (18 - gCodeLong);
									long pos = Util.BinaryManipulation
											.decodeGrayLimitedToMaxRepresentedValueSimmetricallyCapped(
													gCode, resolution);
									int lttl = (runDataRSDTC[7] >> 6) & 0x01;
									int errs = (runDataRSDTC[8] >> 1) & 0x01;
									int errp = (runDataRSDTC[8] >> 2) & 0x01;
									int tOv = (runDataRSDTC[8] >> 3) & 0x01;
									int hum = (runDataRSDTC[8] >> 4) & 0x01;
									int ercom = (runDataRSDTC[8] >> 5) & 0x01;
									adapter.rtValues.HTL = (byte) ((runDataRSDTC[8] >> 7) & 0x01) != 0;
									adapter.refreshRealTimeView();
									aux[0] = runDataRSDTC[10];
									alarmsController.setAlarms(Integer.MIN_VALUE, errs,
											errp, tOv, hum, ercom, lttl, Integer.MIN_VALUE);
									// This frame has no direction-change or revolution data, so
									// both are passed as 0.
									processSignals(signals, pos, 0, 0, resolution);
									alarmsHistoryController.processAlarms(
											adapter.getDevice().getSerialNum(), true,
											runDataRSDTC[9], (byte) 0x00, (byte) 0x00,
											(byte) 0x00, (byte) 0x00, (byte) 0x00);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						});
						break;
					// Four-byte revolution counter reply: the header plus three counter bytes.
					case ProtocolFormat.READREVCOUNTER:// Read Revolutions Counter
						if (currentData.length < 4) {
							extraData = Arrays.copyOfRange(currentData, 0, currentData.length);
							reentry = false;
							break;
						} else if (currentData.length > 4) {
							extraData = Arrays.copyOfRange(currentData, 4, currentData.length);
							reentry = true;
						} else
							reentry = false;
						aux3[0] = currentData[1];// Byte 1
						aux3[1] = currentData[2];// Byte 2
						aux3[2] = currentData[3];// Byte 3
						Util.BinaryManipulation.byteArrayToLong(aux3);
						break;
					// 15-byte ABZ streaming reply, the frame activateRealTime asks for: the
					// continuous layout plus a direction-change byte 11 and a three-byte
					// revolution count in bytes 12-14, all passed to processSignals.
					case ProtocolFormat.READSENSORDATATRANSMISSIONCONTINUOUSABZ:// Read Sensor Data Transmission Continuous ABZ
						if (currentData.length < 15) {
							extraData = Arrays.copyOfRange(currentData, 0, currentData.length);
							reentry = false;
							break;
						} else if (currentData.length > 15) {
							extraData = Arrays.copyOfRange(currentData, 15, currentData.length);
							reentry = true;
						} else
							reentry = false;
						final byte[] runDataRSDTC2 = Arrays.copyOfRange(currentData, 0, 15);
						adapter.runLater(new Runnable() {
							@Override
							public void run() {
								try {

									long gCode = ProtocolFormat.getGrayCode(runDataRSDTC2[1], runDataRSDTC2[2],
											runDataRSDTC2[3]);
									byte signals = (byte) (runDataRSDTC2[3] & 0x0F);// Signals
																					// Z,B,A
									long resolution = ProtocolFormat.getRessub(runDataRSDTC2[4], runDataRSDTC2[5],
											runDataRSDTC2[6]);
									long gCodeLong = Util.BinaryManipulation
											.bitsToRepresent(resolution);
									gCode >>= (18 - gCodeLong);
									long pos = Util.BinaryManipulation
											.decodeGrayLimitedToMaxRepresentedValueSimmetricallyCapped(
													gCode, resolution);
									int lttl = (runDataRSDTC2[7] >> 6) & 0x01;
									int errs = (runDataRSDTC2[8] >> 1) & 0x01;
									int errp = (runDataRSDTC2[8] >> 2) & 0x01;
									int tOv = (runDataRSDTC2[8] >> 3) & 0x01;
									int hum = (runDataRSDTC2[8] >> 4) & 0x01;
									int ercom = (runDataRSDTC2[8] >> 5) & 0x01;
									adapter.rtValues.HTL = (byte) ((runDataRSDTC2[8] >> 7) & 0x01) != 0;
									adapter.refreshRealTimeView();
									aux[0] = runDataRSDTC2[11];
									long dirch = Util.BinaryManipulation.byteArrayToLong(aux);
									aux3[0] = runDataRSDTC2[12];
									aux3[1] = runDataRSDTC2[13];
									aux3[2] = runDataRSDTC2[14];
									long rev = Util.BinaryManipulation.byteArrayToLong(aux3);
									processSignals(signals, pos, dirch, rev, resolution);
									alarmsController.setAlarms(Integer.MIN_VALUE, errs,
											errp, tOv, hum, ercom, lttl, Integer.MIN_VALUE);
									alarmsHistoryController.processAlarms(
											adapter.getDevice().getSerialNum(), true,
											runDataRSDTC2[9], (byte) 0x00, (byte) 0x00,
											(byte) 0x00, (byte) 0x00, (byte) 0x00);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						});
						break;
					// An unknown header drops one byte and parses the rest again in place;
					// extraData stays null, so the next pass reuses the trimmed currentData.
					default:
						if (currentData.length > 1) {
							System.out
									.println("ERROR: Undefined message (unknown header), discarting first byte");
							currentData = Arrays
									.copyOfRange(currentData, 1, currentData.length);
							reentry = true;
						} else
							reentry = false;
						break;
					}
				// A one-byte tail ends the loop and waits in extraData to be joined with the next
				// chunk.
				if (extraData != null && extraData.length < 2)
					reentry = false;
			} while (reentry);
			System.gc();
		}
	}

	/**
	 * Each single-byte read request first stops real-time streaming and reports a negative
	 * writeData result through the adapter; this one's 27-byte reply goes to the shared parameter
	 * decoder.
	 */
	public void readEEPROMFreezedParams() {
		byte[] data = new byte[1];
		data[0] = ProtocolFormat.READEEPROMFREEZEDPARAMS;
		disactivateRealTime();
		if (serialPortManager.writeData(data) < 0)
			adapter.showCommunicationErrorAlert();
	}

	/**
	 * Sends the configuration id as two bytes, low byte first: id 0x1234 gives 0x34 and then 0x12.
	 */
	public void setFreezeParams() {
		byte[] data = new byte[3];
		data[0] = ProtocolFormat.SETFREEZEPARAMS;
		data[1] = (byte) (adapter.getConfiguration().getId() & 0xFF);
		data[2] = (byte) ((adapter.getConfiguration().getId() >> 8) & 0xFF);
		disactivateRealTime();
		if (serialPortManager.writeData(data) < 0)
			adapter.showCommunicationErrorAlert();
	}

	/**
	 * The parameter-frame branch of processData decodes the reply and then requests the PIC
	 * parameters.
	 */
	public void readParamsICLNB() {
		byte[] data = new byte[1];
		data[0] = ProtocolFormat.READPARAMSICLNB;
		disactivateRealTime();
		if (serialPortManager.writeData(data) < 0)
			adapter.showCommunicationErrorAlert();
	}

	/**
	 * Called by processData after each parameter frame as well as directly; the reply is the
	 * 14-byte PIC frame.
	 */
	public void readParamsPIC() {
		byte[] data = new byte[1];
		data[0] = ProtocolFormat.READPARAMSPIC;
		disactivateRealTime();
		if (serialPortManager.writeData(data) < 0)
			adapter.showCommunicationErrorAlert();
	}

	/**
	 * The reply is the three-byte status register frame.
	 */
	public void readRegister() {
		byte[] data = new byte[1];
		data[0] = ProtocolFormat.READREGISTER;
		disactivateRealTime();
		if (serialPortManager.writeData(data) < 0)
			adapter.showCommunicationErrorAlert();
	}

	/**
	 * disactivateRealTime also sends this after clearing isRealTime; with the flag already false,
	 * the nested disactivateRealTime call returns at once, so the calls don't recurse.
	 */
	public void readSensorDataTransmission() {
		byte[] data = new byte[1];
		data[0] = ProtocolFormat.READSENSORDATATRANSMISSION;
		disactivateRealTime();
		if (serialPortManager.writeData(data) < 0)
			adapter.showCommunicationErrorAlert();
	}

	/**
	 * The interval is narrowed to one byte, so only its low eight bits are sent: 300 goes out as
	 * 44.
	 */
	public void readSensorDataTransmissionContinuous(final int time) {
		byte[] data = new byte[2];
		data[0] = ProtocolFormat.READSENSORDATATRANSMISSIONCONTINUOUS;
		data[1] = (byte) time;
		disactivateRealTime();
		if (serialPortManager.writeData(data) < 0)
			adapter.showCommunicationErrorAlert();
	}

	public void readRevolutionsCounter() {
		byte[] data = new byte[1];
		data[0] = ProtocolFormat.READREVCOUNTER;
		disactivateRealTime();
		if (serialPortManager.writeData(data) < 0)
			adapter.showCommunicationErrorAlert();
	}

	/**
	 * Unlike the other requests it does not call disactivateRealTime. activateRealTime sets
	 * isRealTime before calling it, so stopping here would clear that flag and end the stream just
	 * started.
	 */
	public void readSensorDataTransmissionContinuousABZ(final int time) {
		byte[] data = new byte[2];
		data[0] = ProtocolFormat.READSENSORDATATRANSMISSIONCONTINUOUSABZ;
		data[1] = (byte) time;
		if (serialPortManager.writeData(data) < 0)
			adapter.showCommunicationErrorAlert();
	}

	/**
	 * The reply is the 20-byte calibration frame, whose byte 19 carries alarm bits.
	 */
	public void readRealConfigurationParams() {
		byte[] data = new byte[1];
		data[0] = ProtocolFormat.READREALCONFIGURATIONPARAMS;
		disactivateRealTime();
		if (serialPortManager.writeData(data) < 0)
			adapter.showCommunicationErrorAlert();
	}

	/**
	 * Does nothing unless real-time mode is on. The flag is cleared before the single sensor read
	 * is sent. This stops recursion through readSensorDataTransmission, and processSignals then
	 * ignores later streamed frames.
	 */
	public void disactivateRealTime() {
		if (!this.isRealTime)
			return;
		this.isRealTime = false;
		readSensorDataTransmission();
		this.adapter.realTimeStatusChanged();
	}

	/**
	 * Starts ABZ streaming with interval REALTIME and notifies the adapter; a second call while
	 * streaming sends nothing.
	 */
	public void activateRealTime() {
		if (this.isRealTime)
			return;
		this.isRealTime = true;
		readSensorDataTransmissionContinuousABZ(this.REALTIME);
		this.adapter.realTimeStatusChanged();
	}

	/**
	 * Running state for processSignals: summed revolutions, last resolution, previous position
	 * sample and the consecutive-direction counters.
	 */
	private long turnCounter = 0, PPRCounter = 0;
	private int lastDir;
	private long lastRev, pvps;
	private int counter_CW, counter_CCW;

	/**
	 * Turns each streamed sample into real-time values: direction from bit 3 of the signals,
	 * pulses moved since the previous sample, angle, plot value and scale. The first call after
	 * isFirstTimeReadRealTime only stores the sample, and calls are ignored while real-time mode
	 * is off.
	 */
	private void processSignals(byte signals, long cups, long dirch, long rev, long PPR) {
		if (!isRealTime)
			return;
		int dir = (byte) ((signals >> 3) & 0x01);
		if (isFirstTimeReadRealTime) {
			isFirstTimeReadRealTime = false;
			lastDir = dir;
			lastRev = rev;
			pvps = cups;
			this.adapter.rtValues.clockWise = true;
			return;
		}
		long pps = 0;
		// The shown rotation changes only after three samples in a row move the same way: the
		// first two only advance the counter and the third sets clockWise. Equal samples change
		// nothing.
		if (pvps < cups && counter_CW <= 1) {// clockwise
			counter_CW++;
			counter_CCW = 0;
		} else if (pvps < cups && counter_CW > 1) {// clockwise
			this.adapter.rtValues.clockWise = true;
			counter_CCW = 0;
		} else if (pvps > cups && counter_CCW <= 1) {// counterclockwise
			counter_CCW++;
			counter_CW = 0;
		} else if (pvps > cups && counter_CCW > 1) {// counterclockwise
			this.adapter.rtValues.clockWise = false;
			counter_CW = 0;
		}
		PPRCounter = PPR;
		// The revolutions reported in each frame are added up in turnCounter.
		this.turnCounter += (int) rev;
		this.adapter.rtValues.turnCounter = this.turnCounter;
		long revsToAdd = rev;
		// Pulses moved follow the direction bit, counting a wrap through zero when the sample went
		// the other way. With PPR 1000, previous 900, current 100, one revolution and dir 1,
		// revsToAdd drops to 0 and pps = 100 + (1000 - 900) = 200. The later division by 4 undoes
		// the multiplication.
		if (dir == 1) {
			if (cups >= pvps)
				pps = (cups - pvps + (revsToAdd * PPR)) * 4;
			else {
				revsToAdd -= 1;
				if (revsToAdd < 0)
					revsToAdd = 0;
				pps = (cups + (PPR - pvps) + (revsToAdd * PPR)) * 4;
			}
		} else {
			if (cups < pvps)
				pps = (pvps - cups + (revsToAdd * PPR)) * 4;
			else {
				revsToAdd -= 1;
				if (revsToAdd < 0)
					revsToAdd = 0;
				pps = (pvps + (PPR - cups) + (revsToAdd * PPR)) * 4;
			}
		}
		pps = pps / 4;
		this.adapter.rtValues.pps = pps;
		// Position is clamped to 0..PPR before scaling to degrees, so 250 of 1000 gives 90; a PPR
		// of 0 gives NaN.
		double degrees = Math.min(Math.max(0, cups), PPR) / ((double) PPR) * 360.d;
		this.adapter.rtValues.degrees = degrees;
		this.adapter.rtValues.ppr = (long) (cups / 4.d);
		// The plotted value is twice the pulse count, divided by a scale from the 1-5-10 ladder.
		// For pps 150, ppsPlot 300 falls in 200..999, the scale is 50 and the plotted value is 6.
		// Negative values fall to the last branch.
		long ppsPlot = pps * 2;
		// choose a plot scale so the plotted value stays within a small range
		int mppp = 20;
		int escale = 0;
		if (ppsPlot >= 0 && ppsPlot < mppp)
			escale = 1;
		else if (ppsPlot >= mppp && ppsPlot < (mppp * 5))
			escale = 5;
		else if (ppsPlot >= (mppp * 5) && ppsPlot < (mppp * 10))
			escale = 10;
		else if (ppsPlot >= (mppp * 10) && ppsPlot < (mppp * 50))
			escale = 50;
		else if (ppsPlot >= (mppp * 50) && ppsPlot < (mppp * 100))
			escale = 100;
		else if (ppsPlot >= (mppp * 100) && ppsPlot < (mppp * 500))
			escale = 500;
		else if (ppsPlot >= (mppp * 500) && ppsPlot < (mppp * 1000))
			escale = 1000;
		else if (ppsPlot >= (mppp * 1000) && ppsPlot < (mppp * 5000))
			escale = 5000;
		else if (ppsPlot >= (mppp * 5000) && ppsPlot < (mppp * 10000))
			escale = 10000;
		else if (ppsPlot >= (mppp * 10000) && ppsPlot < (mppp * 50000))
			escale = 50000;
		else if (ppsPlot >= (mppp * 50000) && ppsPlot < (mppp * 100000))
			escale = 100000;
		else if (ppsPlot >= mppp * 100000 && ppsPlot < mppp * 500000)
			escale = 500000;
		else if (ppsPlot >= (mppp * 500000) && ppsPlot < (mppp * 1000000))
			escale = 1000000;
		else if (ppsPlot >= (mppp * 1000000) && ppsPlot < (mppp * 5000000))
			escale = 5000000;
		else if (ppsPlot >= (mppp * 5000000) && ppsPlot < (mppp * 10000000))
			escale = 10000000;
		else
			escale = 500000000;
		ppsPlot /= escale;
		this.adapter.rtValues.ppsPlot = ppsPlot;
		this.adapter.rtValues.escale = escale;
		this.adapter.rtValues.dir = dir;

		// This sample becomes the baseline for the next call.
		lastDir = dir;
		lastRev = rev;
		pvps = cups;
		this.adapter.refreshRealTimeView();
	}

	/**
	 * Writes the configuration's i-CLNB parameters. When i-resolution or direction differs from
	 * the values last read from the device, the write is split into several frames 50 ms apart;
	 * otherwise one normal frame is sent. Returns false when a write fails, and after a failure
	 * the later writes in a sequence are skipped by the && short-circuit. InterruptedException
	 * from the pauses is passed on.
	 */
	public boolean processProtocolWriteICLNB() throws InterruptedException {
		boolean res = true, specialProtocol = false;
		double newIResolutionDevice;
		boolean newIStateDevice;
		boolean newDirection;
		boolean newFStop;
		newIResolutionDevice = adapter.getConfiguration().getiResolution();
		newIStateDevice = adapter.getConfiguration().getiState();
		newDirection = adapter.getConfiguration().getDirection();
		newFStop = adapter.getConfiguration().getfStop();
		// Process special action: I Status and I Resolution
		if ((currentIResolutionDevice != adapter.getConfiguration().getiResolution())
				&& (newIStateDevice || currentIStatusDevice)) {
			// Entered when the resolution differs and either i-state is on; since
			// currentIResolutionDevice is MIN_VALUE until a parameter frame is read, the first
			// write takes this path whenever an i-state is on.
			specialProtocol = true;
			// The resolution change is sent only in a frame with i-state off. On to on: old
			// resolution off, new resolution off, then on. Off to on: new resolution off, then on.
			// On to off: old resolution off, then the new resolution. The configuration ends with
			// the new values.
			if (currentIStatusDevice && newIStateDevice) {
				adapter.getConfiguration().setiResolution(currentIResolutionDevice);
				adapter.getConfiguration().setiState(false);
				res = setParamsICLNB(true, true, false);
				Thread.sleep(50);
				adapter.getConfiguration().setiResolution(newIResolutionDevice);
				res = res && setParamsICLNB(true, true, false);
				Thread.sleep(50);
				adapter.getConfiguration().setiState(true);
				res = res && setParamsICLNB(true, true, false);
				Thread.sleep(50);
			} else if (!currentIStatusDevice && newIStateDevice) {
				adapter.getConfiguration().setiResolution(newIResolutionDevice);
				adapter.getConfiguration().setiState(currentIStatusDevice);
				res = setParamsICLNB(true, true, false);
				Thread.sleep(50);
				adapter.getConfiguration().setiState(newIStateDevice);
				res = res && setParamsICLNB(true, true, false);
				Thread.sleep(50);
			} else if (currentIStatusDevice && !newIStateDevice) {
				adapter.getConfiguration().setiResolution(currentIResolutionDevice);
				adapter.getConfiguration().setiState(newIStateDevice);
				res = setParamsICLNB(true, true, false);
				Thread.sleep(50);
				adapter.getConfiguration().setiResolution(newIResolutionDevice);
				res = res && setParamsICLNB(true, true, false);
				Thread.sleep(50);
			}
		}
		// Process special action: Direction and FStop
		if ((currentDirectionDevice != adapter.getConfiguration().getDirection())
				&& (!newFStop || !currentFStopDevice)) {
			// Entered when direction differs and f-stop is off on at least one side; if the
			// i-sequence also ran, these frames already carry the final i-values.
			specialProtocol = true;
			// The direction change is sent only in a frame with f-stop on. Both off: old direction
			// with f-stop on, new direction, then f-stop off. On to off: new direction with f-stop
			// on, then off. Off to on: old direction with f-stop on, then the new direction.
			if (!currentFStopDevice && !newFStop) {
				adapter.getConfiguration().setDirection(currentDirectionDevice);
				adapter.getConfiguration().setfStop(true);
				res = res && setParamsICLNB(true, false, true);
				Thread.sleep(50);
				adapter.getConfiguration().setDirection(newDirection);
				res = res && setParamsICLNB(true, false, true);
				Thread.sleep(50);
				adapter.getConfiguration().setfStop(false);
				res = res && setParamsICLNB(true, false, true);
				Thread.sleep(50);
			} else if (currentFStopDevice && !newFStop) {
				adapter.getConfiguration().setDirection(newDirection);
				adapter.getConfiguration().setfStop(currentFStopDevice);
				res = res && setParamsICLNB(true, false, true);
				Thread.sleep(50);
				adapter.getConfiguration().setfStop(newFStop);
				res = res && setParamsICLNB(true, false, true);
				Thread.sleep(50);
			} else if (!currentFStopDevice && newFStop) {
				adapter.getConfiguration().setDirection(currentDirectionDevice);
				adapter.getConfiguration().setfStop(newFStop);
				res = res && setParamsICLNB(true, false, true);
				Thread.sleep(50);
				adapter.getConfiguration().setDirection(newDirection);
				res = res && setParamsICLNB(true, false, true);
				Thread.sleep(50);
			}
		}
		// Normal process
		if (!specialProtocol) {
			// When neither sequence ran, one frame is sent with both special flags false.
			res = setParamsICLNB(true, false, false);
			Thread.sleep(50);
		}
		return res;
	}

	/**
	 * Sends the activate command with flag bits 0x02 and 0x01 set in byte 1.
	 */
	public void setActivate() {
		byte[] data = new byte[2];
		data[0] = ProtocolFormat.SETACTIVATE;

		byte ra = (byte) 0x02, pa = (byte) 0x01;
		data[1] = (byte) (ra | pa);
		disactivateRealTime();
		if (serialPortManager.writeData(data) < 0)
			adapter.showCommunicationErrorAlert();
	}

	/**
	 * Starts the read chain: the 20-byte reply loads the device identity and triggers the
	 * frozen-parameter read, whose reply in turn triggers the PIC read.
	 */
	public void readIdDevice() {
		byte[] data = new byte[1];
		data[0] = ProtocolFormat.READID;

		disactivateRealTime();
		if (serialPortManager.writeData(data) < 0)
			adapter.showCommunicationErrorAlert();
	}

	/**
	 * Stops streaming and drops any partial frame, so leftover bytes are not joined to data
	 * received later.
	 */
	public void disconnectDevice() {
		disactivateRealTime();
		extraData = null;
		currentData = null;
	}
}
