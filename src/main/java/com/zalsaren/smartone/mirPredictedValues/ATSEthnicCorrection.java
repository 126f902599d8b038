package com.zalsaren.smartone.mirPredictedValues;

import com.zalsaren.smartonesdk.Patient;
import com.zalsaren.smartonesdk.SpiroParameter;

/**
 * Scales predicted zalsaren values by a factor chosen from the patient's ethnic group and the
 * parameter's CODE. It has no fields, so one instance can serve any number of patients.
 */
public class ATSEthnicCorrection {

    /**
     * Returns the predicted value times a factor picked first by mapped ethnic group, then by
     * parameter code. In every group handled here, codes 1, 2, 11, 12, 17, 18, 23 to 28 and 33
     * take the group's factor, and codes 3, 4, 5, 10, 13, 14, 15, 19 to 22 and 35 to 37 are
     * multiplied by 1. Any group or code without a case returns the predicted value unchanged.
     */
    public double ethniGroupCorrection (SpiroParameter spiroParameter, Patient patient) throws Exception {

        // Only scaling is applied, so a zero predicted value stays zero and a negative one stays
        // negative.
        double predVal = spiroParameter.getPredictedValue();
        // Codes not listed in a group, such as 6 to 9, 16, 29 to 32 and 34, fall through to the
        // unchanged result.
        int code = spiroParameter.getCODE ();
        // The group comes from ethnicCorrectionWithPredictedCode, not straight from the patient,
        // so codes 18 to 22 are folded into 1 or 9 first. Groups 1, 16 and 17 have no case below
        // and leave the value as it is.
        int ethnicgroup = ethnicCorrectionWithPredictedCode(patient);
        switch (ethnicgroup) {
            // Factor 0.89. A predicted value of 4.00 for code 1 becomes 3.56, while code 10 stays
            // at 4.00.
            case 4: //Caucasian
                switch (code) {
                    case 10: //FEV1.0 vol
                        // The entries multiplied by 1 give the same number as the default path;
                        // they only end the method here instead.
                        return predVal * 1;
                    case 3: //eFVC vol
                        return predVal * 1;
                    case 4: //FVC vol
                        return predVal * 1;
                    case 5: //FEF25-75 flow
                        return predVal * 1;
                    case 1: //FEV1 vol
                        return predVal * 0.89;
                    case 2: //FEV1%FVC
                        return predVal * 0.89;
                    case 15: //ELA best vol  (FET)                                            
                        return predVal * 1;
                    case 18: //MAV vol  (MVV/MIP)                                            
                        return predVal * 0.89;
                    case 12: //PEF flow                                            
                        return predVal * 0.89;
                    case 11: //PEF0.1 flow                                            
                        return predVal * 0.89;
                    case 27: //MAV1.0 vol  (MVV/MIP)                                            
                        return predVal * 0.89;
                    case 28: //MAV1.0 vol  (MVV/MIP)                                            
                        return predVal * 0.89;
                    case 17: //MAV1.0 vol  (MVV/MIP)                                            
                        return predVal * 0.89;
                    case 14: //MIF vol  (MVV/MIP)                                            
                        return predVal * 1;
                    case 13: //MIF flow  (MVV/MIP)                                            
                        return predVal * 1;
                    case 35: //MIV vol  (MVV/MIP)                                            
                        return predVal * 1;
                    case 36: //MEF vol  (MVV/MIP)                                            
                        return predVal * 1;
                    case 19: //MEF flow  (MVV/MIP)                                            
                        return predVal * 1;
                    case 37: //fIV vol  (MVV/MIP)                                            
                        return predVal * 1;
                    case 23: //MIF0.5 flow  (MVV/MIP)                                            
                        return predVal * 0.89;
                    case 25: //MIFPEAK flow  (MVV/MIP)                                            
                        return predVal * 0.89;
                    case 20: //FIF50 flow  (MVV/MIP)                                            
                        return predVal * 1;
                    case 21: //FEFPEAK flow  (MVV/MIP)                                            
                        return predVal * 1;
                    case 22: //FEF50 flow  (MVV/MIP)                                            
                        return predVal * 1;
                    case 24: //MEF0.5 vol  (MVV/MIP)                                            
                        return predVal * 0.89;
                    case 26: //FEFPEAK vol  (MVV/MIP)                                            
                        return predVal * 0.89;
                    case 33: //MEF25-75 flow  (MVV/MIP)                                            
                        return predVal * 0.89;
                    // An unlisted code breaks out of the inner switch only, then reaches the outer
                    // break below.
                    default:
                        break;
                }
                // Leaving the outer switch here stops any fall-through into the next group's
                // table, so the value is returned uncorrected.
                break;
            // Factor 0.9. A predicted value of 4.00 for code 1 becomes 3.60.
            case 5: //NEA Hispanic
                switch (code) {
                    case 10: //FEV1.0 vol
                        return predVal * 1;
                    case 3: //eFVC vol
                        return predVal * 1;
                    case 4: //FVC vol
                        return predVal * 1;
                    case 5: //FEF25-75 flow
                        return predVal * 1;
                    case 1: //FEV1 vol
                        return predVal * 0.9;
                    case 2: //FEV1%FVC
                        return predVal * 0.9;
                    case 15: //ELA best vol  (FET)                                            
                        return predVal * 1;
                    case 18: //MAV vol  (MVV/MIP)                                            
                        return predVal * 0.9;
                    case 12: //PEF flow                                            
                        return predVal * 0.9;
                    case 11: //PEF0.1 flow                                            
                        return predVal * 0.9;
                    case 27: //MAV1.0 vol  (MVV/MIP)                                            
                        return predVal * 0.9;
                    case 28: //MAV1.0 vol  (MVV/MIP)                                            
                        return predVal * 0.9;
                    case 17: //MAV1.0 vol  (MVV/MIP)                                            
                        return predVal * 0.9;
                    case 14: //MIF vol  (MVV/MIP)                                            
                        return predVal * 1;
                    case 13: //MIF flow  (MVV/MIP)                                            
                        return predVal * 1;
                    case 35: //MIV vol  (MVV/MIP)                                            
                        return predVal * 1;
                    case 36: //MEF vol  (MVV/MIP)                                            
                        return predVal * 1;
                    case 19: //MEF flow  (MVV/MIP)                                            
                        return predVal * 1;
                    case 37: //fIV vol  (MVV/MIP)                                            
                        return predVal * 1;
                    case 23: //MIF0.5 flow  (MVV/MIP)                                            
                        return predVal * 0.9;
                    case 25: //MIFPEAK flow  (MVV/MIP)                                            
                        return predVal * 0.9;
                    case 20: //FIF50 flow  (MVV/MIP)                                            
                        return predVal * 1;
                    case 21: //FEFPEAK flow  (MVV/MIP)                                            
                        return predVal * 1;
                    case 22: //FEF50 flow  (MVV/MIP)                                            
                        return predVal * 1;
                    case 24: //MEF0.5 vol  (MVV/MIP)                                            
                        return predVal * 0.9;
                    case 26: //FEFPEAK vol  (MVV/MIP)                                            
                        return predVal * 0.9;
                    case 33: //MEF25-75 flow  (MVV/MIP)                                            
                        return predVal * 0.9;
                    default:
                        break;
                }
                break;
            // Factor 0.88. A predicted value of 4.00 for code 1 becomes 3.52. The mapping passes
            // 15 through unchanged, so only a patient code of 15 reaches this case.
            case 15:
                switch (code) {
                    case 1: //FEV1 vol
                        return predVal * 0.88;
                    case 2: //FEV1%FVC
                        return predVal * 0.88;
                    case 3: //eFVC vol
                        return predVal * 1;
                    case 4: //FVC vol
                        return predVal * 1;
                    case 5: //FEF25-75 flow
                        return predVal * 1;
                    case 10: //FEV1.0 vol
                        return predVal * 1;
                    case 11: //PEF0.1 flow                                               
                        return predVal * 0.88;
                    case 12: //PEF flow                                               
                        return predVal * 0.88;
                    case 13: //MIF flow  (MVV/MIP)                                               
                        return predVal * 1;
                    case 14: //MIF vol  (MVV/MIP)                                               
                        return predVal * 1;
                    case 15: //ELA best vol (FET)                                               
                        return predVal * 1;
                    case 17: //MAV1.0 vol   (MVV/MIP)                                               
                        return predVal * 0.88;
                    case 18: //MAV vol   (MVV/MIP)                                               
                        return predVal * 0.88;
                    case 19: //MEF flow  (MVV/MIP)                                               
                        return predVal * 1;
                    case 20: //FIF50 flow  (MVV/MIP)                                               
                        return predVal * 1;
                    case 21: //FEFPEAK flow  (MVV/MIP)                                               
                        return predVal * 1;
                    case 22: //FEF50 flow   (MVV/MIP)                                               
                        return predVal * 1;
                    case 23: //MIF0.5 flow   (MVV/MIP)                                               
                        return predVal * 0.88;
                    case 24: // MEF0.5 vol   (MVV/MIP)                                               
                        return predVal * 0.88;
                    case 25: // MIFPEAK flow   (MVV/MIP)                                               
                        return predVal * 0.88;
                    case 26: // FEFPEAK vol  (MVV/MIP)                                               
                        return predVal * 0.88;
                    case 27: // MAV1.0 vol   (MVV/MIP)                                               
                        return predVal * 0.88;
                    case 28: // MAV1.0 vol   (MVV/MIP)                                               
                        return predVal * 0.88;
                    case 33: // MEF25-75 flow  (MVV/MIP)                                              
                        return predVal * 0.88;
                    case 35: // MIV vol  (MVV/MIP)                                              
                        return predVal * 1;
                    case 36: // MEF vol  (MVV/MIP)                                              
                        return predVal * 1;
                    case 37: // fIV vol  (MVV/MIP)                                              
                        return predVal * 1;
                    default:
                        break;
                }
                break;
            // Also reached by patient code 19, which the mapping turns into 9. Factor 0.90: 4.00
            // for code 1 becomes 3.60.
            case 9: //African-Caribbean/Australian/South Pacific/Maori/Minority ethnic
                // these have same correction formula
                switch (code) {
                    case 1: //FEV1 vol
                        return predVal * 0.90;
                    case 2: //FEV1%FVC
                        return predVal * 0.90;
                    case 3: //eFVC vol
                        return predVal * 1;
                    case 4: //FVC vol
                        return predVal * 1;
                    case 5: //FEF25-75 flow
                        return predVal * 1;
                    case 10: //FEV1.0 vol
                        return predVal * 1;
                    case 11: //PEF0.1 flow                                               
                        return predVal * 0.90;
                    case 12: //PEF flow                                               
                        return predVal * 0.90;
                    case 13: //MIF flow  (MVV/MIP)                                               
                        return predVal * 1;
                    case 14: //MIF vol  (MVV/MIP)                                               
                        return predVal * 1;
                    case 15: //ELA best vol (FET)                                               
                        return predVal * 1;
                    case 17: //MAV1.0 vol   (MVV/MIP)                                               
                        return predVal * 0.90;
                    case 18: //MAV vol   (MVV/MIP)                                               
                        return predVal * 0.90;
                    case 19: //MEF flow  (MVV/MIP)                                               
                        return predVal * 1;
                    case 20: //FIF50 flow  (MVV/MIP)                                               
                        return predVal * 1;
                    case 21: //FEFPEAK flow  (MVV/MIP)                                               
                        return predVal * 1;
                    case 22: //FEF50 flow   (MVV/MIP)                                               
                        return predVal * 1;
                    case 23: //MIF0.5 flow   (MVV/MIP)                                               
                        return predVal * 0.90;
                    case 24: // MEF0.5 vol   (MVV/MIP)                                               
                        return predVal * 0.90;
                    case 25: // MIFPEAK flow   (MVV/MIP)                                               
                        return predVal * 0.90;
                    case 26: // FEFPEAK vol  (MVV/MIP)                                               
                        return predVal * 0.90;
                    case 27: // MAV1.0 vol   (MVV/MIP)                                               
                        return predVal * 0.90;
                    case 28: // MAV1.0 vol   (MVV/MIP)                                               
                        return predVal * 0.90;
                    case 33: // MEF25-75 flow  (MVV/MIP)                                              
                        return predVal * 0.90;
                    case 35: // MIV vol  (MVV/MIP)                                              
                        return predVal * 1;
                    case 36: // MEF vol  (MVV/MIP)                                              
                        return predVal * 1;
                    case 37: // fIV vol  (MVV/MIP)                                              
                        return predVal * 1;
                    default:
                        break;
                }
                break;
            // Factor 0.85, the largest reduction in this method. A predicted value of 4.00 for
            // code 1 becomes 3.40.
            case 12: //South Pacific/Maori/Minority ethnic
                switch (code) {
                    case 1: //FEV1 vol
                        return predVal * 0.85;
                    case 2: //FEV1%FVC
                        return predVal * 0.85;
                    case 3: //eFVC vol
                        return predVal * 1;
                    case 4: //FVC vol
                        return predVal * 1;
                    case 5: //FEF25-75 flow
                        return predVal * 1;
                    case 10: //FEV1.0 vol
                        return predVal * 1;
                    case 11: //PEF0.1 flow                                               
                        return predVal * 0.85;
                    case 12: //PEF flow                                               
                        return predVal * 0.85;
                    case 13: //MIF flow  (MVV/MIP)                                               
                        return predVal * 1;
                    case 14: //MIF vol  (MVV/MIP)                                               
                        return predVal * 1;
                    case 15: //ELA best vol (FET)                                               
                        return predVal * 1;
                    case 17: //MAV1.0 vol   (MVV/MIP)                                               
                        return predVal * 0.85;
                    case 18: //MAV vol   (MVV/MIP)                                               
                        return predVal * 0.85;
                    case 19: //MEF flow  (MVV/MIP)                                               
                        return predVal * 1;
                    case 20: //FIF50 flow  (MVV/MIP)                                               
                        return predVal * 1;
                    case 21: //FEFPEAK flow  (MVV/MIP)                                               
                        return predVal * 1;
                    case 22: //FEF50 flow   (MVV/MIP)                                               
                        return predVal * 1;
                    case 23: //MIF0.5 flow   (MVV/MIP)                                               
                        return predVal * 0.85;
                    case 24: // MEF0.5 vol   (MVV/MIP)                                               
                        return predVal * 0.85;
                    case 25: // MIFPEAK flow   (MVV/MIP)                                               
                        return predVal * 0.85;
                    case 26: // FEFPEAK vol  (MVV/MIP)                                               
                        return predVal * 0.85;
                    case 27: // MAV1.0 vol   (MVV/MIP)                                               
                        return predVal * 0.85;
                    case 28: // MAV1.0 vol   (MVV/MIP)                                               
                        return predVal * 0.85;
                    case 33: // MEF25-75 flow  (MVV/MIP)                                              
                        return predVal * 0.85;
                    case 35: // MIV vol  (MVV/MIP)                                              
                        return predVal * 1;
                    case 36: // MEF vol  (MVV/MIP)                                              
                        return predVal * 1;
                    case 37: // fIV vol  (MVV/MIP)                                              
                        return predVal * 1;
                    default:
                        break;
                }
                break;
            // Factor 0.90, the same as groups 9 and 8; the three tables are kept as separate
            // copies, so a change to one does not reach the others.
            case 6: //Other (non white/nor other White)
                switch (code) {
                    case 1: //FEV1 vol
                        return predVal * 0.90;
                    case 2: //FEV1%FVC
                        return predVal * 0.90;
                    case 3: //eFVC vol
                        return predVal * 1;
                    case 4: //FVC vol
                        return predVal * 1;
                    case 5: //FEF25-75 flow
                        return predVal * 1;
                    case 10: //FEV1.0 vol
                        return predVal * 1;
                    case 11: //PEF0.1 flow                                               
                        return predVal * 0.90;
                    case 12: //PEF flow                                               
                        return predVal * 0.90;
                    case 13: //MIF flow  (MVV/MIP)                                               
                        return predVal * 1;
                    case 14: //MIF vol  (MVV/MIP)                                               
                        return predVal * 1;
                    case 15: //ELA best vol (FET)                                               
                        return predVal * 1;
                    case 17: //MAV1.0 vol   (MVV/MIP)                                               
                        return predVal * 0.90;
                    case 18: //MAV vol   (MVV/MIP)                                               
                        return predVal * 0.90;
                    case 19: //MEF flow  (MVV/MIP)                                               
                        return predVal * 1;
                    case 20: //FIF50 flow  (MVV/MIP)                                               
                        return predVal * 1;
                    case 21: //FEFPEAK flow  (MVV/MIP)                                               
                        return predVal * 1;
                    case 22: //FEF50 flow   (MVV/MIP)                                               
                        return predVal * 1;
                    case 23: //MIF0.5 flow   (MVV/MIP)                                               
                        return predVal * 0.90;
                    case 24: // MEF0.5 vol   (MVV/MIP)                                               
                        return predVal * 0.90;
                    case 25: // MIFPEAK flow   (MVV/MIP)                                               
                        return predVal * 0.90;
                    case 26: // FEFPEAK vol  (MVV/MIP)                                               
                        return predVal * 0.90;
                    case 27: // MAV1.0 vol   (MVV/MIP)                                               
                        return predVal * 0.90;
                    case 28: // MAV1.0 vol   (MVV/MIP)                                               
                        return predVal * 0.90;
                    case 33: // MEF25-75 flow  (MVV/MIP)                                              
                        return predVal * 0.90;
                    case 35: // MIV vol  (MVV/MIP)                                              
                        return predVal * 1;
                    case 36: // MEF vol  (MVV/MIP)                                              
                        return predVal * 1;
                    case 37: // fIV vol  (MVV/MIP)                                              
                        return predVal * 1;
                    default:
                        break;
                }
                break;
            // Factor 0.87. A predicted value of 4.00 for code 1 becomes 3.48.
            case 7: // Aboriginal Western Australia
                switch (code) {
                    case 1: //FEV1 vol
                        return predVal * 0.87;
                    case 2: //FEV1%FVC
                        return predVal * 0.87;
                    case 3: //eFVC vol
                        return predVal * 1;
                    case 4: //FVC vol
                        return predVal * 1;
                    case 5: //FEF25-75 flow
                        return predVal * 1;
                    case 10: //FEV1.0 vol
                        return predVal * 1;
                    case 11: //PEF0.1 flow                                               
                        return predVal * 0.87;
                    case 12: //PEF flow                                               
                        return predVal * 0.87;
                    case 13: //MIF flow  (MVV/MIP)                                               
                        return predVal * 1;
                    case 14: //MIF vol  (MVV/MIP)                                               
                        return predVal * 1;
                    case 15: //ELA best vol (FET)                                               
                        return predVal * 1;
                    case 17: //MAV1.0 vol   (MVV/MIP)                                               
                        return predVal * 0.87;
                    case 18: //MAV vol   (MVV/MIP)                                               
                        return predVal * 0.87;
                    case 19: //MEF flow  (MVV/MIP)                                               
                        return predVal * 1;
                    case 20: //FIF50 flow  (MVV/MIP)                                               
                        return predVal * 1;
                    case 21: //FEFPEAK flow  (MVV/MIP)                                               
                        return predVal * 1;
                    case 22: //FEF50 flow   (MVV/MIP)                                               
                        return predVal * 1;
                    case 23: //MIF0.5 flow   (MVV/MIP)                                               
                        return predVal * 0.87;
                    case 24: // MEF0.5 vol   (MVV/MIP)                                               
                        return predVal * 0.87;
                    case 25: // MIFPEAK flow   (MVV/MIP)                                               
                        return predVal * 0.87;
                    case 26: // FEFPEAK vol  (MVV/MIP)                                               
                        return predVal * 0.87;
                    case 27: // MAV1.0 vol   (MVV/MIP)                                               
                        return predVal * 0.87;
                    case 28: // MAV1.0 vol   (MVV/MIP)                                               
                        return predVal * 0.87;
                    case 33: // MEF25-75 flow  (MVV/MIP)                                              
                        return predVal * 0.87;
                    case 35: // MIV vol  (MVV/MIP)                                              
                        return predVal * 1;
                    case 36: // MEF vol  (MVV/MIP)                                              
                        return predVal * 1;
                    case 37: // fIV vol  (MVV/MIP)                                              
                        return predVal * 1;
                    default:
                        break;
                }
                break;
            // Factor 0.90. A predicted value of 4.00 for code 1 becomes 3.60.
            case 8: // African
                switch (code) {
                    case 1: //FEV1 vol
                        return predVal * 0.90;
                    case 2: //FEV1%FVC
                        return predVal * 0.90;
                    case 3: //eFVC vol
                        return predVal * 1;
                    case 4: //FVC vol
                        return predVal * 1;
                    case 5: //FEF25-75 flow
                        return predVal * 1;
                    case 10: //FEV1.0 vol
                        return predVal * 1;
                    case 11: //PEF0.1 flow                                               
                        return predVal * 0.90;
                    case 12: //PEF flow                                               
                        return predVal * 0.90;
                    case 13: //MIF flow  (MVV/MIP)                                               
                        return predVal * 1;
                    case 14: //MIF vol  (MVV/MIP)                                               
                        return predVal * 1;
                    case 15: //ELA best vol (FET)                                               
                        return predVal * 1;
                    case 17: //MAV1.0 vol   (MVV/MIP)                                               
                        return predVal * 0.90;
                    case 18: //MAV vol   (MVV/MIP)                                               
                        return predVal * 0.90;
                    case 19: //MEF flow  (MVV/MIP)                                               
                        return predVal * 1;
                    case 20: //FIF50 flow  (MVV/MIP)                                               
                        return predVal * 1;
                    case 21: //FEFPEAK flow  (MVV/MIP)                                               
                        return predVal * 1;
                    case 22: //FEF50 flow   (MVV/MIP)                                               
                        return predVal * 1;
                    case 23: //MIF0.5 flow   (MVV/MIP)                                               
                        return predVal * 0.90;
                    case 24: // MEF0.5 vol   (MVV/MIP)                                               
                        return predVal * 0.90;
                    case 25: // MIFPEAK flow   (MVV/MIP)                                               
                        return predVal * 0.90;
                    case 26: // FEFPEAK vol  (MVV/MIP)                                               
                        return predVal * 0.90;
                    case 27: // MAV1.0 vol   (MVV/MIP)                                               
                        return predVal * 0.90;
                    case 28: // MAV1.0 vol   (MVV/MIP)                                               
                        return predVal * 0.90;
                    case 33: // MEF25-75 flow  (MVV/MIP)                                              
                        return predVal * 0.90;
                    case 35: // MIV vol  (MVV/MIP)                                              
                        return predVal * 1;
                    case 36: // MEF vol  (MVV/MIP)                                              
                        return predVal * 1;
                    case 37: // fIV vol  (MVV/MIP)                                              
                        return predVal * 1;
                    default:
                        break;
                }
                break;
        }
        // Reached for unmapped groups and for unlisted codes; the predicted value comes back as
        // read.
        return predVal;
    }

