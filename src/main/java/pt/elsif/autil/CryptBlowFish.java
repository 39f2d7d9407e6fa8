/*
 * Encrypts and decrypts strings with Blowfish through SpongyCastle's padded block cipher, using
 * the raw bytes of the key string and ISO 10126-2 padding, and carries the ciphertext as Base64
 * text. encrypt and decrypt are independent static calls that must be given the same key string,
 * and both call PRNGFixes.apply first. Two helpers convert between byte arrays and uppercase hex
 * strings.
 */
package pt.elsif.autil;

import java.security.SecureRandom;

import org.spongycastle.crypto.CryptoException;
import org.spongycastle.crypto.engines.BlowfishEngine;
import org.spongycastle.crypto.paddings.ISO10126d2Padding;
import org.spongycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.spongycastle.crypto.params.KeyParameter;
import org.spongycastle.util.encoders.Base64;

public class CryptBlowFish {
	
	 private static char[] hexArray = "0123456789ABCDEF".toCharArray();
	    
	 public static String encrypt(String texto, String key) throws Exception
	 {  		
		 PRNGFixes.apply();

		 // The key bytes come from the platform default charset, so both sides must encode the
		 // same key string the same way.
		 byte[] bkey = key.getBytes();
		 
		 ISO10126d2Padding padding = new ISO10126d2Padding();
		 padding.init(new SecureRandom());
		 padding.addPadding(new byte[8], 7);
		 
		 BlowfishEngine blowFish=new BlowfishEngine();
		 PaddedBufferedBlockCipher cipher = new PaddedBufferedBlockCipher(blowFish,padding);
		 
		 cipher.init(true, new KeyParameter(bkey));
						 
		 byte[] textobytes = texto.getBytes();
		 // getOutputSize leaves room for the padding with Blowfish's 8-byte blocks. For example,
		 // 10 text bytes give 16, and exactly 8 bytes also give 16, because a full padding block
		 // is added.
		 byte[] outBlock = new byte[cipher.getOutputSize(textobytes.length)]; 
		 int daes = cipher.processBytes(textobytes, 0,  textobytes.length, outBlock,  0);
		 				 
		 try 
		 {
			 // doFinal writes the padded last block after the daes bytes already produced, filling
			 // the buffer exactly.
			 cipher.doFinal(outBlock, daes);
		 } 
		 catch (CryptoException e) 
		 {
			 e.printStackTrace();
			 throw new Exception(e.getMessage());
		 }
		  
		 return new String(Base64.encode(outBlock));
	 }
	
	 public static String decrypt(String src, String key) throws Exception
	 {
		 PRNGFixes.apply();

		 byte[] kbytes = null;
		 byte[] outBlock = null;

		 BlowfishEngine blowFish = new BlowfishEngine();
		 ISO10126d2Padding padding = new ISO10126d2Padding();
		 padding.init(new SecureRandom());
		 
		 kbytes = key.getBytes();
		 PaddedBufferedBlockCipher cipher = new PaddedBufferedBlockCipher(blowFish,padding);
		
		 StringBuffer sb = new StringBuffer();

		 KeyParameter keypar = new KeyParameter(kbytes);
		 cipher.init(false, keypar);
            
		 byte[] encblok =  Base64.decode(src);
		 // For decryption, getOutputSize reserves the padded length, which is larger than the
		 // plaintext, so the tail of outBlock stays zero after doFinal removes the padding.
		 outBlock = new byte[cipher.getOutputSize(encblok.length)]; 
		 int daes = cipher.processBytes(encblok, 0,  encblok.length, outBlock,  0);

		 cipher.doFinal(outBlock,daes);
            
		 // Decoding uses the default charset. The loop below then drops every NUL char, which
		 // removes the unused zero tail but also drops any NUL inside the text.
		 src = new String(outBlock);
		 // Remove os caracteres nulos
		 for (int i = 0; i < src.length(); i++) 
		 {  
			 char c2 = src.charAt(i); 
			 if ( c2 != 0)
			 {
				 sb.append(c2);
			 }
		 }
         
		 src = sb.toString();
         
		 return src;
	 }

	public static String bytesToHex(byte[] bytes) 
	{ 
		
		// Each byte becomes two chars, high nibble first; for example, byte -3 masks to 253 and
		// gives "FD".
		char[] hexChars = new char[bytes.length * 2]; 
		for (int j = 0; j < bytes.length; j++) 
		{ 
			int v = bytes[j] & 0xFF; 
			hexChars[j * 2] = hexArray[v >>> 4]; 
			hexChars[j * 2 + 1] = hexArray[v & 0x0F];
		}
		return new String(hexChars);
	}

	public static byte[] HexToBytes(String s) 
	{
	    int len = s.length();
	    // Two chars make each byte, so "1F" gives (1<<4)+15 = 31. An odd-length string makes the
	    // final charAt(i+1) throw StringIndexOutOfBoundsException.
	    byte[] data = new byte[len / 2];
	    for (int i = 0; i < len; i += 2) 
	    {
	        data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
	                             + Character.digit(s.charAt(i+1), 16));
	    }
	    return data;
	}

	
}
