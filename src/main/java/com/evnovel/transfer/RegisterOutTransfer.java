package com.evnovel.transfer;

import com.evnovel.transfers.commons.Log;
import com.evnovel.transfers.commons.Record;
import com.evnovel.transfers.commons.Str;
import com.evnovel.transfers.database.DBPostgres;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

import galronix.inventory.Inventory;

/**
 * Esta Clase se encarga de ingresar los datos de la transferencia de la salida de mercancia
 * en el inventario
 */
public class RegisterOutTransfer
{

	private Log logger = new Log("ServTrans");

	/**
	 * Metodo que se encarga de validar si la recepcion existe y despues de eso 
	 * hace el guardado de la informacion.
	 * @param psTransferId id de la transferencia
	 * @return Cadena con el resultado de la transferecia
	 */
	public String transferOK(String psTransferId, String psLocalStore, String psRemoteStore)
	{
		//Declarando las variables a usarse
		String lsQuery;
		String lsStatus;
		try
		{
			//Generando la consulta a la base
			lsQuery = "SELECT COUNT(*) FROM op_grl_transfer_detail WHERE transfer_id="
				+ toTransferIdLiteral(psTransferId);
			logger.info("RegisterOutTransfer.transferOK:30 lsQuery= " + lsQuery);

			//Obteniendo el resultado de la query
			lsStatus = DBPostgres.queryToString(lsQuery);
			// A null or non-numeric count throws NumberFormatException and is returned as "Error
			// ..." by the catch block.
			logger.info("RegisterOutTransfer.transferOK:33 lsStatus= " + lsStatus);

			//Si se obtiene las informacion de la transferencia...
			if (Integer.parseInt(lsStatus) > 0)
			{
				String resultOk = "";
				//Se ingresa las estadisticas de las tiendas en el inventario
				lsQuery = "SELECT add_otransfer_inv(" + toTransferIdLiteral(psTransferId) + ")";
				// The file is written and mailed and the inventory is updated here, before
				// add_otransfer_inv runs below. The string built above is only the query text.
				resultOk = savedOutputTransfer(psTransferId, psLocalStore, psRemoteStore);
				logger.info("RegisterOutTransfer.transferOK:47 Resultado de guardado de información de la transferencia: " + resultOk);
				logger.info("RegisterOutTransfer.transferOK:49 Query despues de la generación de archivo invtran: " + lsQuery);

				lsStatus = DBPostgres.queryToString(lsQuery);

				// A non-positive result from add_otransfer_inv only logs a warning and the return
				// value depends on resultOk alone. A non-integer result goes to the catch block
				// instead.
				if (Integer.parseInt(lsStatus) <= 0)
					logger.warning("RegisterOutTransfer.transferOK:53 La transferencia " + psTransferId + " no se ingreso en inv.");
				//Si se inserto en el inventario...
				
				if (resultOk.equals("OK"))
					return "OK";
				else
					return resultOk;
			}
			else
			{
				logger.severe("RegisterOutTransfer.transferOK:63 No se encuentra el registro con el transfer_id " + psTransferId);
				return "No se encuentra el registro con el transfer_id " + psTransferId;
			}
		}
		catch (Exception e)
		{
			String error = "Error: " + e.getMessage() + "\n\t";
			for (int i = 0; i < e.getStackTrace().length; i++)
			{
				StackTraceElement stack = e.getStackTrace()[i];
				// Only frames from com.evnovel and galronix classes are kept, so the log shows this
				// program's call path.
				if (stack.toString().startsWith("com.evnovel") || stack.toString().startsWith("galronix"))
					error += stack + "\n\t";
			}
			logger.severe("RegisterOutTransfer.transferOK:77 " + error);
			return "Error " + e.getMessage();
		}
	}

