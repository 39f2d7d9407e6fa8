/*
 * Estimates the printed size of text for one typeface in four style combinations: regular, bold,
 * italic and bold italic. The constructor fills per-style height and average-width constants. The
 * four per-character width lists stay empty until getWidth first needs one, and then it calls the
 * matching Load method to fill it. Every stored value is expressed for a font size of 10, and each
 * public method divides by 10 and multiplies by the requested size. getWidth sums one table entry
 * per char, indexing the list by char code, and falls back to getAvgWidth for codes past the
 * list's end, so callers need no setup call first.
 */
package crl.android.pdfwriter;

import java.util.ArrayList;

/**
 * Holds the width tables as instance state, so each instance loads its own copy of a table the
 * first time getWidth asks for that style, and reusing one instance avoids rebuilding them. The
 * three overridden methods all take the same pair of style flags. Bold and italic together select
 * the combined style rather than either one alone.
 */
public class FTimesRoman implements FontInterface {

	/**
	 * Per-style font metrics stored at a font size of 10. getHeight and getAvgWidth return value /
	 * 10 * font_size, so a stored 2.4341667 comes back as 2.4341667 at size 10 and as 4.8683334 at
	 * size 20. The constructor replaces these zero starting values with the metrics it assigns.
	 * Changing one of them scales every measurement of that style proportionally.
	 */
	private float reg_height = 0, reg_avgwidth = 0, bold_height = 0,
			bold_avgwidth = 0, italic_height = 0, italic_avgwidth = 0,
			bolditalic_height = 0, bolditalic_avgwidth = 0;

	/**
	 * One width table per style, each a list whose position is the char code that getWidth looks
	 * up. An empty list is how getWidth tells that a style has not been loaded yet, so these must
	 * start empty and must never be filled partially. A short but non-empty list would skip
	 * loading and send the missing codes to the average-width fallback.
	 */
	private ArrayList<FontMeasure> reg = new ArrayList<FontMeasure>(),
			bold = new ArrayList<FontMeasure>(),
			italic = new ArrayList<FontMeasure>(),
			bolditalic = new ArrayList<FontMeasure>();

	/**
	 * Sets only the scalar metrics and leaves the width tables to be built lazily by getWidth.
	 * Creating an instance and calling just getHeight or getAvgWidth therefore never allocates the
	 * table entries.
	 */
	public FTimesRoman() {
		// Regular metrics. With font_size 12, getHeight returns 2.4341667 / 10 * 12 = 2.9210 and
		// getAvgWidth returns 1.8276016 / 10 * 12 = 2.1931219.
		reg_height = 2.4341667f;
		reg_avgwidth = 1.8276016f;

		// Bold reports a taller line than regular: at font_size 10 getHeight returns 2.50825
		// against 2.4341667, so bold lines measure about 3 percent taller.
		bold_height = 2.50825f;
		// Italic has the smallest of the four heights: getHeight gives 2.4165277 at font_size 10
		// and 2.8998332 at font_size 12.
		italic_height = 2.4165277f;
		italic_avgwidth = 1.8053597f;
		// Bold italic height lies between regular and bold, at 2.4800277 for font_size 10.
		// getHeight picks it whenever both flags are true.
		bolditalic_height = 2.4800277f;

		// Bold average width. getWidth also reaches this value for bold text, through
		// getAvgWidth(10f, true, false), when a char code is at or past the bold list's size. Each
		// such char adds 1.8555328 before the final scaling.
		bold_avgwidth = 1.8555328f;
	}

