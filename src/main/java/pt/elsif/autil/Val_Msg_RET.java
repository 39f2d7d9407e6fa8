/*
 * Holds an integer value, a message string and a boolean flag together.
 */
package pt.elsif.autil;

public class Val_Msg_RET {
	int Val=0;
	String Msg="";
	
	boolean BoolRet=false;
	
}
