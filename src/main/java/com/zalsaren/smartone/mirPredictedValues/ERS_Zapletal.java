/*
 * Computes predicted spirometry values for one patient by choosing, per age band, which of three
 * other reference-equation classes fills in the SpiroParameter it is given. getLocalValue maps the
 * parameter's numeric code to one of twenty-six methods. All but eLA read gender and age, call the
 * matching method on a new Barcellona_Zapletal (age 0 to under 18), ERS_Knudson (18 to under 70)
 * or Knudson (70 to 99) object, then write a display name. eLA computes its value in place from
 * the parameter's LLN and an ATSEthnicCorrection object kept in a field. Results reach the caller
 * only through changes to the passed SpiroParameter.
 */
package com.zalsaren.smartone.mirPredictedValues;

import com.zalsaren.smartonesdk.Patient;
import com.zalsaren.smartonesdk.SpiroParameter;

/**
 * Reference values for spirometric parameters.
 * Barcellona_Zapletal for age >=0 and <18,
 * ERS_Knudson for age >=18 and <70,
 * Knudson for age >=70 and <=99.
 */

public class ERS_Zapletal implements iPredicted{
	
	ERS_Knudson ERS_Knudson;
	Knudson knudson;
	Barcellona_Zapletal barcellona_zapletal;
	/**
	 * The only field the shown methods read. eLA passes it the parameter's LLN and the patient,
	 * then uses the returned value in its age equation. It is created once per ERS_Zapletal, so
	 * every eLA call on the same instance goes through the same correction object.
	 */
	private ATSEthnicCorrection MIR_ATS_EtnhicCorrection = new ATSEthnicCorrection();

	/**
	 * Entry point required by iPredicted. The switch has no default, so a code outside the listed
	 * set (for example 6, 16 or 30) returns without touching localParameter, leaving its predicted
	 * value and name as they were. Any exception thrown by a delegate or by eLA reaches the caller
	 * unchanged.
	 */
	@Override
	public void getLocalValue(Patient myPatient, SpiroParameter localParameter) throws Exception {	
		// Example: code 2 for a 45-year-old with gender 1 reaches fEV1. There 45 fails the
		// under-18 test, passes 18 <= 45 < 70, so ERS_Knudson.fEV1 runs, and the parameter is then
		// named FEV1.
		switch (localParameter.getCODE()){
		case 1: // FVC
			fVC(myPatient,localParameter);
			break;
		case 2:  //FEV1
			fEV1(myPatient,localParameter);
			break;
		case 3:  //PEF
			pEF(myPatient,localParameter);
			break;
		case 4:  //FEF75
			fEF75(myPatient,localParameter);
			break;
		case 5:  //FEF25-75
			fEF2575(myPatient,localParameter);
			break;
		case 10: //FEV1/FVC
			fEV1_FVC(myPatient, localParameter);
			break;
		case 11: //FEV6
			fEV6(myPatient, localParameter);
			break;
		case 12:  //FEV3
			fEV3(myPatient, localParameter);
			break;
		case 13: //FEV1_FEV6
			fEV1_FEV6(myPatient, localParameter);
			break;
		case 14: //FEF25
			fEF25(myPatient, localParameter);
			break;
		case 15: //FEF50
			fEF50(myPatient, localParameter);
			break;
		case 17: //FIVC
			fIVC(myPatient, localParameter);
			break;
		case 18: //FIV1
			fIV1(myPatient, localParameter);
			break;
		case 19: //fIV1/FIVC
			fIV1_FIVC(myPatient, localParameter);
			break;
		case 20: // PIF
			pIF(myPatient, localParameter);
			break;
		case 21: // fEV1_VC
			fEV1_VC(myPatient, localParameter);
			break;
		case 22: // fEV3_FVC
			fEV3_FVC(myPatient, localParameter);
			break;
		case 23:// EVC
			eVC(myPatient, localParameter);
			break;
		case 24:// IVC
			iVC(myPatient, localParameter);
			break;
		case 25:// IC
			iC(myPatient, localParameter);
			break;
		case 26:// VC
			vC(myPatient, localParameter);
			break;
		case 27:// ERV
			eRV(myPatient, localParameter);
			break;
		case 35: // MVV
			mVV(myPatient, localParameter);
			break;
		case 36://PEF60
			pEF60(myPatient,localParameter);
			break;
		case 37://PIF60
			pIF60(myPatient,localParameter);
			break;
		// Unlike the other cases, ELA reads getLlnValue from the same parameter, so the caller
		// must have filled the LLN before requesting code 38.
		case 38: //ELA
			eLA(myPatient, localParameter);
			break;
		}

	}


	/*****************************************************************************************************************
	 *****************************************************************************************************************
	 *****************************************************************************************************************
	 *****************************************************************************************************************
	 ********************************************* PREDICTED ***************************************************
	 *****************************************************************************************************************
	 *****************************************************************************************************************
	 *****************************************************************************************************************/

