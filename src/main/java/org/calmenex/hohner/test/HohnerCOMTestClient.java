/*
 * Drives a device on a serial port by writing fixed byte frames in timed sequences, as a manual
 * test harness run from main. main opens the port through SerialPortManagerTest when initCOMPort
 * is set and fills every frame array in initTestArrays. It then runs each sequence whose flag is
 * set, and finally waits and closes the port. All state is static: the frame arrays, the shared
 * SerialPortManagerTest instance and sleep_milis, which sets the pause between writes in
 * DoFirmwareTest1. The frame arrays stay null until initTestArrays runs, so it must come before
 * any sequence method.
 */
package org.calmenex.hohner.test;

public class HohnerCOMTestClient {
	
	/**
	 * Created by initCOMPort and closed at the end of main; frames themselves go through the
	 * static writeData, so only initialize and close touch this instance.
	 */
	private static SerialPortManagerTest serialPortManager;
	
	/**
	 * Frame buffers filled in initTestArrays; a name with a suffix such as _2 or _T1 is a variant
	 * of the frame that shares its leading byte.
	 */
	private static byte[] firmwareOPC20;
	private static byte[] firmwareOPC21_default;
	private static byte[] firmwareOPC21_T1;
	private static byte[] firmwareOPC22;
	private static byte[] firmwareOPC23_2;
	private static byte[] firmwareOPC23_3;
	private static byte[] firmwareOPC24;
	private static byte[] firmwareOPC40;
	private static byte[] firmwareOPC41;
	private static byte[] firmwareOPC42;
	private static byte[] firmwareOPC43;
	private static byte[] firmwareOPC44;
	private static byte[] firmwareOPC45;
	private static byte[] firmwareOPC46;
	private static byte[] firmwareOPC47;
	
	/**
	 * Software-side frames; the OPC45 variants are all eight bytes and agree everywhere except
	 * index 3.
	 */
	public static byte[] softwareOPC40;
	public static byte[] softwareOPC41;
	public static byte[] softwareOPC21ACK;
	public static byte[] softwareOPC21NAK;
	private static byte[] softwareOPC45_BDOWN;
	private static byte[] softwareOPC45_AUP;
	private static byte[] softwareOPC45_ABUP;
	private static byte[] softwareOPC45_ABUPZ;
	private static byte[] softwareOPC45_ADOWNB;
	private static byte[] softwareOPC45_AUPZUP;
	private static byte[] softwareOPC45_ADOWNBZDOWN;
	private static byte[] softwareOPC47;
	private static byte[] softwareOPC47_2;
	
	/**
	 * Pause in milliseconds between frames in DoFirmwareTest1; main sets it to 1000 and then to
	 * 100 just before that sequence, so the sequence runs with 100.
	 */
	private static long sleep_milis;
	
	// Setting test mode
	public static boolean doFirmwareInitTest = false;
	/**
	 * Read once by main to choose which sequences run, so they must be set before main starts.
	 */
	public static boolean doFirmwareTest1 = true;
	public static boolean doTestSoftware1 = false;
	public static boolean doTestSoftware2 = false;
	
	/**
	 * When initCOMPort is false no manager is created, and the close at the end of main calls the
	 * static field, so closing relies on this flag being set too.
	 */
	public static boolean initCOMPort = true;
	public static boolean closeCOMPortAtEnd = true;
	
	public static boolean doHexTest = false;

	/**
	 * Sends the enabled sequences of test frames to the device over the serial port.
	 */
	public static void main(String[] args) {
		
		sleep_milis = 1000;
		
		// 1. Init serial port
		if (initCOMPort) {
			// Passed unchanged to SerialPortManagerTest.initialize; it must name the port the
			// device is attached to.
			String comPort = "COM8";
			initCOMPort(comPort);
		}
		
		// 2. Init test arrays
		initTestArrays();
		
		// 3. Test Firmware init
		if (doFirmwareInitTest) DoFirmwareTestInitDevice();
		
		// 4. Test Firmware
		if (doFirmwareTest1) {
			// Overrides the 1000 set above; at 100 the long wait after the OPC45 frame in
			// DoFirmwareTest1 is 100 × 100 = 10000 ms.
			sleep_milis = 100;
			DoFirmwareTest1();
		}
		
		// 5. Test Software
		if (doTestSoftware1) {
			// With 20 loops and 1000 ms pauses, DoSoftwareTest1 writes 1 + 20 × 4 = 81 frames and
			// sleeps about 81 seconds in total.
			int loops = 20;
			boolean sleepEnabled = true;
			long milis_sleep = 1000;
			DoSoftwareTest1(loops, sleepEnabled, milis_sleep);
		}
		
		// 6. Test Hex
		if (doHexTest) {
			DoHexTest();
		}
		
		// When tests are finished close the port
		if (closeCOMPortAtEnd) {
			espera(2000);
			serialPortManager.close();
		}
	}

