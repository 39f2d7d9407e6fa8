/*
 * Supplies fixed-pitch text metrics for four styles (regular, bold, italic and bold-italic): a
 * line height, an average character width and the width of a whole string, each scaled linearly
 * from values stored for a font size of 10. The heights and average widths are plain floats set
 * once in the constructor. The per-character widths live in four 256-entry lists that getWidth
 * fills on first use of a style, by calling the matching private Load method. getWidth then
 * indexes the chosen list by each char's numeric value and falls back to getAvgWidth for chars
 * above 255. It scales the sum with the same divide-by-10, multiply-by-size step the other two
 * public methods use.
 */
package crl.android.pdfwriter;

import java.util.ArrayList;

/**
 * All metrics sit in instance fields, so each instance carries its own lazily filled tables and
 * two instances never share a list. A table, once filled, stays filled for the life of the
 * instance, because nothing in the class removes entries.
 */
public class FCourier implements FontInterface
{
	
	/**
	 * Regular-style line height and average char width, both meant for font size 10: getHeight and
	 * getAvgWidth divide them by 10 and then multiply by the requested size. The initial 0 is
	 * always overwritten by the constructor before any method can read it.
	 */
	private float reg_height=0, reg_avgwidth=0;
	/**
	 * Bold pair, read only when bold is true and italic is false. Its height, 2.3212776, is shared
	 * with bold-italic and is slightly taller than the regular and italic height. Its width
	 * matches every other style.
	 */
	private float bold_height=0, bold_avgwidth=0;
	/**
	 * Italic pair, chosen only when italic is true and bold is false. Both values equal the
	 * regular ones, so italic height and average width come out identical to regular for any font
	 * size.
	 */
	private float italic_height=0, italic_avgwidth=0;
	/**
	 * Bold-italic pair, chosen when both flags are true. This combination is tested first in every
	 * public method, so it takes precedence over the single-flag branches.
	 */
	private float bolditalic_height=0, bolditalic_avgwidth=0;
	
	/**
	 * Per-char width table for regular text. It starts empty and is filled by LoadReg from
	 * getWidth; afterwards position n holds the entry for char value n, for n from 0 to 255.
	 * getWidth treats an empty list as not yet loaded, so clearing it would only cause a reload on
	 * the next regular-style measurement.
	 */
	private ArrayList<FontMeasure> reg=new ArrayList<FontMeasure>();
	/**
	 * Bold width table, filled by LoadBold. Its name matches getWidth's boolean parameter, which
	 * is why that method must write this.bold to reach the list rather than the flag.
	 */
	private ArrayList<FontMeasure> bold=new ArrayList<FontMeasure>();
	/**
	 * Italic width table, filled by LoadItalic. As with bold, getWidth's boolean parameter of the
	 * same name shadows it, so the method reaches it only through this.italic.
	 */
	private ArrayList<FontMeasure> italic=new ArrayList<FontMeasure>();
	/**
	 * Bold-italic width table, filled by LoadBoldItalic. No parameter shares this name, so
	 * getWidth can refer to it without the this prefix.
	 */
	private ArrayList<FontMeasure> bolditalic=new ArrayList<FontMeasure>();
	
	/**
	 * Sets only the height and average-width pairs and leaves the four width lists empty.
	 * Constructing an instance therefore builds no tables, and a style's 256 entries appear only
	 * when getWidth first measures text in that style. getHeight and getAvgWidth work right after
	 * construction, because they read only these fields.
	 */
	public FCourier()
	{
		// Worked values at size 12 for regular text: getHeight gives 2.31775 / 10 * 12, about
		// 2.781, and getAvgWidth gives 2.1166666 / 10 * 12, about 2.54.
		reg_height=2.31775f;
		reg_avgwidth=2.1166666f;
		
		// Bold and bold-italic share this taller height. At size 12 it gives 2.3212776 / 10 * 12,
		// about 2.786, against about 2.781 for the regular and italic value set just above and
		// below.
		bold_height=2.3212776f;
		italic_height=2.31775f;
		italic_avgwidth=2.1166666f;
		bolditalic_height=2.3212776f;
		bolditalic_avgwidth=2.1166666f;
		// All four average widths are the same number, and that number also equals the width of
		// every non-zero entry in the four tables. As a result, getWidth's fallback for chars
		// above 255 adds exactly what a printable table hit adds. The order of these assignments
		// has no effect, since nothing reads the fields until the constructor returns.
		bold_avgwidth=2.1166666f;
	}
	