	public void fVC(Patient myPatient, SpiroParameter localParameter) throws Exception{	
		// Routing pattern shared by every method from here through pIF60: gender selects a case,
		// age selects a delegate, and the parameter is named last. The three age tests are
		// disjoint (0 <= age < 18, 18 <= age < 70, 70 <= age <= 99), so at most one delegate runs
		// per call.
		int sex = myPatient.getGender();
		// Cases 0 and 1 make identical calls, so gender here only decides whether any calculation
		// runs. A gender other than 0 or 1 skips every delegate yet still reaches
		// setParameterName, so the parameter gets a name but no new predicted value from this
		// method.
		switch (sex){
		case 0:
			// Each branch constructs a new delegate object instead of using a field, so every call
			// starts from a freshly built delegate.
			if (myPatient.getAge()>=0&&myPatient.getAge()<18) {
				new Barcellona_Zapletal().fVC(myPatient, localParameter); 
			}
			// The boundary age 18 lands here, not in the paediatric band, because the first test
			// uses a strict < 18.
			if(myPatient.getAge()>=18 && myPatient.getAge()<70){
				new ERS_Knudson().fVC(myPatient, localParameter);
			}
			// The upper bound is inclusive, so 99 goes to Knudson. An age of 100 or more, or a
			// negative age, matches no band and leaves the predicted value as it was.
			if(myPatient.getAge()>=70 && myPatient.getAge()<=99){
				new Knudson().fVC(myPatient, localParameter);
			}
			break;
		case 1:
			if (myPatient.getAge()>=0&&myPatient.getAge()<18) {
				new Barcellona_Zapletal().fVC(myPatient, localParameter); 
			}
			if(myPatient.getAge()>=18 && myPatient.getAge()<70){
				new ERS_Knudson().fVC(myPatient, localParameter);
			}
			if(myPatient.getAge()>=70&& myPatient.getAge()<=99){
				new Knudson().fVC(myPatient, localParameter);
			}
			break;
		}
		// Runs after the delegate. If the delegate throws, this line is skipped and the name stays
		// unchanged. Otherwise this label replaces any name written before it in this call.
		localParameter.setParameterName("FVC");
	}// fVC

	/**
	 * Same age routing as fVC, sending FEV1 to the three delegates' fEV1 methods. For a patient
	 * aged 70 the middle test fails (70 < 70 is false), so Knudson.fEV1 is used.
	 */
	public void fEV1(Patient myPatient, SpiroParameter localParameter) throws Exception{
		int gender = myPatient.getGender();
		switch (gender){
		case 0:
			if (myPatient.getAge()>=0&&myPatient.getAge()<18) {
				new Barcellona_Zapletal().fEV1(myPatient, localParameter); 
			}
			if(myPatient.getAge()>=18&&myPatient.getAge()<70){
				new ERS_Knudson(). fEV1(myPatient, localParameter); 
			}
			if(myPatient.getAge()>=70 && myPatient.getAge()<=99){
				new Knudson(). fEV1(myPatient, localParameter); 
			}
			break;
		case 1:
			if (myPatient.getAge()>=0&&myPatient.getAge()<18) {
				new Barcellona_Zapletal().fEV1(myPatient, localParameter); 
			}
			if(myPatient.getAge()>=18&&myPatient.getAge()<70){
				new ERS_Knudson(). fEV1(myPatient, localParameter); 
			}
			if(myPatient.getAge()>=70&&myPatient.getAge()<=99){
				new Knudson(). fEV1(myPatient, localParameter); 
			}
			break;
		}
		localParameter.setParameterName("FEV1");
	}//fEV1

	/**
	 * PEF follows the fVC pattern. A 17-year-old is computed by Barcellona_Zapletal.pEF and an
	 * 18-year-old by ERS_Knudson.pEF, so ages on either side of 18 come from different equations.
	 */
	public void pEF(Patient myPatient, SpiroParameter localParameter) throws Exception{
		int sex = myPatient.getGender();
		switch (sex){
		case 0:
			if (myPatient.getAge()>=0&&myPatient.getAge()<18) {
				new Barcellona_Zapletal(). pEF(myPatient, localParameter); 
			}
			if(myPatient.getAge()>=18&&myPatient.getAge()<70){
				new ERS_Knudson(). pEF(myPatient, localParameter); 
			}
			if(myPatient.getAge()>=70 && myPatient.getAge()<=99){
				new Knudson(). pEF(myPatient, localParameter); 
			}
			break;
		case 1:
			if (myPatient.getAge()>=0&&myPatient.getAge()<18) {
				new Barcellona_Zapletal(). pEF(myPatient, localParameter); 
			}
			if(myPatient.getAge()>=18&&myPatient.getAge()<70){
				new ERS_Knudson(). pEF(myPatient, localParameter); 
			}
			if(myPatient.getAge()>=70&&myPatient.getAge()<=99){
				new Knudson(). pEF(myPatient, localParameter); 
			}
			break;
		}
		localParameter.setParameterName("PEF");
	}//pEF

	/**
	 * FEF75 routing, with the same structure as fVC; only the delegate method and the label
	 * differ.
	 */
	public void fEF75(Patient myPatient, SpiroParameter localParameter) throws Exception{
		int sex = myPatient.getGender();
		switch (sex){
		case 0:
			if (myPatient.getAge()>=0&&myPatient.getAge()<18) {
				new Barcellona_Zapletal(). fEF75(myPatient, localParameter); 
			}
			if(myPatient.getAge()>=18&&myPatient.getAge()<70){
				new ERS_Knudson(). fEF75(myPatient, localParameter); 
			}
			if(myPatient.getAge()>=70 && myPatient.getAge()<=99){
				new Knudson(). fEF75(myPatient, localParameter); 
			}
			break;
		case 1:
			if (myPatient.getAge()>=0&&myPatient.getAge()<18) {
				new Barcellona_Zapletal(). fEF75(myPatient, localParameter); 
			}
			if(myPatient.getAge()>=18&&myPatient.getAge()<70){
				new ERS_Knudson(). fEF75(myPatient, localParameter); 
			}
			if(myPatient.getAge()>=70 && myPatient.getAge()<=99){
				new Knudson(). fEF75(myPatient, localParameter); 
			}
			break;
		}
		localParameter.setParameterName("FEF75");
	}//fEF75

