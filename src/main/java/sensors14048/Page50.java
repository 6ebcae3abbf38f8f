package sensors14048;

/*
 * Класс настроечных данных 14048
 * 
 * Для каждого поля укажем размер, смещение и значение заводские установки

Offset Size		Информация 	Значение по умолч. 
0		1		Device Address			1 
1 		1 		Port Speed 4800			4 
2 		1 		AutoSend Time			4 
3 		1 		AutoSend Mode			0 
 12 	2 		Periods number			1560 
 14 	4 		Coounstep счетчик 1		0
 18 	4 		Coounstep счетчик 2		0 
 22 	2 		Temperature sensor		0 
 
 Пункт 25	 Адаптация вывода по XY
 24 	2 		ConeRadiusX Action		0 
 26 	2 		ConeRadiusY Action		0 
 28 	2 		ConeRadiusZ Action		0  	
 30 	1 		TauXYZ LowPassFilter	0  
 32		1 		Filter leght if desable 	 	
 33 	2 		L1 Circle Radius					
 35 	2 		L2 Circle Radius
 37 	2 		V Circle				
 43 	1 		Mode Force Uout			
 44 	2 		Развернуть 0 MIN Force		
 46 	2 		Развернуть 10 MAX Force	
 52 	1 		Mode Ib 			
 53 	2 		Развернуть 1 4mA		
 55 	2 		Развернуть 2 20mA		
 63 	1		CRC8
 
 В области 2 переменных типа UINT16 находятся заводские коэффициенты преобразования входных сигналов (преобразование аналогового сигнала с АЦП):

Offset Size		Информация 	Значение по умолч. 
72 	2 		A CONE Radius X 10
74 	2 		B Cone Radius X 0
76 	2 		A CONE Radius Y 10
78 	2 		B Cone Radius Y 0
80 	2 		A CONE Radius Z 10
82 	2 		B Cone Radius Z 0
84 	2 		tau4coneXYZfilter 0
*/

public class Page50 {
	
	/* Bytes to restore*/
	public int deviceAddress;	// 0 
	public int speed;			// 1
	public int autoSendTime;	// 2
	public int autoSendMode;   // 3 if 1 , 2 or other
	
	public int periods; 		// 16bit 12
	public int cnt1; 			// 32bit 14
	public int cnt2; 			// 32bit 18
	
	//TODO check is it useful 	 
	public int l1;				// 2 33
	public int l2;				// 2 35
	public int filterLenght;	// 1 32
	public int conerX;			// 2 24 
	public int conerY;			// 2 26
	public int conerZ;			// 2 28
	public int tauXYZ;			// 1 30
	public int temperature;
	public int v;

	public int fMode;			// 43 
	public int fMin;			// 2 44
	public int fMax;			// 46
	public int iMode;  		// 52
	public int i4mA;			// 53
	public int i20mA;			// 55
	
	// CRC8
	public int crc8;
	
	

	/**
	 * Expects a decrypted 64-byte page with little-endian multi-byte fields. The stored crc8 is
	 * only copied and is not compared with a computed value.
	 */
	public int unpack(byte[] data) {
		
		deviceAddress = (data[0] & 0xFF);
		speed = (data[1] & 0xFF);
		autoSendTime = (data[2] & 0xFF);
		autoSendMode = (data[3] & 0xFF);
		
		periods = ( data[12] & 0xFF )+
				(( data[13] & 0xFF ) << 8);
		
		cnt1  = ( data[14] & 0xFF ) + 
				(( data[15] & 0xFF ) << 8) + 
				(( data[16] & 0xFF ) << 16) +
				(( data[17] & 0xFF ) << 24); 
		
		cnt2  = ( data[18] & 0xFF ) + 
				(( data[19] & 0xFF ) << 8) + 
				(( data[20] & 0xFF ) << 16) +
				(( data[21] & 0xFF ) << 24);
		
		// The high byte is not masked, so temperature and conerX/Y/Z are signed 16-bit values. For
		// example, bytes 10 FF give 16 - 256 = -240.
		temperature =     ( data[22] & 0xFF ) + 
						  ( data[23] << 8 );
		
		conerX = ( data[24] & 0xFF ) + 
				( data[25] << 8 );
		conerY = ( data[26] & 0xFF ) + 
				( data[27] << 8 );
		conerZ = ( data[28] & 0xFF ) + 
				( data[29] << 8 );
		tauXYZ = data[30] & 0xFF;
		
		filterLenght = data[32] & 0xFF;
		
		// l1, l2 and v start at odd offsets and are unsigned, in the range 0..65535.
		l1 = ( data[33] & 0xFF ) + 
				(( data[34] & 0xFF  ) << 8 );
		l2  = ( data[35] & 0xFF ) + 
				(( data[36] & 0xFF ) << 8 );
		
		v  = ( data[37] & 0xFF ) + 
				(( data[38] & 0xFF ) << 8 );
		
		fMode = data[43] & 0xFF;
		
		fMin = ( data[44] & 0xFF ) +(( data[45] & 0xFF ) << 8);
		fMax = (data[46] & 0xFF ) + ((( data[47] & 0xFF  ) << 8 ) );
		
		iMode = data[52] & 0xFF;
		
		i4mA = ( data[53] & 0xFF ) + (( data[54] & 0xFF ) << 8); 
		i20mA = ( data[55] & 0xFF ) + (( data[56] & 0xFF ) << 8); 
		
		crc8 = data[63] & 0xFF;
		
		return 0;

	}
	
