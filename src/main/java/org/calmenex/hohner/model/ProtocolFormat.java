/*
 * Holds the single-byte codes of a serial device protocol: command opcodes, acknowledgement bytes
 * and one-bit error flags, with lookups from a code to its label. It also packs the identification
 * command frame, unpacks position fields spread over three received bytes using
 * Util.BinaryManipulation, and converts between angles and the ZPOS scale. Every member is static,
 * so no state is kept between calls.
 */
package org.calmenex.hohner.model;

public class ProtocolFormat {
	  
	/**
	 * 0x06(ACK): Positive Acknowledment
	 * 0x15(NAK): Negative Acknowledment
	 */
	public static final byte ACK = 0x06;
	public static final byte NAK = 0x15;

	/**
	 * SET COMMANDS
	 */
	//Set Id Device
	public static final byte SETIDENTIFICACIODEVICE = 0x20;
	//Set Params OPTO - ASIC
	public static final byte SETPARAMSICLNB = 0x21;
	//Set Params PIC
	public static final byte SETPARAMSPIC = 0x22; 
	//Set SPI/SSI
	public static final byte SETACTIVATE = 0x23; 
	//Set Rev. Counter
	public static final byte SETREVPERCOUNTER = 0x24;
	public static final byte SETFREEZEPARAMS = 0x25;

	/**
	 * READ COMMANDS
	 */
	public static final byte READID = 0x40;
	public static final byte READPARAMSICLNB = 0x41;
	public static final byte READPARAMSPIC = 0x42;
	public static final byte READREGISTER = 0x43; 
	public static final byte READSENSORDATATRANSMISSION = 0x44; 
	public static final byte READSENSORDATATRANSMISSIONCONTINUOUS = 0x45; 
	public static final byte READREVCOUNTER = 0x46;
	public static final byte READSENSORDATATRANSMISSIONCONTINUOUSABZ = 0x47;
	public static final byte READREALCONFIGURATIONPARAMS = 0x48;
	public static final byte READEEPROMFREEZEDPARAMS = 0x49;
	
	
	
	//TypeError
	public static final byte OPC = (byte)0x01;
	/**
	 * Each error flag owns its own bit, so one status byte can carry several errors at once.
	 */
	public static final byte LEN = (byte)0x02;
	public static final byte SPI = (byte)0x04;
	public static final byte NOV = (byte)0x08;
	public static final byte CFP = (byte)0x10;
	public static final byte PAR = (byte)0x20;
	public static final byte CNA = (byte)0x40;
	public static final byte FPE = (byte)0x80;
	
	
	/**
	 * Returns the label of a set command, or an empty string for any other byte, including every
	 * read command and SETFREEZEPARAMS.
	 */
	public static String typeComand(byte type){
		String s = "";
		switch (type){
		case SETIDENTIFICACIODEVICE : s = "Set Id Device"; break;
		case SETPARAMSICLNB : s = "Set Params OPTO - ASIC"; break;
		case SETPARAMSPIC : s = "Set Params PIC"; break;
		case SETACTIVATE : s = "Set SPI/SSI"; break;
		case SETREVPERCOUNTER : s = "Set Rev. Counter"; break;
		}
		return s;
	}
	
	
	/**
	 * The switch compares the whole byte, so a value with two flags set, such as 0x03, matches no
	 * case and yields an empty string.
	 */
	public static String TypeError(byte type){
		String s = "";
		switch (type){
		case OPC : s= "OPC"; break;
		case LEN : s= "LEN"; break;
		case SPI : s= "SPI"; break;
		case NOV : s= "NOV"; break;
		case CFP : s= "CFP"; break;
		case PAR : s= "PAR"; break;
		case CNA : s= "CNA"; break;
		case FPE : s= "FPE"; break;
		}
		return s;
	}
	
	public static String TypeErrorName(byte type){
		String s = "";
		switch (type){
		case OPC : s= "Wrong Operation Code"; break;
		case LEN : s= "Wrong Comand Length"; break;
		case SPI : s= "Access Error OPTO - ASIC"; break;
		case NOV : s= "Invalid Position, probably PACTIVE inactive"; break;
		case CFP : s= "Error setting parameters OPTO - ASIC"; break;
		case PAR : s= "Error setting parameters OPTO - ASIC"; break;
		case CNA : s= "Command not allowed, initialize device"; break;
		case FPE : s= "The number of EEPROM writes has been exceeded"; break;
		}
		return s;
	}
	