	/**
	 * FEF25-75 routing. The label it writes is FEF2575, with no hyphen or slash, so any code that
	 * matches on the name must use that exact string.
	 */
	public void fEF2575(Patient myPatient, SpiroParameter localParameter) throws Exception{
		int sex = myPatient.getGender();

		switch (sex){
		case 0:
			if (myPatient.getAge()>=0&&myPatient.getAge()<18) {
				new Barcellona_Zapletal(). fEF2575(myPatient, localParameter); 
			}
			if(myPatient.getAge()>=18&&myPatient.getAge()<70){
				new ERS_Knudson(). fEF2575(myPatient, localParameter); 
			}
			if(myPatient.getAge()>=70&&myPatient.getAge()<=99){
				new Knudson(). fEF2575(myPatient, localParameter); 
			}
			break;
		case 1:
			if (myPatient.getAge()>=0&&myPatient.getAge()<18) {
				new Barcellona_Zapletal(). fEF2575(myPatient, localParameter); 
			}
			if(myPatient.getAge()>=18&&myPatient.getAge()<70){
				new ERS_Knudson(). fEF2575(myPatient, localParameter); 
			}
			if(myPatient.getAge()>=70&&myPatient.getAge()<=99){
				new Knudson(). fEF2575(myPatient, localParameter); 
			}
			break;
		}
		localParameter.setParameterName("FEF2575");
	}//fEF2575

	/**
	 * Ratio parameter routed like the volumes. The delegate's fEV1_FVC supplies the value, and
	 * this method only names it FEV1/FVC, with a slash.
	 */
	public void fEV1_FVC(Patient myPatient, SpiroParameter localParameter) throws Exception{
		int sex = myPatient.getGender();

		switch (sex){
		case 0:
			if (myPatient.getAge()>=0&&myPatient.getAge()<18) {
				new Barcellona_Zapletal(). fEV1_FVC(myPatient, localParameter); 
			}
			if(myPatient.getAge()>=18&&myPatient.getAge()<70){
				new ERS_Knudson(). fEV1_FVC(myPatient, localParameter); 
			}
			if(myPatient.getAge()>=70&&myPatient.getAge()<=99){
				new Knudson(). fEV1_FVC(myPatient, localParameter); 
			}
			break;
		case 1:
			if (myPatient.getAge()>=0&&myPatient.getAge()<18) {
				new Barcellona_Zapletal(). fEV1_FVC(myPatient, localParameter); 
			}
			if(myPatient.getAge()>=18&&myPatient.getAge()<70){
				new ERS_Knudson(). fEV1_FVC(myPatient, localParameter); 
			}
			if(myPatient.getAge()>=70&&myPatient.getAge()<=99){
				new Knudson(). fEV1_FVC(myPatient, localParameter); 
			}

			break;
		}
		localParameter.setParameterName("FEV1/FVC");
	}//fEV1_FVC

	/**
	 * FEV6 routing under the same three age bands. A patient aged 99 still reaches Knudson.fEV6,
	 * because the last test is <= 99.
	 */
	public void fEV6(Patient myPatient, SpiroParameter localParameter) throws Exception{
		int sex = myPatient.getGender();

		switch (sex){
		case 0:
			if (myPatient.getAge()>=0&&myPatient.getAge()<18) {
				new Barcellona_Zapletal(). fEV6(myPatient, localParameter); 
			}
			if(myPatient.getAge()>=18&&myPatient.getAge()<70){
				new ERS_Knudson(). fEV6(myPatient, localParameter); 
			}
			if(myPatient.getAge()>=70&&myPatient.getAge()<=99){
				new Knudson(). fEV6(myPatient, localParameter); 
			}
			break;
		case 1:
			if (myPatient.getAge()>=0&&myPatient.getAge()<18) {
				new Barcellona_Zapletal(). fEV6(myPatient, localParameter); 
			}
			if(myPatient.getAge()>=18&&myPatient.getAge()<70){
				new ERS_Knudson(). fEV6(myPatient, localParameter); 
			}
			if(myPatient.getAge()>=70&&myPatient.getAge()<=99){
				new Knudson(). fEV6(myPatient, localParameter); 
			}
			break;
		}
		
		localParameter.setParameterName("FEV6");

	}//fEV6

	/**
	 * FEV3 routing. As in every routing method, the gender switch has no default, so unknown
	 * genders only receive the FEV3 label.
	 */
	public void fEV3(Patient myPatient, SpiroParameter localParameter) throws Exception{
		int sex = myPatient.getGender();
		
		switch (sex){
		case 0:
			if (myPatient.getAge()>=0&&myPatient.getAge()<18){
				new Barcellona_Zapletal().fEV3(myPatient, localParameter); 
			}
			if(myPatient.getAge()>=18&&myPatient.getAge()<70){
				new ERS_Knudson().fEV3(myPatient, localParameter); 
			}
			if(myPatient.getAge()>=70&&myPatient.getAge()<=99){
				new Knudson().fEV3(myPatient, localParameter); 
			}
			break;
		case 1:
			if (myPatient.getAge()>=0&&myPatient.getAge()<18){
				new Barcellona_Zapletal().fEV3(myPatient, localParameter); 
			}
			if(myPatient.getAge()>=18&&myPatient.getAge()<70){
				new ERS_Knudson().fEV3(myPatient, localParameter); 
			}
			if(myPatient.getAge()>=70&&myPatient.getAge()<=99){
				new Knudson().fEV3(myPatient, localParameter); 
			}
			break;

		}
		localParameter.setParameterName("FEV3");
	}//fEV3

