/*
 * Describes how one list view column is shown: the field it reads, its caption, width, alignment,
 * format, decimal places, padding, whether it is hidden, whether it fills to the end, its weight
 * and an EButton. The constructors store these settings and derive fieldGravity from fieldAlign;
 * the class has no other logic.
 */
package pt.elsif.autil;

import android.view.Gravity;

public class ListViewColumn   {
	
	/**
	 * Values for fieldFormat.
	 */
	public static final int Format_String = 0;
	public static final int Format_Date = 1;
	public static final int Format_Double = 2;
	public static final int Format_Lista = 3;
	public static final int Format_Integer = 4;
	public static final int Format_Long = 5;
	
	/**
	 * Values for fieldAlign; the constructors that take an alignment translate it into
	 * fieldGravity.
	 */
	public static final int Align_Left = 0;
	public static final int Align_Right = 1;
	public static final int Align_Center = 2;
	
	public String fieldName;
	public String fieldCaption;
	public int fieldWidth;
	public int fieldAlign;
	public int fieldFormat;
	public String fieldLista;
	/**
	 * Keeps -1 only when the no-argument constructor is used; every other constructor computes a
	 * gravity.
	 */
	public int fieldGravity = -1;
	/**
	 * Four decimal places unless a constructor passes another count.
	 */
	public int fieldNumDec = 4;
	public boolean hiddenColumn = false;
	public int paddingLeft = 0;
	public int paddingRight = 0;
    public boolean fillToEnd = false;
    /**
     * No constructor sets this; it stays 0 unless assigned directly.
     */
    public float fieldWeigth = 0;

	/**
	 * No constructor sets this; it stays null until assigned.
	 */
	public EButton columnBut;
	
	/**
	 * Leaves fieldGravity at -1, both paddings at 0 and the column visible.
	 */
	public ListViewColumn()
	{
		super();
		this.fieldName = "";
		this.fieldCaption = "";
		this.fieldWidth = 0;
		this.fieldAlign = Align_Left;
		this.fieldFormat = Format_String;
		this.fieldLista = "";
		this.fieldNumDec = 4;
	}
	
	public ListViewColumn(String fieldname,String fieldcaption,int fieldwidth,int fieldalign,int fieldformat,String fieldlista,int fieldnumdec)  {
		
		this.fieldName = fieldname;
		this.fieldCaption = fieldcaption;
		this.fieldWidth = fieldwidth;
		this.fieldAlign = fieldalign;
		this.fieldLista = fieldlista;
		this.fieldFormat = fieldformat;
		this.fieldNumDec = fieldnumdec;
		// Gravity mapping examples: Align_Right (1) gives RIGHT|CENTER_VERTICAL, and Align_Center
		// (2) gives CENTER_HORIZONTAL|CENTER_VERTICAL. An unknown value such as 7 gives only
		// CENTER_VERTICAL.
		this.fieldGravity = fieldalign == Align_Left ? Gravity.LEFT | Gravity.CENTER_VERTICAL : fieldalign == Align_Right ? Gravity.RIGHT | Gravity.CENTER_VERTICAL : fieldalign == Align_Center ? Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL : Gravity.CENTER_VERTICAL;

	}	

	/**
	 * Same as the previous constructor, plus a left padding; the right padding is reset to 0.
	 */
	public ListViewColumn(String fieldname,String fieldcaption,int fieldwidth,int fieldalign,int fieldformat,String fieldlista,int fieldnumdec,int paddingleft)  {

		this.fieldName = fieldname;
		this.fieldCaption = fieldcaption;
		this.fieldWidth = fieldwidth;
		this.fieldAlign = fieldalign;
		this.fieldLista = fieldlista;
		this.fieldFormat = fieldformat;
		this.fieldNumDec = fieldnumdec;
		this.fieldGravity = fieldalign == Align_Left ? Gravity.LEFT | Gravity.CENTER_VERTICAL : fieldalign == Align_Right ? Gravity.RIGHT | Gravity.CENTER_VERTICAL : fieldalign == Align_Center ? Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL : Gravity.CENTER_VERTICAL;
		this.paddingLeft = paddingleft;
		this.paddingRight = 0;
	}	

	/**
	 * Same as the previous constructor, but takes both paddings.
	 */
	public ListViewColumn(String fieldname,String fieldcaption,int fieldwidth,int fieldalign,int fieldformat,String fieldlista,int fieldnumdec,int paddingleft,int paddingright)  {

		this.fieldName = fieldname;
		this.fieldCaption = fieldcaption;
		this.fieldWidth = fieldwidth;
		this.fieldAlign = fieldalign;
		this.fieldLista = fieldlista;
		this.fieldFormat = fieldformat;
		this.fieldNumDec = fieldnumdec;
		this.fieldGravity = fieldalign == Align_Left ? Gravity.LEFT | Gravity.CENTER_VERTICAL : fieldalign == Align_Right ? Gravity.RIGHT | Gravity.CENTER_VERTICAL : fieldalign == Align_Center ? Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL : Gravity.CENTER_VERTICAL;
		this.paddingLeft = paddingleft;
		this.paddingRight = paddingright;
	}	

	/**
	 * Adds the hidden flag to the basic settings; both paddings stay 0.
	 */
	public ListViewColumn(String fieldname,String fieldcaption,int fieldwidth,int fieldalign,int fieldformat,String fieldlista,int fieldnumdec,boolean hiddencolumn)  {

		this.fieldName = fieldname;
		this.fieldCaption = fieldcaption;
		this.fieldWidth = fieldwidth;
		this.fieldAlign = fieldalign;
		this.fieldLista = fieldlista;
		this.fieldFormat = fieldformat;
		this.fieldNumDec = fieldnumdec;
		this.fieldGravity = fieldalign == Align_Left ? Gravity.LEFT | Gravity.CENTER_VERTICAL : fieldalign == Align_Right ? Gravity.RIGHT | Gravity.CENTER_VERTICAL : fieldalign == Align_Center ? Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL : Gravity.CENTER_VERTICAL;
		this.hiddenColumn = hiddencolumn;
	}	

	/**
	 * Same as the hidden-flag constructor, plus fillToEnd.
	 */
	public ListViewColumn(String fieldname,String fieldcaption,int fieldwidth,int fieldalign,int fieldformat,String fieldlista,int fieldnumdec,boolean hiddencolumn,boolean filltoend)  {

		this.fieldName = fieldname;
		this.fieldCaption = fieldcaption;
		this.fieldWidth = fieldwidth;
		this.fieldAlign = fieldalign;
		this.fieldLista = fieldlista;
		this.fieldFormat = fieldformat;
		this.fieldNumDec = fieldnumdec;
        this.fillToEnd = filltoend;
		this.fieldGravity = fieldalign == Align_Left ? Gravity.LEFT | Gravity.CENTER_VERTICAL : fieldalign == Align_Right ? Gravity.RIGHT | Gravity.CENTER_VERTICAL : fieldalign == Align_Center ? Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL : Gravity.CENTER_VERTICAL;
		this.hiddenColumn = hiddencolumn;
	}
}
