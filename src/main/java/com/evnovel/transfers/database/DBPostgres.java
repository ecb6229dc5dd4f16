/*
 * Runs SQL text against PostgreSQL over JDBC, using static connection settings and one static
 * Connection. Each public method opens a connection with crearConexion, runs its statement and
 * closes it with closeConexion. Creating an instance only overwrites the static URL, user,
 * password and logger; a null argument picks the built-in default. Errors are caught and logged as
 * severe rather than thrown.
 */
package com.evnovel.transfers.database;

import com.evnovel.transfers.commons.Log;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

public class DBPostgres {

	private static final String driver = "org.postgresql.Driver";
	private static String base = "jdbc:postgresql://localhost:5432/dbeyum";
	private static String user = "postgres";
	private static String password = "";

	private static Connection conexion = null;

	private static Log logger = new Log("ServerTrans");

	/**
	 * DBPostgres Constructor; null arguments fall back to the defaults.
	 * 
	 * @param serverName JDBC URL of the database
	 * @param user
	 * @param password
	 */
	public DBPostgres(String serverName, String user, String password) {
		DBPostgres.base = (serverName != null) ? serverName : "jdbc:postgresql://localhost:5432/dbeyum";
		DBPostgres.user = (user != null) ? user : "postgres";
		DBPostgres.password = (password != null) ? password : "";

		DBPostgres.logger = new Log("ServerTrans");
	}

	private static void crearConexion() {
		try {

			// Loads the driver class so DriverManager can return a PostgreSQL connection for the
			// URL.
			Class.forName(DBPostgres.driver);
			// If this fails, conexion keeps its previous value, null or an already closed
			// connection, so the caller's createStatement throws and its catch handles it.
			DBPostgres.conexion = DriverManager.getConnection(DBPostgres.base, DBPostgres.user, DBPostgres.password);

		} catch (ClassNotFoundException e) {
			String error = "Error al conectarse a la base de datos: " + e.getMessage() + "\n\t";
			// Only stack frames whose text starts with "prb" are added after the message; the
			// other handlers filter the same way.
			for (StackTraceElement stack : e.getStackTrace())
				if (stack.toString().startsWith("prb"))
					error += stack + "\n\t";
			logger.severe(error);
		} catch (SQLException e) {
			String error = "Error al conectarse a la base de datos: " + e.getMessage() + "\n\t";
			for (StackTraceElement stack : e.getStackTrace())
				if (stack.toString().startsWith("prb"))
					error += stack + "\n\t";
			logger.severe(error);
		}
	}

	private static void closeConexion() {
		try {
			// Sin conexion abierta (nunca se pudo abrir) no hay nada que cerrar.
			if (DBPostgres.conexion != null)
				DBPostgres.conexion.close();
		} catch (SQLException e) {
			String error = "Error: " + e.getMessage() + "\n\t";
			for (StackTraceElement stack : e.getStackTrace())
				if (stack.toString().startsWith("prb"))
					error += stack + "\n\t";
			logger.severe(error);
		}
	}

	/**
	 * Returns the first column of the first row, an empty string when there is no row or the query
	 * fails, and null when that value is SQL NULL.
	 */
	public static String queryToString(String psQuery) {
		crearConexion();
		String lsString = "";
		try {
			Statement st = DBPostgres.conexion.createStatement();
			ResultSet loResult = st.executeQuery(psQuery);

			if (loResult.next()) {
				lsString = loResult.getString(1);
			}

		} catch (Exception poException) {
			String error = "Error: " + poException.getMessage() + "\n\t";
			for (StackTraceElement stack : poException.getStackTrace())
				if (stack.toString().contains("prb"))
					error += stack + "\n\t";
			logger.severe(error);
		}
		// Placed after the catch, so the connection closes on success and after a caught failure.
		closeConexion();

		return lsString;
	}

