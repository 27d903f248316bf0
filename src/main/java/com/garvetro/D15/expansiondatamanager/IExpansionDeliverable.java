package com.garvetro.D15.expansiondatamanager;

/**
 * Told how the delivery of the expansion data goes. Sizes are in bytes; the calls may come from
 * any thread.
 */
public interface IExpansionDeliverable
{
	void onMaxRangeCalculated(int maxNumOfBytes);
	void onProgressIncremented(int progressInBytes);
	void onProgress(int overallProgressInBytes);
	void onDeliverFinish();
}
