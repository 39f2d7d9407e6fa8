/*
 * Measures text for a font by way of a per-character width table that is built on first use.
 * getWidth fills the list reg through LoadReg when it is empty, then sums the stored width of each
 * char by using the char's code as a list index, and scales the sum by fontSize/10. Chars with no
 * table entry fall back to the average width, which getAvgWidth derives the same way from
 * reg_avgwidth. getHeight scales reg_height, which the constructor sets to 0. In the loaded table
 * only the space has a nonzero width, so measured widths come from spaces and from fallback chars
 * alone.
 */
package crl.android.pdfwriter;

import java.util.ArrayList;

/**
 * Each instance owns its own width table, so the table is loaded once per instance, on that
 * instance's first getWidth call.
 */
public class FZapfDingbats implements FontInterface {

  /**
   * Set only to 0, in the constructor, and read only by getHeight, so the reported height is 0 at
   * every finite font size.
   */
  private float reg_height = 0;
  /**
   * Stored at the font-size-10 scale: getAvgWidth divides it by 10 and multiplies by fontSize, so
   * at fontSize 10 the stored number is returned unchanged.
   */
  private float reg_avgwidth = 0;
  /**
   * Width table whose list index must equal the char code; it stays empty until the first getWidth
   * call and then holds 256 entries, for codes 0 to 255.
   */
  private ArrayList<FontMeasure> reg;

  /**
   * Builds no table here; leaving reg empty is what makes getWidth call LoadReg on first use.
   */
  public FZapfDingbats()
  {
	reg = new ArrayList<FontMeasure>();
	reg_height = 0;
   	// With this value, getAvgWidth(12f, ...) returns 2.6318097 / 10 * 12, about 3.158.
   	reg_avgwidth = 2.6318097f;
  }
   
