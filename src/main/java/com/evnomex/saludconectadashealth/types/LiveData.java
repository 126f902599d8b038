/*
 * Groups a start time with heart rate, cadence, count, power and speed readings, each starting at
 * zero.
 */
package com.evnomex.saludconectadashealth.types;

public class LiveData {


        long start_time = 0;

        float heart_rate= 0;

        float cadence= 0;
        float count= 0;

        float power= 0;
        float speed= 0;

}
