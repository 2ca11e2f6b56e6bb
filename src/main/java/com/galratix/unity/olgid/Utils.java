package com.galratix.unity.olgid;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;

/**
 * Text helpers for the messages sent to Unity.
 */
class Utils {

    /**
     * The throwable's stack trace as printStackTrace writes it.
     */
    static String ToStringFromStackTrace(Throwable throwable) {
        StringWriter writer = new StringWriter();
        // printStackTrace also writes the chain of causes, so the text spans many lines.
        throwable.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }

    /**
     * The items in order with the separator between them, e.g. join("\n", [a, b]) gives "a\nb".
     */
    static String join(String separator, List<String> items) {
        StringBuilder builder = new StringBuilder();
        // An empty list gives an empty string, and a null item is written as null.
        for (int i = 0; i < items.size(); i++) {
            if (i > 0) {
                builder.append(separator);
            }
            builder.append(items.get(i));
        }
        return builder.toString();
    }
}
