/*
 * Stores the signer's personal and certificate data in a private SharedPreferences file and reads
 * it back, falling back to older keys. saveSignatorData is the bulk entry point: it blanks every
 * field, then writes each one from a SignatorData object. All reads and writes pass through the
 * four helpers at the end, which return empty values or do nothing when the Context is null.
 */
package at.lanrotia.mobsig.library.util;

import android.content.Context;
import android.content.SharedPreferences;

import at.lanrotia.mobsig.library.dataClasses.SignatorData;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class SignerData {

    private static final Logger LOGGER = LoggerFactory.getLogger(SignerData.class);
    private static final String SIGNER_PREFERENCES = "SignerData";

    // keys to shared preferences
    private static final String KEY_NAME_OLD = "Name";
    private static final String KEY_GIVENNAME = "Givenname";
    private static final String KEY_SURNAME = "Surname";
    private static final String KEY_CIN = "cin";
    private static final String KEY_STATUS = "status";
    private static final String KEY_VALIDITY = "validity";
    private static final String KEY_CERT_SERIAL = "certserial";
    private static final String KEY_FIRSTFACTORID = "firstfactorid";
    /**
     * Older key for the first-factor ID, read by getFirstFactorId when the current key is empty.
     */
    private static final String KEY_FIRSTFACTORID_OLD = "tel";
    private static final String KEY_CERT = "cert";
    private static final String KEY_CONTRACTTYPE = "contracttype";


    /**
     * German long-date pattern: full weekday, two-digit day, full month name and four-digit year.
     */
    private static final DateFormat destinationFormat = new SimpleDateFormat("EEEE, dd. MMMM yyyy", Locale.GERMANY);

    /**
     * Blanks every field by writing empty strings and -1 rather than removing the keys, so
     * afterwards the string getters return "" and getContractType returns -1. Each setter call
     * opens its own editor and applies separately.
     */
    public static void clear(final Context context) {
        if (context == null) {
            return;
        }

        setString(context, KEY_NAME_OLD, "");
        setString(context, KEY_GIVENNAME, "");
        setString(context, KEY_SURNAME, "");
        setString(context, KEY_CIN, "");
        setString(context, KEY_STATUS, "");
        setString(context, KEY_VALIDITY, "");
        setString(context, KEY_CERT_SERIAL, "");
        setString(context, KEY_FIRSTFACTORID_OLD, "");
        setString(context, KEY_FIRSTFACTORID, "");
        setString(context, KEY_CERT, "");
        setInt(context, KEY_CONTRACTTYPE, -1);  // -1 = not set / no value available
    }


    // --------------------------------------------------------------------------------------
    // Setter and Getter
    // --------------------------------------------------------------------------------------

    public static String getName(final Context context) {
        // Joins given name and surname with a space only when both are non-empty. A lone non-null
        // part is returned as it is, and when both are empty the old single-name key is used.
        // Example: a given name set with a surname of "" reaches the last branch and returns the
        // old name, not the given name.
        if (context == null) {
            return null;
        }

        final String GivenName = getGivenname(context);
        final String Surname = getSurname(context);

        // load old name
        if (GivenName == null && Surname == null) {
            return getString(context, KEY_NAME_OLD);
        }

        if (GivenName == null && Surname != null){
            return Surname;
        }else if (Surname == null && GivenName != null){
            return GivenName;
        }else if (Surname.length() > 0 && GivenName.length() > 0){
            return GivenName + " " + Surname;
        }else{
            // if we have an empty string, load old name
            return getString(context, KEY_NAME_OLD);
        }
    }

    public static void setGivenname(final Context context, final String name) {
        setString(context, KEY_GIVENNAME, name);
    }

    public static String getGivenname(final Context context) {
        return getString(context, KEY_GIVENNAME);
    }

    public static void setSurname(final Context context, final String name) {
        setString(context, KEY_SURNAME, name);
    }

    public static String getSurname(final Context context) {
        return getString(context, KEY_SURNAME);
    }

    public static String getCin(final Context context) {
        return getString(context, KEY_CIN);
    }

    public static void setCin(final Context context, final String cin) {
        setString(context, KEY_CIN, cin);
    }

    public static String getStatus(final Context context) {
        return getString(context, KEY_STATUS);
    }

    public static void setStatus(final Context context, final String status) {
        setString(context, KEY_STATUS, status);
    }

    public static String getValidity(final Context context) {
        return getString(context, KEY_VALIDITY);
    }

    public static void setValidity(final Context context, final String validity) {
        setString(context, KEY_VALIDITY, validity);
    }

    public static String getCertSerial(final Context context) {
        return getString(context, KEY_CERT_SERIAL);
    }

    public static void setCertSerial(final Context context, final String certSerial) {
        setString(context, KEY_CERT_SERIAL, certSerial);
    }

    /**
     * Falls back to the old "tel" key when the current key is missing or empty; after clear both
     * are empty, so "" is returned.
     */
    public static String getFirstFactorId(final Context context) {
        final String firstFactorId = getString(context, KEY_FIRSTFACTORID);

        if (firstFactorId == null || firstFactorId.isEmpty()) {
            return getString(context, KEY_FIRSTFACTORID_OLD);
        } else {
            return firstFactorId;
        }
    }

    public static void setFirstFactorId(final Context context, final String firstFactorId) {
        setString(context, KEY_FIRSTFACTORID, firstFactorId);
    }

    public static String getCert(final Context context) {
        return getString(context, KEY_CERT);
    }

    public static void setCert(final Context context, final String cert) {
        setString(context, KEY_CERT, cert);
    }

    /**
     * -1 when the key was never written; null only when context is null.
     */
    public static Integer getContractType(final Context context) {
        return getInt(context, KEY_CONTRACTTYPE);
    }

    /**
     * Values 1 and 2 give the second label; null, 0, -1 and any other number give the first.
     */
    public static String getContractTypeString(final Context context) {
        final Integer contractType = getContractType(context);
        if (contractType == null) {
            return "Handy-Signatur";
        }

        if (contractType.intValue() == 0) {
            return "Handy-Signatur";
        }
        if (contractType.intValue() == 1 || contractType.intValue() == 2) {
            return "ID Austria";
        }
        return "Handy-Signatur";
    }

    /**
     * True for 0 and above; the -1 written by clear, or by saveSignatorData for a missing type,
     * counts as no contract type.
     */
    public static boolean hasContractType(final Context context) {
        final Integer contractType = getContractType(context);
        return contractType != null && contractType >= 0;
    }

    /**
     * contractType must be non-null: setInt unboxes it for putInt, so null would throw a
     * NullPointerException.
     */
    public static void setContractType(final Context context, final Integer contractType) {
        setInt(context, KEY_CONTRACTTYPE, contractType);
    }


    // --------------------------------------------------------------------------------------
    // Helper for shared preferences
    // --------------------------------------------------------------------------------------

    private static String getString(final Context context, final String key) {
        // Returns "" rather than null when the context, key or preferences object is missing, or
        // when the key is absent.
        String ret = "";

        if (context == null) {
            return ret;
        }

        if (key == null) {
            return ret;
        }

        SharedPreferences sp = context.getSharedPreferences(SIGNER_PREFERENCES, Context.MODE_PRIVATE);
        if (sp == null) {
            return ret;
        }

        ret = sp.getString(key, "");

        return ret;
    }

    /**
     * apply() updates the in-memory preferences at once and writes to disk asynchronously, so a
     * following getString in the same process already sees the value.
     */
    private static void setString(final Context context, final String key, final String value) {
        if (context == null) {
            return;
        }

        SharedPreferences sp = context.getSharedPreferences(SIGNER_PREFERENCES, Context.MODE_PRIVATE);
        if (sp == null) {
            return;
        }

        SharedPreferences.Editor editor = sp.edit();
        if (editor == null) {
            return;
        }

        editor.putString(key, value);
        editor.apply();
    }

    /**
     * Absent keys read as -1, the same marker that clear writes.
     */
    private static Integer getInt(final Context context, final String key) {
        if (context == null) {
            return null;
        }

        SharedPreferences sp = context.getSharedPreferences(SIGNER_PREFERENCES, Context.MODE_PRIVATE);
        if (sp == null) {
            return null;
        }

        return sp.getInt(key, -1);
    }

    private static void setInt(final Context context, final String key, final Integer value) {
        if (context == null) {
            return;
        }

        SharedPreferences sp = context.getSharedPreferences(SIGNER_PREFERENCES, Context.MODE_PRIVATE);
        if (sp == null) {
            return;
        }

        SharedPreferences.Editor editor = sp.edit();
        if (editor == null) {
            return;
        }

        editor.putInt(key, value);
        editor.apply();
    }

    // --------------------------------------------------------------------------------------
    // Other helper
    // --------------------------------------------------------------------------------------

    public static boolean saveSignatorData(final Context context, final SignatorData sd) {
        // sd must be non-null, because its fields are read right after the context check. Returns
        // true whenever context is non-null.
        if (context == null) {
            return false;
        }

        // Clearing first leaves the old-format name and first-factor keys empty, since the steps
        // below do not rewrite them.
        clear(context);

        final String cin = sd.cin;
        final String status = sd.statustxt;
        final String givenname = sd.givenname;
        final String surname = sd.surname;
        // The validity date is stored as formatted text; a null date becomes "".
        final String validto = beautify(sd.validto);
        final String serialnr = sd.serialnr;
        final String firstfactorid = sd.firstfactorId;
        final String cert = sd.certificate;
        final Integer conTyp = sd.contractType;

        // Debug logging is skipped when ThemeUtil.isOegv holds; for personal fields, only whether
        // a value is present is logged.
        if (!ThemeUtil.isOegv(context)) {
            LOGGER.debug("cin set: " + (cin != null && !cin.isEmpty()));
            LOGGER.debug(status);
            LOGGER.debug("givenname set: " + (givenname != null && !givenname.isEmpty()));
            LOGGER.debug("surname set: " + (surname != null && !surname.isEmpty()));
            LOGGER.debug(validto);
            LOGGER.debug(serialnr);
            LOGGER.debug("firstfactorid set: " + (firstfactorid != null && !firstfactorid.isEmpty()));
            LOGGER.debug("cert set: " + (cert != null && !cert.isEmpty()));
            LOGGER.debug("contractType: " + conTyp);
        }

        setCert(context, cert);
        setCin(context, cin);    //cin
        setCertSerial(context, serialnr);    //certserial
        setGivenname(context, givenname);    //Givenname
        setSurname(context, surname);    //Surname
        setStatus(context, status);    //status
        setValidity(context, validto);    //validity
        setFirstFactorId(context, firstfactorid);    //firstfactorid
        // -1 stands in for a missing type because setInt cannot take null.
        setContractType(context, conTyp != null ? conTyp : -1);        //contracttype

        return true;
    }

    private static String beautify(final Date validto) {
        if (validto == null) {
            return "";
        }

        return destinationFormat.format(validto);
    }
}
