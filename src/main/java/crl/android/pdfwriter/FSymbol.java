/*
 * Measures text for one font by table lookup: getWidth sums stored per-character widths, while
 * getHeight and getAvgWidth scale two fixed values set in the constructor. All three divide a
 * stored value by 10 and multiply by the requested size, so each stored value is the figure for
 * size 10. The width table is filled lazily on the first getWidth call. Each entry's position in
 * the list equals its character code, which is what lets getWidth index the list directly with a
 * char. The bold and italic flags are taken by every measuring method but never change the result.
 */
package crl.android.pdfwriter;

import java.util.ArrayList;

/**
 * Implements FontInterface with a single set of metrics; nothing in this class varies by style.
 */
public class FSymbol implements FontInterface {
	/* Default character Height */
	private float reg_height = 0;
	/* Default character Width */
	private float reg_avgwidth = 0;
	/**
	 * Width table indexed by character code: the entry at position n must describe code n, because
	 * getWidth calls reg.get(char) and never reads the code stored inside the entry. It stays
	 * empty until getWidth first runs.
	 */
	private ArrayList<FontMeasure> reg = new ArrayList<FontMeasure>();

	/**
	 * Sets only the two scalar metrics; the table is left empty here, so getHeight and getAvgWidth
	 * work without ever loading it.
	 */
	public FSymbol() {
		this.reg_height = 2.4800277F;
		this.reg_avgwidth = 2.07444445F;

	}