	/**
	 * Fills reg with width entries in ascending char code order, so the list position equals the
	 * code for the first 256 entries; the index lookup in getWidth relies on this. getWidth calls
	 * it only while reg is empty, so it runs once per instance. Inserting or removing an entry
	 * would shift every later code onto the wrong width.
	 */
	private void LoadReg() {

		// Codes 0 to 31 have width 0, so control characters add nothing to the sum. "a\tb"
		// measures the same as "ab", 1.5663333 + 1.7638888 = 3.3302221 at size 10, and a newline
		// inside the text does not start a separately measured line.
		reg.add(new FontMeasure(0, 0, "npr"));
		reg.add(new FontMeasure(1, 0, "npr"));
		reg.add(new FontMeasure(2, 0, "npr"));
		reg.add(new FontMeasure(3, 0, "npr"));
		reg.add(new FontMeasure(4, 0, "npr"));
		reg.add(new FontMeasure(5, 0, "npr"));
		reg.add(new FontMeasure(6, 0, "npr"));
		reg.add(new FontMeasure(7, 0, "npr"));
		reg.add(new FontMeasure(8, 0, "npr"));
		reg.add(new FontMeasure(9, 0, "npr"));
		reg.add(new FontMeasure(10, 0, "npr"));
		reg.add(new FontMeasure(11, 0, "npr"));
		reg.add(new FontMeasure(12, 0, "npr"));
		reg.add(new FontMeasure(13, 0, "npr"));
		reg.add(new FontMeasure(14, 0, "npr"));
		reg.add(new FontMeasure(15, 0, "npr"));
		reg.add(new FontMeasure(16, 0, "npr"));
		reg.add(new FontMeasure(17, 0, "npr"));
		reg.add(new FontMeasure(18, 0, "npr"));
		reg.add(new FontMeasure(19, 0, "npr"));
		reg.add(new FontMeasure(20, 0, "npr"));
		reg.add(new FontMeasure(21, 0, "npr"));
		reg.add(new FontMeasure(22, 0, "npr"));
		reg.add(new FontMeasure(23, 0, "npr"));
		reg.add(new FontMeasure(24, 0, "npr"));
		reg.add(new FontMeasure(25, 0, "npr"));
		reg.add(new FontMeasure(26, 0, "npr"));
		reg.add(new FontMeasure(27, 0, "npr"));
		reg.add(new FontMeasure(28, 0, "npr"));
		reg.add(new FontMeasure(29, 0, "npr"));
		reg.add(new FontMeasure(30, 0, "npr"));
		reg.add(new FontMeasure(31, 0, "npr"));
		// The space entry sets the width of word gaps: "a b" sums 1.5663333 + 0.8819444 +
		// 1.7638888 = 4.2121665 at size 10, and each extra space adds 0.8819444.
		reg.add(new FontMeasure(32, 0.8819444f, " "));
		reg.add(new FontMeasure(33, 1.17475f, "!"));
		// A double quote in the measured text is one char, code 34, so it maps to this entry; the
		// backslash in the label is only Java escaping.
		reg.add(new FontMeasure(34, 1.4393333f, "\""));
		reg.add(new FontMeasure(35, 1.7638888f, "#"));
		reg.add(new FontMeasure(36, 1.7638888f, "$"));
		reg.add(new FontMeasure(37, 2.9386387f, "%"));
		reg.add(new FontMeasure(38, 2.744611f, "&"));
		// The apostrophe, at 0.635, is the narrowest non-zero width in this table.
		reg.add(new FontMeasure(39, 0.635f, "'"));
		reg.add(new FontMeasure(40, 1.17475f, "("));
		reg.add(new FontMeasure(41, 1.17475f, ")"));
		reg.add(new FontMeasure(42, 1.7638888f, "*"));
		// The +, <, = and > signs share 1.9896667 here, so "1+2=3" sums 3 * 1.7638888 + 2 *
		// 1.9896667 = 9.2709998 at size 10.
		reg.add(new FontMeasure(43, 1.9896667f, "+"));
		reg.add(new FontMeasure(44, 0.8819444f, ","));
		reg.add(new FontMeasure(45, 1.17475f, "-"));
		reg.add(new FontMeasure(46, 0.8819444f, "."));
		reg.add(new FontMeasure(47, 0.9807222f, "/"));
		// All ten digits share 1.7638888, so any run of n digits measures n * 1.7638888 at size
		// 10. "1234" gives 7.0555552 whatever the digits are.
		reg.add(new FontMeasure(48, 1.7638888f, "0"));
		reg.add(new FontMeasure(49, 1.7638888f, "1"));
		reg.add(new FontMeasure(50, 1.7638888f, "2"));
		reg.add(new FontMeasure(51, 1.7638888f, "3"));
		reg.add(new FontMeasure(52, 1.7638888f, "4"));
		reg.add(new FontMeasure(53, 1.7638888f, "5"));
		reg.add(new FontMeasure(54, 1.7638888f, "6"));
		reg.add(new FontMeasure(55, 1.7638888f, "7"));
		reg.add(new FontMeasure(56, 1.7638888f, "8"));
		reg.add(new FontMeasure(57, 1.7638888f, "9"));
		reg.add(new FontMeasure(58, 0.9807222f, ":"));
		reg.add(new FontMeasure(59, 0.9807222f, ";"));
		reg.add(new FontMeasure(60, 1.9896667f, "<"));
		reg.add(new FontMeasure(61, 1.9896667f, "="));
		reg.add(new FontMeasure(62, 1.9896667f, ">"));
		// The question mark is 1.5663333 here and 1.7638888 in the other three tables, one of
		// several punctuation widths that change with style.
		reg.add(new FontMeasure(63, 1.5663333f, "?"));
		reg.add(new FontMeasure(64, 3.2490833f, "@"));
		// Widths are summed char by char with no pair adjustment, so "AV" is 2.5470555 + 2.5470555
		// = 5.094111 at size 10.
		reg.add(new FontMeasure(65, 2.5470555f, "A"));
		reg.add(new FontMeasure(66, 2.3530278f, "B"));
		reg.add(new FontMeasure(67, 2.3530278f, "C"));
		reg.add(new FontMeasure(68, 2.5470555f, "D"));
		reg.add(new FontMeasure(69, 2.1554723f, "E"));
		reg.add(new FontMeasure(70, 1.9614444f, "F"));
		reg.add(new FontMeasure(71, 2.5470555f, "G"));
		reg.add(new FontMeasure(72, 2.5470555f, "H"));
		reg.add(new FontMeasure(73, 1.17475f, "I"));
		reg.add(new FontMeasure(74, 1.3723055f, "J"));
		reg.add(new FontMeasure(75, 2.5470555f, "K"));
		reg.add(new FontMeasure(76, 2.1554723f, "L"));
		// M at 3.1361945 and W at 3.3302224 are the widest of A to Z in this table, roughly 1.7
		// and 1.8 times the regular average width of 1.8276016.
		reg.add(new FontMeasure(77, 3.1361945f, "M"));
		reg.add(new FontMeasure(78, 2.5470555f, "N"));
		reg.add(new FontMeasure(79, 2.5470555f, "O"));
		reg.add(new FontMeasure(80, 1.9614444f, "P"));
		reg.add(new FontMeasure(81, 2.5470555f, "Q"));
		reg.add(new FontMeasure(82, 2.3530278f, "R"));
		reg.add(new FontMeasure(83, 1.9614444f, "S"));
		reg.add(new FontMeasure(84, 2.1554723f, "T"));
		reg.add(new FontMeasure(85, 2.5470555f, "U"));
		reg.add(new FontMeasure(86, 2.5470555f, "V"));
		reg.add(new FontMeasure(87, 3.3302224f, "W"));
		reg.add(new FontMeasure(88, 2.5470555f, "X"));
		reg.add(new FontMeasure(89, 2.5470555f, "Y"));
		reg.add(new FontMeasure(90, 2.1554723f, "Z"));
		// Brackets and parentheses share 1.17475, so "(x)" is 2 * 1.17475 + 1.7638888 = 4.1133888
		// at size 10.
		reg.add(new FontMeasure(91, 1.17475f, "["));
		reg.add(new FontMeasure(92, 0.9807222f, "\\"));
		reg.add(new FontMeasure(93, 1.17475f, "]"));
		reg.add(new FontMeasure(94, 1.6545278f, "^"));
		reg.add(new FontMeasure(95, 1.7638888f, "_"));
		reg.add(new FontMeasure(96, 1.17475f, "`"));
		// Lowercase letters start here; "abc" sums 1.5663333 + 1.7638888 + 1.5663333 = 4.8965554
		// at size 10.
		reg.add(new FontMeasure(97, 1.5663333f, "a"));
		reg.add(new FontMeasure(98, 1.7638888f, "b"));
		reg.add(new FontMeasure(99, 1.5663333f, "c"));
		reg.add(new FontMeasure(100, 1.7638888f, "d"));
		reg.add(new FontMeasure(101, 1.5663333f, "e"));
		reg.add(new FontMeasure(102, 1.17475f, "f"));
		reg.add(new FontMeasure(103, 1.7638888f, "g"));
		reg.add(new FontMeasure(104, 1.7638888f, "h"));
		// i, j, l and t share 0.9807222, the narrowest lowercase width here, so "ill" measures 3 *
		// 0.9807222 = 2.9421666 at size 10.
		reg.add(new FontMeasure(105, 0.9807222f, "i"));
		reg.add(new FontMeasure(106, 0.9807222f, "j"));
		reg.add(new FontMeasure(107, 1.7638888f, "k"));
		reg.add(new FontMeasure(108, 0.9807222f, "l"));
		// m is the widest lowercase letter in this table at 2.744611, nearly three times the width
		// of i.
		reg.add(new FontMeasure(109, 2.744611f, "m"));
		reg.add(new FontMeasure(110, 1.7638888f, "n"));
		reg.add(new FontMeasure(111, 1.7638888f, "o"));
		reg.add(new FontMeasure(112, 1.7638888f, "p"));
		reg.add(new FontMeasure(113, 1.7638888f, "q"));
		reg.add(new FontMeasure(114, 1.17475f, "r"));
		reg.add(new FontMeasure(115, 1.3723055f, "s"));
		reg.add(new FontMeasure(116, 0.9807222f, "t"));
		reg.add(new FontMeasure(117, 1.7638888f, "u"));
		reg.add(new FontMeasure(118, 1.7638888f, "v"));
		// Lowercase w at 2.5470555 matches capitals such as A, D and H in this table.
		reg.add(new FontMeasure(119, 2.5470555f, "w"));
		reg.add(new FontMeasure(120, 1.7638888f, "x"));
		reg.add(new FontMeasure(121, 1.7638888f, "y"));
		reg.add(new FontMeasure(122, 1.5663333f, "z"));
		reg.add(new FontMeasure(123, 1.6933331f, "{"));
		reg.add(new FontMeasure(124, 0.70555556f, "|"));
		reg.add(new FontMeasure(125, 1.6933331f, "}"));
		reg.add(new FontMeasure(126, 1.9085276f, "~"));
		// Code 127 and positions 129, 141, 143, 144 and 157 carry width 0, so chars with those
		// codes add nothing to the sum. getWidth reads only chr_w from an entry, so the label
		// strings do not affect any result.
		reg.add(new FontMeasure(127, 0, "•"));
		reg.add(new FontMeasure(128, 1.7638888f, "€"));
		reg.add(new FontMeasure(129, 0, "•"));
		reg.add(new FontMeasure(130, 1.17475f, "‚"));
		reg.add(new FontMeasure(131, 1.7638888f, "ƒ"));
		reg.add(new FontMeasure(132, 1.5663333f, "„"));
		// The entry at position 133 is 3.5277777 wide. That is about twice the digit width, and
		// equal to the entries at 137 and 151.
		reg.add(new FontMeasure(133, 3.5277777f, "…"));
		reg.add(new FontMeasure(134, 1.7638888f, "†"));
		reg.add(new FontMeasure(135, 1.7638888f, "‡"));
		reg.add(new FontMeasure(136, 1.17475f, "ˆ"));
		reg.add(new FontMeasure(137, 3.5277777f, "‰"));
		reg.add(new FontMeasure(138, 1.9614444f, "Š"));
		reg.add(new FontMeasure(139, 1.17475f, "‹"));
		// This entry covers one char code, 140, though its label has two letters. Text that holds
		// the two separate letters O and E instead gets 2.5470555 + 2.1554723 = 4.7025278, not
		// 3.1361945.
		reg.add(new FontMeasure(140, 3.1361945f, "OE"));
		reg.add(new FontMeasure(141, 0, "•"));
		reg.add(new FontMeasure(142, 2.1554723f, "Ž"));
		reg.add(new FontMeasure(143, 0, "•"));
		reg.add(new FontMeasure(144, 0, "•"));
		reg.add(new FontMeasure(145, 1.17475f, "‘"));
		reg.add(new FontMeasure(146, 1.17475f, "’"));
		reg.add(new FontMeasure(147, 1.5663333f, "“"));
		reg.add(new FontMeasure(148, 1.5663333f, "”"));
		// Position 149 has a real width of 1.2347221, unlike the zero-width positions that share
		// its label, so the label alone does not tell which positions measure as empty.
		reg.add(new FontMeasure(149, 1.2347221f, "•"));
		reg.add(new FontMeasure(150, 1.7638888f, "–"));
		// The en dash at 150 is 1.7638888 and the entry here is 3.5277777, so two of the former
		// measure about the same as one of these.
		reg.add(new FontMeasure(151, 3.5277777f, "—"));
		reg.add(new FontMeasure(152, 1.17475f, "˜"));
		reg.add(new FontMeasure(153, 3.4572222f, "™"));
		reg.add(new FontMeasure(154, 1.3723055f, "š"));
		reg.add(new FontMeasure(155, 1.17475f, "›"));
		reg.add(new FontMeasure(156, 2.5470555f, "oe"));
		reg.add(new FontMeasure(157, 0, "•"));
		reg.add(new FontMeasure(158, 1.5663333f, "ž"));
		reg.add(new FontMeasure(159, 2.5470555f, "Ÿ"));
		reg.add(new FontMeasure(160, 0, " "));
		reg.add(new FontMeasure(161, 1.17475f, "¡"));
		reg.add(new FontMeasure(162, 1.7638888f, "¢"));
		reg.add(new FontMeasure(163, 1.7638888f, "£"));
		reg.add(new FontMeasure(164, 1.7638888f, "¤"));
		reg.add(new FontMeasure(165, 1.7638888f, "¥"));
		reg.add(new FontMeasure(166, 0.70555556f, "¦"));
		reg.add(new FontMeasure(167, 1.7638888f, "§"));
		reg.add(new FontMeasure(168, 1.17475f, "¨"));
		// The entries at 169 and 174 share 2.681111, wider than any digit.
		reg.add(new FontMeasure(169, 2.681111f, "©"));
		reg.add(new FontMeasure(170, 0.9736666f, "ª"));
		reg.add(new FontMeasure(171, 1.7638888f, "«"));
		reg.add(new FontMeasure(172, 1.9896667f, "¬"));
		reg.add(new FontMeasure(173, 0, ""));
		reg.add(new FontMeasure(174, 2.681111f, "®"));
		reg.add(new FontMeasure(175, 1.17475f, "¯"));
		// The degree sign is 1.4111111 in all four tables.
		reg.add(new FontMeasure(176, 1.4111111f, "°"));
		reg.add(new FontMeasure(177, 1.9896667f, "±"));
		// Positions 178, 179 and 185 share 1.0583333, about 60 percent of a normal digit's
		// 1.7638888.
		reg.add(new FontMeasure(178, 1.0583333f, "²"));
		reg.add(new FontMeasure(179, 1.0583333f, "³"));
		reg.add(new FontMeasure(180, 1.17475f, "´"));
		reg.add(new FontMeasure(181, 1.7638888f, "μ"));
		reg.add(new FontMeasure(182, 1.5980834f, "¶"));
		reg.add(new FontMeasure(183, 0.8819444f, "·"));
		reg.add(new FontMeasure(184, 1.17475f, "¸"));
		reg.add(new FontMeasure(185, 1.0583333f, "¹"));
		reg.add(new FontMeasure(186, 1.093611f, "º"));
		reg.add(new FontMeasure(187, 1.7638888f, "»"));
		// Positions 188 to 190 each measure 2.6458333, 1.5 times the digit width.
		reg.add(new FontMeasure(188, 2.6458333f, "¼"));
		reg.add(new FontMeasure(189, 2.6458333f, "½"));
		reg.add(new FontMeasure(190, 2.6458333f, "¾"));
		reg.add(new FontMeasure(191, 1.5663333f, "¿"));
		// Accented capitals take the width of their base letter, so À through Å all equal A's
		// 2.5470555, and an accent does not change a regular-style measurement for these letters.
		reg.add(new FontMeasure(192, 2.5470555f, "À"));
		reg.add(new FontMeasure(193, 2.5470555f, "Á"));
		reg.add(new FontMeasure(194, 2.5470555f, "Â"));
		reg.add(new FontMeasure(195, 2.5470555f, "Ã"));
		reg.add(new FontMeasure(196, 2.5470555f, "Ä"));
		reg.add(new FontMeasure(197, 2.5470555f, "Å"));
		// Æ matches M at 3.1361945, the widest entry in this accented block.
		reg.add(new FontMeasure(198, 3.1361945f, "Æ"));
		reg.add(new FontMeasure(199, 2.3530278f, "Ç"));
		reg.add(new FontMeasure(200, 2.1554723f, "È"));
		reg.add(new FontMeasure(201, 2.1554723f, "É"));
		reg.add(new FontMeasure(202, 2.1554723f, "Ê"));
		reg.add(new FontMeasure(203, 2.1554723f, "Ë"));
		reg.add(new FontMeasure(204, 1.17475f, "Ì"));
		reg.add(new FontMeasure(205, 1.17475f, "Í"));
		reg.add(new FontMeasure(206, 1.17475f, "Î"));
		reg.add(new FontMeasure(207, 1.17475f, "Ï"));
		reg.add(new FontMeasure(208, 2.5470555f, "Ð"));
		reg.add(new FontMeasure(209, 2.5470555f, "Ñ"));
		reg.add(new FontMeasure(210, 2.5470555f, "Ò"));
		reg.add(new FontMeasure(211, 2.5470555f, "Ó"));
		reg.add(new FontMeasure(212, 2.5470555f, "Ô"));
		reg.add(new FontMeasure(213, 2.5470555f, "Õ"));
		reg.add(new FontMeasure(214, 2.5470555f, "Ö"));
		// The multiplication sign uses the same 1.9896667 as +, <, = and >, so these symbols all
		// measure alike.
		reg.add(new FontMeasure(215, 1.9896667f, "×"));
		reg.add(new FontMeasure(216, 2.5470555f, "Ø"));
		reg.add(new FontMeasure(217, 2.5470555f, "Ù"));
		reg.add(new FontMeasure(218, 2.5470555f, "Ú"));
		reg.add(new FontMeasure(219, 2.5470555f, "Û"));
		reg.add(new FontMeasure(220, 2.5470555f, "Ü"));
		reg.add(new FontMeasure(221, 2.5470555f, "Ý"));
		reg.add(new FontMeasure(222, 1.9614444f, "Þ"));
		reg.add(new FontMeasure(223, 1.7638888f, "ß"));
		// Accented lowercase letters copy their base letters: à to å match a at 1.5663333, ì to ï
		// match i at 0.9807222, and ò to ö match o at 1.7638888.
		reg.add(new FontMeasure(224, 1.5663333f, "à"));
		reg.add(new FontMeasure(225, 1.5663333f, "á"));
		reg.add(new FontMeasure(226, 1.5663333f, "â"));
		reg.add(new FontMeasure(227, 1.5663333f, "ã"));
		reg.add(new FontMeasure(228, 1.5663333f, "ä"));
		reg.add(new FontMeasure(229, 1.5663333f, "å"));
		reg.add(new FontMeasure(230, 2.3530278f, "æ"));
		reg.add(new FontMeasure(231, 1.5663333f, "ç"));
		reg.add(new FontMeasure(232, 1.5663333f, "è"));
		reg.add(new FontMeasure(233, 1.5663333f, "é"));
		reg.add(new FontMeasure(234, 1.5663333f, "ê"));
		reg.add(new FontMeasure(235, 1.5663333f, "ë"));
		reg.add(new FontMeasure(236, 0.9807222f, "ì"));
		reg.add(new FontMeasure(237, 0.9807222f, "í"));
		reg.add(new FontMeasure(238, 0.9807222f, "î"));
		reg.add(new FontMeasure(239, 0.9807222f, "ï"));
		reg.add(new FontMeasure(240, 1.7638888f, "ð"));
		reg.add(new FontMeasure(241, 1.7638888f, "ñ"));
		reg.add(new FontMeasure(242, 1.7638888f, "ò"));
		reg.add(new FontMeasure(243, 1.7638888f, "ó"));
		reg.add(new FontMeasure(244, 1.7638888f, "ô"));
		reg.add(new FontMeasure(245, 1.7638888f, "õ"));
		reg.add(new FontMeasure(246, 1.7638888f, "ö"));
		// The division sign also shares 1.9896667 with the other arithmetic signs.
		reg.add(new FontMeasure(247, 1.9896667f, "÷"));
		reg.add(new FontMeasure(248, 1.7638888f, "ø"));
		reg.add(new FontMeasure(249, 1.7638888f, "ù"));
		reg.add(new FontMeasure(250, 1.7638888f, "ú"));
		reg.add(new FontMeasure(251, 1.7638888f, "û"));
		reg.add(new FontMeasure(252, 1.7638888f, "ü"));
		reg.add(new FontMeasure(253, 1.7638888f, "ý"));
		reg.add(new FontMeasure(254, 1.7638888f, "þ"));
		reg.add(new FontMeasure(255, 1.7638888f, "ÿ"));
		reg.add(new FontMeasure(0, 0, "npr"));
		reg.add(new FontMeasure(1, 0, "npr"));
		reg.add(new FontMeasure(2, 0, "npr"));
		reg.add(new FontMeasure(3, 0, "npr"));
		reg.add(new FontMeasure(4, 0, "npr"));
		reg.add(new FontMeasure(5, 0, "npr"));
		reg.add(new FontMeasure(6, 0, "npr"));
		reg.add(new FontMeasure(7, 0, "npr"));
		reg.add(new FontMeasure(8, 0, "npr"));
		reg.add(new FontMeasure(9, 0, "npr"));
		reg.add(new FontMeasure(10, 0, "npr"));
		reg.add(new FontMeasure(11, 0, "npr"));
		reg.add(new FontMeasure(12, 0, "npr"));
		reg.add(new FontMeasure(13, 0, "npr"));
		reg.add(new FontMeasure(14, 0, "npr"));
		reg.add(new FontMeasure(15, 0, "npr"));
		reg.add(new FontMeasure(16, 0, "npr"));
		reg.add(new FontMeasure(17, 0, "npr"));
		reg.add(new FontMeasure(18, 0, "npr"));
		reg.add(new FontMeasure(19, 0, "npr"));
		reg.add(new FontMeasure(20, 0, "npr"));
		reg.add(new FontMeasure(21, 0, "npr"));
		reg.add(new FontMeasure(22, 0, "npr"));
		reg.add(new FontMeasure(23, 0, "npr"));
		reg.add(new FontMeasure(24, 0, "npr"));
		reg.add(new FontMeasure(25, 0, "npr"));
		reg.add(new FontMeasure(26, 0, "npr"));
		reg.add(new FontMeasure(27, 0, "npr"));
		reg.add(new FontMeasure(28, 0, "npr"));
		reg.add(new FontMeasure(29, 0, "npr"));
		reg.add(new FontMeasure(30, 0, "npr"));
		reg.add(new FontMeasure(31, 0, "npr"));
		reg.add(new FontMeasure(32, 0.8819444f, " "));
		reg.add(new FontMeasure(33, 1.17475f, "!"));
		reg.add(new FontMeasure(34, 1.4393333f, "\""));
		reg.add(new FontMeasure(35, 1.7638888f, "#"));
		reg.add(new FontMeasure(36, 1.7638888f, "$"));
		reg.add(new FontMeasure(37, 2.9386387f, "%"));
		reg.add(new FontMeasure(38, 2.744611f, "&"));
		reg.add(new FontMeasure(39, 0.635f, "'"));
		reg.add(new FontMeasure(40, 1.17475f, "("));
		reg.add(new FontMeasure(41, 1.17475f, ")"));
		reg.add(new FontMeasure(42, 1.7638888f, "*"));
		reg.add(new FontMeasure(43, 1.9896667f, "+"));
		reg.add(new FontMeasure(44, 0.8819444f, ","));
		reg.add(new FontMeasure(45, 1.17475f, "-"));
		reg.add(new FontMeasure(46, 0.8819444f, "."));
		reg.add(new FontMeasure(47, 0.9807222f, "/"));
		reg.add(new FontMeasure(48, 1.7638888f, "0"));
		reg.add(new FontMeasure(49, 1.7638888f, "1"));
		reg.add(new FontMeasure(50, 1.7638888f, "2"));
		reg.add(new FontMeasure(51, 1.7638888f, "3"));
		reg.add(new FontMeasure(52, 1.7638888f, "4"));
		reg.add(new FontMeasure(53, 1.7638888f, "5"));
		reg.add(new FontMeasure(54, 1.7638888f, "6"));
		reg.add(new FontMeasure(55, 1.7638888f, "7"));
		reg.add(new FontMeasure(56, 1.7638888f, "8"));
		reg.add(new FontMeasure(57, 1.7638888f, "9"));
		reg.add(new FontMeasure(58, 0.9807222f, ":"));
		reg.add(new FontMeasure(59, 0.9807222f, ";"));
		reg.add(new FontMeasure(60, 1.9896667f, "<"));
		reg.add(new FontMeasure(61, 1.9896667f, "="));
		reg.add(new FontMeasure(62, 1.9896667f, ">"));
		reg.add(new FontMeasure(63, 1.5663333f, "?"));
		reg.add(new FontMeasure(64, 3.2490833f, "@"));
		reg.add(new FontMeasure(65, 2.5470555f, "A"));
		reg.add(new FontMeasure(66, 2.3530278f, "B"));
		reg.add(new FontMeasure(67, 2.3530278f, "C"));
		reg.add(new FontMeasure(68, 2.5470555f, "D"));
		reg.add(new FontMeasure(69, 2.1554723f, "E"));
		reg.add(new FontMeasure(70, 1.9614444f, "F"));
		reg.add(new FontMeasure(71, 2.5470555f, "G"));
		reg.add(new FontMeasure(72, 2.5470555f, "H"));
		reg.add(new FontMeasure(73, 1.17475f, "I"));
		reg.add(new FontMeasure(74, 1.3723055f, "J"));
		reg.add(new FontMeasure(75, 2.5470555f, "K"));
		reg.add(new FontMeasure(76, 2.1554723f, "L"));
		reg.add(new FontMeasure(77, 3.1361945f, "M"));
		reg.add(new FontMeasure(78, 2.5470555f, "N"));
		reg.add(new FontMeasure(79, 2.5470555f, "O"));
		reg.add(new FontMeasure(80, 1.9614444f, "P"));
		reg.add(new FontMeasure(81, 2.5470555f, "Q"));
		reg.add(new FontMeasure(82, 2.3530278f, "R"));
		reg.add(new FontMeasure(83, 1.9614444f, "S"));
		reg.add(new FontMeasure(84, 2.1554723f, "T"));
		reg.add(new FontMeasure(85, 2.5470555f, "U"));
		reg.add(new FontMeasure(86, 2.5470555f, "V"));
		reg.add(new FontMeasure(87, 3.3302224f, "W"));
		reg.add(new FontMeasure(88, 2.5470555f, "X"));
		reg.add(new FontMeasure(89, 2.5470555f, "Y"));
		reg.add(new FontMeasure(90, 2.1554723f, "Z"));
		reg.add(new FontMeasure(91, 1.17475f, "["));
		reg.add(new FontMeasure(92, 0.9807222f, "\\"));
		reg.add(new FontMeasure(93, 1.17475f, "]"));
		reg.add(new FontMeasure(94, 1.6545278f, "^"));
		reg.add(new FontMeasure(95, 1.7638888f, "_"));
		reg.add(new FontMeasure(96, 1.17475f, "`"));
		reg.add(new FontMeasure(97, 1.5663333f, "a"));
		reg.add(new FontMeasure(98, 1.7638888f, "b"));
		reg.add(new FontMeasure(99, 1.5663333f, "c"));
		reg.add(new FontMeasure(100, 1.7638888f, "d"));
		reg.add(new FontMeasure(101, 1.5663333f, "e"));
		reg.add(new FontMeasure(102, 1.17475f, "f"));
		reg.add(new FontMeasure(103, 1.7638888f, "g"));
		reg.add(new FontMeasure(104, 1.7638888f, "h"));
		reg.add(new FontMeasure(105, 0.9807222f, "i"));
		reg.add(new FontMeasure(106, 0.9807222f, "j"));
		reg.add(new FontMeasure(107, 1.7638888f, "k"));
		reg.add(new FontMeasure(108, 0.9807222f, "l"));
		reg.add(new FontMeasure(109, 2.744611f, "m"));
		reg.add(new FontMeasure(110, 1.7638888f, "n"));
		reg.add(new FontMeasure(111, 1.7638888f, "o"));
		reg.add(new FontMeasure(112, 1.7638888f, "p"));
		reg.add(new FontMeasure(113, 1.7638888f, "q"));
		reg.add(new FontMeasure(114, 1.17475f, "r"));
		reg.add(new FontMeasure(115, 1.3723055f, "s"));
		reg.add(new FontMeasure(116, 0.9807222f, "t"));
		reg.add(new FontMeasure(117, 1.7638888f, "u"));
		reg.add(new FontMeasure(118, 1.7638888f, "v"));
		reg.add(new FontMeasure(119, 2.5470555f, "w"));
		reg.add(new FontMeasure(120, 1.7638888f, "x"));
		reg.add(new FontMeasure(121, 1.7638888f, "y"));
		reg.add(new FontMeasure(122, 1.5663333f, "z"));
		reg.add(new FontMeasure(123, 1.6933331f, "{"));
		reg.add(new FontMeasure(124, 0.70555556f, "|"));
		reg.add(new FontMeasure(125, 1.6933331f, "}"));
		reg.add(new FontMeasure(126, 1.9085276f, "~"));
		reg.add(new FontMeasure(127, 0, "•"));
		reg.add(new FontMeasure(128, 1.7638888f, "€"));
		reg.add(new FontMeasure(129, 0, "•"));
		reg.add(new FontMeasure(130, 1.17475f, "‚"));
		reg.add(new FontMeasure(131, 1.7638888f, "ƒ"));
		reg.add(new FontMeasure(132, 1.5663333f, "„"));
		reg.add(new FontMeasure(133, 3.5277777f, "…"));
		reg.add(new FontMeasure(134, 1.7638888f, "†"));
		reg.add(new FontMeasure(135, 1.7638888f, "‡"));
		reg.add(new FontMeasure(136, 1.17475f, "ˆ"));
		reg.add(new FontMeasure(137, 3.5277777f, "‰"));
		reg.add(new FontMeasure(138, 1.9614444f, "Š"));
		reg.add(new FontMeasure(139, 1.17475f, "‹"));
		reg.add(new FontMeasure(140, 3.1361945f, "OE"));
		reg.add(new FontMeasure(141, 0, "•"));
		reg.add(new FontMeasure(142, 2.1554723f, "Ž"));
		reg.add(new FontMeasure(143, 0, "•"));
		reg.add(new FontMeasure(144, 0, "•"));
		reg.add(new FontMeasure(145, 1.17475f, "‘"));
		reg.add(new FontMeasure(146, 1.17475f, "’"));
		reg.add(new FontMeasure(147, 1.5663333f, "“"));
		reg.add(new FontMeasure(148, 1.5663333f, "”"));
		reg.add(new FontMeasure(149, 1.2347221f, "•"));
		reg.add(new FontMeasure(150, 1.7638888f, "–"));
		reg.add(new FontMeasure(151, 3.5277777f, "—"));
		reg.add(new FontMeasure(152, 1.17475f, "˜"));
		reg.add(new FontMeasure(153, 3.4572222f, "™"));
		reg.add(new FontMeasure(154, 1.3723055f, "š"));
		reg.add(new FontMeasure(155, 1.17475f, "›"));
		reg.add(new FontMeasure(156, 2.5470555f, "oe"));
		reg.add(new FontMeasure(157, 0, "•"));
		reg.add(new FontMeasure(158, 1.5663333f, "ž"));
		reg.add(new FontMeasure(159, 2.5470555f, "Ÿ"));
		reg.add(new FontMeasure(160, 0, " "));
		reg.add(new FontMeasure(161, 1.17475f, "¡"));
		reg.add(new FontMeasure(162, 1.7638888f, "¢"));
		reg.add(new FontMeasure(163, 1.7638888f, "£"));
		reg.add(new FontMeasure(164, 1.7638888f, "¤"));
		reg.add(new FontMeasure(165, 1.7638888f, "¥"));
		reg.add(new FontMeasure(166, 0.70555556f, "¦"));
		reg.add(new FontMeasure(167, 1.7638888f, "§"));
		reg.add(new FontMeasure(168, 1.17475f, "¨"));
		reg.add(new FontMeasure(169, 2.681111f, "©"));
		reg.add(new FontMeasure(170, 0.9736666f, "ª"));
		reg.add(new FontMeasure(171, 1.7638888f, "«"));
		reg.add(new FontMeasure(172, 1.9896667f, "¬"));
		reg.add(new FontMeasure(173, 0, ""));
		reg.add(new FontMeasure(174, 2.681111f, "®"));
		reg.add(new FontMeasure(175, 1.17475f, "¯"));
		reg.add(new FontMeasure(176, 1.4111111f, "°"));
		reg.add(new FontMeasure(177, 1.9896667f, "±"));
		reg.add(new FontMeasure(178, 1.0583333f, "²"));
		reg.add(new FontMeasure(179, 1.0583333f, "³"));
		reg.add(new FontMeasure(180, 1.17475f, "´"));
		reg.add(new FontMeasure(181, 1.7638888f, "μ"));
		reg.add(new FontMeasure(182, 1.5980834f, "¶"));
		reg.add(new FontMeasure(183, 0.8819444f, "·"));
		reg.add(new FontMeasure(184, 1.17475f, "¸"));
		reg.add(new FontMeasure(185, 1.0583333f, "¹"));
		reg.add(new FontMeasure(186, 1.093611f, "º"));
		reg.add(new FontMeasure(187, 1.7638888f, "»"));
		reg.add(new FontMeasure(188, 2.6458333f, "¼"));
		reg.add(new FontMeasure(189, 2.6458333f, "½"));
		reg.add(new FontMeasure(190, 2.6458333f, "¾"));
		reg.add(new FontMeasure(191, 1.5663333f, "¿"));
		reg.add(new FontMeasure(192, 2.5470555f, "À"));
		reg.add(new FontMeasure(193, 2.5470555f, "Á"));
		reg.add(new FontMeasure(194, 2.5470555f, "Â"));
		reg.add(new FontMeasure(195, 2.5470555f, "Ã"));
		reg.add(new FontMeasure(196, 2.5470555f, "Ä"));
		reg.add(new FontMeasure(197, 2.5470555f, "Å"));
		reg.add(new FontMeasure(198, 3.1361945f, "Æ"));
		reg.add(new FontMeasure(199, 2.3530278f, "Ç"));
		reg.add(new FontMeasure(200, 2.1554723f, "È"));
		reg.add(new FontMeasure(201, 2.1554723f, "É"));
		reg.add(new FontMeasure(202, 2.1554723f, "Ê"));
		reg.add(new FontMeasure(203, 2.1554723f, "Ë"));
		reg.add(new FontMeasure(204, 1.17475f, "Ì"));
		reg.add(new FontMeasure(205, 1.17475f, "Í"));
		reg.add(new FontMeasure(206, 1.17475f, "Î"));
		reg.add(new FontMeasure(207, 1.17475f, "Ï"));
		reg.add(new FontMeasure(208, 2.5470555f, "Ð"));
		reg.add(new FontMeasure(209, 2.5470555f, "Ñ"));
		reg.add(new FontMeasure(210, 2.5470555f, "Ò"));
		reg.add(new FontMeasure(211, 2.5470555f, "Ó"));
		reg.add(new FontMeasure(212, 2.5470555f, "Ô"));
		reg.add(new FontMeasure(213, 2.5470555f, "Õ"));
		reg.add(new FontMeasure(214, 2.5470555f, "Ö"));
		reg.add(new FontMeasure(215, 1.9896667f, "×"));
		reg.add(new FontMeasure(216, 2.5470555f, "Ø"));
		reg.add(new FontMeasure(217, 2.5470555f, "Ù"));
		reg.add(new FontMeasure(218, 2.5470555f, "Ú"));
		reg.add(new FontMeasure(219, 2.5470555f, "Û"));
		reg.add(new FontMeasure(220, 2.5470555f, "Ü"));
		reg.add(new FontMeasure(221, 2.5470555f, "Ý"));
		reg.add(new FontMeasure(222, 1.9614444f, "Þ"));
		reg.add(new FontMeasure(223, 1.7638888f, "ß"));
		reg.add(new FontMeasure(224, 1.5663333f, "à"));
		reg.add(new FontMeasure(225, 1.5663333f, "á"));
		reg.add(new FontMeasure(226, 1.5663333f, "â"));
		reg.add(new FontMeasure(227, 1.5663333f, "ã"));
		reg.add(new FontMeasure(228, 1.5663333f, "ä"));
		reg.add(new FontMeasure(229, 1.5663333f, "å"));
		reg.add(new FontMeasure(230, 2.3530278f, "æ"));
		reg.add(new FontMeasure(231, 1.5663333f, "ç"));
		reg.add(new FontMeasure(232, 1.5663333f, "è"));
		reg.add(new FontMeasure(233, 1.5663333f, "é"));
		reg.add(new FontMeasure(234, 1.5663333f, "ê"));
		reg.add(new FontMeasure(235, 1.5663333f, "ë"));
		reg.add(new FontMeasure(236, 0.9807222f, "ì"));
		reg.add(new FontMeasure(237, 0.9807222f, "í"));
		reg.add(new FontMeasure(238, 0.9807222f, "î"));
		reg.add(new FontMeasure(239, 0.9807222f, "ï"));
		reg.add(new FontMeasure(240, 1.7638888f, "ð"));
		reg.add(new FontMeasure(241, 1.7638888f, "ñ"));
		reg.add(new FontMeasure(242, 1.7638888f, "ò"));
		reg.add(new FontMeasure(243, 1.7638888f, "ó"));
		reg.add(new FontMeasure(244, 1.7638888f, "ô"));
		reg.add(new FontMeasure(245, 1.7638888f, "õ"));
		reg.add(new FontMeasure(246, 1.7638888f, "ö"));
		reg.add(new FontMeasure(247, 1.9896667f, "÷"));
		reg.add(new FontMeasure(248, 1.7638888f, "ø"));
		reg.add(new FontMeasure(249, 1.7638888f, "ù"));
		reg.add(new FontMeasure(250, 1.7638888f, "ú"));
		reg.add(new FontMeasure(251, 1.7638888f, "û"));
		reg.add(new FontMeasure(252, 1.7638888f, "ü"));
		reg.add(new FontMeasure(253, 1.7638888f, "ý"));
		reg.add(new FontMeasure(254, 1.7638888f, "þ"));
		reg.add(new FontMeasure(255, 1.7638888f, "ÿ"));

	}