	/**
	 * FEV1/FEV6 ratio routing. Under 18 the value comes from Barcellona_Zapletal.fEV1_FEV6; from
	 * 18 to 69 from ERS_Knudson; from 70 to 99 from Knudson.
	 */
	public void fEV1_FEV6(Patient myPatient, SpiroParameter localParameter) throws Exception{
		int sex = myPatient.getGender();
		
		switch (sex){
		case 0:
			if (myPatient.getAge()>=0&&myPatient.getAge()<18) {
				new Barcellona_Zapletal(). fEV1_FEV6(myPatient, localParameter); 

			}
			if(myPatient.getAge()>=18&&myPatient.getAge()<70){

				new ERS_Knudson(). fEV1_FEV6(myPatient, localParameter); 

			}
			if(myPatient.getAge()>=70&&myPatient.getAge()<=99){

				new Knudson(). fEV1_FEV6(myPatient, localParameter); 
			}
			break;
		case 1:
			if (myPatient.getAge()>=0&&myPatient.getAge()<18) {
				new Barcellona_Zapletal(). fEV1_FEV6(myPatient, localParameter); 

			}
			if(myPatient.getAge()>=18&&myPatient.getAge()<70){
				new ERS_Knudson(). fEV1_FEV6(myPatient, localParameter); 
			}
			if(myPatient.getAge()>=70&&myPatient.getAge()<=99){

				new Knudson(). fEV1_FEV6(myPatient, localParameter); 
			}
			break;
		}
		localParameter.setParameterName("FEV1/FEV6");
	}//fEV1_FEV6

	/**
	 * FEF25 routing. For a patient aged 99 the last test holds (99 <= 99), so Knudson.fEF25 runs;
	 * at 100 nothing runs and only the FEF25 name is written.
	 */
	public void fEF25(Patient myPatient, SpiroParameter localParameter) throws Exception{
		int sex = myPatient.getGender();
		
		switch (sex){
		case 0:
			if (myPatient.getAge()>=0&&myPatient.getAge()<18) {
				new Barcellona_Zapletal(). fEF25(myPatient, localParameter); 

			}
			if(myPatient.getAge()>=18&&myPatient.getAge()<70){

				new ERS_Knudson(). fEF25(myPatient, localParameter); 

			}
			if(myPatient.getAge()>=70&&myPatient.getAge()<=99){

				new Knudson(). fEF25(myPatient, localParameter); 
			}
			break;
		case 1:
			if (myPatient.getAge()>=0&&myPatient.getAge()<18) {
				new Barcellona_Zapletal(). fEF25(myPatient, localParameter); 

			}
			if(myPatient.getAge()>=18&&myPatient.getAge()<70){
				new ERS_Knudson(). fEF25(myPatient, localParameter); 
			}
			if(myPatient.getAge()>=70&&myPatient.getAge()<=99){

				new Knudson(). fEF25(myPatient, localParameter); 
			}
			break;
		}
		localParameter.setParameterName("FEF25");
	}//fEF25

	/**
	 * FEF50 routing. The delegate for the chosen band is a new instance, so whatever its
	 * constructor does is repeated on every call.
	 */
	public void fEF50(Patient myPatient, SpiroParameter localParameter) throws Exception{
		int sex = myPatient.getGender();


		switch (sex){
		case 0:
			if (myPatient.getAge()>=0&&myPatient.getAge()<18) {
				new Barcellona_Zapletal(). fEF50(myPatient, localParameter); 

			}
			if(myPatient.getAge()>=18&&myPatient.getAge()<70){

				new ERS_Knudson(). fEF50(myPatient, localParameter); 

			}
			if(myPatient.getAge()>=70&&myPatient.getAge()<=99){
				new Knudson(). fEF50(myPatient, localParameter); 
			}
			break;
		case 1:
			if (myPatient.getAge()>=0&&myPatient.getAge()<18) {
				new Barcellona_Zapletal(). fEF50(myPatient, localParameter); 
			}
			if(myPatient.getAge()>=18&&myPatient.getAge()<70){
				new ERS_Knudson(). fEF50(myPatient, localParameter); 
			}
			if(myPatient.getAge()>=70&&myPatient.getAge()<=99){
				new Knudson(). fEF50(myPatient, localParameter); 
			}

			break;
		}
		localParameter.setParameterName("FEF50");

	}//fEF50