	/**
	 * Appends 256 entries for codes 0 through 255 in ascending order with no gaps, so list
	 * position and code match. Inserting, removing or reordering a line would shift every later
	 * character onto the wrong width. Calling it twice would append a second copy at positions 256
	 * to 511, making codes above 255 index into the table instead of falling back to the average
	 * width; getWidth avoids that by calling it only while the list is empty.
	 */
	private void LoadReg() {
		// Codes 0 to 31 all carry width 0 and the same label, so such characters add nothing to a
		// measured width.
		reg.add(new FontMeasure(0, 0F, "npr"));
		reg.add(new FontMeasure(1, 0F, "npr"));
		reg.add(new FontMeasure(2, 0F, "npr"));
		reg.add(new FontMeasure(3, 0F, "npr"));
		reg.add(new FontMeasure(4, 0F, "npr"));
		reg.add(new FontMeasure(5, 0F, "npr"));
		reg.add(new FontMeasure(6, 0F, "npr"));
		reg.add(new FontMeasure(7, 0F, "npr"));
		reg.add(new FontMeasure(8, 0F, "npr"));
		reg.add(new FontMeasure(9, 0F, "npr"));
		reg.add(new FontMeasure(10, 0F, "npr"));
		reg.add(new FontMeasure(11, 0F, "npr"));
		reg.add(new FontMeasure(12, 0F, "npr"));
		reg.add(new FontMeasure(13, 0F, "npr"));
		reg.add(new FontMeasure(14, 0F, "npr"));
		reg.add(new FontMeasure(15, 0F, "npr"));
		reg.add(new FontMeasure(16, 0F, "npr"));
		reg.add(new FontMeasure(17, 0F, "npr"));
		reg.add(new FontMeasure(18, 0F, "npr"));
		reg.add(new FontMeasure(19, 0F, "npr"));
		reg.add(new FontMeasure(20, 0F, "npr"));
		reg.add(new FontMeasure(21, 0F, "npr"));
		reg.add(new FontMeasure(22, 0F, "npr"));
		reg.add(new FontMeasure(23, 0F, "npr"));
		reg.add(new FontMeasure(24, 0F, "npr"));
		reg.add(new FontMeasure(25, 0F, "npr"));
		reg.add(new FontMeasure(26, 0F, "npr"));
		reg.add(new FontMeasure(27, 0F, "npr"));
		reg.add(new FontMeasure(28, 0F, "npr"));
		reg.add(new FontMeasure(29, 0F, "npr"));
		reg.add(new FontMeasure(30, 0F, "npr"));
		reg.add(new FontMeasure(31, 0F, "npr"));
		// First nonzero width in the table; entries holding 0F, here and further down, contribute
		// nothing to getWidth's sum.
		reg.add(new FontMeasure(32, 0.881944418F, " "));
		reg.add(new FontMeasure(33, 1.17474997F, "!"));
		reg.add(new FontMeasure(34, 0F, "\""));
		reg.add(new FontMeasure(35, 1.76388884F, "#"));
		reg.add(new FontMeasure(36, 0F, "$"));
		reg.add(new FontMeasure(37, 2.93863869F, "%"));
		reg.add(new FontMeasure(38, 2.74461102F, "&"));
		reg.add(new FontMeasure(39, 0F, "'"));
		reg.add(new FontMeasure(40, 1.17474997F, "("));
		reg.add(new FontMeasure(41, 1.17474997F, ")"));
		reg.add(new FontMeasure(42, 0F, "*"));
		reg.add(new FontMeasure(43, 1.93675F, "+"));
		reg.add(new FontMeasure(44, 0.881944418F, ","));
		reg.add(new FontMeasure(45, 0F, "-"));
		reg.add(new FontMeasure(46, 0.881944418F, "."));
		reg.add(new FontMeasure(47, 0.980722189F, "/"));
		reg.add(new FontMeasure(48, 1.76388884F, "0"));
		reg.add(new FontMeasure(49, 1.76388884F, "1"));
		reg.add(new FontMeasure(50, 1.76388884F, "2"));
		reg.add(new FontMeasure(51, 1.76388884F, "3"));
		reg.add(new FontMeasure(52, 1.76388884F, "4"));
		reg.add(new FontMeasure(53, 1.76388884F, "5"));
		reg.add(new FontMeasure(54, 1.76388884F, "6"));
		reg.add(new FontMeasure(55, 1.76388884F, "7"));
		reg.add(new FontMeasure(56, 1.76388884F, "8"));
		reg.add(new FontMeasure(57, 1.76388884F, "9"));
		reg.add(new FontMeasure(58, 0.980722189F, ":"));
		reg.add(new FontMeasure(59, 0.980722189F, ";"));
		reg.add(new FontMeasure(60, 1.93675F, "<"));
		reg.add(new FontMeasure(61, 1.93675F, "="));
		reg.add(new FontMeasure(62, 1.93675F, ">"));
		reg.add(new FontMeasure(63, 1.56633329F, "?"));
		reg.add(new FontMeasure(64, 0F, "@"));
		reg.add(new FontMeasure(65, 0F, "A"));
		reg.add(new FontMeasure(66, 0F, "B"));
		reg.add(new FontMeasure(67, 0F, "C"));
		reg.add(new FontMeasure(68, 0F, "D"));
		reg.add(new FontMeasure(69, 0F, "E"));
		reg.add(new FontMeasure(70, 0F, "F"));
		reg.add(new FontMeasure(71, 0F, "G"));
		reg.add(new FontMeasure(72, 0F, "H"));
		reg.add(new FontMeasure(73, 0F, "I"));
		reg.add(new FontMeasure(74, 0F, "J"));
		reg.add(new FontMeasure(75, 0F, "K"));
		reg.add(new FontMeasure(76, 0F, "L"));
		reg.add(new FontMeasure(77, 0F, "M"));
		reg.add(new FontMeasure(78, 0F, "N"));
		reg.add(new FontMeasure(79, 0F, "O"));
		reg.add(new FontMeasure(80, 0F, "P"));
		reg.add(new FontMeasure(81, 0F, "Q"));
		reg.add(new FontMeasure(82, 0F, "R"));
		reg.add(new FontMeasure(83, 0F, "S"));
		reg.add(new FontMeasure(84, 0F, "T"));
		reg.add(new FontMeasure(85, 0F, "U"));
		reg.add(new FontMeasure(86, 0F, "V"));
		reg.add(new FontMeasure(87, 0F, "W"));
		reg.add(new FontMeasure(88, 0F, "X"));
		reg.add(new FontMeasure(89, 0F, "Y"));
		reg.add(new FontMeasure(90, 0F, "Z"));
		reg.add(new FontMeasure(91, 1.17474997F, "["));
		reg.add(new FontMeasure(92, 0F, "\\"));
		reg.add(new FontMeasure(93, 1.17474997F, "]"));
		reg.add(new FontMeasure(94, 0F, "^"));
		reg.add(new FontMeasure(95, 1.76388884F, "_"));
		reg.add(new FontMeasure(96, 0F, "`"));
		reg.add(new FontMeasure(97, 0F, "a"));
		reg.add(new FontMeasure(98, 0F, "b"));
		reg.add(new FontMeasure(99, 0F, "c"));
		reg.add(new FontMeasure(100, 0F, "d"));
		reg.add(new FontMeasure(101, 0F, "e"));
		reg.add(new FontMeasure(102, 0F, "f"));
		reg.add(new FontMeasure(103, 0F, "g"));
		reg.add(new FontMeasure(104, 0F, "h"));
		reg.add(new FontMeasure(105, 0F, "i"));
		reg.add(new FontMeasure(106, 0F, "j"));
		reg.add(new FontMeasure(107, 0F, "k"));
		reg.add(new FontMeasure(108, 0F, "l"));
		reg.add(new FontMeasure(109, 0F, "m"));
		reg.add(new FontMeasure(110, 0F, "n"));
		reg.add(new FontMeasure(111, 0F, "o"));
		reg.add(new FontMeasure(112, 0F, "p"));
		reg.add(new FontMeasure(113, 0F, "q"));
		reg.add(new FontMeasure(114, 0F, "r"));
		reg.add(new FontMeasure(115, 0F, "s"));
		reg.add(new FontMeasure(116, 0F, "t"));
		reg.add(new FontMeasure(117, 0F, "u"));
		reg.add(new FontMeasure(118, 0F, "v"));
		reg.add(new FontMeasure(119, 0F, "w"));
		reg.add(new FontMeasure(120, 0F, "x"));
		reg.add(new FontMeasure(121, 0F, "y"));
		reg.add(new FontMeasure(122, 0F, "z"));
		reg.add(new FontMeasure(123, 1.69333313F, "{"));
		reg.add(new FontMeasure(124, 0.705555558F, "|"));
		reg.add(new FontMeasure(125, 1.69333313F, "}"));
		reg.add(new FontMeasure(126, 0F, "~"));
		// The same label recurs at codes 127, 129, 141, 143, 144, 149 and 157, and only 149 has a
		// nonzero width. Lookup goes by position, not by label, so the repeats never collide.
		reg.add(new FontMeasure(127, 0F, "\u2022"));
		reg.add(new FontMeasure(128, 2.64583333F, "\u20AC"));
		reg.add(new FontMeasure(129, 0F, "\u2022"));
		reg.add(new FontMeasure(130, 0F, "\u201A"));
		reg.add(new FontMeasure(131, 1.76388884F, "\u0192"));
		reg.add(new FontMeasure(132, 0F, "\u201E"));
		reg.add(new FontMeasure(133, 3.52777767F, "\u2026"));
		reg.add(new FontMeasure(134, 0F, "\u2020"));
		reg.add(new FontMeasure(135, 0F, "\u2021"));
		reg.add(new FontMeasure(136, 0F, "\u02C6"));
		reg.add(new FontMeasure(137, 0F, "\u2030"));
		reg.add(new FontMeasure(138, 0F, "\u0160"));
		reg.add(new FontMeasure(139, 0F, "\u2039"));
		reg.add(new FontMeasure(140, 0F, "OE"));
		reg.add(new FontMeasure(141, 0F, "\u2022"));
		reg.add(new FontMeasure(142, 0F, "\u017D"));
		reg.add(new FontMeasure(143, 0F, "\u2022"));
		reg.add(new FontMeasure(144, 0F, "\u2022"));
		reg.add(new FontMeasure(145, 0F, "\u2018"));
		reg.add(new FontMeasure(146, 0F, "\u2019"));
		reg.add(new FontMeasure(147, 0F, "\u201C"));
		reg.add(new FontMeasure(148, 0F, "\u201D"));
		reg.add(new FontMeasure(149, 1.6227777F, "\u2022"));
		reg.add(new FontMeasure(150, 0F, "\u2013"));
		reg.add(new FontMeasure(151, 0F, "\u2014"));
		reg.add(new FontMeasure(152, 0F, "\u02DC"));
		reg.add(new FontMeasure(153, 0F, "\u2122"));
		reg.add(new FontMeasure(154, 0F, "\u0161"));
		reg.add(new FontMeasure(155, 0F, "\u203A"));
		reg.add(new FontMeasure(156, 0F, "oe"));
		reg.add(new FontMeasure(157, 0F, "\u2022"));
		reg.add(new FontMeasure(158, 0F, "\u017E"));
		reg.add(new FontMeasure(159, 0F, "\u0178"));
		reg.add(new FontMeasure(160, 0F, " "));
		reg.add(new FontMeasure(161, 0F, "\u00A1"));
		reg.add(new FontMeasure(162, 0F, "\u00A2"));
		reg.add(new FontMeasure(163, 0F, "\u00A3"));
		reg.add(new FontMeasure(164, 0F, "\u00A4"));
		reg.add(new FontMeasure(165, 0F, "\u00A5"));
		reg.add(new FontMeasure(166, 0F, "\u00A6"));
		reg.add(new FontMeasure(167, 0F, "\u00A7"));
		reg.add(new FontMeasure(168, 0F, "\u00A8"));
		reg.add(new FontMeasure(169, 0F, "\u00A9"));
		reg.add(new FontMeasure(170, 0F, "\u00AA"));
		reg.add(new FontMeasure(171, 0F, "\u00AB"));
		reg.add(new FontMeasure(172, 2.51530552F, "\u00AC"));
		reg.add(new FontMeasure(173, 0F, ""));
		reg.add(new FontMeasure(174, 0F, "\u00AE"));
		reg.add(new FontMeasure(175, 0F, "\u00AF"));
		reg.add(new FontMeasure(176, 1.41111112F, "\u00B0"));
		reg.add(new FontMeasure(177, 1.93675F, "\u00B1"));
		reg.add(new FontMeasure(178, 0F, "\u00B2"));
		reg.add(new FontMeasure(179, 0F, "\u00B3"));
		reg.add(new FontMeasure(180, 0F, "\u00B4"));
		reg.add(new FontMeasure(181, 2.0319998F, "\u03BC"));
		reg.add(new FontMeasure(182, 0F, "\u00B6"));
		reg.add(new FontMeasure(183, 0F, "\u00B7"));
		reg.add(new FontMeasure(184, 0F, "\u00B8"));
		reg.add(new FontMeasure(185, 0F, "\u00B9"));
		reg.add(new FontMeasure(186, 0F, "\u00BA"));
		reg.add(new FontMeasure(187, 0F, "\u00BB"));
		reg.add(new FontMeasure(188, 0F, "\u00BC"));
		reg.add(new FontMeasure(189, 0F, "\u00BD"));
		reg.add(new FontMeasure(190, 0F, "\u00BE"));
		reg.add(new FontMeasure(191, 0F, "\u00BF"));
		reg.add(new FontMeasure(192, 0F, "\u00C0"));
		reg.add(new FontMeasure(193, 0F, "\u00C1"));
		reg.add(new FontMeasure(194, 0F, "\u00C2"));
		reg.add(new FontMeasure(195, 0F, "\u00C3"));
		reg.add(new FontMeasure(196, 0F, "\u00C4"));
		reg.add(new FontMeasure(197, 0F, "\u00C5"));
		reg.add(new FontMeasure(198, 0F, "\u00C6"));
		reg.add(new FontMeasure(199, 0F, "\u00C7"));
		reg.add(new FontMeasure(200, 0F, "\u00C8"));
		reg.add(new FontMeasure(201, 0F, "\u00C9"));
		reg.add(new FontMeasure(202, 0F, "\u00CA"));
		reg.add(new FontMeasure(203, 0F, "\u00CB"));
		reg.add(new FontMeasure(204, 0F, "\u00CC"));
		reg.add(new FontMeasure(205, 0F, "\u00CD"));
		reg.add(new FontMeasure(206, 0F, "\u00CE"));
		reg.add(new FontMeasure(207, 0F, "\u00CF"));
		reg.add(new FontMeasure(208, 0F, "\u00D0"));
		reg.add(new FontMeasure(209, 0F, "\u00D1"));
		reg.add(new FontMeasure(210, 0F, "\u00D2"));
		reg.add(new FontMeasure(211, 0F, "\u00D3"));
		reg.add(new FontMeasure(212, 0F, "\u00D4"));
		reg.add(new FontMeasure(213, 0F, "\u00D5"));
		reg.add(new FontMeasure(214, 0F, "\u00D6"));
		reg.add(new FontMeasure(215, 1.93675F, "\u00D7"));
		reg.add(new FontMeasure(216, 0F, "\u00D8"));
		reg.add(new FontMeasure(217, 0F, "\u00D9"));
		reg.add(new FontMeasure(218, 0F, "\u00DA"));
		reg.add(new FontMeasure(219, 0F, "\u00DB"));
		reg.add(new FontMeasure(220, 0F, "\u00DC"));
		reg.add(new FontMeasure(221, 0F, "\u00DD"));
		reg.add(new FontMeasure(222, 0F, "\u00DE"));
		reg.add(new FontMeasure(223, 0F, "\u00DF"));
		reg.add(new FontMeasure(224, 0F, "\u00E0"));
		reg.add(new FontMeasure(225, 0F, "\u00E1"));
		reg.add(new FontMeasure(226, 0F, "\u00E2"));
		reg.add(new FontMeasure(227, 0F, "\u00E3"));
		reg.add(new FontMeasure(228, 0F, "\u00E4"));
		reg.add(new FontMeasure(229, 0F, "\u00E5"));
		reg.add(new FontMeasure(230, 0F, "\u00E6"));
		reg.add(new FontMeasure(231, 0F, "\u00E7"));
		reg.add(new FontMeasure(232, 0F, "\u00E8"));
		reg.add(new FontMeasure(233, 0F, "\u00E9"));
		reg.add(new FontMeasure(234, 0F, "\u00EA"));
		reg.add(new FontMeasure(235, 0F, "\u00EB"));
		reg.add(new FontMeasure(236, 0F, "\u00EC"));
		reg.add(new FontMeasure(237, 0F, "\u00ED"));
		reg.add(new FontMeasure(238, 0F, "\u00EE"));
		reg.add(new FontMeasure(239, 0F, "\u00EF"));
		reg.add(new FontMeasure(240, 0F, "\u00F0"));
		reg.add(new FontMeasure(241, 0F, "\u00F1"));
		reg.add(new FontMeasure(242, 0F, "\u00F2"));
		reg.add(new FontMeasure(243, 0F, "\u00F3"));
		reg.add(new FontMeasure(244, 0F, "\u00F4"));
		reg.add(new FontMeasure(245, 0F, "\u00F5"));
		reg.add(new FontMeasure(246, 0F, "\u00F6"));
		reg.add(new FontMeasure(247, 1.93675F, "\u00F7"));
		reg.add(new FontMeasure(248, 0F, "\u00F8"));
		reg.add(new FontMeasure(249, 0F, "\u00F9"));
		reg.add(new FontMeasure(250, 0F, "\u00FA"));
		reg.add(new FontMeasure(251, 0F, "\u00FB"));
		reg.add(new FontMeasure(252, 0F, "\u00FC"));
		reg.add(new FontMeasure(253, 0F, "\u00FD"));
		reg.add(new FontMeasure(254, 0F, "\u00FE"));
		// Last entry, leaving reg.size() at 256; getWidth compares each char against that size to
		// decide between a table lookup and the average-width fallback.
		reg.add(new FontMeasure(255, 0F, "\u00FF"));

	}