	/**
	 * Builds the bold table in the same code order as LoadReg, with 256 entries for codes 0 to
	 * 255, so any code of 256 or more falls back to the bold average width in getWidth. It is
	 * called only from getWidth, while this.bold is empty.
	 */
	private void LoadBold() {

		// Control codes 0 to 31 again have width 0, so tabs and newlines add nothing to bold text
		// either.
		bold.add(new FontMeasure(0, 0, "npr"));
		bold.add(new FontMeasure(1, 0, "npr"));
		bold.add(new FontMeasure(2, 0, "npr"));
		bold.add(new FontMeasure(3, 0, "npr"));
		bold.add(new FontMeasure(4, 0, "npr"));
		bold.add(new FontMeasure(5, 0, "npr"));
		bold.add(new FontMeasure(6, 0, "npr"));
		bold.add(new FontMeasure(7, 0, "npr"));
		bold.add(new FontMeasure(8, 0, "npr"));
		bold.add(new FontMeasure(9, 0, "npr"));
		bold.add(new FontMeasure(10, 0, "npr"));
		bold.add(new FontMeasure(11, 0, "npr"));
		bold.add(new FontMeasure(12, 0, "npr"));
		bold.add(new FontMeasure(13, 0, "npr"));
		bold.add(new FontMeasure(14, 0, "npr"));
		bold.add(new FontMeasure(15, 0, "npr"));
		bold.add(new FontMeasure(16, 0, "npr"));
		bold.add(new FontMeasure(17, 0, "npr"));
		bold.add(new FontMeasure(18, 0, "npr"));
		bold.add(new FontMeasure(19, 0, "npr"));
		bold.add(new FontMeasure(20, 0, "npr"));
		bold.add(new FontMeasure(21, 0, "npr"));
		bold.add(new FontMeasure(22, 0, "npr"));
		bold.add(new FontMeasure(23, 0, "npr"));
		bold.add(new FontMeasure(24, 0, "npr"));
		bold.add(new FontMeasure(25, 0, "npr"));
		bold.add(new FontMeasure(26, 0, "npr"));
		bold.add(new FontMeasure(27, 0, "npr"));
		bold.add(new FontMeasure(28, 0, "npr"));
		bold.add(new FontMeasure(29, 0, "npr"));
		bold.add(new FontMeasure(30, 0, "npr"));
		bold.add(new FontMeasure(31, 0, "npr"));
		bold.add(new FontMeasure(32, 0.8819444f, " "));
		bold.add(new FontMeasure(33, 1.17475f, "!"));
		// Bold punctuation is often wider than regular: the double quote is 1.9579167 here against
		// 1.4393333, and % grows from 2.9386387 to 3.5277777.
		bold.add(new FontMeasure(34, 1.9579167f, "\""));
		bold.add(new FontMeasure(35, 1.7638888f, "#"));
		bold.add(new FontMeasure(36, 1.7638888f, "$"));
		bold.add(new FontMeasure(37, 3.5277777f, "%"));
		bold.add(new FontMeasure(38, 2.9386387f, "&"));
		bold.add(new FontMeasure(39, 0.9807222f, "'"));
		bold.add(new FontMeasure(40, 1.17475f, "("));
		bold.add(new FontMeasure(41, 1.17475f, ")"));
		bold.add(new FontMeasure(42, 1.7638888f, "*"));
		bold.add(new FontMeasure(43, 2.0108333f, "+"));
		bold.add(new FontMeasure(44, 0.8819444f, ","));
		bold.add(new FontMeasure(45, 1.17475f, "-"));
		bold.add(new FontMeasure(46, 0.8819444f, "."));
		bold.add(new FontMeasure(47, 0.9807222f, "/"));
		bold.add(new FontMeasure(48, 1.7638888f, "0"));
		bold.add(new FontMeasure(49, 1.7638888f, "1"));
		bold.add(new FontMeasure(50, 1.7638888f, "2"));
		bold.add(new FontMeasure(51, 1.7638888f, "3"));
		bold.add(new FontMeasure(52, 1.7638888f, "4"));
		bold.add(new FontMeasure(53, 1.7638888f, "5"));
		bold.add(new FontMeasure(54, 1.7638888f, "6"));
		bold.add(new FontMeasure(55, 1.7638888f, "7"));
		bold.add(new FontMeasure(56, 1.7638888f, "8"));
		bold.add(new FontMeasure(57, 1.7638888f, "9"));
		// Bold colon and semicolon widen to 1.17475 from the regular 0.9807222.
		bold.add(new FontMeasure(58, 1.17475f, ":"));
		bold.add(new FontMeasure(59, 1.17475f, ";"));
		bold.add(new FontMeasure(60, 2.0108333f, "<"));
		bold.add(new FontMeasure(61, 2.0108333f, "="));
		bold.add(new FontMeasure(62, 2.0108333f, ">"));
		bold.add(new FontMeasure(63, 1.7638888f, "?"));
		bold.add(new FontMeasure(64, 3.2808332f, "@"));
		// Capital A keeps its regular width of 2.5470555 in bold, but several capitals grow. H is
		// 2.744611 against 2.5470555, so "HA" measures 5.2916665 in bold versus 5.094111 in
		// regular at size 10.
		bold.add(new FontMeasure(65, 2.5470555f, "A"));
		bold.add(new FontMeasure(66, 2.3530278f, "B"));
		bold.add(new FontMeasure(67, 2.5470555f, "C"));
		bold.add(new FontMeasure(68, 2.5470555f, "D"));
		bold.add(new FontMeasure(69, 2.3530278f, "E"));
		bold.add(new FontMeasure(70, 2.1554723f, "F"));
		bold.add(new FontMeasure(71, 2.744611f, "G"));
		bold.add(new FontMeasure(72, 2.744611f, "H"));
		bold.add(new FontMeasure(73, 1.3723055f, "I"));
		bold.add(new FontMeasure(74, 1.7638888f, "J"));
		bold.add(new FontMeasure(75, 2.744611f, "K"));
		bold.add(new FontMeasure(76, 2.3530278f, "L"));
		bold.add(new FontMeasure(77, 3.3302224f, "M"));
		bold.add(new FontMeasure(78, 2.5470555f, "N"));
		bold.add(new FontMeasure(79, 2.744611f, "O"));
		bold.add(new FontMeasure(80, 2.1554723f, "P"));
		bold.add(new FontMeasure(81, 2.744611f, "Q"));
		bold.add(new FontMeasure(82, 2.5470555f, "R"));
		bold.add(new FontMeasure(83, 1.9614444f, "S"));
		bold.add(new FontMeasure(84, 2.3530278f, "T"));
		bold.add(new FontMeasure(85, 2.5470555f, "U"));
		bold.add(new FontMeasure(86, 2.5470555f, "V"));
		bold.add(new FontMeasure(87, 3.5277777f, "W"));
		bold.add(new FontMeasure(88, 2.5470555f, "X"));
		bold.add(new FontMeasure(89, 2.5470555f, "Y"));
		bold.add(new FontMeasure(90, 2.3530278f, "Z"));
		bold.add(new FontMeasure(91, 1.17475f, "["));
		bold.add(new FontMeasure(92, 0.9807222f, "\\"));
		bold.add(new FontMeasure(93, 1.17475f, "]"));
		bold.add(new FontMeasure(94, 2.0496387f, "^"));
		bold.add(new FontMeasure(95, 1.7638888f, "_"));
		bold.add(new FontMeasure(96, 1.17475f, "`"));
		// Bold lowercase a is 1.7638888 against 1.5663333 regular. "ab" in bold is 1.7638888 +
		// 1.9614444 = 3.7253332 at size 10, which becomes 4.4703998 at size 12.
		bold.add(new FontMeasure(97, 1.7638888f, "a"));
		bold.add(new FontMeasure(98, 1.9614444f, "b"));
		bold.add(new FontMeasure(99, 1.5663333f, "c"));
		bold.add(new FontMeasure(100, 1.9614444f, "d"));
		bold.add(new FontMeasure(101, 1.5663333f, "e"));
		bold.add(new FontMeasure(102, 1.17475f, "f"));
		bold.add(new FontMeasure(103, 1.7638888f, "g"));
		bold.add(new FontMeasure(104, 1.9614444f, "h"));
		bold.add(new FontMeasure(105, 0.9807222f, "i"));
		bold.add(new FontMeasure(106, 1.17475f, "j"));
		bold.add(new FontMeasure(107, 1.9614444f, "k"));
		bold.add(new FontMeasure(108, 0.9807222f, "l"));
		// m widens to 2.9386387 in bold, the widest bold lowercase letter.
		bold.add(new FontMeasure(109, 2.9386387f, "m"));
		bold.add(new FontMeasure(110, 1.9614444f, "n"));
		bold.add(new FontMeasure(111, 1.7638888f, "o"));
		bold.add(new FontMeasure(112, 1.9614444f, "p"));
		bold.add(new FontMeasure(113, 1.9614444f, "q"));
		// Bold r is 1.5663333 against 1.17475 regular, one of the larger relative changes between
		// the two tables.
		bold.add(new FontMeasure(114, 1.5663333f, "r"));
		bold.add(new FontMeasure(115, 1.3723055f, "s"));
		bold.add(new FontMeasure(116, 1.17475f, "t"));
		bold.add(new FontMeasure(117, 1.9614444f, "u"));
		bold.add(new FontMeasure(118, 1.7638888f, "v"));
		bold.add(new FontMeasure(119, 2.5470555f, "w"));
		bold.add(new FontMeasure(120, 1.7638888f, "x"));
		bold.add(new FontMeasure(121, 1.7638888f, "y"));
		bold.add(new FontMeasure(122, 1.5663333f, "z"));
		bold.add(new FontMeasure(123, 1.3899444f, "{"));
		bold.add(new FontMeasure(124, 0.7761111f, "|"));
		bold.add(new FontMeasure(125, 1.3899444f, "}"));
		bold.add(new FontMeasure(126, 1.8344443f, "~"));
		bold.add(new FontMeasure(127, 0, "•"));
		bold.add(new FontMeasure(128, 1.7638888f, "€"));
		bold.add(new FontMeasure(129, 0, "•"));
		bold.add(new FontMeasure(130, 1.17475f, "‚"));
		bold.add(new FontMeasure(131, 1.7638888f, "ƒ"));
		bold.add(new FontMeasure(132, 1.7638888f, "„"));
		bold.add(new FontMeasure(133, 3.5277777f, "…"));
		bold.add(new FontMeasure(134, 1.7638888f, "†"));
		bold.add(new FontMeasure(135, 1.7638888f, "‡"));
		bold.add(new FontMeasure(136, 1.17475f, "ˆ"));
		bold.add(new FontMeasure(137, 3.5277777f, "‰"));
		bold.add(new FontMeasure(138, 1.9614444f, "Š"));
		bold.add(new FontMeasure(139, 1.17475f, "‹"));
		// Bold position 140 reaches 3.5277777, equal to positions 133 and 151 in this table.
		bold.add(new FontMeasure(140, 3.5277777f, "OE"));
		bold.add(new FontMeasure(141, 0, "•"));
		bold.add(new FontMeasure(142, 2.3530278f, "Ž"));
		bold.add(new FontMeasure(143, 0, "•"));
		bold.add(new FontMeasure(144, 0, "•"));
		bold.add(new FontMeasure(145, 1.17475f, "‘"));
		bold.add(new FontMeasure(146, 1.17475f, "’"));
		bold.add(new FontMeasure(147, 1.7638888f, "“"));
		bold.add(new FontMeasure(148, 1.7638888f, "”"));
		bold.add(new FontMeasure(149, 1.2347221f, "•"));
		bold.add(new FontMeasure(150, 1.7638888f, "–"));
		bold.add(new FontMeasure(151, 3.5277777f, "—"));
		bold.add(new FontMeasure(152, 1.17475f, "˜"));
		bold.add(new FontMeasure(153, 3.5277777f, "™"));
		bold.add(new FontMeasure(154, 1.3723055f, "š"));
		bold.add(new FontMeasure(155, 1.17475f, "›"));
		bold.add(new FontMeasure(156, 2.5470555f, "oe"));
		bold.add(new FontMeasure(157, 0, "•"));
		bold.add(new FontMeasure(158, 1.5663333f, "ž"));
		bold.add(new FontMeasure(159, 2.5470555f, "Ÿ"));
		bold.add(new FontMeasure(160, 0, " "));
		bold.add(new FontMeasure(161, 1.17475f, "¡"));
		bold.add(new FontMeasure(162, 1.7638888f, "¢"));
		bold.add(new FontMeasure(163, 1.7638888f, "£"));
		bold.add(new FontMeasure(164, 1.7638888f, "¤"));
		bold.add(new FontMeasure(165, 1.7638888f, "¥"));
		// The entries at 124 and 166 share 0.7761111, the narrowest non-zero width in the bold
		// table.
		bold.add(new FontMeasure(166, 0.7761111f, "¦"));
		bold.add(new FontMeasure(167, 1.7638888f, "§"));
		bold.add(new FontMeasure(168, 1.17475f, "¨"));
		bold.add(new FontMeasure(169, 2.6352499f, "©"));
		bold.add(new FontMeasure(170, 1.0583333f, "ª"));
		bold.add(new FontMeasure(171, 1.7638888f, "«"));
		bold.add(new FontMeasure(172, 2.0108333f, "¬"));
		bold.add(new FontMeasure(173, 0, ""));
		bold.add(new FontMeasure(174, 2.6352499f, "®"));
		bold.add(new FontMeasure(175, 1.17475f, "¯"));
		bold.add(new FontMeasure(176, 1.4111111f, "°"));
		bold.add(new FontMeasure(177, 2.0108333f, "±"));
		bold.add(new FontMeasure(178, 1.0583333f, "²"));
		bold.add(new FontMeasure(179, 1.0583333f, "³"));
		bold.add(new FontMeasure(180, 1.17475f, "´"));
		bold.add(new FontMeasure(181, 1.9614444f, "μ"));
		bold.add(new FontMeasure(182, 1.905f, "¶"));
		bold.add(new FontMeasure(183, 0.8819444f, "·"));
		bold.add(new FontMeasure(184, 1.17475f, "¸"));
		bold.add(new FontMeasure(185, 1.0583333f, "¹"));
		bold.add(new FontMeasure(186, 1.1641667f, "º"));
		bold.add(new FontMeasure(187, 1.7638888f, "»"));
		bold.add(new FontMeasure(188, 2.6458333f, "¼"));
		bold.add(new FontMeasure(189, 2.6458333f, "½"));
		bold.add(new FontMeasure(190, 2.6458333f, "¾"));
		bold.add(new FontMeasure(191, 1.7638888f, "¿"));
		// Accented bold capitals keep the base letter's width, so À to Å stay at 2.5470555 and Ò
		// to Ö, like O, sit at 2.744611.
		bold.add(new FontMeasure(192, 2.5470555f, "À"));
		bold.add(new FontMeasure(193, 2.5470555f, "Á"));
		bold.add(new FontMeasure(194, 2.5470555f, "Â"));
		bold.add(new FontMeasure(195, 2.5470555f, "Ã"));
		bold.add(new FontMeasure(196, 2.5470555f, "Ä"));
		bold.add(new FontMeasure(197, 2.5470555f, "Å"));
		bold.add(new FontMeasure(198, 3.5277777f, "Æ"));
		bold.add(new FontMeasure(199, 2.5470555f, "Ç"));
		bold.add(new FontMeasure(200, 2.3530278f, "È"));
		bold.add(new FontMeasure(201, 2.3530278f, "É"));
		bold.add(new FontMeasure(202, 2.3530278f, "Ê"));
		bold.add(new FontMeasure(203, 2.3530278f, "Ë"));
		bold.add(new FontMeasure(204, 1.3723055f, "Ì"));
		bold.add(new FontMeasure(205, 1.3723055f, "Í"));
		bold.add(new FontMeasure(206, 1.3723055f, "Î"));
		bold.add(new FontMeasure(207, 1.3723055f, "Ï"));
		bold.add(new FontMeasure(208, 2.5470555f, "Ð"));
		bold.add(new FontMeasure(209, 2.5470555f, "Ñ"));
		bold.add(new FontMeasure(210, 2.744611f, "Ò"));
		bold.add(new FontMeasure(211, 2.744611f, "Ó"));
		bold.add(new FontMeasure(212, 2.744611f, "Ô"));
		bold.add(new FontMeasure(213, 2.744611f, "Õ"));
		bold.add(new FontMeasure(214, 2.744611f, "Ö"));
		bold.add(new FontMeasure(215, 2.0108333f, "×"));
		bold.add(new FontMeasure(216, 2.744611f, "Ø"));
		bold.add(new FontMeasure(217, 2.5470555f, "Ù"));
		bold.add(new FontMeasure(218, 2.5470555f, "Ú"));
		bold.add(new FontMeasure(219, 2.5470555f, "Û"));
		bold.add(new FontMeasure(220, 2.5470555f, "Ü"));
		bold.add(new FontMeasure(221, 2.5470555f, "Ý"));
		bold.add(new FontMeasure(222, 2.1554723f, "Þ"));
		bold.add(new FontMeasure(223, 1.9614444f, "ß"));
		// Bold à to å follow bold a at 1.7638888, while ç to ë follow c and e at 1.5663333, so
		// accents add no width.
		bold.add(new FontMeasure(224, 1.7638888f, "à"));
		bold.add(new FontMeasure(225, 1.7638888f, "á"));
		bold.add(new FontMeasure(226, 1.7638888f, "â"));
		bold.add(new FontMeasure(227, 1.7638888f, "ã"));
		bold.add(new FontMeasure(228, 1.7638888f, "ä"));
		bold.add(new FontMeasure(229, 1.7638888f, "å"));
		bold.add(new FontMeasure(230, 2.5470555f, "æ"));
		bold.add(new FontMeasure(231, 1.5663333f, "ç"));
		bold.add(new FontMeasure(232, 1.5663333f, "è"));
		bold.add(new FontMeasure(233, 1.5663333f, "é"));
		bold.add(new FontMeasure(234, 1.5663333f, "ê"));
		bold.add(new FontMeasure(235, 1.5663333f, "ë"));
		bold.add(new FontMeasure(236, 0.9807222f, "ì"));
		bold.add(new FontMeasure(237, 0.9807222f, "í"));
		bold.add(new FontMeasure(238, 0.9807222f, "î"));
		bold.add(new FontMeasure(239, 0.9807222f, "ï"));
		bold.add(new FontMeasure(240, 1.7638888f, "ð"));
		bold.add(new FontMeasure(241, 1.9614444f, "ñ"));
		bold.add(new FontMeasure(242, 1.7638888f, "ò"));
		bold.add(new FontMeasure(243, 1.7638888f, "ó"));
		bold.add(new FontMeasure(244, 1.7638888f, "ô"));
		bold.add(new FontMeasure(245, 1.7638888f, "õ"));
		bold.add(new FontMeasure(246, 1.7638888f, "ö"));
		bold.add(new FontMeasure(247, 2.0108333f, "÷"));
		bold.add(new FontMeasure(248, 1.7638888f, "ø"));
		// ù to ü follow bold u at 1.9614444, and þ matches bold p at the same value.
		bold.add(new FontMeasure(249, 1.9614444f, "ù"));
		bold.add(new FontMeasure(250, 1.9614444f, "ú"));
		bold.add(new FontMeasure(251, 1.9614444f, "û"));
		bold.add(new FontMeasure(252, 1.9614444f, "ü"));
		bold.add(new FontMeasure(253, 1.7638888f, "ý"));
		bold.add(new FontMeasure(254, 1.9614444f, "þ"));
		bold.add(new FontMeasure(255, 1.7638888f, "ÿ"));
	}