	/**
	 * FIVC routing. This inspiratory volume uses the same age split as the expiratory volumes, and
	 * its label is FIVC.
	 */
	public void fIVC(Patient myPatient, SpiroParameter localParameter) throws Exception{
		int sex = myPatient.getGender();


		switch (sex){
		case 0:
			if (myPatient.getAge()>=0&&myPatient.getAge()<18) {
				new Barcellona_Zapletal(). fIVC(myPatient, localParameter); 

			}		
			if(myPatient.getAge()>=18&&myPatient.getAge()<70){
				new ERS_Knudson(). fIVC(myPatient, localParameter); 
			}
			if(myPatient.getAge()>=70&&myPatient.getAge()<=99){

				new Knudson(). fIVC(myPatient, localParameter); 
			}
			break;
		case 1:
			if (myPatient.getAge()>=0&&myPatient.getAge()<18) {
				new Barcellona_Zapletal(). fIVC(myPatient, localParameter); 

			}
			if(myPatient.getAge()>=18&&myPatient.getAge()<70){
				new ERS_Knudson(). fIVC(myPatient, localParameter); 
			}
			if(myPatient.getAge()>=70&&myPatient.getAge()<=99){
				new Knudson(). fIVC(myPatient, localParameter); 
			}

			break;
		}
		localParameter.setParameterName("FIVC");
	}//fIVC

	/**
	 * FIV1 routing with the fVC pattern. The delegate's exception, if any, leaves the name unset
	 * because setParameterName comes last.
	 */
	public void fIV1(Patient myPatient, SpiroParameter localParameter) throws Exception{
		int sex = myPatient.getGender();

		switch (sex){
		case 0:
			if (myPatient.getAge()>=0&&myPatient.getAge()<18) {
				new Barcellona_Zapletal(). fIV1(myPatient, localParameter); 

			}
			if(myPatient.getAge()>=18&&myPatient.getAge()<70){
				new ERS_Knudson(). fIV1(myPatient, localParameter); 

			}
			if(myPatient.getAge()>=70&&myPatient.getAge()<=99){
				new Knudson(). fIV1(myPatient, localParameter); 

			}
			break;
		case 1:
			if (myPatient.getAge()>=0&&myPatient.getAge()<18) {
				new Barcellona_Zapletal(). fIV1(myPatient, localParameter); 

			}
			if(myPatient.getAge()>=18&&myPatient.getAge()<70){
				new ERS_Knudson(). fIV1(myPatient, localParameter); 
			}
			if(myPatient.getAge()>=70&&myPatient.getAge()<=99){

				new Knudson(). fIV1(myPatient, localParameter); 
			}
			break;
		}
		localParameter.setParameterName("FIV1");
	}//fIV1

	/**
	 * FIV1/FIVC ratio routing. The name is written with a slash, as for the other ratio labels
	 * such as FEV1/FVC and FEV3/FVC.
	 */
	public void fIV1_FIVC(Patient myPatient, SpiroParameter localParameter) throws Exception{
		int sex = myPatient.getGender();
		switch (sex){
		case 0:
			if (myPatient.getAge()>=0&&myPatient.getAge()<18) {
				new Barcellona_Zapletal(). fIV1_FIVC(myPatient, localParameter);  


			}
			if(myPatient.getAge()>=18&&myPatient.getAge()<70){

				new ERS_Knudson(). fIV1_FIVC(myPatient, localParameter); 

			}
			if(myPatient.getAge()>=70&&myPatient.getAge()<=99){

				new Knudson(). fIV1_FIVC(myPatient, localParameter); 
			}
			break;
		case 1:
			if (myPatient.getAge()>=0&&myPatient.getAge()<18) {
				new Barcellona_Zapletal(). fIV1_FIVC(myPatient, localParameter); 

			}
			if(myPatient.getAge()>=18&&myPatient.getAge()<70){

				new ERS_Knudson(). fIV1_FIVC(myPatient, localParameter); 

			}
			if(myPatient.getAge()>=70&&myPatient.getAge()<=99){

				new Knudson(). fIV1_FIVC(myPatient, localParameter); 
			}
			break;
		}
		localParameter.setParameterName("FIV1/FIVC");
	}//fIV1_FIVC

	/**
	 * PIF routing. An exception from the delegate also skips the PIF label, so the caller sees the
	 * parameter as it was before the call.
	 */
	public void pIF(Patient myPatient, SpiroParameter localParameter) throws Exception{
		int sex = myPatient.getGender();
		
		switch (sex){
		case 0:
			if (myPatient.getAge()>=0&&myPatient.getAge()<18) {
				new Barcellona_Zapletal(). pIF(myPatient, localParameter); 
			}
			if(myPatient.getAge()>=18&&myPatient.getAge()<70){

				new ERS_Knudson(). pIF(myPatient, localParameter); 
			}
			if(myPatient.getAge()>=70&&myPatient.getAge()<=99){
				new Knudson(). pIF(myPatient, localParameter); 
			}
			break;
		case 1:
			if (myPatient.getAge()>=0&&myPatient.getAge()<18) {
				new Barcellona_Zapletal(). pIF(myPatient, localParameter); 
			}
			if(myPatient.getAge()>=18&&myPatient.getAge()<70){

				new ERS_Knudson(). pIF(myPatient, localParameter); 
			}
			if(myPatient.getAge()>=70&&myPatient.getAge()<=99){
				new Knudson(). pIF(myPatient, localParameter); 
			}
			break;
		}
		localParameter.setParameterName("PIF");
	}//pIF