    /**
     * Divides by the group's factor, which undoes the reduction made above for the same divisor:
     * 3.56 for group 4 becomes 4.00 again. It reads the patient's raw ethnic code, not the mapped
     * group. So codes 18 to 22 get no change here, and 19 is not treated as 9. Codes 12 and 15 are
     * also left unchanged, while 16 and 17 are divided.
     */
    public double ethniGroupCorrectionELA (double predVal, Patient patient) throws Exception {

        int ethnicgroup = patient.getEthnicCode ();
        switch (ethnicgroup) {
            case 4: //Caucasian
                // Dividing raises the value. An uncorrected 4.00 would become about 4.49.
                predVal = predVal / 0.89;
                break;
            case 5: //NEA Hispanic
                predVal = predVal / 0.90;
                break;
            case 16: //East Asian and Southeast Asian
                // A value of 3.40 divided by 0.85 gives 4.00.
                predVal = predVal / 0.85;
                break;
            case 17: //South Asian
                // A value of 3.52 divided by 0.88 gives 4.00.
                predVal = predVal / 0.88;
                break;
            // Three groups share one divisor by falling through to the same assignment. Removing
            // one of these labels sends that group to the unchanged path.
            case 9: //African-Caribbean/Australian/South Pacific/Maori/Minority ethnic
            case 6: //Other (non white/nor other White)
            case 8: // African
                predVal = predVal / 0.90;
                break;
            case 7: // Aboriginal Western Australia
                // A value of 3.48 divided by 0.87 gives 4.00.
                predVal = predVal / 0.87;
                break;

        }
        // Unlisted codes return the input as given. No divisor is zero, so a zero input gives
        // zero.
        return predVal;
    }
    /**
     * Maps the patient's ethnic code onto the group numbers ethniGroupCorrection switches on.
     * Codes 18, 20, 21 and 22 become 1, 19 becomes 9, and every other code passes through
     * unchanged.
     */
    int ethnicCorrectionWithPredictedCode(Patient patient) {
        int ethniCode = patient.getEthnicCode ();
        switch (ethniCode ) {
            case 18: //South Asian
            case 20: //Arab Middle East
            case 21: //North African/Caucasian
            case 22: //Central Asian
                // Group 1 has no case in ethniGroupCorrection, so these patients get their
                // predicted values uncorrected.
                return 1;
            case 19:
                // Gives code 19 group 9's factor of 0.90.
                return 9;
            default:
                // Unmapped codes keep their own value, so they are corrected only if
                // ethniGroupCorrection has a case for that number.
                return patient.getEthnicCode ();
        }
    }
}
