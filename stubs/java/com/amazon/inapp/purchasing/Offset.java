package com.amazon.inapp.purchasing;

/**
 * Stands for Offset of Amazon's in-app purchasing SDK: where the next purchase updates answer
 * starts, here the count of receipts already given.
 */
public final class Offset
{
	public static final Offset BEGINNING = new Offset(0);

	final int mPosition;

	Offset(int position)
	{
		mPosition = position;
	}
}
