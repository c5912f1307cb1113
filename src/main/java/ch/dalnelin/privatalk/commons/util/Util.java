/*
 * Collects static helpers for a SIP chat client. Server endpoints are read from string resources
 * through ContextProviderImpl on every call and logged. Other helpers build SIP URIs, copy a
 * content Uri into a cache-directory file, parse registration states and presence strings, and
 * rank activity types. getFile takes its target file name from getFileName, so both depend on the
 * shared context being available.
 */
package ch.dalnelin.privatalk.commons.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.text.TextUtils;

import ch.dalnelin.privatalk.commons.R;
import ch.dalnelin.privatalk.commons.context.ContextProviderImpl;
import ch.dalnelin.privatalk.commons.data.PRESENCE;

import com.dalrovia.commons.logging.Console;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Collection;

import org.linphone.core.RegistrationState;

public final class Util {

    private Util() {
    }

    /**
     * Ranks activity strings as online 0, busy 1, away 2, and anything else Integer.MAX_VALUE.
     * Matching is case-sensitive, and a null argument throws NullPointerException from the string
     * switch.
     */
    private static int activityTypeToInt(String activityType) {

        switch (activityType) {

            case "online":

                return 0;
            case "busy":

                return 1;
            case "away":

                return 2;
            default:

                return Integer.MAX_VALUE;
        }
    }

    public static String commaSeparatedString(Collection<Long> elements) {

        StringBuilder result = new StringBuilder();

        for (Long id : elements) {

            result.append(id).append(",");
        }

        // Removes the trailing comma: [3, 7] builds "3,7," and returns "3,7", while an empty
        // collection returns "" untouched; a null element is written as "null".
        if (result.length() > 0) {

            result = new StringBuilder(result.substring(0, result.length() - 1));
        }

        return result.toString();
    }

    public static int compareActivityTypes(String lhsActivityType, String rhsActivityType) {

        int lhs = activityTypeToInt(lhsActivityType);
        int rhs = activityTypeToInt(rhsActivityType);

        // Sorts in ranking order: ("busy", "offline") compares 1 with Integer.MAX_VALUE and is
        // negative, and any two unknown strings compare equal. compareTo is used instead of
        // subtraction, which would overflow with MAX_VALUE.
        return Integer.valueOf(lhs).compareTo(rhs);
    }

    public static String createSIPUrl(String username) {

        // With username "user1" and proxy "host", this gives "sip:user1@host;transport=tls"; each
        // call reads the proxy resource again and logs it.
        return String.format("sip:%1$s@%2$s;transport=tls", username, getSIPProxy());
    }

