/*
 * Registers an incoming stock transfer: it reads the transfer's detail rows from PostgreSQL,
 * matches them against inventory records, and appends one line per matched item to two text files,
 * an SDC "dim" file and an FMS file, then runs two shell scripts and backs up the inventory.
 * Dates, period and week come from the current date unless op_grl_set_date marks today as
 * date_limit, in which case a tolerance date of now() minus time_less is used. For the period,
 * week and record dates, now() must also still be before its date_id. Building the dim file name
 * is not read-only: getSDCExtension may rewrite the transfer's date_id in op_grl_confirm_transfer
 * and op_grl_transfer, and it runs before either file is opened.
 */
package com.evnovel.transfer;

import com.evnovel.transfers.commons.Log;
import com.evnovel.transfers.commons.Record;
import com.evnovel.transfers.commons.Str;
import com.evnovel.transfers.database.DBPostgres;

import java.io.BufferedReader;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

import galronix.inventory.Inventory;

/**
 * Holds no state besides the logger; each call to savedInputTransfer works out its file names,
 * dates and inventory again from the database.
 */
public class RegisterInTransfer {

	Log logger = new Log("ServTrans");

	/** 
	 * Actualiza el inventario para la transferencia de entrada especificada y
	 * crea el archivo de transferencia.
	 * 
	 * @param psTransferId	El Id de la transferencia.
	 * @param psLocalStore	El Id de la tienda local.
	 * @param psRemoteStore	El Id de la tienda remota.
	 * @return				true si se actualizó el inventario, false de otro modo.
	 */
	public boolean savedInputTransfer(String psTransferId, String psLocalStore,
									  String psRemoteStore) {

		logger.info("Iniciando actualizacion de transferencia de entrada...");

		//Status
		boolean saved = false;
		// Trans type
		String lsTransferType = "1";
		// local store
		String lsLocalStore = Str.padZero(psLocalStore, 5);
		// The FMS name is read from the confirm date before getDimFileName runs, because
		// getSDCExtension may update that same date_id; swapping these two calls could change
		// which FMS file is chosen.
		String lsFmsFile = getFmsFileName(psTransferId);
		// Calling this may write to the database, since the extension logic can move the
		// transfer's date to today or the previous day.
		String lsSDCFile = getDimFileName(lsLocalStore, psTransferId);
		
		// Any exception below, including a parse or index error from an unexpected query result,
		// is caught at the end and leaves saved false.
		try {
			
			// Open files
			FileWriter lfSDCFile = new FileWriter(lsSDCFile, true);
			
			
			// get current date
			DateFormat loDateFormat = new SimpleDateFormat("yy-MM-dd");
			// Both dates default to the machine clock; the tolerance branch below replaces them
			// with dates computed by the database.
			String lsFMSDate =loDateFormat.format(new Date());
			
			loDateFormat = new SimpleDateFormat("MMddyy");
			String lsCurrDate = loDateFormat.format(new Date());
			
			// Returns one comma-joined row of two-digit year, zero-padded period and week, for
			// example "24,03,2", which is split into the three Inventory arguments.
			String lsQuery = "SELECT SUBSTR(CAST(current_year() AS CHAR(4)),3), LPAD(CAST(current_period() AS CHAR(2)),2,'0'), current_week()";
			String lsResult = DBPostgres.queryToString(lsQuery, "", ",");
	
			// Fewer than three parts makes the array access below throw, which ends in the catch
			// block.
			String[] laDate = lsResult.split(",");
			
			logger.info("RegisterInTransfer.savedInTransfer:53 Inicializando el inventario con los datos: " + laDate[0] + "," + laDate[1] + "," + laDate[2]);
			
			Inventory inventory = new Inventory(laDate[0], laDate[1], laDate[2]);

			// weekId selects which week of each record supplies the unit cost written to both
			// files.
			int weekId = inventory.getWeekId();
			
	
			// Open file
			FileWriter lfFMSFile = new FileWriter(lsFmsFile, true);
			
			lsQuery = "SELECT current_date = date_limit FROM op_grl_set_date";
			
			
			// The boolean comes back as PostgreSQL text, so only the exact value "t" enters this
			// branch; "f" or an empty result keeps the current-date values.
			if(DBPostgres.queryToString(lsQuery).equals("t")) {
				
				lsQuery = "SELECT now() < date_id FROM op_grl_set_date";
				
				if(DBPostgres.queryToString(lsQuery).equals("t")) {
				
					lsQuery = "SELECT to_char(CAST((now() - time_less) AS DATE), 'YYYY-MM-DD') FROM op_grl_set_date";
					String lsToleranceDate = DBPostgres.queryToString(lsQuery);
					
					logger.info("lsToleranceDate:" + lsToleranceDate + "|");
					
					lsQuery = "SELECT year_no FROM ss_cat_time WHERE date_id = '" + lsToleranceDate + "'";
					String lsYear = DBPostgres.queryToString(lsQuery);
					
					logger.info("lsYear:" + lsYear + "|");
					
					lsQuery = "SELECT period_no FROM ss_cat_time WHERE date_id = '" + lsToleranceDate + "'";
					String lsPeriod = DBPostgres.queryToString(lsQuery);
					
					logger.info("lsPeriod:" + lsPeriod + "|");
					
					// weekId becomes week_no minus minor_week for the tolerance date; the
					// Inventory built below receives that same difference plus one.
					lsQuery = "SELECT week_no - minor_week('"+lsYear+"', '"+lsPeriod+"') FROM ss_cat_time WHERE date_id = '" + lsToleranceDate + "'";
					
					weekId = Integer.parseInt(DBPostgres.queryToString(lsQuery));
					
					// Runs the week query a second time only to log its text.
					logger.info("weekId:" + DBPostgres.queryToString(lsQuery) + "|");
					
					lsQuery = "SELECT to_char(CAST((now() - time_less) AS DATE), 'MMDDYY') FROM op_grl_set_date";

					// lsCurrDate and lsFMSDate now hold the tolerance date, as MMDDYY for SDC
					// lines and YY-MM-DD for FMS lines.
					lsCurrDate = DBPostgres.queryToString(lsQuery);					
					
					logger.info("lsCurrDate:" + lsCurrDate + "|");
					
					lsQuery = "SELECT to_char(CAST((now() - time_less) AS DATE), 'YY-MM-DD') FROM op_grl_set_date";
					
					lsFMSDate = DBPostgres.queryToString(lsQuery);
					
					logger.info("lsFMSDate:" + lsFMSDate + "|");
					
					// Rebuilds the Inventory for the tolerance date's year, period and week, so
					// findRecords below reads that period instead of the current one.
					lsQuery = "SELECT SUBSTR(CAST(year_no AS CHAR(4)),3),LPAD(CAST(period_no AS CHAR(2)),2,'0'),week_no - minor_week(year_no, period_no) + 1 FROM ss_cat_time WHERE date_id = '"+lsToleranceDate+"'";
						
					lsResult = DBPostgres.queryToString(lsQuery, "", ",");
						
					laDate = lsResult.split(",");
					
					logger.info("lsResult:" + laDate[0] +  "|" + laDate[1] + "|" + laDate[2] +  "|");
					
					// Inicializamos el inventario
					inventory = new Inventory(laDate[0], laDate[1], laDate[2]);
					
				}//Fin now() < date_id
			}//Fin current_date = date_limit
		
			// dayId is only logged, but a non-numeric result from getDayOfWeek throws and aborts
			// the whole transfer through the catch block.
			int dayId = getDayOfWeek();
		
			logger.info("Day ID: " + dayId);
		
			
		
	
			// Each row gives an inventory key and its transferred quantity; an empty result leads
			// to the warning branch below.
			lsQuery = "SELECT inv_id, inventory_quantity FROM op_grl_transfer_detail WHERE transfer_id=" + quoteLiteral(psTransferId);
			String[][] laResult = DBPostgres.queryToMatrix(lsQuery);
			
			logger.info("Se encontraron los siguientes datos de la consulta " + lsQuery + ":");
			
			// prepare arrays
			String[] laInvKeys = new String[laResult.length];
			float[] laTransfer = new float[laResult.length];
                        
                        for (int rowId = 0; rowId < laResult.length; ++rowId) {
                            logger.info(rowId + ".- Inv Id: [" + laResult[rowId][0] + "]; Cantidad: [" + laResult[rowId][1] + "]");
                            // The trimmed key is what findRecords receives and what indexOf
                            // compares against later.
                            laInvKeys[rowId] = laResult[rowId][0].trim(); // Trimed key
                            // A null or non-numeric quantity throws NullPointerException or
                            // NumberFormatException, caught below.
                            laTransfer[rowId] = Float.parseFloat(laResult[rowId][1]);
                        }// Fin for rowId

                        Record[] records = inventory.findRecords(laInvKeys);

                        if (records.length > 0) {
                            //mantiene llave de tienda
                            String lsRemoteStore = Str.padZero(psRemoteStore, 5);
                            // findRecords leaves out the keys that are not in invtran, so the
                            // quantity and the key are read from the row of the record's own key.
                            for (int rowId = 0; rowId < records.length; ++rowId) {
                                Record record = records[rowId];
                                // indexOf returns the first row holding the key, so a key repeated
                                // among detail rows always takes that first row's quantity; a key
                                // that is not found gives -1 and an index exception.
                                int liKeyRow = Arrays.asList(laInvKeys).indexOf(record.getProduct().getKey());
                                float transfers = laTransfer[liKeyRow];
                                float unitcost = record.getWeek(weekId).getSubproduct().getUnitcost();
                                String lsCode = Str.padLeft(laInvKeys[liKeyRow], 6);
                                String lsDescrip = Str.padLeft(record.getProduct().getDescription(), 21);
                                String lsDate = Str.padLeft(lsCurrDate, 9);
                                String lsQuantity = Str.getFormatted("%8.2f", transfers);
                                String lsUnitCost = Str.getFormatted("%8.2f", unitcost);

                                // Fields are store, code, description, MMddyy date, quantity, unit
                                // cost, remote store and transfer id; the space after the remote
                                // store's comma is part of the line.
                                String lsSDCRecord = lsLocalStore + ","
                                         + lsCode + ","
                                         + lsDescrip + ","
                                         + lsDate + ","
                                         + lsQuantity + ","
                                         + lsUnitCost + ","
                                         + lsRemoteStore + ", "
                                         + psTransferId;

                                lfSDCFile.write(lsSDCRecord);
                                // Writing 10 appends a line feed, ending the record.
                                lfSDCFile.write(10);

                                // FMS
                                lsCode = Str.padLeft(laInvKeys[liKeyRow], 5);
                                lsQuantity = Str.getFormatted("%9.2f", transfers);
                                lsUnitCost = Str.getFormatted("%15.2f", unitcost);

                                // FMS lines use a 5-wide code, the YY-MM-DD date and wider numeric
                                // fields, and end with a comma after the remote store.
                                String lsFmsRecord = lsCode + ","
                                        + lsFMSDate + ","
                                        + lsQuantity + ","
                                        + lsLocalStore + ","
                                        + lsUnitCost + ", "
                                        + lsRemoteStore + ",";

                                lfFMSFile.write(lsFmsRecord);
                                lfFMSFile.write(10);
                            }
                            // Both writers are closed before the scripts start, so all lines are
                            // flushed first; because they were opened in append mode, later runs
                            // that resolve to the same names add to the same files.
                            lfSDCFile.close();
                            lfFMSFile.close();
                            String lsPathShell = "/usr/bin/ph/mail2222.s";
                            String[] laSDCCommand = {lsPathShell, psTransferId, lsTransferType, lsRemoteStore, lsLocalStore};

                            // The first script receives transfer id, type "1", remote and local
                            // store, and is not waited for; only the second script's output is
                            // read.
                            Process process = Runtime.getRuntime().exec(laSDCCommand);

                            inventory.backup();

                            String[] laPFSCommand = {"/usr/local/tomcat/webapps/ROOT/Scripts/upd_invtran.s"};

                            process = Runtime.getRuntime().exec(laPFSCommand);
                            // Reading stdout until it closes makes this method wait for
                            // upd_invtran.s to finish its output, logging each line; stderr is not
                            // read.
                            BufferedReader br = new BufferedReader(new InputStreamReader(process.getInputStream()));
                            String line;
                            while ((line = br.readLine()) != null) {
                                logger.info(line);
                            }
                            saved = true;
                        } else {
                            // No matching inventory records: no line is written, no script runs
                            // and false is returned.
                            System.out.println("No se encontraron registros para la transferencia " + psTransferId);
                            logger.warning("No se encontraron registros para la transferencia " + psTransferId);
                        }
		}catch(Exception e) {
			String error = "savedInputTransfer() exception " + e.getMessage() + "\n\t";

			for(StackTraceElement stack : e.getStackTrace()) {

				// Only stack frames from com.evnovel packages are kept, to keep the log short.
				if(stack.toString().startsWith("com.evnovel")) {
					error += stack + "\n\t";
				}// Fin si stack.toString().startsWith("com.evnovel")
			}//Fin for

			logger.severe(error);
		}
		return saved;
	}
	
	
	/**
	 * Returns /usr/bin/ph/rpcost/ plus the YY-MM-DD confirm date of the transfer plus .fms, or the
	 * tolerance date when today is date_limit.
	 */
	private String getFmsFileName(final String transfer_id) {
		String lsQuery = "SELECT to_char(date_id, 'YY-MM-DD') from op_grl_confirm_transfer where transfer_id=" + quoteLiteral(transfer_id);
		String lsCurrDate = DBPostgres.queryToString(lsQuery);
		
		lsQuery = "SELECT current_date = date_limit FROM op_grl_set_date";
		
		if(DBPostgres.queryToString(lsQuery).equals("t")) {
		
			lsQuery = "SELECT to_char(CAST((now() - time_less) AS DATE), 'YY-MM-DD') FROM op_grl_set_date";
	
			lsCurrDate = DBPostgres.queryToString(lsQuery);
		}// Fin if current_date = date_limit
		
		
		String lsFilename = "/usr/bin/ph/rpcost/"+lsCurrDate+".fms";
		
		logger.info("lsFilename:" + lsFilename);

		return lsFilename;
	}// Fin getFmsFileName

