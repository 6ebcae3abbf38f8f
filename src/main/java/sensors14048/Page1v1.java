/*
 * Maps a 64-byte encrypted page holding a 32-bit CRC value, a 24-byte report number and 36 bytes
 * of comments. pack applies TEA with the given key after filling the bytes, and unpack applies it
 * before reading them.
 */
package sensors14048;

/*
 
 offset 	size 	name							Default
 0 		4		Application CRC32
 4 		24		Report number board testing
 28		36		Comments
 */

public class Page1v1 {
	
	public int appCRC32 = 0;
	public String reportNumberBoardTesting = "";
	public String comments = "";
	
	public int unpack(byte[] data,long [] key){
		
		// The fields are read from the same array after TEA.decrypt, so that call must come first.
		TEA.decrypt(data, key);
		
		appCRC32 = ( data[ 0 ] & 0xFF ) +
				(( data[1] & 0xFF ) << 8) +
				(( data[2] & 0xFF ) << 16) +
				(( data[3] & 0xFF ) << 24);
		
		reportNumberBoardTesting = "";
		for(int i=0;i<24;i++){
			if(data[4 + i] != 0)
				reportNumberBoardTesting += (char) (data[4 + i]);
			else
				break;
		}
		
		comments = "";
		// Stops at the first zero byte. A field with no zero yields all 36 chars.
		for(int i=0;i<36; i++){
			if(data[28 + i] != 0)
				comments += (char) (data[28 + i]);
			else
				break;
		}
		
		return 0;
	}
	

	
	public byte[] pack(long [] key) {
		
		byte[] data = new byte[64];
		
		data[0] = (byte)  ( appCRC32 );
		data[1] = (byte)  (appCRC32 >> 8);
		data[2] = (byte) (appCRC32 >> 16);
		data[3] = (byte) (appCRC32 >> 24);
		
		// Pads short text with zeros and cuts long text to the 24-byte width.
		for(int i=0;i<24;i++)
				if( i < reportNumberBoardTesting.length() )
					data[4+i] = (byte) (reportNumberBoardTesting.toCharArray()[ i ]);
				else
					data[4+i] = 0;
		
		for(int i=0;i<36;i++)
			if( i < comments.length() )
				data[28 + i] = (byte) (comments.toCharArray()[ i ]);
			else
				data[28+i] = 0;

		TEA.encrypt(data, key);
		
		return data;
	}

}
