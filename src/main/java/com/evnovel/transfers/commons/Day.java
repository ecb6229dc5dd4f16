/*
 * Abstract per-day values: float receipts and transfers, double usage and a char simulated flag,
 * all read and written through methods that subclasses implement.
 */
package com.evnovel.transfers.commons;

public abstract class Day {

	public abstract float getReceipts();
	public abstract float getTransfers();
	public abstract double getUsage();
	public abstract char getSimulated();

	public abstract String toString();

	public abstract void setReceipts(float receipts);
	public abstract void setTransfers(float transfers);
	public abstract void setUsage(double usage);
	public abstract void setSimulated(char simulated);

}
