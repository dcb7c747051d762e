/*
 * Carries a success flag, false by default, and the raw response text of a call.
 */
package at.lanrotia.mobsig.library.dataClasses;

public class JsonComResponse
{
    public boolean success = false;
    public String response = null;
}
