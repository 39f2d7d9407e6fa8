/*
 * Base64-decodes a string, parses it as XML and keeps the elements named by the base name given to
 * the constructor. getValue then returns the text of a child tag of the first such element,
 * matching the tag name without regard to case. Init must succeed before getValue, because
 * getValue reads m_lst and only Init sets it. A child whose enc attribute is 1 holds Base64
 * AES/CBC/PKCS5Padding ciphertext. It is decrypted with a 16-byte key built from the tag's own
 * name, and the same bytes serve as the IV.
 */
package pt.elsif.autil;

import android.util.Base64;

import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class QRCodeConfig {

	private final String characterEncoding = "UTF-8";
	private final String cipherTransformation = "AES/CBC/PKCS5Padding";
	private final String aesEncryptionAlgorithm = "AES";
	
	String m_base_name;
	
	/**
	 * Null until Init parses a document. It holds every element named m_base_name, but getValue
	 * reads only the first.
	 */
	NodeList m_lst;
	
	public QRCodeConfig(String base_name)
	{
		m_base_name=base_name;
	}
	
	/**
	 * Returns true only when decoding and parsing succeed and at least one m_base_name element
	 * exists. Any exception, such as bad Base64 or malformed XML, is printed and gives false.
	 */
	public boolean Init(String input)
	{
		boolean res=false;
		
		try {
			byte[] decodedBytes = Base64.decode( input, Base64.DEFAULT);
			String ss = new String(decodedBytes, characterEncoding);
	
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// refuse DOCTYPE declarations so no external entities are resolved
			try {
				factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (ParserConfigurationException e) {
				e.printStackTrace();
			}
			factory.setExpandEntityReferences(false);
			// If newDocumentBuilder fails, builder stays null and the parse call throws, which the
			// outer catch turns into false.
			DocumentBuilder builder = null;
			try {
				builder = factory.newDocumentBuilder();
			} catch (ParserConfigurationException e) {
				e.printStackTrace();
			}
			
			Document doc = builder.parse(new InputSource(new StringReader(ss)));

			m_lst=doc.getElementsByTagName(m_base_name);
			if (m_lst.getLength()!=0)
				res=true;
			else
				res=false;
		}
			catch (Exception ex){
				ex.printStackTrace();
			}		

		return res;
	}
	
	
	/**
	 * Returns the first matching child's text, decrypted when its enc attribute is 1, or an empty
	 * string when no child matches. A matching child with no enc attribute, or one that fails to
	 * decrypt, raises an exception. That exception is printed, the result is reset to empty, and
	 * the search moves on to later children.
	 */
	public String getValue(String key){

		String res="";
		
		NodeList node_list = m_lst.item(0).getChildNodes();
        for (int j = 0; j < node_list.getLength(); j++) {

            Node tg = node_list.item(j);
            String tagName = tg.getNodeName();
            try {
                if (tagName.toLowerCase().equals(key.toLowerCase())) {
                	res = tg.getTextContent();
                	// procede às verificações 
                	NamedNodeMap attributes = tg.getAttributes();
                	String encValue = attributes.getNamedItem("enc").getNodeValue();  
                	// Executa a deencriptação? 
                	if (encValue.equals("1")) {
                		// The tag name as written in the XML, not the lowercased key, becomes the
                		// password, so tags abc and ABC both match key "abc" but decrypt with
                		// different keys.
                		res=decrypt(res,tagName); 
                	}	
                	return res;
                	
                }
            }
            catch (Exception ex) {
            	ex.printStackTrace();
            	res="";
            }
        }

		return res;	
	}

	
    private String encrypt( String value, String password )
        throws UnsupportedEncodingException,
               InvalidKeyException,
               NoSuchAlgorithmException,
               NoSuchPaddingException,
               InvalidAlgorithmParameterException,
               IllegalBlockSizeException,
               BadPaddingException {
        String encryptedBase64Value = null;
        byte[] valueBytes = value.getBytes( characterEncoding );
        byte[] keyBytes = getKeyBytes( password );

        byte[] encryptedValue = encrypt( valueBytes, keyBytes, keyBytes );
        encryptedBase64Value = Base64.encodeToString( encryptedValue, Base64.NO_WRAP );
        return encryptedBase64Value;
    }

    private String decrypt( String encryptedBase64Value, String password )
        throws KeyException,
               GeneralSecurityException,
               InvalidAlgorithmParameterException,
               IllegalBlockSizeException,
               BadPaddingException,
               IOException {
        String decryptedValue = null;
        byte[] encryptedValue = Base64.decode(encryptedBase64Value, Base64.DEFAULT);
        byte[] keyBytes = getKeyBytes( password );
        byte[] decryptedValueBytes = decrypt( encryptedValue, keyBytes, keyBytes );
        decryptedValue = new String( decryptedValueBytes, characterEncoding );
        return decryptedValue;
    }

    /**
     * The key and the IV both come from the caller; decrypt(String,String) passes the same 16
     * bytes for both.
     */
    private byte[] decrypt( byte[] contents, byte[] keyBytes, byte[] initializationVector )
        throws NoSuchAlgorithmException,
               NoSuchPaddingException,
               InvalidKeyException,
               InvalidAlgorithmParameterException,
               IllegalBlockSizeException,
               BadPaddingException {
        Cipher cipher = Cipher.getInstance( cipherTransformation );
        SecretKeySpec key = new SecretKeySpec( keyBytes, aesEncryptionAlgorithm );
        cipher.init( Cipher.DECRYPT_MODE,
                     key,
                     new IvParameterSpec( initializationVector ) );
        return cipher.doFinal( contents );
    }

    private byte[] encrypt( byte[] contents, byte[] keyBytes, byte[] initializationVector )
        throws NoSuchAlgorithmException,
               NoSuchPaddingException,
               InvalidKeyException,
               InvalidAlgorithmParameterException,
               IllegalBlockSizeException,
               BadPaddingException {
        Cipher cipher = Cipher.getInstance( cipherTransformation );
        SecretKeySpec key = new SecretKeySpec( keyBytes, aesEncryptionAlgorithm );
        cipher.init( Cipher.ENCRYPT_MODE,
        		     key,
                     new IvParameterSpec( initializationVector ) );
        return cipher.doFinal( contents );
    }
    
    /**
     * Copies the UTF-8 bytes of key into a zero-filled 16-byte array. A 3-byte name fills bytes 0
     * to 2 and leaves 13 zeros, and a 20-byte name is cut to its first 16. The result is always 16
     * bytes long, an AES-128 key size.
     */
    private byte[] getKeyBytes( String key )
        throws UnsupportedEncodingException{
    	
            byte[] keyBytes= new byte[16];
            byte[] parameterKeyBytes= key.getBytes(characterEncoding);
            System.arraycopy(parameterKeyBytes, 0, keyBytes, 0, Math.min(parameterKeyBytes.length, keyBytes.length));
            
        return keyBytes;
    }
	
}
