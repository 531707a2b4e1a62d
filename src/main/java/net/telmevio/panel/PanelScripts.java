/*
 * Builds a JavaScript call string by appending .apply(null, list) to the full text of the raw
 * panel actions resource.
 */
package net.telmevio.panel;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.Scanner;

import org.json.JSONArray;

/**
 * Builds a script that applies the panel actions resource to the given function name and arguments.
 */
final class PanelScripts {
    private PanelScripts() {
    }

    static String loadPanelScript(final Context context, final String function, final String... args) {
	    JSONArray json = new JSONArray();
	    json.put(function);
	    for (String arg : args)
		    json.put(arg);

	    try (InputStream panel = context.getResources().openRawResource(R.raw.panel_actions);
			 Scanner scan = new Scanner(panel, "UTF-8").useDelimiter("\\A")) {
		    // The \A delimiter makes next() return the whole stream as one token. With function
		    // "watch" and args "a" and "b", the result ends in .apply(null,["watch","a","b"]).
		    return scan.next() + ".apply(null," + json + ")";
	    } catch (IOException e) {
		    throw new IllegalStateException("Cannot read the panel actions", e);
	    }
    }
}
