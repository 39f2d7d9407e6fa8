/*
 * Estimates how much room a string takes when set in one font family in four styles: regular,
 * bold, italic and bold italic. Height and average character width come from per-style constants
 * that the constructor sets. String width comes from four per-character tables of 256 entries
 * each; getWidth fills a table on first use for the style asked for and reuses it afterwards.
 * Every stored number is the value at font size 10, and each of the three measuring methods scales
 * it the same way: divide by 10, then multiply by fontSize. Characters a table does not cover fall
 * back to the style's average width, so getAvgWidth also serves as the fallback inside getWidth.
 */
package crl.android.pdfwriter;

import java.util.ArrayList;

/**
 * The two boolean flags choose the style the same way in all three public methods: both true is
 * tested first, then bold alone, then italic alone, and otherwise regular. The tables belong to
 * each instance, so a new FHelvetica loads them again on its first getWidth call per style. Only
 * getWidth touches the tables; getHeight and getAvgWidth read just the eight float fields.
 */
public class FHelvetica implements FontInterface
{
	/**
	 * All eight metric fields start at 0 here, but the constructor overwrites every one of them
	 * before any method can run, so callers never see the 0.
	 */
	private float reg_height=0;
	private float reg_avgwidth=0;
	private float bold_height=0;
	private float bold_avgwidth=0;
	private float italic_height=0;
	private float italic_avgwidth=0;
	private float bolditalic_height=0;
	private float bolditalic_avgwidth=0;
	
	/**
	 * The four lists are the per-style width tables. Each starts empty and is filled only by its
	 * matching Load method, which getWidth calls while the list's size is 0. A lookup uses the
	 * list position, so position n has to hold the width for char value n.
	 */
	private ArrayList<FontMeasure>reg=new ArrayList<FontMeasure>();
	private ArrayList<FontMeasure>bold=new ArrayList<FontMeasure>();
	private ArrayList<FontMeasure>italic=new ArrayList<FontMeasure>();
	private ArrayList<FontMeasure>bolditalic=new ArrayList<FontMeasure>();
	
	/**
	 * Sets only the eight scalar metrics. The width tables stay empty until getWidth first needs
	 * them, so building an instance does no table work.
	 */
	public FHelvetica()
	{
		// Heights are stored at size 10. getHeight turns 2.6740553 into 3.2088664 for fontSize 12,
		// because 2.6740553 / 10 * 12 = 3.2088664.
		reg_height=2.6740553f;
		reg_avgwidth=1.9147768f;
		bold_height=2.6916945f;
		// Italic gets the same height and average width as regular, and bold italic gets the same
		// as bold. These are separate fields, though, so changing one style's number does not
		// change its partner.
		italic_height=2.6740553f;
		italic_avgwidth=1.9147768f;
		bolditalic_height=2.6916945f;
		// Bold and bold italic share 1.9909432 as the average width, which is wider than the
		// regular and italic 1.9147768. A getWidth fallback for an uncovered character therefore
		// adds more in the bold styles.
		bolditalic_avgwidth=1.9909432f;
		bold_avgwidth=1.9909432f;
	}
	/**
	 * Returns the line height for the chosen style at fontSize. For bold at size 12: 2.6916945 /
	 * 10 * 12 = 3.2300334. There is no range check on fontSize: 0 gives 0, and a negative size
	 * gives a negative height.
	 */
	@Override
	public float getHeight(float fontSize, boolean bold, boolean italic)
	{
		// h starts at 0, but every one of the four branches below assigns it, so the 0 never
		// reaches the scaling step.
		float h=0;
		// The both-true test has to come before the single-flag tests. Otherwise a bold italic
		// request would stop at the bold branch and read bold_height. The numbers match today, but
		// the fields are kept apart so they can differ.
		if(bold==true&&italic==true)
		{
			h=bolditalic_height;
		}
		else if(bold==true)
		{
			h=this.bold_height;
		}
		else if(italic==true)
		{
			h=this.italic_height;
		}
		else
		{
			h=this.reg_height;
		}
		// Dividing by 10 turns the size-10 constant into a value per unit of font size.
		// Multiplying by fontSize then scales it linearly, the same way getAvgWidth and getWidth
		// do.
		h=h/10f;
		h*=fontSize;
		return h;
	}

	/**
	 * Returns the style's average character width at fontSize. For regular at 12: 1.9147768 / 10 *
	 * 12 ≈ 2.2977322. getWidth calls it with fontSize 10, which gives back the stored constant up
	 * to float rounding. That fallback then sits on the same size-10 scale as the table widths it
	 * is added to.
	 */
	@Override
	public float getAvgWidth(float fontSize, boolean bold, boolean italic)
	{
		// w starts from the regular value, so no branch is needed for the case where neither flag
		// is set. The if chain only replaces w for the other three styles.
		float w=this.reg_avgwidth;
		// As in getHeight, the both-true case is tested first so bold italic never falls into the
		// bold-only branch.
		if(bold==true&&italic==true)
		{
			w=bolditalic_avgwidth;
		}
		else if(bold==true)
		{
			w=bold_avgwidth;
		}
		else if(italic==true)
		{
			w=italic_avgwidth;
		}
		// This is the same size-10 scaling as in getHeight. For bold at 12: 1.9909432 / 10 * 12 ≈
		// 2.3891318.
		w=w/10f;
		w*=fontSize;
		return w;
	}
	