	/**
	 * Appends exactly 256 entries to reg, in ascending value order from 0 to 255. getWidth finds
	 * an entry by its list position, not by the first constructor argument, so any edit must keep
	 * one entry per value with no gaps or reordering. A missing line would shift every later char
	 * onto its neighbour's width. getWidth calls this only while the list is empty, so the table
	 * is built once per instance.
	 */
	private void LoadReg()
	{
		// Values 0 through 31 all get width 0 with the label npr. Control chars such as tab (9) or
		// newline (10) therefore add nothing to a measured string, for example "a\nb" measures the
		// same as "ab".
		this.reg.add(new FontMeasure(0,0f,"npr"));
		this.reg.add(new FontMeasure(1,0f,"npr"));
		this.reg.add(new FontMeasure(2,0f,"npr"));
		this.reg.add(new FontMeasure(3,0f,"npr"));
		this.reg.add(new FontMeasure(4,0f,"npr"));
		this.reg.add(new FontMeasure(5,0f,"npr"));
		this.reg.add(new FontMeasure(6,0f,"npr"));
		this.reg.add(new FontMeasure(7,0f,"npr"));
		this.reg.add(new FontMeasure(8,0f,"npr"));
		this.reg.add(new FontMeasure(9,0f,"npr"));
		this.reg.add(new FontMeasure(10,0f,"npr"));
		this.reg.add(new FontMeasure(11,0f,"npr"));
		this.reg.add(new FontMeasure(12,0f,"npr"));
		this.reg.add(new FontMeasure(13,0f,"npr"));
		this.reg.add(new FontMeasure(14,0f,"npr"));
		this.reg.add(new FontMeasure(15,0f,"npr"));
		this.reg.add(new FontMeasure(16,0f,"npr"));
		this.reg.add(new FontMeasure(17,0f,"npr"));
		this.reg.add(new FontMeasure(18,0f,"npr"));
		this.reg.add(new FontMeasure(19,0f,"npr"));
		this.reg.add(new FontMeasure(20,0f,"npr"));
		this.reg.add(new FontMeasure(21,0f,"npr"));
		this.reg.add(new FontMeasure(22,0f,"npr"));
		this.reg.add(new FontMeasure(23,0f,"npr"));
		this.reg.add(new FontMeasure(24,0f,"npr"));
		this.reg.add(new FontMeasure(25,0f,"npr"));
		this.reg.add(new FontMeasure(26,0f,"npr"));
		this.reg.add(new FontMeasure(27,0f,"npr"));
		this.reg.add(new FontMeasure(28,0f,"npr"));
		this.reg.add(new FontMeasure(29,0f,"npr"));
		this.reg.add(new FontMeasure(30,0f,"npr"));
		this.reg.add(new FontMeasure(31,0f,"npr"));
		// Values 32 through 126 all carry the same width, 2.1166666, so every printable ASCII char
		// measures alike. For example, "Hi" at size 12 gives 2 * 2.1166666 / 10 * 12, about 5.08,
		// the same as "ii" or "WW".
		this.reg.add(new FontMeasure(32,2.1166666f," "));
		this.reg.add(new FontMeasure(33,2.1166666f,"!"));
		this.reg.add(new FontMeasure(34,2.1166666f,"\""));
		this.reg.add(new FontMeasure(35,2.1166666f,"#"));
		this.reg.add(new FontMeasure(36,2.1166666f,"$"));
		this.reg.add(new FontMeasure(37,2.1166666f,"%"));
		this.reg.add(new FontMeasure(38,2.1166666f,"&"));
		this.reg.add(new FontMeasure(39,2.1166666f,"'"));
		this.reg.add(new FontMeasure(40,2.1166666f,"("));
		this.reg.add(new FontMeasure(41,2.1166666f,")"));
		this.reg.add(new FontMeasure(42,2.1166666f,"*"));
		this.reg.add(new FontMeasure(43,2.1166666f,"+"));
		this.reg.add(new FontMeasure(44,2.1166666f,","));
		this.reg.add(new FontMeasure(45,2.1166666f,"-"));
		this.reg.add(new FontMeasure(46,2.1166666f,"."));
		this.reg.add(new FontMeasure(47,2.1166666f,"/"));
		this.reg.add(new FontMeasure(48,2.1166666f,"0"));
		this.reg.add(new FontMeasure(49,2.1166666f,"1"));
		this.reg.add(new FontMeasure(50,2.1166666f,"2"));
		this.reg.add(new FontMeasure(51,2.1166666f,"3"));
		this.reg.add(new FontMeasure(52,2.1166666f,"4"));
		this.reg.add(new FontMeasure(53,2.1166666f,"5"));
		this.reg.add(new FontMeasure(54,2.1166666f,"6"));
		this.reg.add(new FontMeasure(55,2.1166666f,"7"));
		this.reg.add(new FontMeasure(56,2.1166666f,"8"));
		this.reg.add(new FontMeasure(57,2.1166666f,"9"));
		this.reg.add(new FontMeasure(58,2.1166666f,":"));
		this.reg.add(new FontMeasure(59,2.1166666f,";"));
		this.reg.add(new FontMeasure(60,2.1166666f,"<"));
		this.reg.add(new FontMeasure(61,2.1166666f,"="));
		this.reg.add(new FontMeasure(62,2.1166666f,">"));
		this.reg.add(new FontMeasure(63,2.1166666f,"?"));
		this.reg.add(new FontMeasure(64,2.1166666f,"@"));
		this.reg.add(new FontMeasure(65,2.1166666f,"A"));
		this.reg.add(new FontMeasure(66,2.1166666f,"B"));
		this.reg.add(new FontMeasure(67,2.1166666f,"C"));
		this.reg.add(new FontMeasure(68,2.1166666f,"D"));
		this.reg.add(new FontMeasure(69,2.1166666f,"E"));
		this.reg.add(new FontMeasure(70,2.1166666f,"F"));
		this.reg.add(new FontMeasure(71,2.1166666f,"G"));
		this.reg.add(new FontMeasure(72,2.1166666f,"H"));
		this.reg.add(new FontMeasure(73,2.1166666f,"I"));
		this.reg.add(new FontMeasure(74,2.1166666f,"J"));
		this.reg.add(new FontMeasure(75,2.1166666f,"K"));
		this.reg.add(new FontMeasure(76,2.1166666f,"L"));
		this.reg.add(new FontMeasure(77,2.1166666f,"M"));
		this.reg.add(new FontMeasure(78,2.1166666f,"N"));
		this.reg.add(new FontMeasure(79,2.1166666f,"O"));
		this.reg.add(new FontMeasure(80,2.1166666f,"P"));
		this.reg.add(new FontMeasure(81,2.1166666f,"Q"));
		this.reg.add(new FontMeasure(82,2.1166666f,"R"));
		this.reg.add(new FontMeasure(83,2.1166666f,"S"));
		this.reg.add(new FontMeasure(84,2.1166666f,"T"));
		this.reg.add(new FontMeasure(85,2.1166666f,"U"));
		this.reg.add(new FontMeasure(86,2.1166666f,"V"));
		this.reg.add(new FontMeasure(87,2.1166666f,"W"));
		this.reg.add(new FontMeasure(88,2.1166666f,"X"));
		this.reg.add(new FontMeasure(89,2.1166666f,"Y"));
		this.reg.add(new FontMeasure(90,2.1166666f,"Z"));
		this.reg.add(new FontMeasure(91,2.1166666f,"["));
		this.reg.add(new FontMeasure(92,2.1166666f,"\\"));
		this.reg.add(new FontMeasure(93,2.1166666f,"]"));
		this.reg.add(new FontMeasure(94,2.1166666f,"^"));
		this.reg.add(new FontMeasure(95,2.1166666f,"_"));
		this.reg.add(new FontMeasure(96,2.1166666f,"`"));
		this.reg.add(new FontMeasure(97,2.1166666f,"a"));
		this.reg.add(new FontMeasure(98,2.1166666f,"b"));
		this.reg.add(new FontMeasure(99,2.1166666f,"c"));
		this.reg.add(new FontMeasure(100,2.1166666f,"d"));
		this.reg.add(new FontMeasure(101,2.1166666f,"e"));
		this.reg.add(new FontMeasure(102,2.1166666f,"f"));
		this.reg.add(new FontMeasure(103,2.1166666f,"g"));
		this.reg.add(new FontMeasure(104,2.1166666f,"h"));
		this.reg.add(new FontMeasure(105,2.1166666f,"i"));
		this.reg.add(new FontMeasure(106,2.1166666f,"j"));
		this.reg.add(new FontMeasure(107,2.1166666f,"k"));
		this.reg.add(new FontMeasure(108,2.1166666f,"l"));
		this.reg.add(new FontMeasure(109,2.1166666f,"m"));
		this.reg.add(new FontMeasure(110,2.1166666f,"n"));
		this.reg.add(new FontMeasure(111,2.1166666f,"o"));
		this.reg.add(new FontMeasure(112,2.1166666f,"p"));
		this.reg.add(new FontMeasure(113,2.1166666f,"q"));
		this.reg.add(new FontMeasure(114,2.1166666f,"r"));
		this.reg.add(new FontMeasure(115,2.1166666f,"s"));
		this.reg.add(new FontMeasure(116,2.1166666f,"t"));
		this.reg.add(new FontMeasure(117,2.1166666f,"u"));
		this.reg.add(new FontMeasure(118,2.1166666f,"v"));
		this.reg.add(new FontMeasure(119,2.1166666f,"w"));
		this.reg.add(new FontMeasure(120,2.1166666f,"x"));
		this.reg.add(new FontMeasure(121,2.1166666f,"y"));
		this.reg.add(new FontMeasure(122,2.1166666f,"z"));
		this.reg.add(new FontMeasure(123,2.1166666f,"{"));
		this.reg.add(new FontMeasure(124,2.1166666f,"|"));
		this.reg.add(new FontMeasure(125,2.1166666f,"}"));
		this.reg.add(new FontMeasure(126,2.1166666f,"~"));
		// Value 127 has width 0, as do the other entries with this label that have 0 (129, 141,
		// 143, 144 and 157). Entry 149 carries the same label but full width. getWidth reads only
		// the width and the position, so labels that repeat never collide.
		this.reg.add(new FontMeasure(127,0f,"•"));
		// Value 128 has full width even though its neighbours 127 and 129 are zero; the widths in
		// this upper range are set one by one, so each line has to be checked on its own when
		// editing.
		this.reg.add(new FontMeasure(128,2.1166666f,"€"));
		this.reg.add(new FontMeasure(129,0f,"•"));
		this.reg.add(new FontMeasure(130,2.1166666f,"‚"));
		this.reg.add(new FontMeasure(131,2.1166666f,"ƒ"));
		this.reg.add(new FontMeasure(132,2.1166666f,"„"));
		this.reg.add(new FontMeasure(133,2.1166666f,"…"));
		this.reg.add(new FontMeasure(134,2.1166666f,"†"));
		this.reg.add(new FontMeasure(135,2.1166666f,"‡"));
		this.reg.add(new FontMeasure(136,2.1166666f,"ˆ"));
		this.reg.add(new FontMeasure(137,2.1166666f,"‰"));
		this.reg.add(new FontMeasure(138,2.1166666f,"Š"));
		this.reg.add(new FontMeasure(139,2.1166666f,"‹"));
		// This label has two letters while the entry occupies one slot. getWidth never reads the
		// label, so the mismatch has no effect on measurement; the same holds for entry 156 below.
		this.reg.add(new FontMeasure(140,2.1166666f,"OE"));
		this.reg.add(new FontMeasure(141,0f,"•"));
		this.reg.add(new FontMeasure(142,2.1166666f,"Ž"));
		this.reg.add(new FontMeasure(143,0f,"•"));
		this.reg.add(new FontMeasure(144,0f,"•"));
		this.reg.add(new FontMeasure(145,2.1166666f,"‘"));
		this.reg.add(new FontMeasure(146,2.1166666f,"’"));
		this.reg.add(new FontMeasure(147,2.1166666f,"“"));
		this.reg.add(new FontMeasure(148,2.1166666f,"”"));
		this.reg.add(new FontMeasure(149,2.1166666f,"•"));
		this.reg.add(new FontMeasure(150,2.1166666f,"–"));
		this.reg.add(new FontMeasure(151,2.1166666f,"—"));
		this.reg.add(new FontMeasure(152,2.1166666f,"˜"));
		this.reg.add(new FontMeasure(153,2.1166666f,"™"));
		this.reg.add(new FontMeasure(154,2.1166666f,"š"));
		this.reg.add(new FontMeasure(155,2.1166666f,"›"));
		this.reg.add(new FontMeasure(156,2.1166666f,"oe"));
		this.reg.add(new FontMeasure(157,0f,"•"));
		this.reg.add(new FontMeasure(158,2.1166666f,"ž"));
		this.reg.add(new FontMeasure(159,2.1166666f,"Ÿ"));
		// Value 160 is given width 0, unlike 32 which has full width. A string that uses char 160
		// between words measures one average width shorter per occurrence than the same string
		// with char 32.
		this.reg.add(new FontMeasure(160,0f," "));
		this.reg.add(new FontMeasure(161,2.1166666f,"¡"));
		this.reg.add(new FontMeasure(162,2.1166666f,"¢"));
		this.reg.add(new FontMeasure(163,2.1166666f,"£"));
		this.reg.add(new FontMeasure(164,2.1166666f,"¤"));
		this.reg.add(new FontMeasure(165,2.1166666f,"¥"));
		this.reg.add(new FontMeasure(166,2.1166666f,"¦"));
		this.reg.add(new FontMeasure(167,2.1166666f,"§"));
		this.reg.add(new FontMeasure(168,2.1166666f,"¨"));
		this.reg.add(new FontMeasure(169,2.1166666f,"©"));
		this.reg.add(new FontMeasure(170,2.1166666f,"ª"));
		this.reg.add(new FontMeasure(171,2.1166666f,"«"));
		this.reg.add(new FontMeasure(172,2.1166666f,"¬"));
		// Value 173 has width 0 and an empty label. The empty label has no effect, because
		// getWidth only takes the width from the entry at this position.
		this.reg.add(new FontMeasure(173,0f,""));
		this.reg.add(new FontMeasure(174,2.1166666f,"®"));
		this.reg.add(new FontMeasure(175,2.1166666f,"¯"));
		this.reg.add(new FontMeasure(176,2.1166666f,"°"));
		this.reg.add(new FontMeasure(177,2.1166666f,"±"));
		this.reg.add(new FontMeasure(178,2.1166666f,"²"));
		this.reg.add(new FontMeasure(179,2.1166666f,"³"));
		this.reg.add(new FontMeasure(180,2.1166666f,"´"));
		this.reg.add(new FontMeasure(181,2.1166666f,"μ"));
		this.reg.add(new FontMeasure(182,2.1166666f,"¶"));
		this.reg.add(new FontMeasure(183,2.1166666f,"·"));
		this.reg.add(new FontMeasure(184,2.1166666f,"¸"));
		this.reg.add(new FontMeasure(185,2.1166666f,"¹"));
		this.reg.add(new FontMeasure(186,2.1166666f,"º"));
		this.reg.add(new FontMeasure(187,2.1166666f,"»"));
		this.reg.add(new FontMeasure(188,2.1166666f,"¼"));
		this.reg.add(new FontMeasure(189,2.1166666f,"½"));
		this.reg.add(new FontMeasure(190,2.1166666f,"¾"));
		this.reg.add(new FontMeasure(191,2.1166666f,"¿"));
		this.reg.add(new FontMeasure(192,2.1166666f,"À"));
		this.reg.add(new FontMeasure(193,2.1166666f,"Á"));
		this.reg.add(new FontMeasure(194,2.1166666f,"Â"));
		this.reg.add(new FontMeasure(195,2.1166666f,"Ã"));
		this.reg.add(new FontMeasure(196,2.1166666f,"Ä"));
		this.reg.add(new FontMeasure(197,2.1166666f,"Å"));
		this.reg.add(new FontMeasure(198,2.1166666f,"Æ"));
		this.reg.add(new FontMeasure(199,2.1166666f,"Ç"));
		this.reg.add(new FontMeasure(200,2.1166666f,"È"));
		this.reg.add(new FontMeasure(201,2.1166666f,"É"));
		this.reg.add(new FontMeasure(202,2.1166666f,"Ê"));
		this.reg.add(new FontMeasure(203,2.1166666f,"Ë"));
		this.reg.add(new FontMeasure(204,2.1166666f,"Ì"));
		this.reg.add(new FontMeasure(205,2.1166666f,"Í"));
		this.reg.add(new FontMeasure(206,2.1166666f,"Î"));
		this.reg.add(new FontMeasure(207,2.1166666f,"Ï"));
		this.reg.add(new FontMeasure(208,2.1166666f,"Ð"));
		this.reg.add(new FontMeasure(209,2.1166666f,"Ñ"));
		this.reg.add(new FontMeasure(210,2.1166666f,"Ò"));
		this.reg.add(new FontMeasure(211,2.1166666f,"Ó"));
		this.reg.add(new FontMeasure(212,2.1166666f,"Ô"));
		this.reg.add(new FontMeasure(213,2.1166666f,"Õ"));
		this.reg.add(new FontMeasure(214,2.1166666f,"Ö"));
		this.reg.add(new FontMeasure(215,2.1166666f,"×"));
		this.reg.add(new FontMeasure(216,2.1166666f,"Ø"));
		this.reg.add(new FontMeasure(217,2.1166666f,"Ù"));
		this.reg.add(new FontMeasure(218,2.1166666f,"Ú"));
		this.reg.add(new FontMeasure(219,2.1166666f,"Û"));
		this.reg.add(new FontMeasure(220,2.1166666f,"Ü"));
		this.reg.add(new FontMeasure(221,2.1166666f,"Ý"));
		this.reg.add(new FontMeasure(222,2.1166666f,"Þ"));
		this.reg.add(new FontMeasure(223,2.1166666f,"ß"));
		this.reg.add(new FontMeasure(224,2.1166666f,"à"));
		this.reg.add(new FontMeasure(225,2.1166666f,"á"));
		this.reg.add(new FontMeasure(226,2.1166666f,"â"));
		this.reg.add(new FontMeasure(227,2.1166666f,"ã"));
		this.reg.add(new FontMeasure(228,2.1166666f,"ä"));
		this.reg.add(new FontMeasure(229,2.1166666f,"å"));
		this.reg.add(new FontMeasure(230,2.1166666f,"æ"));
		this.reg.add(new FontMeasure(231,2.1166666f,"ç"));
		this.reg.add(new FontMeasure(232,2.1166666f,"è"));
		this.reg.add(new FontMeasure(233,2.1166666f,"é"));
		this.reg.add(new FontMeasure(234,2.1166666f,"ê"));
		this.reg.add(new FontMeasure(235,2.1166666f,"ë"));
		this.reg.add(new FontMeasure(236,2.1166666f,"ì"));
		this.reg.add(new FontMeasure(237,2.1166666f,"í"));
		this.reg.add(new FontMeasure(238,2.1166666f,"î"));
		this.reg.add(new FontMeasure(239,2.1166666f,"ï"));
		this.reg.add(new FontMeasure(240,2.1166666f,"ð"));
		this.reg.add(new FontMeasure(241,2.1166666f,"ñ"));
		this.reg.add(new FontMeasure(242,2.1166666f,"ò"));
		this.reg.add(new FontMeasure(243,2.1166666f,"ó"));
		this.reg.add(new FontMeasure(244,2.1166666f,"ô"));
		this.reg.add(new FontMeasure(245,2.1166666f,"õ"));
		this.reg.add(new FontMeasure(246,2.1166666f,"ö"));
		this.reg.add(new FontMeasure(247,2.1166666f,"÷"));
		this.reg.add(new FontMeasure(248,2.1166666f,"ø"));
		this.reg.add(new FontMeasure(249,2.1166666f,"ù"));
		this.reg.add(new FontMeasure(250,2.1166666f,"ú"));
		this.reg.add(new FontMeasure(251,2.1166666f,"û"));
		this.reg.add(new FontMeasure(252,2.1166666f,"ü"));
		this.reg.add(new FontMeasure(253,2.1166666f,"ý"));
		this.reg.add(new FontMeasure(254,2.1166666f,"þ"));
		// Final entry, at position 255. After it the list size is 256, so getWidth's c < fm.size()
		// test sends every char value from 256 upward to the average-width fallback instead of the
		// table.
		this.reg.add(new FontMeasure(255,2.1166666f,"ÿ"));
	}
	
