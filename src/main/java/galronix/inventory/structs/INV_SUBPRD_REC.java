/*
 * Holds the sub-product figures attached to each week record: beginning and ending inventory, unit
 * cost, closed flag and day count, served through the Subproduct getters and rendered as one
 * pipe-separated line.
 */
package galronix.inventory.structs;

import com.evnovel.transfers.commons.Subproduct;

public class INV_SUBPRD_REC extends Subproduct {

	float invbeg;		// INITIAL INVENTORY
	float invend;		// END OF PERIOD INVENTORY
	float unitcost;		// UNIT COST
	char closed;		// CLOSED FLAG
	short day_count;	// DAY COUNT

	@Override
	public float getInvbeg() {
		return this.invbeg;
	}

	@Override
	public float getInvend() {
		return this.invend;
	}

	@Override
	public char getClosed() {
		return this.closed;
	}

	@Override
	public short getDayCount() {
		return this.day_count;
	}

	@Override
	public float getUnitcost() {
		return this.unitcost;
	}

	public void setUnitcost(float unitcost) {
		this.unitcost = unitcost;
	}

	public void setClosed(char closed) {
		this.closed = closed;
	}

	public void setDayCount(short day_count) {
		this.day_count = day_count;
	}

	public void setInvbeg(float invbeg) {
		this.invbeg = invbeg;
	}

	public void setInvend(float invend) {
		this.invend = invend;
	}

	public String toString() {
		// Five fields in declaration order, e.g. invbeg 10, invend 4, unitcost 2.5 and day_count 7
		// give 10.0|4.0|2.5| then the closed character, then |7.
		String cad = invbeg + "|" + invend + "|" + unitcost + "|" + closed +"|" + day_count;
		return cad;
	}


}
