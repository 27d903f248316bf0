package com.google.android.gms.common.api;

/** Stand-in for Google Play services' Result: a service's answer with its status. */
public interface Result { Status getStatus(); }
