/*
 * EncoderStandIn: a stand-in for the encoder device, for running and testing the program without
 * hardware. It plays the device side of the serial protocol: host bytes are read from stdin and
 * device replies are written to stdout (binary, one frame per write, flushed, with a short gap
 * between frames so the host's reads do not coalesce). Each received command is logged to stderr
 * as one short hex line.
 *
 * Single-file program, no dependencies (Java 11+ source launcher). Connect it to a pseudo-terminal
 * with socat, from the directory where the program runs (the program opens ./COM8 as port "COM8"):
 *
 *   socat PTY,link=COM8,raw,echo=0 EXEC:"java stubs/encoder/EncoderStandIn.java [options]"
 *
 * or simply: bash stubs/encoder/run.sh [link-path] [options]
 *
 * Options:
 *   --error        raise error/status bits: errs + tOv in every status byte (0x42/0x43/0x44/0x47,
 *                  errs in 0x48), a non-zero hiserr byte and non-zero alarm counters (0x42, 0x44),
 *                  and hiserr in the real-time frames, so alarm LEDs and alarm history show something
 *   --step N       pulses the position moves per real-time frame (default 8; negative turns back)
 *   -h, --help     print this help
 *
 * Protocol (host -> device: first byte + fixed length; no delimiters, no checksum):
 *   20 (11)  set id: serial u32 LE, year u16 LE, month, day, model u16 LE        -> [20 06]
 *   21 (19)  set B1..B18 (RAM, stored raw)                                        -> [21 06]
 *   22 (5)   set P1..P4 (PIC)                                                     -> [22 06]
 *   23 (2)   activate                                                             -> [23 06]
 *   24 (4)   set revolution counter (u24 LE)                                      -> [24 06]
 *   25 (3)   freeze: EEPROM := (RAM B, PIC P, configuration id lo hi)              -> [25 06]
 *   40 -> 20 [40, id 10 bytes, FW ver, sub, year part 1, year part 2, month, day, 00 00 00]
 *   41 -> 19 [41, B1..B18]            48 -> 20 [48, B1..B18, status (bit0 posok)]
 *   42 -> 14 [42, P1..P4, lttl, status, hiserr, 00, cerrs, cerrp, ctOv, chum, cercom]
 *   43 -> 3  [43, status, 00]         46 -> 4  [46, revolution counter u24 LE]
 *   44 -> 16 [44, G1, G2, G3, lttl, 00, 00, 00, status, hiserr, 00, cerrs, cerrp, ctOv, chum, cercom]
 *   49 -> 27 [49, B1..B18 (EEPROM), P1..P4 (EEPROM), id lo, id hi, 00 00]
 *   45 t / 47 t: stream frames every 80 ms (1024 pulses a turn) until any other command arrives:
 *     47 -> 15 [47, G1, G2, G3, R1, R2, R3, lttl, status, hiserr, 00, dirch 00, V1, V2, V3]
 *     45 -> 11 [45, G1, G2, G3, R1, R2, R3, lttl, status, hiserr, 00]
 *     W = G1<<16|G2<<8|G3: bits 6..23 = Gray code of the position left-aligned in log2(PPR) bits,
 *     bits 0..3 = signals (bit0 Z, bit1 B, bit2 A, bit3 dir = 1 while the position increases);
 *     R = PPR-1 as 7+7+4 bits; V = whole turns since the previous frame (u24 LE).
 *   status bits: 1 errs, 2 errp, 3 tOv, 4 hum, 5 ercom, 7 HTL (follows P1 bit7); lttl is bit 6.
 *   Unknown opcode -> NAK [cmd 15 01] and the byte is dropped. A partial frame is buffered until
 *   the rest arrives (dropped if the rest takes longer than 1 s).
 */

import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

public class EncoderStandIn {

	// ---- options ----
	private boolean error;
	private int step = 8;
	/** Pulses per revolution of the real-time stream: a power of two, as the program decodes. */
	private static final int ppr = 1024;
	private static final int periodMs = 80;
	/** Least time between two frames written, so that the host's reads do not join them. */
	private static final int gapMs = 15;

