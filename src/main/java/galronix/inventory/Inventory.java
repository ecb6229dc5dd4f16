package galronix.inventory;

import com.evnovel.transfers.commons.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;

import galronix.inventory.structs.INV_DATA_REC;

/**
 * Clase Java que implementan acceso al archivo de InvTran.
 * Public Methods:
 * 		public Inventory(String year, String period, int week)
 * 		public Inventory(String year, String period, String week)
 * 		public Record[] findRecords(String[])
 *      public int updateRecords(Record[] prod)
 *  I	public int updateInvDataRecs(INV_DATA_REC[] prod)
 * 	I	public int open(int flags)
 *  I	public void close()
 *  	public Record getRecord()
 *  	public LinkedHashMap getRecordsAsHash()
 *      public boolean backup()
 *      public boolean backup(String)
 * Protected Methods
 *  I	protected void setFileNameJNI(String)
 *  I	protected void setWeekJNI(int)
 * Private Methods
 *  I	private INV_DATA_REC getInvDataRec()
 * 
 *     I Usar en JNI
 *
 */
public class Inventory {
    /** Año **/
	String year;
	/** Periodo **/
	String period;
	/** Semana **/
	int week;
	/** Archivo **/
	String fileName;
	/** Nombre estandar **/
	public final static String INVTRAN_FILE = "invtran";
	/** Ubicación de invtran **/
	public final static String FMS_DATA = "/usr/fms/data";
	
	/** Constantes para abrir archivo **/
	private int O_RDONLY = 0;
	private int O_WRONLY = 1;
	private int O_RDWR = 2;
	private int O_CREAT = 64;
	
	private static Log logger = new Log("ServerTrans");
    /**
     * Librería de comunicación
     */
    static{
	    // Only frames whose text starts with "prb" or "galronix" are logged, so the message stays
	    // short. Load failures are logged here and class initialization still completes.
	    try {	    	
	    	/*Libreria en el directorio clases*/
	    	System.load("/usr/local/tomcat/webapps/ROOT/WEB-INF/classes/galronix/shared/libInventory.so");
	    	
	    } catch (Exception e) {
	    	
			String error = "Error: " + e.getMessage() + "\n\t";
			for(int i = 0; i < e.getStackTrace().length; i++){
				StackTraceElement stack = e.getStackTrace()[i];				
				if(stack.toString().startsWith("prb")  || stack.toString().startsWith("galronix"))
					error += stack + "\n\t";
			}			
			logger.severe(error);
		} 
    }
    
    
	/**
	 * The week is stored zero-based. For example, week 3 is kept as 2. Each setter also pushes its
	 * value to the native side, so the file name is rebuilt and resent after every field is set.
	 */
	public Inventory(String year, String period, int week){
		this.setYear(year);
		this.setPeriod(period);
		this.setWeek(week - 1);
		this.setFileName(this.buildFileName());		
	}
	
	/**
	 * Throws NumberFormatException when the week is not an integer.
	 */
	public Inventory(String year, String period, String week){
		this(year, period, Integer.parseInt(week));
		logger.info("Inventory(year,period,week) args [" + year + "," + period + "," + week + "]");
	}
	
	protected native void setWeekJNI(int week);
	protected native void setFileNameJNI(String fileName);
	
	/**
	 * The result follows the order of isList. Unknown keys are skipped, and repeated keys give
	 * repeated entries. If the file cannot be opened the map is null; the resulting exception is
	 * logged and null is returned.
	 */
	public com.evnovel.transfers.commons.Record[] findRecords(String[] isList){
		LinkedHashMap imap = this.getRecordsAsHash();
		ArrayList ialist = new ArrayList();
		INV_DATA_REC [] ierec = null;
		
		try{
			for (int i = 0 ; i < isList.length; i++){
				if(imap.containsKey(isList[i])){
					ialist.add(imap.get(isList[i]));
				}
			}
			ierec = new INV_DATA_REC[ialist.size()];
			for(int j = 0; j < ialist.size(); j++){
				ierec[j] = (INV_DATA_REC) ialist.get(j);
			}
		}
		catch (Exception e) {
						
			String error = "Exception at findRecords() " + e.getMessage() + "\n\t";
			
			for(StackTraceElement stack: e.getStackTrace())
				if(stack.toString().startsWith("galronix"))
					error += stack + "\n\t";

			logger.severe(error);
			ierec = null;
		}
		
		return ierec;		
	}
	
	/**
	 * The cast succeeds only when the array was created as INV_DATA_REC[]. Otherwise the exception
	 * is logged and 0 is returned.
	 */
	public int updateRecords(com.evnovel.transfers.commons.Record[] products){
		int exit = 0;
		try {
			exit = this.updateInvDataRecs((INV_DATA_REC[]) products);
		}
		catch (Exception e) {
						
			String error = "Exception at updateRecords() " + e.getMessage() + "\n\t";
			
			for(StackTraceElement stack: e.getStackTrace())
				if(stack.toString().startsWith("galronix"))
					error += stack + "\n\t";

			logger.severe(error);
			exit = 0;
		}
		return exit;
	}
		
