package com.garvetro.D15.expansiondatamanager;

import android.app.Activity;

import com.garvetro.D15.AppEnvironmentInfo;

import java.io.File;

/**
 * Google Play downloads the expansion file itself, so here it only has to be there.
 */
public class ExpansionDataManagerGoogle extends ExpansionDataManager
{
	public ExpansionDataManagerGoogle(Activity activity, IExpansionDeliverable deliverable)
	{
		super(activity, deliverable);
	}

	@Override
	public boolean isPackageAlreadyInPlace()
	{
		return new File(AppEnvironmentInfo.appOBBDirectory).exists();
	}

	@Override
	public void placePackage()
	{
		mDeliverable.onDeliverFinish();
	}
}