	private static void DoFirmwareTestInitDevice() {
		// Sends the single firmwareOPC20 frame with no pause afterwards; main goes straight on to
		// the next enabled sequence.
		SerialPortManagerTest.writeData(firmwareOPC20);
	}

	/**
	 * Writes 22 frames in a fixed order, each followed by a pause of sleep_milis, except the pause
	 * after firmwareOPC45, which lasts 100 times as long. With sleep_milis at 100 the run takes 21
	 * × 100 + 10000 = 12100 ms, not counting write time. The order of frames is what the device
	 * receives, so moving a line changes the test.
	 */
	private static void DoFirmwareTest1() {
		SerialPortManagerTest.writeData(firmwareOPC21_T1);
		espera(sleep_milis);
		SerialPortManagerTest.writeData(firmwareOPC43);
		espera(sleep_milis);
		SerialPortManagerTest.writeData(firmwareOPC41);
		espera(sleep_milis);
		SerialPortManagerTest.writeData(firmwareOPC23_3);
		espera(sleep_milis);
		SerialPortManagerTest.writeData(firmwareOPC43);
		espera(sleep_milis);
		SerialPortManagerTest.writeData(firmwareOPC44);
		espera(sleep_milis);
		SerialPortManagerTest.writeData(firmwareOPC43);
		espera(sleep_milis);
		SerialPortManagerTest.writeData(firmwareOPC44);
		espera(sleep_milis);
		SerialPortManagerTest.writeData(firmwareOPC44);
		espera(sleep_milis);
		SerialPortManagerTest.writeData(firmwareOPC44);
		espera(sleep_milis);
		SerialPortManagerTest.writeData(firmwareOPC44);
		espera(sleep_milis);
		SerialPortManagerTest.writeData(firmwareOPC44);
		espera(sleep_milis);
		SerialPortManagerTest.writeData(firmwareOPC46);
		espera(sleep_milis);
		SerialPortManagerTest.writeData(firmwareOPC24);
		espera(sleep_milis);
		SerialPortManagerTest.writeData(firmwareOPC45);
		// The only longer pause in the sequence: 100 × sleep_milis, which is 10 seconds at the 100
		// ms that main sets.
		espera(100 * sleep_milis);
		SerialPortManagerTest.writeData(firmwareOPC46);
		espera(sleep_milis);
		SerialPortManagerTest.writeData(firmwareOPC23_2);
		espera(sleep_milis);
		SerialPortManagerTest.writeData(firmwareOPC43);
		espera(sleep_milis);
		SerialPortManagerTest.writeData(firmwareOPC44);
		espera(sleep_milis);
		SerialPortManagerTest.writeData(firmwareOPC23_3);
		espera(sleep_milis);
		SerialPortManagerTest.writeData(firmwareOPC43);
		espera(sleep_milis);
		SerialPortManagerTest.writeData(firmwareOPC44);
		espera(sleep_milis);
	}
	
	/**
	 * Sends softwareOPC45_BDOWN once, then on each of loops iterations writes three frames chosen
	 * by the iteration index, followed by BDOWN again. When sleep is true each write is followed
	 * by a pause of milis ms; when false, frames go out back to back. Zero or negative loops sends
	 * only the first frame.
	 */
	public static void DoSoftwareTest1(int loops, boolean sleep, long milis) {
		
		// PRE - Init conditioner
		SerialPortManagerTest.writeData(softwareOPC45_BDOWN);
		if (sleep) espera(milis);

		for (int i=0;i<loops;i++) {
			// The i>0 test keeps iteration 0 on the plain frames, so the Z variants go out on i =
			// 5, 10, 15 and so on; with 20 loops that is three of the twenty iterations.
			if (i%5 == 0 && i>0)
				SerialPortManagerTest.writeData(softwareOPC45_AUPZUP);
			else
				SerialPortManagerTest.writeData(softwareOPC45_AUP);
			if (sleep) espera(milis);
			if (i%5 == 0 && i>0)
				SerialPortManagerTest.writeData(softwareOPC45_ABUPZ);
			else
				SerialPortManagerTest.writeData(softwareOPC45_ABUP);
			if (sleep) espera(milis);
			if (i%5 == 0 && i>0)
				SerialPortManagerTest.writeData(softwareOPC45_ADOWNBZDOWN);
			else
				SerialPortManagerTest.writeData(softwareOPC45_ADOWNB);
			if (sleep) espera(milis);
			// Every iteration both starts and ends on the BDOWN frame, because the frame is also
			// sent once before the loop.
			SerialPortManagerTest.writeData(softwareOPC45_BDOWN);
			if (sleep) espera(milis);
		}
	}
	