	/** 
	 * Convierte un valor en una literal de texto para SQL.
	 * 
	 * @param psValue	El valor.
	 * @return			La literal entre comillas.
	 */
	private static String quoteLiteral(final String psValue) {
		// A null value becomes the unquoted SQL keyword NULL rather than a string literal.
		if (psValue == null) {
			return "NULL";
		}
		// Backslashes are doubled and each single quote becomes two, e.g. a'b becomes 'a''b'.
		return "'" + psValue.replace("\\", "\\\\").replace("'", "''") + "'";
	}
	
	/** 
	 * Obtiene el id del día de la semana del tiempo actual.
	 * 
	 * @return	El id del día de la semana.
	 */
	private int getDayOfWeek() {

		String dayOfWeek = "";

		String lsQuery = "SELECT current_date = date_limit FROM op_grl_set_date";

		// When today is date_limit, the day comes from ss_cat_time for the tolerance date with
		// weekday_id reduced by one; otherwise it comes from the database function current_day().
		if (DBPostgres.queryToString(lsQuery).equals("t")) {

			lsQuery = "SELECT to_char(CAST((now() - time_less) AS DATE), 'YYYY-MM-DD') FROM op_grl_set_date";
			String lsToleranceDate = DBPostgres.queryToString(lsQuery);

			lsQuery = "SELECT weekday_id-1 FROM ss_cat_time WHERE date_id = '" + lsToleranceDate + "'";
			dayOfWeek = DBPostgres.queryToString(lsQuery);

		} else {

			lsQuery = "SELECT current_day()";
			dayOfWeek = DBPostgres.queryToString(lsQuery, "", "");
		}
		logger.info("dayOfWeek:" + dayOfWeek);
		
		// An empty or non-numeric result makes parseInt throw NumberFormatException to the caller.
		return Integer.parseInt(dayOfWeek);
	}

