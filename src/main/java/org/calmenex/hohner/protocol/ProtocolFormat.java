/*
 * Holds the byte codes of a serial command protocol and static helpers around them. Lookups turn
 * command and error codes into text, one builder packs the identification command frame, and
 * conversions either rebuild values spread across three received bytes or convert between degrees
 * and position units. Multi-byte values go through Util.BinaryManipulation, least significant byte
 * first. Everything is static with no shared state, so calls can come in any order.
 */
package org.calmenex.hohner.protocol;

public class ProtocolFormat{
		
	//********************************************
	//Propietats del protocol
	//********************************************
	/* Codis de Control de caracters */
	public static final byte ACK = 0x06; // Accepted TX Frame
	public static final byte NAK = 0x15; // Rejected TX Frame
	
	/* Codis de Comandes */
	public static final byte SETIDENTIFICACIODEVICE = 0x20;
	public static final byte SETPARAMSICLNB = 0x21;
	public static final byte SETPARAMSPIC = 0x22;
	public static final byte SETACTIVATE = 0x23;
	public static final byte SETREVPERCOUNTER = 0x24;
	public static final byte SETFREEZEPARAMS = 0x25;
	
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
	/* Codis d'Errades */
	public static final byte OPC = 0x01; // Wrong Operation Code
	public static final byte LEN = 0x02; // Wrong Comand Length
	public static final byte SPI = 0x04; // Access Error OPTO - ASIC
	public static final byte NOV = 0x08; // Invalid Position, probably PACTIVE inactive
	public static final byte CFP = 0x10; // Error setting parameters OPTO - ASIC
	public static final byte PAR = 0x20; // Error setting parameters OPTO - ASIC
	public static final byte CNA = 0x40; // Command not allowed, initialize device
	public static final byte FPE = (byte)0x80; // The number of EEPROM writes has been exceeded
	
	//********************************************
	//Metodes de Clase
	//********************************************
	//------------------------
	//Util
	//------------------------
	public static String typeComand(byte type) {
		// Only the five set commands have names; any other code, including every read code, gives
		// an empty string.
		switch(type){
		case SETIDENTIFICACIODEVICE:
			return "Set Id Device";
		case SETPARAMSICLNB:
			return "Set Params OPTO - ASIC";
		case SETPARAMSPIC:
			return "Set Params PIC";
		case SETACTIVATE:
			return "Set SPI/SSI";
		case SETREVPERCOUNTER:
			return "Set Rev. Counter";
		}
		return "";
	}
	
	public static String TypeError(byte TypeError){
		// The switch matches exact values, so a byte with more than one error bit set, such as
		// 0x03, gives an empty string.
		switch(TypeError){
		case OPC: return "OPC";
		case LEN: return "LEN";
		case SPI: return "SPI";
		case NOV: return "NOV";
		case CFP: return "CFP";
		case PAR: return "PAR";
		case CNA: return "CNA";
		case FPE: return "FPE";
		}
		return "";
	}
	
	public static String TypeErrorName(byte TypeError){
		switch(TypeError){
		case OPC: return "Wrong Operation Code";
		case LEN: return "Wrong Comand Length";
		case SPI: return "Access Error OPTO - ASIC";
		case NOV: return "Invalid Position, probably PACTIVE inactive";
		case CFP: return "Error setting parameters OPTO - ASIC";
		case PAR: return "Error setting parameters OPTO - ASIC";
		case CNA: return "Command not allowed, initialize device";
		case FPE: return "The number of EEPROM writes has been exceeded";
		}
		return "";
	}

