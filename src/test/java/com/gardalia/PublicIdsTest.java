/*
 * Checks under Robolectric that each R field's number agrees with the resource table the test
 * runtime loads, both from name to number and from number to name. Every static int field of every
 * nested R class but styleable is looked up once by its class and field name, and once by its
 * value. All disagreements go into one list, so a single failure reports every one of them.
 */
package com.gardalia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The hand-kept R.java is the compiled R: each resource res/ defines must have R.java's number in the
 * aapt-built table, and no R.java number may name another resource there. R entries res/ does not
 * define are skipped.
 */
@RunWith(RobolectricTestRunner.class)
public class PublicIdsTest {
    @Test
    public void definedResourcesHaveRNumbers() throws Exception {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        List<String> mismatches = new ArrayList<>();
        int defined = 0;
        for (Class<?> type : R.class.getDeclaredClasses()) {
            // Styleable int fields are indexes into attribute arrays, not resource numbers, so
            // they are not compared.
            if (type.getSimpleName().equals("styleable")) {
                continue;
            }
            for (Field f : type.getDeclaredFields()) {
                // Fields that are not static ints hold no single resource number.
                if (!Modifier.isStatic(f.getModifiers()) || f.getType() != int.class) {
                    continue;
                }
                int id = f.getInt(null);
                String expected = "com.gardalia:" + type.getSimpleName() + "/" + f.getName();
                int byName = res.getIdentifier(f.getName(), type.getSimpleName(), "com.gardalia");
                // getIdentifier gives 0 for a name the table lacks, so such entries are neither
                // counted nor compared by name.
                if (byName != 0) {
                    defined++;
                    if (byName != id) {
                        mismatches.add(String.format("%s: R says 0x%08x, table says 0x%08x", expected, id, byName));
                    }
                }
                String actual;
                try {
                    actual = res.getResourceName(id);
                } catch (Resources.NotFoundException e) {
                    // A number the table does not hold can name no other resource, so there is
                    // nothing to compare.
                    continue;
                }
                if (!expected.equals(actual)) {
                    mismatches.add(String.format("0x%08x: R says %s, table says %s", id, expected, actual));
                }
            }
        }
        // Without this, a wrong package name that made every lookup return 0 would pass with no
        // comparisons at all.
        assertTrue("no R entry is defined in res/", defined > 0);
        assertEquals(String.join("\n", mismatches), 0, mismatches.size());
    }
}
