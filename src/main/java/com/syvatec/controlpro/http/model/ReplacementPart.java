/*
 * Holds one decoded replacement part, with Gson mapping the JSON keys nid_swconfig and partname
 * onto configId and partName.
 */
package com.syvatec.controlpro.http.model;

import com.google.gson.annotations.SerializedName;

public class ReplacementPart {
    @SerializedName("nid_swconfig")
    public String configId;
    @SerializedName("partname")
    public String partName;

    public String getPartName() {
        return this.partName;
    }

    public String getConfigId() {
        return this.configId;
    }
}