	// ---- device state ----
	/** 0x20 payload: serial u32 LE, year u16 LE, month, day, model u16 LE. */
	private final byte[] id = new byte[10];
	/** FW version, subversion, year part 1, year part 2, month, day: shows "1.2 (9/4/2015)". */
	private final byte[] fw = {1, 2, 20, 15, 4, 9};
	private final byte[] ramB = new byte[18];
	private final byte[] picP = new byte[4];
	private final byte[] eepB = new byte[18];
	private final byte[] eepP = new byte[4];
	private int eepIdLo, eepIdHi;
	private int revCounter;       // u24, turns counted by the simulated shaft
	private int position;         // 0..ppr-1
	private int frameNo;          // stream frame counter, drives the A/B signal pattern
	private int streamOp;         // 0 = off, 0x45 or 0x47 while streaming

	// ---- output ----
	private final OutputStream out = new FileOutputStream(FileDescriptor.out);
	private long lastWriteNanos;

	public static void main(String[] args) throws Exception {
		EncoderStandIn d = new EncoderStandIn();
		d.parseArgs(args);
		d.initDefaults();
		d.run();
	}

	private void parseArgs(String[] args) {
		for (int i = 0; i < args.length; i++) {
			String a = args[i];
			switch (a) {
				case "": break;
				case "--error": error = true; break;
				case "--step": step = intArg(args, ++i, a); break;
				case "-h": case "--help": usage(0); break;
				default:
					System.err.println("EncoderStandIn: unknown option " + a);
					usage(2);
			}
		}
	}

	private static int intArg(String[] args, int i, String name) {
		try {
			return Integer.parseInt(args[i]);
		} catch (RuntimeException e) {
			System.err.println("EncoderStandIn: " + name + " needs an integer");
			System.exit(2);
			return 0;
		}
	}

	private static void usage(int rc) {
		System.err.println("Stand-in for the encoder device (reads host bytes on stdin, replies on stdout).\n"
				+ "usage: java stubs/encoder/EncoderStandIn.java [--error] [--step N]");
		System.exit(rc);
	}

	/** Plausible start-up state: id, RAM = EEPROM parameters, PIC values, configuration id 0. */
	private void initDefaults() {
		// serial 123456, manufactured 2015-03-05, model 1
		putLE(id, 0, 123456, 4);
		putLE(id, 4, 2015, 2);
		id[6] = 3;
		id[7] = 5;
		putLE(id, 8, 1, 2);

		int[] b = new int[18];
		b[0] = 20;                 // B1 gainSine
		b[1] = 20;                 // B2 gainCosine
		b[2] = 64;                 // B3 offsetPSine
		b[3] = 64;                 // B4 offsetNSine
		b[4] = 64;                 // B5 offsetPCosine
		b[5] = 64;                 // B6 offsetNCosine
		b[6] = 32;                 // B7 controlValue 32, controlType true (bit6 clear)
		b[7] = 1 | (1 << 2);       // B8 gainRange 1, oscillator 1, direction true, outputFormat true
		b[8] = 0;                  // B9 shiftRegisterLength 0, outputSR true, incrementalOutput 0
		b[9] = 0;                  // B10 iFilter true
		b[10] = 10;                // B11 fHysteresis 10
		b[11] = 0;                 // B12 fState, oResolution, ABZPinOutput true; no inversions
		b[12] = 0;                 // B13..B15 ZPOS 0, zPulseWidth true, iResolution 0
		b[13] = 0;
		b[14] = 0;
		int ressub = 4096 - 1;     // fResolution 4096 (4 x PPR 1024)
		b[15] = ressub & 0x7F;
		b[16] = (ressub >> 7) & 0x7F;
		b[17] = (ressub >> 14) & 0x0F; // iState false, fStop false, output true
		for (int i = 0; i < 18; i++)
			ramB[i] = parity((byte) b[i]);
		picP[0] = 0x00;            // voltage true (TTL), ssi 0
		picP[1] = 10;              // HTLDrMin
		picP[2] = 30;              // HTLDrMax
		picP[3] = 5;               // TTLLow
		System.arraycopy(ramB, 0, eepB, 0, 18);
		System.arraycopy(picP, 0, eepP, 0, 4);
		eepIdLo = 0;
		eepIdHi = 0;
	}

