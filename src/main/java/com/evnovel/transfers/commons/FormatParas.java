/*
 * Package-private holder of parse flags, two numeric settings, two characters and prefix/suffix
 * buffers, with a toString that prints each field on its own line.
 */
package com.evnovel.transfers.commons;

class FormatParas {

	boolean specfound;
	int fieldlen;
	int decimals;
	boolean alignleft;
	boolean padzero;
	boolean plussign;
	boolean aslong;
	char convchar;
	char basetype;
	StringBuffer prefix;
	StringBuffer suffix;

	public FormatParas() {
		super();

		this.specfound = false;
		this.fieldlen = -1;
		this.decimals = -1;
		this.alignleft = false;
		this.padzero = false;
		this.plussign = false;
		this.aslong = false;
		this.convchar = ' ';
		this.prefix = new StringBuffer("");
		this.suffix = new StringBuffer("");
	}

	/**
	 * Builds one "name....: value" line per field, each ending in a newline; basetype is not
	 * included.
	 */
	public String toString() {

		String ret = "";
		ret += "specfound........: " + this.specfound + "\n";
		ret += "fieldlen.........: " + this.fieldlen + "\n";
		ret += "decimals.........: " + this.decimals + "\n";
		ret += "alignleft........: " + this.alignleft + "\n";
		ret += "padzero..........: " + this.padzero + "\n";
		ret += "plussign.........: " + this.plussign + "\n";
		ret += "aslong...........: " + this.aslong + "\n";
		ret += "convchar.........: " + this.convchar + "\n";
		ret += "prefix...........: " + this.prefix + "\n";
		ret += "suffix...........: " + this.suffix + "\n";

		return ret;
	}

}