	//-------------------------------------------
	//Generacio de Comandes
	//-------------------------------------------
	/**
	 * generate_SETIDENTIFICACIODEVICE_Command
	 * 
	 * Builds the 11-byte identification command: opcode, 4 bytes of serial number,
	 * 2 bytes of year, 1 byte of month, 1 byte of day and 2 bytes of model number,
	 * all multi-byte values least significant byte first.
	 */
	public static byte[] generate_SETIDENTIFICACIODEVICE_Command(long SerialNumber,
			int ManufactureYear, int ManufactureMonth, int ManufactureDay,
			int ModelNumber) {
		// The layout is 1 opcode + 4 serial + 2 year + 1 month + 1 day + 2 model bytes = 11, and
		// commandPointer ends at exactly 11.
		int commandSize = 11;
		byte[] command = new byte[commandSize];
		int commandPointer = 0;
		command[commandPointer++] = SETIDENTIFICACIODEVICE;
		{
			// longToByteArray returns 8 little-endian bytes and only the low four are copied, so
			// serial 0x01020304 is sent as 04 03 02 01 and higher bits are dropped.
			byte[] serialNumberByteArray = Util.BinaryManipulation.longToByteArray(SerialNumber);
			for(int i = 0; i < 4; i++){
				command[commandPointer++] = serialNumberByteArray[i]; 
			}
		}
		{
			byte[] manufactureYearByteArray = Util.BinaryManipulation.intToByteArray(ManufactureYear);
			for(int i = 0; i < 2; i++){
				command[commandPointer++] = manufactureYearByteArray[i]; 
			}
		}
		// The mask keeps only the low byte, so a value above 255 wraps: 257 is sent as 1.
		command[commandPointer++] = (byte)(ManufactureMonth & 0xFF);
		command[commandPointer++] = (byte)(ManufactureDay & 0xFF);
		{
			// Only the low two bytes are sent, so model 0x0102 is written as 02 01.
			byte[] modelNumberByteArray = Util.BinaryManipulation.intToByteArray(ModelNumber);
			for(int i = 0; i < 2; i++){
				command[commandPointer++] = modelNumberByteArray[i]; 
			}
		}
		return command;
	}
	
	//-------------------------------------------
	//Conversio de senyals en valors comprensibles
	//-------------------------------------------
	public static long getRessub(byte spi1, byte spi2, byte spi3) {
			// Builds an 18-bit little-endian field: bits 0 to 6 of spi1, then bits 0 to 6 of spi2,
			// then bits 0 to 3 of spi3, starting from the least significant end.
			byte[] aux = new byte[3];
			aux[0] = (byte)((spi1 & 0x7F) | ((spi2 & 0x01) << 7));
			aux[1] = (byte)(((spi2 >> 1) & 0x3F) | ((spi3 & 0x03) << 6));
			aux[2] = (byte)((spi3 >> 2) & 0x03);
			
			// One is added to the assembled field, so all-zero bytes give 1, and spi1 = 0x7F with
			// the others zero gives 128.
			return Util.BinaryManipulation.byteArrayToLong(aux) + 1;
	}
	
	public static long getGrayCode(byte spi1, byte spi2, byte spi3) {
		// Equals (spi1 << 10) | (spi2 << 2) | the top two bits of spi3, with each byte taken
		// unsigned; the masks drop the sign extension of shifted negative bytes. Example: spi1 =
		// 0x01, spi2 = 0x00, spi3 = 0x80 gives 1024 + 2 = 1026.
		byte[] aux = new byte[3];
		aux[0] = (byte)((spi3 >> 6) & 0x03);
		aux[0] |= (byte)((spi2 << 2) & 0xFC);
		aux[1] = (byte)((spi2 >> 6) & 0x03);
		aux[1] |= (byte)((spi1 << 2) & 0xFC);
		aux[2] = (byte)((spi1 >> 6) & 0x03);		
		
		return Util.BinaryManipulation.byteArrayToLong(aux);
	}
	public static int sexagesimalGradesToZPOS(Double grades, int resipo){
		int ZPOS_int = 0;
		try{
			// Scales and rounds to a whole count. A null grades fails on unboxing, and the catch
			// turns that into a printed message and a result of 0.
			ZPOS_int = (int)Math.round(728.175 * grades);
			// resipo 1 clears the lowest bit and resipo 2 clears the two lowest bits; any other
			// value leaves the count unchanged. Example: a rounded 731 becomes 730 with resipo 1
			// and 728 with resipo 2.
			if(resipo == 1){
				ZPOS_int = ZPOS_int >> 1;
				ZPOS_int = ZPOS_int << 1;
			}else if(resipo == 2){
				ZPOS_int = ZPOS_int >> 2;
				ZPOS_int = ZPOS_int << 2;
			}
		}catch(Exception ex){
			System.out.println(ex.toString());
		}
		return ZPOS_int;
	}
	
	public static double ZPOSToSexagesimalGrades(double ZPOS){
		// The factor is about the reciprocal of 728.175, so this roughly undoes
		// sexagesimalGradesToZPOS apart from its rounding and cleared bits; 728 gives about
		// 0.9998.
		return 0.0013732962543344662 * ZPOS;
	}

}