  /**
   * Appends 256 entries in ascending code order starting at 0, so entry i sits at list index i.
   * getWidth looks entries up by index, not by chr_code, so inserting, removing or reordering a
   * line shifts every width after it. It runs only when reg is empty: a second run would append
   * entries at indexes 256 to 511, and chars in that range would then read widths from the table
   * instead of taking the average width.
   */
  private void LoadReg()
  {
	// Codes 0 to 31 are entered with zero width, so control chars add nothing to a measured
	// string.
	reg.add(new FontMeasure(0, 0.00000000000000000000f, "npr"));
	reg.add(new FontMeasure(1, 0.00000000000000000000f, "npr"));
	reg.add(new FontMeasure(2, 0.00000000000000000000f, "npr"));
	reg.add(new FontMeasure(3, 0.00000000000000000000f, "npr"));
	reg.add(new FontMeasure(4, 0.00000000000000000000f, "npr"));
	reg.add(new FontMeasure(5, 0.00000000000000000000f, "npr"));
	reg.add(new FontMeasure(6, 0.00000000000000000000f, "npr"));
	reg.add(new FontMeasure(7, 0.00000000000000000000f, "npr"));
	reg.add(new FontMeasure(8, 0.00000000000000000000f, "npr"));
	reg.add(new FontMeasure(9, 0.00000000000000000000f, "npr"));
	reg.add(new FontMeasure(10, 0.00000000000000000000f, "npr"));
	reg.add(new FontMeasure(11, 0.00000000000000000000f, "npr"));
	reg.add(new FontMeasure(12, 0.00000000000000000000f, "npr"));
	reg.add(new FontMeasure(13, 0.00000000000000000000f, "npr"));
	reg.add(new FontMeasure(14, 0.00000000000000000000f, "npr"));
	reg.add(new FontMeasure(15, 0.00000000000000000000f, "npr"));
	reg.add(new FontMeasure(16, 0.00000000000000000000f, "npr"));
	reg.add(new FontMeasure(17, 0.00000000000000000000f, "npr"));
	reg.add(new FontMeasure(18, 0.00000000000000000000f, "npr"));
	reg.add(new FontMeasure(19, 0.00000000000000000000f, "npr"));
	reg.add(new FontMeasure(20, 0.00000000000000000000f, "npr"));
	reg.add(new FontMeasure(21, 0.00000000000000000000f, "npr"));
	reg.add(new FontMeasure(22, 0.00000000000000000000f, "npr"));
	reg.add(new FontMeasure(23, 0.00000000000000000000f, "npr"));
	reg.add(new FontMeasure(24, 0.00000000000000000000f, "npr"));
	reg.add(new FontMeasure(25, 0.00000000000000000000f, "npr"));
	reg.add(new FontMeasure(26, 0.00000000000000000000f, "npr"));
	reg.add(new FontMeasure(27, 0.00000000000000000000f, "npr"));
	reg.add(new FontMeasure(28, 0.00000000000000000000f, "npr"));
	reg.add(new FontMeasure(29, 0.00000000000000000000f, "npr"));
	reg.add(new FontMeasure(30, 0.00000000000000000000f, "npr"));
	reg.add(new FontMeasure(31, 0.00000000000000000000f, "npr"));
	// The space is the only entry with a nonzero width; every other code from 0 to 255 contributes
	// 0, so a string made only of such chars measures as its count of spaces times 0.98072219,
	// scaled by fontSize/10.
	reg.add(new FontMeasure(32, 0.98072219f, " "));
	reg.add(new FontMeasure(33, 0.00000000000000000000f, "!"));
	reg.add(new FontMeasure(34, 0.00000000000000000000f, "\""));
	reg.add(new FontMeasure(35, 0.00000000000000000000f, "#"));
	reg.add(new FontMeasure(36, 0.00000000000000000000f, "$"));
	reg.add(new FontMeasure(37, 0.00000000000000000000f, "%"));
	reg.add(new FontMeasure(38, 0.00000000000000000000f, "&"));
	reg.add(new FontMeasure(39, 0.00000000000000000000f, "'"));
	reg.add(new FontMeasure(40, 0.00000000000000000000f, "("));
	reg.add(new FontMeasure(41, 0.00000000000000000000f, ")"));
	reg.add(new FontMeasure(42, 0.00000000000000000000f, "*"));
	reg.add(new FontMeasure(43, 0.00000000000000000000f, "+"));
	reg.add(new FontMeasure(44, 0.00000000000000000000f, ","));
	reg.add(new FontMeasure(45, 0.00000000000000000000f, "-"));
	reg.add(new FontMeasure(46, 0.00000000000000000000f, "."));
	reg.add(new FontMeasure(47, 0.00000000000000000000f, "/"));
	reg.add(new FontMeasure(48, 0.00000000000000000000f, "0"));
	reg.add(new FontMeasure(49, 0.00000000000000000000f, "1"));
	reg.add(new FontMeasure(50, 0.00000000000000000000f, "2"));
	reg.add(new FontMeasure(51, 0.00000000000000000000f, "3"));
	reg.add(new FontMeasure(52, 0.00000000000000000000f, "4"));
	reg.add(new FontMeasure(53, 0.00000000000000000000f, "5"));
	reg.add(new FontMeasure(54, 0.00000000000000000000f, "6"));
	reg.add(new FontMeasure(55, 0.00000000000000000000f, "7"));
	reg.add(new FontMeasure(56, 0.00000000000000000000f, "8"));
	reg.add(new FontMeasure(57, 0.00000000000000000000f, "9"));
	reg.add(new FontMeasure(58, 0.00000000000000000000f, ":"));
	reg.add(new FontMeasure(59, 0.00000000000000000000f, ";"));
	reg.add(new FontMeasure(60, 0.00000000000000000000f, "<"));
	reg.add(new FontMeasure(61, 0.00000000000000000000f, "="));
	reg.add(new FontMeasure(62, 0.00000000000000000000f, ">"));
	reg.add(new FontMeasure(63, 0.00000000000000000000f, "?"));
	reg.add(new FontMeasure(64, 0.00000000000000000000f, "@"));
	reg.add(new FontMeasure(65, 0.00000000000000000000f, "A"));
	reg.add(new FontMeasure(66, 0.00000000000000000000f, "B"));
	reg.add(new FontMeasure(67, 0.00000000000000000000f, "C"));
	reg.add(new FontMeasure(68, 0.00000000000000000000f, "D"));
	reg.add(new FontMeasure(69, 0.00000000000000000000f, "E"));
	reg.add(new FontMeasure(70, 0.00000000000000000000f, "F"));
	reg.add(new FontMeasure(71, 0.00000000000000000000f, "G"));
	reg.add(new FontMeasure(72, 0.00000000000000000000f, "H"));
	reg.add(new FontMeasure(73, 0.00000000000000000000f, "I"));
	reg.add(new FontMeasure(74, 0.00000000000000000000f, "J"));
	reg.add(new FontMeasure(75, 0.00000000000000000000f, "K"));
	reg.add(new FontMeasure(76, 0.00000000000000000000f, "L"));
	reg.add(new FontMeasure(77, 0.00000000000000000000f, "M"));
	reg.add(new FontMeasure(78, 0.00000000000000000000f, "N"));
	reg.add(new FontMeasure(79, 0.00000000000000000000f, "O"));
	reg.add(new FontMeasure(80, 0.00000000000000000000f, "P"));
	reg.add(new FontMeasure(81, 0.00000000000000000000f, "Q"));
	reg.add(new FontMeasure(82, 0.00000000000000000000f, "R"));
	reg.add(new FontMeasure(83, 0.00000000000000000000f, "S"));
	reg.add(new FontMeasure(84, 0.00000000000000000000f, "T"));
	reg.add(new FontMeasure(85, 0.00000000000000000000f, "U"));
	reg.add(new FontMeasure(86, 0.00000000000000000000f, "V"));
	reg.add(new FontMeasure(87, 0.00000000000000000000f, "W"));
	reg.add(new FontMeasure(88, 0.00000000000000000000f, "X"));
	reg.add(new FontMeasure(89, 0.00000000000000000000f, "Y"));
	reg.add(new FontMeasure(90, 0.00000000000000000000f, "Z"));
	reg.add(new FontMeasure(91, 0.00000000000000000000f, "["));
	reg.add(new FontMeasure(92, 0.00000000000000000000f, "\\"));
	reg.add(new FontMeasure(93, 0.00000000000000000000f, "]"));
	reg.add(new FontMeasure(94, 0.00000000000000000000f, "^"));
	reg.add(new FontMeasure(95, 0.00000000000000000000f, "_"));
	reg.add(new FontMeasure(96, 0.00000000000000000000f, "`"));
	reg.add(new FontMeasure(97, 0.00000000000000000000f, "a"));
	reg.add(new FontMeasure(98, 0.00000000000000000000f, "b"));
	reg.add(new FontMeasure(99, 0.00000000000000000000f, "c"));
	reg.add(new FontMeasure(100, 0.00000000000000000000f, "d"));
	reg.add(new FontMeasure(101, 0.00000000000000000000f, "e"));
	reg.add(new FontMeasure(102, 0.00000000000000000000f, "f"));
	reg.add(new FontMeasure(103, 0.00000000000000000000f, "g"));
	reg.add(new FontMeasure(104, 0.00000000000000000000f, "h"));
	reg.add(new FontMeasure(105, 0.00000000000000000000f, "i"));
	reg.add(new FontMeasure(106, 0.00000000000000000000f, "j"));
	reg.add(new FontMeasure(107, 0.00000000000000000000f, "k"));
	reg.add(new FontMeasure(108, 0.00000000000000000000f, "l"));
	reg.add(new FontMeasure(109, 0.00000000000000000000f, "m"));
	reg.add(new FontMeasure(110, 0.00000000000000000000f, "n"));
	reg.add(new FontMeasure(111, 0.00000000000000000000f, "o"));
	reg.add(new FontMeasure(112, 0.00000000000000000000f, "p"));
	reg.add(new FontMeasure(113, 0.00000000000000000000f, "q"));
	reg.add(new FontMeasure(114, 0.00000000000000000000f, "r"));
	reg.add(new FontMeasure(115, 0.00000000000000000000f, "s"));
	reg.add(new FontMeasure(116, 0.00000000000000000000f, "t"));
	reg.add(new FontMeasure(117, 0.00000000000000000000f, "u"));
	reg.add(new FontMeasure(118, 0.00000000000000000000f, "v"));
	reg.add(new FontMeasure(119, 0.00000000000000000000f, "w"));
	reg.add(new FontMeasure(120, 0.00000000000000000000f, "x"));
	reg.add(new FontMeasure(121, 0.00000000000000000000f, "y"));
	reg.add(new FontMeasure(122, 0.00000000000000000000f, "z"));
	reg.add(new FontMeasure(123, 0.00000000000000000000f, "{"));
	reg.add(new FontMeasure(124, 0.00000000000000000000f, "|"));
	reg.add(new FontMeasure(125, 0.00000000000000000000f, "}"));
	reg.add(new FontMeasure(126, 0.00000000000000000000f, "~"));
	reg.add(new FontMeasure(127, 0.00000000000000000000f, "\u2022"));
	reg.add(new FontMeasure(128, 0.00000000000000000000f, "\u20ac"));
	reg.add(new FontMeasure(129, 0.00000000000000000000f, "\u2022"));
	reg.add(new FontMeasure(130, 0.00000000000000000000f, "‚"));
	reg.add(new FontMeasure(131, 0.00000000000000000000f, "ƒ"));
	reg.add(new FontMeasure(132, 0.00000000000000000000f, "„"));
	reg.add(new FontMeasure(133, 0.00000000000000000000f, "…"));
	reg.add(new FontMeasure(134, 0.00000000000000000000f, "†"));
	reg.add(new FontMeasure(135, 0.00000000000000000000f, "‡"));
	reg.add(new FontMeasure(136, 0.00000000000000000000f, "ˆ"));
	reg.add(new FontMeasure(137, 0.00000000000000000000f, "‰"));
	reg.add(new FontMeasure(138, 0.00000000000000000000f, "Š"));
	reg.add(new FontMeasure(139, 0.00000000000000000000f, "‹"));
	// An entry's string may hold more than one char, as here; since only chr_w is read, the
	// string's length has no effect on width.
	reg.add(new FontMeasure(140, 0.00000000000000000000f, "OE"));
	reg.add(new FontMeasure(141, 0.00000000000000000000f, "\u2022"));
	reg.add(new FontMeasure(142, 0.00000000000000000000f, "Ž"));
	reg.add(new FontMeasure(143, 0.00000000000000000000f, "\u2022"));
	reg.add(new FontMeasure(144, 0.00000000000000000000f, "\u2022"));
	reg.add(new FontMeasure(145, 0.00000000000000000000f, "‘"));
	reg.add(new FontMeasure(146, 0.00000000000000000000f, "’"));
	reg.add(new FontMeasure(147, 0.00000000000000000000f, "“"));
	reg.add(new FontMeasure(148, 0.00000000000000000000f, "”"));
	reg.add(new FontMeasure(149, 0.00000000000000000000f, "\u2022"));
	reg.add(new FontMeasure(150, 0.00000000000000000000f, "–"));
	reg.add(new FontMeasure(151, 0.00000000000000000000f, "—"));
	// The string here is empty, yet the entry still occupies index 173, which keeps every later
	// code aligned with its list position.
	reg.add(new FontMeasure(152, 0.00000000000000000000f, "˜"));
	reg.add(new FontMeasure(153, 0.00000000000000000000f, "™"));
	reg.add(new FontMeasure(154, 0.00000000000000000000f, "š"));
	reg.add(new FontMeasure(155, 0.00000000000000000000f, "›"));
	reg.add(new FontMeasure(156, 0.00000000000000000000f, "oe"));
	reg.add(new FontMeasure(157, 0.00000000000000000000f, "\u2022"));
	reg.add(new FontMeasure(158, 0.00000000000000000000f, "ž"));
	reg.add(new FontMeasure(159, 0.00000000000000000000f, "Ÿ"));
	reg.add(new FontMeasure(160, 0.00000000000000000000f, " "));
	reg.add(new FontMeasure(161, 0.00000000000000000000f, "¡"));
	reg.add(new FontMeasure(162, 0.00000000000000000000f, "¢"));
	reg.add(new FontMeasure(163, 0.00000000000000000000f, "£"));
	reg.add(new FontMeasure(164, 0.00000000000000000000f, "¤"));
	reg.add(new FontMeasure(165, 0.00000000000000000000f, "¥"));
	reg.add(new FontMeasure(166, 0.00000000000000000000f, "¦"));
	reg.add(new FontMeasure(167, 0.00000000000000000000f, "§"));
	reg.add(new FontMeasure(168, 0.00000000000000000000f, "¨"));
	reg.add(new FontMeasure(169, 0.00000000000000000000f, "©"));
	reg.add(new FontMeasure(170, 0.00000000000000000000f, "ª"));
	reg.add(new FontMeasure(171, 0.00000000000000000000f, "«"));
	reg.add(new FontMeasure(172, 0.00000000000000000000f, "¬"));
	reg.add(new FontMeasure(173, 0.00000000000000000000f, ""));
	reg.add(new FontMeasure(174, 0.00000000000000000000f, "®"));
	reg.add(new FontMeasure(175, 0.00000000000000000000f, "¯"));
	reg.add(new FontMeasure(176, 0.00000000000000000000f, "°"));
	reg.add(new FontMeasure(177, 0.00000000000000000000f, "±"));
	reg.add(new FontMeasure(178, 0.00000000000000000000f, "²"));
	reg.add(new FontMeasure(179, 0.00000000000000000000f, "³"));
	reg.add(new FontMeasure(180, 0.00000000000000000000f, "´"));
	reg.add(new FontMeasure(181, 0.00000000000000000000f, "\u03bc"));
	reg.add(new FontMeasure(182, 0.00000000000000000000f, "¶"));
	reg.add(new FontMeasure(183, 0.00000000000000000000f, "·"));
	reg.add(new FontMeasure(184, 0.00000000000000000000f, "¸"));
	reg.add(new FontMeasure(185, 0.00000000000000000000f, "¹"));
	reg.add(new FontMeasure(186, 0.00000000000000000000f, "º"));
	reg.add(new FontMeasure(187, 0.00000000000000000000f, "»"));
	reg.add(new FontMeasure(188, 0.00000000000000000000f, "¼"));
	reg.add(new FontMeasure(189, 0.00000000000000000000f, "½"));
	reg.add(new FontMeasure(190, 0.00000000000000000000f, "¾"));
	reg.add(new FontMeasure(191, 0.00000000000000000000f, "¿"));
	reg.add(new FontMeasure(192, 0.00000000000000000000f, "À"));
	reg.add(new FontMeasure(193, 0.00000000000000000000f, "Á"));
	reg.add(new FontMeasure(194, 0.00000000000000000000f, "Â"));
	reg.add(new FontMeasure(195, 0.00000000000000000000f, "Ã"));
	reg.add(new FontMeasure(196, 0.00000000000000000000f, "Ä"));
	reg.add(new FontMeasure(197, 0.00000000000000000000f, "Å"));
	reg.add(new FontMeasure(198, 0.00000000000000000000f, "Æ"));
	reg.add(new FontMeasure(199, 0.00000000000000000000f, "Ç"));
	reg.add(new FontMeasure(200, 0.00000000000000000000f, "È"));
	reg.add(new FontMeasure(201, 0.00000000000000000000f, "É"));
	reg.add(new FontMeasure(202, 0.00000000000000000000f, "Ê"));
	reg.add(new FontMeasure(203, 0.00000000000000000000f, "Ë"));
	reg.add(new FontMeasure(204, 0.00000000000000000000f, "Ì"));
	reg.add(new FontMeasure(205, 0.00000000000000000000f, "Í"));
	reg.add(new FontMeasure(206, 0.00000000000000000000f, "Î"));
	reg.add(new FontMeasure(207, 0.00000000000000000000f, "Ï"));
	reg.add(new FontMeasure(208, 0.00000000000000000000f, "Ð"));
	reg.add(new FontMeasure(209, 0.00000000000000000000f, "Ñ"));
	reg.add(new FontMeasure(210, 0.00000000000000000000f, "Ò"));
	reg.add(new FontMeasure(211, 0.00000000000000000000f, "Ó"));
	reg.add(new FontMeasure(212, 0.00000000000000000000f, "Ô"));
	reg.add(new FontMeasure(213, 0.00000000000000000000f, "Õ"));
	reg.add(new FontMeasure(214, 0.00000000000000000000f, "Ö"));
	reg.add(new FontMeasure(215, 0.00000000000000000000f, "×"));
	reg.add(new FontMeasure(216, 0.00000000000000000000f, "Ø"));
	reg.add(new FontMeasure(217, 0.00000000000000000000f, "Ù"));
	reg.add(new FontMeasure(218, 0.00000000000000000000f, "Ú"));
	reg.add(new FontMeasure(219, 0.00000000000000000000f, "Û"));
	reg.add(new FontMeasure(220, 0.00000000000000000000f, "Ü"));
	reg.add(new FontMeasure(221, 0.00000000000000000000f, "Ý"));
	reg.add(new FontMeasure(222, 0.00000000000000000000f, "Þ"));
	reg.add(new FontMeasure(223, 0.00000000000000000000f, "ß"));
	reg.add(new FontMeasure(224, 0.00000000000000000000f, "à"));
	reg.add(new FontMeasure(225, 0.00000000000000000000f, "á"));
	reg.add(new FontMeasure(226, 0.00000000000000000000f, "â"));
	reg.add(new FontMeasure(227, 0.00000000000000000000f, "ã"));
	reg.add(new FontMeasure(228, 0.00000000000000000000f, "ä"));
	reg.add(new FontMeasure(229, 0.00000000000000000000f, "å"));
	reg.add(new FontMeasure(230, 0.00000000000000000000f, "æ"));
	reg.add(new FontMeasure(231, 0.00000000000000000000f, "ç"));
	reg.add(new FontMeasure(232, 0.00000000000000000000f, "è"));
	reg.add(new FontMeasure(233, 0.00000000000000000000f, "é"));
	reg.add(new FontMeasure(234, 0.00000000000000000000f, "ê"));
	reg.add(new FontMeasure(235, 0.00000000000000000000f, "ë"));
	reg.add(new FontMeasure(236, 0.00000000000000000000f, "ì"));
	reg.add(new FontMeasure(237, 0.00000000000000000000f, "í"));
	reg.add(new FontMeasure(238, 0.00000000000000000000f, "î"));
	reg.add(new FontMeasure(239, 0.00000000000000000000f, "ï"));
	reg.add(new FontMeasure(240, 0.00000000000000000000f, "ð"));
	reg.add(new FontMeasure(241, 0.00000000000000000000f, "ñ"));
	reg.add(new FontMeasure(242, 0.00000000000000000000f, "ò"));
	reg.add(new FontMeasure(243, 0.00000000000000000000f, "ó"));
	reg.add(new FontMeasure(244, 0.00000000000000000000f, "ô"));
	reg.add(new FontMeasure(245, 0.00000000000000000000f, "õ"));
	reg.add(new FontMeasure(246, 0.00000000000000000000f, "ö"));
	reg.add(new FontMeasure(247, 0.00000000000000000000f, "÷"));
	reg.add(new FontMeasure(248, 0.00000000000000000000f, "ø"));
	reg.add(new FontMeasure(249, 0.00000000000000000000f, "ù"));
	reg.add(new FontMeasure(250, 0.00000000000000000000f, "ú"));
	reg.add(new FontMeasure(251, 0.00000000000000000000f, "û"));
	reg.add(new FontMeasure(252, 0.00000000000000000000f, "ü"));
	reg.add(new FontMeasure(253, 0.00000000000000000000f, "ý"));
	reg.add(new FontMeasure(254, 0.00000000000000000000f, "þ"));
	// Last entry, at index 255, which leaves reg.size() at 256; getWidth compares each char
	// against that size to choose between the table and the fallback.
	reg.add(new FontMeasure(255, 0.00000000000000000000f, "ÿ"));
}  
   
