/*
 * Holds one workout summary built in a single constructor call. The end time is the start time
 * plus the duration, and a numeric activity code is turned into a lowercase label by a string
 * switch. Each optional boxed value is copied only when present, so an absent one keeps the field
 * default of 0 or null. The heart-rate list starts empty, and nothing here adds to it.
 */
package com.evnomex.saludconectadashealth.types;

import java.util.ArrayList;
import java.util.List;

public class Exercise {

    /**
     * Start of the workout as passed in; timestamp_end is derived from it in the constructor.
     */
    long timestamp;
    long timestamp_end;


    int steps;

    int flightsClimbed;

    /**
     * Created empty in the constructor, so it is non-null after construction.
     */
    List<Measure> heartRate;

    //exercise type
    String typeActivity;


    //
    // distance travelled during the workout
    //
    float distance;
    String device;

    //
    // Burned calories
    //
    float calories;

    /**
     * Minimum, maximum and mean heart rate; each stays 0 when its constructor argument is null.
     */
    float hrMin;
    float hrMax;
    float hrMed;
    //
    //EXTRA
    //
    float vo2_max;

    /**
     * Every argument except startDate and duration may be null. Example: startDate 1000 and
     * duration 600 give timestamp 1000 and timestamp_end 1600, in whatever unit the caller uses.
     */
    public Exercise(long startDate, long duration, Integer codeType, Float distanceWalkingRunning,
                    Integer count, Float calories, Float hrMin, Float hrMax,
                    Float hrMean, String source, Float vo2_max, byte[] liveData) {

        this.heartRate = new ArrayList<Measure>();
        this.timestamp = startDate;
        this.timestamp_end = startDate + duration;


        // Unboxing happens only after the null check, which keeps a null count from throwing
        // NullPointerException.
        if(count != null) this.steps = count;
        this.flightsClimbed = 0;

        // getActivityByCode is reached only with a non-null code, so with no code typeActivity
        // stays null rather than becoming "other".
        if(codeType != null) this.typeActivity = getActivityByCode(codeType);
        if(distanceWalkingRunning != null) this.distance = distanceWalkingRunning;
        if(source != null) this.device = source;
        if(calories != null) this.calories = calories;
        if(hrMin != null) this.hrMin = hrMin;
        if(hrMax != null) this.hrMax = hrMax;
        if(hrMean != null) this.hrMed = hrMean;
        if(vo2_max != null) this. vo2_max = vo2_max;
    }

    /**
     * Maps an activity code to a label; any code not listed, such as 9999, matches no case and
     * returns the initial "other". Example: 1002 becomes "1002" and returns "running".
     */
    private String getActivityByCode(Integer exerciseCode){
        String type = "other";
        // Concatenating with an empty string turns the Integer into its decimal text, so the cases
        // can be string literals; a null argument would become "null" and also yield "other".
        switch ("" + exerciseCode)
        {
            case "1001":
                type = "walking";
                break;
            case "1002":
                type = "running";
                break;
            case "2001":
                type = "baseball";
                break;
            case "2002":
                type = "softball";
                break;
            case "2003":
                type = "cricket";
                break;
            case "3001":
                type = "golf";
                break;
            case "3002":
                type = "billiards";
                break;
            case "3003":
                type = "bowling";
                break;
            case "4001":
                type = "hockey";
                break;
            case "4002":
                type = "rugby";
                break;
            case "4003":
                type = "basketball";
                break;
            case "4004":
                type = "football";
                break;
            case "4005":
                type = "handball";
                break;
            case "4006":
                type = "american football";
                break;
            case "5001":
                type = "volleyball";
                break;
            case "5002":
                type = "beach";
                break;
            case "6001":
                type = "squash";
                break;
            case "6002":
                type = "tennis";
                break;
            case "6003":
                type = "badminton";
                break;
            case "6004":
                type = "table tennis";
                break;
            case "6005":
                type = "racquetball";
                break;
            case "7002":
                type = "boxing";
                break;
            case "7003":
                type = "martial arts";
                break;
            case "8001":
                type = "ballet";
                break;
            case "8002":
                type = "dancing";
                break;
            case "8003":
                type = "ballroom dancing";
                break;
            case "9001":
                type = "pilates";
                break;
            case "9002":
                type = "yoga";
                break;
            case "10001":
                type = "stretching";
                break;
            case "10002":
                type = "jump rope";
                break;
            case "10003":
                type = "hula-hooping";
                break;
            case "10007":
                type = "circuit training";
                break;
            case "10008":
                type = "mountain climbers";
                break;
            case "11007":
                type = "cycling";
                break;
            case "12001":
                type = "aerobics";
                break;
            case "13004":
                type = "mountain biking";
                break;
            case "14001":
                type = "swimming";
                break;
            case "14002":
                type = "aquarobics";
                break;
            case "14006":
                type = "snorkeling";
                break;
            case "14007":
                type = "kayaking";
                break;
            case "14008":
                type = "kitesurfing";
                break;
            case "14009":
                type = "rafting";
                break;
            case "14011":
                type = "windsurfing";
                break;
            case "15003":
                type = "exercise bike";
                break;
            // Both 16001 and 16002 fall through to the same "skiing" label.
            case "16001":
            case "16002":
                type = "skiing";
                break;
            case "16006":
                type = "ice hockey,";
                break;
            case "16007":
                type = "snowboarding";
                break;
            case "16008":
                type = "alpine skiing";
                break;
            case "16009":
                type = "snowshoeing";
                break;

        }
        return type;
    }
}
