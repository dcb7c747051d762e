/*
 * Public fields with no logic, filled by callers; the three boolean flags default to false, while
 * status, the dates and the strings default to null.
 */
package at.lanrotia.mobsig.library.dataClasses;

import java.util.Date;

public class SignatorData {

    public String firstfactorId;
    public String certificate;

    public String serialnr;
    public String surname;
    public String givenname;
    public int contractType;
    public Integer status;
    public Date validfrom;
    public Date validto;
    public String csn;
    public String statustxt;
    public String cin;
    public boolean hasPhoneNumber = false;
    public boolean canUpgradeToIDAustriaFull = false;
    public boolean renewable = false;

}
