/*
 * Pins the contents and order of three static ApiFeature tables by rendering each one as text. It
 * also checks that the single named fields are the very objects stored in the tables, not equal
 * copies.
 */
package com.google.android.gms.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.google.android.gms.internal.base.zaf;
import com.google.android.gms.internal.base.zav;
import com.google.android.gms.internal.identity_credentials.zze;

import feature.ApiFeature;

import org.junit.Test;

public class FeatureTablesTest {

    /**
     * Writes "NAME version;" for each feature, so one string shows both order and count.
     */
    private static String describe(ApiFeature[] features) {
        StringBuilder text = new StringBuilder();
        for (ApiFeature feature : features) {
            text.append(feature.name).append(' ').append(feature.version).append(';');
        }
        return text.toString();
    }

    @Test
    public void tablesListTheirFeaturesInOrder() {
        assertEquals("GET_CREDENTIAL 1;CREDENTIAL_REGISTRY 1;CLEAR_REGISTRY 1;", describe(zze.zzd));
        assertSame(zze.zzb, zze.zzd[1]);
        assertEquals("CLIENT_TELEMETRY 1;", describe(zaf.zab));
        assertEquals("moduleinstall 7;", describe(zav.zab));
        assertSame(zav.zaa, zav.zab[0]);
    }
}
