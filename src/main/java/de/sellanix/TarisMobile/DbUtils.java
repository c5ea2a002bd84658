/*
 * Stores rides (Fahrt objects), taxi stands and the stands' cars in a local SQLite database.
 * Helpers share the fields db, statement, cursor, statementIndex and exception, so GetStatement
 * must come before binding and ExecuteStatement, and a successful GetCursor must be followed by
 * CloseCursor, which closes the database again. When a ride read or write fails, the error text is
 * kept in exception; CheckFahrten then adds the missing date column and the method retries itself
 * recursively. Taxi-stand data comes in and goes out as a JsonData tree: stand names under the
 * root, and each car's KfzNo and Status under its stand.
 */
package de.sellanix.TarisMobile;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import de.sellanix.TarisMobile.Obj.Fahrt;
import de.sellanix.TarisMobile.Obj.JsonData;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class DbUtils extends SQLiteOpenHelper {

	/**
	 * Datum is written as text in this day-first format with minute precision and parsed back with
	 * the same format, so seconds are not kept.
	 */
	private SimpleDateFormat jobDateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault());
	private SQLiteStatement statement;
	private SQLiteDatabase db;
	private Cursor cursor;
	/**
	 * Holds the message of the last failed compile, query or execute; CheckFahrten reads it to
	 * decide which column to add.
	 */
	private String exception;
	/**
	 * Next 1-based parameter position: GetStatement resets it to 1 and each bind call advances it.
	 */
	private int statementIndex;

	public DbUtils(Context pContext) {
		// Opens the database TarisMobile at schema version 2; a device with an older version goes
		// through onUpgrade.
		super(pContext, "TarisMobile", null, 2);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Each table is created in its own try block with an empty catch, so an error on one
		// table, such as the table already existing, does not stop the others from being created.
		try {
			db.execSQL("CREATE TABLE Fahrten("
					+ "FaUnID INTEGER PRIMARY KEY, "
					+ "AnzPersonen TEXT, "
					+ "Berechnung TEXT, "
					+ "Datum TEXT, "
					+ "FlugNr TEXT, "
					+ "Info TEXT, "
					+ "KdAdresse TEXT, "
					+ "Kostenstelle TEXT,"
					+ "NameFahrgast TEXT, "
					+ "Preis TEXT, "
					+ "Sachbearbeiter TEXT, "
					+ "SatzArt TEXT, "
					+ "StData TEXT, "
					+ "StDataMask_REQ TEXT, "
					+ "StDataMask_RES TEXT, "
					+ "Telefon TEXT, "
					+ "TourNr TEXT, "
					+ "TransportNr TEXT, "
					+ "UnID TEXT, "
					+ "VonHausNr TEXT, "
					+ "VonStr TEXT, "
					+ "ZuHausNr TEXT, " 
					+ "ZuStr TEXT, "
					+ "Status INTEGER" +
					")");

			// A placeholder ride with Info "Test" is inserted through the same column list and
			// binder that fahrtEinfuegen uses.
			Fahrt f = new Fahrt();
			f.Info = "Test";
			statement = db.compileStatement("INSERT INTO Fahrten(AnzPersonen, Berechnung, Datum, Flugnr, Info, KdAdresse, Kostenstelle, NameFahrgast, Preis, Sachbearbeiter, SatzArt,"
					+ " StData, StDataMask_REQ, StDataMask_RES, Telefon, TourNr, TransportNr, UnID, VonHausNr, VonStr, ZuHausNr, ZuStr, Status, Incommingdate, StornoDate, FaUnID)"
					+ " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
			SetFahrtStatements(f);
			statement.execute();
		} catch (Exception e) {
		}

		try {
			db.execSQL("CREATE TABLE TaxiStands(" + "id INTEGER PRIMARY KEY AUTOINCREMENT, " + "Ort TEXT" + ")");
		} catch (Exception e) {
		}

		try {
			db.execSQL("CREATE TABLE TaxiStandsCars(" + "id INTEGER PRIMARY KEY AUTOINCREMENT, " + "IDStand INTEGER, "
					+ "KfzNo TEXT, " + "Status TEXT" + ")");
		} catch (Exception e) {
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Drops all three tables and rebuilds them empty, so stored rides and stands are lost on a
		// version change. DROP TABLE without IF EXISTS throws when a table is absent.
		db.execSQL("DROP TABLE Fahrten");
		db.execSQL("DROP TABLE TaxiStands");
		db.execSQL("DROP TABLE TaxiStandsCars");
		
		onCreate(db);
	}

	/**
	 * Inserts one ride. On a compile or execute error it asks CheckFahrten to add the column named
	 * in the error and calls itself again, so each missing column costs one recursion: a table
	 * lacking both date columns succeeds on the third call. It returns false once the error names
	 * neither column.
	 */
	public boolean fahrtEinfuegen(Fahrt f) {
		boolean ret = true;
		try {
			GetStatement("INSERT INTO Fahrten(AnzPersonen, Berechnung, Datum, Flugnr, Info, KdAdresse, Kostenstelle, NameFahrgast, Preis, Sachbearbeiter, SatzArt,"
					+ " StData, StDataMask_REQ, StDataMask_RES, Telefon, TourNr, TransportNr, UnID, VonHausNr, VonStr, ZuHausNr, ZuStr, Status, Incommingdate, StornoDate, FaUnID)"
					+ " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
		} catch (Exception ex) {
			// A missing column already fails when the statement is compiled.
			exception = ex.getLocalizedMessage();
			return CheckFahrten() && fahrtEinfuegen(f);
		}
		SetFahrtStatements(f);
		if (!ExecuteStatement()) {
			ret = false;
			if (CheckFahrten()) {
				ret = fahrtEinfuegen(f);
			}
		}
		return ret;
	}

	
	/**
	 * Binds all 26 values in the column order shared by the INSERT and the UPDATE, ending with
	 * FaUnID, which the UPDATE uses in its WHERE clause. Dates are stored as millisecond strings,
	 * so a Date one second after the epoch becomes "1000". A null string or date makes bindString
	 * or getTime throw.
	 */
	private void SetFahrtStatements(Fahrt f) {
		statement.bindLong(statementIndex++, f.AnzPersonen);
		statement.bindString(statementIndex++, f.Berechnung);
		statement.bindString(statementIndex++, jobDateFormat.format(f.Datum));
		statement.bindString(statementIndex++, f.FlugNr);
		statement.bindString(statementIndex++, f.Info);
		statement.bindString(statementIndex++, f.KdAdresse);
		statement.bindString(statementIndex++, f.Kostenstelle);
		statement.bindString(statementIndex++, f.NameFahrgast);
		statement.bindString(statementIndex++, f.Preis);
		statement.bindString(statementIndex++, f.Sachbearbeiter);
		statement.bindString(statementIndex++, f.SatzArt);
		statement.bindString(statementIndex++, f.StData);
		statement.bindString(statementIndex++, f.StDataMask_REQ);
		statement.bindString(statementIndex++, f.StDataMask_RES);
		statement.bindString(statementIndex++, f.Telefon);
		statement.bindString(statementIndex++, f.TourNr);
		statement.bindString(statementIndex++, f.TransportNr);
		statement.bindString(statementIndex++, f.UnID);
		statement.bindString(statementIndex++, f.VonHausNr);
		statement.bindString(statementIndex++, f.VonStr);
		statement.bindString(statementIndex++, f.ZuHausNr);
		statement.bindString(statementIndex++, f.ZuStr);
		statement.bindLong(statementIndex++, f.Status);
		statement.bindString(statementIndex++, String.valueOf(f.IncommingDate.getTime()));
		statement.bindString(statementIndex++, String.valueOf(f.StornoDate.getTime()));
		statement.bindLong(statementIndex++, f.FaUnID);
	}

	// Adds a column missing from older databases, based on the last error message
	private boolean CheckFahrten() {
		// Adds at most one column per call; if a later attempt fails on the other column, another
		// call adds that one. Returns false when the message names neither column or when the
		// ALTER fails.
		boolean ret = true;
		// SELECT and UPDATE report "no such column: X", INSERT "has no column named X".
		if (exception.contains(": Incommingdate") || exception.contains("named Incommingdate")) {
			try {
				db = getReadableDatabase();
				db.execSQL("ALTER TABLE Fahrten ADD COLUMN Incommingdate TEXT;");
				db.close();
			} catch (Exception e) {
				ret = false;
			}
		} else if (exception.contains(": StornoDate") || exception.contains("named StornoDate")) {
			try {
				db = getReadableDatabase();
				db.execSQL("ALTER TABLE Fahrten ADD COLUMN StornoDate TEXT;");
				db.close();
			} catch (Exception e) {
				ret = false;
			}
		} else {
			ret = false;
		}
		return ret;
	}

	/**
	 * Reads all rides sorted by the Datum text. When the query fails, a successful column fix
	 * reruns the read; otherwise the error is logged and an empty list is returned.
	 */
	public ArrayList<Fahrt> fahrtenListeHolen() {
		ArrayList<Fahrt> freturn = new ArrayList<Fahrt>();
		if (GetCursor("SELECT FaUnID, AnzPersonen, Berechnung, Datum, Flugnr, Info, KdAdresse, Kostenstelle, NameFahrgast, Preis, Sachbearbeiter, SatzArt,"
				+ " StData, StDataMask_REQ, StDataMask_RES, Telefon, TourNr, TransportNr, UnID, VonHausNr, VonStr, ZuHausNr, ZuStr, Status, Incommingdate, StornoDate FROM Fahrten ORDER BY Datum", null)) {
			while (cursor.moveToNext()) {
				freturn.add(GetFahrtFromCursor());
			}
			CloseCursor();
		} else {
			if (CheckFahrten()) {
				freturn = fahrtenListeHolen();
			} else {
				Log.e("Fahrtliste lesen.", exception);
				freturn = new ArrayList<Fahrt>();
			}
		}
		return freturn;
	}

	/**
	 * FaUnID is the primary key, so at most one row matches. The method returns null when nothing
	 * matches or when the read fails without a column fix.
	 */
	public Fahrt holeFahrt(String pFaUnID) {
		Fahrt freturn = null;
		String[] fil = { pFaUnID };
		if (GetCursor("SELECT FaUnID, AnzPersonen, Berechnung, Datum, Flugnr, Info, KdAdresse, Kostenstelle, NameFahrgast, Preis, Sachbearbeiter, SatzArt,"
				+ " StData, StDataMask_REQ, StDataMask_RES, Telefon, TourNr, TransportNr, UnID, VonHausNr, VonStr, ZuHausNr, ZuStr, Status, Incommingdate, StornoDate FROM Fahrten WHERE FaUnID = ?", fil)) {
			while (cursor.moveToNext()) {
				freturn = GetFahrtFromCursor();
			}
			CloseCursor();
		} else {
			if (CheckFahrten()) {
				freturn = holeFahrt(pFaUnID);
			} else {
				Log.e("Fahrtliste lesen.", exception);
			}
		}
		return freturn;
	}

	/**
	 * Reads the current cursor row by column position, so the order must match the SELECT lists in
	 * fahrtenListeHolen and holeFahrt. An unparsable Datum stays unset. An empty or non-numeric
	 * date column leaves that date at the current time, because new Date() is assigned first and
	 * setTime is skipped when parsing fails.
	 */
	private Fahrt GetFahrtFromCursor() {
		Fahrt fTemp = new Fahrt();
		fTemp.FaUnID = cursor.getInt(0);
		fTemp.AnzPersonen = cursor.getInt(1);
		fTemp.Berechnung = cursor.getString(2);
		try {
			fTemp.Datum = jobDateFormat.parse(cursor.getString(3));
		} catch (Exception e) {
		}
		fTemp.FlugNr = cursor.getString(4);
		fTemp.Info = cursor.getString(5);
		fTemp.KdAdresse = cursor.getString(6);
		fTemp.Kostenstelle = cursor.getString(7);
		fTemp.NameFahrgast = cursor.getString(8);
		fTemp.Preis = cursor.getString(9);
		fTemp.Sachbearbeiter = cursor.getString(10);
		fTemp.SatzArt = cursor.getString(11);
		fTemp.StData = cursor.getString(12);
		fTemp.StDataMask_REQ = cursor.getString(13);
		fTemp.StDataMask_RES = cursor.getString(14);
		fTemp.Telefon = cursor.getString(15);
		fTemp.TourNr = cursor.getString(16);
		fTemp.TransportNr = cursor.getString(17);
		fTemp.UnID = cursor.getString(18);
		fTemp.VonHausNr = cursor.getString(19);
		fTemp.VonStr = cursor.getString(20);
		fTemp.ZuHausNr = cursor.getString(21);
		fTemp.ZuStr = cursor.getString(22);
		fTemp.Status = cursor.getInt(23);
		fTemp.IncommingDate = new Date();
		String tmp = cursor.getString(24);
		try {
			fTemp.IncommingDate.setTime(Long.parseLong(tmp));
		} catch (Exception e) {
		}
		fTemp.StornoDate = new Date();
		tmp = cursor.getString(25);
		try {
			fTemp.StornoDate.setTime(Long.parseLong(tmp));
		} catch (Exception e) {
		}
		return fTemp;
	}

	/**
	 * Deletes the row with the ride's FaUnID; it returns false when the execute fails and makes no
	 * attempt at a column fix.
	 */
	public boolean fahrtDelete(Fahrt f) {
		GetStatement("DELETE FROM Fahrten WHERE FaUnID = ?");
		statement.bindLong(statementIndex++, f.FaUnID);
		return ExecuteStatement();
	}

	/**
	 * Overwrites every column of the ride whose FaUnID matches, with the same CheckFahrten retry
	 * as fahrtEinfuegen. An UPDATE that matches no row still returns true, because execute raises
	 * no error.
	 */
	public boolean fahrtAendern(Fahrt f) {
		boolean ret = true;
		try {
			GetStatement("UPDATE Fahrten SET AnzPersonen = ?, Berechnung = ?, Datum = ?, FlugNr = ?, Info = ?, KdAdresse = ?,"
					+ " Kostenstelle = ?, NameFahrgast = ?, Preis = ?, Sachbearbeiter = ?, SatzArt = ?, StData = ?, StDataMask_REQ = ?,"
					+ " StDataMask_RES = ?, Telefon = ?, TourNr = ?, TransportNr = ?, UnID = ?, VonHausNr = ?, VonStr = ?, ZuHausNr = ?,"
					+ " ZuStr = ?, Status = ?, Incommingdate = ?, StornoDate = ? WHERE FaUnID = ?");
		} catch (Exception ex) {
			// A missing column already fails when the statement is compiled.
			exception = ex.getLocalizedMessage();
			return CheckFahrten() && fahrtAendern(f);
		}
		SetFahrtStatements(f);
		if (!ExecuteStatement()) {
			ret = false;
			if (CheckFahrten()) {
				ret = fahrtAendern(f);
			}
		}
		return ret;
	}

	/**
	 * Counts how many of the two taxi tables appear in sqlite_master. If fewer than two, it runs
	 * onCreate, whose separate try blocks fail on the tables that exist and create the missing
	 * ones, and returns true so that the caller retries.
	 */
	private boolean CheckTaxiTables() {
		boolean ret = false;
		int tableCount = 0;
		if (GetCursor("SELECT name FROM sqlite_master WHERE type='table'", null)) {
			while (cursor.moveToNext()) {
				if (cursor.getString(0).equals("TaxiStands") || cursor.getString(0).equals("TaxiStandsCars")) {
					tableCount++;
				}
			}
		}
		CloseCursor();
		if (tableCount < 2) {
			onCreate(getWritableDatabase());
			ret = true;
		}
		return ret;
	}

	/**
	 * Replaces all stand data by emptying both tables first. If emptying fails and CheckTaxiTables
	 * created a missing table, the method runs again. The root must be named taxistand, ignoring
	 * case; otherwise nothing is inserted and false is returned.
	 */
	public boolean InsertTaxiStands(JsonData taxiStands) {
		boolean ret = false;

		try {
			db = getWritableDatabase();
			db.delete("TaxiStands", null, null);
			db.delete("TaxiStandsCars", null, null);
			db.close();
		} catch (Exception e) {
			if (CheckTaxiTables()) {
				ret = InsertTaxiStands(taxiStands);
			}
			return ret;
		}

		if (taxiStands.getName().toLowerCase(Locale.getDefault()).equals("taxistand")) {
			ret = true;
			// id counts stands in list order (1, 2, 3 and so on) and is stored as each car's
			// IDStand; SelectTaxiStands finds cars by the same 1-based position.
			int id = 0;
			taxiStandForeach: for (JsonData taxiStand : taxiStands.getDataList()) {
				id++;
				GetStatement("INSERT INTO TaxiStands(Ort) VALUES(?)");
				statement.bindString(statementIndex++, taxiStand.getName());
				if (ExecuteStatement()) {
					for (JsonData taxiStandCar : taxiStand.getDataList()) {
						GetStatement("INSERT INTO TaxiStandsCars(IDStand, KfzNo, Status) VALUES(?, ?, ?)");
						statement.bindLong(statementIndex++, id);
						statement.bindString(statementIndex++, taxiStandCar.getName());
						statement.bindString(statementIndex++, taxiStandCar.getData());
						// The first failed insert ends the whole import through the labeled break
						// and returns false. Rows inserted before it stay, because no transaction
						// wraps the loop.
						if (!ExecuteStatement()) {
							ret = false;
							break taxiStandForeach;
						}
					}
				} else {
					ret = false;
					break taxiStandForeach;
				}
			}
		}
		return ret;
	}

	/**
	 * Opens the writable database, compiles the SQL and resets the bind position. A compile error
	 * propagates to the caller, which is why fahrtEinfuegen and fahrtAendern wrap this call.
	 */
	private void GetStatement(String SqlStatement) {
		db = getWritableDatabase();
		statement = db.compileStatement(SqlStatement);
		statementIndex = 1;
	}

	/**
	 * On success it returns true with cursor set and the database left open for CloseCursor. On
	 * error it stores the message and returns false without assigning a new cursor.
	 */
	private boolean GetCursor(String SqlString, String[] Data) {
		boolean ret = false;
		try {
			db = getReadableDatabase();
			cursor = db.rawQuery(SqlString, Data);
		} catch (Exception ex) {
			exception = ex.getLocalizedMessage();
			return ret;
		}
		if (cursor != null) {
			ret = true;
		}
		return ret;
	}

	private void CloseCursor() {
		cursor.close();
		db.close();
	}

	/**
	 * Returns true on success; on failure the message is kept in exception for CheckFahrten.
	 */
	private boolean ExecuteStatement() {
		boolean ret;
		try {
			statement.execute();
			ret = true;
		} catch (Exception ex) {
			ret = false;
			exception = ex.getLocalizedMessage();
		} finally {
			// The statement and the database are closed whether or not the execute succeeded.
			statement.close();
			db.close();
		}
		return ret;
	}

	/**
	 * Builds a root named taxiStand with one child per stand row, named from column 1 (Ort). For
	 * stand x, counted from 1, it adds each car with IDStand x as a child holding columns 2 and 3
	 * (KfzNo, Status). Any error is logged and the tree built so far is returned.
	 */
	public JsonData SelectTaxiStands() {
		JsonData taxiStands = new JsonData("taxiStand");
		try {
			if (GetCursor("SELECT * FROM TaxiStands", null)) {
				while (cursor.moveToNext()) {
					taxiStands.getDataList().add(new JsonData(cursor.getString(1)));
				}
				CloseCursor();
				for (int x = 1; x <= taxiStands.getDataList().size(); x++) {
					JsonData taxiStand = taxiStands.getDataList().get(x - 1);
					String[] fil = { String.valueOf(x) };
					if (GetCursor("SELECT * FROM TaxiStandsCars WHERE IDStand = ?", fil)) {
						while (cursor.moveToNext()) {
							taxiStand.getDataList().add(new JsonData(cursor.getString(2), cursor.getString(3)));
						}
					}
					CloseCursor();
				}
			}
		} catch (Exception e) {
			Log.e("Standplätze lesen.", e.getLocalizedMessage());
		}
		return taxiStands;
	}
}