	/**
	 * Builds the italic table with 256 entries in code order, like LoadBold. Codes of 256 or more
	 * use italic_avgwidth, 1.8053597 per char at size 10.
	 */
	private void LoadItalic() {

		// Control codes 0 to 31 have width 0 in italic as well.
		italic.add(new FontMeasure(0, 0, "npr"));
		italic.add(new FontMeasure(1, 0, "npr"));
		italic.add(new FontMeasure(2, 0, "npr"));
		italic.add(new FontMeasure(3, 0, "npr"));
		italic.add(new FontMeasure(4, 0, "npr"));
		italic.add(new FontMeasure(5, 0, "npr"));
		italic.add(new FontMeasure(6, 0, "npr"));
		italic.add(new FontMeasure(7, 0, "npr"));
		italic.add(new FontMeasure(8, 0, "npr"));
		italic.add(new FontMeasure(9, 0, "npr"));
		italic.add(new FontMeasure(10, 0, "npr"));
		italic.add(new FontMeasure(11, 0, "npr"));
		italic.add(new FontMeasure(12, 0, "npr"));
		italic.add(new FontMeasure(13, 0, "npr"));
		italic.add(new FontMeasure(14, 0, "npr"));
		italic.add(new FontMeasure(15, 0, "npr"));
		italic.add(new FontMeasure(16, 0, "npr"));
		italic.add(new FontMeasure(17, 0, "npr"));
		italic.add(new FontMeasure(18, 0, "npr"));
		italic.add(new FontMeasure(19, 0, "npr"));
		italic.add(new FontMeasure(20, 0, "npr"));
		italic.add(new FontMeasure(21, 0, "npr"));
		italic.add(new FontMeasure(22, 0, "npr"));
		italic.add(new FontMeasure(23, 0, "npr"));
		italic.add(new FontMeasure(24, 0, "npr"));
		italic.add(new FontMeasure(25, 0, "npr"));
		italic.add(new FontMeasure(26, 0, "npr"));
		italic.add(new FontMeasure(27, 0, "npr"));
		italic.add(new FontMeasure(28, 0, "npr"));
		italic.add(new FontMeasure(29, 0, "npr"));
		italic.add(new FontMeasure(30, 0, "npr"));
		italic.add(new FontMeasure(31, 0, "npr"));
		italic.add(new FontMeasure(32, 0.8819444f, " "));
		italic.add(new FontMeasure(33, 1.17475f, "!"));
		italic.add(new FontMeasure(34, 1.4816666f, "\""));
		italic.add(new FontMeasure(35, 1.7638888f, "#"));
		italic.add(new FontMeasure(36, 1.7638888f, "$"));
		italic.add(new FontMeasure(37, 2.9386387f, "%"));
		italic.add(new FontMeasure(38, 2.744611f, "&"));
		italic.add(new FontMeasure(39, 0.75494444f, "'"));
		italic.add(new FontMeasure(40, 1.17475f, "("));
		italic.add(new FontMeasure(41, 1.17475f, ")"));
		italic.add(new FontMeasure(42, 1.7638888f, "*"));
		// Italic +, <, = and >, along with the entries at 172, 177, 215 and 247, all measure
		// 2.38125, wider than the 1.9896667 of the regular table.
		italic.add(new FontMeasure(43, 2.38125f, "+"));
		italic.add(new FontMeasure(44, 0.8819444f, ","));
		italic.add(new FontMeasure(45, 1.17475f, "-"));
		italic.add(new FontMeasure(46, 0.8819444f, "."));
		italic.add(new FontMeasure(47, 0.9807222f, "/"));
		italic.add(new FontMeasure(48, 1.7638888f, "0"));
		italic.add(new FontMeasure(49, 1.7638888f, "1"));
		italic.add(new FontMeasure(50, 1.7638888f, "2"));
		italic.add(new FontMeasure(51, 1.7638888f, "3"));
		italic.add(new FontMeasure(52, 1.7638888f, "4"));
		italic.add(new FontMeasure(53, 1.7638888f, "5"));
		italic.add(new FontMeasure(54, 1.7638888f, "6"));
		italic.add(new FontMeasure(55, 1.7638888f, "7"));
		italic.add(new FontMeasure(56, 1.7638888f, "8"));
		italic.add(new FontMeasure(57, 1.7638888f, "9"));
		italic.add(new FontMeasure(58, 1.17475f, ":"));
		italic.add(new FontMeasure(59, 1.17475f, ";"));
		italic.add(new FontMeasure(60, 2.38125f, "<"));
		italic.add(new FontMeasure(61, 2.38125f, "="));
		italic.add(new FontMeasure(62, 2.38125f, ">"));
		italic.add(new FontMeasure(63, 1.7638888f, "?"));
		italic.add(new FontMeasure(64, 3.2455554f, "@"));
		// Italic capitals are often narrower than regular. A is 2.1554723 against 2.5470555, so
		// "AA" gives 4.3109446 in italic versus 5.094111 in regular at size 10.
		italic.add(new FontMeasure(65, 2.1554723f, "A"));
		italic.add(new FontMeasure(66, 2.1554723f, "B"));
		italic.add(new FontMeasure(67, 2.3530278f, "C"));
		italic.add(new FontMeasure(68, 2.5470555f, "D"));
		italic.add(new FontMeasure(69, 2.1554723f, "E"));
		italic.add(new FontMeasure(70, 2.1554723f, "F"));
		italic.add(new FontMeasure(71, 2.5470555f, "G"));
		italic.add(new FontMeasure(72, 2.5470555f, "H"));
		italic.add(new FontMeasure(73, 1.17475f, "I"));
		italic.add(new FontMeasure(74, 1.5663333f, "J"));
		italic.add(new FontMeasure(75, 2.3530278f, "K"));
		// Italic L is 1.9614444, narrower than regular L at 2.1554723.
		italic.add(new FontMeasure(76, 1.9614444f, "L"));
		italic.add(new FontMeasure(77, 2.9386387f, "M"));
		italic.add(new FontMeasure(78, 2.3530278f, "N"));
		italic.add(new FontMeasure(79, 2.5470555f, "O"));
		italic.add(new FontMeasure(80, 2.1554723f, "P"));
		italic.add(new FontMeasure(81, 2.5470555f, "Q"));
		italic.add(new FontMeasure(82, 2.1554723f, "R"));
		italic.add(new FontMeasure(83, 1.7638888f, "S"));
		italic.add(new FontMeasure(84, 1.9614444f, "T"));
		italic.add(new FontMeasure(85, 2.5470555f, "U"));
		italic.add(new FontMeasure(86, 2.1554723f, "V"));
		// Italic W drops from the regular 3.3302224 to 2.9386387, the same as italic M.
		italic.add(new FontMeasure(87, 2.9386387f, "W"));
		italic.add(new FontMeasure(88, 2.1554723f, "X"));
		italic.add(new FontMeasure(89, 1.9614444f, "Y"));
		italic.add(new FontMeasure(90, 1.9614444f, "Z"));
		italic.add(new FontMeasure(91, 1.3723055f, "["));
		italic.add(new FontMeasure(92, 0.9807222f, "\\"));
		italic.add(new FontMeasure(93, 1.3723055f, "]"));
		italic.add(new FontMeasure(94, 1.4887221f, "^"));
		italic.add(new FontMeasure(95, 1.7638888f, "_"));
		italic.add(new FontMeasure(96, 1.17475f, "`"));
		// Italic a is 1.7638888 against 1.5663333 regular, so lowercase italic text can measure
		// wider than regular even where the capitals measure narrower.
		italic.add(new FontMeasure(97, 1.7638888f, "a"));
		italic.add(new FontMeasure(98, 1.7638888f, "b"));
		italic.add(new FontMeasure(99, 1.5663333f, "c"));
		italic.add(new FontMeasure(100, 1.7638888f, "d"));
		italic.add(new FontMeasure(101, 1.5663333f, "e"));
		// Italic f is 0.9807222, the same as i and l, so "fill" measures 4 * 0.9807222 = 3.9228888
		// at size 10.
		italic.add(new FontMeasure(102, 0.9807222f, "f"));
		italic.add(new FontMeasure(103, 1.7638888f, "g"));
		italic.add(new FontMeasure(104, 1.7638888f, "h"));
		italic.add(new FontMeasure(105, 0.9807222f, "i"));
		italic.add(new FontMeasure(106, 0.9807222f, "j"));
		italic.add(new FontMeasure(107, 1.5663333f, "k"));
		italic.add(new FontMeasure(108, 0.9807222f, "l"));
		italic.add(new FontMeasure(109, 2.5470555f, "m"));
		italic.add(new FontMeasure(110, 1.7638888f, "n"));
		italic.add(new FontMeasure(111, 1.7638888f, "o"));
		italic.add(new FontMeasure(112, 1.7638888f, "p"));
		italic.add(new FontMeasure(113, 1.7638888f, "q"));
		// Italic r and s both measure 1.3723055.
		italic.add(new FontMeasure(114, 1.3723055f, "r"));
		italic.add(new FontMeasure(115, 1.3723055f, "s"));
		italic.add(new FontMeasure(116, 0.9807222f, "t"));
		italic.add(new FontMeasure(117, 1.7638888f, "u"));
		italic.add(new FontMeasure(118, 1.5663333f, "v"));
		italic.add(new FontMeasure(119, 2.3530278f, "w"));
		italic.add(new FontMeasure(120, 1.5663333f, "x"));
		italic.add(new FontMeasure(121, 1.5663333f, "y"));
		italic.add(new FontMeasure(122, 1.3723055f, "z"));
		// Italic braces are 1.4111111 and the entry at 124 is 0.97013885.
		italic.add(new FontMeasure(123, 1.4111111f, "{"));
		italic.add(new FontMeasure(124, 0.97013885f, "|"));
		italic.add(new FontMeasure(125, 1.4111111f, "}"));
		italic.add(new FontMeasure(126, 1.9085276f, "~"));
		italic.add(new FontMeasure(127, 0, "•"));
		italic.add(new FontMeasure(128, 1.7638888f, "€"));
		italic.add(new FontMeasure(129, 0, "•"));
		italic.add(new FontMeasure(130, 1.17475f, "‚"));
		italic.add(new FontMeasure(131, 1.7638888f, "ƒ"));
		italic.add(new FontMeasure(132, 1.9614444f, "„"));
		// Italic positions 133 and 151 drop to 3.1361945 while 137 keeps 3.5277777, so these
		// entries do not change together between styles.
		italic.add(new FontMeasure(133, 3.1361945f, "…"));
		italic.add(new FontMeasure(134, 1.7638888f, "†"));
		italic.add(new FontMeasure(135, 1.7638888f, "‡"));
		italic.add(new FontMeasure(136, 1.17475f, "ˆ"));
		italic.add(new FontMeasure(137, 3.5277777f, "‰"));
		italic.add(new FontMeasure(138, 1.7638888f, "Š"));
		italic.add(new FontMeasure(139, 1.17475f, "‹"));
		italic.add(new FontMeasure(140, 3.3302224f, "OE"));
		italic.add(new FontMeasure(141, 0, "•"));
		italic.add(new FontMeasure(142, 1.9614444f, "Ž"));
		italic.add(new FontMeasure(143, 0, "•"));
		italic.add(new FontMeasure(144, 0, "•"));
		italic.add(new FontMeasure(145, 1.17475f, "‘"));
		italic.add(new FontMeasure(146, 1.17475f, "’"));
		italic.add(new FontMeasure(147, 1.9614444f, "“"));
		italic.add(new FontMeasure(148, 1.9614444f, "”"));
		italic.add(new FontMeasure(149, 1.2347221f, "•"));
		italic.add(new FontMeasure(150, 1.7638888f, "–"));
		italic.add(new FontMeasure(151, 3.1361945f, "—"));
		italic.add(new FontMeasure(152, 1.17475f, "˜"));
		italic.add(new FontMeasure(153, 3.4572222f, "™"));
		italic.add(new FontMeasure(154, 1.3723055f, "š"));
		italic.add(new FontMeasure(155, 1.17475f, "›"));
		italic.add(new FontMeasure(156, 2.3530278f, "oe"));
		italic.add(new FontMeasure(157, 0, "•"));
		italic.add(new FontMeasure(158, 1.3723055f, "ž"));
		italic.add(new FontMeasure(159, 1.9614444f, "Ÿ"));
		italic.add(new FontMeasure(160, 0, " "));
		italic.add(new FontMeasure(161, 1.3723055f, "¡"));
		italic.add(new FontMeasure(162, 1.7638888f, "¢"));
		italic.add(new FontMeasure(163, 1.7638888f, "£"));
		italic.add(new FontMeasure(164, 1.7638888f, "¤"));
		italic.add(new FontMeasure(165, 1.7638888f, "¥"));
		italic.add(new FontMeasure(166, 0.97013885f, "¦"));
		italic.add(new FontMeasure(167, 1.7638888f, "§"));
		italic.add(new FontMeasure(168, 1.17475f, "¨"));
		italic.add(new FontMeasure(169, 2.681111f, "©"));
		italic.add(new FontMeasure(170, 0.9736666f, "ª"));
		italic.add(new FontMeasure(171, 1.7638888f, "«"));
		italic.add(new FontMeasure(172, 2.38125f, "¬"));
		italic.add(new FontMeasure(173, 0, ""));
		italic.add(new FontMeasure(174, 2.681111f, "®"));
		italic.add(new FontMeasure(175, 1.17475f, "¯"));
		italic.add(new FontMeasure(176, 1.4111111f, "°"));
		italic.add(new FontMeasure(177, 2.38125f, "±"));
		italic.add(new FontMeasure(178, 1.0583333f, "²"));
		italic.add(new FontMeasure(179, 1.0583333f, "³"));
		italic.add(new FontMeasure(180, 1.17475f, "´"));
		italic.add(new FontMeasure(181, 1.7638888f, "μ"));
		italic.add(new FontMeasure(182, 1.8450277f, "¶"));
		italic.add(new FontMeasure(183, 0.8819444f, "·"));
		italic.add(new FontMeasure(184, 1.17475f, "¸"));
		italic.add(new FontMeasure(185, 1.0583333f, "¹"));
		italic.add(new FontMeasure(186, 1.093611f, "º"));
		italic.add(new FontMeasure(187, 1.7638888f, "»"));
		italic.add(new FontMeasure(188, 2.6458333f, "¼"));
		italic.add(new FontMeasure(189, 2.6458333f, "½"));
		italic.add(new FontMeasure(190, 2.6458333f, "¾"));
		italic.add(new FontMeasure(191, 1.7638888f, "¿"));
		// Italic À to Å follow italic A at 2.1554723.
		italic.add(new FontMeasure(192, 2.1554723f, "À"));
		italic.add(new FontMeasure(193, 2.1554723f, "Á"));
		italic.add(new FontMeasure(194, 2.1554723f, "Â"));
		italic.add(new FontMeasure(195, 2.1554723f, "Ã"));
		italic.add(new FontMeasure(196, 2.1554723f, "Ä"));
		italic.add(new FontMeasure(197, 2.1554723f, "Å"));
		italic.add(new FontMeasure(198, 3.1361945f, "Æ"));
		italic.add(new FontMeasure(199, 2.3530278f, "Ç"));
		italic.add(new FontMeasure(200, 2.1554723f, "È"));
		italic.add(new FontMeasure(201, 2.1554723f, "É"));
		italic.add(new FontMeasure(202, 2.1554723f, "Ê"));
		italic.add(new FontMeasure(203, 2.1554723f, "Ë"));
		italic.add(new FontMeasure(204, 1.17475f, "Ì"));
		italic.add(new FontMeasure(205, 1.17475f, "Í"));
		italic.add(new FontMeasure(206, 1.17475f, "Î"));
		italic.add(new FontMeasure(207, 1.17475f, "Ï"));
		italic.add(new FontMeasure(208, 2.5470555f, "Ð"));
		italic.add(new FontMeasure(209, 2.3530278f, "Ñ"));
		italic.add(new FontMeasure(210, 2.5470555f, "Ò"));
		italic.add(new FontMeasure(211, 2.5470555f, "Ó"));
		italic.add(new FontMeasure(212, 2.5470555f, "Ô"));
		italic.add(new FontMeasure(213, 2.5470555f, "Õ"));
		italic.add(new FontMeasure(214, 2.5470555f, "Ö"));
		italic.add(new FontMeasure(215, 2.38125f, "×"));
		italic.add(new FontMeasure(216, 2.5470555f, "Ø"));
		italic.add(new FontMeasure(217, 2.5470555f, "Ù"));
		italic.add(new FontMeasure(218, 2.5470555f, "Ú"));
		italic.add(new FontMeasure(219, 2.5470555f, "Û"));
		italic.add(new FontMeasure(220, 2.5470555f, "Ü"));
		// Ý follows italic Y at 1.9614444, narrower than the accented capitals around it.
		italic.add(new FontMeasure(221, 1.9614444f, "Ý"));
		italic.add(new FontMeasure(222, 2.1554723f, "Þ"));
		italic.add(new FontMeasure(223, 1.7638888f, "ß"));
		italic.add(new FontMeasure(224, 1.7638888f, "à"));
		italic.add(new FontMeasure(225, 1.7638888f, "á"));
		italic.add(new FontMeasure(226, 1.7638888f, "â"));
		italic.add(new FontMeasure(227, 1.7638888f, "ã"));
		italic.add(new FontMeasure(228, 1.7638888f, "ä"));
		italic.add(new FontMeasure(229, 1.7638888f, "å"));
		italic.add(new FontMeasure(230, 2.3530278f, "æ"));
		italic.add(new FontMeasure(231, 1.5663333f, "ç"));
		italic.add(new FontMeasure(232, 1.5663333f, "è"));
		italic.add(new FontMeasure(233, 1.5663333f, "é"));
		italic.add(new FontMeasure(234, 1.5663333f, "ê"));
		italic.add(new FontMeasure(235, 1.5663333f, "ë"));
		italic.add(new FontMeasure(236, 0.9807222f, "ì"));
		italic.add(new FontMeasure(237, 0.9807222f, "í"));
		italic.add(new FontMeasure(238, 0.9807222f, "î"));
		italic.add(new FontMeasure(239, 0.9807222f, "ï"));
		italic.add(new FontMeasure(240, 1.7638888f, "ð"));
		italic.add(new FontMeasure(241, 1.7638888f, "ñ"));
		italic.add(new FontMeasure(242, 1.7638888f, "ò"));
		italic.add(new FontMeasure(243, 1.7638888f, "ó"));
		italic.add(new FontMeasure(244, 1.7638888f, "ô"));
		italic.add(new FontMeasure(245, 1.7638888f, "õ"));
		italic.add(new FontMeasure(246, 1.7638888f, "ö"));
		italic.add(new FontMeasure(247, 2.38125f, "÷"));
		italic.add(new FontMeasure(248, 1.7638888f, "ø"));
		italic.add(new FontMeasure(249, 1.7638888f, "ù"));
		italic.add(new FontMeasure(250, 1.7638888f, "ú"));
		italic.add(new FontMeasure(251, 1.7638888f, "û"));
		italic.add(new FontMeasure(252, 1.7638888f, "ü"));
		// ý and ÿ follow italic y at 1.5663333, while þ keeps 1.7638888.
		italic.add(new FontMeasure(253, 1.5663333f, "ý"));
		italic.add(new FontMeasure(254, 1.7638888f, "þ"));
		italic.add(new FontMeasure(255, 1.5663333f, "ÿ"));
	}

