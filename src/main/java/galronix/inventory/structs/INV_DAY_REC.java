/*
 * Holds one day's receipts, transfers out, usage and simulated flag, read by the week record
 * through the Day getters and written through the setters.
 */
package galronix.inventory.structs;

import com.evnovel.transfers.commons.Day;

public class INV_DAY_REC extends Day {
	public float receipts;		// RECEIPTS
	public float transfers;		// TRANSFER OUT
	public double usage;		// USAGE
	public char simulated;		// SIMULATED FLAG
	
	@Override
	public float getReceipts() {
		return this.receipts;
	}
	
	@Override
	public float getTransfers() {
		return this.transfers;
	}
	
	@Override
	public double getUsage() {
		return this.usage;
	}
	
	@Override
	public char getSimulated() {
		return this.simulated;
	}
	
	public void setReceipts(float receipts) {
		this.receipts = receipts;
	}
	
	public void setSimulated(char simulated) {
		this.simulated = simulated;
	}
	
	public void setTransfers(float transfers) {
		this.transfers = transfers;
	}
	
	public void setUsage(double usage) {
		this.usage = usage;
	}
	
	public String toString() {
		// Prints the four fields in declaration order, e.g. receipts 2, transfers 1.5 and usage
		// 3.25 give 2.0|1.5|3.25| followed by the flag character.
		String cad = receipts + "|" + transfers + "|" + usage + "|" + simulated;
		return cad;
	}

}
