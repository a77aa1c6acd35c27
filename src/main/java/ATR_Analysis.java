public class ATR_Analysis {
	//
	// Analysis of an Answer To Reset (a big challenge indeed!)
	//
	/*
	 * Description of the ATR :
	 * 
	 *   TS			T0		TAi		TBi		TCi		TDi		...		T1	T2 ... TK	TCK(optional)
	 * -------------------------------------------------------------------------
	 * 1 byte		1 byte		1 byte per byte sent
	 * 
	 * - TS (Initial Caracter)
	 *		==> must be 0x3B if one converts from binary to caracter 01011b
	 *		==> must be 0x3F if one converts from binary to caracter 00111b
	 * 
	 * - T0 (Format)
	 * 		Y1 : 4 bits => show if TAi(1), TBi(1), TCi(1) or TDi(1) is sent
	 * 		K  : 4 bits => show the number of historical bytes in ATR (max 15)
	 * 
	 * - TAi : (optional) return an integer specific to the protocol
	 * 		If i=1, FI (4b) + DI (4b)
	 * 			FI : indicate the frequency and the max RFU,
	 * 			DI : indicate the Fuse Bit and the Baud Rate Adjustment (transmission rate)
	 * 		If i=2, in spec mode, use only one protocol, or reconfiguration possible
	 * 
	 * - TBi : (optional) return an integer specific to the protocol
	 *		Indicates the characteristics of a power time processing program
	 * 
	 * - TCi : (optional) return an integer specific to the protocol
	 * 		If i=1, indicates the extra guard time, which is the rate between two bytes
	 * 		If i=2, indicates the work waiting time, the maximum time between
	 * 			the end of sending a bit and the beginning of reception
	 * 
	 * - TDi : (optional) return an integer specific to the protocol
	 * 		If i=1, indicates if other TAi, TBi, TCi or TDi are sent, indicates the protocol (T=0, T=1 or RFU)
	 * 
	 * - T1 < ... < TK (up to 15 bytes) : Historical bytes (optional)
	 */

	static String BINQ[] = {			
		"0000", "0001", "0010", "0011", "0100", "0101", "0110" , "0111" ,
		"1000", "1001", "1010", "1011", "1100", "1101", "1110" , "1111"
	} ;
	
	/**
	 * Rows are indexed by the high nibble of TA1; "RFU" marks codes with no clock rate conversion
	 * factor.
	 */
	static String Fi[] = {	
						  "372", "372", "558", "744" , "1116", "1488", "1860", "RFU" ,
						  "RFU", "512", "768", "1024", "1536", "2048", "RFU" , "RFU" } ;
	/**
	 * Rows are indexed by the low nibble of TA1; "RFU" marks codes with no baud rate adjustment
	 * factor.
	 */
	static String Di[] = {					
							"RFU", "1", "2", "4" , "8"  , "16", "32",  "RFU" ,
							"12", "20", "RFU", "RFU", "RFU", "RFU", "RFU" , "RFU" } ;
	// TCK is sent unless T=0 is the only protocol indicated; ATR_analysis_TD sets it.
	boolean TCKpresent = false ;
	/**
	 * Prints a decoded view of an ATR. Every byte is read from atr[] itself, so atr must hold at
	 * least two bytes and every interface byte the T0/TDi masks announce. atrlen only bounds the
	 * historical bytes and the TCK position.
	 */
	public ATR_Analysis(byte atr[], int atrlen) {
		int n = 0 ;
		byte K , Y1 , TCK ;
		// The hex dump walks the whole array, not atrlen, so bytes past atrlen are printed too.
		System.out.print("ATR :");
		for (byte b: atr){
			System.out.print(String.format(" %02X", b));
		}
	    System.out.print("\n");
	    
		// TS is only displayed. Inverse convention bytes are not re-mapped before T0 is decoded.
		System.out.print("\t\t+ TS  = " + String.format("%02X --> ", atr[0]));
		switch (atr[0]){
		case 0x3B : System.out.print("Direct Convention"); break ;
		case 0x3F : System.out.print("Inverse Convention") ; break ;
		default: System.out.print("UNDEFINED"); break ;
		}   
		System.out.print("\n");
    
		// T0 BYTE
		Y1 = (byte) ((atr[1] & 0xFF) / 16);
		// Split T0: the high nibble is the presence mask Y1 and the low nibble is the historical
		// byte count K (0..15). For example, 0x95 gives Y1=1001 (TA1, TD1) and K=5.
		K  = (byte) ((atr[1] & 0xFF) % 16);      
		System.out.print("\t\t+ T0  = " + String.format("%02X", atr[1]) 
				+ ", Y1=" + BINQ[Y1] + ", K=" + String.format("%d" , K) 
				+ " (historical bytes)\n");
		// Each helper returns the offset past the bytes it read, so n reaches the historical bytes.
		n = 2 ;
 
		// The order TA, TB, TC, TD follows the bit order of Y1 (bit0..bit3), which is the
		// transmission order in the ATR.
		if ((Y1 & 0x1) > 0) {
			n = ATR_analysis_TA((byte)1, (byte)0, n , atr , atrlen );
		}
		if ((Y1 & 0x2) > 0) {
			n = ATR_analysis_TB((byte)1, (byte)0, n , atr , atrlen );
		}
		if ((Y1 & 0x4) > 0) {
			n = ATR_analysis_TC((byte)1, (byte)0, n , atr , atrlen );
		}
		if ((Y1 & 0x8) > 0){
			n = ATR_analysis_TD((byte)1, n , atr , atrlen );
		}
    
		// RECOVERING THE LIST OF INITIAL BYTES (K historical bytes) 
		if (K > 0) {
			// Adds an "s" to the label when more than one byte is listed.
			System.out.print("\t\t+ " + String.format("%d" , K) + " historical byte" + (K > 1 ? "s" : "") + ":\n" );
			System.out.print("\t\t       ");
			for(byte i = 0 ; i < K ; i++){
				// Stops reading once n reaches atrlen and reports K-i bytes as missing.
				if( n >= atrlen){
					System.out.print("\n\t\tERROR! ATR is truncated (" + String.format("%d", K-i) + " bytes missing)\n");
					break ;
				}
				System.out.print( " " + String.format("%02X", atr[n++]) );
			}
			System.out.print("\n");
		}      
		// The checksum is only checked when K > 0 and a TDi indicates a protocol other than T=0. It
		// XORs T0 through the byte before the last, so the expected TCK is the final byte at atrlen-1.
		if (K > 0 && TCKpresent) {  
			int i ;
			TCK = 0 ;
			// TS (index 0) is left out. With atrlen 2 the loop body never runs and TCK stays 0.
			for(i = 1 ; i < atrlen-1 ; i++){
				TCK = (byte) (TCK ^ atr[i]);
			}
			System.out.print("\t\t+ TCK = " + String.format("%02X", TCK) ) ;
			if (TCK == atr[atrlen-1]){
				System.out.print("(correct checksum)");        
			} else{
				System.out.print("!= " + String.format("%02X", atr[atrlen-1]) ) ;
				System.out.print("\n\t\tERROR! Checksum is invalid\n");                
			}
			System.out.print("\n");
		}
		System.out.print("\n");
	}
	/* ATR_ANALYSIS_Ta
      Parameters :
         the TA index
         the protocol
         an Index to start
         the ATR
         ATR length
	 */ 
	int ATR_analysis_TA(byte counter, byte proto, int offset, byte[] atr, int atrlen) {
		byte F , D ;
		byte value = atr[offset++];
		System.out.print("\t\t+ TA" + String.format("%d", counter) + " = " 
				+ String.format("%02X", value) + " --> ");

		if (counter == 1) {
			// Both nibbles index the 16-entry tables, so any value 0..255 stays in range.
			F = (byte) ((value & 0xff) / 16);
			D = (byte) ((value & 0xff) % 16);          
			System.out.print("Fi=" + Fi[F] + ", Di=" + Di[D]);
		} else if (counter == 2) {
			F = (byte) ((value & 0xff) / 16);
			D = (byte) ((value & 0xff) % 16);          
	        // The low nibble is the protocol T and the high-nibble bits are flags. Bit 8 (0x80 of
	        // the byte) gives unable/capable to change, and bit 1 (0x10) gives implicit/explicit
	        // parameters.
	        System.out.print("Protocol to be used in spec mode: T=" + String.format("%d", D));
	      
	        if ((F & 0x8) > 0){ 
	        	System.out.print( " - unable to change");
	        } else{ 
	        	System.out.print( " - capable to change");
	        }
	        if ((F & 0x1) > 0){ 
	        	System.out.print( " - implicity defined");
	        } else{ 
	        	System.out.print(" - defined by interface bytes");
	        }
	    } else if (counter >= 3) {
	    	if (proto == 1){
	    		// Under T=1 the whole byte is the IFSC.
	    		System.out.print("IFSC: " + String.format("%d", value & 0xff));
	        } else {
	        	// Otherwise the top two bits give the clock stop mode (0..3, all covered by the
	        	// switch) and the low six bits give the class flags. For example, 0x43 gives clock
	        	// stop "state L" with classes A and B.
	        	F = (byte) ((value & 0xff) / 64);
	        	D = (byte) ((value & 0xff) % 64);
	        	System.out.print("Class: ");
	        	if ((D & 0x1) > 0){ 
	        		System.out.print("A 5V ");
	        	}
	        	if ((D & 0x2) > 0){ 
	        		System.out.print("B 3V ") ;
	        	}
	        	if ((D & 0x4) > 0){ 
	        		System.out.print("C 1.8V ") ;
	        	}
	        	if ((D & 0x8) > 0){ 
	        		System.out.print("D RFU ") ;
	        	}
	        	if ((D & 0x10) > 0){ 
	        		System.out.print("E RFU ");
	        	}
	        	System.out.print("Clock stop: ");
	        	switch (F){
	        	case 0x0 : System.out.print("not supported"); break ;
	        	case 0x1 : System.out.print("state L"); break ;
	        	case 0x2 : System.out.print("state H"); break ;
	        	case 0x3 : System.out.print("no preference"); break ;
	        	}
	        }
	     }

		System.out.print("\n");
		return offset;
	}

	/*
     * ATR_analysis_Tb : display signification
     *   T: protocol used
     *   offset is the ATR byte offset
     */
	int ATR_analysis_TB(byte counter, byte T, int offset, byte[] atr, int atrlen) {

		byte I, PI, BWI, CWI ;

		byte value = atr[offset];
		offset++;

		System.out.print("\t\t+ TB" + String.format("%d", counter) + " = " + String.format("%02X", value) + " --> ");
		if (counter == 1){
			// TB1 is 3 bits I (high) and 5 bits PI (low). For example, 0x25 gives I=1 and PI=5,
			// and PI=0 means Vpp is not connected.
			I = (byte) ((value & 0xff)  / 32);
			PI = (byte) ((value & 0xff) % 32);
			if (PI == 0){
				System.out.print("Vpp not connected");
		    }  else{
		    	System.out.print("Programming params P:" + String.format("%d", PI) + "V, I:" + String.format("%d", I) + "mA");
		    }
		} else if (counter == 2){
	    	System.out.println("Programming param PI2 (PI1 should be ignored): ");
	        if((value & 0xff) <= 49 || (value & 0xff) >= 251){
	        	System.out.print("RFU value " + String.format("%d", value & 0xff));
	        } else{
	        	System.out.print(String.format("%d", value & 0xff) + " (dV)");
	        }
	      
		}else if (counter >= 3){
			// For i >= 3 only T=1 is decoded, as BWI in the high nibble and CWI in the low nibble.
			// Any other protocol prints only the raw byte.
			if (T == 1){
				BWI = (byte) ((value & 0xff)  / 16);
		        CWI = (byte) ((value & 0xff) % 16);
		        System.out.print("BWI=" + String.format("%d", BWI) + " - CWI=" + String.format("%d", CWI));
			}    
		}

		System.out.print("\n");
		return offset;
	}
	
	   /*
	    * ATR_analysis_Tc : display signification
	    *   T: protocol used
	    *   offset is the ATR byte offset
	    */
	 int ATR_analysis_TC(byte counter, byte T, int offset, byte atr[], int atrlen) {

		 byte value = atr[offset++];
	    
		 System.out.print("\t\t+ TC" + String.format("%d", counter) + " = " +  String.format("%02X", value) +  " --> " );
	      
		 if (counter == 1) {
			 System.out.print(String.format("EGT=%d", value & 0xff));
	        if ((value & 0xff) == 0xFF){
	        	System.out.print(" (special value)");
	        }
	      
		 } else if (counter == 2){
		        System.out.print("Work waiting time= 960 x " + String.format("%d", value & 0xff) + " x (Fi/F)");
		 }else if (counter == 3 && T == 1){
			 System.out.print("Error dectection code: ");
		      // Only values 0 and 1 are defined. Every other value prints RFU.
		      if (value == 1){
		    	  System.out.print("CRC");
		      } else if (value == 0){
		    	  System.out.print("LRC");
		      } else {
		    	  System.out.print("RFU");
		      }
		  }
	      System.out.print("\n");
	      return offset;
	}
	 
	 /*
	     * ATR_analysis_Td : display signification
	     *   counter is the number of TD
	     *   offset is the ATR byte offset
	     */
	 int ATR_analysis_TD(byte counter, int offset, byte[] atr, int atrlen) {
	     
		 byte Y , T ;
		 byte value = atr[offset];
		 offset++;
	        
		 Y = (byte) ((value & 0xff) / 16);
		 T = (byte) ((value & 0xff) % 16);
		 if (T != 0){
			 TCKpresent = true ;
		 }
	        
		 // T=15 flags global interface bytes and is printed before the TD line.
		 if (T == 15){
			 System.out.print("\t\tGlobal interface bytes following\n");
	     }
	     System.out.println("\t\t+ TD" + String.format("%d", counter) + " = " + String.format("%02X", value) + "  --> Y" + 
	    		 String.format("%d", counter+1) + "=" + BINQ[Y] + ", protocol T=" + String.format("%d", T) + "\n");
	     System.out.print("\t\t-----------\n");
	        
	     // Increments counter so that the next TA/TB/TC/TD are labelled i+1 and take their
	     // index-dependent meaning.
	     counter++;
	        
	     if ((Y & 0x1) > 0){
	    	 offset = ATR_analysis_TA(counter, T, offset, atr, atrlen);
	     }
	     if ((Y & 0x2) > 0){
	    	 offset = ATR_analysis_TB(counter, T, offset, atr, atrlen);
	     }
	     if ((Y & 0x4) > 0){
	    	 offset = ATR_analysis_TC(counter, T, offset, atr, atrlen);
	     }
	     // The recursion ends when a TD clears bit 0x80 of its own byte.
	     if ((Y & 0x8) > 0){
	    	 offset = ATR_analysis_TD(counter, offset, atr, atrlen);
	     }
	     return offset;
	}
}
