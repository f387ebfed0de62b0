/*
 * Holds process-wide providers wrapped in factory objects: a sleeper that pauses the calling
 * thread, a connectivity check, the external storage directory, a parent-or-coach flag, and a
 * preferences file name. preferencesName reads isParent through make(), so that flag decides which
 * preferences file name is returned.
 */
package com.elrafen.ondeckparent;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import com.elrafen.factory.Factory0;
import com.elrafen.factory.Factory1;
import com.elrafen.util.Function0;
import com.elrafen.util.Function1;

import java.io.File;

public class Dependencies {

    public static final Factory1<Object, Integer> sleeperFactory = new Factory1<Object, Integer>(
            new Function1<Object, Integer>() {
                public Object apply(Integer millis) {
                    try {
                        // An interruption ends the sleep early and is swallowed, so the caller
                        // carries on as if the delay had passed; apply always returns null.
                        Thread.sleep(millis);
                    } catch (InterruptedException ie) {
                        // try to keep going
                    }
                    return null;
                }
            });

    public static final Factory1<Boolean, android.content.Context> hasConnectivity = new Factory1<Boolean , Context >(new Function1<Boolean, Context>() {
		public Boolean apply(Context activity) {
            try {
                ConnectivityManager cm = (ConnectivityManager)activity.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo[] netInfo = cm.getAllNetworkInfo();
                boolean rv = false;
                // Returns true at the first network whose type name is WIFI or MOBILE, in any
                // letter case, that is both available and connected; other network types never
                // count.
                for (NetworkInfo ni : netInfo) {
                    if ( (ni.getTypeName().equalsIgnoreCase("WIFI")
                        || ni.getTypeName().equalsIgnoreCase("MOBILE"))
                        && ni.isAvailable() && ni.isConnected()) {
                            rv = true;
                            break;
                        }
                }
                return rv;
            } catch (Exception e) {
                return false;
            }
		}
	});

    public static final Factory0<File> externalStorageDir =
            new Factory0<File>(new Function0<File>() {
                public File apply() {
                    return Environment.getExternalStorageDirectory();
                }
            });

    public static final Factory0<Boolean> isParent =
            new Factory0<Boolean>(new Function0<Boolean>() {
                // Evaluated once, when this function object is built. MainMenu is in this package,
                // so its qualified name contains "parent" and the flag is true here.
                private final boolean isParent = MainMenu.class.getName().contains("parent");

                public Boolean apply() {
                    return isParent;
                }
            });

    public static final Factory0<String> preferencesName =
            new Factory0<String>(new Function0<String>() {
                public String apply() {
                    // For example, with isParent true this returns "OnDeckParent".
                    return isParent.make() ? "OnDeckParent" : "OnDeck";
                }
            });
}