	/**
	 * FEV1/VC routing for code 21. The label uses VC, not FVC, which separates it from the code-10
	 * ratio.
	 */
	public void fEV1_VC(Patient myPatient, SpiroParameter localParameter) throws Exception{
		int sex = myPatient.getGender();

		switch (sex){
		case 0:
			if (myPatient.getAge()>=0&&myPatient.getAge()<18) {
				new Barcellona_Zapletal(). fEV1_VC(myPatient, localParameter); 
			}
			if(myPatient.getAge()>=18&&myPatient.getAge()<70){

				new ERS_Knudson(). fEV1_VC(myPatient, localParameter); 
			}
			if(myPatient.getAge()>=70&&myPatient.getAge()<=99){
				new Knudson(). fEV1_VC(myPatient, localParameter); 

			}

			break;
		case 1:

			if (myPatient.getAge()>=0&&myPatient.getAge()<18) {
				new Barcellona_Zapletal(). fEV1_VC(myPatient, localParameter); 
			}
			if(myPatient.getAge()>=18&&myPatient.getAge()<70){
				new ERS_Knudson(). fEV1_VC(myPatient, localParameter); 
			}
			if(myPatient.getAge()>=70&&myPatient.getAge()<=99){

				new Knudson(). fEV1_VC(myPatient, localParameter); 
			}
			break;
		}

		localParameter.setParameterName("FEV1/VC");
	}//fEV1_VC

	/**
	 * FEV3/FVC routing for code 22, with the same age bands and the same no-default gender switch.
	 */
	public void fEV3_FVC(Patient myPatient, SpiroParameter localParameter) throws Exception{
		int sex = myPatient.getGender();
		switch (sex){
		case 0:
			if (myPatient.getAge()>=0&&myPatient.getAge()<18) {
				new Barcellona_Zapletal(). fEV3_FVC(myPatient, localParameter); 
			}
			if(myPatient.getAge()>=18&&myPatient.getAge()<70){

				new ERS_Knudson(). fEV3_FVC(myPatient, localParameter); 
			}
			if(myPatient.getAge()>=70&&myPatient.getAge()<=99){
				new Knudson(). fEV3_FVC(myPatient, localParameter); 
			}
			break;
		case 1:
			if (myPatient.getAge()>=0&&myPatient.getAge()<18) {
				new Barcellona_Zapletal(). fEV3_FVC(myPatient, localParameter); 
			}
			if(myPatient.getAge()>=18&&myPatient.getAge()<70){
				new ERS_Knudson(). fEV3_FVC(myPatient, localParameter); 
			}
			if(myPatient.getAge()>=70&&myPatient.getAge()<=99){
				new Knudson(). fEV3_FVC(myPatient, localParameter); 
			}
			break;
		}
		localParameter.setParameterName("FEV3/FVC");
	}//fEV3_FVC

	/**
	 * EVC routing for code 23. Its delegate call is separate from those for VC (26) and IVC (24).
	 */
	public void eVC(Patient myPatient, SpiroParameter localParameter) throws Exception{
		int sex = myPatient.getGender();

		switch (sex){
		case 0:
			if (myPatient.getAge()>=0&&myPatient.getAge()<18) {
				new Barcellona_Zapletal(). eVC(myPatient, localParameter); 
			}
			if(myPatient.getAge()>=18&&myPatient.getAge()<70){

				new ERS_Knudson(). eVC(myPatient, localParameter); 
			}
			if(myPatient.getAge()>=70&&myPatient.getAge()<=99){

				new Knudson(). eVC(myPatient, localParameter); 
			}
			break;
		case 1:
			if (myPatient.getAge()>=0&&myPatient.getAge()<18) {
				
				new Barcellona_Zapletal(). eVC(myPatient, localParameter); 
			}
			if(myPatient.getAge()>=18&&myPatient.getAge()<70){
				new ERS_Knudson(). eVC(myPatient, localParameter); 
			}
			if(myPatient.getAge()>=70&&myPatient.getAge()<=99){

				new Knudson(). eVC(myPatient, localParameter); 
			}
			break;
		}
		localParameter.setParameterName("EVC");
	}//eVC

	/**
	 * IVC routing for code 24. Ages 0 to 17 go to Barcellona_Zapletal.iVC, 18 to 69 to
	 * ERS_Knudson.iVC, and 70 to 99 to Knudson.iVC.
	 */
	public void iVC(Patient myPatient, SpiroParameter localParameter) throws Exception{
		int sex = myPatient.getGender();

		switch (sex){
		case 0:
			if (myPatient.getAge()>=0&&myPatient.getAge()<18) {
				new Barcellona_Zapletal(). iVC(myPatient, localParameter); 

			}
			if(myPatient.getAge()>=18&&myPatient.getAge()<70){
				new ERS_Knudson(). iVC(myPatient, localParameter); 
			}
			if(myPatient.getAge()>=70&&myPatient.getAge()<=99){
				new Knudson(). iVC(myPatient, localParameter); 

			}
			break;

		case 1:
			if (myPatient.getAge()>=0&&myPatient.getAge()<18) {
				new Barcellona_Zapletal(). iVC(myPatient, localParameter); 

			}
			if(myPatient.getAge()>=18&&myPatient.getAge()<70){
				new ERS_Knudson(). iVC(myPatient, localParameter); 
			}
			if(myPatient.getAge()>=70&&myPatient.getAge()<=99){
				new Knudson(). iVC(myPatient, localParameter); 
			}
			break;
		}
		localParameter.setParameterName("IVC");
	}//iVC

