package galronix.inventory;

import com.evnovel.transfers.commons.Product;
import com.evnovel.transfers.commons.Week;

/**
 * Esta clase abstracta define un registro 
 * en el archivo de inventarios en invtran.     
 */
public abstract class Record implements Comparable {
	
	/**
	 * Devuelve el objeto Product que contine las caracteristicas propias del producto.
	 * 
	 * @return el producto del registro
	 */
	public abstract Product getProduct();

	/**
	 * Devuelve las semanas del registro.
	 * @return las semanas
	 */
	public abstract Week[] getWeeks();
	
	/**
	 * Returns one week of the record by index. Each subclass defines the valid range.
	 */
	public abstract Week getWeek(int index);	
	
}
