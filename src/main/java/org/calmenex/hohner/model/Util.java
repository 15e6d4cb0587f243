/*
 * Groups small static helpers: logarithms, little-endian byte and Gray-code arithmetic, parity and
 * bit reversal, date checks, digit-only strings and a resolution-to-index mapping. The Gray
 * decoders rely on bitsToRepresent, which relies on log2. The int and long array conversions each
 * round-trip with their inverse.
 */
package org.calmenex.hohner.model;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class Util {
	
	public static class LogarithmicOperations{
		public static double logb( double a, double b )
        {
                return Math.log(a) / Math.log(b);
        }
		public static double log2(double a){
			return logb(a, 2);
		}
	}

	
	public static class BinaryManipulation{
		public static int byteArrayToInt(byte[] b){
			int intVar = b[0];
			// Shifting left 24 and then unsigned right 24 keeps only the low 8 bits, so -1 becomes
			// 255. Bytes are read little-endian and at most 4 are used: {0x34, 0x12} gives 0x1234.
			// An empty array throws.
			intVar = intVar<<24>>>24;
			for(int i=1; (i<b.length && i<(Integer.SIZE/8)); i++){
				int tempIntVar = b[i];
				tempIntVar = tempIntVar<<24>>>24;
				for(int j=0; j<i; j++){
					tempIntVar = tempIntVar<<8;
				}
				intVar = intVar | tempIntVar;
			}
			return intVar;
		}
		
		public static int byteToInt(byte b){
			int intVar = (int)b;
			intVar = intVar<<24>>>24;
			return intVar;
		}
		
		public static byte[] intToByteArray(int in){
			byte[] intByteArray = new byte[(Integer.SIZE/8)];
		    for (int i = 0; i < intByteArray.length; i++) {
		        byte b = (byte) (in & 0xFF);
		        in = in >> 8;
		        intByteArray[i] = b;
		    }
		    return intByteArray;
		}
		
		public static long byteArrayToLong(byte[] b){
			long longVar = b[0];
			longVar = longVar<<56>>>56;
			for(int i=1; (i<b.length && i<(Long.SIZE/8)); i++){
				long tempLongVar = b[i];
				tempLongVar = tempLongVar<<56>>>56;
				for(int j=0; j<i; j++){
					tempLongVar = tempLongVar<<8;
				}
				longVar = longVar | tempLongVar;
			}
			return longVar;
		}
		
		public static long byteToLong(byte b){
			long longVar = (long)b;
			longVar = longVar<<56>>>56;
			return longVar;
		}
		
		public static byte[] longToByteArray(long l){
			byte[] longByteArray = new byte[(Long.SIZE/8)];
		    for (int i = 0; i < longByteArray.length; i++) {
		        byte b = (byte) (l & 0xFF);
		        l = l >> 8;
		        longByteArray[i] = b;
		    }
		    return longByteArray;
		}
		
		public static long bitsToRepresent(double value){
			double precissionBitsD = Util.LogarithmicOperations.log2(value);
			long precissionBitsL = Math.round(precissionBitsD);
			// Rounds log2 up to a whole number. For 5, log2 is 2.32, which rounds to 2 and is
			// raised to 3. For 1000, log2 is 9.97, which rounds to 10 and stays 10.
			if((precissionBitsD-precissionBitsL) > 0.0)
				precissionBitsL = precissionBitsL + 1;
			return precissionBitsL;
		}
		
		public static long decodeGray(long gray){
			long natural = 0;
			// XORs the value with all of its right shifts: 6 (110) gives 6 ^ 3 ^ 1 = 4. The
			// unsigned shift lets a negative input reach zero.
			while (gray != 0) {
				natural ^= gray;
				gray >>>= 1;
			}
			
			return natural;
		}
		
		public static long decodeGrayLimitedToMaxRepresentedValue(long gray, long maxRepresentedValue){
			long necessaryBits = bitsToRepresent((double)maxRepresentedValue);
			return decodeGrayLimitedToBitsToConsider(gray, necessaryBits);
		}
		
		
		public static long decodeGrayLimitedToBitsToConsider(long gray, long bitsToConsider){
			long mask = (long)Math.pow(2.0, (double)bitsToConsider)-1;			
			return decodeGray(gray&mask);
		}
		
		public static long decodeGrayLimitedToMaxRepresentedValueSimmetricallyCapped(long gray, long maxRepresentedValue){
			long delta = 0, bits;
			long necessaryBits = bitsToRepresent((double)maxRepresentedValue);
			double maxValueWithNecessaryBits = Math.pow(2.0, (double)necessaryBits);
			// delta counts the codes above maxRepresentedValue in the full bit range, rounded down
			// to even. For 1000, 10 bits give 1024, so delta is 24.
			if(maxValueWithNecessaryBits > (double)maxRepresentedValue){
				double notUsedValues = maxValueWithNecessaryBits - (double)maxRepresentedValue;
				if((notUsedValues%2) != 0){
					notUsedValues -= 1.0;
				}
				delta = (long)notUsedValues;
			}
			// The decoded value is then scaled by max/(max+delta) and truncated, so with max 1000
			// a decoded 1023 becomes 999.
			bits = decodeGrayLimitedToBitsToConsider(gray, necessaryBits);
			
			// scale the decoded value down to the really used range
			bits = (long)((double)maxRepresentedValue/(double)(maxRepresentedValue+delta)*bits);
			
			return  bits;
		}
		
		
		public static long decodeGrayLimitedToMaxRepresentedValueSimmetricallyCapped2(long gray, long maxRepresentedValue){
			return  0;
		}
		
		public static byte addParityBit(byte bt){
			byte aux = bt;
			int parity = 0;
			// Counts the ones in bits 0-6 and sets bit 7 when the count is odd. When the count is
			// even, bit 7 stays as given: 0x07 gives 0x87, and 0x03 stays 0x03.
			for(int i=0; i<(Byte.SIZE-1);i++){
				parity+= aux&0x01;
				aux = (byte)(aux>>1);
			}
			if((parity%2)==0)
				return bt;
			else
				return (byte)(bt|0x80);			
		}
		
		public static byte reverseByte(byte bt){
			byte aux = 0, bit_i;
			for(int i=0; i<Byte.SIZE; i++){
				// Bit i moves to bit 7 - i, and the mask drops the sign extension of bt >> i. For
				// example, 0x0F gives 0xF0.
				bit_i = (byte)((bt>>i)&0x01);
				bit_i = (byte)(bit_i << (7 - i));
				aux = (byte)(aux|bit_i);
			}
			return aux;
		}
	}
	
	public static class DateManipulation{
		public static String getCurrentDate(){
	    	DateFormat df = new SimpleDateFormat("dd/MM/yyyy");
			Date today = Calendar.getInstance().getTime();        
			String reportDate = df.format(today);
			return reportDate;
	    }
		public static boolean isStringADateInConcreteFormat(String strDate, String format){
			// Any Throwable, including one from an invalid pattern, gives false. Parsing is
			// lenient and need not consume the whole string, so trailing text can still pass.
			try{
				SimpleDateFormat parserSDF=new SimpleDateFormat(format);
				parserSDF.parse(strDate);
				return true;
			}catch(Throwable t){
				return false;
			}				
		}
	}
	
	public static class StringManipulation{
		public static boolean isNaturalNumber(String str){
			// null or empty
		    if (str == null) return false;
		    int length = str.length();
		    if (length == 0) return false;
		 
		    int i = 0;
		 
		    for (;i < length; i++) {
		        char c = str.charAt(i);
		        // Only the ASCII digits 0-9 pass; a sign or point fails. No length limit applies.
		        if (c <= '/' || c >= ':') {
		            return false;
		        }
		    }
		    return true;
		}
	}
	
	public static class RessolutionOperations{
		public static int ressolutionToComboIndex(Integer ressolution){				
			if(ressolution == null)
				return 0;
			
			int value = ressolution;
			
			// Integer division sends each run of four values to one index: 12 and 15 both give 3.
			return value/4;
		}
	}
	
	
	
}
