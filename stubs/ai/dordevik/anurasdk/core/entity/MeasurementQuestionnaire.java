// Stand-in for the Anura SDK's measurement questionnaire (vendor SDK, not served): the user's profile sent with a measurement.
package ai.dordevik.anurasdk.core.entity;

public class MeasurementQuestionnaire {
    private Integer age;
    private String sexAssignedAtBirth;
    private Integer heightInCm;
    private Integer weightInKg;
    private boolean smoking;
    private boolean bloodPressureMedication;
    private String diabetes;

    public void setAge(int age) {
        this.age = age;
    }

    /** Null until a sex has been given. */
    public String getSexAssignedAtBirthString() {
        return sexAssignedAtBirth;
    }

    public void setSexAssignedAtBirth(String sexAssignedAtBirth) {
        this.sexAssignedAtBirth = sexAssignedAtBirth;
    }

    public void setHeightInCm(int heightInCm) {
        this.heightInCm = heightInCm;
    }

    public void setWeightInKg(int weightInKg) {
        this.weightInKg = weightInKg;
    }

    public void setSmoking(boolean smoking) {
        this.smoking = smoking;
    }

    public void setBloodPressureMedication(boolean bloodPressureMedication) {
        this.bloodPressureMedication = bloodPressureMedication;
    }

    public void setDiabetes(String diabetes) {
        this.diabetes = diabetes;
    }
}