	/**
	 * Writes softwareOPC21NAK loops times, pausing milis ms after each when sleep is true; zero or
	 * negative loops writes nothing.
	 */
	public static void DoSoftwareTest2(int loops, boolean sleep, long milis) {
		for (int i=0;i<loops;i++) {
			SerialPortManagerTest.writeData(softwareOPC21NAK);
			if (sleep) espera(milis);
		}
	}
	
	private static void DoHexTest() {
		String hexNumber = "FF";
		// Long.parseLong with radix 16 turns "FF" into 255.
		long myHexNumber = Long.parseLong(hexNumber, 16);
		System.out.println("Value as Hex: " + myHexNumber);
		// The cast keeps only the low eight bits, so 255 becomes the signed byte -1.
		byte b = (byte) myHexNumber;
		System.out.println("Value as byte: " + b);
	}

	/**
	 * Stores the manager in the static field so main can close it after the sequences finish.
	 */
	private static void initCOMPort(String portName) {
		serialPortManager = new SerialPortManagerTest();
		serialPortManager.initialize(portName);
	}

	/**
	 * Allocates and fills every frame array with fixed values. Java bytes run from -128 to 127, so
	 * any byte value of 128 or more is written as its negative two's-complement form, as DoHexTest
	 * shows with 255 becoming -1. Each call allocates fresh arrays, replacing any earlier ones.
	 */
	private static void initTestArrays() {
		
		firmwareOPC20 = new byte[11];
		firmwareOPC20[0] = 32;
		firmwareOPC20[1] = 18;
		firmwareOPC20[2] = 52;
		firmwareOPC20[3] = 86;
		firmwareOPC20[4] = 120;
		firmwareOPC20[5] = 32;
		firmwareOPC20[6] = 20;
		firmwareOPC20[7] = 17;
		firmwareOPC20[8] = 19;
		firmwareOPC20[9] = 18;
		firmwareOPC20[10] = 19;
		
		firmwareOPC21_T1 = new byte[19];
		firmwareOPC21_T1[0] = 33;
		firmwareOPC21_T1[1] = -96;
		firmwareOPC21_T1[2] = -96;
		firmwareOPC21_T1[3] = -64;
		firmwareOPC21_T1[4] = -64;
		firmwareOPC21_T1[5] = -64;
		firmwareOPC21_T1[6] = -64;
		firmwareOPC21_T1[7] = 48;
		firmwareOPC21_T1[8] = 9;
		firmwareOPC21_T1[9] = 120;
		firmwareOPC21_T1[10] = 0;
		firmwareOPC21_T1[11] = -127;
		firmwareOPC21_T1[12] = 0;
		firmwareOPC21_T1[13] = 0;
		firmwareOPC21_T1[14] = 0;
		firmwareOPC21_T1[15] = 0;
		firmwareOPC21_T1[16] = -121;
		firmwareOPC21_T1[17] = 0;
		firmwareOPC21_T1[18] = 80;
		
		firmwareOPC21_default = new byte[19];
		firmwareOPC21_default[0] = 33;
		firmwareOPC21_default[1] = -96;
		firmwareOPC21_default[2] = -96;
		firmwareOPC21_default[3] = -64;
		firmwareOPC21_default[4] = -64;
		firmwareOPC21_default[5] = -64;
		firmwareOPC21_default[6] = -64;
		firmwareOPC21_default[7] = 96;
		firmwareOPC21_default[8] = 9;
		firmwareOPC21_default[9] = 24;
		firmwareOPC21_default[10] = 0;
		firmwareOPC21_default[11] = 0;
		firmwareOPC21_default[12] = -114;
		firmwareOPC21_default[13] = 0;
		firmwareOPC21_default[14] = 0;
		firmwareOPC21_default[15] = 0;
		firmwareOPC21_default[16] = 0;
		firmwareOPC21_default[17] = 0;
		firmwareOPC21_default[18] = -96;
		
		firmwareOPC22 = new byte[5];
		firmwareOPC22[0] = 34;
		firmwareOPC22[1] = 18;
		firmwareOPC22[2] = 52;
		firmwareOPC22[3] = 86;
		firmwareOPC22[4] = 120;
		
		firmwareOPC23_2 = new byte[2];
		firmwareOPC23_2[0] = 35;
		firmwareOPC23_2[1] = 2;
		
		firmwareOPC23_3 = new byte[2];
		firmwareOPC23_3[0] = 35;
		firmwareOPC23_3[1] = 3;
		
		firmwareOPC24 = new byte[4];
		firmwareOPC24[0] = 36;
		firmwareOPC24[1] = 0;
		firmwareOPC24[2] = 0;
		firmwareOPC24[3] = 0;
		
		firmwareOPC40 = new byte[1];
		firmwareOPC40[0] = 64;
		
		firmwareOPC41 = new byte[1];
		firmwareOPC41[0] = 65;
		
		firmwareOPC42 = new byte[1];
		firmwareOPC42[0] = 66;
		
		firmwareOPC43 = new byte[1];
		firmwareOPC43[0] = 67;
		
		firmwareOPC44 = new byte[1];
		firmwareOPC44[0] = 68;
		
		firmwareOPC45 = new byte[2];
		firmwareOPC45[0] = 69;
		firmwareOPC45[1] = 25;
		
		firmwareOPC46 = new byte[1];
		firmwareOPC46[0] = 70;
		
		firmwareOPC47 = new byte[2];
		firmwareOPC47[0] = 71;
		firmwareOPC47[1] = 25;
		
		softwareOPC40 = new byte[17];
		softwareOPC40[0] = 64;
		softwareOPC40[1] = 1;
		softwareOPC40[2] = 51;
		softwareOPC40[3] = 84;
		softwareOPC40[4] = 50;
		softwareOPC40[5] = 7;
		softwareOPC40[6] = -52;
		softwareOPC40[7] = 11;
		softwareOPC40[8] = 6;
		softwareOPC40[9] = 5;
		softwareOPC40[10] = -30;
		softwareOPC40[11] = 1;
		softwareOPC40[12] = 1;
		softwareOPC40[13] = 20;
		softwareOPC40[14] = 14;
		softwareOPC40[15] = 11;
		softwareOPC40[16] = 5;
		
		softwareOPC41 = new byte[19];
		softwareOPC41[0] = 65;
		softwareOPC41[1] = -96;
		softwareOPC41[2] = -96;
		softwareOPC41[3] = -64;
		softwareOPC41[4] = -64;
		softwareOPC41[5] = -64;
		softwareOPC41[6] = -64;
		softwareOPC41[7] = 96;
		softwareOPC41[8] = 9;
		softwareOPC41[9] = 24;
		softwareOPC41[10] = 0;
		softwareOPC41[11] = 0;
		softwareOPC41[12] = -114;
		softwareOPC41[13] = 0;
		softwareOPC41[14] = 0;
		softwareOPC41[15] = 0;
		softwareOPC41[16] = 0;
		softwareOPC41[17] = 0;
		softwareOPC41[18] = -96;

		softwareOPC45_BDOWN = new byte[8];
		softwareOPC45_BDOWN[0] = 69;
		softwareOPC45_BDOWN[1] = -3;
		softwareOPC45_BDOWN[2] = 92;
		softwareOPC45_BDOWN[3] = 0;
		softwareOPC45_BDOWN[4] = 30;
		softwareOPC45_BDOWN[5] = 8;
		softwareOPC45_BDOWN[6] = 8;
		softwareOPC45_BDOWN[7] = -61;
		
		softwareOPC45_AUP = new byte[8];
		softwareOPC45_AUP[0] = 69;
		softwareOPC45_AUP[1] = -3;
		softwareOPC45_AUP[2] = 92;
		softwareOPC45_AUP[3] = 4;
		softwareOPC45_AUP[4] = 30;
		softwareOPC45_AUP[5] = 8;
		softwareOPC45_AUP[6] = 8;
		softwareOPC45_AUP[7] = -61;
		
		softwareOPC45_ABUP = new byte[8];
		softwareOPC45_ABUP[0] = 69;
		softwareOPC45_ABUP[1] = -3;
		softwareOPC45_ABUP[2] = 92;
		softwareOPC45_ABUP[3] = 6;
		softwareOPC45_ABUP[4] = 30;
		softwareOPC45_ABUP[5] = 8;
		softwareOPC45_ABUP[6] = 8;
		softwareOPC45_ABUP[7] = -61;
		
		softwareOPC45_ABUPZ = new byte[8];
		softwareOPC45_ABUPZ[0] = 69;
		softwareOPC45_ABUPZ[1] = -3;
		softwareOPC45_ABUPZ[2] = 92;
		softwareOPC45_ABUPZ[3] = 7;
		softwareOPC45_ABUPZ[4] = 30;
		softwareOPC45_ABUPZ[5] = 8;
		softwareOPC45_ABUPZ[6] = 8;
		softwareOPC45_ABUPZ[7] = -61;
		
		softwareOPC45_ADOWNB = new byte[8];
		softwareOPC45_ADOWNB[0] = 69;
		softwareOPC45_ADOWNB[1] = -3;
		softwareOPC45_ADOWNB[2] = 92;
		softwareOPC45_ADOWNB[3] = 2;
		softwareOPC45_ADOWNB[4] = 30;
		softwareOPC45_ADOWNB[5] = 8;
		softwareOPC45_ADOWNB[6] = 8;
		softwareOPC45_ADOWNB[7] = -61;
		
		softwareOPC45_AUPZUP = new byte[8];
		softwareOPC45_AUPZUP[0] = 69;
		softwareOPC45_AUPZUP[1] = -3;
		softwareOPC45_AUPZUP[2] = 92;
		softwareOPC45_AUPZUP[3] = 5;
		softwareOPC45_AUPZUP[4] = 30;
		softwareOPC45_AUPZUP[5] = 8;
		softwareOPC45_AUPZUP[6] = 8;
		softwareOPC45_AUPZUP[7] = -61;
		
		softwareOPC45_ADOWNBZDOWN = new byte[8];
		softwareOPC45_ADOWNBZDOWN[0] = 69;
		softwareOPC45_ADOWNBZDOWN[1] = -3;
		softwareOPC45_ADOWNBZDOWN[2] = 92;
		softwareOPC45_ADOWNBZDOWN[3] = 2;
		softwareOPC45_ADOWNBZDOWN[4] = 30;
		softwareOPC45_ADOWNBZDOWN[5] = 8;
		softwareOPC45_ADOWNBZDOWN[6] = 8;
		softwareOPC45_ADOWNBZDOWN[7] = -61;
		
		softwareOPC47 = new byte[16];
		softwareOPC47[0] = 71;
		softwareOPC47[1] = -3;
		softwareOPC47[2] = 92;
		softwareOPC47[3] = 2;
		softwareOPC47[4] = 30;
		softwareOPC47[5] = 8;
		softwareOPC47[6] = 8;
		softwareOPC47[7] = -61;
		softwareOPC47[8] = 0;
		softwareOPC47[9] = 8;
		softwareOPC47[10] = 0;
		softwareOPC47[11] = 0;
		softwareOPC47[12] = 0;
		softwareOPC47[13] = 1;
		softwareOPC47[14] = 0;
		softwareOPC47[15] = 0;
		
		softwareOPC47_2 = new byte[16];
		softwareOPC47_2[0] = 71;
		softwareOPC47_2[1] = -3;
		softwareOPC47_2[2] = 92;
		softwareOPC47_2[3] = 10;
		softwareOPC47_2[4] = 30;
		softwareOPC47_2[5] = 8;
		softwareOPC47_2[6] = 8;
		softwareOPC47_2[7] = -61;
		softwareOPC47_2[8] = 0;
		softwareOPC47_2[9] = 0;
		softwareOPC47_2[10] = 0;
		softwareOPC47_2[11] = -123;
		softwareOPC47_2[12] = 0;
		softwareOPC47_2[13] = 2;
		softwareOPC47_2[14] = 0;
		softwareOPC47_2[15] = 0;
		
		softwareOPC21ACK = new byte[2];
		softwareOPC21ACK[0] = 33;
		softwareOPC21ACK[1] = 6;
		
		softwareOPC21NAK = new byte[3];
		softwareOPC21NAK[0] = 33;
		softwareOPC21NAK[1] = 21;
		softwareOPC21NAK[2] = 2;
		
	}
	
	/**
	 * Sleeps the calling thread; if interrupted, it prints the stack trace and returns early.
	 * Because the exception clears the interrupt status, later pauses run in full.
	 */
	private static void espera(long milis) {
		try {
			Thread.sleep(milis);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}		
	}
}