	/**
	 * Builds the bold table with the same 256 widths as LoadReg, entry for entry, so bold strings
	 * measure exactly like regular ones of the same size. Only getWidth calls it, and only while
	 * this.bold is empty. The same ordering rule applies: position n must hold value n, or every
	 * char after a gap takes its neighbour's width.
	 */
	private void LoadBold()
	{
		// As in the regular table, values 0 to 31 are zero-width, so control chars contribute
		// nothing to bold widths either.
		this.bold.add(new FontMeasure(0,0f,"npr"));
		this.bold.add(new FontMeasure(1,0f,"npr"));
		this.bold.add(new FontMeasure(2,0f,"npr"));
		this.bold.add(new FontMeasure(3,0f,"npr"));
		this.bold.add(new FontMeasure(4,0f,"npr"));
		this.bold.add(new FontMeasure(5,0f,"npr"));
		this.bold.add(new FontMeasure(6,0f,"npr"));
		this.bold.add(new FontMeasure(7,0f,"npr"));
		this.bold.add(new FontMeasure(8,0f,"npr"));
		this.bold.add(new FontMeasure(9,0f,"npr"));
		this.bold.add(new FontMeasure(10,0f,"npr"));
		this.bold.add(new FontMeasure(11,0f,"npr"));
		this.bold.add(new FontMeasure(12,0f,"npr"));
		this.bold.add(new FontMeasure(13,0f,"npr"));
		this.bold.add(new FontMeasure(14,0f,"npr"));
		this.bold.add(new FontMeasure(15,0f,"npr"));
		this.bold.add(new FontMeasure(16,0f,"npr"));
		this.bold.add(new FontMeasure(17,0f,"npr"));
		this.bold.add(new FontMeasure(18,0f,"npr"));
		this.bold.add(new FontMeasure(19,0f,"npr"));
		this.bold.add(new FontMeasure(20,0f,"npr"));
		this.bold.add(new FontMeasure(21,0f,"npr"));
		this.bold.add(new FontMeasure(22,0f,"npr"));
		this.bold.add(new FontMeasure(23,0f,"npr"));
		this.bold.add(new FontMeasure(24,0f,"npr"));
		this.bold.add(new FontMeasure(25,0f,"npr"));
		this.bold.add(new FontMeasure(26,0f,"npr"));
		this.bold.add(new FontMeasure(27,0f,"npr"));
		this.bold.add(new FontMeasure(28,0f,"npr"));
		this.bold.add(new FontMeasure(29,0f,"npr"));
		this.bold.add(new FontMeasure(30,0f,"npr"));
		this.bold.add(new FontMeasure(31,0f,"npr"));
		// Printable ASCII in bold uses the same 2.1166666 as regular; the taller bold height set
		// in the constructor does not widen any char here.
		this.bold.add(new FontMeasure(32,2.1166666f," "));
		this.bold.add(new FontMeasure(33,2.1166666f,"!"));
		this.bold.add(new FontMeasure(34,2.1166666f,"\""));
		this.bold.add(new FontMeasure(35,2.1166666f,"#"));
		this.bold.add(new FontMeasure(36,2.1166666f,"$"));
		this.bold.add(new FontMeasure(37,2.1166666f,"%"));
		this.bold.add(new FontMeasure(38,2.1166666f,"&"));
		this.bold.add(new FontMeasure(39,2.1166666f,"'"));
		this.bold.add(new FontMeasure(40,2.1166666f,"("));
		this.bold.add(new FontMeasure(41,2.1166666f,")"));
		this.bold.add(new FontMeasure(42,2.1166666f,"*"));
		this.bold.add(new FontMeasure(43,2.1166666f,"+"));
		this.bold.add(new FontMeasure(44,2.1166666f,","));
		this.bold.add(new FontMeasure(45,2.1166666f,"-"));
		this.bold.add(new FontMeasure(46,2.1166666f,"."));
		this.bold.add(new FontMeasure(47,2.1166666f,"/"));
		this.bold.add(new FontMeasure(48,2.1166666f,"0"));
		this.bold.add(new FontMeasure(49,2.1166666f,"1"));
		this.bold.add(new FontMeasure(50,2.1166666f,"2"));
		this.bold.add(new FontMeasure(51,2.1166666f,"3"));
		this.bold.add(new FontMeasure(52,2.1166666f,"4"));
		this.bold.add(new FontMeasure(53,2.1166666f,"5"));
		this.bold.add(new FontMeasure(54,2.1166666f,"6"));
		this.bold.add(new FontMeasure(55,2.1166666f,"7"));
		this.bold.add(new FontMeasure(56,2.1166666f,"8"));
		this.bold.add(new FontMeasure(57,2.1166666f,"9"));
		this.bold.add(new FontMeasure(58,2.1166666f,":"));
		this.bold.add(new FontMeasure(59,2.1166666f,";"));
		this.bold.add(new FontMeasure(60,2.1166666f,"<"));
		this.bold.add(new FontMeasure(61,2.1166666f,"="));
		this.bold.add(new FontMeasure(62,2.1166666f,">"));
		this.bold.add(new FontMeasure(63,2.1166666f,"?"));
		this.bold.add(new FontMeasure(64,2.1166666f,"@"));
		this.bold.add(new FontMeasure(65,2.1166666f,"A"));
		this.bold.add(new FontMeasure(66,2.1166666f,"B"));
		this.bold.add(new FontMeasure(67,2.1166666f,"C"));
		this.bold.add(new FontMeasure(68,2.1166666f,"D"));
		this.bold.add(new FontMeasure(69,2.1166666f,"E"));
		this.bold.add(new FontMeasure(70,2.1166666f,"F"));
		this.bold.add(new FontMeasure(71,2.1166666f,"G"));
		this.bold.add(new FontMeasure(72,2.1166666f,"H"));
		this.bold.add(new FontMeasure(73,2.1166666f,"I"));
		this.bold.add(new FontMeasure(74,2.1166666f,"J"));
		this.bold.add(new FontMeasure(75,2.1166666f,"K"));
		this.bold.add(new FontMeasure(76,2.1166666f,"L"));
		this.bold.add(new FontMeasure(77,2.1166666f,"M"));
		this.bold.add(new FontMeasure(78,2.1166666f,"N"));
		this.bold.add(new FontMeasure(79,2.1166666f,"O"));
		this.bold.add(new FontMeasure(80,2.1166666f,"P"));
		this.bold.add(new FontMeasure(81,2.1166666f,"Q"));
		this.bold.add(new FontMeasure(82,2.1166666f,"R"));
		this.bold.add(new FontMeasure(83,2.1166666f,"S"));
		this.bold.add(new FontMeasure(84,2.1166666f,"T"));
		this.bold.add(new FontMeasure(85,2.1166666f,"U"));
		this.bold.add(new FontMeasure(86,2.1166666f,"V"));
		this.bold.add(new FontMeasure(87,2.1166666f,"W"));
		this.bold.add(new FontMeasure(88,2.1166666f,"X"));
		this.bold.add(new FontMeasure(89,2.1166666f,"Y"));
		this.bold.add(new FontMeasure(90,2.1166666f,"Z"));
		this.bold.add(new FontMeasure(91,2.1166666f,"["));
		this.bold.add(new FontMeasure(92,2.1166666f,"\\"));
		this.bold.add(new FontMeasure(93,2.1166666f,"]"));
		this.bold.add(new FontMeasure(94,2.1166666f,"^"));
		this.bold.add(new FontMeasure(95,2.1166666f,"_"));
		this.bold.add(new FontMeasure(96,2.1166666f,"`"));
		this.bold.add(new FontMeasure(97,2.1166666f,"a"));
		this.bold.add(new FontMeasure(98,2.1166666f,"b"));
		this.bold.add(new FontMeasure(99,2.1166666f,"c"));
		this.bold.add(new FontMeasure(100,2.1166666f,"d"));
		this.bold.add(new FontMeasure(101,2.1166666f,"e"));
		this.bold.add(new FontMeasure(102,2.1166666f,"f"));
		this.bold.add(new FontMeasure(103,2.1166666f,"g"));
		this.bold.add(new FontMeasure(104,2.1166666f,"h"));
		this.bold.add(new FontMeasure(105,2.1166666f,"i"));
		this.bold.add(new FontMeasure(106,2.1166666f,"j"));
		this.bold.add(new FontMeasure(107,2.1166666f,"k"));
		this.bold.add(new FontMeasure(108,2.1166666f,"l"));
		this.bold.add(new FontMeasure(109,2.1166666f,"m"));
		this.bold.add(new FontMeasure(110,2.1166666f,"n"));
		this.bold.add(new FontMeasure(111,2.1166666f,"o"));
		this.bold.add(new FontMeasure(112,2.1166666f,"p"));
		this.bold.add(new FontMeasure(113,2.1166666f,"q"));
		this.bold.add(new FontMeasure(114,2.1166666f,"r"));
		this.bold.add(new FontMeasure(115,2.1166666f,"s"));
		this.bold.add(new FontMeasure(116,2.1166666f,"t"));
		this.bold.add(new FontMeasure(117,2.1166666f,"u"));
		this.bold.add(new FontMeasure(118,2.1166666f,"v"));
		this.bold.add(new FontMeasure(119,2.1166666f,"w"));
		this.bold.add(new FontMeasure(120,2.1166666f,"x"));
		this.bold.add(new FontMeasure(121,2.1166666f,"y"));
		this.bold.add(new FontMeasure(122,2.1166666f,"z"));
		this.bold.add(new FontMeasure(123,2.1166666f,"{"));
		this.bold.add(new FontMeasure(124,2.1166666f,"|"));
		this.bold.add(new FontMeasure(125,2.1166666f,"}"));
		this.bold.add(new FontMeasure(126,2.1166666f,"~"));
		// Zero-width entries here sit at the same positions as in the regular table: 0 to 31, 127,
		// 129, 141, 143, 144, 157, 160 and 173.
		this.bold.add(new FontMeasure(127,0f,"•"));
		this.bold.add(new FontMeasure(128,2.1166666f,"€"));
		this.bold.add(new FontMeasure(129,0f,"•"));
		this.bold.add(new FontMeasure(130,2.1166666f,"‚"));
		this.bold.add(new FontMeasure(131,2.1166666f,"ƒ"));
		this.bold.add(new FontMeasure(132,2.1166666f,"„"));
		this.bold.add(new FontMeasure(133,2.1166666f,"…"));
		this.bold.add(new FontMeasure(134,2.1166666f,"†"));
		this.bold.add(new FontMeasure(135,2.1166666f,"‡"));
		this.bold.add(new FontMeasure(136,2.1166666f,"ˆ"));
		this.bold.add(new FontMeasure(137,2.1166666f,"‰"));
		this.bold.add(new FontMeasure(138,2.1166666f,"Š"));
		this.bold.add(new FontMeasure(139,2.1166666f,"‹"));
		this.bold.add(new FontMeasure(140,2.1166666f,"OE"));
		this.bold.add(new FontMeasure(141,0f,"•"));
		this.bold.add(new FontMeasure(142,2.1166666f,"Ž"));
		this.bold.add(new FontMeasure(143,0f,"•"));
		this.bold.add(new FontMeasure(144,0f,"•"));
		this.bold.add(new FontMeasure(145,2.1166666f,"‘"));
		this.bold.add(new FontMeasure(146,2.1166666f,"’"));
		this.bold.add(new FontMeasure(147,2.1166666f,"“"));
		this.bold.add(new FontMeasure(148,2.1166666f,"”"));
		this.bold.add(new FontMeasure(149,2.1166666f,"•"));
		this.bold.add(new FontMeasure(150,2.1166666f,"–"));
		this.bold.add(new FontMeasure(151,2.1166666f,"—"));
		this.bold.add(new FontMeasure(152,2.1166666f,"˜"));
		this.bold.add(new FontMeasure(153,2.1166666f,"™"));
		this.bold.add(new FontMeasure(154,2.1166666f,"š"));
		this.bold.add(new FontMeasure(155,2.1166666f,"›"));
		this.bold.add(new FontMeasure(156,2.1166666f,"oe"));
		this.bold.add(new FontMeasure(157,0f,"•"));
		this.bold.add(new FontMeasure(158,2.1166666f,"ž"));
		this.bold.add(new FontMeasure(159,2.1166666f,"Ÿ"));
		// Value 160 is zero-width in bold as well, so a string measured with char 160 in place of
		// char 32 comes out shorter regardless of style.
		this.bold.add(new FontMeasure(160,0f," "));
		this.bold.add(new FontMeasure(161,2.1166666f,"¡"));
		this.bold.add(new FontMeasure(162,2.1166666f,"¢"));
		this.bold.add(new FontMeasure(163,2.1166666f,"£"));
		this.bold.add(new FontMeasure(164,2.1166666f,"¤"));
		this.bold.add(new FontMeasure(165,2.1166666f,"¥"));
		this.bold.add(new FontMeasure(166,2.1166666f,"¦"));
		this.bold.add(new FontMeasure(167,2.1166666f,"§"));
		this.bold.add(new FontMeasure(168,2.1166666f,"¨"));
		this.bold.add(new FontMeasure(169,2.1166666f,"©"));
		this.bold.add(new FontMeasure(170,2.1166666f,"ª"));
		this.bold.add(new FontMeasure(171,2.1166666f,"«"));
		this.bold.add(new FontMeasure(172,2.1166666f,"¬"));
		this.bold.add(new FontMeasure(173,0f,""));
		this.bold.add(new FontMeasure(174,2.1166666f,"®"));
		this.bold.add(new FontMeasure(175,2.1166666f,"¯"));
		this.bold.add(new FontMeasure(176,2.1166666f,"°"));
		this.bold.add(new FontMeasure(177,2.1166666f,"±"));
		this.bold.add(new FontMeasure(178,2.1166666f,"²"));
		this.bold.add(new FontMeasure(179,2.1166666f,"³"));
		this.bold.add(new FontMeasure(180,2.1166666f,"´"));
		this.bold.add(new FontMeasure(181,2.1166666f,"μ"));
		this.bold.add(new FontMeasure(182,2.1166666f,"¶"));
		this.bold.add(new FontMeasure(183,2.1166666f,"·"));
		this.bold.add(new FontMeasure(184,2.1166666f,"¸"));
		this.bold.add(new FontMeasure(185,2.1166666f,"¹"));
		this.bold.add(new FontMeasure(186,2.1166666f,"º"));
		this.bold.add(new FontMeasure(187,2.1166666f,"»"));
		this.bold.add(new FontMeasure(188,2.1166666f,"¼"));
		this.bold.add(new FontMeasure(189,2.1166666f,"½"));
		this.bold.add(new FontMeasure(190,2.1166666f,"¾"));
		this.bold.add(new FontMeasure(191,2.1166666f,"¿"));
		this.bold.add(new FontMeasure(192,2.1166666f,"À"));
		this.bold.add(new FontMeasure(193,2.1166666f,"Á"));
		this.bold.add(new FontMeasure(194,2.1166666f,"Â"));
		this.bold.add(new FontMeasure(195,2.1166666f,"Ã"));
		this.bold.add(new FontMeasure(196,2.1166666f,"Ä"));
		this.bold.add(new FontMeasure(197,2.1166666f,"Å"));
		this.bold.add(new FontMeasure(198,2.1166666f,"Æ"));
		this.bold.add(new FontMeasure(199,2.1166666f,"Ç"));
		this.bold.add(new FontMeasure(200,2.1166666f,"È"));
		this.bold.add(new FontMeasure(201,2.1166666f,"É"));
		this.bold.add(new FontMeasure(202,2.1166666f,"Ê"));
		this.bold.add(new FontMeasure(203,2.1166666f,"Ë"));
		this.bold.add(new FontMeasure(204,2.1166666f,"Ì"));
		this.bold.add(new FontMeasure(205,2.1166666f,"Í"));
		this.bold.add(new FontMeasure(206,2.1166666f,"Î"));
		this.bold.add(new FontMeasure(207,2.1166666f,"Ï"));
		this.bold.add(new FontMeasure(208,2.1166666f,"Ð"));
		this.bold.add(new FontMeasure(209,2.1166666f,"Ñ"));
		this.bold.add(new FontMeasure(210,2.1166666f,"Ò"));
		this.bold.add(new FontMeasure(211,2.1166666f,"Ó"));
		this.bold.add(new FontMeasure(212,2.1166666f,"Ô"));
		this.bold.add(new FontMeasure(213,2.1166666f,"Õ"));
		this.bold.add(new FontMeasure(214,2.1166666f,"Ö"));
		this.bold.add(new FontMeasure(215,2.1166666f,"×"));
		this.bold.add(new FontMeasure(216,2.1166666f,"Ø"));
		this.bold.add(new FontMeasure(217,2.1166666f,"Ù"));
		this.bold.add(new FontMeasure(218,2.1166666f,"Ú"));
		this.bold.add(new FontMeasure(219,2.1166666f,"Û"));
		this.bold.add(new FontMeasure(220,2.1166666f,"Ü"));
		this.bold.add(new FontMeasure(221,2.1166666f,"Ý"));
		this.bold.add(new FontMeasure(222,2.1166666f,"Þ"));
		this.bold.add(new FontMeasure(223,2.1166666f,"ß"));
		this.bold.add(new FontMeasure(224,2.1166666f,"à"));
		this.bold.add(new FontMeasure(225,2.1166666f,"á"));
		this.bold.add(new FontMeasure(226,2.1166666f,"â"));
		this.bold.add(new FontMeasure(227,2.1166666f,"ã"));
		this.bold.add(new FontMeasure(228,2.1166666f,"ä"));
		this.bold.add(new FontMeasure(229,2.1166666f,"å"));
		this.bold.add(new FontMeasure(230,2.1166666f,"æ"));
		this.bold.add(new FontMeasure(231,2.1166666f,"ç"));
		this.bold.add(new FontMeasure(232,2.1166666f,"è"));
		this.bold.add(new FontMeasure(233,2.1166666f,"é"));
		this.bold.add(new FontMeasure(234,2.1166666f,"ê"));
		this.bold.add(new FontMeasure(235,2.1166666f,"ë"));
		this.bold.add(new FontMeasure(236,2.1166666f,"ì"));
		this.bold.add(new FontMeasure(237,2.1166666f,"í"));
		this.bold.add(new FontMeasure(238,2.1166666f,"î"));
		this.bold.add(new FontMeasure(239,2.1166666f,"ï"));
		this.bold.add(new FontMeasure(240,2.1166666f,"ð"));
		this.bold.add(new FontMeasure(241,2.1166666f,"ñ"));
		this.bold.add(new FontMeasure(242,2.1166666f,"ò"));
		this.bold.add(new FontMeasure(243,2.1166666f,"ó"));
		this.bold.add(new FontMeasure(244,2.1166666f,"ô"));
		this.bold.add(new FontMeasure(245,2.1166666f,"õ"));
		this.bold.add(new FontMeasure(246,2.1166666f,"ö"));
		this.bold.add(new FontMeasure(247,2.1166666f,"÷"));
		this.bold.add(new FontMeasure(248,2.1166666f,"ø"));
		this.bold.add(new FontMeasure(249,2.1166666f,"ù"));
		this.bold.add(new FontMeasure(250,2.1166666f,"ú"));
		this.bold.add(new FontMeasure(251,2.1166666f,"û"));
		this.bold.add(new FontMeasure(252,2.1166666f,"ü"));
		this.bold.add(new FontMeasure(253,2.1166666f,"ý"));
		this.bold.add(new FontMeasure(254,2.1166666f,"þ"));
		// Closes the bold table at 256 entries. getWidth's emptiness check then stays false for
		// the rest of the instance's life, so LoadBold runs at most once per instance.
		this.bold.add(new FontMeasure(255,2.1166666f,"ÿ"));
	}
	
