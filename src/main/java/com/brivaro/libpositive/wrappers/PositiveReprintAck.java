/*
 * Carries a reprint acknowledgement made of an identifier, a result type and a result error. All
 * three default to empty strings and become null only if a setter passes null, and getJSONObject
 * exports only the identifier.
 */
package com.brivaro.libpositive.wrappers;

import com.google.gson.Gson;

import org.json.JSONObject;

public class PositiveReprintAck {
    String uti = "";
    String resultType = "";
    String resultError = "";

    public void setResultError(String resultError) {
        this.resultError = resultError;
    }

    public void setResultType(String resultType) {
        this.resultType = resultType;
    }

    public void setUti(String uti) {
        this.uti = uti;
    }

    public String getUti() {
        return uti;
    }

    public String getResultType() {
        return resultType;
    }

    public String getResultError() {
        return resultError;
    }

    public JSONObject getJSONObject(){
        try {
            Gson gson = new Gson();

            JSONObject jsSale = new JSONObject( gson.toJson(this,PositiveReprintAck.class) );

            // Result type and error stay readable through their getters but are stripped here. The
            // output is therefore an object holding just uti, or an empty object if uti was set to
            // null, and null if serialization throws.
            if (jsSale.has("resultType")) jsSale.remove("resultType");
            if (jsSale.has("resultError")) jsSale.remove("resultError");

            return jsSale;
        }catch (Exception ex){
            return null;
        }
    }
}
