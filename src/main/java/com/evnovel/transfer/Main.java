/*
 * Records a transfer in the local store's PostgreSQL tables from two command-line arguments: an
 * option, where "0" means outgoing and any other value means incoming, and the "local|neighbor"
 * transfer id pair. First a log file under /tmp is prepared, and an existing one is backed up. The
 * ids are then parsed, and the two store ids are read from op_grl_confirm_transfer. An already
 * registered id is refused. The header and detail rows are copied, the header count is checked,
 * and the work is handed to RegisterOutTransfer.transferOK or
 * RegisterInTransfer.savedInputTransfer, with the header deleted and an inventory function called
 * when that step fails.
 */
package com.evnovel.transfer;

import com.evnovel.transfers.commons.Log;
import com.evnovel.transfers.database.DBPostgres;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.logging.FileHandler;

/**
 * Clase para registrar las transferencias en las bases de datos locales de cada
 * uno de los centros (salida y/o entrada)
 */
public class Main {
	public static void main(String[] args) {
		// With fewer than two arguments, the received arguments are echoed and usage is printed,
		// then the process exits with status 0.
		if (args.length < 2) {
			int cont = 1;
			for (String arg : args) {
				System.out.println("Arg " + cont + ": [" + arg + "]");
				cont++;
			}
			System.out.println("USAGE: JRegTrans [OPTION] [INFOTRANSFER]");
			System.out
					.println("\tOPTION:\n\t 0 Out Transfer\n\t 1 In Transfer");
			System.out
					.println("\tTRANSFERS ID: local transfer_id| neighbor transfer_id");
			System.exit(0);
		}
		// //////////////////////////////////////////////////////
		// / Se inicializa la bitácora
		// //////////////////////////////////////////////////////
		Log logger = new Log("ServTrans");
		try {
			// Pipes become underscores so the pair can sit inside a file name; for example,
			// "15|22" with option 0 gives /tmp/JRegTrans15_22_0.log.
			String ids = args[1].replaceAll("\\|", "_");
			System.out.println("IDs: " + ids);
			String fileLog = new StringBuilder()
					.append("/tmp/JRegTrans").append(ids).append("_")
					.append(args[0]).append(".log").toString();
			// Antes de crear la bitácora hacemos un respaldo del mismo si
			// existe
			File vFileLog = new File(fileLog);
			if (vFileLog.exists()) {
				// Hacemos un respaldo del log
				Calendar c = Calendar.getInstance();
				int hour = c.get(Calendar.HOUR_OF_DAY);
				int minute = c.get(Calendar.MINUTE);
				int second = c.get(Calendar.SECOND);
				// Hour, minute and second are appended without zero padding, so a backup made at
				// 09:05:07 gets the suffix ".bk_957".
				String fileBk = new StringBuilder().append(fileLog)
						.append(".bk_").append(hour).append(minute)
						.append(second).toString();
				System.out.println("Se crea respaldo del archivo: " + fileLog);
				// If the rename fails nothing is printed, and the FileHandler below still opens
				// the same path.
				if (vFileLog.renameTo(new File(fileBk))) {
					System.out.println("Se creo el respaldo: " + fileBk);
				}
			} else {
				System.out.println("No se crea respaldo del archivo: "
						+ fileLog);
			}

			// If this throws, the exception is only printed and the Log built above without a
			// FileHandler stays in use.
			logger = new Log("ServTrans", new FileHandler(fileLog));
		} catch (SecurityException e1) {
			e1.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		try {
			// ----- Obtenemos los IDs de las transferencias
			String[] transfers = args[1].split("\\|");
			// Only the first two parts are used; a missing part or a non-numeric one throws and
			// ends in the catch below. Parsing also trims and normalises, so " 007" becomes "7".
			for (int i = 0; i < 2; i++) {
				transfers[i] = String.valueOf(Long.parseLong(transfers[i].trim()));
			}
			System.out.println("local_transferId: [" + transfers[0]
					+ "], neighbor_transferId: [" + transfers[1] + "]");
			logger.info("Main:43 local_transferId: [" + transfers[0]
					+ "], neighbor_transferId: [" + transfers[1] + "]");
			// ----- Obtenemos los stores a los que pertenece la transferencia
			// (local y neighbor store id)
			String queryStores = "SELECT local_store_id, neighbor_store_id FROM op_grl_confirm_transfer WHERE transfer_id="+transfers[0];
			System.out.println("Ejecutando consulta:\n" + queryStores + "\n");
			logger.info("Main:48 Ejecutando consulta:\n" + queryStores + "\n");
			String centros = DBPostgres.queryToString(queryStores, "#" , ",");
			logger.info("Centros: " + centros);
			// The result is split on commas, so index 0 is taken as the local store and index 1 as
			// the neighbor store, in the order the SELECT lists them; fewer than two values
			// throws.
			String[] stores = centros.split(",");
			String localStore = stores[0];
			String neighborStore = stores[1];
			logger.info("Restaurante local: " + localStore);
			logger.info("Restaurante vecino: " + neighborStore);
			// Primero validamos si ya existe this local_transfer_id en
			// op_grl_transfer
			String lsQuery = "SELECT count(transfer_id) FROM op_grl_transfer WHERE transfer_id="+transfers[0];
			logger.info("Main:55 lsQuery: "+ lsQuery);
			String lsStatus = DBPostgres.queryToString(lsQuery);
			logger.info("Main:58 lsStatus: "+lsStatus);
			// A count above zero means this local id is already registered, so main returns
			// without inserting anything.
			if (Integer.parseInt(lsStatus) > 0) {
				logger.severe("Main:63 Se intento duplicar transferencia");
				System.out.println("ERROR:Se intento duplicar transferencia");
				return;
			}
			// The neighbor id is placed as a literal in the sixth column of the copied header, in
			// place of a column from the confirm table.
			String qryInsert = "INSERT INTO op_grl_transfer (SELECT transfer_id,local_store_id,neighbor_store_id,date_id,transfer_type,"+ transfers[1] + ",responsible from op_grl_confirm_transfer where transfer_id="+ transfers[0] + ")";
			logger.info("Main:70 Actualizando transferencia en store local\n\t"+ qryInsert);
			DBPostgres.insert(qryInsert);
			// ----- Continuamos con el guardado del detalle de la transferencia
			qryInsert = "INSERT INTO op_grl_transfer_detail (SELECT * FROM op_grl_confirm_transfer_detail WHERE transfer_id="+ transfers[0] + ")";
			DBPostgres.insert(qryInsert);
			// /////////////////////////////////////
			// Validamos la correcta inserción del registro
			// de la transferencia
			// /////////////////////////////////////
			String qryValIns = "SELECT COUNT(*) FROM op_grl_transfer WHERE transfer_id="+transfers[0];
			logger.info("Main:100 Validando que se ingrese correctamente la transferencia "+ transfers[0]);
			String lsResVal = DBPostgres.queryToString(qryValIns);
			logger.info("Resultado del Query [" + qryValIns + "]: [" + lsResVal + "]");
			// /////////////////////////////////////
			// Validamos el resultado de la insercion
			// y continuamos con el proceso
			// /////////////////////////////////////
			if (lsResVal.equalsIgnoreCase("1")){
				// At this point qryInsert holds the detail insert, so that is the query printed.
				System.out.println("Copiando los productos a la tabla de detalle \n"+qryInsert);
				logger.info("Copiando los productos a la tabla de detalle \n"+qryInsert);
				// Only the exact string "0" selects the outgoing path; every other value is
				// handled as incoming.
				if (args[0].equals("0")) {
					RegisterOutTransfer loRegTrans = new RegisterOutTransfer();
					// /////////////////////////////////////////////////
					// Se procede a generar el archivo invtran correspondiente
					// /////////////////////////////////////////////////
					logger.info("Main:115 Se generará el archivo invtran con los datos: "+ localStore + "," + neighborStore);
					String result = loRegTrans.transferOK(transfers[0],localStore, neighborStore);
					// Any result other than "OK", compared ignoring case, triggers the header
					// delete and the add_otransfer_inv call.
					if (result.equalsIgnoreCase("OK")) {
						System.out.println("RTOUT: Transferencia realizada correctamente...");
						logger.info("Main:122 Transferencia realizada correctamente...");
					} else {
						logger.severe("Main:124 Ocurrió un error al generar la transferencia");
						System.err.println("ERROR: Ocurrió un error al generar la transferencia");
						// ---------------------
						// Se elimina el registro de la cabecera y se ajusta el inventario
						// -----------------------------
						String query = "DELETE FROM op_grl_transfer WHERE transfer_id=" + transfers[0];
						DBPostgres.queryToString(query);
						query = "SELECT add_otransfer_inv(" + transfers[0] + ")";
						DBPostgres.queryToString(query);
					}
				} else {
					RegisterInTransfer ris = new RegisterInTransfer();
					if (ris.savedInputTransfer(transfers[0], localStore,neighborStore)) {
						// --------------------------------------------
						// Actualizar inventario de restaurante local
						// --------------------------------------------
						String query = "SELECT add_itransfer_inv(" + transfers[0]+ ")";
						DBPostgres.queryToString(query);
						System.out.println("CONFIRM:OK");
						System.out.println("CONFIRM:loTransfer="+ transfers[1]);
						System.out.println("CONFIRM:neTransfer="+ transfers[0]);
					} else {
						// When savedInputTransfer returns false, the header row is deleted and
						// add_itransfer_inv is still called for this id.
						System.out.println("CONFIRM:FALSE");
						// ****************************************
						// Hacemos el roll-back de las modificaciones
						// ****************************************
						String query = "DELETE FROM op_grl_transfer WHERE transfer_id=" + transfers[0];
						DBPostgres.queryToString(query);
						query = "SELECT add_itransfer_inv(" + transfers[0] + ")";
						DBPostgres.queryToString(query);
					}
				}
			} else {
				logger.severe("Ocurrio un error al insertar el detalle de la transferencia");
			}
		} catch (Exception e) {
			// Any exception from the steps above lands here. Only stack frames whose text starts
			// with "com" are appended, so the severe log entry keeps the message plus those
			// frames.
			String error = e.getMessage() + ": "
					+ e.getLocalizedMessage()
					+ "\n";
			for (StackTraceElement element : e.getStackTrace()) {
				if (element.toString().startsWith("com")) {
					error += element.toString() + "\n";
				}
			}
			logger.severe(error);
			e.printStackTrace();
		}
	}

}
