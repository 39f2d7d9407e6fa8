/*
 * Pairs a column name with its SQL definition text; both fields are public and set by the
 * constructor.
 */
package pt.elsif.autil;

public class DBFieldDef {

    /**
     * Field Name
     */
	public String dbFieldName;
	/**
	 * field definition string
	 */
	public String dbFieldDef;
	
	public DBFieldDef(String pFieldName, String pFieldDef) {
		super();
		this.dbFieldName = pFieldName;
		this.dbFieldDef = pFieldDef;
	}

	
	
}