	/**
	 * Builds the bold-italic table with 256 entries in code order. getWidth selects it when both
	 * flags are true, ahead of the bold and italic checks.
	 */
	private void LoadBoldItalic() {

		// Control codes 0 to 31 have width 0 in this table too.
		bolditalic.add(new FontMeasure(0, 0, "npr"));
		bolditalic.add(new FontMeasure(1, 0, "npr"));
		bolditalic.add(new FontMeasure(2, 0, "npr"));
		bolditalic.add(new FontMeasure(3, 0, "npr"));
		bolditalic.add(new FontMeasure(4, 0, "npr"));
		bolditalic.add(new FontMeasure(5, 0, "npr"));
		bolditalic.add(new FontMeasure(6, 0, "npr"));
		bolditalic.add(new FontMeasure(7, 0, "npr"));
		bolditalic.add(new FontMeasure(8, 0, "npr"));
		bolditalic.add(new FontMeasure(9, 0, "npr"));
		bolditalic.add(new FontMeasure(10, 0, "npr"));
		bolditalic.add(new FontMeasure(11, 0, "npr"));
		bolditalic.add(new FontMeasure(12, 0, "npr"));
		bolditalic.add(new FontMeasure(13, 0, "npr"));
		bolditalic.add(new FontMeasure(14, 0, "npr"));
		bolditalic.add(new FontMeasure(15, 0, "npr"));
		bolditalic.add(new FontMeasure(16, 0, "npr"));
		bolditalic.add(new FontMeasure(17, 0, "npr"));
		bolditalic.add(new FontMeasure(18, 0, "npr"));
		bolditalic.add(new FontMeasure(19, 0, "npr"));
		bolditalic.add(new FontMeasure(20, 0, "npr"));
		bolditalic.add(new FontMeasure(21, 0, "npr"));
		bolditalic.add(new FontMeasure(22, 0, "npr"));
		bolditalic.add(new FontMeasure(23, 0, "npr"));
		bolditalic.add(new FontMeasure(24, 0, "npr"));
		bolditalic.add(new FontMeasure(25, 0, "npr"));
		bolditalic.add(new FontMeasure(26, 0, "npr"));
		bolditalic.add(new FontMeasure(27, 0, "npr"));
		bolditalic.add(new FontMeasure(28, 0, "npr"));
		bolditalic.add(new FontMeasure(29, 0, "npr"));
		bolditalic.add(new FontMeasure(30, 0, "npr"));
		bolditalic.add(new FontMeasure(31, 0, "npr"));
		bolditalic.add(new FontMeasure(32, 0.8819444f, " "));
		// Bold-italic ! is 1.3723055, wider than the 1.17475 of the other three tables.
		bolditalic.add(new FontMeasure(33, 1.3723055f, "!"));
		bolditalic.add(new FontMeasure(34, 1.9579167f, "\""));
		bolditalic.add(new FontMeasure(35, 1.7638888f, "#"));
		bolditalic.add(new FontMeasure(36, 1.7638888f, "$"));
		bolditalic.add(new FontMeasure(37, 2.9386387f, "%"));
		bolditalic.add(new FontMeasure(38, 2.744611f, "&"));
		bolditalic.add(new FontMeasure(39, 0.9807222f, "'"));
		bolditalic.add(new FontMeasure(40, 1.17475f, "("));
		bolditalic.add(new FontMeasure(41, 1.17475f, ")"));
		bolditalic.add(new FontMeasure(42, 1.7638888f, "*"));
		bolditalic.add(new FontMeasure(43, 2.0108333f, "+"));
		bolditalic.add(new FontMeasure(44, 0.8819444f, ","));
		bolditalic.add(new FontMeasure(45, 1.17475f, "-"));
		bolditalic.add(new FontMeasure(46, 0.8819444f, "."));
		bolditalic.add(new FontMeasure(47, 0.9807222f, "/"));
		bolditalic.add(new FontMeasure(48, 1.7638888f, "0"));
		bolditalic.add(new FontMeasure(49, 1.7638888f, "1"));
		bolditalic.add(new FontMeasure(50, 1.7638888f, "2"));
		bolditalic.add(new FontMeasure(51, 1.7638888f, "3"));
		bolditalic.add(new FontMeasure(52, 1.7638888f, "4"));
		bolditalic.add(new FontMeasure(53, 1.7638888f, "5"));
		bolditalic.add(new FontMeasure(54, 1.7638888f, "6"));
		bolditalic.add(new FontMeasure(55, 1.7638888f, "7"));
		bolditalic.add(new FontMeasure(56, 1.7638888f, "8"));
		bolditalic.add(new FontMeasure(57, 1.7638888f, "9"));
		bolditalic.add(new FontMeasure(58, 1.17475f, ":"));
		bolditalic.add(new FontMeasure(59, 1.17475f, ";"));
		bolditalic.add(new FontMeasure(60, 2.0108333f, "<"));
		bolditalic.add(new FontMeasure(61, 2.0108333f, "="));
		bolditalic.add(new FontMeasure(62, 2.0108333f, ">"));
		bolditalic.add(new FontMeasure(63, 1.7638888f, "?"));
		// @ is 2.9351108 here, narrower than the regular 3.2490833, bold 3.2808332 and italic
		// 3.2455554.
		bolditalic.add(new FontMeasure(64, 2.9351108f, "@"));
		// Bold-italic capitals mostly sit between italic and bold: A is 2.3530278, against
		// 2.1554723 in italic and 2.5470555 in bold.
		bolditalic.add(new FontMeasure(65, 2.3530278f, "A"));
		bolditalic.add(new FontMeasure(66, 2.3530278f, "B"));
		bolditalic.add(new FontMeasure(67, 2.3530278f, "C"));
		bolditalic.add(new FontMeasure(68, 2.5470555f, "D"));
		bolditalic.add(new FontMeasure(69, 2.3530278f, "E"));
		bolditalic.add(new FontMeasure(70, 2.3530278f, "F"));
		bolditalic.add(new FontMeasure(71, 2.5470555f, "G"));
		bolditalic.add(new FontMeasure(72, 2.744611f, "H"));
		// Bold-italic I, like bold I, is 1.3723055, and Ì to Ï below repeat it.
		bolditalic.add(new FontMeasure(73, 1.3723055f, "I"));
		bolditalic.add(new FontMeasure(74, 1.7638888f, "J"));
		bolditalic.add(new FontMeasure(75, 2.3530278f, "K"));
		bolditalic.add(new FontMeasure(76, 2.1554723f, "L"));
		bolditalic.add(new FontMeasure(77, 3.1361945f, "M"));
		bolditalic.add(new FontMeasure(78, 2.5470555f, "N"));
		bolditalic.add(new FontMeasure(79, 2.5470555f, "O"));
		bolditalic.add(new FontMeasure(80, 2.1554723f, "P"));
		bolditalic.add(new FontMeasure(81, 2.5470555f, "Q"));
		bolditalic.add(new FontMeasure(82, 2.3530278f, "R"));
		bolditalic.add(new FontMeasure(83, 1.9614444f, "S"));
		bolditalic.add(new FontMeasure(84, 2.1554723f, "T"));
		bolditalic.add(new FontMeasure(85, 2.5470555f, "U"));
		bolditalic.add(new FontMeasure(86, 2.3530278f, "V"));
		bolditalic.add(new FontMeasure(87, 3.1361945f, "W"));
		bolditalic.add(new FontMeasure(88, 2.3530278f, "X"));
		bolditalic.add(new FontMeasure(89, 2.1554723f, "Y"));
		bolditalic.add(new FontMeasure(90, 2.1554723f, "Z"));
		bolditalic.add(new FontMeasure(91, 1.17475f, "["));
		bolditalic.add(new FontMeasure(92, 0.9807222f, "\\"));
		bolditalic.add(new FontMeasure(93, 1.17475f, "]"));
		bolditalic.add(new FontMeasure(94, 2.0108333f, "^"));
		bolditalic.add(new FontMeasure(95, 1.7638888f, "_"));
		bolditalic.add(new FontMeasure(96, 1.17475f, "`"));
		bolditalic.add(new FontMeasure(97, 1.7638888f, "a"));
		bolditalic.add(new FontMeasure(98, 1.7638888f, "b"));
		bolditalic.add(new FontMeasure(99, 1.5663333f, "c"));
		bolditalic.add(new FontMeasure(100, 1.7638888f, "d"));
		bolditalic.add(new FontMeasure(101, 1.5663333f, "e"));
		bolditalic.add(new FontMeasure(102, 1.17475f, "f"));
		bolditalic.add(new FontMeasure(103, 1.7638888f, "g"));
		// h, n and u measure 1.9614444 in bold italic, the same as bold, while a stays at the
		// italic 1.7638888.
		bolditalic.add(new FontMeasure(104, 1.9614444f, "h"));
		bolditalic.add(new FontMeasure(105, 0.9807222f, "i"));
		bolditalic.add(new FontMeasure(106, 0.9807222f, "j"));
		bolditalic.add(new FontMeasure(107, 1.7638888f, "k"));
		bolditalic.add(new FontMeasure(108, 0.9807222f, "l"));
		bolditalic.add(new FontMeasure(109, 2.744611f, "m"));
		bolditalic.add(new FontMeasure(110, 1.9614444f, "n"));
		bolditalic.add(new FontMeasure(111, 1.7638888f, "o"));
		bolditalic.add(new FontMeasure(112, 1.7638888f, "p"));
		bolditalic.add(new FontMeasure(113, 1.7638888f, "q"));
		bolditalic.add(new FontMeasure(114, 1.3723055f, "r"));
		bolditalic.add(new FontMeasure(115, 1.3723055f, "s"));
		bolditalic.add(new FontMeasure(116, 0.9807222f, "t"));
		bolditalic.add(new FontMeasure(117, 1.9614444f, "u"));
		bolditalic.add(new FontMeasure(118, 1.5663333f, "v"));
		bolditalic.add(new FontMeasure(119, 2.3530278f, "w"));
		bolditalic.add(new FontMeasure(120, 1.7638888f, "x"));
		// Bold-italic y is 1.5663333, narrower than bold y at 1.7638888.
		bolditalic.add(new FontMeasure(121, 1.5663333f, "y"));
		bolditalic.add(new FontMeasure(122, 1.3723055f, "z"));
		// Braces narrow to 1.2276666, the smallest brace width of the four tables (1.6933331
		// regular, 1.3899444 bold, 1.4111111 italic).
		bolditalic.add(new FontMeasure(123, 1.2276666f, "{"));
		bolditalic.add(new FontMeasure(124, 0.7761111f, "|"));
		bolditalic.add(new FontMeasure(125, 1.2276666f, "}"));
		bolditalic.add(new FontMeasure(126, 2.0108333f, "~"));
		bolditalic.add(new FontMeasure(127, 0, "•"));
		bolditalic.add(new FontMeasure(128, 1.7638888f, "€"));
		bolditalic.add(new FontMeasure(129, 0, "•"));
		bolditalic.add(new FontMeasure(130, 1.17475f, "‚"));
		bolditalic.add(new FontMeasure(131, 1.7638888f, "ƒ"));
		bolditalic.add(new FontMeasure(132, 1.7638888f, "„"));
		bolditalic.add(new FontMeasure(133, 3.5277777f, "…"));
		bolditalic.add(new FontMeasure(134, 1.7638888f, "†"));
		bolditalic.add(new FontMeasure(135, 1.7638888f, "‡"));
		bolditalic.add(new FontMeasure(136, 1.17475f, "ˆ"));
		bolditalic.add(new FontMeasure(137, 3.5277777f, "‰"));
		bolditalic.add(new FontMeasure(138, 1.9614444f, "Š"));
		bolditalic.add(new FontMeasure(139, 1.17475f, "‹"));
		bolditalic.add(new FontMeasure(140, 3.3302224f, "OE"));
		bolditalic.add(new FontMeasure(141, 0, "•"));
		bolditalic.add(new FontMeasure(142, 2.1554723f, "Ž"));
		bolditalic.add(new FontMeasure(143, 0, "•"));
		bolditalic.add(new FontMeasure(144, 0, "•"));
		bolditalic.add(new FontMeasure(145, 1.17475f, "‘"));
		bolditalic.add(new FontMeasure(146, 1.17475f, "’"));
		bolditalic.add(new FontMeasure(147, 1.7638888f, "“"));
		bolditalic.add(new FontMeasure(148, 1.7638888f, "”"));
		bolditalic.add(new FontMeasure(149, 1.2347221f, "•"));
		bolditalic.add(new FontMeasure(150, 1.7638888f, "–"));
		bolditalic.add(new FontMeasure(151, 3.5277777f, "—"));
		bolditalic.add(new FontMeasure(152, 1.17475f, "˜"));
		bolditalic.add(new FontMeasure(153, 3.5277777f, "™"));
		bolditalic.add(new FontMeasure(154, 1.3723055f, "š"));
		bolditalic.add(new FontMeasure(155, 1.17475f, "›"));
		bolditalic.add(new FontMeasure(156, 2.5470555f, "oe"));
		bolditalic.add(new FontMeasure(157, 0, "•"));
		bolditalic.add(new FontMeasure(158, 1.3723055f, "ž"));
		bolditalic.add(new FontMeasure(159, 2.1554723f, "Ÿ"));
		bolditalic.add(new FontMeasure(160, 0, " "));
		bolditalic.add(new FontMeasure(161, 1.3723055f, "¡"));
		bolditalic.add(new FontMeasure(162, 1.7638888f, "¢"));
		bolditalic.add(new FontMeasure(163, 1.7638888f, "£"));
		bolditalic.add(new FontMeasure(164, 1.7638888f, "¤"));
		bolditalic.add(new FontMeasure(165, 1.7638888f, "¥"));
		bolditalic.add(new FontMeasure(166, 0.7761111f, "¦"));
		bolditalic.add(new FontMeasure(167, 1.7638888f, "§"));
		bolditalic.add(new FontMeasure(168, 1.17475f, "¨"));
		bolditalic.add(new FontMeasure(169, 2.6352499f, "©"));
		bolditalic.add(new FontMeasure(170, 0.9383889f, "ª"));
		bolditalic.add(new FontMeasure(171, 1.7638888f, "«"));
		bolditalic.add(new FontMeasure(172, 2.1378334f, "¬"));
		bolditalic.add(new FontMeasure(173, 0, ""));
		bolditalic.add(new FontMeasure(174, 2.6352499f, "®"));
		bolditalic.add(new FontMeasure(175, 1.17475f, "¯"));
		bolditalic.add(new FontMeasure(176, 1.4111111f, "°"));
		bolditalic.add(new FontMeasure(177, 2.0108333f, "±"));
		bolditalic.add(new FontMeasure(178, 1.0583333f, "²"));
		bolditalic.add(new FontMeasure(179, 1.0583333f, "³"));
		bolditalic.add(new FontMeasure(180, 1.17475f, "´"));
		// The entry at 181 measures 2.0319998 here, wider than in the other three tables.
		bolditalic.add(new FontMeasure(181, 2.0319998f, "μ"));
		bolditalic.add(new FontMeasure(182, 1.7638888f, "¶"));
		bolditalic.add(new FontMeasure(183, 0.8819444f, "·"));
		bolditalic.add(new FontMeasure(184, 1.17475f, "¸"));
		bolditalic.add(new FontMeasure(185, 1.0583333f, "¹"));
		bolditalic.add(new FontMeasure(186, 1.0583333f, "º"));
		bolditalic.add(new FontMeasure(187, 1.7638888f, "»"));
		bolditalic.add(new FontMeasure(188, 2.6458333f, "¼"));
		bolditalic.add(new FontMeasure(189, 2.6458333f, "½"));
		bolditalic.add(new FontMeasure(190, 2.6458333f, "¾"));
		bolditalic.add(new FontMeasure(191, 1.7638888f, "¿"));
		// Accented capitals again follow their base letters, with À to Å at 2.3530278 like A.
		bolditalic.add(new FontMeasure(192, 2.3530278f, "À"));
		bolditalic.add(new FontMeasure(193, 2.3530278f, "Á"));
		bolditalic.add(new FontMeasure(194, 2.3530278f, "Â"));
		bolditalic.add(new FontMeasure(195, 2.3530278f, "Ã"));
		bolditalic.add(new FontMeasure(196, 2.3530278f, "Ä"));
		bolditalic.add(new FontMeasure(197, 2.3530278f, "Å"));
		bolditalic.add(new FontMeasure(198, 3.3302224f, "Æ"));
		bolditalic.add(new FontMeasure(199, 2.3530278f, "Ç"));
		bolditalic.add(new FontMeasure(200, 2.3530278f, "È"));
		bolditalic.add(new FontMeasure(201, 2.3530278f, "É"));
		bolditalic.add(new FontMeasure(202, 2.3530278f, "Ê"));
		bolditalic.add(new FontMeasure(203, 2.3530278f, "Ë"));
		bolditalic.add(new FontMeasure(204, 1.3723055f, "Ì"));
		bolditalic.add(new FontMeasure(205, 1.3723055f, "Í"));
		bolditalic.add(new FontMeasure(206, 1.3723055f, "Î"));
		bolditalic.add(new FontMeasure(207, 1.3723055f, "Ï"));
		bolditalic.add(new FontMeasure(208, 2.5470555f, "Ð"));
		bolditalic.add(new FontMeasure(209, 2.5470555f, "Ñ"));
		bolditalic.add(new FontMeasure(210, 2.5470555f, "Ò"));
		bolditalic.add(new FontMeasure(211, 2.5470555f, "Ó"));
		bolditalic.add(new FontMeasure(212, 2.5470555f, "Ô"));
		bolditalic.add(new FontMeasure(213, 2.5470555f, "Õ"));
		bolditalic.add(new FontMeasure(214, 2.5470555f, "Ö"));
		bolditalic.add(new FontMeasure(215, 2.0108333f, "×"));
		bolditalic.add(new FontMeasure(216, 2.5470555f, "Ø"));
		bolditalic.add(new FontMeasure(217, 2.5470555f, "Ù"));
		bolditalic.add(new FontMeasure(218, 2.5470555f, "Ú"));
		bolditalic.add(new FontMeasure(219, 2.5470555f, "Û"));
		bolditalic.add(new FontMeasure(220, 2.5470555f, "Ü"));
		bolditalic.add(new FontMeasure(221, 2.1554723f, "Ý"));
		bolditalic.add(new FontMeasure(222, 2.1554723f, "Þ"));
		bolditalic.add(new FontMeasure(223, 1.7638888f, "ß"));
		bolditalic.add(new FontMeasure(224, 1.7638888f, "à"));
		bolditalic.add(new FontMeasure(225, 1.7638888f, "á"));
		bolditalic.add(new FontMeasure(226, 1.7638888f, "â"));
		bolditalic.add(new FontMeasure(227, 1.7638888f, "ã"));
		bolditalic.add(new FontMeasure(228, 1.7638888f, "ä"));
		bolditalic.add(new FontMeasure(229, 1.7638888f, "å"));
		bolditalic.add(new FontMeasure(230, 2.5470555f, "æ"));
		bolditalic.add(new FontMeasure(231, 1.5663333f, "ç"));
		bolditalic.add(new FontMeasure(232, 1.5663333f, "è"));
		bolditalic.add(new FontMeasure(233, 1.5663333f, "é"));
		bolditalic.add(new FontMeasure(234, 1.5663333f, "ê"));
		bolditalic.add(new FontMeasure(235, 1.5663333f, "ë"));
		bolditalic.add(new FontMeasure(236, 0.9807222f, "ì"));
		bolditalic.add(new FontMeasure(237, 0.9807222f, "í"));
		bolditalic.add(new FontMeasure(238, 0.9807222f, "î"));
		bolditalic.add(new FontMeasure(239, 0.9807222f, "ï"));
		bolditalic.add(new FontMeasure(240, 1.7638888f, "ð"));
		bolditalic.add(new FontMeasure(241, 1.9614444f, "ñ"));
		bolditalic.add(new FontMeasure(242, 1.7638888f, "ò"));
		bolditalic.add(new FontMeasure(243, 1.7638888f, "ó"));
		bolditalic.add(new FontMeasure(244, 1.7638888f, "ô"));
		bolditalic.add(new FontMeasure(245, 1.7638888f, "õ"));
		bolditalic.add(new FontMeasure(246, 1.7638888f, "ö"));
		bolditalic.add(new FontMeasure(247, 2.0108333f, "÷"));
		bolditalic.add(new FontMeasure(248, 1.7638888f, "ø"));
		bolditalic.add(new FontMeasure(249, 1.9614444f, "ù"));
		bolditalic.add(new FontMeasure(250, 1.9614444f, "ú"));
		bolditalic.add(new FontMeasure(251, 1.9614444f, "û"));
		bolditalic.add(new FontMeasure(252, 1.9614444f, "ü"));
		// ý and ÿ follow bold-italic y at 1.5663333.
		bolditalic.add(new FontMeasure(253, 1.5663333f, "ý"));
		bolditalic.add(new FontMeasure(254, 1.7638888f, "þ"));
		bolditalic.add(new FontMeasure(255, 1.5663333f, "ÿ"));
	}