	public native int updateInvDataRecs(INV_DATA_REC[] products);
	public native int open(int type_permission);
	public native void close();
	private native INV_DATA_REC getInvDataRec();
	
	public com.evnovel.transfers.commons.Record getRecord(){
		return this.getInvDataRec();
	}
	
	/**
	 * Returns null when open does not return a positive value. A duplicate product key replaces
	 * the earlier record but keeps its first position. The file is closed only after the last
	 * record has been read.
	 */
	public LinkedHashMap getRecordsAsHash(){
		LinkedHashMap imap = null;
		
		INV_DATA_REC ireg = null;
		if(this.open(this.O_RDONLY) > 0){
			imap = new LinkedHashMap();
			while((ireg = (INV_DATA_REC) this.getRecord()) != null){
				imap.put(ireg.getProduct().getKey(), ireg);
			}
			this.close();
		}
		
		return imap;
	}
	
	public void setYear(String year){
		this.year = year;
		this.setFileName(this.buildFileName());
	}
	
	public void setPeriod(String period){
		this.period = period;
		this.setFileName(this.buildFileName());
	}
	
	public void setWeek(int week){
		this.week = week;
		this.setWeekJNI(week);
	}
	
	public void setFileName(String fileName){
		this.fileName = fileName;
		this.setFileNameJNI(fileName);
	}
	
	public 	String getYear(){
		return this.year;
	}
		
	public String getPeriod(){
			return this.period;
	}
	
	public int getWeek(){
		return this.week;
	}
	
	public int getWeekId(){
		return this.getWeek();
	}
	
	public String getFileName(){
		return this.fileName;
	}
	
	/**
	 * For example, year "2024" and period "03" give "/usr/fms/data/invtran.202403".
	 */
	public String buildFileName(){
		return Inventory.FMS_DATA + "/" + INVTRAN_FILE + "." + this.getYear() + this.getPeriod();
	}
	
	public String getBeginDate(){
		return Inventory.syscalgt("-b");
	}
	
	public String getEndDate(){
		return Inventory.syscalgt("-e");
	}
	
	/**
	 * Walks back up to seven days from the end date. Day 6 is the end date itself and day 0 is six
	 * days earlier. For example, with an end date on the 14th and today the 12th, the result is 4.
	 * Only the day of the month is compared. Returns -1 when there is no match or the end date
	 * cannot be parsed.
	 */
	public short getCurrentDayId() {
		short dayId= -1;
		
		try {
			// Instanciamos un objeto Calendar con la fecha actual
			Calendar cal = Calendar.getInstance();
	
			// Obtenemos y guardamos el dia del objeto Calendar
			int dia = cal.get(Calendar.DAY_OF_MONTH);
	
			DateFormat formatter;
			Date date;
			formatter = new SimpleDateFormat("MM/dd/yy");
			date = formatter.parse(this.getEndDate());
			cal.setTime(date);
	
			for (byte i = 6; i >= 0; i--) {
	
				if (dia == cal.get(Calendar.DAY_OF_MONTH)) {
					dayId= i;
					break;
				} 
	
				// Setting the day to 0 rolls over to the last day of the previous month, so the
				// walk can cross a month boundary.
				cal.set(Calendar.DAY_OF_MONTH, cal.get(Calendar.DAY_OF_MONTH)-1);
			}
	
		} catch (Exception e) {
			String error = "Exception at getCurrentDayId() " + e.getMessage()+ "\n\t";
			for (StackTraceElement stack : e.getStackTrace())
				if (stack.toString().startsWith("galronix"))
					error += stack + "\n\t";
	
			logger.severe(error);
		}
		
		return dayId;
	}
	
	/**
	 * qdate must be yyyy-MM-dd, the format produced by getBusinessDate.
	 */
	public short getDayId(String qdate) {
		short dayId= -1;
		try {
			// Instanciamos un objeto Calendar con la fecha actual
			Calendar cal = Calendar.getInstance();

			DateFormat formatter;
			Date date;
			
			formatter = new SimpleDateFormat("yyyy-MM-dd");
			date = formatter.parse(qdate);
			cal.setTime(date);
            
			// Obtenemos y guardamos el dia del objeto Calendar
			int dia = cal.get(Calendar.DAY_OF_MONTH);
			
			formatter = new SimpleDateFormat("MM/dd/yy");
			date = formatter.parse(this.getEndDate());		
			cal.setTime(date);
		
			for (byte i = 6; i >= 0; i--) {
				if (dia == cal.get(Calendar.DAY_OF_MONTH)) {
					dayId= i;
					break;
				}
				cal.set(Calendar.DAY_OF_MONTH, cal.get(Calendar.DAY_OF_MONTH)-1);
			}
	
		} catch (Exception e) {
			String error = "Exception at getDayId() " + e.getMessage()+ "\n\t";
			for (StackTraceElement stack : e.getStackTrace())
				if (stack.toString().startsWith("galronix"))
					error += stack + "\n\t";
	
			logger.severe(error);
		}
		
		return dayId;
	}

