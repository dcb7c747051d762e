/*
 * Receives the StatisticResponse of a StatisticDataTask on the main thread.
 */
package at.lanrotia.mobsig.library.task;

import at.lanrotia.mobsig.library.dataClasses.StatisticResponse;

public interface StatisticDataTaskListener {
    public void statisticDataLoaded(StatisticResponse response);
}
