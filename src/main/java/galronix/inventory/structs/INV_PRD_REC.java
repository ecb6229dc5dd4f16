/*
 * Holds the descriptive attributes of one inventory product, filled through setters and read
 * through getters, some offered under both underscore and camel-case names, with toString joining
 * them into one pipe-separated line.
 */
package galronix.inventory.structs;

import com.evnovel.transfers.commons.Product;

public class INV_PRD_REC extends Product {
	/**
	 * Fields have no access modifier, so classes in this package can read and write them directly
	 * without the setters.
	 */
	String code;			// PRODUCT CODE
	String description;		// PRODUCT DESCRIPTION
	String category;		// PRODUCT CATEGORY
	String key;				// PRODUCT KEY
	String unitmeasure;		// UNIT OF MEASURE
	char pfs_flag;			// PFS FLAG
	int dup_flag;			// DUPPLICATION FLAG
	double conv_fact;		// CONVERSION FACTOR
	String occasions;		// OCASSIONS
	short subprd_cnt;		// SUB-PRODUCT COUNT
	
	public String toString() {
		// Joins all ten fields in declaration order with a pipe between each; a null String field
		// prints as null rather than failing.
		String cad = code + "|" + description + "|";
		cad += category + "|" + key + "|" + unitmeasure + "|";
		cad += pfs_flag + "|" + dup_flag + "|" + conv_fact + "|";
		cad += occasions + "|" + subprd_cnt;
		return cad;
	}
	
	public String getCategory() {
		return this.category;
	}
	
	public String getCode() {
		return this.code;
	}
	
	public double getConv_fact() {
		return this.conv_fact;
	}
	
	/**
	 * Camel-case alias that delegates to getConv_fact, so both names return the same value;
	 * getDupFlag and getPfsFlag follow the same pattern.
	 */
	public double getConvFact() {
		return this.getConv_fact();
	}
	
	public String getDescription() {
		return this.description;
	}
	
	public int getDup_flag() {
		return this.dup_flag;
	}
	
	public int getDupFlag() {
		return this.getDup_flag();
	}
	
	public String getKey() {
		return this.key;
	}
	
	public String getOccasions() {
		return this.occasions;
	}
	
	public char getPfs_flag() {
		return this.pfs_flag;
	}
	
	public char getPfsFlag() {
		return this.getPfs_flag();
	}
	
	public short getSubprd_cnt() {
		return this.subprd_cnt;
	}
	
	public String getUnitmeasure() {
		return this.unitmeasure;
	}
	
	public void setCategory(String category) {
		this.category = category;
	}
	
	public void setCode(String code) {
		this.code = code;
	}
	
	public void setConvFact(double convFact) {
		this.conv_fact = convFact;
	}
	
	public void setDescription(String description) {
		this.description = description;
	}
	
	public void setDupFlag(int dupFlag) {
		this.dup_flag = dupFlag;
	}
	
	public void setKey(String key) {
		this.key = key;
	}
	
	public void setOccasions(String occasions) {
		this.occasions = occasions;
	}
	
	public void setPfsFlag(char pfsFlag) {
		this.pfs_flag = pfsFlag;
	}
	
	public void setSubprdCnt(short subprdCnt) {
		this.subprd_cnt = subprdCnt;
	}
	
	/**
	 * The setter capitalises Measure while the getter is getUnitmeasure; both use the unitmeasure
	 * field.
	 */
	public void setUnitMeasure(String unitmeasure) {
		this.unitmeasure = unitmeasure;
	}
	
}