	/**
	 * Builds the italic table. Its widths match LoadReg entry for entry, so italic text measures
	 * like regular text, just as the italic height and average width match regular. Only getWidth
	 * calls it, and only while this.italic is empty; entries must stay in value order 0 to 255
	 * because lookup is positional.
	 */
	private void LoadItalic()
	{
		// The control range 0 to 31 is zero-width here too, so newlines and tabs inside italic
		// text add no width.
		this.italic.add(new FontMeasure(0,0f,"npr"));
		this.italic.add(new FontMeasure(1,0f,"npr"));
		this.italic.add(new FontMeasure(2,0f,"npr"));
		this.italic.add(new FontMeasure(3,0f,"npr"));
		this.italic.add(new FontMeasure(4,0f,"npr"));
		this.italic.add(new FontMeasure(5,0f,"npr"));
		this.italic.add(new FontMeasure(6,0f,"npr"));
		this.italic.add(new FontMeasure(7,0f,"npr"));
		this.italic.add(new FontMeasure(8,0f,"npr"));
		this.italic.add(new FontMeasure(9,0f,"npr"));
		this.italic.add(new FontMeasure(10,0f,"npr"));
		this.italic.add(new FontMeasure(11,0f,"npr"));
		this.italic.add(new FontMeasure(12,0f,"npr"));
		this.italic.add(new FontMeasure(13,0f,"npr"));
		this.italic.add(new FontMeasure(14,0f,"npr"));
		this.italic.add(new FontMeasure(15,0f,"npr"));
		this.italic.add(new FontMeasure(16,0f,"npr"));
		this.italic.add(new FontMeasure(17,0f,"npr"));
		this.italic.add(new FontMeasure(18,0f,"npr"));
		this.italic.add(new FontMeasure(19,0f,"npr"));
		this.italic.add(new FontMeasure(20,0f,"npr"));
		this.italic.add(new FontMeasure(21,0f,"npr"));
		this.italic.add(new FontMeasure(22,0f,"npr"));
		this.italic.add(new FontMeasure(23,0f,"npr"));
		this.italic.add(new FontMeasure(24,0f,"npr"));
		this.italic.add(new FontMeasure(25,0f,"npr"));
		this.italic.add(new FontMeasure(26,0f,"npr"));
		this.italic.add(new FontMeasure(27,0f,"npr"));
		this.italic.add(new FontMeasure(28,0f,"npr"));
		this.italic.add(new FontMeasure(29,0f,"npr"));
		this.italic.add(new FontMeasure(30,0f,"npr"));
		this.italic.add(new FontMeasure(31,0f,"npr"));
		this.italic.add(new FontMeasure(32,2.1166666f," "));
		this.italic.add(new FontMeasure(33,2.1166666f,"!"));
		this.italic.add(new FontMeasure(34,2.1166666f,"\""));
		this.italic.add(new FontMeasure(35,2.1166666f,"#"));
		this.italic.add(new FontMeasure(36,2.1166666f,"$"));
		this.italic.add(new FontMeasure(37,2.1166666f,"%"));
		this.italic.add(new FontMeasure(38,2.1166666f,"&"));
		this.italic.add(new FontMeasure(39,2.1166666f,"'"));
		this.italic.add(new FontMeasure(40,2.1166666f,"("));
		this.italic.add(new FontMeasure(41,2.1166666f,")"));
		this.italic.add(new FontMeasure(42,2.1166666f,"*"));
		this.italic.add(new FontMeasure(43,2.1166666f,"+"));
		this.italic.add(new FontMeasure(44,2.1166666f,","));
		this.italic.add(new FontMeasure(45,2.1166666f,"-"));
		this.italic.add(new FontMeasure(46,2.1166666f,"."));
		this.italic.add(new FontMeasure(47,2.1166666f,"/"));
		this.italic.add(new FontMeasure(48,2.1166666f,"0"));
		this.italic.add(new FontMeasure(49,2.1166666f,"1"));
		this.italic.add(new FontMeasure(50,2.1166666f,"2"));
		this.italic.add(new FontMeasure(51,2.1166666f,"3"));
		this.italic.add(new FontMeasure(52,2.1166666f,"4"));
		this.italic.add(new FontMeasure(53,2.1166666f,"5"));
		this.italic.add(new FontMeasure(54,2.1166666f,"6"));
		this.italic.add(new FontMeasure(55,2.1166666f,"7"));
		this.italic.add(new FontMeasure(56,2.1166666f,"8"));
		this.italic.add(new FontMeasure(57,2.1166666f,"9"));
		this.italic.add(new FontMeasure(58,2.1166666f,":"));
		this.italic.add(new FontMeasure(59,2.1166666f,";"));
		this.italic.add(new FontMeasure(60,2.1166666f,"<"));
		this.italic.add(new FontMeasure(61,2.1166666f,"="));
		this.italic.add(new FontMeasure(62,2.1166666f,">"));
		this.italic.add(new FontMeasure(63,2.1166666f,"?"));
		this.italic.add(new FontMeasure(64,2.1166666f,"@"));
		this.italic.add(new FontMeasure(65,2.1166666f,"A"));
		this.italic.add(new FontMeasure(66,2.1166666f,"B"));
		this.italic.add(new FontMeasure(67,2.1166666f,"C"));
		this.italic.add(new FontMeasure(68,2.1166666f,"D"));
		this.italic.add(new FontMeasure(69,2.1166666f,"E"));
		this.italic.add(new FontMeasure(70,2.1166666f,"F"));
		this.italic.add(new FontMeasure(71,2.1166666f,"G"));
		this.italic.add(new FontMeasure(72,2.1166666f,"H"));
		this.italic.add(new FontMeasure(73,2.1166666f,"I"));
		this.italic.add(new FontMeasure(74,2.1166666f,"J"));
		this.italic.add(new FontMeasure(75,2.1166666f,"K"));
		this.italic.add(new FontMeasure(76,2.1166666f,"L"));
		this.italic.add(new FontMeasure(77,2.1166666f,"M"));
		this.italic.add(new FontMeasure(78,2.1166666f,"N"));
		this.italic.add(new FontMeasure(79,2.1166666f,"O"));
		this.italic.add(new FontMeasure(80,2.1166666f,"P"));
		this.italic.add(new FontMeasure(81,2.1166666f,"Q"));
		this.italic.add(new FontMeasure(82,2.1166666f,"R"));
		this.italic.add(new FontMeasure(83,2.1166666f,"S"));
		this.italic.add(new FontMeasure(84,2.1166666f,"T"));
		this.italic.add(new FontMeasure(85,2.1166666f,"U"));
		this.italic.add(new FontMeasure(86,2.1166666f,"V"));
		this.italic.add(new FontMeasure(87,2.1166666f,"W"));
		this.italic.add(new FontMeasure(88,2.1166666f,"X"));
		this.italic.add(new FontMeasure(89,2.1166666f,"Y"));
		this.italic.add(new FontMeasure(90,2.1166666f,"Z"));
		this.italic.add(new FontMeasure(91,2.1166666f,"["));
		this.italic.add(new FontMeasure(92,2.1166666f,"\\"));
		this.italic.add(new FontMeasure(93,2.1166666f,"]"));
		this.italic.add(new FontMeasure(94,2.1166666f,"^"));
		this.italic.add(new FontMeasure(95,2.1166666f,"_"));
		this.italic.add(new FontMeasure(96,2.1166666f,"`"));
		this.italic.add(new FontMeasure(97,2.1166666f,"a"));
		this.italic.add(new FontMeasure(98,2.1166666f,"b"));
		this.italic.add(new FontMeasure(99,2.1166666f,"c"));
		this.italic.add(new FontMeasure(100,2.1166666f,"d"));
		this.italic.add(new FontMeasure(101,2.1166666f,"e"));
		this.italic.add(new FontMeasure(102,2.1166666f,"f"));
		this.italic.add(new FontMeasure(103,2.1166666f,"g"));
		this.italic.add(new FontMeasure(104,2.1166666f,"h"));
		this.italic.add(new FontMeasure(105,2.1166666f,"i"));
		this.italic.add(new FontMeasure(106,2.1166666f,"j"));
		this.italic.add(new FontMeasure(107,2.1166666f,"k"));
		this.italic.add(new FontMeasure(108,2.1166666f,"l"));
		this.italic.add(new FontMeasure(109,2.1166666f,"m"));
		this.italic.add(new FontMeasure(110,2.1166666f,"n"));
		this.italic.add(new FontMeasure(111,2.1166666f,"o"));
		this.italic.add(new FontMeasure(112,2.1166666f,"p"));
		this.italic.add(new FontMeasure(113,2.1166666f,"q"));
		this.italic.add(new FontMeasure(114,2.1166666f,"r"));
		this.italic.add(new FontMeasure(115,2.1166666f,"s"));
		this.italic.add(new FontMeasure(116,2.1166666f,"t"));
		this.italic.add(new FontMeasure(117,2.1166666f,"u"));
		this.italic.add(new FontMeasure(118,2.1166666f,"v"));
		this.italic.add(new FontMeasure(119,2.1166666f,"w"));
		this.italic.add(new FontMeasure(120,2.1166666f,"x"));
		this.italic.add(new FontMeasure(121,2.1166666f,"y"));
		this.italic.add(new FontMeasure(122,2.1166666f,"z"));
		this.italic.add(new FontMeasure(123,2.1166666f,"{"));
		this.italic.add(new FontMeasure(124,2.1166666f,"|"));
		this.italic.add(new FontMeasure(125,2.1166666f,"}"));
		this.italic.add(new FontMeasure(126,2.1166666f,"~"));
		// Same zero-width pattern as the other tables in the upper half: 127, 129, 141, 143, 144,
		// 157, 160 and 173, with every other value from 128 to 255 at full width.
		this.italic.add(new FontMeasure(127,0f,"•"));
		this.italic.add(new FontMeasure(128,2.1166666f,"€"));
		this.italic.add(new FontMeasure(129,0f,"•"));
		this.italic.add(new FontMeasure(130,2.1166666f,"‚"));
		this.italic.add(new FontMeasure(131,2.1166666f,"ƒ"));
		this.italic.add(new FontMeasure(132,2.1166666f,"„"));
		this.italic.add(new FontMeasure(133,2.1166666f,"…"));
		this.italic.add(new FontMeasure(134,2.1166666f,"†"));
		this.italic.add(new FontMeasure(135,2.1166666f,"‡"));
		this.italic.add(new FontMeasure(136,2.1166666f,"ˆ"));
		this.italic.add(new FontMeasure(137,2.1166666f,"‰"));
		this.italic.add(new FontMeasure(138,2.1166666f,"Š"));
		this.italic.add(new FontMeasure(139,2.1166666f,"‹"));
		this.italic.add(new FontMeasure(140,2.1166666f,"OE"));
		this.italic.add(new FontMeasure(141,0f,"•"));
		this.italic.add(new FontMeasure(142,2.1166666f,"Ž"));
		this.italic.add(new FontMeasure(143,0f,"•"));
		this.italic.add(new FontMeasure(144,0f,"•"));
		this.italic.add(new FontMeasure(145,2.1166666f,"‘"));
		this.italic.add(new FontMeasure(146,2.1166666f,"’"));
		this.italic.add(new FontMeasure(147,2.1166666f,"“"));
		this.italic.add(new FontMeasure(148,2.1166666f,"”"));
		this.italic.add(new FontMeasure(149,2.1166666f,"•"));
		this.italic.add(new FontMeasure(150,2.1166666f,"–"));
		this.italic.add(new FontMeasure(151,2.1166666f,"—"));
		this.italic.add(new FontMeasure(152,2.1166666f,"˜"));
		this.italic.add(new FontMeasure(153,2.1166666f,"™"));
		this.italic.add(new FontMeasure(154,2.1166666f,"š"));
		this.italic.add(new FontMeasure(155,2.1166666f,"›"));
		this.italic.add(new FontMeasure(156,2.1166666f,"oe"));
		this.italic.add(new FontMeasure(157,0f,"•"));
		this.italic.add(new FontMeasure(158,2.1166666f,"ž"));
		this.italic.add(new FontMeasure(159,2.1166666f,"Ÿ"));
		this.italic.add(new FontMeasure(160,0f," "));
		this.italic.add(new FontMeasure(161,2.1166666f,"¡"));
		this.italic.add(new FontMeasure(162,2.1166666f,"¢"));
		this.italic.add(new FontMeasure(163,2.1166666f,"£"));
		this.italic.add(new FontMeasure(164,2.1166666f,"¤"));
		this.italic.add(new FontMeasure(165,2.1166666f,"¥"));
		this.italic.add(new FontMeasure(166,2.1166666f,"¦"));
		this.italic.add(new FontMeasure(167,2.1166666f,"§"));
		this.italic.add(new FontMeasure(168,2.1166666f,"¨"));
		this.italic.add(new FontMeasure(169,2.1166666f,"©"));
		this.italic.add(new FontMeasure(170,2.1166666f,"ª"));
		this.italic.add(new FontMeasure(171,2.1166666f,"«"));
		this.italic.add(new FontMeasure(172,2.1166666f,"¬"));
		this.italic.add(new FontMeasure(173,0f,""));
		this.italic.add(new FontMeasure(174,2.1166666f,"®"));
		this.italic.add(new FontMeasure(175,2.1166666f,"¯"));
		this.italic.add(new FontMeasure(176,2.1166666f,"°"));
		this.italic.add(new FontMeasure(177,2.1166666f,"±"));
		this.italic.add(new FontMeasure(178,2.1166666f,"²"));
		this.italic.add(new FontMeasure(179,2.1166666f,"³"));
		this.italic.add(new FontMeasure(180,2.1166666f,"´"));
		this.italic.add(new FontMeasure(181,2.1166666f,"μ"));
		this.italic.add(new FontMeasure(182,2.1166666f,"¶"));
		this.italic.add(new FontMeasure(183,2.1166666f,"·"));
		this.italic.add(new FontMeasure(184,2.1166666f,"¸"));
		this.italic.add(new FontMeasure(185,2.1166666f,"¹"));
		this.italic.add(new FontMeasure(186,2.1166666f,"º"));
		this.italic.add(new FontMeasure(187,2.1166666f,"»"));
		this.italic.add(new FontMeasure(188,2.1166666f,"¼"));
		this.italic.add(new FontMeasure(189,2.1166666f,"½"));
		this.italic.add(new FontMeasure(190,2.1166666f,"¾"));
		this.italic.add(new FontMeasure(191,2.1166666f,"¿"));
		this.italic.add(new FontMeasure(192,2.1166666f,"À"));
		this.italic.add(new FontMeasure(193,2.1166666f,"Á"));
		this.italic.add(new FontMeasure(194,2.1166666f,"Â"));
		this.italic.add(new FontMeasure(195,2.1166666f,"Ã"));
		this.italic.add(new FontMeasure(196,2.1166666f,"Ä"));
		this.italic.add(new FontMeasure(197,2.1166666f,"Å"));
		this.italic.add(new FontMeasure(198,2.1166666f,"Æ"));
		this.italic.add(new FontMeasure(199,2.1166666f,"Ç"));
		this.italic.add(new FontMeasure(200,2.1166666f,"È"));
		this.italic.add(new FontMeasure(201,2.1166666f,"É"));
		this.italic.add(new FontMeasure(202,2.1166666f,"Ê"));
		this.italic.add(new FontMeasure(203,2.1166666f,"Ë"));
		this.italic.add(new FontMeasure(204,2.1166666f,"Ì"));
		this.italic.add(new FontMeasure(205,2.1166666f,"Í"));
		this.italic.add(new FontMeasure(206,2.1166666f,"Î"));
		this.italic.add(new FontMeasure(207,2.1166666f,"Ï"));
		this.italic.add(new FontMeasure(208,2.1166666f,"Ð"));
		this.italic.add(new FontMeasure(209,2.1166666f,"Ñ"));
		this.italic.add(new FontMeasure(210,2.1166666f,"Ò"));
		this.italic.add(new FontMeasure(211,2.1166666f,"Ó"));
		this.italic.add(new FontMeasure(212,2.1166666f,"Ô"));
		this.italic.add(new FontMeasure(213,2.1166666f,"Õ"));
		this.italic.add(new FontMeasure(214,2.1166666f,"Ö"));
		this.italic.add(new FontMeasure(215,2.1166666f,"×"));
		this.italic.add(new FontMeasure(216,2.1166666f,"Ø"));
		this.italic.add(new FontMeasure(217,2.1166666f,"Ù"));
		this.italic.add(new FontMeasure(218,2.1166666f,"Ú"));
		this.italic.add(new FontMeasure(219,2.1166666f,"Û"));
		this.italic.add(new FontMeasure(220,2.1166666f,"Ü"));
		this.italic.add(new FontMeasure(221,2.1166666f,"Ý"));
		this.italic.add(new FontMeasure(222,2.1166666f,"Þ"));
		this.italic.add(new FontMeasure(223,2.1166666f,"ß"));
		this.italic.add(new FontMeasure(224,2.1166666f,"à"));
		this.italic.add(new FontMeasure(225,2.1166666f,"á"));
		this.italic.add(new FontMeasure(226,2.1166666f,"â"));
		this.italic.add(new FontMeasure(227,2.1166666f,"ã"));
		this.italic.add(new FontMeasure(228,2.1166666f,"ä"));
		this.italic.add(new FontMeasure(229,2.1166666f,"å"));
		this.italic.add(new FontMeasure(230,2.1166666f,"æ"));
		this.italic.add(new FontMeasure(231,2.1166666f,"ç"));
		this.italic.add(new FontMeasure(232,2.1166666f,"è"));
		this.italic.add(new FontMeasure(233,2.1166666f,"é"));
		this.italic.add(new FontMeasure(234,2.1166666f,"ê"));
		this.italic.add(new FontMeasure(235,2.1166666f,"ë"));
		this.italic.add(new FontMeasure(236,2.1166666f,"ì"));
		this.italic.add(new FontMeasure(237,2.1166666f,"í"));
		this.italic.add(new FontMeasure(238,2.1166666f,"î"));
		this.italic.add(new FontMeasure(239,2.1166666f,"ï"));
		this.italic.add(new FontMeasure(240,2.1166666f,"ð"));
		this.italic.add(new FontMeasure(241,2.1166666f,"ñ"));
		this.italic.add(new FontMeasure(242,2.1166666f,"ò"));
		this.italic.add(new FontMeasure(243,2.1166666f,"ó"));
		this.italic.add(new FontMeasure(244,2.1166666f,"ô"));
		this.italic.add(new FontMeasure(245,2.1166666f,"õ"));
		this.italic.add(new FontMeasure(246,2.1166666f,"ö"));
		this.italic.add(new FontMeasure(247,2.1166666f,"÷"));
		this.italic.add(new FontMeasure(248,2.1166666f,"ø"));
		this.italic.add(new FontMeasure(249,2.1166666f,"ù"));
		this.italic.add(new FontMeasure(250,2.1166666f,"ú"));
		this.italic.add(new FontMeasure(251,2.1166666f,"û"));
		this.italic.add(new FontMeasure(252,2.1166666f,"ü"));
		this.italic.add(new FontMeasure(253,2.1166666f,"ý"));
		this.italic.add(new FontMeasure(254,2.1166666f,"þ"));
		// Last italic entry, at position 255. The list now has 256 elements, which fixes the
		// boundary at which getWidth switches to getAvgWidth.
		this.italic.add(new FontMeasure(255,2.1166666f,"ÿ"));
	}

