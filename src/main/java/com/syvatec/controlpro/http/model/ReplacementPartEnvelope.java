/*
 * Lets Gson decode a response whose part array sits under the radioreplacement_parts key.
 */
package com.syvatec.controlpro.http.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ReplacementPartEnvelope {
    @SerializedName("radioreplacement_parts")
    public List<ReplacementPart> replacementPartList;
}
