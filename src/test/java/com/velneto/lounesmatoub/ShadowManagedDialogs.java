package com.velneto.lounesmatoub;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Android's own managed dialogs, for every test (robolectric.properties): Robolectric's removeDialog
 * leaves a dialog on screen, and its dialogs don't come back after recreation.
 */
@Implements(Activity.class)
public class ShadowManagedDialogs extends ShadowActivity {
    @RealObject Activity real;

    @ForType(Activity.class)
    interface Real {
        @Direct boolean showDialog(int id, Bundle args);

        @Direct void removeDialog(int id);
    }

    @Implementation
    protected void showDialog(int id) {
        showDialog(id, null);
    }

    @Implementation
    protected boolean showDialog(int id, Bundle args) {
        return reflector(Real.class, real).showDialog(id, args);
    }

    @Implementation
    protected void removeDialog(int id) {
        reflector(Real.class, real).removeDialog(id);
    }
}