	/**
	 * Builds the bold-italic table, again identical in width to LoadReg, so all four styles give
	 * the same string width for the same text and size. getWidth calls it only while bolditalic is
	 * empty. The positional rule holds here too: position n must describe char value n.
	 */
	private void LoadBoldItalic()
	{
		// Zero width for values 0 to 31, as in the other three tables.
		this.bolditalic.add(new FontMeasure(0,0f,"npr"));
		this.bolditalic.add(new FontMeasure(1,0f,"npr"));
		this.bolditalic.add(new FontMeasure(2,0f,"npr"));
		this.bolditalic.add(new FontMeasure(3,0f,"npr"));
		this.bolditalic.add(new FontMeasure(4,0f,"npr"));
		this.bolditalic.add(new FontMeasure(5,0f,"npr"));
		this.bolditalic.add(new FontMeasure(6,0f,"npr"));
		this.bolditalic.add(new FontMeasure(7,0f,"npr"));
		this.bolditalic.add(new FontMeasure(8,0f,"npr"));
		this.bolditalic.add(new FontMeasure(9,0f,"npr"));
		this.bolditalic.add(new FontMeasure(10,0f,"npr"));
		this.bolditalic.add(new FontMeasure(11,0f,"npr"));
		this.bolditalic.add(new FontMeasure(12,0f,"npr"));
		this.bolditalic.add(new FontMeasure(13,0f,"npr"));
		this.bolditalic.add(new FontMeasure(14,0f,"npr"));
		this.bolditalic.add(new FontMeasure(15,0f,"npr"));
		this.bolditalic.add(new FontMeasure(16,0f,"npr"));
		this.bolditalic.add(new FontMeasure(17,0f,"npr"));
		this.bolditalic.add(new FontMeasure(18,0f,"npr"));
		this.bolditalic.add(new FontMeasure(19,0f,"npr"));
		this.bolditalic.add(new FontMeasure(20,0f,"npr"));
		this.bolditalic.add(new FontMeasure(21,0f,"npr"));
		this.bolditalic.add(new FontMeasure(22,0f,"npr"));
		this.bolditalic.add(new FontMeasure(23,0f,"npr"));
		this.bolditalic.add(new FontMeasure(24,0f,"npr"));
		this.bolditalic.add(new FontMeasure(25,0f,"npr"));
		this.bolditalic.add(new FontMeasure(26,0f,"npr"));
		this.bolditalic.add(new FontMeasure(27,0f,"npr"));
		this.bolditalic.add(new FontMeasure(28,0f,"npr"));
		this.bolditalic.add(new FontMeasure(29,0f,"npr"));
		this.bolditalic.add(new FontMeasure(30,0f,"npr"));
		this.bolditalic.add(new FontMeasure(31,0f,"npr"));
		this.bolditalic.add(new FontMeasure(32,2.1166666f," "));
		this.bolditalic.add(new FontMeasure(33,2.1166666f,"!"));
		this.bolditalic.add(new FontMeasure(34,2.1166666f,"\""));
		this.bolditalic.add(new FontMeasure(35,2.1166666f,"#"));
		this.bolditalic.add(new FontMeasure(36,2.1166666f,"$"));
		this.bolditalic.add(new FontMeasure(37,2.1166666f,"%"));
		this.bolditalic.add(new FontMeasure(38,2.1166666f,"&"));
		this.bolditalic.add(new FontMeasure(39,2.1166666f,"'"));
		this.bolditalic.add(new FontMeasure(40,2.1166666f,"("));
		this.bolditalic.add(new FontMeasure(41,2.1166666f,")"));
		this.bolditalic.add(new FontMeasure(42,2.1166666f,"*"));
		this.bolditalic.add(new FontMeasure(43,2.1166666f,"+"));
		this.bolditalic.add(new FontMeasure(44,2.1166666f,","));
		this.bolditalic.add(new FontMeasure(45,2.1166666f,"-"));
		this.bolditalic.add(new FontMeasure(46,2.1166666f,"."));
		this.bolditalic.add(new FontMeasure(47,2.1166666f,"/"));
		this.bolditalic.add(new FontMeasure(48,2.1166666f,"0"));
		this.bolditalic.add(new FontMeasure(49,2.1166666f,"1"));
		this.bolditalic.add(new FontMeasure(50,2.1166666f,"2"));
		this.bolditalic.add(new FontMeasure(51,2.1166666f,"3"));
		this.bolditalic.add(new FontMeasure(52,2.1166666f,"4"));
		this.bolditalic.add(new FontMeasure(53,2.1166666f,"5"));
		this.bolditalic.add(new FontMeasure(54,2.1166666f,"6"));
		this.bolditalic.add(new FontMeasure(55,2.1166666f,"7"));
		this.bolditalic.add(new FontMeasure(56,2.1166666f,"8"));
		this.bolditalic.add(new FontMeasure(57,2.1166666f,"9"));
		this.bolditalic.add(new FontMeasure(58,2.1166666f,":"));
		this.bolditalic.add(new FontMeasure(59,2.1166666f,";"));
		this.bolditalic.add(new FontMeasure(60,2.1166666f,"<"));
		this.bolditalic.add(new FontMeasure(61,2.1166666f,"="));
		this.bolditalic.add(new FontMeasure(62,2.1166666f,">"));
		this.bolditalic.add(new FontMeasure(63,2.1166666f,"?"));
		this.bolditalic.add(new FontMeasure(64,2.1166666f,"@"));
		this.bolditalic.add(new FontMeasure(65,2.1166666f,"A"));
		this.bolditalic.add(new FontMeasure(66,2.1166666f,"B"));
		this.bolditalic.add(new FontMeasure(67,2.1166666f,"C"));
		this.bolditalic.add(new FontMeasure(68,2.1166666f,"D"));
		this.bolditalic.add(new FontMeasure(69,2.1166666f,"E"));
		this.bolditalic.add(new FontMeasure(70,2.1166666f,"F"));
		this.bolditalic.add(new FontMeasure(71,2.1166666f,"G"));
		this.bolditalic.add(new FontMeasure(72,2.1166666f,"H"));
		this.bolditalic.add(new FontMeasure(73,2.1166666f,"I"));
		this.bolditalic.add(new FontMeasure(74,2.1166666f,"J"));
		this.bolditalic.add(new FontMeasure(75,2.1166666f,"K"));
		this.bolditalic.add(new FontMeasure(76,2.1166666f,"L"));
		this.bolditalic.add(new FontMeasure(77,2.1166666f,"M"));
		this.bolditalic.add(new FontMeasure(78,2.1166666f,"N"));
		this.bolditalic.add(new FontMeasure(79,2.1166666f,"O"));
		this.bolditalic.add(new FontMeasure(80,2.1166666f,"P"));
		this.bolditalic.add(new FontMeasure(81,2.1166666f,"Q"));
		this.bolditalic.add(new FontMeasure(82,2.1166666f,"R"));
		this.bolditalic.add(new FontMeasure(83,2.1166666f,"S"));
		this.bolditalic.add(new FontMeasure(84,2.1166666f,"T"));
		this.bolditalic.add(new FontMeasure(85,2.1166666f,"U"));
		this.bolditalic.add(new FontMeasure(86,2.1166666f,"V"));
		this.bolditalic.add(new FontMeasure(87,2.1166666f,"W"));
		this.bolditalic.add(new FontMeasure(88,2.1166666f,"X"));
		this.bolditalic.add(new FontMeasure(89,2.1166666f,"Y"));
		this.bolditalic.add(new FontMeasure(90,2.1166666f,"Z"));
		this.bolditalic.add(new FontMeasure(91,2.1166666f,"["));
		this.bolditalic.add(new FontMeasure(92,2.1166666f,"\\"));
		this.bolditalic.add(new FontMeasure(93,2.1166666f,"]"));
		this.bolditalic.add(new FontMeasure(94,2.1166666f,"^"));
		this.bolditalic.add(new FontMeasure(95,2.1166666f,"_"));
		this.bolditalic.add(new FontMeasure(96,2.1166666f,"`"));
		this.bolditalic.add(new FontMeasure(97,2.1166666f,"a"));
		this.bolditalic.add(new FontMeasure(98,2.1166666f,"b"));
		this.bolditalic.add(new FontMeasure(99,2.1166666f,"c"));
		this.bolditalic.add(new FontMeasure(100,2.1166666f,"d"));
		this.bolditalic.add(new FontMeasure(101,2.1166666f,"e"));
		this.bolditalic.add(new FontMeasure(102,2.1166666f,"f"));
		this.bolditalic.add(new FontMeasure(103,2.1166666f,"g"));
		this.bolditalic.add(new FontMeasure(104,2.1166666f,"h"));
		this.bolditalic.add(new FontMeasure(105,2.1166666f,"i"));
		this.bolditalic.add(new FontMeasure(106,2.1166666f,"j"));
		this.bolditalic.add(new FontMeasure(107,2.1166666f,"k"));
		this.bolditalic.add(new FontMeasure(108,2.1166666f,"l"));
		this.bolditalic.add(new FontMeasure(109,2.1166666f,"m"));
		this.bolditalic.add(new FontMeasure(110,2.1166666f,"n"));
		this.bolditalic.add(new FontMeasure(111,2.1166666f,"o"));
		this.bolditalic.add(new FontMeasure(112,2.1166666f,"p"));
		this.bolditalic.add(new FontMeasure(113,2.1166666f,"q"));
		this.bolditalic.add(new FontMeasure(114,2.1166666f,"r"));
		this.bolditalic.add(new FontMeasure(115,2.1166666f,"s"));
		this.bolditalic.add(new FontMeasure(116,2.1166666f,"t"));
		this.bolditalic.add(new FontMeasure(117,2.1166666f,"u"));
		this.bolditalic.add(new FontMeasure(118,2.1166666f,"v"));
		this.bolditalic.add(new FontMeasure(119,2.1166666f,"w"));
		this.bolditalic.add(new FontMeasure(120,2.1166666f,"x"));
		this.bolditalic.add(new FontMeasure(121,2.1166666f,"y"));
		this.bolditalic.add(new FontMeasure(122,2.1166666f,"z"));
		this.bolditalic.add(new FontMeasure(123,2.1166666f,"{"));
		this.bolditalic.add(new FontMeasure(124,2.1166666f,"|"));
		this.bolditalic.add(new FontMeasure(125,2.1166666f,"}"));
		this.bolditalic.add(new FontMeasure(126,2.1166666f,"~"));
		// Zero-width entries in the upper half match the other tables exactly, so a char's width
		// never depends on which style is selected.
		this.bolditalic.add(new FontMeasure(127,0f,"•"));
		this.bolditalic.add(new FontMeasure(128,2.1166666f,"€"));
		this.bolditalic.add(new FontMeasure(129,0f,"•"));
		this.bolditalic.add(new FontMeasure(130,2.1166666f,"‚"));
		this.bolditalic.add(new FontMeasure(131,2.1166666f,"ƒ"));
		this.bolditalic.add(new FontMeasure(132,2.1166666f,"„"));
		this.bolditalic.add(new FontMeasure(133,2.1166666f,"…"));
		this.bolditalic.add(new FontMeasure(134,2.1166666f,"†"));
		this.bolditalic.add(new FontMeasure(135,2.1166666f,"‡"));
		this.bolditalic.add(new FontMeasure(136,2.1166666f,"ˆ"));
		this.bolditalic.add(new FontMeasure(137,2.1166666f,"‰"));
		this.bolditalic.add(new FontMeasure(138,2.1166666f,"Š"));
		this.bolditalic.add(new FontMeasure(139,2.1166666f,"‹"));
		this.bolditalic.add(new FontMeasure(140,2.1166666f,"OE"));
		this.bolditalic.add(new FontMeasure(141,0f,"•"));
		this.bolditalic.add(new FontMeasure(142,2.1166666f,"Ž"));
		this.bolditalic.add(new FontMeasure(143,0f,"•"));
		this.bolditalic.add(new FontMeasure(144,0f,"•"));
		this.bolditalic.add(new FontMeasure(145,2.1166666f,"‘"));
		this.bolditalic.add(new FontMeasure(146,2.1166666f,"’"));
		this.bolditalic.add(new FontMeasure(147,2.1166666f,"“"));
		this.bolditalic.add(new FontMeasure(148,2.1166666f,"”"));
		this.bolditalic.add(new FontMeasure(149,2.1166666f,"•"));
		this.bolditalic.add(new FontMeasure(150,2.1166666f,"–"));
		this.bolditalic.add(new FontMeasure(151,2.1166666f,"—"));
		this.bolditalic.add(new FontMeasure(152,2.1166666f,"˜"));
		this.bolditalic.add(new FontMeasure(153,2.1166666f,"™"));
		this.bolditalic.add(new FontMeasure(154,2.1166666f,"š"));
		this.bolditalic.add(new FontMeasure(155,2.1166666f,"›"));
		this.bolditalic.add(new FontMeasure(156,2.1166666f,"oe"));
		this.bolditalic.add(new FontMeasure(157,0f,"•"));
		this.bolditalic.add(new FontMeasure(158,2.1166666f,"ž"));
		this.bolditalic.add(new FontMeasure(159,2.1166666f,"Ÿ"));
		this.bolditalic.add(new FontMeasure(160,0f," "));
		this.bolditalic.add(new FontMeasure(161,2.1166666f,"¡"));
		this.bolditalic.add(new FontMeasure(162,2.1166666f,"¢"));
		this.bolditalic.add(new FontMeasure(163,2.1166666f,"£"));
		this.bolditalic.add(new FontMeasure(164,2.1166666f,"¤"));
		this.bolditalic.add(new FontMeasure(165,2.1166666f,"¥"));
		this.bolditalic.add(new FontMeasure(166,2.1166666f,"¦"));
		this.bolditalic.add(new FontMeasure(167,2.1166666f,"§"));
		this.bolditalic.add(new FontMeasure(168,2.1166666f,"¨"));
		this.bolditalic.add(new FontMeasure(169,2.1166666f,"©"));
		this.bolditalic.add(new FontMeasure(170,2.1166666f,"ª"));
		this.bolditalic.add(new FontMeasure(171,2.1166666f,"«"));
		this.bolditalic.add(new FontMeasure(172,2.1166666f,"¬"));
		this.bolditalic.add(new FontMeasure(173,0f,""));
		this.bolditalic.add(new FontMeasure(174,2.1166666f,"®"));
		this.bolditalic.add(new FontMeasure(175,2.1166666f,"¯"));
		this.bolditalic.add(new FontMeasure(176,2.1166666f,"°"));
		this.bolditalic.add(new FontMeasure(177,2.1166666f,"±"));
		this.bolditalic.add(new FontMeasure(178,2.1166666f,"²"));
		this.bolditalic.add(new FontMeasure(179,2.1166666f,"³"));
		this.bolditalic.add(new FontMeasure(180,2.1166666f,"´"));
		this.bolditalic.add(new FontMeasure(181,2.1166666f,"μ"));
		this.bolditalic.add(new FontMeasure(182,2.1166666f,"¶"));
		this.bolditalic.add(new FontMeasure(183,2.1166666f,"·"));
		this.bolditalic.add(new FontMeasure(184,2.1166666f,"¸"));
		this.bolditalic.add(new FontMeasure(185,2.1166666f,"¹"));
		this.bolditalic.add(new FontMeasure(186,2.1166666f,"º"));
		this.bolditalic.add(new FontMeasure(187,2.1166666f,"»"));
		this.bolditalic.add(new FontMeasure(188,2.1166666f,"¼"));
		this.bolditalic.add(new FontMeasure(189,2.1166666f,"½"));
		this.bolditalic.add(new FontMeasure(190,2.1166666f,"¾"));
		this.bolditalic.add(new FontMeasure(191,2.1166666f,"¿"));
		this.bolditalic.add(new FontMeasure(192,2.1166666f,"À"));
		this.bolditalic.add(new FontMeasure(193,2.1166666f,"Á"));
		this.bolditalic.add(new FontMeasure(194,2.1166666f,"Â"));
		this.bolditalic.add(new FontMeasure(195,2.1166666f,"Ã"));
		this.bolditalic.add(new FontMeasure(196,2.1166666f,"Ä"));
		this.bolditalic.add(new FontMeasure(197,2.1166666f,"Å"));
		this.bolditalic.add(new FontMeasure(198,2.1166666f,"Æ"));
		this.bolditalic.add(new FontMeasure(199,2.1166666f,"Ç"));
		this.bolditalic.add(new FontMeasure(200,2.1166666f,"È"));
		this.bolditalic.add(new FontMeasure(201,2.1166666f,"É"));
		this.bolditalic.add(new FontMeasure(202,2.1166666f,"Ê"));
		this.bolditalic.add(new FontMeasure(203,2.1166666f,"Ë"));
		this.bolditalic.add(new FontMeasure(204,2.1166666f,"Ì"));
		this.bolditalic.add(new FontMeasure(205,2.1166666f,"Í"));
		this.bolditalic.add(new FontMeasure(206,2.1166666f,"Î"));
		this.bolditalic.add(new FontMeasure(207,2.1166666f,"Ï"));
		this.bolditalic.add(new FontMeasure(208,2.1166666f,"Ð"));
		this.bolditalic.add(new FontMeasure(209,2.1166666f,"Ñ"));
		this.bolditalic.add(new FontMeasure(210,2.1166666f,"Ò"));
		this.bolditalic.add(new FontMeasure(211,2.1166666f,"Ó"));
		this.bolditalic.add(new FontMeasure(212,2.1166666f,"Ô"));
		this.bolditalic.add(new FontMeasure(213,2.1166666f,"Õ"));
		this.bolditalic.add(new FontMeasure(214,2.1166666f,"Ö"));
		this.bolditalic.add(new FontMeasure(215,2.1166666f,"×"));
		this.bolditalic.add(new FontMeasure(216,2.1166666f,"Ø"));
		this.bolditalic.add(new FontMeasure(217,2.1166666f,"Ù"));
		this.bolditalic.add(new FontMeasure(218,2.1166666f,"Ú"));
		this.bolditalic.add(new FontMeasure(219,2.1166666f,"Û"));
		this.bolditalic.add(new FontMeasure(220,2.1166666f,"Ü"));
		this.bolditalic.add(new FontMeasure(221,2.1166666f,"Ý"));
		this.bolditalic.add(new FontMeasure(222,2.1166666f,"Þ"));
		this.bolditalic.add(new FontMeasure(223,2.1166666f,"ß"));
		this.bolditalic.add(new FontMeasure(224,2.1166666f,"à"));
		this.bolditalic.add(new FontMeasure(225,2.1166666f,"á"));
		this.bolditalic.add(new FontMeasure(226,2.1166666f,"â"));
		this.bolditalic.add(new FontMeasure(227,2.1166666f,"ã"));
		this.bolditalic.add(new FontMeasure(228,2.1166666f,"ä"));
		this.bolditalic.add(new FontMeasure(229,2.1166666f,"å"));
		this.bolditalic.add(new FontMeasure(230,2.1166666f,"æ"));
		this.bolditalic.add(new FontMeasure(231,2.1166666f,"ç"));
		this.bolditalic.add(new FontMeasure(232,2.1166666f,"è"));
		this.bolditalic.add(new FontMeasure(233,2.1166666f,"é"));
		this.bolditalic.add(new FontMeasure(234,2.1166666f,"ê"));
		this.bolditalic.add(new FontMeasure(235,2.1166666f,"ë"));
		this.bolditalic.add(new FontMeasure(236,2.1166666f,"ì"));
		this.bolditalic.add(new FontMeasure(237,2.1166666f,"í"));
		this.bolditalic.add(new FontMeasure(238,2.1166666f,"î"));
		this.bolditalic.add(new FontMeasure(239,2.1166666f,"ï"));
		this.bolditalic.add(new FontMeasure(240,2.1166666f,"ð"));
		this.bolditalic.add(new FontMeasure(241,2.1166666f,"ñ"));
		this.bolditalic.add(new FontMeasure(242,2.1166666f,"ò"));
		this.bolditalic.add(new FontMeasure(243,2.1166666f,"ó"));
		this.bolditalic.add(new FontMeasure(244,2.1166666f,"ô"));
		this.bolditalic.add(new FontMeasure(245,2.1166666f,"õ"));
		this.bolditalic.add(new FontMeasure(246,2.1166666f,"ö"));
		this.bolditalic.add(new FontMeasure(247,2.1166666f,"÷"));
		this.bolditalic.add(new FontMeasure(248,2.1166666f,"ø"));
		this.bolditalic.add(new FontMeasure(249,2.1166666f,"ù"));
		this.bolditalic.add(new FontMeasure(250,2.1166666f,"ú"));
		this.bolditalic.add(new FontMeasure(251,2.1166666f,"û"));
		this.bolditalic.add(new FontMeasure(252,2.1166666f,"ü"));
		this.bolditalic.add(new FontMeasure(253,2.1166666f,"ý"));
		this.bolditalic.add(new FontMeasure(254,2.1166666f,"þ"));
		// Final entry, making 256. Any char value of 256 or more measured in bold-italic goes to
		// getAvgWidth, which returns the same 2.1166666 used by the printable entries here.
		this.bolditalic.add(new FontMeasure(255,2.1166666f,"ÿ"));
	}
	