	/** Bit 7 makes the number of ones even, as the program's encoder does. */
	private static byte parity(byte v) {
		int low = v & 0x7F;
		return (byte) ((Integer.bitCount(low) & 1) != 0 ? (low | 0x80) : low);
	}

	private static void putLE(byte[] a, int off, long v, int n) {
		for (int i = 0; i < n; i++)
			a[off + i] = (byte) (v >> (8 * i));
	}

	// ------------------------------------------------------------------ main loop

	private void run() throws IOException, InterruptedException {
		log("encoder stand-in ready: step " + step + (error ? ", ERROR mode" : ""));
		Thread streamer = new Thread(this::streamLoop, "stream");
		streamer.setDaemon(true);
		streamer.start();

		InputStream in = System.in;
		byte[] buf = new byte[4096];
		byte[] pending = new byte[0];
		long pendingSince = 0;
		int n;
		while ((n = in.read(buf)) >= 0) {
			long now = System.nanoTime();
			if (pending.length > 0 && now - pendingSince > 1_000_000_000L) {
				log("dropped stale partial frame " + hex(pending, pending.length));
				pending = new byte[0];
			}
			byte[] data = Arrays.copyOf(pending, pending.length + n);
			System.arraycopy(buf, 0, data, pending.length, n);
			int pos = 0;
			while (pos < data.length) {
				int op = data[pos] & 0xFF;
				int len = frameLength(op);
				if (len < 0) {
					log("rx " + hex2(op) + " unknown opcode -> NAK");
					synchronized (this) {
						stopStream();
						send(new byte[] {(byte) op, 0x15, 0x01});
					}
					pos++;
					continue;
				}
				if (data.length - pos < len)
					break;
				byte[] frame = Arrays.copyOfRange(data, pos, pos + len);
				pos += len;
				synchronized (this) {
					handle(frame);
				}
			}
			byte[] rest = Arrays.copyOfRange(data, pos, data.length);
			if (rest.length > 0 && (pending.length == 0 || rest.length != data.length))
				pendingSince = now;  // a new partial frame started in this chunk
			pending = rest;
		}
		log("stdin closed, exiting");
		synchronized (this) {
			stopStream();
		}
	}

	private static int frameLength(int op) {
		switch (op) {
			case 0x20: return 11;
			case 0x21: return 19;
			case 0x22: return 5;
			case 0x23: return 2;
			case 0x24: return 4;
			case 0x25: return 3;
			case 0x45: case 0x47: return 2;
			case 0x40: case 0x41: case 0x42: case 0x43: case 0x44:
			case 0x46: case 0x48: case 0x49: return 1;
			default: return -1;
		}
	}