	/**
	 * Returns the line height for the given style as stored height / 10 * font_size. The size is
	 * used as given, so 0 gives 0 and a negative size gives a negative height. For example,
	 * font_size 14 with bold only gives 2.50825 / 10 * 14 = 3.51155.
	 */
	@Override
	public float getHeight(float font_size, boolean bold, boolean italic) {
		// Both flags are tested together first. If the single bold test came first, a bold-italic
		// request would stop there and return the bold height 2.50825 instead of 2.4800277.
		if (bold && italic) {
			return (bolditalic_height / 10) * font_size;
		} else if (bold) {
			return (bold_height / 10) * font_size;
		} else if (italic) {
			return (italic_height / 10) * font_size;
		} else {
			// Reached when neither flag is set; regular at font_size 10 returns the stored
			// 2.4341667 unchanged.
			return (reg_height / 10) * font_size;
		}
	}

	/**
	 * Returns an average char width as stored value / 10 * font_size, using the same flag order as
	 * getHeight. getWidth calls it with font_size 10f, so the result equals the stored value and
	 * stays on the same size-10 scale as the table entries it is summed with.
	 */
	@Override
	public float getAvgWidth(float font_size, boolean bold, boolean italic) {
		// As in getHeight, the combined test must come before the single-flag tests, so bold with
		// italic does not fall through to the bold branch.
		if (bold && italic) {
			return (bolditalic_avgwidth / 10) * font_size;
		} else if (bold) {
			return (bold_avgwidth / 10) * font_size;
		} else if (italic) {
			// Italic at font_size 12: 1.8053597 / 10 * 12 = 2.1664316.
			return (italic_avgwidth / 10) * font_size;
		} else {
			return (reg_avgwidth / 10) * font_size;
		}
	}

