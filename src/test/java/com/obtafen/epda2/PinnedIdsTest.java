/*
 * Checks by reflection that each public static field held in ViewIds, IdResources, StringResources
 * and ColorResources has the same int value as the same-named field of the generated R class.
 */
package com.obtafen.epda2;

import com.fenlalio.slavesdk.ColorResources;
import com.fenlalio.slavesdk.IdResources;
import com.fenlalio.slavesdk.StringResources;

import org.junit.Test;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import static org.junit.Assert.assertEquals;

/** The numbers the code holds for resources are the ones the build gives them. */
public class PinnedIdsTest {

    @Test
    public void everyHeldNumberIsTheResourceOfThatName() throws Exception {
        check(ViewIds.class, R.id.class);
        check(IdResources.class, R.id.class);
        check(StringResources.class, R.string.class);
        check(ColorResources.class, R.color.class);
    }

    /**
     * If the generated class lacks a held name, NoSuchFieldException is thrown; a differing value
     * fails with the class and field named.
     */
    private static void check(Class<?> held, Class<?> generated) throws Exception {
        for (Field field : held.getFields()) {
            if (Modifier.isStatic(field.getModifiers())) {
                assertEquals(held.getSimpleName() + "." + field.getName(), generated.getField(field.getName()).getInt(null), field.getInt(null));
            }
        }
    }
}