	/** Called with the lock held. */
	private void handle(byte[] f) throws IOException, InterruptedException {
		int op = f[0] & 0xFF;
		boolean wasStreaming = streamOp != 0;
		if (op != 0x45 && op != 0x47)
			stopStream();
		log("rx " + hex(f, f.length) + "  " + name(op) + (wasStreaming && streamOp == 0 ? " (stream stopped)" : ""));
		switch (op) {
			case 0x20:
				System.arraycopy(f, 1, id, 0, 10);
				ack(op);
				break;
			case 0x21:
				System.arraycopy(f, 1, ramB, 0, 18);
				ack(op);
				break;
			case 0x22:
				System.arraycopy(f, 1, picP, 0, 4);
				ack(op);
				break;
			case 0x23:
				ack(op);
				break;
			case 0x24:
				revCounter = (f[1] & 0xFF) | (f[2] & 0xFF) << 8 | (f[3] & 0xFF) << 16;
				ack(op);
				break;
			case 0x25:
				System.arraycopy(ramB, 0, eepB, 0, 18);
				System.arraycopy(picP, 0, eepP, 0, 4);
				eepIdLo = f[1] & 0xFF;
				eepIdHi = f[2] & 0xFF;
				ack(op);
				break;
			case 0x40: {
				byte[] r = new byte[20];
				r[0] = 0x40;
				System.arraycopy(id, 0, r, 1, 10);
				System.arraycopy(fw, 0, r, 11, 6);
				send(r);
				break;
			}
			case 0x41: {
				byte[] r = new byte[19];
				r[0] = 0x41;
				System.arraycopy(ramB, 0, r, 1, 18);
				send(r);
				break;
			}
			case 0x48: {
				byte[] r = new byte[20];
				r[0] = 0x48;
				System.arraycopy(ramB, 0, r, 1, 18);
				r[19] = (byte) (0x01 | (error ? 0x02 : 0)); // posok, errs
				send(r);
				break;
			}
			case 0x49: {
				byte[] r = new byte[27];
				r[0] = 0x49;
				System.arraycopy(eepB, 0, r, 1, 18);
				System.arraycopy(eepP, 0, r, 19, 4);
				r[23] = (byte) eepIdLo;
				r[24] = (byte) eepIdHi;
				send(r);
				break;
			}
			case 0x42: {
				byte[] r = new byte[14];
				r[0] = 0x42;
				System.arraycopy(picP, 0, r, 1, 4);
				r[5] = 0;                // lttl clear
				r[6] = status();
				r[7] = hiserr();
				r[8] = 0;
				putCounters(r, 9);
				send(r);
				break;
			}
			case 0x43: {
				byte s = status();
				if (s == 0x15)           // would be taken as a NAK by the host
					s = 0x17;
				send(new byte[] {0x43, s, 0});
				break;
			}
			case 0x44: {
				byte[] r = new byte[16];
				r[0] = 0x44;
				int w = positionWord(position, signals(position, false), step >= 0);
				r[1] = (byte) (w >> 16);
				r[2] = (byte) (w >> 8);
				r[3] = (byte) w;
				r[4] = 0;                // lttl clear
				r[8] = status();
				r[9] = hiserr();
				putCounters(r, 11);
				send(r);
				break;
			}
			case 0x46: {
				byte[] r = new byte[4];
				r[0] = 0x46;
				putLE(r, 1, revCounter, 3);
				send(r);
				break;
			}
			case 0x45:
			case 0x47:
				startStream(op, f[1] & 0xFF);
				break;
			default:
				break; // not reached: frameLength() filters opcodes
		}
	}

	private void ack(int op) throws IOException, InterruptedException {
		send(new byte[] {(byte) op, 0x06});
	}

	/** Status byte as 0x42 B6 / 0x43 / 0x44 B8 / 0x47 B8: bit7 HTL follows the PIC voltage bit. */
	private byte status() {
		int s = picP[0] & 0x80;
		if (error)
			s |= 0x02 | 0x08;    // errs, tOv
		return (byte) s;
	}

	private byte hiserr() {
		return (byte) (error ? 0x02 | 0x08 : 0); // errs, tOv seen
	}

	/** cerrs, cerrp, ctOv, chum, cercom. */
	private void putCounters(byte[] r, int off) {
		if (!error)
			return;
		r[off] = 2;
		r[off + 1] = 0;
		r[off + 2] = 1;
		r[off + 3] = 0;
		r[off + 4] = 0;
	}

	// ------------------------------------------------------------------ real-time stream

	/** Called with the lock held. */
	private void startStream(int op, int t) {
		streamOp = op;
		log("stream " + hex2(op) + " started (time byte " + t + ")");
		notifyAll();
	}

	/** Called with the lock held. */
	private void stopStream() {
		streamOp = 0;
	}

	private void streamLoop() {
		try {
			while (true) {
				synchronized (this) {
					while (streamOp == 0)
						wait();
					send(nextStreamFrame());
				}
				Thread.sleep(periodMs);
			}
		} catch (IOException e) {
			log("write failed: " + e.getMessage());
			System.exit(1);
		} catch (InterruptedException e) {
			// exit
		}
	}

