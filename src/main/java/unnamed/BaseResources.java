/*
 * Fills public static String fields by reflection from string resources whose names match the
 * field names, so that after load the texts can be read without a Context.
 */
package unnamed;

import android.content.Context;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Static texts, each filled from the string resource of the same name.
 */
public class BaseResources {
    public static String ok_thanks;
    public static String exit;

    public static void load(Context context, Class<? extends BaseResources> texts) {
        // getFields returns public fields including inherited ones, so a subclass passed in gets
        // its own fields plus ok_thanks and exit filled.
        for (Field field : texts.getFields()) {
            if (Modifier.isStatic(field.getModifiers()) && field.getType() == String.class) {
                // getIdentifier returns 0 when no string of that name exists, and getString then
                // throws.
                int id = context.getResources().getIdentifier(field.getName(), "string", context.getPackageName());
                try {
                    field.set(null, context.getString(id));
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }
}
