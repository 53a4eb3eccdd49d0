/*
 * Lists the public methods of a jmrtd BACKey built from fixed document number, birth and expiry
 * values.
 */
package com.talvadex.utils;

import java.lang.reflect.Method;

import org.jmrtd.BACKey;

public class BACKeyExplorer {
    public static void main(String[] args) throws Exception {
        BACKey bacKey = new BACKey("114544411", "050211", "240511");
        System.out.println("Methods in BACKey:");
        for (Method m : bacKey.getClass().getMethods()) {
            // Keeps methods declared by BACKey itself, plus inherited ones whose name contains
            // "key" in any case.
            if (m.getDeclaringClass() == BACKey.class || m.getName().toLowerCase().contains("key")) {
                System.out.println(m.getReturnType().getSimpleName() + " " + m.getName() + "()");
            }
        }
    }
}