	/** Moves the position by --step and builds the next 0x45/0x47 frame. Lock held. */
	private byte[] nextStreamFrame() {
		long raw = (long) position + step;
		int turns = (int) Math.abs(Math.floorDiv(raw, (long) ppr));
		boolean wrapped = turns > 0;
		position = (int) Math.floorMod(raw, (long) ppr);
		revCounter = (revCounter + (step >= 0 ? turns : -turns)) & 0xFFFFFF;
		frameNo++;
		int w = positionWord(position, signals(position, wrapped), step >= 0);
		int r = ppr - 1;
		boolean full = streamOp == 0x47;
		byte[] f = new byte[full ? 15 : 11];
		f[0] = (byte) streamOp;
		f[1] = (byte) (w >> 16);
		f[2] = (byte) (w >> 8);
		f[3] = (byte) w;
		f[4] = (byte) (r & 0x7F);
		f[5] = (byte) ((r >> 7) & 0x7F);
		f[6] = (byte) ((r >> 14) & 0x0F);
		f[7] = 0;                    // lttl clear
		f[8] = status();
		f[9] = hiserr();
		f[10] = 0;                   // B10
		if (full) {
			f[11] = 0;               // B11 dirch
			putLE(f, 12, turns, 3);  // V1..V3: whole turns since the previous frame
		}
		return f;
	}

	/** A/B quadrature pattern advancing each frame; Z while the index (position 0) was passed. */
	private int signals(int pos, boolean passedIndex) {
		int q = frameNo & 3;
		if (step < 0)
			q = (4 - q) & 3;
		int a = (q == 1 || q == 2) ? 1 : 0;
		int b = (q == 2 || q == 3) ? 1 : 0;
		int z = (passedIndex || pos == 0) ? 1 : 0;
		return z | b << 1 | a << 2;
	}

	/** W = (Gray(pos) left-aligned in 18 bits) << 6 | dir << 3 | signals. */
	private int positionWord(int pos, int signals, boolean increasing) {
		int k = Integer.numberOfTrailingZeros(ppr); // ppr is a power of two
		int gray = pos ^ (pos >> 1);
		return ((gray << (18 - k)) << 6) | (increasing ? 0x08 : 0) | (signals & 0x07);
	}

	// ------------------------------------------------------------------ output and log

	/** One frame per write, flushed, at least gapMs after the previous one. Lock held. */
	private void send(byte[] frame) throws IOException, InterruptedException {
		long waitNanos = lastWriteNanos + gapMs * 1_000_000L - System.nanoTime();
		if (lastWriteNanos != 0 && waitNanos > 0)
			Thread.sleep(waitNanos / 1_000_000L, (int) (waitNanos % 1_000_000L));
		out.write(frame);
		out.flush();
		lastWriteNanos = System.nanoTime();
	}

	private static void log(String s) {
		System.err.println("[encoder] " + s);
		System.err.flush();
	}

	private static String hex2(int b) {
		return String.format("%02x", b & 0xFF);
	}

	private static String hex(byte[] a, int n) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < n; i++) {
			if (i > 0)
				sb.append(' ');
			sb.append(hex2(a[i]));
		}
		return sb.toString();
	}

	private static String name(int op) {
		switch (op) {
			case 0x20: return "SET ID -> ACK";
			case 0x21: return "SET PARAMS B (RAM) -> ACK";
			case 0x22: return "SET PARAMS PIC -> ACK";
			case 0x23: return "ACTIVATE -> ACK";
			case 0x24: return "SET REV COUNTER -> ACK";
			case 0x25: return "FREEZE to EEPROM -> ACK";
			case 0x40: return "READ ID";
			case 0x41: return "READ PARAMS B";
			case 0x42: return "READ PARAMS PIC + status";
			case 0x43: return "READ STATUS";
			case 0x44: return "READ SENSOR DATA";
			case 0x45: return "STREAM (short frames)";
			case 0x46: return "READ REV COUNTER";
			case 0x47: return "STREAM ABZ";
			case 0x48: return "READ PARAMS B + status";
			case 0x49: return "READ EEPROM PARAMS";
			default: return "?";
		}
	}
}
