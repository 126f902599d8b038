/*
 * Holds one sleep phase with start and end times and a source id, and translates the stage code
 * string into a stage name at construction.
 */
package com.evnomex.saludconectadashealth.types;

public class PhaseSleep {

    long startDate;
    long endDate;

    String value;
    String sourceBundleId;


    public PhaseSleep(long startDate, long endDate, String stage,
                      String sourceBundleId)
    {

        this.startDate = startDate;
        this.endDate = endDate;

        if (stage != null) this.value = getStateByCode(stage);
        if (sourceBundleId != null) this.sourceBundleId = sourceBundleId;
    }

    /**
     * Unknown codes reach the default branch and return null, so value stays null. For example,
     * "40003" returns "DEEP" while "40005" returns null.
     */
    private String getStateByCode(String  code){
        String type = null;
        switch (code)
        {
            case "40001":
                type = "AWAKE";
                break;
            case "40002":
                type = "LIGHT";
                break;
            case "40003":
                type = "DEEP";
                break;
            case "40004":
                type = "REM";
                break;
            default:
                break;

        }
        return type;
    }

}
