/*
 * Groups stateless static helpers in nested classes. They cover logarithms; int and long packing,
 * least significant byte first; Gray decoding limited to a bit width; parity and bit reversal on
 * single bytes; a resolution-to-index mapping; date formatting and parsing; and a digit-only
 * string check. The Gray helpers build on bitsToRepresent and decodeGray, and bitsToRepresent
 * builds on log2.
 */
package org.calmenex.hohner.protocol;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class Util {	
	public static class LogarithmicOperations{
		public static double log2(double a){
			return logb(a, 2);
		}
		
		/**
		 * Uses change of base, ln a / ln b, so logb(8, 2) gives 3 up to floating-point rounding;
		 * an a of 0 gives negative infinity and a negative a gives NaN.
		 */
		public static double logb(double a, double b){
			return Math.log(a) / Math.log(b);    
		}
	}
	
	
	public static class BinaryManipulation {
		/**
		 * byteArrayToInt
		 * Convierte un byte array en donde el primer byte es el menos significativo.
		 */
		public static int byteArrayToInt(byte[] b){
			// b[0] is read without a check, so an empty array throws. At most four bytes are used,
			// each shifted 8 bits per position: {0x34, 0x12} gives 0x1234.
			int intVar = byteToInt(b[0]);
			for(int i = 1; (i < b.length) && (i < 4); i++){
				int tempIntVar = byteToInt(b[i]);
				for(int j = 0; j < i; j++){
					tempIntVar = tempIntVar << 8;
				}
				intVar |= tempIntVar;
			}
			return intVar;
		}
		
		public static int byteToInt(byte b){
			int intVar = b;
			// Shifting left 24 and then unsigned right 24 keeps only the low 8 bits, giving 0 to
			// 255, so byte -1 becomes 255.
			intVar = intVar << 24;
			intVar = intVar >>> 24;
			return intVar;
		}
		
		/**
		 * intToByteArray
		 * Convierte un int en un byte array donde el primer byte es el menos significativo.
		 */
		public static byte[] intToByteArray(int in){
			byte[] intByteArray = new byte[4];
			for(int i = 0; i < 4; i++){
				// The low byte is masked before each shift, so sign extension never leaks in: -1
				// gives FF FF FF FF and 0x1234 gives 34 12 00 00.
				byte b = (byte)(in &0xFF);
				in = in >> 8;
				intByteArray[i] = b;
			}
			return intByteArray;
		}
		
		/**
		 * byteArrayToLong
		 * Convierte un byte array en donde el primer byte es el menos significativo.
		 */
		public static long byteArrayToLong(byte[] b){
			// Same scheme as byteArrayToInt but for up to eight bytes; it also throws on an empty
			// array.
			long longVar = byteToLong(b[0]);
			for(int i = 1; (i < b.length) && (i < 8); i++){
				long tempLongVar = byteToLong(b[i]);
				for(int j = 0; j < i; j++){
					tempLongVar = tempLongVar << 8;
				}
				longVar |= tempLongVar;
			}
			return longVar;
		}
		
		public static long byteToLong(byte b){
			long longVar = b;
			longVar = longVar << 56;
			longVar = longVar >>> 56;
			return longVar;
		}
		
		/**
		 * longToByteArray
		 * Convierte un long en un byte array donde el primer byte es el menos significativo.
		 */
		public static byte[] longToByteArray(long l){
			byte[] longByteArray = new byte[8];
			for(int i = 0; i < 8; i++){
				byte b = (byte)(l &0xFF);
				l = l >> 8;
				longByteArray[i] = b;
			}
			return longByteArray;
		}

		/**
		 * bitsToRepresent
		 * Number of bits needed to represent the given value.
		 */
		public static long bitsToRepresent(double value) {
			double precissionBitsD = LogarithmicOperations.log2(value);
			// Rounds log2 up to a whole number. 1000 gives 9.97, which rounds to 10; 513 gives
			// 9.003, which rounds to 9 and is then raised to 10; an exact power such as 1024 stays
			// at 10.
			long precissionBitsL = Math.round(precissionBitsD);
			if((precissionBitsD - precissionBitsL) > 0){
				// rounded down, so round up instead
				precissionBitsL++;
			}
			
			return precissionBitsL;
		}

		public static long decodeGray(long gray) {
			long natural = 0;
			// XORs the value with every right shift of itself, and >>> lets the loop end for
			// negative input too. Example: Gray 6 (110) gives 6 ^ 3 ^ 1 = 4 (100).
			while(gray != 0){
				natural = natural ^ gray;
				gray = gray >>> 1;
			}
			return natural;
		}

		public static long decodeGrayLimitedToMaxRepresentedValue(
				long gray, long maxRepresentedValue) {
			long necessaryBits = Util.BinaryManipulation.bitsToRepresent(maxRepresentedValue);
			return decodeGrayLimitedToBitsToConsider(gray, necessaryBits);
		}

		public static long decodeGrayLimitedToBitsToConsider(long gray, long bitsToConsider) {
			// Keeps only the lowest bitsToConsider bits before decoding; 10 bits give mask 1023.
			long mask = (long)Math.pow(2, bitsToConsider) - 1;
			long trunkedGray = gray & mask;
			return decodeGray(trunkedGray);
		}

		public static long decodeGrayLimitedToMaxRepresentedValueSimmetricallyCapped(
				long gray, long maxRepresentedValue) {
			long necessaryBits = Util.BinaryManipulation.bitsToRepresent(maxRepresentedValue);
			// delta counts the codes the bit width holds beyond maxRepresentedValue, rounded down
			// to even. Example: max 1000 needs 10 bits and 1024 - 1000 = 24, so decoded values
			// scale by 1000/1024 and 512 maps to 500; max 1001 gives 23, lowered to 22.
			long delta = 0;
			double maxValueWithNecessaryBits = Math.pow(2, necessaryBits);
			if(maxValueWithNecessaryBits > maxRepresentedValue){
				double discartedValues = maxValueWithNecessaryBits - (double)maxRepresentedValue;
				if((discartedValues % 2) != 0){
					discartedValues--;
				}
				delta = (long)discartedValues;
			}
			long bits = decodeGrayLimitedToBitsToConsider(gray, necessaryBits);
			return (long)(((double)maxRepresentedValue/(maxRepresentedValue + delta)) * bits);
		}

		public static long decodeGrayLimitedToMaxRepresentedValueSimmetricallyCapped2(
				long gray, long maxRepresentedValue) {
			return 0;
		}

		public static byte addParityBit(byte bt) {
			byte aux = bt;
			// Counts the ones in bits 0 to 6 only. Example: 0x07 has three ones and returns 0x87,
			// while 0x03 comes back unchanged.
			int parity = 0;
			for(int i =0 ; i < 7; i++){
				parity += aux & 0x01;
				aux = (byte) (aux >> 1);
			}
			
			// set bit 7 so that the byte has an even number of ones
			if((parity % 2) == 0){
				return bt;
			}else{
				return (byte)(bt | 0x80);
			}
		}

		public static byte reverseByte(byte bt) {
			// Moves bit i to bit 7 - i, with the 0x01 mask dropping sign extension; 0x01 gives
			// 0x80 and 0x0F gives 0xF0.
			byte aux = 0;
			for(int i = 0; i < 8; i++){
				byte bit_i = (byte)((bt >> i) & 0x01);
				bit_i = (byte)(bit_i << (7 - i));
				aux = (byte)(aux | bit_i);
			}
			return aux;
		}
	}
	
	public static class RessolutionOperations{
		public static int ressolutionToComboIndex(Integer ressolution){
			// A null resolution maps to index 0; any other value is divided by 4 in integer
			// division, so 13 gives 3 and 16 gives 4.
			if(ressolution == null){
				return 0;
			}
			int value = ressolution;
			return value / 4;
		}
	}
	
	public static class DateManipulation{
		public static String getCurrentDate(){
			// Uses the default time zone and locale, with a new formatter built on each call.
			DateFormat df= new SimpleDateFormat("dd/MM/yyyy");
			//get current date time with Calendar()
			Calendar cal = Calendar.getInstance();
			Date today = (cal.getTime());
			String reportDate = df.format(today);
			return reportDate;
		}
		
		public static boolean isStringADateInConcreteFormat(String strDate, String format) {
			// Any Throwable, from an invalid pattern or from text the parser rejects, gives false.
			// parse(String) reads from the start and need not use the whole string.
			try {
			    SimpleDateFormat parserSDF = new SimpleDateFormat(format);
			    parserSDF.parse(strDate);
			    return true;
			} catch (Throwable t ) { 
				return false; 
			} 
		}
	}
	
	public static class StringManipulation{
		public static boolean isNaturalNumber(String str)
		{
		  if(str == null)
			  return false;
			int length = str.length();
			if(length == 0)
				return false;
			
		  for (int i = 0; i < length; i++)
		  {
			char c = str.charAt(i);
			// ASCII '0' to '9' lie between '/' and ':', so only digits pass: "007" is accepted,
			// "-1" is rejected, and length has no limit.
			if (c <= '/' || c >= ':')
			{
			  return false;
			}
		  }
		  return true;
		}
	}
}
