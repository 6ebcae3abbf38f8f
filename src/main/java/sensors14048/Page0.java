/*
 * Converts a 64-byte configuration page to and from five text fields and a 32-bit key. unpack
 * reads fixed slices of the array, and pack writes the same slices into a new 64-byte array, so
 * the offsets in the two methods must match. The public fields carry the values between the two
 * calls.
 */
package sensors14048;

/*
 * Класс соответствия 
 * 
 * Конфигурация

Offset 	Parameter 		Size 			Offset 	Default Value 
0 		Copyright 		String 7 		0 	
 16 		BoardID 		String 15 		16 	“ PileGauge ” 
 32		SerialNumber 	String 15 		32 	“ 00000000000000 ” 
 48 		DateManufacture String 7 		48 	“ aannddd ” 
 56 		Tester ID 		String 3 		56 	“ aaa ” 
 60 		EOP 			char 4			60 	“ \n\n\n\n ” 
 */
public class Page0 {
	
	public String	copyright ="";
	public String	boardID ="";
	public String	serialNumber ="";
	public String	dateManufacture ="";
	public String	testerID ="";
	public int		key = 0;   // \n\n\n\n 
	
	/**
	 * data needs at least 64 bytes. Each zero byte becomes a space, so every string comes out at
	 * full field width (16, 16, 16, 8 and 4 chars). Always returns 0.
	 */
	public int unpack(byte[] data){
		
		copyright ="";
		for(int i=0;i<16;i++){
			if(data[i] != 0)
				copyright += (char) (data[i]);
			else
				copyright += " ";
		}
		
		boardID = "";
		for(int i=0;i<16;i++){
			if(data[16 + i] != 0)
				boardID += (char) (data[16 +i]);
			else
				boardID += " ";
		}
		
		serialNumber ="";
		for(int i=0;i<16;i++){
			if(data[32 + i] != 0)
				serialNumber += (char) (data[32  + i]);
			else
				serialNumber += " ";
		}
		
		dateManufacture ="";
		for(int i=0;i<8;i++){
			if(data[48 + i] != 0)
				dateManufacture += (char) (data[48 + i]);
			else
				dateManufacture += " ";
		}
		
		testerID ="";
		for(int i=0;i<4;i++){
			if(data[56 + i] != 0)
				testerID += (char) (data[56 + i]);
			else
				testerID += " ";
		}
		
		// Little-endian: byte 60 is the lowest, so four 0x0A bytes give 0x0A0A0A0A, or 168430090.
		key =  	( data[60] & 0xFF ) +
				(( data[61] & 0xFF ) << 8) +
				(( data[62] & 0xFF ) << 16) +
				(( data[63] & 0xFF ) << 24);
				
		return 0;
	}
	
	
	public byte[] pack() {
		
		byte[] data = new byte[64];
		
		for(int i=0;i<16;i++)
			data[0+i] = (byte) (copyright.toCharArray() [i]);
		
		for(int i=0;i<16;i++)
			data[16+i] = (byte) (boardID.toCharArray()[ i ]);
		
		for(int i=0;i<16;i++)
			data[32+i] = (byte) (serialNumber.toCharArray()[ i ]);
		
		for(int i=0;i<8;i++)
			data[48+i] = (byte) (dateManufacture.toCharArray()[ i ]);
		
		for(int i=0;i<4;i++)
			data[56+i] = (byte) (testerID.toCharArray()[ i ]);
		
		data[60] = (byte) key;
		data[61] = (byte) (key  >> 8);
		data[62] = (byte) (key >> 16);
		data[63] = (byte) (key >> 24);
		
		return data;
	}
	
	

}