	/**
	 * Picks the stored height for the flag combination and scales it linearly by fontsz. It reads
	 * only constructor-set fields, so it needs no table and works before any getWidth call. A
	 * fontsz of 0 returns 0 and a negative size returns a negative height, since the input is not
	 * clamped.
	 */
	public float getHeight(float fontsz, boolean bold, boolean italic)
	{
		// The initial 0 is always replaced, because the branches below cover all four flag
		// combinations.
		float result=0;
		// The combined case is tested first. If bold were tested alone first, bold-and-italic
		// would take bold_height instead of bolditalic_height. The two values happen to be equal
		// now, but this order keeps the four combinations distinct if they change.
		if(bold && italic)
		{
			result=bolditalic_height;
		}
		else
		{
			// Reached only when at most one flag is true: bold alone gives bold_height, italic
			// alone gives italic_height, and neither gives reg_height.
			if(bold)
				result=bold_height;
			else
				if(italic)
					result=italic_height;
				else
					result=reg_height;
		}
		// The stored heights are for size 10, so dividing by 10 gives a per-unit value that is
		// then multiplied by fontsz. For bold at 12: 2.3212776 / 10 = 0.23212776, times 12 is
		// about 2.7855.
		result/=10;
		result*=fontsz;
		return result;
	}
	
