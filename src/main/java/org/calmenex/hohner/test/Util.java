/*
 * Static helpers in three nested classes: little-endian conversion between byte arrays and int or
 * long values, Gray-code decoding, parity and bit reversal of single bytes, today's date as text,
 * date-pattern checks and digit-only string checks. The methods share no state and can be called
 * in any order.
 */
package org.calmenex.hohner.test;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class Util {
    public static  class BinariManipulation{
        /**
         * Reads b[0] as the least significant byte and uses at most four bytes, each masked to
         * 0..255 by the shift pair and then moved up 8 bits per position; {0x01, 0x02} gives
         * 0x0201 = 513. An empty array throws on b[0].
         */
        public static int byteArrayToInt(byte[] b) {
            int intVar = b[0];	
            intVar = (intVar << 24) >>> 24;
            for (int i = 1; i < b.length && i < 4; i++) {
               int tempIntVar = b[i];	
               tempIntVar = (tempIntVar << 24) >>> 24;
               for(int j = 0; j < i; j++) {
            	   tempIntVar = tempIntVar << 8;
               }
               intVar |= tempIntVar;
            }
            return intVar;
         }
         public static int byteToInt(byte b) {
             int intVar = b;	
             intVar = (intVar << 24) >>> 24;
             return intVar;
          }
         
         /**
          * Writes the least significant byte first, so byteArrayToInt on the result gives back the
          * same int.
          */
         public static byte[] intToByteArray(int in) {
             byte[] intByteArray = new byte[4];
             for(int i = 0; i < 4; i++) {
            	 byte b = (byte) (in & 0xFF);
            	 in = in >> 8;
            	 intByteArray[i] = b;
             }
             return intByteArray;
          }
         
         /**
          * Same little-endian scheme as byteArrayToInt, capped at eight bytes.
          */
         public static long byteArrayToLong(byte[] b) {
            long longVar = b[0];	
            longVar = (longVar << 56) >>> 56;
            for (int i = 1; i < b.length && i < 8; i++) {
               long tempLongVar = b[i];	
               tempLongVar = (tempLongVar << 56) >>> 56;
               for(int j = 0; j < i; j++) {
            	   tempLongVar = tempLongVar << 8;
               }
               longVar |= tempLongVar;
            }
            return longVar;
         }
         public static long byteToLong(byte b) {
             long longVar = b;	
             longVar = (longVar << 56) >>> 56;
             return longVar;
          }
         
         public static byte[] longToByteArray(long l) {
             byte[] longByteArray = new byte[8];
             for(int i = 0; i < 8; i++) {
            	 byte b = (byte) (l & 0xFF);
            	 l = l >> 8;
            	 longByteArray[i] = b;
             }
             return longByteArray;
          }
         
         /**
          * XORs the value with every right shift of itself; gray 6 (110) gives 6 ^ 3 ^ 1 = 4
          * (100). The unsigned shift lets negative inputs reach zero and end the loop.
          */
         public static long decodeGray(long gray){
        	    
       		 long natural = 0;
       		 while(gray != 0){
       			 natural ^= gray;
       			 gray >>>= 1;
       		 }
       		return natural;
       	}
         
         /**
          * Counts ones in bits 0 to 6 only; an odd count sets bit 7 so the byte holds an even
          * number of ones, e.g. 0x01 becomes 0x81 while 0x03 is returned as is.
          */
         public static byte addParityBit(byte bt){
        	byte aux = bt;
        	int parity = 0;
        	for (int i = 0; i < 7; i++)
	        {
	            parity += (aux & 0x1);
	            aux >>= 1;
	        }
        	if(parity % 2 == 0)
	        	return bt;
        	else
	        	return (byte) (bt | (0x1 << 7));
         }
         /**
          * Moves bit i to bit 7 - i; 0x01 becomes 0x80, which is -128 as a byte.
          */
         public static byte reverseByte(byte bt){
        	 byte aux = 0;
        	 for(int i = 0; i < 8; i++){
        		 byte bit_i = (byte) ((bt >> i) & 0x1);
        		 bit_i <<= (7 - i);
        		 aux |= bit_i;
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
            // Any failure, including a bad pattern or a null string, yields false; parse can
            // accept text that only begins with a matching date, and the default lenient parsing
            // accepts values such as month 13.
            try{
                //We used the parse() function to chech if the strDate is a date
            	SimpleDateFormat parserSDF = new SimpleDateFormat(format);
                parserSDF.parse(strDate);
                return true;
            } catch (Throwable t){
                return false;
            }
        }
    }
    
    public static class StringManipulation{
        public static boolean isNaturalNumber(String str){
            if(str == null)
                return false;
                
            int length = str.length();
            if(length==0)
                return false;
            
            for(int i = 0; i < length; i++){
            	char c = str.charAt(i);
                // The characters '/' and ':' sit just before '0' and just after '9', so only ASCII
                // digits pass; signs are rejected and there is no length limit.
                if(c <= '/' || c >= ':')
                    return false;
            }
            return true;
        }
     }
}