	/**
	 * Appends 256 width entries for the regular style, for char codes 0 through 255 in ascending
	 * order with no gaps. It appends rather than resetting, so getWidth calls it only while the
	 * list is empty. getWidth reads entries by position, not by the first constructor argument.
	 * Inserting, dropping or reordering an entry would therefore shift the width of every
	 * character after it.
	 */
	private void LoadReg()
	{
		// Codes 0 to 31 all get width 0 and the label "npr". Control characters such as tab or
		// newline in a measured string add nothing to its width.
		reg.add(new FontMeasure(0,0f,"npr"));
		reg.add(new FontMeasure(1,0f,"npr"));
		reg.add(new FontMeasure(2,0f,"npr"));
		reg.add(new FontMeasure(3,0f,"npr"));
		reg.add(new FontMeasure(4,0f,"npr"));
		reg.add(new FontMeasure(5,0f,"npr"));
		reg.add(new FontMeasure(6,0f,"npr"));
		reg.add(new FontMeasure(7,0f,"npr"));
		reg.add(new FontMeasure(8,0f,"npr"));
		reg.add(new FontMeasure(9,0f,"npr"));
		reg.add(new FontMeasure(10,0f,"npr"));
		reg.add(new FontMeasure(11,0f,"npr"));
		reg.add(new FontMeasure(12,0f,"npr"));
		reg.add(new FontMeasure(13,0f,"npr"));
		reg.add(new FontMeasure(14,0f,"npr"));
		reg.add(new FontMeasure(15,0f,"npr"));
		reg.add(new FontMeasure(16,0f,"npr"));
		reg.add(new FontMeasure(17,0f,"npr"));
		reg.add(new FontMeasure(18,0f,"npr"));
		reg.add(new FontMeasure(19,0f,"npr"));
		reg.add(new FontMeasure(20,0f,"npr"));
		reg.add(new FontMeasure(21,0f,"npr"));
		reg.add(new FontMeasure(22,0f,"npr"));
		reg.add(new FontMeasure(23,0f,"npr"));
		reg.add(new FontMeasure(24,0f,"npr"));
		reg.add(new FontMeasure(25,0f,"npr"));
		reg.add(new FontMeasure(26,0f,"npr"));
		reg.add(new FontMeasure(27,0f,"npr"));
		reg.add(new FontMeasure(28,0f,"npr"));
		reg.add(new FontMeasure(29,0f,"npr"));
		reg.add(new FontMeasure(30,0f,"npr"));
		reg.add(new FontMeasure(31,0f,"npr"));
		//ANSI Standard
		reg.add(new FontMeasure(32,0.9807222f," "));
		// From here the printable range stores widths at size 10. The space just before this entry
		// and "!" both use 0.9807222, so a space is as wide as an exclamation mark in the regular
		// style.
		reg.add(new FontMeasure(33,0.9807222f,"!"));
		// The escaped string holds the single double-quote character for code 34, just as the
		// escaped backslash does at code 92. Only the width is read when measuring, never the
		// label.
		reg.add(new FontMeasure(34,1.252361f,"\""));
		reg.add(new FontMeasure(35,1.9614444f,"#"));
		reg.add(new FontMeasure(36,1.9614444f,"$"));
		reg.add(new FontMeasure(37,3.1361945f,"%"));
		reg.add(new FontMeasure(38,2.3530278f,"&"));
		reg.add(new FontMeasure(39,0.67380553f,"'"));
		reg.add(new FontMeasure(40,1.17475f,"("));
		reg.add(new FontMeasure(41,1.17475f,")"));
		reg.add(new FontMeasure(42,1.3723055f,"*"));
		reg.add(new FontMeasure(43,2.0602221f,"+"));
		reg.add(new FontMeasure(44,0.9807222f,","));
		reg.add(new FontMeasure(45,1.17475f,"-"));
		reg.add(new FontMeasure(46,0.9807222f,"."));
		reg.add(new FontMeasure(47,0.9807222f,"/"));
		// All ten digits share 1.9614444, so a run of digits measures count times that. For "123"
		// at size 12: 3 * 1.9614444 = 5.8843332, then / 10 * 12 ≈ 7.0611998.
		reg.add(new FontMeasure(48,1.9614444f,"0"));
		reg.add(new FontMeasure(49,1.9614444f,"1"));
		reg.add(new FontMeasure(50,1.9614444f,"2"));
		reg.add(new FontMeasure(51,1.9614444f,"3"));
		reg.add(new FontMeasure(52,1.9614444f,"4"));
		reg.add(new FontMeasure(53,1.9614444f,"5"));
		reg.add(new FontMeasure(54,1.9614444f,"6"));
		reg.add(new FontMeasure(55,1.9614444f,"7"));
		reg.add(new FontMeasure(56,1.9614444f,"8"));
		reg.add(new FontMeasure(57,1.9614444f,"9"));
		reg.add(new FontMeasure(58,0.9807222f,":"));
		reg.add(new FontMeasure(59,0.9807222f,";"));
		reg.add(new FontMeasure(60,2.0602221f,"<"));
		reg.add(new FontMeasure(61,2.0602221f,"="));
		reg.add(new FontMeasure(62,2.0602221f,">"));
		reg.add(new FontMeasure(63,1.9614444f,"?"));
		reg.add(new FontMeasure(64,3.5806942f,"@"));
		// Worked example: getWidth("A", 12, false, false) looks up position 65, gets 2.3530278,
		// and returns 2.3530278 / 10 * 12 ≈ 2.8236334.
		reg.add(new FontMeasure(65,2.3530278f,"A"));
		reg.add(new FontMeasure(66,2.3530278f,"B"));
		reg.add(new FontMeasure(67,2.5470555f,"C"));
		reg.add(new FontMeasure(68,2.5470555f,"D"));
		reg.add(new FontMeasure(69,2.3530278f,"E"));
		reg.add(new FontMeasure(70,2.1554723f,"F"));
		reg.add(new FontMeasure(71,2.744611f,"G"));
		reg.add(new FontMeasure(72,2.5470555f,"H"));
		reg.add(new FontMeasure(73,0.9807222f,"I"));
		reg.add(new FontMeasure(74,1.7638888f,"J"));
		reg.add(new FontMeasure(75,2.3530278f,"K"));
		reg.add(new FontMeasure(76,1.9614444f,"L"));
		reg.add(new FontMeasure(77,2.9386387f,"M"));
		reg.add(new FontMeasure(78,2.5470555f,"N"));
		reg.add(new FontMeasure(79,2.744611f,"O"));
		reg.add(new FontMeasure(80,2.3530278f,"P"));
		reg.add(new FontMeasure(81,2.744611f,"Q"));
		reg.add(new FontMeasure(82,2.5470555f,"R"));
		reg.add(new FontMeasure(83,2.3530278f,"S"));
		reg.add(new FontMeasure(84,2.1554723f,"T"));
		reg.add(new FontMeasure(85,2.5470555f,"U"));
		reg.add(new FontMeasure(86,2.3530278f,"V"));
		reg.add(new FontMeasure(87,3.3302224f,"W"));
		reg.add(new FontMeasure(88,2.3530278f,"X"));
		reg.add(new FontMeasure(89,2.3530278f,"Y"));
		reg.add(new FontMeasure(90,2.1554723f,"Z"));
		reg.add(new FontMeasure(91,0.9807222f,"["));
		reg.add(new FontMeasure(92,0.9807222f,"\\"));
		reg.add(new FontMeasure(93,0.9807222f,"]"));
		reg.add(new FontMeasure(94,1.6545278f,"^"));
		reg.add(new FontMeasure(95,1.9614444f,"_"));
		reg.add(new FontMeasure(96,1.17475f,"`"));
		// Most lowercase letters sit at 1.9614444, the same as the digits. Several narrow letters
		// further down, such as i, j and l, are much smaller.
		reg.add(new FontMeasure(97,1.9614444f,"a"));
		reg.add(new FontMeasure(98,1.9614444f,"b"));
		reg.add(new FontMeasure(99,1.7638888f,"c"));
		reg.add(new FontMeasure(100,1.9614444f,"d"));
		reg.add(new FontMeasure(101,1.9614444f,"e"));
		reg.add(new FontMeasure(102,0.9807222f,"f"));
		reg.add(new FontMeasure(103,1.9614444f,"g"));
		reg.add(new FontMeasure(104,1.9614444f,"h"));
		// Worked example for "Hi" at size 12: H at 2.5470555 plus i at 0.78316665 gives 3.3302222.
		// Dividing by 10 and multiplying by 12 gives about 3.9962666.
		reg.add(new FontMeasure(105,0.78316665f,"i"));
		reg.add(new FontMeasure(106,0.78316665f,"j"));
		reg.add(new FontMeasure(107,1.7638888f,"k"));
		reg.add(new FontMeasure(108,0.78316665f,"l"));
		reg.add(new FontMeasure(109,2.9386387f,"m"));
		reg.add(new FontMeasure(110,1.9614444f,"n"));
		reg.add(new FontMeasure(111,1.9614444f,"o"));
		reg.add(new FontMeasure(112,1.9614444f,"p"));
		reg.add(new FontMeasure(113,1.9614444f,"q"));
		reg.add(new FontMeasure(114,1.17475f,"r"));
		reg.add(new FontMeasure(115,1.7638888f,"s"));
		reg.add(new FontMeasure(116,0.9807222f,"t"));
		reg.add(new FontMeasure(117,1.9614444f,"u"));
		reg.add(new FontMeasure(118,1.7638888f,"v"));
		reg.add(new FontMeasure(119,2.5470555f,"w"));
		reg.add(new FontMeasure(120,1.7638888f,"x"));
		reg.add(new FontMeasure(121,1.7638888f,"y"));
		reg.add(new FontMeasure(122,1.7638888f,"z"));
		reg.add(new FontMeasure(123,1.1782777f,"{"));
		reg.add(new FontMeasure(124,0.91722214f,"|"));
		reg.add(new FontMeasure(125,1.1782777f,"}"));
		reg.add(new FontMeasure(126,2.0602221f,"~"));
		// Code 127 is a zero-width placeholder with the label "•". The same pairing appears at
		// 129, 141, 143, 144 and 157. Because lookup is by position, repeating a label across
		// entries causes no clash.
		reg.add(new FontMeasure(127,0f,"•"));
		//---------------------------
		//ANSI Supplement
		reg.add(new FontMeasure(128,1.9614444f,"€"));
		// Entries 128 to 159 are reached only by chars whose numeric value is 128 to 159. A Java
		// char holds its UTF-16 value, so any char above 255 never indexes this block and takes
		// the fallback in getWidth instead.
		reg.add(new FontMeasure(129,0f,"•"));
		reg.add(new FontMeasure(130,0.78316665f,"‚"));
		reg.add(new FontMeasure(131,1.9614444f,"ƒ"));
		reg.add(new FontMeasure(132,1.17475f,"„"));
		reg.add(new FontMeasure(133,3.5277777f,"…"));
		reg.add(new FontMeasure(134,1.9614444f,"†"));
		reg.add(new FontMeasure(135,1.9614444f,"‡"));
		reg.add(new FontMeasure(136,1.17475f,"ˆ"));
		reg.add(new FontMeasure(137,3.5277777f,"‰"));
		reg.add(new FontMeasure(138,2.3530278f,"Š"));
		reg.add(new FontMeasure(139,1.17475f,"‹"));
		// Code 140 carries the two-character label "OE", as does "oe" at 156. getWidth reads only
		// chr_w, so the label's length has no effect on the measured width of 3.5277777.
		reg.add(new FontMeasure(140,3.5277777f,"OE"));
		reg.add(new FontMeasure(141,0f,"•"));
		reg.add(new FontMeasure(142,2.1554723f,"Ž"));
		reg.add(new FontMeasure(143,0f,"•"));
		reg.add(new FontMeasure(144,0f,"•"));
		reg.add(new FontMeasure(145,0.78316665f,"‘"));
		reg.add(new FontMeasure(146,0.78316665f,"’"));
		reg.add(new FontMeasure(147,1.17475f,"“"));
		reg.add(new FontMeasure(148,1.17475f,"”"));
		// Code 149 shares the "•" label with the zero-width placeholders but stores a real width
		// of 1.2347221. The width comes from the position, so this entry measures non-zero while
		// its look-alikes measure 0.
		reg.add(new FontMeasure(149,1.2347221f,"•"));
		reg.add(new FontMeasure(150,1.9614444f,"–"));
		reg.add(new FontMeasure(151,3.5277777f,"—"));
		reg.add(new FontMeasure(152,1.17475f,"˜"));
		reg.add(new FontMeasure(153,3.5277777f,"™"));
		reg.add(new FontMeasure(154,1.7638888f,"š"));
		reg.add(new FontMeasure(155,1.17475f,"›"));
		reg.add(new FontMeasure(156,3.3302224f,"oe"));
		reg.add(new FontMeasure(157,0f,"•"));
		reg.add(new FontMeasure(158,1.7638888f,"ž"));
		reg.add(new FontMeasure(159,2.3530278f,"Ÿ"));
		//---------------------------
		reg.add(new FontMeasure(160,0f," "));//non breaking space
		// The block from 160 to 255 follows the same position-equals-code rule. The zero-width
		// entry just before this keeps position 160 occupied, so everything after it lines up.
		reg.add(new FontMeasure(161,1.17475f,"¡"));
		reg.add(new FontMeasure(162,1.9614444f,"¢"));
		reg.add(new FontMeasure(163,1.9614444f,"£"));
		reg.add(new FontMeasure(164,1.9614444f,"¤"));
		reg.add(new FontMeasure(165,1.9614444f,"¥"));
		reg.add(new FontMeasure(166,0.91722214f,"¦"));
		reg.add(new FontMeasure(167,1.9614444f,"§"));
		reg.add(new FontMeasure(168,1.17475f,"¨"));
		reg.add(new FontMeasure(169,2.599972f,"©"));
		reg.add(new FontMeasure(170,1.3052777f,"ª"));
		reg.add(new FontMeasure(171,1.9614444f,"«"));
		reg.add(new FontMeasure(172,2.0602221f,"¬"));
		// Code 173 stores width 0 with an empty label. A char of value 173 in the string adds
		// nothing, and it does not trigger the fallback either.
		reg.add(new FontMeasure(173,0f,""));//optional hyphen
		reg.add(new FontMeasure(174,2.599972f,"®"));
		reg.add(new FontMeasure(175,1.17475f,"¯"));
		reg.add(new FontMeasure(176,1.4111111f,"°"));
		reg.add(new FontMeasure(177,2.0602221f,"±"));
		reg.add(new FontMeasure(178,1.17475f,"²"));
		reg.add(new FontMeasure(179,1.17475f,"³"));
		reg.add(new FontMeasure(180,1.17475f,"´"));
		// This label is written as a Unicode escape instead of a literal character. Like every
		// label it is never read when measuring, and the width at position 181 is 1.9614444.
		reg.add(new FontMeasure(181,1.9614444f,"\u03bc"));
		reg.add(new FontMeasure(182,1.8944166f,"¶"));
		reg.add(new FontMeasure(183,0.9807222f,"·"));
		reg.add(new FontMeasure(184,1.17475f,"¸"));
		reg.add(new FontMeasure(185,1.17475f,"¹"));
		reg.add(new FontMeasure(186,1.2876389f,"º"));
		reg.add(new FontMeasure(187,1.9614444f,"»"));
		reg.add(new FontMeasure(188,2.9421666f,"¼"));
		reg.add(new FontMeasure(189,2.9421666f,"½"));
		reg.add(new FontMeasure(190,2.9421666f,"¾"));
		reg.add(new FontMeasure(191,2.1554723f,"¿"));
		// The accented capitals À through Å reuse A's 2.3530278, so accents never change the
		// regular width of a base letter in this block. The same pattern holds for È–Ë and Ò–Ö.
		reg.add(new FontMeasure(192,2.3530278f,"À"));
		reg.add(new FontMeasure(193,2.3530278f,"Á"));
		reg.add(new FontMeasure(194,2.3530278f,"Â"));
		reg.add(new FontMeasure(195,2.3530278f,"Ã"));
		reg.add(new FontMeasure(196,2.3530278f,"Ä"));
		reg.add(new FontMeasure(197,2.3530278f,"Å"));
		reg.add(new FontMeasure(198,3.5277777f,"Æ"));
		reg.add(new FontMeasure(199,2.5470555f,"Ç"));
		reg.add(new FontMeasure(200,2.3530278f,"È"));
		reg.add(new FontMeasure(201,2.3530278f,"É"));
		reg.add(new FontMeasure(202,2.3530278f,"Ê"));
		reg.add(new FontMeasure(203,2.3530278f,"Ë"));
		reg.add(new FontMeasure(204,0.9807222f,"Ì"));
		reg.add(new FontMeasure(205,0.9807222f,"Í"));
		reg.add(new FontMeasure(206,0.9807222f,"Î"));
		reg.add(new FontMeasure(207,0.9807222f,"Ï"));
		reg.add(new FontMeasure(208,2.5470555f,"Ð"));
		reg.add(new FontMeasure(209,2.5470555f,"Ñ"));
		reg.add(new FontMeasure(210,2.744611f,"Ò"));
		reg.add(new FontMeasure(211,2.744611f,"Ó"));
		reg.add(new FontMeasure(212,2.744611f,"Ô"));
		reg.add(new FontMeasure(213,2.744611f,"Õ"));
		reg.add(new FontMeasure(214,2.744611f,"Ö"));
		reg.add(new FontMeasure(215,2.0602221f,"×"));
		reg.add(new FontMeasure(216,2.744611f,"Ø"));
		reg.add(new FontMeasure(217,2.5470555f,"Ù"));
		reg.add(new FontMeasure(218,2.5470555f,"Ú"));
		reg.add(new FontMeasure(219,2.5470555f,"Û"));
		reg.add(new FontMeasure(220,2.5470555f,"Ü"));
		reg.add(new FontMeasure(221,2.3530278f,"Ý"));
		reg.add(new FontMeasure(222,2.3530278f,"Þ"));
		reg.add(new FontMeasure(223,2.1554723f,"ß"));
		reg.add(new FontMeasure(224,1.9614444f,"à"));
		reg.add(new FontMeasure(225,1.9614444f,"á"));
		reg.add(new FontMeasure(226,1.9614444f,"â"));
		reg.add(new FontMeasure(227,1.9614444f,"ã"));
		reg.add(new FontMeasure(228,1.9614444f,"ä"));
		reg.add(new FontMeasure(229,1.9614444f,"å"));
		// æ is stored at 3.1361945, well above the 1.9614444 of the single vowels around it.
		reg.add(new FontMeasure(230,3.1361945f,"æ"));
		reg.add(new FontMeasure(231,1.7638888f,"ç"));
		reg.add(new FontMeasure(232,1.9614444f,"è"));
		reg.add(new FontMeasure(233,1.9614444f,"é"));
		reg.add(new FontMeasure(234,1.9614444f,"ê"));
		reg.add(new FontMeasure(235,1.9614444f,"ë"));
		reg.add(new FontMeasure(236,0.9807222f,"ì"));
		reg.add(new FontMeasure(237,0.9807222f,"í"));
		reg.add(new FontMeasure(238,0.9807222f,"î"));
		reg.add(new FontMeasure(239,0.9807222f,"ï"));
		reg.add(new FontMeasure(240,1.9614444f,"ð"));
		reg.add(new FontMeasure(241,1.9614444f,"ñ"));
		reg.add(new FontMeasure(242,1.9614444f,"ò"));
		reg.add(new FontMeasure(243,1.9614444f,"ó"));
		reg.add(new FontMeasure(244,1.9614444f,"ô"));
		reg.add(new FontMeasure(245,1.9614444f,"õ"));
		reg.add(new FontMeasure(246,1.9614444f,"ö"));
		reg.add(new FontMeasure(247,2.0602221f,"÷"));
		reg.add(new FontMeasure(248,2.1554723f,"ø"));
		reg.add(new FontMeasure(249,1.9614444f,"ù"));
		reg.add(new FontMeasure(250,1.9614444f,"ú"));
		reg.add(new FontMeasure(251,1.9614444f,"û"));
		reg.add(new FontMeasure(252,1.9614444f,"ü"));
		reg.add(new FontMeasure(253,1.7638888f,"ý"));
		reg.add(new FontMeasure(254,1.9614444f,"þ"));
		// This is the last entry. The list now holds 256 items, positions 0 through 255, so get on
		// any char value of 256 or more throws and getWidth falls back to the average width.
		reg.add(new FontMeasure(255,1.7638888f,"ÿ"));
	

	}
	/**
	 * Fills the bold table with the same layout as LoadReg: 256 appended entries for codes 0
	 * through 255 in order, with bold widths. Several glyphs are wider than in regular; for
	 * example, b is 2.1554723 here against 1.9614444, so "b" at size 10 in bold measures
	 * 2.1554723. It appends, so it must run only on an empty list, which getWidth ensures.
	 */
	private void LoadBold()
	{
		// Codes 0 to 31 are zero-width in bold as well, so control characters add nothing whatever
		// the style.
		bold.add(new FontMeasure(0,0f,"npr"));
		bold.add(new FontMeasure(1,0f,"npr"));
		bold.add(new FontMeasure(2,0f,"npr"));
		bold.add(new FontMeasure(3,0f,"npr"));
		bold.add(new FontMeasure(4,0f,"npr"));
		bold.add(new FontMeasure(5,0f,"npr"));
		bold.add(new FontMeasure(6,0f,"npr"));
		bold.add(new FontMeasure(7,0f,"npr"));
		bold.add(new FontMeasure(8,0f,"npr"));
		bold.add(new FontMeasure(9,0f,"npr"));
		bold.add(new FontMeasure(10,0f,"npr"));
		bold.add(new FontMeasure(11,0f,"npr"));
		bold.add(new FontMeasure(12,0f,"npr"));
		bold.add(new FontMeasure(13,0f,"npr"));
		bold.add(new FontMeasure(14,0f,"npr"));
		bold.add(new FontMeasure(15,0f,"npr"));
		bold.add(new FontMeasure(16,0f,"npr"));
		bold.add(new FontMeasure(17,0f,"npr"));
		bold.add(new FontMeasure(18,0f,"npr"));
		bold.add(new FontMeasure(19,0f,"npr"));
		bold.add(new FontMeasure(20,0f,"npr"));
		bold.add(new FontMeasure(21,0f,"npr"));
		bold.add(new FontMeasure(22,0f,"npr"));
		bold.add(new FontMeasure(23,0f,"npr"));
		bold.add(new FontMeasure(24,0f,"npr"));
		bold.add(new FontMeasure(25,0f,"npr"));
		bold.add(new FontMeasure(26,0f,"npr"));
		bold.add(new FontMeasure(27,0f,"npr"));
		bold.add(new FontMeasure(28,0f,"npr"));
		bold.add(new FontMeasure(29,0f,"npr"));
		bold.add(new FontMeasure(30,0f,"npr"));
		bold.add(new FontMeasure(31,0f,"npr"));
		//ASCII
		bold.add(new FontMeasure(32,0.9807222f," "));//space
		// "!" rises to 1.17475 in bold from 0.9807222 in regular, while the space before it stays
		// at 0.9807222. Spaces measure the same width in both weights.
		bold.add(new FontMeasure(33,1.17475f,"!"));
		bold.add(new FontMeasure(34,1.6721667f,"\""));
		bold.add(new FontMeasure(35,1.9614444f,"#"));
		bold.add(new FontMeasure(36,1.9614444f,"$"));
		bold.add(new FontMeasure(37,3.1361945f,"%"));
		bold.add(new FontMeasure(38,2.5470555f,"&"));
		bold.add(new FontMeasure(39,0.8396111f,"'"));
		bold.add(new FontMeasure(40,1.17475f,"("));
		bold.add(new FontMeasure(41,1.17475f,")"));
		bold.add(new FontMeasure(42,1.3723055f,"*"));
		bold.add(new FontMeasure(43,2.0602221f,"+"));
		bold.add(new FontMeasure(44,0.9807222f,","));
		bold.add(new FontMeasure(45,1.17475f,"-"));
		bold.add(new FontMeasure(46,0.9807222f,"."));
		bold.add(new FontMeasure(47,0.9807222f,"/"));
		bold.add(new FontMeasure(48,1.9614444f,"0"));
		bold.add(new FontMeasure(49,1.9614444f,"1"));
		bold.add(new FontMeasure(50,1.9614444f,"2"));
		bold.add(new FontMeasure(51,1.9614444f,"3"));
		bold.add(new FontMeasure(52,1.9614444f,"4"));
		bold.add(new FontMeasure(53,1.9614444f,"5"));
		bold.add(new FontMeasure(54,1.9614444f,"6"));
		bold.add(new FontMeasure(55,1.9614444f,"7"));
		bold.add(new FontMeasure(56,1.9614444f,"8"));
		bold.add(new FontMeasure(57,1.9614444f,"9"));
		// The colon and semicolon widen to 1.17475 in bold, matching the parentheses and hyphen.
		bold.add(new FontMeasure(58,1.17475f,":"));
		bold.add(new FontMeasure(59,1.17475f,";"));
		bold.add(new FontMeasure(60,2.0602221f,"<"));
		bold.add(new FontMeasure(61,2.0602221f,"="));
		bold.add(new FontMeasure(62,2.0602221f,">"));
		bold.add(new FontMeasure(63,2.1554723f,"?"));
		bold.add(new FontMeasure(64,3.4395833f,"@"));
		// Bold A is 2.5470555, the same as bold B, C and D. Regular A and B sit at 2.3530278.
		bold.add(new FontMeasure(65,2.5470555f,"A"));
		bold.add(new FontMeasure(66,2.5470555f,"B"));
		bold.add(new FontMeasure(67,2.5470555f,"C"));
		bold.add(new FontMeasure(68,2.5470555f,"D"));
		bold.add(new FontMeasure(69,2.3530278f,"E"));
		bold.add(new FontMeasure(70,2.1554723f,"F"));
		bold.add(new FontMeasure(71,2.744611f,"G"));
		bold.add(new FontMeasure(72,2.5470555f,"H"));
		bold.add(new FontMeasure(73,0.9807222f,"I"));
		bold.add(new FontMeasure(74,1.9614444f,"J"));
		bold.add(new FontMeasure(75,2.5470555f,"K"));
		bold.add(new FontMeasure(76,2.1554723f,"L"));
		bold.add(new FontMeasure(77,2.9386387f,"M"));
		bold.add(new FontMeasure(78,2.5470555f,"N"));
		bold.add(new FontMeasure(79,2.744611f,"O"));
		bold.add(new FontMeasure(80,2.3530278f,"P"));
		bold.add(new FontMeasure(81,2.744611f,"Q"));
		bold.add(new FontMeasure(82,2.5470555f,"R"));
		bold.add(new FontMeasure(83,2.3530278f,"S"));
		bold.add(new FontMeasure(84,2.1554723f,"T"));
		bold.add(new FontMeasure(85,2.5470555f,"U"));
		bold.add(new FontMeasure(86,2.3530278f,"V"));
		bold.add(new FontMeasure(87,3.3302224f,"W"));
		bold.add(new FontMeasure(88,2.3530278f,"X"));
		bold.add(new FontMeasure(89,2.3530278f,"Y"));
		bold.add(new FontMeasure(90,2.1554723f,"Z"));
		bold.add(new FontMeasure(91,1.17475f,"["));
		bold.add(new FontMeasure(92,0.9807222f,"\\"));
		bold.add(new FontMeasure(93,1.17475f,"]"));
		bold.add(new FontMeasure(94,2.0602221f,"^"));
		bold.add(new FontMeasure(95,1.9614444f,"_"));
		bold.add(new FontMeasure(96,1.17475f,"`"));
		bold.add(new FontMeasure(97,1.9614444f,"a"));
		// Worked example for "bd" in bold at size 12: 2.1554723 + 2.1554723 = 4.3109446, then / 10
		// * 12 ≈ 5.1731335.
		bold.add(new FontMeasure(98,2.1554723f,"b"));
		bold.add(new FontMeasure(99,1.9614444f,"c"));
		bold.add(new FontMeasure(100,2.1554723f,"d"));
		bold.add(new FontMeasure(101,1.9614444f,"e"));
		bold.add(new FontMeasure(102,1.17475f,"f"));
		bold.add(new FontMeasure(103,2.1554723f,"g"));
		bold.add(new FontMeasure(104,2.1554723f,"h"));
		bold.add(new FontMeasure(105,0.9807222f,"i"));
		bold.add(new FontMeasure(106,0.9807222f,"j"));
		bold.add(new FontMeasure(107,1.9614444f,"k"));
		bold.add(new FontMeasure(108,0.9807222f,"l"));
		bold.add(new FontMeasure(109,3.1361945f,"m"));
		bold.add(new FontMeasure(110,2.1554723f,"n"));
		bold.add(new FontMeasure(111,2.1554723f,"o"));
		bold.add(new FontMeasure(112,2.1554723f,"p"));
		bold.add(new FontMeasure(113,2.1554723f,"q"));
		bold.add(new FontMeasure(114,1.3723055f,"r"));
		bold.add(new FontMeasure(115,1.9614444f,"s"));
		bold.add(new FontMeasure(116,1.17475f,"t"));
		bold.add(new FontMeasure(117,2.1554723f,"u"));
		bold.add(new FontMeasure(118,1.9614444f,"v"));
		bold.add(new FontMeasure(119,2.744611f,"w"));
		bold.add(new FontMeasure(120,1.9614444f,"x"));
		bold.add(new FontMeasure(121,1.9614444f,"y"));
		bold.add(new FontMeasure(122,1.7638888f,"z"));
		bold.add(new FontMeasure(123,1.3723055f,"{"));
		bold.add(new FontMeasure(124,0.9877777f,"|"));
		bold.add(new FontMeasure(125,1.3723055f,"}"));
		bold.add(new FontMeasure(126,2.0602221f,"~"));
		// Code 127 is zero-width here too. The supplement block that follows repeats the regular
		// layout, with placeholders at the same positions.
		bold.add(new FontMeasure(127,0f,"•"));
		//---------------------------
		//ANSI Supplement
		bold.add(new FontMeasure(128,1.9614444f,"€"));
		bold.add(new FontMeasure(129,0f,"•"));
		bold.add(new FontMeasure(130,0.9807222f,"‚"));
		bold.add(new FontMeasure(131,1.9614444f,"ƒ"));
		bold.add(new FontMeasure(132,1.7638888f,"„"));
		bold.add(new FontMeasure(133,3.5277777f,"…"));
		bold.add(new FontMeasure(134,1.9614444f,"†"));
		bold.add(new FontMeasure(135,1.9614444f,"‡"));
		bold.add(new FontMeasure(136,1.17475f,"ˆ"));
		bold.add(new FontMeasure(137,3.5277777f,"‰"));
		bold.add(new FontMeasure(138,2.3530278f,"Š"));
		bold.add(new FontMeasure(139,1.17475f,"‹"));
		bold.add(new FontMeasure(140,3.5277777f,"OE"));
		bold.add(new FontMeasure(141,0f,"•"));
		bold.add(new FontMeasure(142,2.1554723f,"Ž"));
		bold.add(new FontMeasure(143,0f,"•"));
		bold.add(new FontMeasure(144,0f,"•"));
		bold.add(new FontMeasure(145,0.9807222f,"‘"));
		bold.add(new FontMeasure(146,0.9807222f,"’"));
		bold.add(new FontMeasure(147,1.7638888f,"“"));
		bold.add(new FontMeasure(148,1.7638888f,"”"));
		bold.add(new FontMeasure(149,1.2347221f,"•"));
		bold.add(new FontMeasure(150,1.9614444f,"–"));
		bold.add(new FontMeasure(151,3.5277777f,"—"));
		bold.add(new FontMeasure(152,1.17475f,"˜"));
		bold.add(new FontMeasure(153,3.5277777f,"™"));
		bold.add(new FontMeasure(154,1.9614444f,"š"));
		bold.add(new FontMeasure(155,1.17475f,"›"));
		bold.add(new FontMeasure(156,3.3302224f,"oe"));
		bold.add(new FontMeasure(157,0f,"•"));
		bold.add(new FontMeasure(158,1.7638888f,"ž"));
		bold.add(new FontMeasure(159,2.3530278f,"Ÿ"));
		//---------------------------
		bold.add(new FontMeasure(160,0f," "));//non breaking space
		bold.add(new FontMeasure(161,1.17475f,"¡"));
		bold.add(new FontMeasure(162,1.9614444f,"¢"));
		bold.add(new FontMeasure(163,1.9614444f,"£"));
		bold.add(new FontMeasure(164,1.9614444f,"¤"));
		bold.add(new FontMeasure(165,1.9614444f,"¥"));
		bold.add(new FontMeasure(166,0.9877777f,"¦"));
		bold.add(new FontMeasure(167,1.9614444f,"§"));
		bold.add(new FontMeasure(168,1.17475f,"¨"));
		bold.add(new FontMeasure(169,2.599972f,"©"));
		bold.add(new FontMeasure(170,1.3052777f,"ª"));
		bold.add(new FontMeasure(171,1.9614444f,"«"));
		bold.add(new FontMeasure(172,2.0602221f,"¬"));
		// As in regular, code 173 adds 0 width in bold.
		bold.add(new FontMeasure(173,0f,""));//optional hyphen
		bold.add(new FontMeasure(174,2.599972f,"®"));
		bold.add(new FontMeasure(175,1.17475f,"¯"));
		bold.add(new FontMeasure(176,1.4111111f,"°"));
		bold.add(new FontMeasure(177,2.0602221f,"±"));
		bold.add(new FontMeasure(178,1.17475f,"²"));
		bold.add(new FontMeasure(179,1.17475f,"³"));
		bold.add(new FontMeasure(180,1.17475f,"´"));
		bold.add(new FontMeasure(181,2.1554723f,"\u03bc"));
		bold.add(new FontMeasure(182,1.9614444f,"¶"));
		bold.add(new FontMeasure(183,0.9807222f,"·"));
		bold.add(new FontMeasure(184,1.17475f,"¸"));
		bold.add(new FontMeasure(185,1.17475f,"¹"));
		bold.add(new FontMeasure(186,1.2876389f,"º"));
		bold.add(new FontMeasure(187,1.9614444f,"»"));
		bold.add(new FontMeasure(188,2.9421666f,"¼"));
		bold.add(new FontMeasure(189,2.9421666f,"½"));
		bold.add(new FontMeasure(190,2.9421666f,"¾"));
		bold.add(new FontMeasure(191,2.1554723f,"¿"));
		// Bold À through Å take bold A's 2.5470555 rather than the regular 2.3530278. Accented
		// capitals follow their base letter in each style.
		bold.add(new FontMeasure(192,2.5470555f,"À"));
		bold.add(new FontMeasure(193,2.5470555f,"Á"));
		bold.add(new FontMeasure(194,2.5470555f,"Â"));
		bold.add(new FontMeasure(195,2.5470555f,"Ã"));
		bold.add(new FontMeasure(196,2.5470555f,"Ä"));
		bold.add(new FontMeasure(197,2.5470555f,"Å"));
		bold.add(new FontMeasure(198,3.5277777f,"Æ"));
		bold.add(new FontMeasure(199,2.5470555f,"Ç"));
		bold.add(new FontMeasure(200,2.3530278f,"È"));
		bold.add(new FontMeasure(201,2.3530278f,"É"));
		bold.add(new FontMeasure(202,2.3530278f,"Ê"));
		bold.add(new FontMeasure(203,2.3530278f,"Ë"));
		bold.add(new FontMeasure(204,0.9807222f,"Ì"));
		bold.add(new FontMeasure(205,0.9807222f,"Í"));
		bold.add(new FontMeasure(206,0.9807222f,"Î"));
		bold.add(new FontMeasure(207,0.9807222f,"Ï"));
		bold.add(new FontMeasure(208,2.5470555f,"Ð"));
		bold.add(new FontMeasure(209,2.5470555f,"Ñ"));
		bold.add(new FontMeasure(210,2.744611f,"Ò"));
		bold.add(new FontMeasure(211,2.744611f,"Ó"));
		bold.add(new FontMeasure(212,2.744611f,"Ô"));
		bold.add(new FontMeasure(213,2.744611f,"Õ"));
		bold.add(new FontMeasure(214,2.744611f,"Ö"));
		bold.add(new FontMeasure(215,2.0602221f,"×"));
		bold.add(new FontMeasure(216,2.744611f,"Ø"));
		bold.add(new FontMeasure(217,2.5470555f,"Ù"));
		bold.add(new FontMeasure(218,2.5470555f,"Ú"));
		bold.add(new FontMeasure(219,2.5470555f,"Û"));
		bold.add(new FontMeasure(220,2.5470555f,"Ü"));
		bold.add(new FontMeasure(221,2.3530278f,"Ý"));
		bold.add(new FontMeasure(222,2.3530278f,"Þ"));
		bold.add(new FontMeasure(223,2.1554723f,"ß"));
		bold.add(new FontMeasure(224,1.9614444f,"à"));
		bold.add(new FontMeasure(225,1.9614444f,"á"));
		bold.add(new FontMeasure(226,1.9614444f,"â"));
		bold.add(new FontMeasure(227,1.9614444f,"ã"));
		bold.add(new FontMeasure(228,1.9614444f,"ä"));
		bold.add(new FontMeasure(229,1.9614444f,"å"));
		bold.add(new FontMeasure(230,3.1361945f,"æ"));
		bold.add(new FontMeasure(231,1.9614444f,"ç"));
		bold.add(new FontMeasure(232,1.9614444f,"è"));
		bold.add(new FontMeasure(233,1.9614444f,"é"));
		bold.add(new FontMeasure(234,1.9614444f,"ê"));
		bold.add(new FontMeasure(235,1.9614444f,"ë"));
		bold.add(new FontMeasure(236,0.9807222f,"ì"));
		bold.add(new FontMeasure(237,0.9807222f,"í"));
		bold.add(new FontMeasure(238,0.9807222f,"î"));
		bold.add(new FontMeasure(239,0.9807222f,"ï"));
		// ð through ö use 2.1554723 in bold, matching bold o, while the regular table has
		// 1.9614444 for the same positions.
		bold.add(new FontMeasure(240,2.1554723f,"ð"));
		bold.add(new FontMeasure(241,2.1554723f,"ñ"));
		bold.add(new FontMeasure(242,2.1554723f,"ò"));
		bold.add(new FontMeasure(243,2.1554723f,"ó"));
		bold.add(new FontMeasure(244,2.1554723f,"ô"));
		bold.add(new FontMeasure(245,2.1554723f,"õ"));
		bold.add(new FontMeasure(246,2.1554723f,"ö"));
		bold.add(new FontMeasure(247,2.0602221f,"÷"));
		bold.add(new FontMeasure(248,2.1554723f,"ø"));
		bold.add(new FontMeasure(249,2.1554723f,"ù"));
		bold.add(new FontMeasure(250,2.1554723f,"ú"));
		bold.add(new FontMeasure(251,2.1554723f,"û"));
		bold.add(new FontMeasure(252,2.1554723f,"ü"));
		bold.add(new FontMeasure(253,1.9614444f,"ý"));
		bold.add(new FontMeasure(254,2.1554723f,"þ"));
		// The last bold entry leaves the list at 256 items, the same bound as the regular table.
		bold.add(new FontMeasure(255,1.9614444f,"ÿ"));
	}
	/**
	 * Fills the italic table, used by getWidth only when italic is true and bold is false. Entries
	 * such as A at 2.3530278 and i at 0.78316665 carry the same numbers as in LoadReg. They are
	 * still separate lists, though, so a change to one table does not carry over to the other. It
	 * follows the same append-once, position-equals-code layout as the other loaders.
	 */
	private void LoadItalic()
	{
		// Control codes 0 to 31 are zero-width again, keeping the italic table aligned with the
		// others from position 0.
		italic.add(new FontMeasure(0,0f,"npr"));
		italic.add(new FontMeasure(1,0f,"npr"));
		italic.add(new FontMeasure(2,0f,"npr"));
		italic.add(new FontMeasure(3,0f,"npr"));
		italic.add(new FontMeasure(4,0f,"npr"));
		italic.add(new FontMeasure(5,0f,"npr"));
		italic.add(new FontMeasure(6,0f,"npr"));
		italic.add(new FontMeasure(7,0f,"npr"));
		italic.add(new FontMeasure(8,0f,"npr"));
		italic.add(new FontMeasure(9,0f,"npr"));
		italic.add(new FontMeasure(10,0f,"npr"));
		italic.add(new FontMeasure(11,0f,"npr"));
		italic.add(new FontMeasure(12,0f,"npr"));
		italic.add(new FontMeasure(13,0f,"npr"));
		italic.add(new FontMeasure(14,0f,"npr"));
		italic.add(new FontMeasure(15,0f,"npr"));
		italic.add(new FontMeasure(16,0f,"npr"));
		italic.add(new FontMeasure(17,0f,"npr"));
		italic.add(new FontMeasure(18,0f,"npr"));
		italic.add(new FontMeasure(19,0f,"npr"));
		italic.add(new FontMeasure(20,0f,"npr"));
		italic.add(new FontMeasure(21,0f,"npr"));
		italic.add(new FontMeasure(22,0f,"npr"));
		italic.add(new FontMeasure(23,0f,"npr"));
		italic.add(new FontMeasure(24,0f,"npr"));
		italic.add(new FontMeasure(25,0f,"npr"));
		italic.add(new FontMeasure(26,0f,"npr"));
		italic.add(new FontMeasure(27,0f,"npr"));
		italic.add(new FontMeasure(28,0f,"npr"));
		italic.add(new FontMeasure(29,0f,"npr"));
		italic.add(new FontMeasure(30,0f,"npr"));
		italic.add(new FontMeasure(31,0f,"npr"));
		//ANSI Standard
		italic.add(new FontMeasure(32,0.9807222f," "));
		// "!" is 0.9807222 here, the regular value rather than bold's 1.17475. The italic table
		// tracks the regular weight.
		italic.add(new FontMeasure(33,0.9807222f,"!"));
		italic.add(new FontMeasure(34,1.252361f,"\""));
		italic.add(new FontMeasure(35,1.9614444f,"#"));
		italic.add(new FontMeasure(36,1.9614444f,"$"));
		italic.add(new FontMeasure(37,3.1361945f,"%"));
		italic.add(new FontMeasure(38,2.3530278f,"&"));
		italic.add(new FontMeasure(39,0.67380553f,"'"));
		italic.add(new FontMeasure(40,1.17475f,"("));
		italic.add(new FontMeasure(41,1.17475f,")"));
		italic.add(new FontMeasure(42,1.3723055f,"*"));
		italic.add(new FontMeasure(43,2.0602221f,"+"));
		italic.add(new FontMeasure(44,0.9807222f,","));
		italic.add(new FontMeasure(45,1.17475f,"-"));
		italic.add(new FontMeasure(46,0.9807222f,"."));
		italic.add(new FontMeasure(47,0.9807222f,"/"));
		italic.add(new FontMeasure(48,1.9614444f,"0"));
		italic.add(new FontMeasure(49,1.9614444f,"1"));
		italic.add(new FontMeasure(50,1.9614444f,"2"));
		italic.add(new FontMeasure(51,1.9614444f,"3"));
		italic.add(new FontMeasure(52,1.9614444f,"4"));
		italic.add(new FontMeasure(53,1.9614444f,"5"));
		italic.add(new FontMeasure(54,1.9614444f,"6"));
		italic.add(new FontMeasure(55,1.9614444f,"7"));
		italic.add(new FontMeasure(56,1.9614444f,"8"));
		italic.add(new FontMeasure(57,1.9614444f,"9"));
		italic.add(new FontMeasure(58,0.9807222f,":"));
		italic.add(new FontMeasure(59,0.9807222f,";"));
		italic.add(new FontMeasure(60,2.0602221f,"<"));
		italic.add(new FontMeasure(61,2.0602221f,"="));
		italic.add(new FontMeasure(62,2.0602221f,">"));
		italic.add(new FontMeasure(63,1.9614444f,"?"));
		italic.add(new FontMeasure(64,3.5806942f,"@"));
		// The uppercase block starts here. Each entry's position has to equal its char code, so an
		// added or removed entry would shift every later capital's width.
		italic.add(new FontMeasure(65,2.3530278f,"A"));
		italic.add(new FontMeasure(66,2.3530278f,"B"));
		italic.add(new FontMeasure(67,2.5470555f,"C"));
		italic.add(new FontMeasure(68,2.5470555f,"D"));
		italic.add(new FontMeasure(69,2.3530278f,"E"));
		italic.add(new FontMeasure(70,2.1554723f,"F"));
		italic.add(new FontMeasure(71,2.744611f,"G"));
		italic.add(new FontMeasure(72,2.5470555f,"H"));
		italic.add(new FontMeasure(73,0.9807222f,"I"));
		italic.add(new FontMeasure(74,1.7638888f,"J"));
		italic.add(new FontMeasure(75,2.3530278f,"K"));
		italic.add(new FontMeasure(76,1.9614444f,"L"));
		italic.add(new FontMeasure(77,2.9386387f,"M"));
		italic.add(new FontMeasure(78,2.5470555f,"N"));
		italic.add(new FontMeasure(79,2.744611f,"O"));
		italic.add(new FontMeasure(80,2.3530278f,"P"));
		italic.add(new FontMeasure(81,2.744611f,"Q"));
		italic.add(new FontMeasure(82,2.5470555f,"R"));
		italic.add(new FontMeasure(83,2.3530278f,"S"));
		italic.add(new FontMeasure(84,2.1554723f,"T"));
		italic.add(new FontMeasure(85,2.5470555f,"U"));
		italic.add(new FontMeasure(86,2.3530278f,"V"));
		italic.add(new FontMeasure(87,3.3302224f,"W"));
		italic.add(new FontMeasure(88,2.3530278f,"X"));
		italic.add(new FontMeasure(89,2.3530278f,"Y"));
		italic.add(new FontMeasure(90,2.1554723f,"Z"));
		italic.add(new FontMeasure(91,0.9807222f,"["));
		italic.add(new FontMeasure(92,0.9807222f,"\\"));
		italic.add(new FontMeasure(93,0.9807222f,"]"));
		italic.add(new FontMeasure(94,1.6545278f,"^"));
		italic.add(new FontMeasure(95,1.9614444f,"_"));
		italic.add(new FontMeasure(96,1.17475f,"`"));
		italic.add(new FontMeasure(97,1.9614444f,"a"));
		italic.add(new FontMeasure(98,1.9614444f,"b"));
		italic.add(new FontMeasure(99,1.7638888f,"c"));
		italic.add(new FontMeasure(100,1.9614444f,"d"));
		italic.add(new FontMeasure(101,1.9614444f,"e"));
		italic.add(new FontMeasure(102,0.9807222f,"f"));
		italic.add(new FontMeasure(103,1.9614444f,"g"));
		italic.add(new FontMeasure(104,1.9614444f,"h"));
		// Worked example for "ii" in italic at size 10: 0.78316665 * 2 = 1.5663333, and scaling by
		// 10 / 10 leaves it unchanged.
		italic.add(new FontMeasure(105,0.78316665f,"i"));
		italic.add(new FontMeasure(106,0.78316665f,"j"));
		italic.add(new FontMeasure(107,1.7638888f,"k"));
		italic.add(new FontMeasure(108,0.78316665f,"l"));
		italic.add(new FontMeasure(109,2.9386387f,"m"));
		italic.add(new FontMeasure(110,1.9614444f,"n"));
		italic.add(new FontMeasure(111,1.9614444f,"o"));
		italic.add(new FontMeasure(112,1.9614444f,"p"));
		italic.add(new FontMeasure(113,1.9614444f,"q"));
		italic.add(new FontMeasure(114,1.17475f,"r"));
		italic.add(new FontMeasure(115,1.7638888f,"s"));
		italic.add(new FontMeasure(116,0.9807222f,"t"));
		italic.add(new FontMeasure(117,1.9614444f,"u"));
		italic.add(new FontMeasure(118,1.7638888f,"v"));
		italic.add(new FontMeasure(119,2.5470555f,"w"));
		italic.add(new FontMeasure(120,1.7638888f,"x"));
		italic.add(new FontMeasure(121,1.7638888f,"y"));
		italic.add(new FontMeasure(122,1.7638888f,"z"));
		italic.add(new FontMeasure(123,1.1782777f,"{"));
		italic.add(new FontMeasure(124,0.91722214f,"|"));
		italic.add(new FontMeasure(125,1.1782777f,"}"));
		italic.add(new FontMeasure(126,2.0602221f,"~"));
		// A zero-width placeholder, as at the same position in the other tables.
		italic.add(new FontMeasure(127,0f,"•"));
		//---------------------------
		//ANSI Supplement
		italic.add(new FontMeasure(128,1.9614444f,"€"));
		italic.add(new FontMeasure(129,0f,"•"));
		italic.add(new FontMeasure(130,0.78316665f,"‚"));
		italic.add(new FontMeasure(131,1.9614444f,"ƒ"));
		italic.add(new FontMeasure(132,1.17475f,"„"));
		italic.add(new FontMeasure(133,3.5277777f,"…"));
		italic.add(new FontMeasure(134,1.9614444f,"†"));
		italic.add(new FontMeasure(135,1.9614444f,"‡"));
		italic.add(new FontMeasure(136,1.17475f,"ˆ"));
		italic.add(new FontMeasure(137,3.5277777f,"‰"));
		italic.add(new FontMeasure(138,2.3530278f,"Š"));
		italic.add(new FontMeasure(139,1.17475f,"‹"));
		italic.add(new FontMeasure(140,3.5277777f,"OE"));
		italic.add(new FontMeasure(141,0f,"•"));
		italic.add(new FontMeasure(142,2.1554723f,"Ž"));
		italic.add(new FontMeasure(143,0f,"•"));
		italic.add(new FontMeasure(144,0f,"•"));
		italic.add(new FontMeasure(145,0.78316665f,"‘"));
		italic.add(new FontMeasure(146,0.78316665f,"’"));
		italic.add(new FontMeasure(147,1.17475f,"“"));
		italic.add(new FontMeasure(148,1.17475f,"”"));
		italic.add(new FontMeasure(149,1.2347221f,"•"));
		italic.add(new FontMeasure(150,1.9614444f,"–"));
		italic.add(new FontMeasure(151,3.5277777f,"—"));
		italic.add(new FontMeasure(152,1.17475f,"˜"));
		italic.add(new FontMeasure(153,3.5277777f,"™"));
		italic.add(new FontMeasure(154,1.7638888f,"š"));
		italic.add(new FontMeasure(155,1.17475f,"›"));
		italic.add(new FontMeasure(156,3.3302224f,"oe"));
		italic.add(new FontMeasure(157,0f,"•"));
		italic.add(new FontMeasure(158,1.7638888f,"ž"));
		italic.add(new FontMeasure(159,2.3530278f,"Ÿ"));
		//---------------------------
		italic.add(new FontMeasure(160,0f," "));//non breaking space
		italic.add(new FontMeasure(161,1.17475f,"¡"));
		italic.add(new FontMeasure(162,1.9614444f,"¢"));
		italic.add(new FontMeasure(163,1.9614444f,"£"));
		italic.add(new FontMeasure(164,1.9614444f,"¤"));
		italic.add(new FontMeasure(165,1.9614444f,"¥"));
		italic.add(new FontMeasure(166,0.91722214f,"¦"));
		italic.add(new FontMeasure(167,1.9614444f,"§"));
		italic.add(new FontMeasure(168,1.17475f,"¨"));
		italic.add(new FontMeasure(169,2.599972f,"©"));
		italic.add(new FontMeasure(170,1.3052777f,"ª"));
		italic.add(new FontMeasure(171,1.9614444f,"«"));
		italic.add(new FontMeasure(172,2.0602221f,"¬"));
		// Code 173 again contributes no width in italic.
		italic.add(new FontMeasure(173,0f,""));//optional hyphen
		italic.add(new FontMeasure(174,2.599972f,"®"));
		italic.add(new FontMeasure(175,1.17475f,"¯"));
		italic.add(new FontMeasure(176,1.4111111f,"°"));
		italic.add(new FontMeasure(177,2.0602221f,"±"));
		italic.add(new FontMeasure(178,1.17475f,"²"));
		italic.add(new FontMeasure(179,1.17475f,"³"));
		italic.add(new FontMeasure(180,1.17475f,"´"));
		italic.add(new FontMeasure(181,1.9614444f,"\u03bc"));
		italic.add(new FontMeasure(182,1.8944166f,"¶"));
		italic.add(new FontMeasure(183,0.9807222f,"·"));
		italic.add(new FontMeasure(184,1.17475f,"¸"));
		italic.add(new FontMeasure(185,1.17475f,"¹"));
		italic.add(new FontMeasure(186,1.2876389f,"º"));
		italic.add(new FontMeasure(187,1.9614444f,"»"));
		italic.add(new FontMeasure(188,2.9421666f,"¼"));
		italic.add(new FontMeasure(189,2.9421666f,"½"));
		italic.add(new FontMeasure(190,2.9421666f,"¾"));
		italic.add(new FontMeasure(191,2.1554723f,"¿"));
		// À through Å reuse italic A's 2.3530278, in line with the base-letter rule in the other
		// tables.
		italic.add(new FontMeasure(192,2.3530278f,"À"));
		italic.add(new FontMeasure(193,2.3530278f,"Á"));
		italic.add(new FontMeasure(194,2.3530278f,"Â"));
		italic.add(new FontMeasure(195,2.3530278f,"Ã"));
		italic.add(new FontMeasure(196,2.3530278f,"Ä"));
		italic.add(new FontMeasure(197,2.3530278f,"Å"));
		italic.add(new FontMeasure(198,3.5277777f,"Æ"));
		italic.add(new FontMeasure(199,2.5470555f,"Ç"));
		italic.add(new FontMeasure(200,2.3530278f,"È"));
		italic.add(new FontMeasure(201,2.3530278f,"É"));
		italic.add(new FontMeasure(202,2.3530278f,"Ê"));
		italic.add(new FontMeasure(203,2.3530278f,"Ë"));
		italic.add(new FontMeasure(204,0.9807222f,"Ì"));
		italic.add(new FontMeasure(205,0.9807222f,"Í"));
		italic.add(new FontMeasure(206,0.9807222f,"Î"));
		italic.add(new FontMeasure(207,0.9807222f,"Ï"));
		italic.add(new FontMeasure(208,2.5470555f,"Ð"));
		italic.add(new FontMeasure(209,2.5470555f,"Ñ"));
		italic.add(new FontMeasure(210,2.744611f,"Ò"));
		italic.add(new FontMeasure(211,2.744611f,"Ó"));
		italic.add(new FontMeasure(212,2.744611f,"Ô"));
		italic.add(new FontMeasure(213,2.744611f,"Õ"));
		italic.add(new FontMeasure(214,2.744611f,"Ö"));
		italic.add(new FontMeasure(215,2.0602221f,"×"));
		italic.add(new FontMeasure(216,2.744611f,"Ø"));
		italic.add(new FontMeasure(217,2.5470555f,"Ù"));
		italic.add(new FontMeasure(218,2.5470555f,"Ú"));
		italic.add(new FontMeasure(219,2.5470555f,"Û"));
		italic.add(new FontMeasure(220,2.5470555f,"Ü"));
		italic.add(new FontMeasure(221,2.3530278f,"Ý"));
		italic.add(new FontMeasure(222,2.3530278f,"Þ"));
		italic.add(new FontMeasure(223,2.1554723f,"ß"));
		italic.add(new FontMeasure(224,1.9614444f,"à"));
		italic.add(new FontMeasure(225,1.9614444f,"á"));
		italic.add(new FontMeasure(226,1.9614444f,"â"));
		italic.add(new FontMeasure(227,1.9614444f,"ã"));
		italic.add(new FontMeasure(228,1.9614444f,"ä"));
		italic.add(new FontMeasure(229,1.9614444f,"å"));
		italic.add(new FontMeasure(230,3.1361945f,"æ"));
		italic.add(new FontMeasure(231,1.7638888f,"ç"));
		italic.add(new FontMeasure(232,1.9614444f,"è"));
		italic.add(new FontMeasure(233,1.9614444f,"é"));
		italic.add(new FontMeasure(234,1.9614444f,"ê"));
		italic.add(new FontMeasure(235,1.9614444f,"ë"));
		italic.add(new FontMeasure(236,0.9807222f,"ì"));
		italic.add(new FontMeasure(237,0.9807222f,"í"));
		italic.add(new FontMeasure(238,0.9807222f,"î"));
		italic.add(new FontMeasure(239,0.9807222f,"ï"));
		italic.add(new FontMeasure(240,1.9614444f,"ð"));
		italic.add(new FontMeasure(241,1.9614444f,"ñ"));
		italic.add(new FontMeasure(242,1.9614444f,"ò"));
		italic.add(new FontMeasure(243,1.9614444f,"ó"));
		italic.add(new FontMeasure(244,1.9614444f,"ô"));
		italic.add(new FontMeasure(245,1.9614444f,"õ"));
		italic.add(new FontMeasure(246,1.9614444f,"ö"));
		italic.add(new FontMeasure(247,2.0602221f,"÷"));
		italic.add(new FontMeasure(248,2.1554723f,"ø"));
		italic.add(new FontMeasure(249,1.9614444f,"ù"));
		italic.add(new FontMeasure(250,1.9614444f,"ú"));
		italic.add(new FontMeasure(251,1.9614444f,"û"));
		italic.add(new FontMeasure(252,1.9614444f,"ü"));
		italic.add(new FontMeasure(253,1.7638888f,"ý"));
		italic.add(new FontMeasure(254,1.9614444f,"þ"));
		// The last italic entry, ending the table at 256 items.
		italic.add(new FontMeasure(255,1.7638888f,"ÿ"));
	}
	/**
	 * Fills the bold italic table, which getWidth uses only when both flags are true. It is the
	 * fourth and last separate 256-entry list, appended once in code order. Entries such as b at
	 * 2.1554723 and "!" at 1.17475 carry the bold numbers. That matches the constructor, which
	 * also gives this style the bold height and average width.
	 */
	private void LoadBoldItalic()
	{
		// Zero-width control codes start the table, so a tab or newline measures nothing in every
		// style.
		bolditalic.add(new FontMeasure(0,0f,"npr"));
		bolditalic.add(new FontMeasure(1,0f,"npr"));
		bolditalic.add(new FontMeasure(2,0f,"npr"));
		bolditalic.add(new FontMeasure(3,0f,"npr"));
		bolditalic.add(new FontMeasure(4,0f,"npr"));
		bolditalic.add(new FontMeasure(5,0f,"npr"));
		bolditalic.add(new FontMeasure(6,0f,"npr"));
		bolditalic.add(new FontMeasure(7,0f,"npr"));
		bolditalic.add(new FontMeasure(8,0f,"npr"));
		bolditalic.add(new FontMeasure(9,0f,"npr"));
		bolditalic.add(new FontMeasure(10,0f,"npr"));
		bolditalic.add(new FontMeasure(11,0f,"npr"));
		bolditalic.add(new FontMeasure(12,0f,"npr"));
		bolditalic.add(new FontMeasure(13,0f,"npr"));
		bolditalic.add(new FontMeasure(14,0f,"npr"));
		bolditalic.add(new FontMeasure(15,0f,"npr"));
		bolditalic.add(new FontMeasure(16,0f,"npr"));
		bolditalic.add(new FontMeasure(17,0f,"npr"));
		bolditalic.add(new FontMeasure(18,0f,"npr"));
		bolditalic.add(new FontMeasure(19,0f,"npr"));
		bolditalic.add(new FontMeasure(20,0f,"npr"));
		bolditalic.add(new FontMeasure(21,0f,"npr"));
		bolditalic.add(new FontMeasure(22,0f,"npr"));
		bolditalic.add(new FontMeasure(23,0f,"npr"));
		bolditalic.add(new FontMeasure(24,0f,"npr"));
		bolditalic.add(new FontMeasure(25,0f,"npr"));
		bolditalic.add(new FontMeasure(26,0f,"npr"));
		bolditalic.add(new FontMeasure(27,0f,"npr"));
		bolditalic.add(new FontMeasure(28,0f,"npr"));
		bolditalic.add(new FontMeasure(29,0f,"npr"));
		bolditalic.add(new FontMeasure(30,0f,"npr"));
		bolditalic.add(new FontMeasure(31,0f,"npr"));
		//ASCII
		bolditalic.add(new FontMeasure(32,0.9807222f," "));//space
		// "!" uses the bold width 1.17475 here, so bold italic text measures like bold text for
		// this glyph.
		bolditalic.add(new FontMeasure(33,1.17475f,"!"));
		bolditalic.add(new FontMeasure(34,1.6721667f,"\""));
		bolditalic.add(new FontMeasure(35,1.9614444f,"#"));
		bolditalic.add(new FontMeasure(36,1.9614444f,"$"));
		bolditalic.add(new FontMeasure(37,3.1361945f,"%"));
		bolditalic.add(new FontMeasure(38,2.5470555f,"&"));
		bolditalic.add(new FontMeasure(39,0.8396111f,"'"));
		bolditalic.add(new FontMeasure(40,1.17475f,"("));
		bolditalic.add(new FontMeasure(41,1.17475f,")"));
		bolditalic.add(new FontMeasure(42,1.3723055f,"*"));
		bolditalic.add(new FontMeasure(43,2.0602221f,"+"));
		bolditalic.add(new FontMeasure(44,0.9807222f,","));
		bolditalic.add(new FontMeasure(45,1.17475f,"-"));
		bolditalic.add(new FontMeasure(46,0.9807222f,"."));
		bolditalic.add(new FontMeasure(47,0.9807222f,"/"));
		bolditalic.add(new FontMeasure(48,1.9614444f,"0"));
		bolditalic.add(new FontMeasure(49,1.9614444f,"1"));
		bolditalic.add(new FontMeasure(50,1.9614444f,"2"));
		bolditalic.add(new FontMeasure(51,1.9614444f,"3"));
		bolditalic.add(new FontMeasure(52,1.9614444f,"4"));
		bolditalic.add(new FontMeasure(53,1.9614444f,"5"));
		bolditalic.add(new FontMeasure(54,1.9614444f,"6"));
		bolditalic.add(new FontMeasure(55,1.9614444f,"7"));
		bolditalic.add(new FontMeasure(56,1.9614444f,"8"));
		bolditalic.add(new FontMeasure(57,1.9614444f,"9"));
		bolditalic.add(new FontMeasure(58,1.17475f,":"));
		bolditalic.add(new FontMeasure(59,1.17475f,";"));
		bolditalic.add(new FontMeasure(60,2.0602221f,"<"));
		bolditalic.add(new FontMeasure(61,2.0602221f,"="));
		bolditalic.add(new FontMeasure(62,2.0602221f,">"));
		bolditalic.add(new FontMeasure(63,2.1554723f,"?"));
		bolditalic.add(new FontMeasure(64,3.4395833f,"@"));
		bolditalic.add(new FontMeasure(65,2.5470555f,"A"));
		bolditalic.add(new FontMeasure(66,2.5470555f,"B"));
		bolditalic.add(new FontMeasure(67,2.5470555f,"C"));
		bolditalic.add(new FontMeasure(68,2.5470555f,"D"));
		bolditalic.add(new FontMeasure(69,2.3530278f,"E"));
		bolditalic.add(new FontMeasure(70,2.1554723f,"F"));
		bolditalic.add(new FontMeasure(71,2.744611f,"G"));
		bolditalic.add(new FontMeasure(72,2.5470555f,"H"));
		bolditalic.add(new FontMeasure(73,0.9807222f,"I"));
		bolditalic.add(new FontMeasure(74,1.9614444f,"J"));
		bolditalic.add(new FontMeasure(75,2.5470555f,"K"));
		bolditalic.add(new FontMeasure(76,2.1554723f,"L"));
		bolditalic.add(new FontMeasure(77,2.9386387f,"M"));
		bolditalic.add(new FontMeasure(78,2.5470555f,"N"));
		bolditalic.add(new FontMeasure(79,2.744611f,"O"));
		bolditalic.add(new FontMeasure(80,2.3530278f,"P"));
		bolditalic.add(new FontMeasure(81,2.744611f,"Q"));
		bolditalic.add(new FontMeasure(82,2.5470555f,"R"));
		bolditalic.add(new FontMeasure(83,2.3530278f,"S"));
		bolditalic.add(new FontMeasure(84,2.1554723f,"T"));
		bolditalic.add(new FontMeasure(85,2.5470555f,"U"));
		bolditalic.add(new FontMeasure(86,2.3530278f,"V"));
		bolditalic.add(new FontMeasure(87,3.3302224f,"W"));
		bolditalic.add(new FontMeasure(88,2.3530278f,"X"));
		bolditalic.add(new FontMeasure(89,2.3530278f,"Y"));
		bolditalic.add(new FontMeasure(90,2.1554723f,"Z"));
		bolditalic.add(new FontMeasure(91,1.17475f,"["));
		bolditalic.add(new FontMeasure(92,0.9807222f,"\\"));
		bolditalic.add(new FontMeasure(93,1.17475f,"]"));
		bolditalic.add(new FontMeasure(94,2.0602221f,"^"));
		bolditalic.add(new FontMeasure(95,1.9614444f,"_"));
		bolditalic.add(new FontMeasure(96,1.17475f,"`"));
		bolditalic.add(new FontMeasure(97,1.9614444f,"a"));
		// Worked example for "b" in bold italic at size 12: 2.1554723 / 10 * 12 ≈ 2.5865668, the
		// same as bold at that size.
		bolditalic.add(new FontMeasure(98,2.1554723f,"b"));
		bolditalic.add(new FontMeasure(99,1.9614444f,"c"));
		bolditalic.add(new FontMeasure(100,2.1554723f,"d"));
		bolditalic.add(new FontMeasure(101,1.9614444f,"e"));
		bolditalic.add(new FontMeasure(102,1.17475f,"f"));
		bolditalic.add(new FontMeasure(103,2.1554723f,"g"));
		bolditalic.add(new FontMeasure(104,2.1554723f,"h"));
		bolditalic.add(new FontMeasure(105,0.9807222f,"i"));
		bolditalic.add(new FontMeasure(106,0.9807222f,"j"));
		bolditalic.add(new FontMeasure(107,1.9614444f,"k"));
		bolditalic.add(new FontMeasure(108,0.9807222f,"l"));
		bolditalic.add(new FontMeasure(109,3.1361945f,"m"));
		bolditalic.add(new FontMeasure(110,2.1554723f,"n"));
		bolditalic.add(new FontMeasure(111,2.1554723f,"o"));
		bolditalic.add(new FontMeasure(112,2.1554723f,"p"));
		bolditalic.add(new FontMeasure(113,2.1554723f,"q"));
		bolditalic.add(new FontMeasure(114,1.3723055f,"r"));
		bolditalic.add(new FontMeasure(115,1.9614444f,"s"));
		bolditalic.add(new FontMeasure(116,1.17475f,"t"));
		bolditalic.add(new FontMeasure(117,2.1554723f,"u"));
		bolditalic.add(new FontMeasure(118,1.9614444f,"v"));
		bolditalic.add(new FontMeasure(119,2.744611f,"w"));
		bolditalic.add(new FontMeasure(120,1.9614444f,"x"));
		bolditalic.add(new FontMeasure(121,1.9614444f,"y"));
		bolditalic.add(new FontMeasure(122,1.7638888f,"z"));
		bolditalic.add(new FontMeasure(123,1.3723055f,"{"));
		bolditalic.add(new FontMeasure(124,0.9877777f,"|"));
		bolditalic.add(new FontMeasure(125,1.3723055f,"}"));
		bolditalic.add(new FontMeasure(126,2.0602221f,"~"));
		// A zero-width placeholder that keeps the next block aligned from code 128.
		bolditalic.add(new FontMeasure(127,0f,"•"));
		//---------------------------
		//ANSI Supplement
		bolditalic.add(new FontMeasure(128,1.9614444f,"€"));
		bolditalic.add(new FontMeasure(129,0f,"•"));
		bolditalic.add(new FontMeasure(130,0.9807222f,"‚"));
		bolditalic.add(new FontMeasure(131,1.9614444f,"ƒ"));
		bolditalic.add(new FontMeasure(132,1.7638888f,"„"));
		bolditalic.add(new FontMeasure(133,3.5277777f,"…"));
		bolditalic.add(new FontMeasure(134,1.9614444f,"†"));
		bolditalic.add(new FontMeasure(135,1.9614444f,"‡"));
		bolditalic.add(new FontMeasure(136,1.17475f,"ˆ"));
		bolditalic.add(new FontMeasure(137,3.5277777f,"‰"));
		bolditalic.add(new FontMeasure(138,2.3530278f,"Š"));
		bolditalic.add(new FontMeasure(139,1.17475f,"‹"));
		bolditalic.add(new FontMeasure(140,3.5277777f,"OE"));
		bolditalic.add(new FontMeasure(141,0f,"•"));
		bolditalic.add(new FontMeasure(142,2.1554723f,"Ž"));
		bolditalic.add(new FontMeasure(143,0f,"•"));
		bolditalic.add(new FontMeasure(144,0f,"•"));
		bolditalic.add(new FontMeasure(145,0.9807222f,"‘"));
		bolditalic.add(new FontMeasure(146,0.9807222f,"’"));
		bolditalic.add(new FontMeasure(147,1.7638888f,"“"));
		bolditalic.add(new FontMeasure(148,1.7638888f,"”"));
		bolditalic.add(new FontMeasure(149,1.2347221f,"•"));
		bolditalic.add(new FontMeasure(150,1.9614444f,"–"));
		bolditalic.add(new FontMeasure(151,3.5277777f,"—"));
		bolditalic.add(new FontMeasure(152,1.17475f,"˜"));
		bolditalic.add(new FontMeasure(153,3.5277777f,"™"));
		bolditalic.add(new FontMeasure(154,1.9614444f,"š"));
		bolditalic.add(new FontMeasure(155,1.17475f,"›"));
		bolditalic.add(new FontMeasure(156,3.3302224f,"oe"));
		bolditalic.add(new FontMeasure(157,0f,"•"));
		bolditalic.add(new FontMeasure(158,1.7638888f,"ž"));
		bolditalic.add(new FontMeasure(159,2.3530278f,"Ÿ"));
		//---------------------------
		bolditalic.add(new FontMeasure(160,0f," "));//non breaking space
		bolditalic.add(new FontMeasure(161,1.17475f,"¡"));
		bolditalic.add(new FontMeasure(162,1.9614444f,"¢"));
		bolditalic.add(new FontMeasure(163,1.9614444f,"£"));
		bolditalic.add(new FontMeasure(164,1.9614444f,"¤"));
		bolditalic.add(new FontMeasure(165,1.9614444f,"¥"));
		bolditalic.add(new FontMeasure(166,0.9877777f,"¦"));
		bolditalic.add(new FontMeasure(167,1.9614444f,"§"));
		bolditalic.add(new FontMeasure(168,1.17475f,"¨"));
		bolditalic.add(new FontMeasure(169,2.599972f,"©"));
		bolditalic.add(new FontMeasure(170,1.3052777f,"ª"));
		bolditalic.add(new FontMeasure(171,1.9614444f,"«"));
		bolditalic.add(new FontMeasure(172,2.0602221f,"¬"));
		// Code 173 contributes no width in bold italic either.
		bolditalic.add(new FontMeasure(173,0f,""));//optional hyphen
		bolditalic.add(new FontMeasure(174,2.599972f,"®"));
		bolditalic.add(new FontMeasure(175,1.17475f,"¯"));
		bolditalic.add(new FontMeasure(176,1.4111111f,"°"));
		bolditalic.add(new FontMeasure(177,2.0602221f,"±"));
		bolditalic.add(new FontMeasure(178,1.17475f,"²"));
		bolditalic.add(new FontMeasure(179,1.17475f,"³"));
		bolditalic.add(new FontMeasure(180,1.17475f,"´"));
		bolditalic.add(new FontMeasure(181,2.1554723f,"\u03bc"));
		bolditalic.add(new FontMeasure(182,1.9614444f,"¶"));
		bolditalic.add(new FontMeasure(183,0.9807222f,"·"));
		bolditalic.add(new FontMeasure(184,1.17475f,"¸"));
		bolditalic.add(new FontMeasure(185,1.17475f,"¹"));
		bolditalic.add(new FontMeasure(186,1.2876389f,"º"));
		bolditalic.add(new FontMeasure(187,1.9614444f,"»"));
		bolditalic.add(new FontMeasure(188,2.9421666f,"¼"));
		bolditalic.add(new FontMeasure(189,2.9421666f,"½"));
		bolditalic.add(new FontMeasure(190,2.9421666f,"¾"));
		bolditalic.add(new FontMeasure(191,2.1554723f,"¿"));
		// Bold italic À through Å take 2.5470555, like bold A.
		bolditalic.add(new FontMeasure(192,2.5470555f,"À"));
		bolditalic.add(new FontMeasure(193,2.5470555f,"Á"));
		bolditalic.add(new FontMeasure(194,2.5470555f,"Â"));
		bolditalic.add(new FontMeasure(195,2.5470555f,"Ã"));
		bolditalic.add(new FontMeasure(196,2.5470555f,"Ä"));
		bolditalic.add(new FontMeasure(197,2.5470555f,"Å"));
		bolditalic.add(new FontMeasure(198,3.5277777f,"Æ"));
		bolditalic.add(new FontMeasure(199,2.5470555f,"Ç"));
		bolditalic.add(new FontMeasure(200,2.3530278f,"È"));
		bolditalic.add(new FontMeasure(201,2.3530278f,"É"));
		bolditalic.add(new FontMeasure(202,2.3530278f,"Ê"));
		bolditalic.add(new FontMeasure(203,2.3530278f,"Ë"));
		bolditalic.add(new FontMeasure(204,0.9807222f,"Ì"));
		bolditalic.add(new FontMeasure(205,0.9807222f,"Í"));
		bolditalic.add(new FontMeasure(206,0.9807222f,"Î"));
		bolditalic.add(new FontMeasure(207,0.9807222f,"Ï"));
		bolditalic.add(new FontMeasure(208,2.5470555f,"Ð"));
		bolditalic.add(new FontMeasure(209,2.5470555f,"Ñ"));
		bolditalic.add(new FontMeasure(210,2.744611f,"Ò"));
		bolditalic.add(new FontMeasure(211,2.744611f,"Ó"));
		bolditalic.add(new FontMeasure(212,2.744611f,"Ô"));
		bolditalic.add(new FontMeasure(213,2.744611f,"Õ"));
		bolditalic.add(new FontMeasure(214,2.744611f,"Ö"));
		bolditalic.add(new FontMeasure(215,2.0602221f,"×"));
		bolditalic.add(new FontMeasure(216,2.744611f,"Ø"));
		bolditalic.add(new FontMeasure(217,2.5470555f,"Ù"));
		bolditalic.add(new FontMeasure(218,2.5470555f,"Ú"));
		bolditalic.add(new FontMeasure(219,2.5470555f,"Û"));
		bolditalic.add(new FontMeasure(220,2.5470555f,"Ü"));
		bolditalic.add(new FontMeasure(221,2.3530278f,"Ý"));
		bolditalic.add(new FontMeasure(222,2.3530278f,"Þ"));
		bolditalic.add(new FontMeasure(223,2.1554723f,"ß"));
		bolditalic.add(new FontMeasure(224,1.9614444f,"à"));
		bolditalic.add(new FontMeasure(225,1.9614444f,"á"));
		bolditalic.add(new FontMeasure(226,1.9614444f,"â"));
		bolditalic.add(new FontMeasure(227,1.9614444f,"ã"));
		bolditalic.add(new FontMeasure(228,1.9614444f,"ä"));
		bolditalic.add(new FontMeasure(229,1.9614444f,"å"));
		bolditalic.add(new FontMeasure(230,3.1361945f,"æ"));
		bolditalic.add(new FontMeasure(231,1.9614444f,"ç"));
		bolditalic.add(new FontMeasure(232,1.9614444f,"è"));
		bolditalic.add(new FontMeasure(233,1.9614444f,"é"));
		bolditalic.add(new FontMeasure(234,1.9614444f,"ê"));
		bolditalic.add(new FontMeasure(235,1.9614444f,"ë"));
		bolditalic.add(new FontMeasure(236,0.9807222f,"ì"));
		bolditalic.add(new FontMeasure(237,0.9807222f,"í"));
		bolditalic.add(new FontMeasure(238,0.9807222f,"î"));
		bolditalic.add(new FontMeasure(239,0.9807222f,"ï"));
		bolditalic.add(new FontMeasure(240,2.1554723f,"ð"));
		bolditalic.add(new FontMeasure(241,2.1554723f,"ñ"));
		bolditalic.add(new FontMeasure(242,2.1554723f,"ò"));
		bolditalic.add(new FontMeasure(243,2.1554723f,"ó"));
		bolditalic.add(new FontMeasure(244,2.1554723f,"ô"));
		bolditalic.add(new FontMeasure(245,2.1554723f,"õ"));
		bolditalic.add(new FontMeasure(246,2.1554723f,"ö"));
		bolditalic.add(new FontMeasure(247,2.0602221f,"÷"));
		bolditalic.add(new FontMeasure(248,2.1554723f,"ø"));
		bolditalic.add(new FontMeasure(249,2.1554723f,"ù"));
		bolditalic.add(new FontMeasure(250,2.1554723f,"ú"));
		bolditalic.add(new FontMeasure(251,2.1554723f,"û"));
		bolditalic.add(new FontMeasure(252,2.1554723f,"ü"));
		bolditalic.add(new FontMeasure(253,1.9614444f,"ý"));
		bolditalic.add(new FontMeasure(254,2.1554723f,"þ"));
		// The last entry, which gives this table the same 256-item bound as the other three.
		bolditalic.add(new FontMeasure(255,1.9614444f,"ÿ"));
	}
	/**
	 * Measures a whole string in the chosen style at fontSize. It picks the style's table, loads
	 * it on first use, and sums one width per char at the size-10 scale. Characters with no entry
	 * use the style's average width. The sum is then scaled once. An empty string returns 0. A
	 * null str throws NullPointerException from toCharArray, which sits outside the try and is not
	 * caught.
	 */
	@Override
	public float getWidth(String str, float fontSize, boolean bold, boolean italic)
	{
		// toCharArray yields UTF-16 units. A character outside the basic plane becomes two chars,
		// each above 255, so each takes the fallback separately and adds two average widths.
		char[]chars=str.toCharArray();
		// temp starts null, but each of the four branches below assigns it before the loop runs.
		ArrayList<FontMeasure>temp=null;
		if(bold==true&&italic==true)
		{
			// A size of 0 marks a table that has not been loaded. The load runs on the first bold
			// italic call for this instance, and later calls reuse the filled list. The style test
			// order matches getHeight and getAvgWidth.
			if(this.bolditalic.size()==0)
			{
				LoadBoldItalic();
			}
			temp=this.bolditalic;
		}
		else if(bold==true)
		{
			// Bold is loaded only when bold is true and italic is false. A bold italic request
			// never reaches this branch, so it never loads this table.
			if(this.bold.size()==0)
			{
				LoadBold();
			}
			temp=this.bold;
		}
		else if(italic==true)
		{
			if(this.italic.size()==0)
			{
				LoadItalic();
			}
			temp=this.italic;
		}
		else
		{
			// The regular table is the default when neither flag is set. It loads on the first
			// such call, just like the other styles.
			if(reg.size()==0)
			{
				LoadReg();
			}
			temp=reg;
		}
		// width accumulates on the size-10 scale. Both table entries and the fallback are on that
		// scale, so mixing them before the final scaling is consistent.
		float width=0;
		// The loop visits each char once, so the work grows with the string's length. Each step is
		// a constant-time list access.
		for(int x=0;x<chars.length;x++)
		{
			try
			{
				// The char widens to an int index, so get reads the entry at position chars[x] and
				// takes its chr_w. For 'A' that is position 65, 2.3530278 in regular.
				width+=temp.get(chars[x]).chr_w;
			}
			catch(Exception ex)
			{
				// A failed lookup is handled per character. The stack trace goes to standard
				// error, that character adds the style's average width at size 10, and the loop
				// moves on to the next character. A long string of out-of-range characters prints
				// one trace per character and is measured as an estimate.
				ex.printStackTrace();
				// Calling getAvgWidth with 10f returns the stored average (x / 10 * 10), which
				// keeps the fallback on the size-10 scale before the final scaling. One char of
				// value 300 in regular at size 12 measures 1.9147768 / 10 * 12 ≈ 2.2977322.
				width+=getAvgWidth(10f,bold,italic);
			}
		}
		// The single scaling here applies to the whole sum. "Hi" in regular at size 12 sums to
		// 3.3302222, becomes 0.33302222, then about 3.9962666. A fontSize of 0 returns 0 however
		// long the string is.
		width/=10f;
		width*=fontSize;
		return width;
	}
	
}