	/**
	 * Uses the same selection and scaling as getHeight but over the average-width fields. getWidth
	 * calls it with fontsz 10 for chars beyond the table, which cancels the divide-by-10 and
	 * returns the raw stored average. That raw value can then be summed with unscaled table widths
	 * and scaled once at the end.
	 */
	public float getAvgWidth(float fontsz, boolean bold, boolean italic)
	{
		// Always overwritten, since the four branches below cover every combination of the two
		// flags.
		float result=0;
		// As in getHeight, both flags are tested together first, so bold-and-italic is not
		// captured by the bold-only branch.
		if(bold && italic)
		{
			result=bolditalic_avgwidth;
		}
		else
		{
			// With at most one flag true, bold picks bold_avgwidth, italic picks italic_avgwidth
			// and neither picks reg_avgwidth. All three hold 2.1166666, so the branch choice does
			// not change the result today.
			if(bold)
				result=bold_avgwidth;
			else
				if(italic)
					result=italic_avgwidth;
				else
					result=reg_avgwidth;
		}
		// Regular at size 12: 2.1166666 / 10 = 0.21166666, times 12 is about 2.54. At size 10 the
		// two steps cancel and the stored 2.1166666 comes back, apart from float rounding;
		// getWidth relies on this.
		result/=10;
		result*=fontsz;
		return result;
	}
	
