/*
 * Shows a form for a user's birth date, height, weight, gender and four yes/no health answers,
 * prefilled from the JSON in the "userData" extra. The layout and every view are looked up by
 * resource name at runtime. Two text watchers keep the connect button enabled only while height
 * and weight both parse as positive numbers. The date picker refuses any date less than 18 years
 * ago. guardarDatos packs the answers into JSON, broadcasts them on the "finish_activity" action
 * and finishes; leaving any other way broadcasts the same action with isBack instead.
 */
package com.evnomex.saludconectadaanura.activity;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.github.angads25.toggle.LabeledSwitch;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfigActivity extends AppCompatActivity {

    private DatePickerDialog picker;

    /**
     * Set only after the save broadcast is sent; onDestroy reads it so that a saved form does not
     * also send the abandoned-form broadcast.
     */
    private Boolean respondoOK = false;

    private EditText edadInput;
    private EditText pesoInput;
    private EditText alturaInput;
    private Spinner generoInput;

    private LabeledSwitch fumarInput;
    private LabeledSwitch diabeticoInput;
    private LabeledSwitch medicacionInput;
    private LabeledSwitch hipertensionInput;

    private Button buttonConnect;

    private Calendar cldr;

    /**
     * Fallback birth date used by the picker and by getDatosInit when the supplied age is absent,
     * unparsable or under 18. mes is 1-based, so it is shifted by one wherever a DatePicker month
     * is needed.
     */
    private int mes = 12;
    private int dia = 10;
    private int year = 1992;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getIdentifier returns 0 when no resource has that name, so the layout and view names
        // used here must exist in the app's resources.
        int idAnuraConfigActivity =  getResources().getIdentifier("activity_config_anura", "layout", this.getPackageName());
        setContentView(idAnuraConfigActivity);

        edadInput = findViewById(getResources().getIdentifier("edad", "id", this.getPackageName()));
        pesoInput = findViewById(getResources().getIdentifier("peso", "id", this.getPackageName()));
        alturaInput = findViewById(getResources().getIdentifier("altura", "id", this.getPackageName()));
        generoInput = findViewById(getResources().getIdentifier("genero", "id", this.getPackageName()));
        fumarInput = findViewById(getResources().getIdentifier("fumar", "id", this.getPackageName()));
        diabeticoInput = findViewById(getResources().getIdentifier("diabetico", "id", this.getPackageName()));
        medicacionInput = findViewById(getResources().getIdentifier("medicacion", "id", this.getPackageName()));
        hipertensionInput = findViewById(getResources().getIdentifier("hipertension", "id", this.getPackageName()));
        buttonConnect= findViewById(getResources().getIdentifier("connect_btn", "id", this.getPackageName()));

        // Parsing fails for empty text or a comma decimal such as 1,75, and that failure disables
        // the button. getDatosInit swaps commas for dots so that prefilled values parse, turning
        // 1,75 into 1.75.
        alturaInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
            @Override
            public void afterTextChanged(Editable s) {
                try {
                    if (Float.parseFloat(s.toString()) > 0 && Float.parseFloat(pesoInput.getText().toString()) > 0) {
                        buttonConnect.setEnabled(true);
                        buttonConnect.setAlpha(1);
                    } else {
                        buttonConnect.setEnabled(false);
                        buttonConnect.setAlpha(0.5f);
                    }
                } 
                catch (Exception e) {
                    buttonConnect.setEnabled(false);
                }
            }
        });

        // Mirrors the height watcher with the two fields swapped, so editing either field
        // re-checks both of them.
        pesoInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
            @Override
            public void afterTextChanged(Editable s) {
                try {
                    if (Float.parseFloat(s.toString()) > 0 && Float.parseFloat(alturaInput.getText().toString()) > 0) {
                        buttonConnect.setEnabled(true);
                        buttonConnect.setAlpha(1);
                    } else {
                        buttonConnect.setEnabled(false);
                        buttonConnect.setAlpha(0.5f);
                    }
                } 
                catch (Exception e) {
                    buttonConnect.setEnabled(false);
                    buttonConnect.setAlpha(0.5f);
                }
            }
        });

        edadInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The picker opens on the stored date, with mes converted back to the 0-based
                // month that DatePickerDialog expects; for example, mes 12 opens on month index
                // 11.
                picker = 
                    new DatePickerDialog(ConfigActivity.this, 
                          new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                          edadInput.setText(dayOfMonth + "/" + (monthOfYear + 1) + "/" + year);
                          dia = dayOfMonth;
                          // Stored 1-based to match the displayed day/month/year text.
                          mes = monthOfYear + 1;
                          ConfigActivity.this.year = year;
                      }
                    }, year, mes - 1, dia);
                picker.getDatePicker().setMaxDate(limitarEdad());
                picker.show();
            }
        });

        // Runs after the watchers are attached, so filling height and weight below triggers them
        // and sets the button state from the prefilled values.
        getDatosInit();
    }

    private void getDatosInit() {
        JSONObject dataUser = null;
        try {
            dataUser = new JSONObject(getIntent().getStringExtra("userData"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        /* Edad */
        try {
            cldr = Calendar.getInstance();
            SimpleDateFormat fmt =  new SimpleDateFormat("yyyy-MM-dd");
            String age = dataUser.getString("age");
            if (isEmptyString(age)) {
                edadInput.setText(dia + "/" + mes + "/" + year);
            } else {
                // Only the part before T is parsed, so a timestamp of the form yyyy-MM-ddThh:mm:ss
                // is read as its date alone; any parse error lands in the catch and shows the
                // fallback date.
                String[] val = age.split("T");
                cldr.setTime(fmt.parse(val[0]));
                // An age below 18 years is refused with a toast and replaced by the fallback date,
                // which matches the picker's limit.
                if (obtenerDiferencia(cldr.getTime(), new Date()) < 18) {
                    Toast.makeText(getApplicationContext(), getStringResourceByName("anura_config_minima"), Toast.LENGTH_LONG).show();
                    edadInput.setText(dia + "/" + mes + "/" + year);
                } else {
                    dia = cldr.get(Calendar.DAY_OF_MONTH);
                    mes = cldr.get(Calendar.MONTH) + 1;
                    year = cldr.get(Calendar.YEAR);
                    edadInput.setText(dia + "/" + mes + "/" + year);
                }
            }
        } catch (Exception e) {
            edadInput.setText(dia + "/" + mes + "/" + year);
        }

        /* Altura */
        try {
            String height = dataUser.getString("height");
            if (!isEmptyString(height)) {
                // Commas become dots so the watchers' Float.parseFloat accepts the value; for
                // example, 1,80 becomes 1.80.
                alturaInput.setText(height.replace(",", "."));
            } else {
                buttonConnect.setEnabled(false);
                buttonConnect.setAlpha(0.5f);
                // A missing height shows 0, which keeps the button disabled until the user enters
                // a positive value; weight below behaves the same way.
                alturaInput.setText("0");
            }
        } catch (JSONException e) {
            alturaInput.setText("0");
        }

        /* Peso */
        try {
            String weight = dataUser.getString("weight");
            if (!isEmptyString(weight)) {
                pesoInput.setText(weight.replace(",", "."));
            } else {
                buttonConnect.setEnabled(false);
                buttonConnect.setAlpha(0.5f);
                pesoInput.setText("0");
            }
        } catch (JSONException e) {
            pesoInput.setText("0");
        }

        /* Genero */
        try {
            String gender = dataUser.getString("gender");
            // Spinner position 1 means female, both here and in guardarDatos; any other text
            // selects position 0.
            if (gender.equalsIgnoreCase("female")) {
                generoInput.setSelection(1);
            } else {
                generoInput.setSelection(0);
            }
        } catch (JSONException e) {
            generoInput.setSelection(0);
        }

        /* Fumar */
        try {
            String smoking = dataUser.getString("smoking");
            // Only a value equal to 1 switches the toggle on, while 0, blank text or the text null
            // leave it off; the three blocks below follow the same rule.
            if (!isEmptyString(smoking) && Integer.parseInt(smoking) == 1) {
                fumarInput.setOn(true);
            } else {
                fumarInput.setOn(false);
            }
        } catch (JSONException e) {
            fumarInput.setOn(false);
        }

        /* Diabéticos */
        try {
            String diabetes = dataUser.getString("diabetes");
            if (!isEmptyString(diabetes) && Integer.parseInt(diabetes) == 1) {
                diabeticoInput.setOn(true);
            } else {
                diabeticoInput.setOn(false);
            }
        } catch (JSONException e) {
            diabeticoInput.setOn(false);
        }

        /* Hipertensión */
        try {
            String antihyper = dataUser.getString("antihypertensive");
            if (!isEmptyString(antihyper) && Integer.parseInt(antihyper) == 1) {
                hipertensionInput.setOn(true);
            } else {
                hipertensionInput.setOn(false);
            }
        } catch (JSONException e) {
            hipertensionInput.setOn(false);
        }

        /* Medicación */
        try {
            String bloodpressuremedication = dataUser.getString("bloodpressuremedication");
            if (!isEmptyString(bloodpressuremedication) && Integer.parseInt(bloodpressuremedication) == 1) {
                medicacionInput.setOn(true);
            } else {
                medicacionInput.setOn(false);
            }
        } catch (JSONException e) {
            medicacionInput.setOn(false);
        }
    }

    /**
     * Takes the clicked view and disables it once the required fields are filled, which blocks a
     * second tap from sending a second broadcast.
     */
    public void guardarDatos(View view) {
        String edad = edadInput.getText().toString();
        String peso = pesoInput.getText().toString();
        String altura = alturaInput.getText().toString();
        String gender = "male";

        // An empty birth date, height or weight shows the mandatory-fields toast and keeps the
        // form open.
        if (!edad.equals("") && !peso.equals("") && !altura.equals("")) {
            view.setEnabled(false);

            int tipoGenero = generoInput.getSelectedItemPosition();
            if(tipoGenero == 1) {
                gender = "female";
            }

            boolean fumar = fumarInput.isOn();
            String smoking = fumar ? "1" : "0";

            boolean diabeticos = diabeticoInput.isOn();
            String diabetes = diabeticos ? "1" : "0";

            boolean hipertension = hipertensionInput.isOn();

            boolean medicacion = medicacionInput.isOn();
            String bloodpressuremedication = medicacion ? "1" : "0";

            JSONObject userData = new JSONObject();
            try {
                // Rebuilds the date from the d/m/yyyy display text as yyyy-m-d without zero
                // padding, so day 3 of month 5 is written as the year followed by -5-3.
                String[] val = edadInput.getText().toString().split("/");
                String format = val[2] + "-" + val[1] + "-" + val[0];
                userData.put("age", format);
                userData.put("gender", gender);
                // Height and weight are sent as the typed text, not as parsed numbers.
                userData.put("height", altura);
                userData.put("weight", peso);
                userData.put("smoking", smoking);
                userData.put("diabetes", diabetes);
                userData.put("bloodpressuremedication", bloodpressuremedication);
                userData.put("antihypertensive", hipertension ? "1" : "0");
                // Flags the record as edited through this form.
                userData.put("edited", true);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            Intent intent = new Intent("finish_activity");
            // Limiting the broadcast to this app's package keeps it away from receivers in other
            // apps.
            intent.setPackage(getPackageName());
            intent.putExtra("datosUsuarioFormulario", userData.toString());
            sendBroadcast(intent);
            // Set before finish so that onDestroy sees the save and sends no isBack broadcast.
            respondoOK = true;
            finish();
        } else {
            Toast.makeText(getApplicationContext(), getStringResourceByName("anura_config_obligatorio"), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onDestroy() {
     // Any exit without saving, such as pressing back, tells the receiver the form was abandoned;
     // a destroy that does not finish, such as a rotation, recreates the form and tells nothing.
     if (! respondoOK && isFinishing()) {
          Intent intent = new Intent("finish_activity");
          intent.setPackage(getPackageName());
          intent.putExtra("isBack", true);
          sendBroadcast(intent);
      }
      super.onDestroy();
    }

    private static boolean isEmptyString(String text) {
        return (text == null || text.trim().equals("null") || text.trim().length() <= 0);
    }

    /**
     * Returns the current time minus 18 years in milliseconds, which the picker uses as its latest
     * selectable date.
     */
    private long limitarEdad() {
        Calendar date = Calendar.getInstance();
        date.setTime(new Date());
        date.add(Calendar.YEAR, -18);
        return date.getTime().getTime();
    }

    /**
     * Counts whole years between the two dates: the year difference, minus one when the birth
     * month comes later in the year, or when the month is the same and the birth day comes later.
     * For example, dates 18 years apart with the birthday still one day away give 17.
     */
    private static int obtenerDiferencia(Date dateAge, Date currentDate) {
        Calendar ageCalendar = getCalendar(dateAge);
        Calendar currentCalendar = getCalendar(currentDate);

        int diferencia = currentCalendar.get(Calendar.YEAR) - ageCalendar.get(Calendar.YEAR);
        int m1 = ageCalendar.get(Calendar.MONTH);
        int m2 = currentCalendar.get(Calendar.MONTH);

        if (m1 > m2 || (m1 == m2 && ageCalendar.get(Calendar.DAY_OF_MONTH) > currentCalendar.get(Calendar.DAY_OF_MONTH))) {
            diferencia--;
        }
        return diferencia;
    }

    private static Calendar getCalendar(Date date) {
        // A fixed locale keeps the fields that obtenerDiferencia reads independent of the device's
        // calendar settings.
        Calendar cal = Calendar.getInstance(Locale.US);
        cal.setTime(date);
        return cal;
    }

    /**
     * Looks up a string resource by its name at runtime, in the same way the views are found in
     * onCreate.
     */
    private String getStringResourceByName(String id) {
        String package_name = getPackageName();
        return getString(getResources().getIdentifier(id, "string", package_name), "");
    }
}
