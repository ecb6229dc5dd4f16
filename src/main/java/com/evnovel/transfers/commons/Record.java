/*
 * Abstract pairing of one Product with its array of Week entries.
 */
package com.evnovel.transfers.commons;

public abstract class Record implements Comparable {

	public abstract Product getProduct();
	public abstract Week[] getWeeks();
	public abstract Week getWeek(int index);

}