	/**
	 * Scales the stored height linearly with size. Example: size 12 gives 2.4800277 / 10 * 12 =
	 * 2.97603324; at size 10 the stored value comes back unchanged. Size 0 gives 0, and a negative
	 * size gives a negative height.
	 */
	@Override
	public float getHeight(float size, boolean bold, boolean italic) {
		return this.reg_height / 10F * size;
	}

	/**
	 * Same linear scaling as getHeight. At size 10 it returns reg_avgwidth itself, 2.07444445,
	 * which is the form getWidth relies on for its fallback, since the table widths are also
	 * size-10 figures.
	 */
	@Override
	public float getAvgWidth(float size, boolean bold, boolean italic) {
		return this.reg_avgwidth / 10F * size;

	}

	/**
	 * Sums the size-10 width of every char, then scales the total once at the end. Example: "12"
	 * at size 20 adds 1.76388884 twice for 3.52777768, and 3.52777768 / 10 * 20 = 7.05555536. An
	 * empty string skips the loop and returns 0, though the table still gets loaded.
	 */
	@Override
	public float getWidth(String text, float size, boolean bold, boolean italic) {
		// A null text throws NullPointerException here, before the table is loaded.
		char[] charlist = text.toCharArray();
		// Lazy load guarded by emptiness: after the first call the list holds 256 entries and this
		// branch never runs again for this instance.
		if (reg.size() == 0)
			this.LoadReg();
		// Accumulates unscaled widths; the fallback below passes 10F to getAvgWidth so it yields
		// an unscaled value as well, and mixing in a width already scaled by size would
		// double-count the scaling.
		float w = 0;

		for (int i = 0; i < charlist.length; i++) {
			// The char is widened to an int and used directly as a list index. Any character above
			// code 255 counts as one average width.
			w += charlist[i] < reg.size() ? reg.get(charlist[i]).chr_w : getAvgWidth(10F, bold, italic);

		}

		// Converts the size-10 total to the requested size in one step, so every character,
		// whether looked up or averaged, is scaled by the same factor.
		return w / 10F * size;

	}

}
