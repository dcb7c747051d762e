/*
 * Holds the result of a signing-method query: a Status and an optional authCode integer. The
 * constructor starts with FAILURE, so hasStatusOk is false until a caller sets status to OK.
 */
package at.lanrotia.mobsig.library.dataClasses;

import at.lanrotia.mobsig.library.constants.Status;

import java.io.Serializable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QuerySigningMethodResponse implements Serializable
{
    private static final Logger LOGGER = LoggerFactory.getLogger(QuerySigningMethodResponse.class);
    public Status status = null;
    public Integer authCode = null;

    public boolean hasStatusOk()
    {
        return status == Status.OK;
    }

    public QuerySigningMethodResponse()
    {
        // Starting with FAILURE means an object whose status is never set does not count as OK.
        status = Status.FAILURE;
    }
}
