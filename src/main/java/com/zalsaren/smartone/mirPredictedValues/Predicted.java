/*
 * Dispatches a numeric author code to one of several predicted-value classes, whose getLocalValue
 * fills the given SpiroParameter for the patient. allPredictedValuesForAuthor runs the static
 * dispatcher once for each parameter code that has a predicted value and gathers the filled
 * parameters in code order.
 */
package com.zalsaren.smartone.mirPredictedValues;

import com.zalsaren.smartonesdk.Patient;
import com.zalsaren.smartonesdk.SpiroParameter;

/**
 * Class that allow attribute to SpiroParameter object
 * the correct patient-related predicted value
 */
public class Predicted {
	
	/**
	 * Attribute to SpiroParameter object the predicted-value chosen
	 * by param author
	 */
	public static void getValue(int author, Patient patientdetails,
			SpiroParameter sp) throws Exception {
		// Codes 6 to 17 and any other unlisted value fall to default, so sp is returned without a
		// predicted value and no exception is raised.
		switch (author) {
		case 1:
			new Knudson().getLocalValue(patientdetails, sp);
			break;
		case 2:
			new ERS_Knudson().getLocalValue(patientdetails, sp);
			break;
		case 3:
			new Crapo_Knudson().getLocalValue(patientdetails, sp);
			break;
		case 4:
			new ERS_Zapletal().getLocalValue(patientdetails, sp);
			break;
		case 5:
			new Barcellona_Zapletal().getLocalValue(patientdetails, sp);
			break;
        case 18:
            new GLI_Caucasian().getLocalValue(patientdetails, sp);
            break;
        case 19:
            new GLI_African_Descendent().getLocalValue(patientdetails, sp);
            break;
        case 20:
            new GLI_North_East_Asia().getLocalValue(patientdetails, sp);
            break;
        case 21:
            new GLI_South_East_Asia().getLocalValue(patientdetails, sp);
            break;
        case 22:
            new GLI_Other().getLocalValue(patientdetails, sp);
            break;
		default:
			break;
		}
	}

    /**
     * Calculate all the predicted values for specific author
     */
    public Object[] allPredictedValuesForAuthor (int author, Patient patient){
        // The ranges below select 5 + 6 + 11 + 3 = 25 codes, so slots 25 to 29 of the 30-slot
        // array stay null.
        Object[] items = new Object[30];
        int index = 0;
        for (int i = 1; i <= 37; i++) {
            // parameter codes that have a predicted value
            if ((i <= 5)
                    || (i >= 10 && i <= 15)
                    || (i >= 17 && i <= 27)
                    || (i >= 35 && i <= 37)){
                SpiroParameter sp = new SpiroParameter();
                sp.setCODE(i);
                try {
                    Predicted.getValue(author, patient, sp);
                } catch (Exception e) {
                    // A failure is only printed, and sp is still stored below, so the array keeps
                    // one entry per selected code.
                    e.printStackTrace();
                }
                items[index] = sp;
                index++;
            }
        }
        return items;
    }
}