  @Override
  public float getHeight(float fontSize, boolean bold, boolean italic)
  {
    // reg_height is 0 from the constructor, so this yields 0 for any finite fontSize, for example
    // 0 / 10 * 12 = 0.
    return ((reg_height/10)*fontSize);
  }

  @Override
  public float getAvgWidth(float fontSize, boolean bold, boolean italic)
  {
    // Scales the size-10 value linearly: at fontSize 10 the stored 2.6318097 comes back unchanged,
    // and at 20 it doubles to about 5.264.
    return ((reg_avgwidth/10)*fontSize);
  }

  /**
   * The string must be non-null, because toCharArray is called on it directly; an empty string
   * skips the loop and returns 0.
   */
  @Override
  public float getWidth(String string, float fontSize, boolean bold, boolean italic)
  {
    // Works on UTF-16 chars, not code points, so a character outside the Basic Multilingual Plane
    // becomes two surrogate chars, each above 255 and each taking the fallback width.
    char sc[] = string.toCharArray();
    float result=0f;
    // width table is loaded lazily on first measurement
    if(reg.size() == 0)
    {
      // LoadReg must run before the loop so that reg.size() there is 256 rather than 0; otherwise
      // every char would take the average-width fallback.
      LoadReg();
    }
    // Widths are summed at the size-10 scale. The fallback calls getAvgWidth with 10f so that it
    // returns reg_avgwidth unscaled, matching the scale of the table entries before the single
    // scaling at the end.
    for(int i=0;i<sc.length;i++)
    {
      // The char widens to int and serves as the list index. Only codes 0 to 255 have an entry, so
      // any char above 255 counts as one average width.
      result += sc[i] < reg.size() ? reg.get(sc[i]).chr_w : getAvgWidth(10f, bold, italic);
    }
    return ((result/10)*fontSize);
  }
}
