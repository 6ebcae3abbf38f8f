package sensors14048;

/*
 * Класс обмена данными с датчиком
 * 
 * Для каждого поля укажем размер, смещение и значение заводские установки

Offset 	Parameter 				Size 		Offset 	Default Value 
0 		BL Version 				String 7 	0 		“ 1.0.14” 
8 		BL CRC32 				char 4		8		“\x00\x00\x00\x00” 
12		Bootloader Date Time 	String 13	12		“ ddmmYYDddHHMMSS ” 
26		Bootloader Stand 		String 3 	26 		“aaa” 
29		Eggsen  									“x“
32 		Application Version 	String 7 	32 		“ 1.0.0” 
40 		Application CRC32 		char 4 		40 		“ aaaa ” 
44 		Application Date Time 	String 13 	44		“ ddmmYYDddHHMMSS ” 
58 		Application Stand ID 	char 3 		58 		“aaa” 
61 		Eggsen  									“fffff8”
64 		EOP 					char 4 		64 		“ \n\n\n\n ” 
 */
public class Page1 {
	
	
	public String coreVersion = "";  //String7 offset = 0
	public int coreCRC32 = 0; //char4 offset = 8
	public String coreDateTime = "";  //String13 offset = 12
	public String coreStend = "";     // String3  offset = 26
	public String appVersion = "";
	public int appCRC32 = 0;
	public String appDateTime = "";
	public String appStend = ""; 
	
	
	/**
	 * Expects a decrypted 64-byte page. The versions are copied raw with zeros included, while
	 * dates and stand IDs turn zero bytes into spaces. Bytes 30, 31, 62 and 63 are ignored.
	 */
	public int unpack(byte[] data){
		
		coreVersion = "";
		for(int i=0;i<8;i++)
			coreVersion += (char) (data[i]);
		
		
		coreCRC32 = ( data[ 8 ] & 0xFF ) +
				(( data[9] & 0xFF ) << 8) +
				(( data[10] & 0xFF ) << 16) +
				(( data[11] & 0xFF ) << 24);
			
		
		coreDateTime = "";
		for(int i=0;i<14;i++){
			if(data[12 + i] != 0)
				coreDateTime += (char) (data[12 + i]);
			else
				coreDateTime += " ";
		}
		
		coreStend = "";
		for(int i=0;i<4;i++){
			if(data[26 + i] != 0)
				coreStend += (char) (data[26 + i]);
			else
				coreStend += " ";
		}
		
		appVersion = "";
		for(int i=0;i<8;i++){
			if(data[32 + i] != 0)
				appVersion += (char) (data[32 +i]);
			else
				appVersion += " ";
		}
		
		appCRC32 = ( data[ 40 ] & 0xFF ) +
				(( data[41] & 0xFF ) << 8) +
				(( data[42] & 0xFF ) << 16) +
				(( data[43] & 0xFF ) << 24);
		
		
		appDateTime = "";
		for(int i=0;i<14;i++){
			if(data[44 + i] != 0)
				appDateTime += (char) (data[44 + i]);
			else
				appDateTime += " ";
		}
		
		appStend = "";
		for(int i=0;i<4;i++){
			if(data[58 + i] != 0)
				appStend += (char) (data[58 + i]);
			else
				appStend += " ";
		}
		
		return 0;
	}
	
	/**
	 * TEA.decrypt and this parse use the same array, so the parse relies on decryption working in
	 * place.
	 */
	public int unpack(byte[] data,long [] key){
		
		TEA.decrypt(data, key);
		
		unpack(data);
		
		return 0;
	}
	
	/**
	 * coreVersion and appVersion need at least 8 chars, and coreStend and appStend at least 4, or
	 * the index throws. Only the date fields are zero-padded. Bytes 30, 31, 62 and 63 stay zero.
	 */
	public byte[] pack() {
		
		byte[] data = new byte[64];
		
		for(int i=0;i<8;i++)
			data[0+i] = (byte) (coreVersion.toCharArray() [i]);
		
		data[8] = (byte)  ( coreCRC32 );
		data[9] = (byte)  (coreCRC32 >> 8);
		data[10] = (byte) (coreCRC32 >> 16);
		data[11] = (byte) (coreCRC32 >> 24);
		
		for(int i=0;i<14;i++)
			
				if( i < coreDateTime.length() )
					data[12 + i] = (byte) (coreDateTime.toCharArray()[ i ]);
				else
					data[12+i] = 0;
		
		for(int i=0;i<4;i++)
			data[26+i] = (byte) (coreStend.toCharArray()[i]);
		
		
		for(int i=0;i<8;i++)
			data[32+i] = (byte) (appVersion.toCharArray()[ i ]);
				
		data[40] = (byte)  ( appCRC32 );
		data[41] = (byte)  (appCRC32 >> 8);
		data[42] = (byte) (appCRC32 >> 16);
		data[43] = (byte) (appCRC32 >> 24);
		
		for(int i=0;i<14;i++) 
			
				if( i < appDateTime.length() )
					data[44 + i] = (byte) (appDateTime.toCharArray()[ i ]);
				else
					data[44+i] = 0;
		
		for(int i=0;i<4;i++)
			data[58+i] = (byte) (appStend.toCharArray()[i]);
		
		return data;
	}
	
	/**
	 * Encrypts the plain page built by pack(). The same key must be passed to unpack(data, key) to
	 * read it back.
	 */
	public byte[] pack(long [] key) {
		
		byte[] data = pack();
		
		
		TEA.encrypt(data, key);
		
		return data;
	}

}