	/**
	 * Metodo que se encarga de ingresar los datos de la transferencia en el inventario
	 * @param psTransferId id de la transferencia.
	 * @param psLocalStore tienda loacl
	 * @param psRemoteStore tienda remota
	 * @return variable con el resultado del guardado.
	 */
	public String savedOutputTransfer(String psTransferId, String psLocalStore, String psRemoteStore)
	{
		//		Registro de inicio
		logger.info("RegisterOutTransfer.savedOutputTransfer:85 Se inicia el ingreso en el inventario...");
		//Variables a usarse
		String respuesta = "";
		String lsTransferType = "0";
		String lsLocalStore = Str.padZero(psLocalStore, 5);

		try
		{
			String lsSDCFile = getDexFileName(lsLocalStore, psTransferId);
			// Append mode means a second run for the same store and extension adds lines to the
			// existing file. The file is created even when no records follow.
			FileWriter lfSDCFile = new FileWriter(lsSDCFile, true);

			String lsYear = Inventory.getCurrentYear();
			String lsPeriod = Inventory.getCurrentPeriod();
			String lsWeek = Inventory.getCurrentWeek();

			DateFormat loDateFormat = new SimpleDateFormat("MMddyy");
			String lsCurrDate = loDateFormat.format(new Date());

			Inventory inventory = new Inventory(lsYear, Str.padZero(lsPeriod, 2), lsWeek);
			int weekId = inventory.getWeekId();
			int dayId;

			String lsQuery = "SELECT current_date = date_limit FROM op_grl_set_date";
			String lsStatus = DBPostgres.queryToString(lsQuery);
			if (lsStatus.equals("t"))
			{
				lsQuery = "SELECT now() < date_id FROM op_grl_set_date";
				lsStatus = DBPostgres.queryToString(lsQuery);
				// Year, period, week and file date come from now minus time_less only while now is
				// still before date_id on the limit day. Otherwise the current inventory values
				// stay.
				if (lsStatus.equals("t"))
				{
					lsQuery = "SELECT to_char(CAST((now() - time_less) AS DATE), 'YYYY-MM-DD') FROM op_grl_set_date";
					String lsToleranceDate = DBPostgres.queryToString(lsQuery);
					lsQuery = "SELECT year_no FROM ss_cat_time WHERE date_id = '" + lsToleranceDate + "'";
					lsYear = DBPostgres.queryToString(lsQuery);
					lsQuery = "SELECT period_no FROM ss_cat_time WHERE date_id = '" + lsToleranceDate + "'";
					lsPeriod = DBPostgres.queryToString(lsQuery);
					lsQuery = "SELECT week_no - minor_week('" + lsYear + "', '" + lsPeriod + "') + 1 FROM ss_cat_time WHERE date_id = '" + lsToleranceDate + "'";
					lsWeek = DBPostgres.queryToString(lsQuery);

					// The file date follows the same shifted day as the period used.
					lsQuery = "SELECT to_char(CAST((now() - time_less) AS DATE), 'MMDDYY') FROM op_grl_set_date";
					lsCurrDate = DBPostgres.queryToString(lsQuery);
					// Unlike lsWeek this has no +1, so weekId is zero-based while the Inventory
					// gets a one-based week. For example, when week_no equals minor_week, lsWeek
					// is "1" and weekId is 0.
					lsQuery = "SELECT week_no - minor_week('" + lsYear + "', '" + lsPeriod
						+ "') FROM ss_cat_time WHERE date_id = '" + lsToleranceDate + "'";
					// substring(2) keeps the last two characters of a four-character year.
					logger.info("RegisterOutTransfer.savedOutputTransfer:143 Inicializando el inventario con los datos: " + lsYear.substring(2) + ","
						+ Str.padZero(lsPeriod, 2) + "," + lsWeek);
					inventory = new Inventory(lsYear.substring(2), Str.padZero(lsPeriod, 2), lsWeek);
					weekId = Integer.parseInt(DBPostgres.queryToString(lsQuery));
				}
			}
			else
			{
				// Every later path sets respuesta again, so this branch leaves only the log line
				// and the transfer is processed with the current period.
				logger.warning("La fecha de traspaso excedio la fecha de tolerancia");
				respuesta = "La fecha de traspaso excedio la fecha de tolerancia";
			}

			// dayId is zero-based and indexes getDay together with weekId.
			dayId = getDayOfWeek(psTransferId);
			logger.info("Se ingresará el traspaso en el día: "+dayId);
			// Obteniendo los registros a usarse en el inventario...
			lsQuery = "SELECT inv_id, inventory_quantity, upper(inventory_unit_measure) FROM op_grl_transfer_detail WHERE transfer_id="
				+ toTransferIdLiteral(psTransferId);
			logger.info("RegisterOutTransfer.savedOutputTransfer:160 " + lsQuery);
			String[][] laResult = DBPostgres.queryToMatrix(lsQuery);

			//Obteniendo la informacion a exportar al archivo SCD
			String[] laInvKeys = new String[laResult.length];
			float[] laTransfer = new float[laResult.length];
			String[] units = new String[laResult.length];

			for (int rowId = 0; rowId < laResult.length; rowId++)
			{
				laInvKeys[rowId] = laResult[rowId][0].trim();
				// A non-numeric quantity throws here and the transfer returns an error before any
				// line is written.
				laTransfer[rowId] = Float.parseFloat(laResult[rowId][1]);
				units[rowId] = laResult[rowId][2].trim();
			}
			//Obteniendo todos los datos necesarios para generar el dex
			Record[] records = inventory.findRecords(laInvKeys);

			logger.info("RegisterOutTransfer.savedOutputTransfer:184 Escribiendo en el archivo: " + lsSDCFile);
			if (records.length > 0)
			{
				String lsRemoteStore = Str.padZero(psRemoteStore, 5);
				float currTransfers;
				float currReceipts;
				float transfers;
				// Actualizando los datos traspaso en el inventario
				for (int rowId = 0; rowId < records.length; rowId++)
				{
					Record record = records[rowId];
					// findRecords leaves out the keys that are not in invtran, so quantity, key and
					// unit are read from the row of the record's own key.
					int liKeyRow = Arrays.asList(laInvKeys).indexOf(record.getProduct().getKey());

					currTransfers = record.getWeek(weekId).getDay(dayId).getTransfers();
					currReceipts = record.getWeek(weekId).getDay(dayId).getReceipts();
					transfers = laTransfer[liKeyRow];
					float unitcost = record.getWeek(weekId).getSubproduct().getUnitcost();

					// The outgoing quantity moves from receipts to transfers for that day. For
					// example, receipts 10 and transfers 2 with a quantity of 3 become 7 and 5.
					records[rowId].getWeek(weekId).getDay(dayId).setReceipts(currReceipts - transfers);
					records[rowId].getWeek(weekId).getDay(dayId).setTransfers(currTransfers + transfers);

					// Formateando la informacion
					String lsCode = Str.padLeft(laInvKeys[liKeyRow], 6);
					String lsDescrip = Str.padLeft(record.getProduct().getDescription(), 21);
					String lsDate = Str.padLeft(lsCurrDate, 9);
					// Eight characters wide with two decimals, so 3.5 becomes "    3.50".
					String lsQuantity = Str.getFormatted("%8.2f", transfers);
					String lsUnitCost = Str.getFormatted("%8.2f", unitcost);
					String lsUnitMeasure = units[liKeyRow];

					// Generando el registro
					String lsRecord = lsLocalStore + "," + lsCode + "," + lsDescrip + "," + lsDate + "," + lsQuantity + "," + lsUnitCost + ", "
						+ lsRemoteStore + ", " + lsUnitMeasure + ", " + psTransferId;

					// Escribiendo el registro
					lfSDCFile.write(lsRecord);
					// Writes the single character 10, a line feed, whatever the platform separator
					// is.
					lfSDCFile.write(10);
				}

				logger.info("RegisterOutTransfer.savedOutputTransfer:220 Finalizo la escritura en el archivo");

				//Cerrando y enviando el archivo por correo
				lfSDCFile.close();

				String lsPathShell = "/usr/bin/ph/mail2222.s";
				// The script receives transfer id, transfer type, remote store and local store in
				// this order.
				String[] laSDCCommand = {lsPathShell, psTransferId, lsTransferType, lsRemoteStore, lsLocalStore};
				logger.info("RegisterOutTransfer.savedOutputTransfer:232 Se ejecuta script de envio de correo");

				Process process = Runtime.getRuntime().exec(laSDCCommand);

				BufferedReader br = new BufferedReader(new InputStreamReader(process.getInputStream()));
				BufferedReader bre = new BufferedReader(new InputStreamReader(process.getErrorStream()));
				String line;
				while ((line = br.readLine()) != null)
					logger.info(line);

				while ((line = bre.readLine()) != null)
					logger.severe(line);

				logger.info(this.getClass().getName() + ":249 Creando respaldo del inventario");
				// The backup is taken before updateRecords, so it holds the inventory as it was
				// before this transfer.
				inventory.backup();

				// Actualiza el inventario con los nuevos registros
				if (inventory.updateRecords(records) > 0)
				{
					logger.info(RegisterOutTransfer.class.getName() + ".savedOutputTransfer:253 Se actualizaron correctamente los registros en el inventario");
					respuesta = "OK";
				}
				else
				{
					logger.warning(RegisterOutTransfer.class.getName() + ".savedOutputTransfer:285 No se actualizaron los registros");
					respuesta = "No se actualizaron los registros";
				}
			}
			else
			{
				logger.warning(RegisterOutTransfer.class.getName() + ".savedOutputTransfer:262 No hay registros para la transferencia");
				respuesta = "No hay registros para la transferencia";
			}
		}
		catch (Exception e)
		{
			String error = "savedOutputTransfer() & writing files exception " + e.getMessage() + "\n";
			for (int i = 0; i < e.getStackTrace().length; i++)
			{
				StackTraceElement stack = e.getStackTrace()[i];
				if (stack.toString().startsWith("com.evnovel"))
					error += stack + "\n";
			}
			logger.severe(RegisterOutTransfer.class.getName() + ".savedOutputTransfer:275 " + error);
			respuesta = "Error " + e.getMessage();
		}
		return respuesta;
	}

