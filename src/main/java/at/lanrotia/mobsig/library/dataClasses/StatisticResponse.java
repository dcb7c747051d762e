/*
 * Extends BasicResponse with a public Result map of integer keys to integer values, which both
 * constructors leave null.
 */
package at.lanrotia.mobsig.library.dataClasses;

import at.lanrotia.mobsig.library.constants.Status;

import java.util.Map;

public class StatisticResponse extends BasicResponse {
    public StatisticResponse() {}

    public StatisticResponse(Status status) {
        super(status);
    }

    public Map<Integer, Integer> Result;

}