	public int unpack( byte[] data, long [] key ){
		TEA.decrypt(data,key);
		unpack(data);
		return 0;
	}

	/**
	 * Reserved bytes 4..11, 31, 39..42, 48..51 and 57..62 are set to zero so the checksum covers a
	 * fixed layout. A value wider than its field keeps only its low bytes.
	 */
	public byte[] pack() {
		
		byte[] data = new byte[64];
		
		data[0] = (byte) deviceAddress;
		data[1] = (byte) speed;
		data[2] = (byte) autoSendTime;
		data[3] = (byte) autoSendMode;
		
		data[4] = 0;
		data[5] =0;
		data[6] =0;
		data[7] =0;
		data[8] =0;
		data[9] =0;
		data[10] =0;
		data[11] =0;
		
		data[12] = (byte) periods;
		data[13] = (byte) ( periods >> 8 );
		
		data[14] = (byte) (cnt1);
		data[15] = (byte) (cnt1 >> 8);
		data[16] = (byte) (cnt1 >> 16);
		data[17] = (byte) (cnt1 >> 24);
		
		data[18] = (byte) (cnt2);
		data[19] = (byte) (cnt2  >> 8);
		data[20] = (byte) (cnt2 >> 16);
		data[21] = (byte) (cnt2 >> 24);
		
		data[22] = (byte) temperature;
		data[23] = (byte) ( temperature >> 8 );
	
		data[24] = (byte) ( conerX );
		data[25] = (byte) ( conerX >> 8 ) ;
		
		data[26] = (byte) ( conerY );
		data[27] = (byte) ( conerY >> 8 ) ;
		
		data[28] = (byte) ( conerZ );
		data[29] = (byte) ( conerZ >> 8 ) ;
		
		data[30] = (byte) tauXYZ;
		data[31] = 0;
		
		data[32] = (byte) filterLenght;
		
		data[33] = (byte) l1;
		data[34] = (byte) ( l1 >> 8);
		data[35] = (byte) l2;
		data[36] = (byte) ( l2 >> 8);
		data[37] = (byte) v;
		data[38] = (byte) ( v >> 8);
		
		data[39] = 0;
		data[40] = 0;
		data[41] = 0;
		data[42] = 0;
		
		data[43] = (byte) fMode;
		
		data[44] = (byte) fMin;
		data[45] = (byte) (fMin >> 8 );
		data[46] = (byte) fMax;
		data[47] = (byte) (fMax >> 8 );
		
		data[48] = 0;
		data[49] = 0;
		data[50] = 0;
		data[51] = 0;
		
		data[52] = (byte) iMode;
		
		data[53] = (byte) i4mA;
		data[54] = (byte) ( i4mA >> 8 );
		
		data[55] = (byte) i20mA;
		data[56] = (byte) ( i20mA >> 8 );
		
		data[57] = 0;
		data[58] = 0;
		data[59] = 0;
		data[60] = 0;
		data[61] = 0;
		data[62] = 0;
		
		
		// Calculate crc8
		int crc = 0;
		// The checksum covers bytes 0..62 and goes into byte 63 before any encryption.
		for(int i=0; i< 63;i++)
			crc = crc8(crc,data[i] );

		data[63] = (byte) (crc & 0xFF );
		
		return data;
	}
	
	/**
	 * The CRC is taken over the plain page, so a receiver must decrypt before checking it.
	 */
	public byte[] pack( long[] key ){
		
		byte[] data = pack();
		
		TEA.encrypt(data,key);
		
		return data;
	}
	
	/**
	 * Maps a baud rate to speed code 1..10. Any other rate returns false and leaves speed
	 * unchanged.
	 */
	public boolean setBoundRate(int br){
		
		 switch (br) {
		// Standard rates
	        case 1200:  speed = 1; break;
	        case 2400:  speed = 2; break;
	        case 4800:  speed = 3; break;
	        case 7200:  speed = 4; break;
	        case 9600:  speed = 5; break;
	        case 14400: speed = 6; break;
	        case 19200: speed = 7; break;
	        case 38400: speed = 8; break;
	        case 57600: speed = 9; break;
	        case 115200:speed = 10;break;
	        default: return false;
		}
		
		return true;	
	}
	
	/**
	 * Inverse of setBoundRate. Returns 0 for any speed code outside 1..10, including one read from
	 * a page.
	 */
	public int getBoundRate(){
		switch (speed) {
        case 1:   return 1200;
        case 2:   return 2400;
        case 3:   return 4800;
        case 4:   return 7200;
        case 5:   return 9600;
        case 6:   return 14400;
        case 7:   return 19200;
        case 8:   return 38400;
        case 9:   return 57600;
        case 10:  return 115200;
        default:  return 0;
		}
	}
	
	
	/**
	 * Bitwise CRC-8 in the reflected 1-Wire form. While crc stays below 256, (crc ^ 0x18) >> 1 |
	 * 0x80 equals (crc >> 1) ^ 0x8C.
	 */
	private int crc8(int crc, byte extract) 
    {	
        for(byte i = 0; i < 8; i++) 
        {
            if(((extract ^ crc) & 0x01) != 0)
                crc = (crc ^ 0x18) >> 1 | 0x80;
            else
                crc >>= 1;
            // An arithmetic shift of a negative byte still brings bits 0..7 down to bit 0 in
            // order, so the sign does not affect the eight bits used.
            extract >>= 1;
        }
      return crc;
    }

}
