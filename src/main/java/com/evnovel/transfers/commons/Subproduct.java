/*
 * Abstract per-subproduct values: beginning and ending inventory, unit cost, a closed flag and a
 * day count. The camel-case alias methods only forward to the abstract lowercase accessors, so a
 * subclass implements those once and both spellings return the same values.
 */
package com.evnovel.transfers.commons;

public abstract class Subproduct {

	public abstract String toString();

	public abstract float getInvbeg();
	public abstract float getInvend();
	public abstract float getUnitcost();
	public abstract char getClosed();
	public abstract short getDayCount();

	public abstract void setInvbeg(float invbeg);
	public abstract void setInvend(float invend);
	public abstract void setUnitcost(float unitcost);
	public abstract void setClosed(char closed);
	public abstract void setDayCount(short dayCount);

	// Aliases
	public float getUnitCost() {
		return getUnitcost();
	}

	public float getInvBeg() {
		return getInvbeg();
	}
	public void setInvBeg(float invbeg) {
		setInvbeg(invbeg);
	}

	public float getInvEnd() {
		return getInvend();
	}
	public void setInvEnd(float invend) {
		setInvend(invend);
	}

}