	/**
	 * Metodo que se encarga de generar el nombre del archivo de exportacion de datos.
	 * @param psLocalStore tienda local
	 * @param psTransferId id de la transferencia
	 * @return nombre del archivos exportacion
	 */
	private static String toTransferIdLiteral(String psTransferId)
	{
		// Parsing as a long leaves only a plain integer in the SQL text. Blanks and leading zeros
		// are dropped, so " 0042 " becomes "42", and an empty or non-numeric id throws
		// NumberFormatException.
		return String.valueOf(Long.parseLong(psTransferId.trim()));
	}

	/**
	 * Builds the path from the padded store and getSDCExtension, which may also rewrite the
	 * transfer dates in the database.
	 */
	private String getDexFileName(String psLocalStore, String psTransferId)
	{
		// Obteniendo el sufigo para el archivos
		String filename = psLocalStore + "dex." + getSDCExtension(psTransferId);
		// For store "00042" and extension "a07" this gives /usr/fms/op/rpts/sdc_dex/00042dex.a07.
		return "/usr/fms/op/rpts/sdc_dex/" + filename;
	}

	/**
	 * Metodo que obtiene la extensión necesaria para el archivo
	 * @return variable compuesta por el mes y el dia del mes de la transferencia, si es mes
	 * 10, 11 y 12 se sustituyen sus valores por a, b y c respectivamente.
	 */
	private String getSDCExtension(String psTransferId)
	{
		Calendar calendar = Calendar.getInstance();
		// Calendar.MONTH counts from 0, so one is added to get 1 to 12.
		int month = calendar.get(Calendar.MONTH) + 1;
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		int dayW= calendar.get(Calendar.DAY_OF_WEEK);
		int hour=calendar.get(Calendar.HOUR_OF_DAY);
		String lsTransferKey = toTransferIdLiteral(psTransferId);
		String lsMonth = month + "";
		String lsDay;
		boolean changeDate = true;

		//Si la fecha de la transferencia ya se había cambiado antes, ya no se cambia
		File fileDate = new File("/tmp/Date"+psTransferId);
		if(fileDate.exists())
			if(fileDate.length()>0)
				changeDate=false;

		// Generando el mes
		switch (month)
		{
			case 10:
				lsMonth = "a";
				break;
			case 11:
				lsMonth = "b";
				break;
			case 12:
				lsMonth = "c";
				break;
		}

		//Generando el día
		if (day < 10)
			lsDay = "0" + day;
		else
			lsDay = day + "";

		String lsQuery=
			"SELECT (CASE" +
			" WHEN to_char(date_id, 'MM') = '10' THEN 'a'" +
			" WHEN to_char(date_id, 'MM') = '11' then 'b'" +
			" WHEN to_char(date_id, 'MM') = '12' then 'c'" +
			" ELSE SUBSTRING(to_char(date_id, 'MM'),2,1)" +
			" END)" +
			" FROM op_grl_confirm_transfer WHERE transfer_id ="+lsTransferKey;

		String lsTransferMonth=DBPostgres.queryToString(lsQuery);

		lsQuery="SELECT to_char(date_id, 'DD') from op_grl_confirm_transfer WHERE transfer_id = "+lsTransferKey;
		String lsTransferDay=DBPostgres.queryToString(lsQuery);

		lsQuery = "SELECT current_date = date_limit FROM op_grl_set_date";
		String lsStatus = DBPostgres.queryToString(lsQuery);
		// On the limit day the expected month and day come from now minus time_less instead of the
		// confirmation date.
		if (lsStatus.equals("t"))
		{
			lsQuery = 
				"SELECT (CASE" +
				" WHEN to_char((now() - time_less), 'MM') = '10' THEN 'a'" +
				" WHEN to_char((now() - time_less), 'MM') = '11' then 'b'" +
				" WHEN to_char((now() - time_less), 'MM') = '12' then 'c'" +
				" ELSE SUBSTRING(to_char((now() - time_less), 'MM'),2,1) END)" +
				" FROM op_grl_set_date ";
			lsTransferMonth = DBPostgres.queryToString(lsQuery);
			lsQuery="SELECT to_char(CAST((now() - time_less) AS DATE), 'DD') FROM op_grl_set_date ";
			lsTransferDay=DBPostgres.queryToString(lsQuery);
		}
		//Si se cambian las fechas si se obtiene el tiempo 
		if(changeDate)
		{
			logger.info("lsMonth: [" + lsMonth + "] lsmonth: [" + lsTransferMonth + "] " + "lsDay: [" + lsDay + "] lsday: [" + lsTransferDay + "]");
			//Validando si se cambiara la fecha
			if(!lsMonth.equals(lsTransferMonth)||!lsDay.equals(lsTransferDay))
			{
				// On Tuesdays a mismatched confirmation date is left as it is.
				if(dayW!=Calendar.TUESDAY)
				{
					logger.info("Actualizando la fecha de la transferencia "+psTransferId);

					lsQuery="SELECT to_char(date_id, 'HH24:MI:SS'), date_id FROM op_grl_confirm_transfer where transfer_id="+lsTransferKey;
					String lsTime=DBPostgres.queryToString(lsQuery);	//Tiempo de la conficmacion
					logger.info("Se obtiene la hora "+lsTime);

					// The SQL literal needs a two-digit month, unlike lsMonth, so 7 becomes "07".
					String mm=(month<10)?"0"+month:month+"";  
					lsQuery=
						"UPDATE op_grl_confirm_transfer set date_id='"+calendar.get(Calendar.YEAR)+"-"+mm+"-"+lsDay+" "+lsTime+""+
						"' WHERE transfer_id="+lsTransferKey;
					logger.info ("Query de actualización:\n"+lsQuery);

					boolean lbInst = DBPostgres.insert(lsQuery);
					if(lbInst)
						logger.info("Se actualizó la fecha de la transferencia");
					else
						logger.info("No se pudo actualizar la transferencia "+psTransferId);

					lsQuery="UPDATE op_grl_transfer set date_id='"+calendar.get(Calendar.YEAR)+"-"+mm+"-"+lsDay+" "+lsTime+"' WHERE transfer_id="+lsTransferKey;
					DBPostgres.insert(lsQuery);

					// After the update the extension uses the new month and day.
					lsTransferMonth=lsMonth;
					lsTransferDay=lsDay;
				}
				else
					logger.info("El dia ingreso es martes, no se cambia la fecha");
			}
			else
			{
				//Se valida si la hora es mayor a las 2 y menor a las 6 AM
				if(hour>2&&hour<6)
				{
					//Con la hora en rango se toma el dia anterior y se cambia el mes y el dia
					calendar.add(Calendar.DAY_OF_YEAR,-1);
					month = calendar.get(Calendar.MONTH) + 1;
					day = calendar.get(Calendar.DAY_OF_MONTH);
					lsMonth = (month < 10) ? month + "" : "abc".charAt(month - 10) + "";
					if (day < 10)
						lsDay = "0" + day;
					else
						lsDay = day + "";

					logger.info("Actualizando la fecha de la transferencia "+psTransferId+" por la hora");

					lsQuery="SELECT to_char(date_id, 'HH24:MI:SS'), date_id FROM op_grl_confirm_transfer where transfer_id="+lsTransferKey;
					String lsTime=DBPostgres.queryToString(lsQuery);	//Tiempo de la conficmacion
					logger.info("Se obtiene la hora "+lsTime);

					String mm=(month<10)?"0"+month:month+"";  
					lsQuery=
						"UPDATE op_grl_confirm_transfer set date_id='"+calendar.get(Calendar.YEAR)+"-"+mm+"-"+lsDay+" "+lsTime+""+
						"' WHERE transfer_id="+lsTransferKey;
					logger.info ("Query de actualización:\n"+lsQuery);
					
					boolean lbInst = DBPostgres.insert(lsQuery);
					if(lbInst)
						logger.info("Se actualizó la fecha de la transferencia");
					else
						logger.info("No se pudo actualizar la transferencia "+psTransferId);

					lsQuery="UPDATE op_grl_transfer set date_id='"+calendar.get(Calendar.YEAR)+"-"+mm+"-"+lsDay+" "+lsTime+"' WHERE transfer_id="+lsTransferKey;
					DBPostgres.insert(lsQuery);


					lsTransferMonth=lsMonth;
					lsTransferDay=lsDay;

				}
			}
		}
		else
			logger.info("No se cambia la fecha de la transferencia "+psTransferId);
		// One month character plus a two-digit day, e.g. "a07" for the 7th of October.
		return lsTransferMonth+lsTransferDay;
	}

