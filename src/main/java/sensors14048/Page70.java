/*
 * Maps a 64-byte status page. The first 17 bytes hold a status byte, three accelerometer axes,
 * temperature, two levels and a 32-bit counter, all little-endian. unpack sets the fields from an
 * array, and pack builds a new array from them, leaving bytes 17 to 63 zero.
 */
package sensors14048;

/*
Пункт 29 - Offset 1
status Широноухие байты для датчика уронь         
accelerometr X 					short 
accelerometr y 					short  
accelerometr z 					short  
temp 							short  temperature
cicle						  	16int 
cnt          		     		32int                    
coneR2 XY/Z 					short            
*/

public class Page70 {
	
	public int 	status; //uint8
	public int 	temperature; //short
	public int  level;       // uint_16 
	public int 	level1;
	public int counter;
	public int accelerometrX;
	public int accelerometrY;
	public int accelerometrZ;
	
	public int unpack(byte[] data){
		status    		= data[0] & 0XFF;
		
		// The high byte is not masked, so it is sign-extended and the axes and temperature are
		// signed 16-bit. For example, bytes 0x10 and 0xFF give 16 - 256 = -240.
		accelerometrX   =  (data[1] & 0xFF )  +
							( data[ 2 ] << 8 ); 
		
		accelerometrY 	= (  data[ 3 ] & 0xFF )  +
						  ( data[ 4 ] << 8 );
		accelerometrZ 	= (  data[ 5 ]  & 0xFF ) +
						  ( data[ 6 ] << 8 ) ;
		
		temperature		= (data[ 7 ] & 0xFF ) +(( data[ 8 ] ) << 8);
		// Both bytes are masked, so level and level1 range from 0 to 65535.
		level 			= (data[ 9 ] & 0xFF ) + (( data[ 10 ] & 0xFF  ) << 8);
		// counter becomes negative when the top bit of byte 14 is set.
		counter			= (data[ 11 ] & 0xFF ) + (( data[ 12 ] & 0xFF ) << 8)+
						  (( data[ 13 ] & 0xFF ) << 16) +(( data[ 14 ] & 0xFF ) << 24)		;
		
		level1 			= (data[ 15 ] & 0xFF ) + (( data[ 16 ] & 0xFF  ) << 8);
		return 0;
	}
	
	

	public byte[] pack() {
		
		byte[] data = new byte[64];
		
		for(int i =0; i< 64;i++)
			data[i]=0;
		
		// Each value keeps only its low bits. A negative axis such as -240 is written back as 0x10
		// and 0xFF.
		data[ 0 ] = (byte) status;
		data[ 1 ] = (byte) accelerometrX; 
		data[ 2 ] = (byte) ( accelerometrX >> 8);
		data[ 3 ] = (byte) accelerometrY;
		data[ 4 ] = (byte) ( accelerometrY >> 8 );
		data[ 5 ] = (byte) accelerometrZ;
		data[ 6 ] = (byte) ( accelerometrZ >> 8 );
		data[ 7 ] = (byte) temperature;
		data[ 8 ] = (byte) ( temperature >> 8 ); 
		data[ 9 ] = (byte) level;
		data[ 10 ] = (byte) ( level >> 8 );
		data[ 11 ] = (byte) counter;
		data[ 12 ] = (byte) ( counter >> 8 );
		data[ 13 ] = (byte) ( counter >> 16 );
		data[ 14 ] = (byte) (counter >> 24);
		data[ 15 ] = (byte) level1;
		data[ 16 ] = (byte) (level1 >> 8);
		
		return data;
	}

}
