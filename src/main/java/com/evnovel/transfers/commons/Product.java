/*
 * Abstract product contract: string code, description, category, key, unit of measure and
 * occasions, plus a char flag, an int flag, a double factor and a short count, each read and
 * written through abstract accessors.
 */
package com.evnovel.transfers.commons;

public abstract class Product {

	public abstract String toString();

	public abstract String getCode();
	public abstract String getDescription();
	public abstract String getCategory();
	public abstract String getKey();
	public abstract String getUnitmeasure();
	public abstract char getPfs_flag();
	public abstract int getDup_flag();
	public abstract double getConv_fact();
	public abstract String getOccasions();
	public abstract short getSubprd_cnt();

	/**
	 * Setter names use camel case while the matching getters use underscores, so a subclass
	 * implements both spellings.
	 */
	public abstract void setCode(String code);
	public abstract void setDescription(String description);
	public abstract void setCategory(String category);
	public abstract void setKey(String key);
	public abstract void setUnitMeasure(String unitMeasure);
	public abstract void setPfsFlag(char pfsFlag);
	public abstract void setDupFlag(int dupFlag);
	public abstract void setConvFact(double convFact);
	public abstract void setOccasions(String occasions);
	public abstract void setSubprdCnt(short subprdCnt);

}
