/*
 * Holds one record as public mutable fields, most with non-null defaults, plus a nested class of
 * string key constants, one for each of the 27 fields, each starting with de.sellanix.TarisMobile.
 * No method reads or writes a key, so keeping a constant in step with its field when either is
 * renamed is left to whoever uses them.
 */
package de.sellanix.TarisMobile.Obj;

import java.util.Date;

public class Fahrt {
    public int      FaUnID = 0;
    public int      Status = 0;
    public String   UnID = "";
    public String   SatzArt = "";
    public String   KdAdresse = "";
    public String   VonStr = "";
    public String   ZuStr = "";
    public String   VonHausNr = "";
    public String   ZuHausNr = "";
    public String   Info = "";
    public String   NameFahrgast = "";
    public String   FlugNr = "";
    public int      AnzPersonen = 0;
    /**
     * Unterschrift is the only String field left null by default, so readers must check it before
     * use, unlike the other strings that start empty.
     */
    public String   Unterschrift;
    public String   Kostenstelle = "";
    public String   Sachbearbeiter = "";
    public String   Telefon = "";
    public String   Berechnung = "";
    public String   Preis = "";
    public String   TourNr = "";
    public String   TransportNr = "";
    public String   StDataMask_REQ = "";
    public String   StDataMask_RES = "";
    public String   StData = "";
    /**
     * Datum takes the construction time, while the two dates below are reset to epoch zero in the
     * constructor.
     */
    public Date     Datum = new Date();
    public Date     IncommingDate = new Date();
    public Date     StornoDate;

    /**
     * Keys are plain strings with no link to the fields at runtime, so changing a value here
     * changes what any stored or passed data under the old key is found by.
     */
    public static class FieldNames {
        public static final String FaUnID_FieldName = "de.sellanix.TarisMobile.FaUnID";
        public static final String Status_FieldName = "de.sellanix.TarisMobileStatus";
        public static final String UnID_FieldName = "de.sellanix.TarisMobile.UnID";
        public static final String SatzArt_FieldName = "de.sellanix.TarisMobile.SatzArt";
        public static final String KdAdresse_FieldName = "de.sellanix.TarisMobile.KdAdresse";
        public static final String VonStrasse_FieldName = "de.sellanix.TarisMobile.VonStrasse";
        public static final String ZuStrasse_FieldName = "de.sellanix.TarisMobile.ZuStrasse";
        public static final String VonHausNr_FieldName = "de.sellanix.TarisMobile.VonHausNr";
        public static final String ZuHausNr_FieldName = "de.sellanix.TarisMobile.ZuHausNr";
        public static final String Info_FieldName = "de.sellanix.TarisMobile.Info";
        public static final String NameFahrgast_FieldName = "de.sellanix.TarisMobile.NameFahrgast";
        public static final String FlugNr_FieldName = "de.sellanix.TarisMobile.FlugNr";
        public static final String AnzPersonen_FieldName = "de.sellanix.TarisMobile.AnzPersonen";
        public static final String Unterschrift_FieldName = "de.sellanix.TarisMobile.Unterschrift";
        public static final String Kostenstelle_FieldName = "de.sellanix.TarisMobile.Kostenstelle";
        public static final String Sachbearbeiter_FieldName = "de.sellanix.TarisMobile.Sachbearbeiter";
        public static final String Telefon_FieldName = "de.sellanix.TarisMobile.Telefon";
        public static final String Berechnung_FieldName = "de.sellanix.TarisMobile.Berechnung";
        public static final String Preis_FieldName = "de.sellanix.TarisMobile.Preis";
        public static final String TourNr_FieldName = "de.sellanix.TarisMobile.TourNr";
        public static final String TransportNr_FieldName = "de.sellanix.TarisMobile.TransportNr";
        public static final String StDataMask_REQ_FieldName = "de.sellanix.TarisMobile.ST_REQ";
        public static final String StDataMask_RES_Fieldname = "de.sellanix.TarisMobile.ST_RES";
        public static final String StData_FieldName = "de.sellanix.TarisMobile.StData";
        public static final String Datum_FieldName = "de.sellanix.TarisMobile.Datum";
        public static final String IncommingDate_FieldName = "de.sellanix.TarisMobile.IncommingDate";
        public static final String StornoDate_FieldName = "de.sellanix.TarisMobile.StornoDate";
    }

    /**
     * IncommingDate and StornoDate both end at millisecond zero (1970-01-01 UTC), so a zero
     * getTime marks a date that was never set, unlike Datum.
     */
    public Fahrt() {
        IncommingDate.setTime(0);
        StornoDate = new Date();
        StornoDate.setTime(0);
    }
}
