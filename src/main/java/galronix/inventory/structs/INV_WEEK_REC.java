/*
 * Pairs a sub-product record with day records and derives weekly totals by summing days 0 to 6, so
 * idrd must hold at least seven entries. setReceipts writes day 0 only and setUsage day 6 only;
 * resetTransfers folds each day's transfers into its receipts.
 */
package galronix.inventory.structs;

import com.evnovel.transfers.commons.Day;
import com.evnovel.transfers.commons.Subproduct;
import com.evnovel.transfers.commons.Week;

public class INV_WEEK_REC extends Week {
	public INV_SUBPRD_REC isrd;
	public INV_DAY_REC [] idrd;
	
	public String toString () {
		String cad = isrd.toString();
		cad += "|";
		if (idrd != null && idrd.length > 0) 
			for (short idx = 0;idx < idrd.length;idx++) {
				cad += idrd[idx].toString();
				cad += "|";
			}
		return cad;
	}

	@Override
	public Subproduct getSubproduct() {
		return this.isrd;
	}

	@Override
	public Day[] getDays() {
		return this.idrd;
	}

	@Override
	public Day getDay(int dayId) {
		return this.idrd[dayId];		
	}
	
	public float getReceipts() {
		float receipts = 0;
		for (short dayId = 0;dayId < 7;dayId++) {
			Day day = this.getDay(dayId);
			// Each day contributes receipts plus transfers, e.g. receipts 5 and transfers 2 add 7.
			receipts += (day.getReceipts() + day.getTransfers());
		}
		return receipts;
	}
	
	public void setReceipts(float receipts) {
		this.getDay(0).setReceipts(receipts);
	}
	
	public float getTransfers() {
		float transfers = 0;
		for (short dayId = 0;dayId < 7;dayId++) {
			Day day = this.getDay(dayId);
			transfers += day.getTransfers();
		}
		return transfers;
	}
	
	public void resetTransfers() {
		for (short dayId = 0;dayId < 7;dayId++) {
			float transfers = this.getDay(dayId).getTransfers();
			this.getDay(dayId).setTransfers(0);
			// Receipts 5 and transfers 2 become 7 and 0, leaving getReceipts unchanged and
			// getTransfers zero.
			this.getDay(dayId).setReceipts(this.getDay(dayId).getReceipts() + transfers);
		}
	}

	
	public double getUsage() {
		double usage = 0;
		for (short dayId = 0;dayId < 7;dayId++) {
			Day day = this.getDay(dayId);
			usage += day.getUsage();
		}
		return usage;
	}
	
	public void setUsage(double usage) {
		// getUsage returns the argument only if days 0 to 5 hold zero usage.
		this.getDay(6).setUsage(usage);
	}
	
	public double getExistence() {
		return this.getInvBeg() + this.getReceipts() - this.getTransfers() - this.getUsage();
	}
	
}
