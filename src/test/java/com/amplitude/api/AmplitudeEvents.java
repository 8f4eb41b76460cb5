package com.amplitude.api;

import org.json.JSONException;

/** The events Amplitude keeps in its own database until it uploads them. */
public final class AmplitudeEvents {
    /**
     * Declared in Amplitude's package so it can reach its helper and the client's context.
     */
    public static String stored() throws JSONException {
        return DatabaseHelper.getDatabaseHelper(Amplitude.getInstance().context).getEvents(-1, -1).toString();
    }
}