	/**
	 * Measures text by summing per-char widths from the style's table at size 10, then scaling the
	 * sum by font_size / 10. The table for a style is loaded on the first call for that style, so
	 * that call per instance does extra work. Null text throws NullPointerException at
	 * toCharArray, and empty text returns 0 after still loading the table.
	 */
	@Override
	public float getWidth(String text, float font_size, boolean bold,
			boolean italic) {
		// Running sum in size-10 units; scaling happens once at the end instead of dividing each
		// entry separately.
		float textwidth = 0;

		// toCharArray returns a separate array, so the loop reads a fixed set of chars. The unit
		// measured is a Java char, not a code point.
		char[] textarr = text.toCharArray();

		// fontArr refers to one of the four lists, not a copy, so a Load call made in the checks
		// below fills the same list that the loop then reads.
		ArrayList<FontMeasure> fontArr;
		// Checking bold && italic first keeps bold-italic text from being measured with the bold
		// table.
		if (bold && italic) {
			// An empty list means not yet loaded. Once the Load method has filled it, this check
			// is false and later calls reuse the entries.
			if (bolditalic.size() == 0) {
				LoadBoldItalic();
			}
			fontArr = bolditalic;
		} else if (bold) {
			// The boolean parameters bold and italic shadow the list fields of the same names, so
			// the fields must be reached through this. Writing bold.size() here would not compile,
			// because bold is a boolean.
			if (this.bold.size() == 0) {
				LoadBold();
			}
			fontArr = this.bold;
		} else if (italic) {
			if (this.italic.size() == 0) {
				LoadItalic();
			}
			fontArr = this.italic;
		} else {
			// No flag is set, so the regular table is used, loaded by LoadReg.
			if (reg.size() == 0) {
				LoadReg();
			}
			fontArr = reg;
		}

		// Each Java char value is used directly as the list index. A value outside the loaded
		// table counts as one average width for the style. Labels in the 128 to 159 range show
		// characters whose Java char values are far larger. For example, '€' is 8364, so it does
		// not reach entry 128 unless the caller has already mapped it to that code. A surrogate
		// pair is two chars and is looked up as two separate indexes.
		for (int i = 0; i < textarr.length; i++) {
			// A char converts to an int from 0 to 65535, so c is never negative and only the upper
			// bound against fontArr.size() needs checking.
			int c = (int) textarr[i];
			// Example in bold: "A" followed by a char of code 300 adds 2.5470555 from the table.
			// Because 300 is past the 256 bold entries, the second char adds getAvgWidth(10f,
			// true, false) = 1.8555328, for 4.4025883 before scaling.
			textwidth += c < fontArr.size() ? fontArr.get(c).chr_w : getAvgWidth(10f, bold, italic);
		}

		// Converts the size-10 sum to the requested size. "Ab" in regular totals 2.5470555 +
		// 1.7638888 = 4.3109443, which at font_size 12 returns 4.3109443 / 10 * 12 = 5.1731332.
		return (textwidth / 10) * font_size;
	}
}
