/*
 * Maps a 64-byte page that holds two 16-byte text fields, a 32-bit CRC value, a 24-byte report
 * number and a 32-bit key at offset 60. unpack fills the public fields from the array, and pack
 * builds a fresh array from them using the same offsets.
 */
package sensors14048;

/*
 * Класс соответствия параметров шаблону
 * 
 * Copyright
 * BoardID
 * coreCRC32
 * reportNumberFinalTesting
 * 
 * 
 * 
 offset size   	name						Default
 0 		16  	Copyright
 16		16		BoardID				  	A6043DA
 32		4 		Core CRC32S2			0
 36		24		ReportNumberFinalTesting
 EOP 			char 4 						60 	“ \n\n\n\n ” 
 */
public class Page0v1 {
	
	public String	copyright = "";
	public String	boardID = "";
	public int		coreCRC32 = 0;
	public String   reportNumberFinalTesting="";
	public int		key = 0;   // \n\n\n\n 
	
	public int unpack(byte[] data){
		
		copyright ="";
		// Reading stops at the first zero byte, so padding is dropped. A field with no zero byte
		// yields all 16 chars.
		for(int i=0;i<16;i++){
			if(data[i] != 0)
				copyright += (char) (data[i]);
			else
				break;
		}
		
		boardID = "";
		for(int i=0;i<16;i++){
			if(data[16 + i] != 0)
				boardID += (char) (data[16 +i]);
			else
				break;
		}
		
		coreCRC32 = ( data[ 32 ] & 0xFF ) +
				(( data[33] & 0xFF ) << 8) +
				(( data[34] & 0xFF ) << 16) +
				(( data[35] & 0xFF ) << 24);
		
		
		reportNumberFinalTesting ="";
		for(int i=0;i<24;i++){
			if(data[36 + i] != 0)
				reportNumberFinalTesting += (char) (data[36 + i]);
			else
				break;
		}
		
		key =  	( data[60] & 0xFF ) +
				(( data[61] & 0xFF ) << 8) +
				(( data[62] & 0xFF ) << 16) +
				(( data[63] & 0xFF ) << 24);
				
		return 0;
	}
	
	
	public byte[] pack() {
		
		byte[] data = new byte[64];
		
		// Shorter text is padded with zero bytes and longer text is cut. unpack therefore gives
		// the string back unless it held a zero char or was longer than the field.
		for(int i=0;i<16;i++)
			if( i < copyright.length() )
				data[0+i] = (byte) (copyright.toCharArray() [i]);
			else
				data[0+i] = 0;
		
		for(int i=0;i<16;i++){
			if( i < boardID.length() )
				data[16+i] = (byte) (boardID.toCharArray()[ i ]);
			else
				data[16+i] = 0;
		}
		
		// Least significant byte first, matching the order read in unpack.
		data[32] = (byte)  ( coreCRC32 );
		data[33] = (byte)  (coreCRC32 >> 8);
		data[34] = (byte)  (coreCRC32 >> 16);
		data[35] = (byte)  (coreCRC32 >> 24);
		
		for(int i=0;i<24;i++)
			if(i < reportNumberFinalTesting.length() )
				data[36+i] = (byte) (reportNumberFinalTesting.toCharArray()[ i ]);
			else
				data[36+i] = 0;
		
		data[60] = (byte) key;
		data[61] = (byte) (key  >> 8);
		data[62] = (byte) (key >> 16);
		data[63] = (byte) (key >> 24);
		
		return data;
	}
	
	

}
