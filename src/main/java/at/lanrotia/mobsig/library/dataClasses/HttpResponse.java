/*
 * Holds an HTTP reply body, content type and status code. The status code is 500 until set.
 */
package at.lanrotia.mobsig.library.dataClasses;

public class HttpResponse
{
    public String response = null;
    public String contentType = null;
    public int httpStatusCode = 500;

    public boolean isPdf()
    {
        // Needs an exact, non-null match, so "application/pdf; charset" is false.
        return contentType.equals("application/pdf");
    }

    public boolean isHttpOk()
    {
        return 200 == httpStatusCode;
    }
}
