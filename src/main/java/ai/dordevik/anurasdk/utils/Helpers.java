/*
 * Static helpers for byte arrays, clamping, HTTP status text, a bounded 0–5 score and file
 * storage. Most file helpers build their path as the app's files directory plus a separator plus
 * the given name, so text written by writeStringToFile is read back by readStringFromFile under
 * the same name and removed by deleteFile. I/O failures are logged through AnuLogUtil and
 * swallowed, so callers get an empty string, the computed path or nothing, rather than an
 * exception.
 */
package ai.dordevik.anurasdk.utils;

import android.content.Context;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class Helpers {
    private final static String TAG = Helpers.class.getSimpleName();

    /**
     * Returns a new array of length a.length + b.length with a's bytes first, e.g. {1,2} and {3}
     * give {1,2,3}; an empty input yields a copy of the other.
     */
    public static byte[] concat(byte[] a, byte[] b) {
        int aLen = a.length;
        int bLen = b.length;
        byte[] c= new byte[aLen+bLen];
        System.arraycopy(a, 0, c, 0, aLen);
        System.arraycopy(b, 0, c, aLen, bLen);
        return c;
    }

    /**
     * Raises value to lowerLimit, then caps it at upperLimit, e.g. 7 in [0,5] gives max(7,0)=7 and
     * then min(7,5)=5. If lowerLimit exceeds upperLimit the result is always upperLimit.
     */
    public static double clampValue(double value, double lowerLimit, double upperLimit) {
        return Math.min(Math.max(value, lowerLimit), upperLimit);
    }

    /**
     * Covers the same nine codes as HttpCodeToTitle; any other code, including other 2xx or 5xx
     * values, maps to "Unknown".
     */
    public static String HttpCodeToDescription(int statusCode) {
        String description = "Unknown";
        switch (statusCode) {
            case 200:
                description = "The request was successful";
                break;
            case 201:
                description = "The request was successful and a resource was created";
                break;
            case 204:
                description = "The request was successful but there is no representation to return (i.e. the response is empty)";
                break;
            case 400:
                description = "The request could not be understood or was missing required parameters";
                break;
            case 401:
                description = "Authentication failed or user doesn't have permissions for requested operation";
                break;
            case 403:
                description = "Access denied";
                break;
            case 404:
                description = "Resource was not found";
                break;
            case 405:
                description = "Requested method is not supported for resource";
                break;
            case 408:
                description = "Requested timeout after three attempts";
                break;
            default:
                description = "Unknown";
        }

        return description;
    }

    /**
     * Returns the short reason phrase for the listed codes and "Unknown" for the rest.
     */
    public static String HttpCodeToTitle(int statusCode) {
        String title = "Unknown";
        switch (statusCode) {
            case 200:
                title = "OK";
                break;
            case 201:
                title = "Created";
                break;
            case 204:
                title = "No Content";
                break;
            case 400:
                title = "Bad Request";
                break;
            case 401:
                title = "Unauthorized";
                break;
            case 403:
                title = "Forbidden";
                break;
            case 404:
                title = "Not Found";
                break;
            case 405:
                title = "Method Not Allowed";
                break;
            case 408:
                title = "Request Timeout";
                break;
            default:
                title = "Unknown";
        }

        return title;
    }

    /**
     * FileOutputStream opens without append, so an existing file is replaced. getBytes() uses the
     * platform default charset, matching the decoding in readStringFromFile.
     */
    public static void writeStringToFile(Context context, String fileName, String json) {
        String path = context.getFilesDir().getAbsolutePath() + File.separator + fileName;

        try {
            FileOutputStream out = new FileOutputStream(path);
            out.write(json.getBytes());
            out.close();
        } catch (IOException e) {
            AnuLogUtil.e(TAG, "Failed on writing to file: " + fileName + " " + e.getMessage());
        }
    }

    /**
     * Returns "" when the file is missing or unreadable, so a failed read looks the same as an
     * empty file.
     */
    public static String readStringFromFile(Context context, String fileName) {
        String result = "";
        String path = context.getFilesDir().getAbsolutePath() + File.separator + fileName;

        try (FileInputStream inputStream = new FileInputStream(path)) {

            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

            byte[] buffer = new byte[1024];
            int length;
            // Copies 1024-byte chunks until read() signals end of stream with -1; toString() then
            // decodes with the default charset.
            while ((length = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, length);
            }
            result = outputStream.toString();
            outputStream.close();

        } catch (IOException e) {
            AnuLogUtil.e(TAG, "Failed on writing to file: " + fileName + " " + e.getMessage());
        }

        return result;
    }

    /**
     * Returns false when the file did not exist or could not be removed.
     */
    public static boolean deleteFile(Context context, String fileName) {
        String path = context.getFilesDir().getAbsolutePath() + File.separator + fileName;
        File file = new File(path);
        return file.delete();
    }

    /**
     * Maps variance*sdnn linearly from [minInput, maxInput] onto [0, 5], clamped at both ends. For
     * example, min 10, max 30, variance 2 and sdnn 10 give a product of 20 and a score of
     * 5*(20-10)/20 = 2.5.
     */
    public static float calculateQAS(float minInput, float maxInput, float variance, float sdnn) {
        if (variance*sdnn <= minInput) {
            return 0f;
        }
        else if (variance*sdnn >= maxInput) {
            return 5f;
        }
        return (5f * (variance*sdnn-minInput))/(maxInput-minInput);
    }

    /**
     * Decodes the Base64 text with NO_WRAP and writes the raw bytes into the files directory. The
     * absolute path is returned even when the write fails, while malformed Base64 raises from
     * decode before any file is opened.
     */
    public static String saveImageStream(Context context, String fileName, String image) {
        String absolutePath = context.getFilesDir().getAbsolutePath() + File.separator + fileName;
        byte[] encodeByte=Base64.decode(image, Base64.NO_WRAP);
        try {
            FileOutputStream fos = new FileOutputStream(absolutePath);
            fos.write(encodeByte, 0, encodeByte.length);
            fos.close();
        } catch (IOException e) {
            AnuLogUtil.e(TAG, "Failed on writing to file: " + fileName + " " + e.getMessage());
        }
        return absolutePath;
    }

    /**
     * Unlike the other writers, this one takes a full path instead of a name under the files
     * directory, and it overwrites any existing file.
     */
    public static void writeByteToFile(final byte[] info, String fullPath)
    {
        try
        {
            FileOutputStream out = new FileOutputStream(fullPath);
            out.write(info);
            out.close();
        }
        catch (IOException e)
        {
            AnuLogUtil.e("Exception", "File write failed: " + e.toString());
        }
    }
}
