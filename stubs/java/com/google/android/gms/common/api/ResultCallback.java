package com.google.android.gms.common.api;

/** Stand-in for Google Play services' ResultCallback: receives a service's answer. */
public interface ResultCallback<R extends Result> { void onResult(R result); }