	/**
	 * IC routing for code 25 with the fVC pattern; the label IC is written even when no band
	 * matched.
	 */
	public void iC(Patient myPatient, SpiroParameter localParameter) throws Exception{
		int sex = myPatient.getGender();
		switch (sex){
		case 0:
			if (myPatient.getAge()>=0&&myPatient.getAge()<18) {
				new Barcellona_Zapletal(). iC(myPatient, localParameter); 
			}
			if(myPatient.getAge()>=18&&myPatient.getAge()<70){
				new ERS_Knudson(). iC(myPatient, localParameter); 
			}
			if(myPatient.getAge()>=70&&myPatient.getAge()<=99){
				new Knudson(). iC(myPatient, localParameter); 
			}
			break;
		case 1:

			if (myPatient.getAge()>=0&&myPatient.getAge()<18) {    
				new Barcellona_Zapletal(). iC(myPatient, localParameter); 
			}
			if(myPatient.getAge()>=18&&myPatient.getAge()<70){
				new ERS_Knudson(). iC(myPatient, localParameter); 
			}
			if(myPatient.getAge()>=70&&myPatient.getAge()<=99){
				new Knudson(). iC(myPatient, localParameter); 
			}

			break;
		}
		localParameter.setParameterName("IC");
	}//iC

	/**
	 * VC routing for code 26. Each of EVC, IVC and VC has its own delegate method and label.
	 */
	public void vC(Patient myPatient, SpiroParameter localParameter) throws Exception{
		int sex = myPatient.getGender();
		switch (sex){
		case 0:
			if (myPatient.getAge()>=0&&myPatient.getAge()<18) {
				new Barcellona_Zapletal(). vC(myPatient, localParameter); 
			}
			if(myPatient.getAge()>=18&&myPatient.getAge()<70){
				new ERS_Knudson(). vC(myPatient, localParameter); 
			}
			if(myPatient.getAge()>=70&&myPatient.getAge()<=99){
				new Knudson(). vC(myPatient, localParameter); 
			}
			break;
		case 1:
			if (myPatient.getAge()>=0&&myPatient.getAge()<18) {
				new Barcellona_Zapletal(). vC(myPatient, localParameter); 
			}
			if(myPatient.getAge()>=18&&myPatient.getAge()<70){
				new ERS_Knudson(). vC(myPatient, localParameter); 
			}
			if(myPatient.getAge()>=70&&myPatient.getAge()<=99){
				new Knudson(). vC(myPatient, localParameter); 
			}
			break;
		}
		localParameter.setParameterName("VC");
	}//vC

	/**
	 * ERV routing for code 27, the last code before the gap to 35 in getLocalValue.
	 */
	public void eRV(Patient myPatient, SpiroParameter localParameter) throws Exception{
		int sex = myPatient.getGender();
		switch (sex){
		case 0:
			if (myPatient.getAge()>=0&&myPatient.getAge()<18) {                   
				new Barcellona_Zapletal(). eRV(myPatient, localParameter); 

			}
			if(myPatient.getAge()>=18&&myPatient.getAge()<70){
				new ERS_Knudson(). eRV(myPatient, localParameter); 
			}
			if(myPatient.getAge()>=70&&myPatient.getAge()<=99){
				new Knudson(). eRV(myPatient, localParameter); 
			}
			break;
		case 1:
			if (myPatient.getAge()>=0&&myPatient.getAge()<18) {
				new Barcellona_Zapletal(). eRV(myPatient, localParameter); 

			}
			if(myPatient.getAge()>=18&&myPatient.getAge()<70){
				new ERS_Knudson(). eRV(myPatient, localParameter); 
			}
			if(myPatient.getAge()>=70&&myPatient.getAge()<=99){
				new Knudson(). eRV(myPatient, localParameter); 
			}
			break;

		}
		localParameter.setParameterName("ERV");
	}//eRV

	/**
	 * MVV routing for code 35. Gender 0 and 1 again share identical delegate calls.
	 */
	public void mVV(Patient myPatient, SpiroParameter localParameter) throws Exception{
		int sex = myPatient.getGender();

		switch (sex){
		case 0:
			if (myPatient.getAge()>=0&&myPatient.getAge()<18) {
				new Barcellona_Zapletal(). mVV(myPatient, localParameter); 
			}
			if(myPatient.getAge()>=18&&myPatient.getAge()<70){	
				new ERS_Knudson(). mVV(myPatient, localParameter); 

			}
			if(myPatient.getAge()>=70&&myPatient.getAge()<=99){				
				new Knudson(). mVV(myPatient, localParameter); 
			}
			break;
		case 1:
			if (myPatient.getAge()>=0&&myPatient.getAge()<18) {
				new Barcellona_Zapletal(). mVV(myPatient, localParameter); 
			}
			if(myPatient.getAge()>=18&&myPatient.getAge()<70){
				new ERS_Knudson(). mVV(myPatient, localParameter); 
			}
			if(myPatient.getAge()>=70&&myPatient.getAge()<=99){
				new Knudson(). mVV(myPatient, localParameter); 
			}
			break;
		}
		localParameter.setParameterName("MVV");
	}//mVV