	/** 
	 * Obtiene la ruta del archivo dim.XXyyy.
	 * 
	 * @param psLocalStore		El Id de la tienda local.
	 * @param psTransferId		El Id de la transferencia.
	 * @return					La ruta al archivo dim.XXyyy.
	 */
	private String getDimFileName(final String psLocalStore, final String psTransferId) {

		String filename = psLocalStore + "dim." + getSDCExtension(psTransferId);
		
		return "/usr/fms/op/rpts/sdc_dim/" + filename;
	}

	
	/** 
	 * Obtiene la extension para el archivo dim.XXyyy.
	 * 
	 * @return	La extension del archivo.
	 */
	private String getSDCExtension(final String psTransferId) {

		// Current date
		Calendar loToday = Calendar.getInstance();

		// gets month and day components
		int month = loToday.get(Calendar.MONTH) + 1;
		int day = loToday.get(Calendar.DAY_OF_MONTH);
		// The hour drives the early-morning rule below that moves the transfer to the previous
		// day.
		int hour = loToday.get(Calendar.HOUR_OF_DAY);
		
		// lsMonth and lsDay come from the local clock, while lsTransferMonth and lsTransferDay come
		// from the transfer's date in the database.
		String lsMonth = "" + month;
		
		// Months 1 to 9 stay one digit and 10, 11, 12 become a, b, c, so the month is always one
		// character; month 11 gives "b".
		switch(month) {
			case(10): lsMonth = "a"; break;
			case(11): lsMonth = "b"; break;
			case(12): lsMonth = "c"; break;
		}
		
		String lsTransferMonth, lsDay, lsTransferDay;
		// The day is zero-padded, so 5 gives "05" and the extension is always three characters,
		// such as b05.
		if(day < 10) {
			lsDay = "0" + day;
		}else {
			lsDay = "" + day;
		}// Fin if day < 10
			
		String lsQuery;
		
		// Encodes the stored transfer month the same way: a, b, c for 10 to 12, else the second
		// character of MM, so 07 gives 7.
		lsQuery = "SELECT (CASE WHEN to_char(date_id, 'MM') = '10' THEN 'a' WHEN to_char(date_id, 'MM') = '11' then 'b' WHEN to_char(date_id, 'MM') = '12' then 'c' ELSE SUBSTRING(to_char(date_id, 'MM'),2,1) END) FROM op_grl_confirm_transfer WHERE transfer_id =" + quoteLiteral(psTransferId);

		lsTransferMonth = DBPostgres.queryToString(lsQuery);

		lsQuery = "SELECT to_char(date_id, 'DD') from op_grl_confirm_transfer WHERE transfer_id = " + quoteLiteral(psTransferId); 
	
		lsTransferDay = DBPostgres.queryToString(lsQuery);

		lsQuery = "SELECT current_date = date_limit FROM op_grl_set_date";
		
		// When today is date_limit, the tolerance date replaces the stored transfer date in the
		// comparison.
		if(DBPostgres.queryToString(lsQuery).equals("t")) {
		
			lsQuery = 	"SELECT (CASE WHEN to_char((now() - time_less), 'MM') = '10' THEN 'a' WHEN to_char((now() - time_less), 'MM') = '11' then 'b' WHEN to_char((now() - time_less), 'MM') = '12' then 'c' ELSE SUBSTRING(to_char((now() - time_less), 'MM'),2,1) END) FROM op_grl_set_date ";
		
			lsTransferMonth = DBPostgres.queryToString(lsQuery);
		
			lsQuery = "SELECT to_char(CAST((now() - time_less) AS DATE), 'DD') FROM op_grl_set_date ";
  
			lsTransferDay = DBPostgres.queryToString(lsQuery);
		}// Fin current_date = date_limit
	
		logger.info("lsMonth: [" + lsMonth + "] lsmonth: [" + lsTransferMonth + "] lsDay: [" +  lsDay + "] lsday: [" + lsTransferDay + "]");
		
		// A match means the compared date equals today's local month and day; the code is kept
		// unless the hour rule applies.
		if(lsMonth.equals(lsTransferMonth) && lsDay.equals(lsTransferDay)) {

			// Entre las 3 y las 5 horas la transferencia se registra con la fecha del día anterior
			if(hour > 2 && hour < 6) {

				// Calendar handles the month rollover, so month 10 day 1 becomes month 9 day 30
				// and the extension becomes 930.
				loToday.add(Calendar.DAY_OF_YEAR, -1);

				month = loToday.get(Calendar.MONTH) + 1;
				day = loToday.get(Calendar.DAY_OF_MONTH);
				// Same one-character month encoding as the switch above, taken from "abc" by
				// offset.
				lsMonth = (month < 10) ? "" + month : "" + "abc".charAt(month - 10);

				if(day < 10) {
					lsDay = "0" + day;
				}else {
					lsDay = "" + day;
				}// Fin if day < 10

				logger.info("Actualizando la fecha de la transferencia " + psTransferId + " por la hora");

				// The stored time of day is kept and only the date part of date_id is replaced.
				lsQuery = "SELECT to_char(date_id, 'HH24:MI:SS'), date_id FROM op_grl_confirm_transfer where transfer_id=" + quoteLiteral(psTransferId);

				String lsTime = DBPostgres.queryToString(lsQuery);

				logger.info("Se obtiene la hora " + lsTime);

				String mm = (month < 10)? "0" + month : "" + month;

				// Both tables receive the same timestamp built from the shifted local date; only
				// this first update's result is logged.
				lsQuery = "UPDATE op_grl_confirm_transfer set date_id=" + quoteLiteral(loToday.get(Calendar.YEAR) + "-" + mm + "-" + lsDay + " " + lsTime) + " WHERE transfer_id=" + quoteLiteral(psTransferId);

				logger.info("Query de actualización:\n" + lsQuery);

				boolean lbInst = DBPostgres.insert(lsQuery);

				if(lbInst)
					logger.info("Se actualizó la fecha de la transferencia");
				else
					logger.info("No se pudo actualizar la transferencia " + psTransferId);

				lsQuery = "UPDATE op_grl_transfer set date_id=" + quoteLiteral(loToday.get(Calendar.YEAR) + "-" + mm + "-" + lsDay + " " + lsTime) + " WHERE transfer_id=" + quoteLiteral(psTransferId);

				DBPostgres.insert(lsQuery);

				// Returning the shifted code keeps the file extension in step with the date just
				// written.
				lsTransferMonth = lsMonth;

				lsTransferDay = lsDay;
			}// Fin hour > 2 && hour < 6
		} else {

			// On a mismatch the transfer's date_id in both tables is rewritten to today's local
			// date with its original time, and today's code is returned.
			logger.info("Actualizando la fecha de la transferencia " + psTransferId);

			lsQuery = "SELECT to_char(date_id, 'HH24:MI:SS'), date_id FROM op_grl_confirm_transfer where transfer_id=" + quoteLiteral(psTransferId);
			
			String lsTime = DBPostgres.queryToString(lsQuery);

			logger.info("Se obtiene la hora " + lsTime);

			String mm = (month < 10)? "0" + month : "" + month;		
						
			lsQuery = "UPDATE op_grl_confirm_transfer set date_id=" + quoteLiteral(loToday.get(Calendar.YEAR) + "-" + mm + "-" + lsDay + " " + lsTime) + " WHERE transfer_id=" + quoteLiteral(psTransferId);
			
			logger.info("Query de actualización:\n" + lsQuery);
			
			boolean lbInst = DBPostgres.insert(lsQuery);
			
			if(lbInst)
				logger.info("Se actualizó la fecha de la transferencia");
			else
				logger.info("No se pudo actualizar la transferencia " + psTransferId);
			
			lsQuery = "UPDATE op_grl_transfer set date_id=" + quoteLiteral(loToday.get(Calendar.YEAR) + "-" + mm + "-" + lsDay + " " + lsTime) + " WHERE transfer_id=" + quoteLiteral(psTransferId);
			
			DBPostgres.insert(lsQuery);
			
			lsTransferMonth = lsMonth;
			
			lsTransferDay = lsDay;
		}
		
		// The result is the month character plus the two-digit day, e.g. month 11 day 5 gives b05.
		return lsTransferMonth + lsTransferDay;
	}

}