	/**
	 * Metodo que devuelve el dia del a semana de la transferencia.
	 * @param pstransferId id de la transferencia.
	 * @return dia de la semana de la recepcion.
	 */
	private int getDayOfWeek(String pstransferId)
	{
		String dayOfWeek = "";

		String lsQuery = "SELECT current_date = date_limit FROM op_grl_set_date";
		String lsStatus = DBPostgres.queryToString(lsQuery);
		if (lsStatus.equals("t"))
		{
			lsQuery = "SELECT to_char(CAST((now() - time_less) AS DATE), 'YYYY-MM-DD') FROM op_grl_set_date";
			String lsToleranceDate = DBPostgres.queryToString(lsQuery);
			// Subtracting one gives the zero-based weekday index that getDay expects.
			lsQuery = "SELECT weekday_id-1 FROM ss_cat_time WHERE date_id = '" + lsToleranceDate + "'";
			dayOfWeek = DBPostgres.queryToString(lsQuery);
		}
		else
		{
			lsQuery = "SELECT weekday_id-1 FROM ss_cat_time where date_id = (select cast(to_char( date_id, 'YYYY-MM-DD') as date) from op_grl_confirm_transfer where transfer_id="+toTransferIdLiteral(pstransferId)+")";
			dayOfWeek = DBPostgres.queryToString(lsQuery,"","");
		}
		// An empty or non-numeric result throws NumberFormatException, which savedOutputTransfer
		// turns into an error result.
		return Integer.parseInt(dayOfWeek);

	}
}