	/**
	 * Joins columns with psColSeparator and rows with psRowSeparator; SQL NULL prints as "null".
	 * Example: rows (1,a) and (2,b) with ";" and "," build "1,a;" then "1,a;2,b;", trimmed to
	 * "1,a;2,b".
	 */
	public static String queryToString(String psQuery, String psRowSeparator, String psColSeparator) {
		crearConexion();
		String lsString = "";
		try {
			Statement st = DBPostgres.conexion.createStatement();
			ResultSet loResult = st.executeQuery(psQuery);
			// sabemos cuantas columnas tiene el resultado
			ResultSetMetaData loMetaResult = loResult.getMetaData();

			while (loResult.next()) {
				for (int li = 1; li <= loMetaResult.getColumnCount(); li++) {
					lsString += loResult.getString(li) + psColSeparator;
				}

				// Removes the column separator added after this row's last column.
				lsString = lsString.substring(0, lsString.length() - psColSeparator.length());
				lsString += psRowSeparator;
			}

			// Removes the last row separator only when something was read, so no rows give an
			// empty string.
			lsString = !lsString.equals("") ? lsString.substring(0, lsString.length() - psRowSeparator.length()) : lsString;
		} catch (Exception poException) {
			String error = "Error en la consulta " + psQuery + "\n\t" + poException.getMessage() + "\n\t";
			for (int i = 0; i < poException.getStackTrace().length; i++) {
				StackTraceElement stack = poException.getStackTrace()[i];
				if (stack.toString().startsWith("prb"))
					error += stack + "\n\t";
			}
			logger.severe(error);

		}
		closeConexion();

		return lsString;

	}

	/**
	 * Returns a rows-by-columns string array, or null on any failure. The query runs on three
	 * statements: one for metadata, one to count rows for sizing, one whose rows fill the array.
	 */
	public static String[][] queryToMatrix(String psQuery) {
		String[][] laMatrix;
		/*
		 * por cada fila la matriz es una fila por numero de columnas
		 */
		int liRowCounter = 0;
		int liColumnCount = 0;
		try {
			crearConexion();
			Statement st = DBPostgres.conexion.createStatement();
			Statement stR = DBPostgres.conexion.createStatement();
			Statement stMT = DBPostgres.conexion.createStatement();
			ResultSet loResult = st.executeQuery(psQuery);
			ResultSet loResultR = stR.executeQuery(psQuery);
			ResultSet loResultMT = stMT.executeQuery(psQuery);
			ResultSetMetaData loMetaResult = loResultMT.getMetaData();

			liColumnCount = loMetaResult.getColumnCount();

			// contamos el numero de filas
			int liRowCount = 0;
			while (loResultR.next()) {
				liRowCount++;
			}

			// Example: 3 rows of 2 columns give String[3][2]; JDBC column i goes to index i - 1
			// because columns start at 1.
			laMatrix = new String[liRowCount][liColumnCount];
			while (loResult.next()) {
				for (short i = 1; i <= liColumnCount; i++) {
					laMatrix[liRowCounter][i - 1] = loResult.getString(i);
				}
				liRowCounter++;
			}
		} catch (Exception poException) {

			String error = poException.getMessage() + "\n";
			for (int i = 0; i < poException.getStackTrace().length; i++) {
				StackTraceElement stack = poException.getStackTrace()[i];
				if (stack.toString().startsWith("prb"))
					error += stack + "\n";
			}
			logger.severe(error);

			// A connection that could not be opened also ends here, so callers must check for null
			// before indexing.
			laMatrix = null;
		}
		closeConexion();
		return laMatrix;
	}

	/**
	 * Executes an insert statement; returns false if it fails, also when no connection could be opened.
	 */
	public static boolean insert(String sqryIns) {
		crearConexion();
		boolean flg = true;
		try {
			logger.info("Query de insert:\n" + sqryIns);
			Statement comando = DBPostgres.conexion.createStatement();
			comando.executeUpdate(sqryIns);
		} catch (Exception sqle) {
			String error = "Ocurrio un error al insertar los datos: " + sqle.getMessage() + "\n\t";
			for (StackTraceElement stack : sqle.getStackTrace())
				if (stack.toString().startsWith("prb"))
					error += stack + "\n\t";
			logger.severe(error);
			flg = false;
		} finally {
			closeConexion();
		}
		return flg;
	}


	/**
	 * Same flow as insert, but failures are only logged and nothing is returned.
	 */
	public static void delete(String qryDel) {
		crearConexion();
		try {
			logger.info("Query de Delete:\n" + qryDel);
			Statement comando = DBPostgres.conexion.createStatement();
			comando.executeUpdate(qryDel);
		} catch (Exception sqle) {
			String error = "Ocurrio un error al eliminar los datos: " + sqle.getMessage() + "\n\t";
			for (StackTraceElement stack : sqle.getStackTrace())
				if (stack.toString().startsWith("prb"))
					error += stack + "\n\t";
			logger.severe(error);
		} finally {
			closeConexion();
		}
	}
}