	/**
	 * The output is split on "/". For example, "24/03/2" gives year "24", period "03" and week
	 * "2". The same split is used for the period and the week.
	 */
	public static String getCurrentYear() {
		String date = Inventory.syscalgt("-p");
		String year = null;
		if( date != null ){
			year = date.split("/")[0];
		}
		return year;
	} 
	
	public static String getCurrentPeriod(){
		String date = Inventory.syscalgt("-p"); 
		String period = null;
		if( date != null )
			period = date.split("/")[1];
		
		return period;
	}
	
	public static String getCurrentWeek() {
		String date = Inventory.syscalgt("-p"); 
		String week = null;
		if( date != null ){
			week = date.split("/")[2];			
		}
		return week;
	}
    
	/**
	 * Converts yyMMdd to yyyy-MM-dd. For example, "240315" becomes "2024-03-15". Returns null if
	 * phpqdate fails.
	 */
	public static String getBusinessDate(){
		String qdate = null;
		try {
			DateFormat formatter;
			Date date;
			
			formatter = new SimpleDateFormat("yyMMdd");
			date = formatter.parse(Inventory.phpqdate());
    
			formatter = new SimpleDateFormat("yyyy-MM-dd");
			qdate = formatter.format(date);
		} catch (Exception e) {
			String error = "Exception at getBussinessDate() " + e.getMessage()+ "\n\t";
			for (StackTraceElement stack : e.getStackTrace())
				if (stack.toString().startsWith("galronix"))
					error += stack + "\n\t";
	
			logger.severe(error);
		}
		return qdate;
	}
	
	/**
	 * Método que ejecuta el comando externo syscalgt.
	 * Devuelve un string con la fecha según el comando '-p' = periodo, '-b' = beginDate, '-e'  endDate  
	 * @param cmd opción de syscalgt
	 * @return la fecha, o null si la salida no es válida
	 */
	public static String syscalgt(String cmd) {		
		String cadena[] = { "/usr/fms/bin/syscalgt", cmd, "invcaldr.txt" };
		String env[] = { "FMS_DATA=/usr/fms/data" };
		
		String date = null;
		String pDate = "none";

		try {
			Runtime r = Runtime.getRuntime();
			// Passing env replaces the whole environment of the child process.
			Process proceso = r.exec(cadena, env);
			proceso.waitFor();

			BufferedReader buff = new BufferedReader(new InputStreamReader(proceso.getInputStream()));
			// A null line throws here; the exception is caught, logged, and the method returns
			// null.
			pDate = buff.readLine();

			if (pDate.matches("\\d\\d/\\d\\d/\\d") || pDate.matches("\\d\\d/\\d\\d/\\d\\d"))
				date = pDate;

		} catch (Exception e) {
			String error = "Exception to run syscalgt " + e.getMessage()+ "\n\t";
			for (StackTraceElement stack : e.getStackTrace())
				if (stack.toString().startsWith("galronix"))
					error += stack + "\n\t";
			logger.severe(error);
		}

		logger.info("Inventory.syscalgt(" + cmd + ") "+ "Se regresar\u00e1 " + date);
		return date;
	}

	/**
	 * Método que ejecuta el comando externo phpqdate.
	 * Devuelve un string con la fecha qdate(2 caracteres para el año, 2 para el mes y 2 para el día)  
	 * @return la fecha, o null si la salida no es válida
	 */
	public static String phpqdate() {
		String cadena[] = { "/usr/fms/op/bin/phpqdate" };
		String env[] = { "PQPATH=/usr/fms/op/print1" };
		
		String qdate = null;
		String pDate = "none";
		try {
			Runtime r = Runtime.getRuntime();
			Process proceso = r.exec(cadena, env);
			proceso.waitFor();

			BufferedReader buff = new BufferedReader(new InputStreamReader(proceso.getInputStream()));
			pDate = buff.readLine();

			if (pDate.matches("\\d\\d\\d\\d\\d\\d"))
				qdate = pDate;

		} catch (Exception e) {
			String error = "Exception to run phpqdate " + e.getMessage()+ "\n\t";
			for (StackTraceElement stack : e.getStackTrace())
				if (stack.toString().startsWith("galronix"))
					error += stack + "\n\t";
			logger.severe(error);
		}

		return qdate;
	}
    
	/**
	 * The suffix is the current time in milliseconds.
	 */
	public boolean backup() {
		String suffix = Long.toString(System.currentTimeMillis());
		return this.backup(suffix);
	}

	public boolean backup(String suffix) {
		try {
			File in = new File(this.getFileName());
			File out = new File(this.getFileName() + "." + suffix);

			FileInputStream fis = new FileInputStream(in);
			// An existing file with the same name is overwritten.
			FileOutputStream fos = new FileOutputStream(out);

			fos.getChannel().transferFrom(fis.getChannel(), 0, in.length());

			fis.close();
			fos.close();

			return true;

		} catch (Exception e) {
			return false;
		}
	}
	
	public static void print(String cad){
		System.out.print(cad);
	}
	
	public static void println(String cad){
		System.out.println(cad);
	}

	public static void showError(String cad){
		System.out.println(cad);
	}
}
