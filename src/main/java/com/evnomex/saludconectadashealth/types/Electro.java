/*
 * Holds one timed reading with start and end times, average heart rate, sampling frequency, source
 * type and classification, and parses the numeric values from strings.
 */
package com.evnomex.saludconectadashealth.types;

public class Electro {

    long startDate;
    long endDate;
    float averageHeartRate;

    // sampling frequency
    int samplingFrequency;


    String sourceProductType;
    String classification;


    public Electro(long startDate, long endDate, String averageHeartRate,
                   String samplingFrequency,String sourceProductType, String classification,
                   byte[] waveformData){
        this.startDate = startDate;
        this.endDate = endDate;


        // A null string leaves its field at the default (0 or null); a non-numeric string makes
        // parseFloat or parseInt throw NumberFormatException, and construction fails.
        if(averageHeartRate != null) this.averageHeartRate = Float.parseFloat(averageHeartRate);
        if(samplingFrequency != null) this.samplingFrequency = Integer.parseInt(samplingFrequency);
        if(sourceProductType != null) this.sourceProductType = sourceProductType;
        if(classification != null) this.classification = classification;

    }
}
