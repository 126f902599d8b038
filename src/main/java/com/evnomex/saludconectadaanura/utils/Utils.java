/*
 * Static helpers for the plugin: writing and copying files into the app's files directory,
 * rounding measurement values, checking the camera permission and the front camera, turning a JSON
 * user profile into SDK questionnaire input, and mapping face-constraint reasons to localized
 * messages. The only shared state is contextLocale. setLocale sets it and getStringResourceByName
 * reads it, so setLocale must run first for its language to affect message lookups. File and asset
 * errors are either reported through Response.enviarResultadoError with code 106 or swallowed.
 */
package com.evnomex.saludconectadaanura.utils;

import ai.dordevik.anurasdk.core.entity.MeasurementQuestionnaire;
import ai.dordevik.dfx.ConstraintResult;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.media.ImageReader;
import android.util.Size;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.evnomex.saludconectadaanura.responsePlugin.Response;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class Utils
{
    /**
     * Holds the context whose resources getStringResourceByName prefers over its argument; it
     * stays null until setLocale is called.
     */
    private static Context contextLocale;

    public static  void writeDataToFile (byte[] data, Context activity)
    {
        // Always writes to config_file.dat in the files directory, replacing any previous content;
        // on a write failure the partial file is deleted so no truncated config is left behind.
        String fileNameOutput = activity.getFilesDir().getAbsolutePath() + File.separator + "config_file.dat";

        try
        {
            OutputStream myOutput = new FileOutputStream(fileNameOutput);
            myOutput.write(data);
            myOutput.close();
        }
        catch (Exception e)
        {
            new File(fileNameOutput).delete();
        }
    }

    public static void writeByteToFile(byte[] byteArray, String fileName)
    {
        // Unlike writeDataToFile, this takes a full path and ignores every failure, leaving
        // whatever was already written.
        try
        {
            OutputStream outputStream = new FileOutputStream(fileName);
            outputStream.write(byteArray);
            outputStream.close();
        }
        catch (Exception e)
        {
        }
    }


    public static double replaceNaN (double value)
    {
        try
        {
            Double valueDouble = new Double(value);

            // NaN becomes -1; every other value, including the infinities, passes through
            // unchanged.
            if (valueDouble.isNaN())
            {
                return -1;
            }
            return value;
        }
        catch (Exception e)
        {
            return -1;
        }
    }

    public static double roundDecimals (double value)
    {
        // Rounds to one decimal: 2.46 becomes 24.6, rounds to 25, and is returned as 2.5.
        return Math.round(value * 10.0) / 10.0;
    }

    public static double convertToPercentage (double value, int size)
    {
        // Example: value 3 of size 7 gives 300 / 7 = 42.857..., which times ten is 428.57, rounds
        // to 429 and is returned as 42.9.
        double percentageDec = ((value * 100) / size);
        return Math.round(percentageDec * 10.0) / 10.0;
    }

    public static boolean requestPermission(Activity activity)
    {
        List<String> listPermissionsNeeded = new ArrayList<>();

        if (ContextCompat.checkSelfPermission(activity, android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
        {
            listPermissionsNeeded.add(android.Manifest.permission.CAMERA);
        }
        String[] arrayPermission = new String[listPermissionsNeeded.size()];
        listPermissionsNeeded.toArray(arrayPermission);

        // Only the camera permission is checked. When it is missing, the request starts with
        // request code 1 and false is returned, so the caller must wait for the permission result
        // before using the camera.
        if ( listPermissionsNeeded.size() > 0)
        {
            ActivityCompat.requestPermissions(activity, arrayPermission, 1);
            return false;
        }
        return true;
    }

    public static String getCameraId(Context context)
    {
        try
        {
            CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);

            // Returns the id of the first camera that reports a front-facing lens, or null when
            // there is none or the camera service throws.
            for (String id : manager.getCameraIdList())
            {
                CameraCharacteristics camera_characteristics = manager.getCameraCharacteristics(id);

                int facing = camera_characteristics.get(CameraCharacteristics.LENS_FACING);
                if (facing == CameraMetadata.LENS_FACING_FRONT)
                {
                    return id;
                }
            }
        }
        catch (CameraAccessException e)
        {
            e.printStackTrace();
        }

        return null;
    }

    public static Boolean hasHighResolutionFrontCamera(Context context)
    {
        try
        {
            CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
            for (String id : manager.getCameraIdList())
            {
                CameraCharacteristics camera_characteristics = manager.getCameraCharacteristics(id);

                int facing = camera_characteristics.get(CameraCharacteristics.LENS_FACING);
                if (facing == CameraMetadata.LENS_FACING_FRONT)
                {
                    Size[] sizes = camera_characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP).getOutputSizes(ImageReader.class);

                    // The decision rests only on the first output size the first front-facing
                    // camera reports for ImageReader: 1920x1080 passes and 640x480 fails, and
                    // later cameras are never examined.
                    if (sizes[0].getWidth() >= 1280 && sizes[0].getHeight() >= 720)
                    {
                        return true;
                    }
                    return false;
                }
            }
        }
        catch (CameraAccessException e)
        {
            e.printStackTrace();
        }
        return false;
    }

    public static HashMap<String, String> getDatosLogin(String datos)
    {
        // The map is filled only in the final step, so any missing key or parse error, which the
        // outer catch swallows, returns it empty.
        HashMap<String, String> mapParametros = new HashMap<>();
        try
        {
            JSONObject jsonObject = new JSONObject(datos);

            String edad = jsonObject.getString("age");
            String sexo = jsonObject.getString("gender");
            String altura = jsonObject.getString("height");
            String peso = jsonObject.getString("weight");
            String fumador = jsonObject.getString("smoking");
            String diabetes = jsonObject.getString("diabetes");
            String presion = jsonObject.getString("bloodpressuremedication");

            // Decimal commas are normalised, so "72,5" becomes "72.5".
            altura = altura.replace(",", ".");
            peso = peso.replace(",", ".");

            fumador = fumador.replace("false", "0");
            fumador = fumador.replace("true", "1");

            diabetes = diabetes.replace("false", "0");
            // The order matters. "1" is replaced before "true", because otherwise the "type1"
            // produced from "true" would become "typetype1". The results are "false" to "0" and
            // "1" or "true" to "type1".
            diabetes = diabetes.replace("1", "type1");
            diabetes = diabetes.replace("true", "type1");

            presion = presion.replace("false", "0");
            presion = presion.replace("true", "1");

            try
            {
                // A true showForm returns the empty map; a missing or non-boolean showForm throws
                // and is ignored, so processing continues.
                if (jsonObject.getBoolean("showForm"))
                {
                    return mapParametros;
                }
            }
            catch (Exception e)
            {

            }

            // All seven fields are required, and any empty or "null" value returns the empty map.
            if (isEmptyString(edad) || isEmptyString(sexo) || isEmptyString(altura) || isEmptyString(peso) ||
                    isEmptyString(fumador) || isEmptyString(diabetes) || isEmptyString(presion))
            {
                return mapParametros;
            }

            // The age field holds a birth date in yyyy-MM-dd form and is replaced by whole years;
            // an unparsable date gives "0".
            edad = convertDateToAge(edad);
            sexo = sexo.toLowerCase();
            diabetes = diabetes.toLowerCase();

            mapParametros.put("age:1", edad);
            mapParametros.put("gender:1", sexo);
            mapParametros.put("height:1", altura);
            mapParametros.put("weight:1", peso);
            mapParametros.put("smoking:1", fumador);
            mapParametros.put("diabetes:1", diabetes);
            mapParametros.put("bloodpressuremedication:1", presion);

        }
        catch (Exception e)
        {
        }
        return mapParametros;
    }

    private static boolean isEmptyString(String text)
    {
        // The literal text "null" and whitespace-only strings count as empty, as well as a real
        // null.
        return (text == null || text.trim().equals("null") || text.trim().length() <= 0);
    }

    private static String convertDateToAge(String dateBirthIn)
    {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

        Date birthDate = null;
        try
        {
            birthDate = sdf.parse(dateBirthIn);
        }
        catch (ParseException e)
        {
            e.printStackTrace();
        }
        if (birthDate == null)
        {
            return "0";
        }

        Calendar birth = Calendar.getInstance();
        Calendar today = Calendar.getInstance();

        birth.setTime(birthDate);
        birth.set(birth.get(Calendar.YEAR), birth.get(Calendar.MONTH), birth.get(Calendar.DATE));

        // The year difference is lowered by one when today's day of year comes before the
        // birthday's: a year gap of 30, today on day 100 and the birthday on day 200 give 29.
        int diff = today.get(Calendar.YEAR) - birth.get(Calendar.YEAR);
        if (today.get(Calendar.DAY_OF_YEAR) < birth.get(Calendar.DAY_OF_YEAR))
        {
            diff--;
        }

        return "" + diff;
    }


    public static String getReasonError(ConstraintResult.ConstraintReason reason, Context context)
    {
        String cadena = "";
        switch(reason)
        {
            // UNKNOWN shares the centre-face message with FACE_NONE, and any reason not listed
            // returns an empty string.
            case UNKNOWN:
            case FACE_NONE:
                cadena = getStringResourceByName(context, "anura_centra_cara");
                break;
            case FACE_FAR:
                cadena = getStringResourceByName(context,"anura_acercate");
                break;
            case FACE_OFFTARGET:
                cadena = getStringResourceByName(context,"anura_desviate");
                break;
            case FACE_DIRECTION:
                cadena = getStringResourceByName(context,"anura_intenta");
                break;
            case FACE_MOVEMENT:
            case CAMERA_MOVEMENT:
                cadena = getStringResourceByName(context,"anura_demasiado");
                break;

            case LOW_FPS:
                cadena = getStringResourceByName(context,"anura_velocidad_cuadro");
                break;

            case IMAGE_BACKLIT:
                cadena = getStringResourceByName(context,"anura_luz_fondo");
                break;

            case IMAGE_DARK:
                cadena = getStringResourceByName(context,"anura_mal_ilumninada");
                break;
            default:
                break;
        }

        return cadena;
    }



    public static String getStringResourceByName(Context context, String resourceName)
    {
        // Once setLocale has run, its context replaces the caller's, so messages follow the chosen
        // language.
        if (contextLocale != null)
        {
            context = contextLocale;
        }

        String packageName = context.getPackageName();
        int resId = context.getResources().getIdentifier(resourceName, "string", packageName);
        // An unknown resource name is returned as the text itself instead of failing.
        if (resId == 0)
        {
            return resourceName;
        }
        else
        {
            // The empty string is passed as a format argument and is used only if the resource
            // contains a placeholder.
            return context.getString(resId, "");
        }
    }

    public static Boolean existsFile(String path)
    {
        File fileCheck = new File(path);
        return fileCheck.exists();
    }

    public static String getConfigFile(Context context, String configFile)
    {
        context.getFilesDir();
        // Only builds the path under the files directory and does not check that the file exists;
        // existsFile does that.
        return context.getFilesDir().getAbsolutePath() + File.separator + configFile;
    }

    public static void copyFileOrDir(Activity activity, String path, Boolean getRestInfo)
    {
        AssetManager assetManager = activity.getAssets();
        String assets[];
        try
        {
            // AssetManager.list returns an empty array for a plain file, so such a path is copied
            // as a file. Otherwise the matching directory is created under the files directory and
            // each entry is copied recursively.
            assets = assetManager.list(path);
            if (assets.length == 0)
            {
                copyFile(activity, path, getRestInfo);
            }
            else
            {
                String fullPath = activity.getFilesDir().getAbsolutePath() + File.separator + path;
                File dir = new File(fullPath);
                if (!dir.exists())
                {
                    // mkdir creates a single level; for nested entries, the outer call has already
                    // created the parent before recursing into the children.
                    dir.mkdir();
                }

                for (String asset : assets)
                {
                    copyFileOrDir(activity, path + "/" + asset, getRestInfo);
                }
            }
        }
        catch (Exception ex)
        {
            // A failure is reported with code 106 by the call where it occurs, and that branch of
            // the copy stops there.
            Response.enviarResultadoError(activity, getRestInfo, 106, "Error copying data file");
        }
    }

    public static void copyFile(Activity activity, String filename, Boolean getRestInfo)
    {
        AssetManager assetManager = activity.getAssets();
        try
        {
            InputStream in = assetManager.open(filename);
            String outFile = activity.getFilesDir().getAbsolutePath() + File.separator + filename;

            OutputStream out = new FileOutputStream(outFile);

            // Copies in 1024-byte chunks, writing only the number of bytes actually read on each
            // pass.
            byte[] buffer = new byte[1024];
            int read;
            while ((read = in.read(buffer)) != -1)
            {
                out.write(buffer, 0, read);
            }
            in.close();
            out.flush();
            out.close();
        }
        catch (Exception e)
        {
            Response.enviarResultadoError(activity, getRestInfo, 106, "Error copying data file");
        }
    }


    public static MeasurementQuestionnaire getDatosLoginNew(String datos)
    {
        // Applies the same parsing and checks as getDatosLogin but fills an SDK
        // MeasurementQuestionnaire; when the form flag or an empty field stops processing, the
        // questionnaire comes back with no values set.
        MeasurementQuestionnaire qnr = new MeasurementQuestionnaire();

        try
        {
            JSONObject jsonObject = new JSONObject(datos);

            String edad = jsonObject.getString("age");
            String sexo = jsonObject.getString("gender");
            String altura = jsonObject.getString("height");
            String peso = jsonObject.getString("weight");
            String fumador = jsonObject.getString("smoking");
            String diabetes = jsonObject.getString("diabetes");
            String presion = jsonObject.getString("bloodpressuremedication");

            altura = altura.replace(",", ".");
            peso = peso.replace(",", ".");

            fumador = fumador.replace("false", "0");
            fumador = fumador.replace("true", "1");

            diabetes = diabetes.replace("false", "0");
            diabetes = diabetes.replace("1", "type1");
            diabetes = diabetes.replace("true", "type1");

            presion = presion.replace("false", "0");
            presion = presion.replace("true", "1");


            try
            {
                if (jsonObject.getBoolean("showForm"))
                {
                    return qnr;
                }
            }
            catch (Exception e)
            {

            }


            if (isEmptyString(edad) || isEmptyString(sexo) || isEmptyString(altura) || isEmptyString(peso) ||
                isEmptyString(fumador) || isEmptyString(diabetes) || isEmptyString(presion))
            {
                return qnr;
            }

            int edad_int = convertDateToAgeNew(edad);
            sexo = sexo.toLowerCase();
            diabetes = diabetes.toLowerCase();

            qnr.setAge(edad_int);
            qnr.setSexAssignedAtBirth(sexo.toLowerCase());
            // Height and weight are parsed as decimals and truncated, so "175.9" gives 175. A
            // non-numeric height throws into the silent catch after age and sex are already set,
            // leaving the remaining fields unset.
            qnr.setHeightInCm((int)Double.parseDouble(altura));
            qnr.setWeightInKg((int)Double.parseDouble(peso));
            qnr.setSmoking(fumador.equals("1"));
            qnr.setBloodPressureMedication(presion.equals("1"));

            // Any diabetes value other than "type1", such as "0" or "type2", is stored as "0".
            if (diabetes.toLowerCase().equals("type1"))
            {
                qnr.setDiabetes("type1");
            }
            else
            {
                qnr.setDiabetes("0");
            }

        }
        catch (Exception e)
        {
        }
        return qnr;
    }

    /**
     * Uses the same age calculation as convertDateToAge but returns an int, with 0 for an
     * unparsable date.
     */
    private static int convertDateToAgeNew(String dateBirthIn)
    {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

        Date birthDate = null;
        try
        {
            birthDate = sdf.parse(dateBirthIn);
        }
        catch (ParseException e)
        {
            e.printStackTrace();
        }
        if (birthDate == null)
        {
            return 0;
        }

        Calendar birth = Calendar.getInstance();
        Calendar today = Calendar.getInstance();

        birth.setTime(birthDate);
        birth.set(birth.get(Calendar.YEAR), birth.get(Calendar.MONTH), birth.get(Calendar.DATE));

        int diff = today.get(Calendar.YEAR) - birth.get(Calendar.YEAR);
        if (today.get(Calendar.DAY_OF_YEAR) < birth.get(Calendar.DAY_OF_YEAR))
        {
            diff--;
        }

        return diff;
    }

    public static void setLocale(Context context, String locale)
    {
        // Both helpers set the JVM default locale. The second assignment wins, so contextLocale
        // ends up as the passed context, whose Resources updateResourcesLegacy updated in place.
        contextLocale = updateResources(context, locale);
        contextLocale = updateResourcesLegacy(context, locale);
    }

    private static Context updateResources(Context context, String localeString)
    {
        Locale locale = new Locale(localeString);
        Locale.setDefault(locale);

        Configuration configuration = context.getResources().getConfiguration();
        configuration.setLocale(locale);
        configuration.setLayoutDirection(locale);

        // Returns a new context built from the modified configuration.
        return context.createConfigurationContext(configuration);
    }

    private static Context updateResourcesLegacy(Context context, String localeString)
    {
        Locale locale = new Locale(localeString);
        Locale.setDefault(locale);

        Resources resources = context.getResources();

        Configuration configuration = resources.getConfiguration();
        configuration.locale = locale;
        configuration.setLayoutDirection(locale);

        // updateConfiguration changes the Resources object of the passed context itself, so any
        // later lookup through that context uses the new locale.
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());

        return context;
    }

}
