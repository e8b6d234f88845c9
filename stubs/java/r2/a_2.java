// Stand-in for a Firebase sessions JSON encoder (obfuscated r2.a): the public fields of a payload as JSON text.
package r2;

import java.lang.reflect.Field;

import org.json.JSONException;
import org.json.JSONObject;

public final class a_2 {
    public static final a_2 a = new a_2();

    public String l(Object payload) {
        JSONObject json = new JSONObject();
        try {
            for (Field field : payload.getClass().getFields()) {
                json.put(field.getName(), field.get(payload));
            }
        } catch (JSONException | IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return json.toString();
    }
}
