/*
 * Static helpers that read and write single values in a named private SharedPreferences file.
 * Every call opens the file by prefname. Writes use commit, which stores synchronously, and its
 * result is ignored. Reads supply fixed defaults when a key is missing: true for booleans, 0 for
 * ints and longs, and "default" for strings.
 */
package dradaria.speaking.clock.util;

import android.content.Context;
import android.content.SharedPreferences;

public class RAKTA_SPEAKING_CLOCK_Sp {

    /**
     * bool is unboxed for putBoolean, so it must not be null.
     */
    public static void saveBoolean(Context con, String prefname, String name, Boolean bool) {

        SharedPreferences pref = con.getSharedPreferences(prefname, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();

        editor.putBoolean(name, bool);

        editor.commit();

    }

    /**
     * Defaulting to true makes every switch read as on until it is saved, including per-hour keys
     * that were never touched.
     */
    public static Boolean getBoolean(Context con, String prefname, String name) {

        SharedPreferences pref = con.getSharedPreferences(prefname, Context.MODE_PRIVATE);

        return pref.getBoolean(name, true);

    }

    public static void saveInt(Context con, String prefname, String name, int i) {

        SharedPreferences pref = con.getSharedPreferences(prefname, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();

        editor.putInt(name, i);

        editor.commit();

    }

    public static int getInt(Context con, String prefname, String name) {

        SharedPreferences pref = con.getSharedPreferences(prefname, Context.MODE_PRIVATE);

        return pref.getInt(name, 0);

    }


    /**
     * i is unboxed for putLong, so it must not be null.
     */
    public static void saveLong(Context con, String prefname, String name, Long i) {

        SharedPreferences pref = con.getSharedPreferences(prefname, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();

        editor.putLong(name, i);

        editor.commit();

    }

    public static Long getLong(Context con, String prefname, String name) {

        SharedPreferences pref = con.getSharedPreferences(prefname, Context.MODE_PRIVATE);

        return pref.getLong(name, 0);

    }


    public static void saveString(Context con, String prefname, String name, String s) {

        SharedPreferences pref = con.getSharedPreferences(prefname, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();

        editor.putString(name, s);

        editor.commit();

    }

    public static String getString(Context con, String prefname, String name) {

        SharedPreferences pref = con.getSharedPreferences(prefname, Context.MODE_PRIVATE);

        // A missing string comes back as "default" rather than null, so callers cannot tell it
        // apart from a stored "default".
        return pref.getString(name, "default");

    }

}
