/*
 * Abstract week tied to one Subproduct and an array of Day entries, with abstract receipts,
 * transfers, usage and existence accessors. The inventory aliases delegate to getSubproduct(), so
 * they read and write the subproduct's values and throw NullPointerException when it returns null.
 */
package com.evnovel.transfers.commons;

public abstract class Week {

	public abstract Subproduct getSubproduct();
	public abstract Day[] getDays();
	public abstract Day getDay(int index);

	public abstract String toString();

	public abstract float getReceipts();
	public abstract float getTransfers();
	public abstract double getUsage();
	public abstract void setUsage(double usage);
	public abstract void setReceipts(float receipts);

	public abstract void resetTransfers();
	public abstract double getExistence();

	// Aliases
	public float getInvBeg() {
		return getSubproduct().getInvBeg();
	}

	public float getInvEnd() {
		return getSubproduct().getInvEnd();
	}

	public void setInvBeg(float invbeg) {
		getSubproduct().setInvBeg(invbeg);
	}

	public void setInvEnd(float invend) {
		getSubproduct().setInvEnd(invend);
	}

}
