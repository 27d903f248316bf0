package com.garvetro.D15.expansiondatamanager;

import android.app.Activity;

/**
 * Puts the game's expansion data file at AppEnvironmentInfo.appOBBDirectory, reporting the
 * progress to the deliverable.
 */
public abstract class ExpansionDataManager
{
	protected Activity mActivity;
	protected IExpansionDeliverable mDeliverable;

	public ExpansionDataManager(Activity activity, IExpansionDeliverable deliverable)
	{
		mActivity = activity;
		mDeliverable = deliverable;
	}

	public abstract boolean isPackageAlreadyInPlace();
	public abstract void placePackage();
}
