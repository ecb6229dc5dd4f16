package com.evnovel.transfers.commons;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Utilerias de cadenas para armar los registros de los archivos de transferencia.
 */
public class Str {

	/**
	 * Ceros a la izquierda hasta n caracteres: padZero("42", 5) da "00042". Una cadena de n o
	 * mas caracteres se regresa completa.
	 */
	public static String padZero(String s, int n) {
		return pad(s, n, '0');
	}

	/**
	 * Blancos a la izquierda hasta n caracteres: padLeft("1001", 6) da "  1001".
	 */
	public static String padLeft(String s, int n) {
		return pad(s, n, ' ');
	}

	private static String pad(String s, int n, char c) {
		StringBuilder sb = new StringBuilder();
		for (int i = s.length(); i < n; i++)
			sb.append(c);
		return sb.append(s).toString();
	}

	/**
	 * Da formato a un valor con una especificacion al estilo printf, p. ej. getFormatted("%8.2f",
	 * 3.5f) da "    3.50". El valor se redondea como printf, sobre su valor binario exacto.
	 */
	public static String getFormatted(String format, float value) {
		FormatParas fp = parse(format);
		if (!fp.specfound)
			return format;
		int decimals = (fp.decimals < 0) ? 6 : fp.decimals;
		if (fp.convchar == 'd')
			decimals = 0;
		String number = new BigDecimal(value).setScale(decimals, RoundingMode.HALF_EVEN).toPlainString();
		boolean negative = number.startsWith("-");
		String sign = negative ? "-" : (fp.plussign ? "+" : "");
		String digits = negative ? number.substring(1) : number;
		StringBuilder body = new StringBuilder();
		if (fp.alignleft) {
			body.append(sign).append(digits);
			while (body.length() < fp.fieldlen)
				body.append(' ');
		} else if (fp.padzero)
			body.append(sign).append(pad(digits, fp.fieldlen - sign.length(), '0'));
		else
			body.append(padLeft(sign + digits, fp.fieldlen));
		return fp.prefix.toString() + body + fp.suffix;
	}

	/**
	 * Separa la especificacion: texto previo, banderas (- 0 +), ancho, .decimales, l, letra de
	 * conversion y texto posterior.
	 */
	private static FormatParas parse(String format) {
		FormatParas fp = new FormatParas();
		int pos = format.indexOf('%');
		if (pos < 0)
			return fp;
		fp.specfound = true;
		fp.prefix.append(format, 0, pos);
		for (pos++; pos < format.length() && "-0+".indexOf(format.charAt(pos)) >= 0; pos++) {
			char flag = format.charAt(pos);
			fp.alignleft |= flag == '-';
			fp.padzero |= flag == '0';
			fp.plussign |= flag == '+';
		}
		int end = digitsEnd(format, pos);
		if (end > pos)
			fp.fieldlen = Integer.parseInt(format.substring(pos, end));
		pos = end;
		if (pos < format.length() && format.charAt(pos) == '.') {
			end = digitsEnd(format, ++pos);
			fp.decimals = (end > pos) ? Integer.parseInt(format.substring(pos, end)) : 0;
			pos = end;
		}
		if (pos < format.length() && format.charAt(pos) == 'l') {
			fp.aslong = true;
			pos++;
		}
		if (pos < format.length())
			fp.convchar = format.charAt(pos++);
		fp.suffix.append(format.substring(pos));
		return fp;
	}

	private static int digitsEnd(String format, int pos) {
		while (pos < format.length() && Character.isDigit(format.charAt(pos)))
			pos++;
		return pos;
	}
}