	/**
	 * PEF60 routing for code 36, using the same three delegates and age limits as PEF.
	 */
	public void pEF60(Patient myPatient, SpiroParameter localParameter) throws Exception{
		int sex = myPatient.getGender();

		switch (sex){
		case 0:
			if (myPatient.getAge()>=0&&myPatient.getAge()<18) {
				new Barcellona_Zapletal(). pEF60(myPatient, localParameter); 
			}
			if(myPatient.getAge()>=18&&myPatient.getAge()<70){
				new ERS_Knudson(). pEF60(myPatient, localParameter); 
			}
			if(myPatient.getAge()>=70&&myPatient.getAge()<=99){
				new Knudson(). pEF60(myPatient, localParameter); 
			}
			break;
		case 1:
			if (myPatient.getAge()>=0&&myPatient.getAge()<18) {
				new Barcellona_Zapletal(). pEF60(myPatient, localParameter); 
			}
			if(myPatient.getAge()>=18&&myPatient.getAge()<70){
				new ERS_Knudson(). pEF60(myPatient, localParameter); 
			}
			if(myPatient.getAge()>=70&&myPatient.getAge()<=99){
				new Knudson(). pEF60(myPatient, localParameter); 
			}
			break;
		}
		localParameter.setParameterName("PEF60");
	}//pEF60


	/**
	 * PIF60 routing for code 37, the last of the methods that hand the calculation to a delegate.
	 */
	public void pIF60(Patient myPatient, SpiroParameter localParameter) throws Exception{
		int sex = myPatient.getGender();

		switch (sex){
		case 0:
			if (myPatient.getAge()>=0&&myPatient.getAge()<18) {
				new Barcellona_Zapletal(). pIF60(myPatient, localParameter); 
			}
			if(myPatient.getAge()>=18&&myPatient.getAge()<70){
				new ERS_Knudson(). pIF60(myPatient, localParameter); 
			}
			if(myPatient.getAge()>=70&&myPatient.getAge()<=99){
				new Knudson(). pIF60(myPatient, localParameter); 
			}
			break;
		case 1:
			if (myPatient.getAge()>=0&&myPatient.getAge()<18) {
				new Barcellona_Zapletal(). pIF60(myPatient, localParameter); 
			}
			if(myPatient.getAge()>=18&&myPatient.getAge()<70){
				new ERS_Knudson(). pIF60(myPatient, localParameter); 
			}
			if(myPatient.getAge()>=70&&myPatient.getAge()<=99){
				new Knudson(). pIF60(myPatient, localParameter); 
			}

			break;
		}
		localParameter.setParameterName("PIF60");
	}//pIF60
	
	
	/**
	 * Computes ELA itself instead of delegating. Each branch rearranges a linear FEV1 equation in
	 * height and age to solve for age, using the value returned by ethniGroupCorrectionELA as the
	 * FEV1. Ages under 18 match no branch, so children receive no ELA value from here, though the
	 * name is still set.
	 */
	public void eLA(Patient myPatient, SpiroParameter localParameter) throws Exception{
		int sex = myPatient.getGender();
		// Unlike the routing methods, genders 0 and 1 use different constants here. Any other
		// gender matches no case and sets no value.
		switch (sex){
		case 0:
			// The band starts at 18 and uses a strict < 70, as in the adult band of the routing
			// methods, so age 70 falls to the next branch.
			if (myPatient.getAge()>=18 && myPatient.getAge()<70) {
				// The correction is computed from the LLN the parameter already holds, so the LLN
				// must be set before eLA runs. Whatever LLN is present at call time goes straight
				// into the predicted value. The age solves FEV1 = 0.043*height - 0.029*age - 2.49.
				localParameter.setPredictedValue((-MIR_ATS_EtnhicCorrection.ethniGroupCorrectionELA(localParameter.getLlnValue(),myPatient)-2.49+(myPatient.getHeigth())*0.043)/0.029);
			}
			// This band ends at 99 inclusive, as in the routing methods.
			if(myPatient.getAge()>=70 && myPatient.getAge()<=99){
				// This band uses different constants but the same shape. For height 170 and an
				// FEV1 of 2.6: (170*0.0665 - 6.5147 - 2.6)/0.0292 = (11.305 - 9.1147)/0.0292 ≈ 75.0.
				localParameter.setPredictedValue((-MIR_ATS_EtnhicCorrection.ethniGroupCorrectionELA(localParameter.getLlnValue(),myPatient)-6.5147+(myPatient.getHeigth())*0.0665)/0.0292);
			}

			break;
		case 1:
			// Gender 1 adult band: solving FEV1 = 0.0395*height - 0.025*age - 2.6 for age gives
			// this expression.
			if (myPatient.getAge()>=18 && myPatient.getAge()<70) {
				// For height 170 and an FEV1 of 3.0: (170*0.0395 - 2.6 - 3.0)/0.025 = 1.115/0.025
				// = 44.6.
				localParameter.setPredictedValue((-MIR_ATS_EtnhicCorrection.ethniGroupCorrectionELA(localParameter.getLlnValue(),myPatient)-2.6+(myPatient.getHeigth())*0.0395)/0.025);
			}
			if(myPatient.getAge()>=70 && myPatient.getAge()<=99){
				// Here the regression's constant is added (FEV1 = 0.0143*height - 0.0397*age +
				// 2.654), unlike the other three branches. For height 170 and an FEV1 of 2.0:
				// (170*0.0143 + 2.654 - 2.0)/0.0397 = 3.085/0.0397 ≈ 77.7.
				localParameter.setPredictedValue((-MIR_ATS_EtnhicCorrection.ethniGroupCorrectionELA(localParameter.getLlnValue(),myPatient)+2.654+(myPatient.getHeigth())*0.0143)/0.0397);
			}
			break;
		}
		// Runs for every gender and age, even when no branch above wrote a value. The formulas do
		// not clamp their result, so the age written can lie outside the band that chose the
		// formula.
		localParameter.setParameterName("ELA");

	}//eLA

}