	/**
	 * Sums the table width of each char in text and scales the total to fontsz. An empty string
	 * returns 0. A char valued 0 to 255 is used directly as a list index; a higher char has no
	 * table entry and counts as one average width for the style. The lookup
	 * uses the char's UTF-16 value; the label strings stored in the tables are never consulted.
	 */
	public float getWidth(String text, float fontsz, boolean bold, boolean italic)
	{
		// Accumulates raw widths at size-10 scale. The conversion to fontsz is applied once after
		// the loop rather than per char, so it matches getHeight and getAvgWidth.
		float result = 0;
		// A null text throws NullPointerException here, before any table is loaded. toCharArray
		// yields UTF-16 code units, so a char outside the basic plane becomes two units above 255
		// and adds two average widths.
		char[] chars=text.toCharArray();
		// Assigned in every branch below, so it is non-null by the time the loop reads it.
		ArrayList<FontMeasure> fm=null;
		// metric tables are filled lazily on first use of each style
		if(bold && italic)
		{
			// An empty list means this style has not been measured yet. After the load it holds
			// 256 entries, so the test is false on every later call for this instance.
			if(bolditalic.size()==0)
				LoadBoldItalic();
			// fm now points at the filled list itself, so the loop reads the stored widths
			// directly.
			fm=bolditalic;
		}
		else
		{
			// Inside this method the bare names bold and italic are the boolean parameters, which
			// shadow the list fields. That is why the lists are written this.bold and this.italic
			// from here on.
			if(bold)
			{
				// Without this., bold would name the boolean parameter, and calling size() on it
				// would not compile.
				if(this.bold.size()==0)
					LoadBold();
				fm=this.bold;
			}
			else
				if(italic)
				{
					// Italic-only case: the same lazy load, reaching the list through this.italic
					// for the same shadowing reason.
					if(this.italic.size()==0)
						LoadItalic();
					fm=this.italic;
				}
				else
				{
					// Neither flag set: regular table. The reg field has no shadowing parameter,
					// but this. is used here as in the other branches.
					if(this.reg.size()==0)
						LoadReg();
					fm=this.reg;
				}
		}
		// Each char adds exactly one width. An empty string skips the loop, and the method returns
		// 0 / 10 * fontsz = 0 without error.
		for(int i=0;i<chars.length;i++)
		{
			// A char's numeric value is 0 to 65535 and never negative, so the index below cannot
			// go under 0; only the upper bound needs a check.
			int c=(int)chars[i];
			// Values below the list size use their table width: 0 for 0 to 31, 127, 129, 141, 143,
			// 144, 157, 160 and 173, and 2.1166666 otherwise. Values of 256 or more use
			// getAvgWidth at size 10, which returns the unscaled average. Value 256 therefore adds
			// 2.1166666, the same as "A". The bold and italic here are the parameters.
			result+=c<fm.size()?fm.get(c).chr_w:getAvgWidth(10f,bold,italic);
		}
		// Converts the size-10 total to the requested size. Example "a\tb" at size 12: the sum is
		// 2.1166666 + 0 + 2.1166666 = 4.2333332, divided by 10 is 0.42333332.
		result/=10;
		// Continuing the example, 0.42333332 times 12 is about 5.08. A fontsz of 0 yields 0 for
		// any text, and a negative size gives a negative width, since the input is not clamped.
		result*=fontsz;
		return result;
	}
}
