/*
 * Holds the result of an app-information request: a status, a newAES string, a session id and a
 * list of AppTokenInfo entries. setAppTokenData copies the given entries into an internal list and
 * orders them by their lastUsed text, newest first. hasStatusOk compares the status with
 * Status.OK.
 */
package at.lanrotia.mobsig.library.dataClasses;

import at.lanrotia.mobsig.library.constants.Status;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class AppInfoResponse implements Serializable
{
    private static final Logger LOGGER = LoggerFactory.getLogger(AppInfoResponse.class);
    public Status status = null;
    public String newAES = null;
    public String sessionId = null;
    private final List<AppTokenInfo> data;

    public AppInfoResponse()
    {
        data = new ArrayList<>();
    }

    /**
     * Clears the list before copying, so each call replaces the earlier contents. A null argument
     * leaves the list empty.
     */
    public void setAppTokenData(List<AppTokenInfo> data)
    {
        this.data.clear();
        if (data != null)
            this.data.addAll(data);
        if (this.data.size() > 1)
        {
            Collections.sort(this.data, new Comparator<AppTokenInfo>()
            {
                public int compare(AppTokenInfo first, AppTokenInfo second)
                {
                    // Reverses the argument order to sort descending. Strings compare character by
                    // character, so this gives newest first only if lastUsed text sorts lexically
                    // in time order. A null lastUsed throws NullPointerException.
                    return second.lastUsed.compareTo(first.lastUsed);
                }
            });
        }

        for(AppTokenInfo oneItem : this.data)
        {
            LOGGER.debug(oneItem.appToken + ": last used " + oneItem.lastUsed);
        }
    }

    public boolean hasStatusOk()
    {
        return status == Status.OK;
    }

    /**
     * Returns the internal list itself, so changes a caller makes affect this object.
     */
    public List<AppTokenInfo> getAppTokenData() { return this.data; }
}
