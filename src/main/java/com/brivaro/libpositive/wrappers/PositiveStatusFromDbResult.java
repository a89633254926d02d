/*
 * Holds a status lookup result of an identifier, a statuses string, a result type and an error,
 * each stored and returned unchanged by plain accessors, with no serialization of its own.
 */
package com.brivaro.libpositive.wrappers;

public class PositiveStatusFromDbResult {
        /**
         * Empty defaults let callers read any getter without a null check, unless a setter stored
         * null.
         */
        String uti = "";
        String statuses = "";
        String resultType = "";
        String resultError = "";

        public void setResultError(String resultError) {
            this.resultError = resultError;
        }

        public void setResultType(String resultType) {
            this.resultType = resultType;
        }

        public void setStatuses(String statuses) {
            this.statuses = statuses;
        }

        public void setUti(String uti) {
            this.uti = uti;
        }

        public String getUti() {
            return uti;
        }

public String getStatuses() {
            return statuses;
        }

public String getResultType() {
            return resultType;
        }

public String getResultError() {
            return resultError;
        }
}
