/*
 * Parses one swimmer record from JSON, or takes values directly, and keeps the array of Splash
 * entries built from its splashes list.
 */
package com.elrafen.ondeck.rest;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Container for the TU REST swimmer record
 *
 */
public class Swimmer
{
    public final Splash[] splashes;
    public final int organ_id;
    public final String org_swimmer_id;
    public final long cache_dt_modified;

    public Swimmer(JSONObject swimmerData) throws JSONException {
        organ_id = swimmerData.getInt("organ_id");
        org_swimmer_id = swimmerData.getString("org_swimmer_id");
        // The JSON path reads no modification stamp, so records parsed this way always carry 0.
        cache_dt_modified = 0;

        JSONArray splashArr = swimmerData.getJSONArray("splashes");
        this.splashes = new Splash[splashArr.length()];

        // Entries are built in array order; a JSONException from any entry aborts the whole
        // swimmer.
        for ( int i = 0; i < splashes.length; ++i ) {
            JSONObject splashData = splashArr.getJSONObject(i);
            this.splashes[i] = new Splash(splashData);
        }
    }

    public Swimmer(int organ_id, String org_swimmer_id, long cache_dt_modified, Splash[] splashes) {
        this.organ_id = organ_id;
        this.org_swimmer_id = org_swimmer_id;
        this.cache_dt_modified = cache_dt_modified;
        // Stores the given array itself without copying.
        this.splashes = splashes;
    }

    @Override
    public String toString() {
        return "Swimmer{" +
                "splashes=" +  Arrays.toString(splashes) +
                ", organ_id=" + organ_id +
                ", org_swimmer_id='" + org_swimmer_id + '\'' +
                ", cache_dt_modified=" + cache_dt_modified +
                '}';
    }
}