	/**
	 * Builds an 11-byte frame: opcode at byte 0, serial number in bytes 1-4, year in 5-6, month in
	 * 7, day in 8 and model number in 9-10. Multi-byte fields go least significant byte first, and
	 * higher bytes are dropped; a modelYear of 300 (0x012C) is sent as 0x2C then 0x01.
	 */
	public static byte[] generate_SETIDENTIFICACIODEVICE_Command(long serialNumber, int modelYear, int modelMonth, int modelDay, int modelNumber){
		byte[] command = new byte[11];
		//SETIDENTIFICACIODEVICE command byte (byte0):
		int commandPointer = 0;
		command[commandPointer++]= SETIDENTIFICACIODEVICE;
		
		//serialNumber byte[]:
		byte[] serialNumberByteArray = Util.BinaryManipulation.longToByteArray(serialNumber);
		for(int i=0; i<4; i++){
			command[commandPointer++]= serialNumberByteArray[i];
		}
		
		//modelYear 2 bytes
		byte[] modelYearByteArray = Util.BinaryManipulation.intToByteArray(modelYear);
		for(int i=0; i<2; i++){
			command[commandPointer++]= modelYearByteArray[i];
		}
		
		//modelMonth byte (byte7):	
		command[commandPointer++]= (byte)(modelMonth&(0xFF));
		
		//modelDay byte (byte8):	
		command[commandPointer++]= (byte)(modelDay&(0xFF));
		
		//modelNumber 2 bytes
		byte[] modelNumberByteArray = Util.BinaryManipulation.intToByteArray(modelNumber);
		for(int i=0; i<2; i++){
			command[commandPointer++]= modelNumberByteArray[i];
		}
		
		return command;
	}
	
	public static long getRessub(byte _Sd_1, byte _Sd_2, byte _Sd_3){
		byte[] aux = new byte[3];
		// Joins the low 7 bits of the first two bytes and the low 4 bits of the third into an
		// 18-bit value, with _Sd_1 lowest, then adds 1. Three zero bytes give 1.
		aux[0] = (byte)((_Sd_1&0x7F) | ((_Sd_2&0x01)<<7));
		aux[1] = (byte)(((_Sd_2>>1)&0x3F) | ((_Sd_3&0x03)<<6));
		aux[2] = (byte)((_Sd_3>>2)&0x03);
		return (Util.BinaryManipulation.byteArrayToLong(aux)+1);
	}
	
	public static long getGrayCode(byte _Sd_1, byte _Sd_2, byte _Sd_3){
		byte[] aux = new byte[3];
		// Reads _Sd_1:_Sd_2:_Sd_3 as 24 bits, most significant first, and drops the low 6 bits of
		// _Sd_3 to leave 18 bits. The mask after each shift removes the sign extension of negative
		// bytes.
		aux[0] = (byte)((_Sd_3>>6)&0x03);
		aux[0] |= (byte)((_Sd_2<<2)&0xFC);
		aux[1] = (byte)((_Sd_2>>6)&0x03);
		aux[1] |=(byte)((_Sd_1<<2)&0xFC);
		aux[2] = (byte)((_Sd_1>>6)&0x03);
		return (Util.BinaryManipulation.byteArrayToLong(aux));
	}
	
	public static int sexagesimalGradesToZPOS(Double grades, int resipo){
		int ZPOS_int = 0;
		try{
			// A null grades throws on unboxing and ends in the catch, so the method returns 0.
			// Example: 0.2 gives round(145.635) = 146; resipo 1 clears bit 0, keeping 146, and
			// resipo 2 clears bits 0-1, giving 144.
			ZPOS_int = (int)(Math.round(728.175d * grades));
			
			if (resipo == 1)
				ZPOS_int = ((ZPOS_int >> 1) << 1);
			else if (resipo == 2)
				ZPOS_int = ((ZPOS_int >> 2) << 2);
		}catch(Exception ex){System.out.println(ex.toString());}
		return ZPOS_int;
	}
	
	public static double ZPOSToSexagesimalGrades(double zPos){
		// This does not exactly undo the conversion above: 1.0 becomes 728, which maps back to
		// about 0.99976.
		return 0.0013732962543344662*zPos;
	}
}
