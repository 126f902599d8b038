/*
 * Holds one measured value with its device, type and start time; the constructor takes a primitive
 * float, so value is boxed and non-null when built through it.
 */
package com.evnomex.saludconectadashealth.types;

public class Measure {

    Float value;
    String device;
    String type;
    long startDate;

    public Measure(float value, String device, String type,long startDate){
        this.value = value;
        this.device = device;
        this.type = type;
        this.startDate = startDate;

    }
    public long getStartDate(){
        return startDate;
    }
    public Float getValue(){ return value;}
    public String getDevice(){ return device;}
    public String getType(){ return type;}
}
