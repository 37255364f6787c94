// Stand-in for the host platform (not part of this plug-in): JSON helpers on Gson.
package org.jkiss.dbeaver.model.data.json;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.Reader;
import java.util.Map;

public class JSONUtils {

    public static final Gson GSON = new Gson();

    public static Map<String, Object> parseMap(Gson gson, Reader reader) {
        return gson.fromJson(reader, new TypeToken<Map<String, Object>>() {}.getType());
    }
}