    @SuppressLint("HardwareIds")
    public static String getDeviceId(Context context) {

        // Returns the ANDROID_ID secure setting for this device.
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Copies the Uri's content into a cache-directory file named after getFileName and returns
     * that file, or null on any failure. A file of the same name is reused, and FileOutputStream
     * replaces its old content. If getFileName returns null, lastIndexOf throws; the catch block
     * logs it and the result stays null.
     */
    public static File getFile(Uri uri) {

        File result = null;
        Context context = ContextProviderImpl.INSTANCE.getContext();

        if (uri != null && uri.getPath() != null) {

            InputStream inputStream = null;
            FileOutputStream outputStream = null;

            try {

                inputStream = context.getContentResolver().openInputStream(uri);

                if (inputStream != null) {

                    String fileName = getFileName(uri);
                    String name = fileName;
                    String extension = "";
                    int i = name.lastIndexOf('.');

                    // Requires i > 0, so a name with a leading dot such as ".env" keeps its whole
                    // text as the name with no extension, while "report.pdf" splits into "report"
                    // and "pdf".
                    if (i > 0) {

                        extension = name.substring(i + 1);
                        name = name.substring(0, i);
                    }

                    // The split name and extension are used only for this check and the log; the
                    // output file uses the full fileName.
                    if (!TextUtils.isEmpty(name)) {

                        String theExtension;

                        if (TextUtils.isEmpty(extension)) {

                            theExtension = "no extension";

                        } else {

                            theExtension = extension;
                        }

                        Console.log(

                                "Input stream opened. File -> name: %s, extension: %s",
                                name, theExtension
                        );

                        File cacheDir = context.getCacheDir();
                        // Only the last path segment is used so the file stays inside the cache directory
                        File outputFile = new File(cacheDir, new File(fileName).getName());

                        // An existing file is reused; if a new one cannot be created, the method
                        // logs it and leaves result null.
                        if (!outputFile.exists() && !outputFile.createNewFile()) {

                            Console.error(

                                    "Can't create temp file: %s",
                                    outputFile.getAbsolutePath()
                            );

                        } else {

                            Console.log("Temp file: %s", outputFile.getAbsolutePath());

                            outputStream = new FileOutputStream(outputFile);

                            final int BUFFER_SIZE = 4096;
                            byte[] buffer = new byte[BUFFER_SIZE];
                            int length;

                            // Copies in 4096-byte chunks until read returns -1 at the end of the
                            // stream; result is set only after the loop and flush finish, so a
                            // failure partway leaves it null.
                            while ((length = inputStream.read(buffer)) != -1) {

                                outputStream.write(buffer, 0, length);
                            }

                            outputStream.flush();

                            result = outputFile;
                        }

                    } else {

                        Console.error("No file name obtained.");
                    }

                } else {

                    Console.error("Input stream is null.");
                }

            } catch (Exception ex) {

                Console.error(ex);

            } finally {

                // Each stream is closed in its own try, so a failure while closing the output
                // still lets the input be closed.
                if (outputStream != null) {

                    try {

                        outputStream.close();

                    } catch (Exception ex) {

                        Console.error(ex);
                    }
                }

                if (inputStream != null) {

                    try {

                        inputStream.close();

                    } catch (Exception ex) {

                        Console.error(ex);
                    }
                }
            }

        } else {

            Console.error("Uri or uri's path is null.");
        }

        return result;
    }

    // Extract the file name from the URI
    public static String getFileName(Uri uri) {

        Context context = ContextProviderImpl.INSTANCE.getContext();

        String result = null;

        // Only content Uris are queried for OpenableColumns.DISPLAY_NAME; query errors are logged
        // and fall through to the path-based name.
        if (uri.getScheme() != null && uri.getScheme().equals("content")) {

            try (Cursor cursor = context.getContentResolver().query(uri, null, null, null, null)) {

                if (cursor != null && cursor.moveToFirst()) {

                    result = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                }

            } catch (Exception ex) {

                Console.error(ex);
            }
        }

        // Falls back to the last path segment, for example "/docs/a.txt" gives "a.txt"; a path
        // without '/' is returned whole, and a null path returns null.
        if (result == null) {

            result = uri.getPath();

            if (result != null) {

                int index = result.lastIndexOf('/');

                if (index != -1) {

                    result = result.substring(index + 1);
                }
            }
        }

        return result;
    }

    public static String getRestApiUrl() {

        Context context = ContextProviderImpl.INSTANCE.getContext();

        String result = context.getString(R.string.api_url);

        Console.info("API url: %s", result);

        return result;
    }

    public static String getSIPProxy() {

        Context context = ContextProviderImpl.INSTANCE.getContext();

        String result = context.getString(R.string.sip_proxy);

        Console.info("SIP proxy url: %s", result);

        return result;
    }

    public static String getTunnelServer() {

        Context context = ContextProviderImpl.INSTANCE.getContext();

        String result = context.getString(R.string.tunnel_server);

        Console.info("Tunnel server url: %s", result);

        return result;
    }

    public static int getTunnelServerPort() {

        // Unlike the host lookups, the port is a fixed constant and is not read from resources.
        return Const.TUNNEL_PORT;
    }

    public static RegistrationState registrationStateFromString(String state) {

        RegistrationState result;

        // Names must match exactly, including case; anything else gives RegistrationState.None,
        // and null throws NullPointerException from the string switch.
        switch (state) {

            case "Progress":

                result = RegistrationState.Progress;
                break;

            case "Ok":

                result = RegistrationState.Ok;
                break;

            case "Failed":

                result = RegistrationState.Failed;
                break;

            case "Cleared":

                result = RegistrationState.Cleared;
                break;

            default:

                result = RegistrationState.None;
        }

        return result;
    }

    public static String restParamStringFromPresenceActivityType(PRESENCE presencePayload) {

        String result;

        // Gives the same strings as SIPUtil.presenceStringFromActivityType: the three named states
        // map to themselves and any other value maps to "offline".
        switch (presencePayload) {

            case Online:

                result = "online";
                break;

            case Away:

                result = "away";
                break;

            case Busy:

                result = "busy";
                break;

            default:

                result = "offline";
        }

        return result;
    }
}
