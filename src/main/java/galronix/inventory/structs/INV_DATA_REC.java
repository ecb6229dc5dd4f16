/*
 * Holds one inventory record as a product plus an array of weeks, exposed through the inherited
 * record accessors and rendered as one bracketed, pipe-separated line.
 */
package galronix.inventory.structs;

import com.evnovel.transfers.commons.Product;
import com.evnovel.transfers.commons.Record;
import com.evnovel.transfers.commons.Week;

public class INV_DATA_REC extends Record {
	
	public INV_PRD_REC inv_prd;			// INVENTORY LIB PRODUCT
	public INV_WEEK_REC[] inv_week;		// LIST OF WEEKS
	
	public String toString() {
		String cad = "[" + inv_prd.toString(); // PRINT THE INV PRODUCT
		if (inv_week != null && inv_week.length > 0) {
			for (short idx = 0;idx < inv_week.length;idx++) {
				cad += "|";
				cad += inv_week[idx].toString(); // PRINT THE INV WEEKS
			}
		}
		cad += "]";
		return cad;
	}

	public int compareTo(Object obj) {
		return 0;
	}

	public Product getProduct() {
		return inv_prd;
	}

	@Override
	public Week[] getWeeks() {
		return inv_week;
	}

	@Override
	public Week getWeek(int weekId) {
		// The argument is a position in inv_week, not a week number stored in the week itself.
		return inv_week[weekId];
	}

}
