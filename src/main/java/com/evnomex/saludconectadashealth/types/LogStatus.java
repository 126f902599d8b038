/*
 * Records a status entry with a type, code and message, stamped at construction with the current
 * epoch time in milliseconds and a fixed plugin label.
 */
package com.evnomex.saludconectadashealth.types;

import java.util.Date;

public class LogStatus {
    String type;
    String message;
    int code;

    long timestamp;
    String plugin;


    public LogStatus(String type, int code, String message){
        this.type = type;
        this.message = message;
        this.code = code;
        this.timestamp = new Date().getTime();
        this.plugin = "samsungHealth";

    }
}
