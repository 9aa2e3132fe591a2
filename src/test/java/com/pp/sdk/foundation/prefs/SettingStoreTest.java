/*
 * Checks that SettingStore starts from ConfigDefaults.DEFAULT_BITS and keeps bits that an editor
 * commits. Each new SettingStore built on the same application acts as a restart, so a later store
 * must read what an earlier one committed. The last test edits the shared DEFAULT_BITS table to
 * act out an app update: the table grows to 64 entries and then shrinks back to 19. A committed
 * bit and the untouched defaults must survive both steps.
 */
package com.pp.sdk.foundation.prefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.pp.sdk.config.ConfigDefaults;
import com.pp.sdk.main.AppRuntime;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingStoreTest {

    /**
     * Registers the Robolectric application with AppRuntime before any SettingStore is built, so
     * every test calls this first and passes the result to each store it creates.
     */
    private Context context() {
        Context context = RuntimeEnvironment.getApplication();
        AppRuntime.setAppContext(context);
        return context;
    }

    @Test
    public void firstStartHasTheDefaultBits() {
        SettingStore store = new SettingStore(context());
        // The other tests read and write bit 18, so at least 19 defaults must exist for those
        // indexes to be meaningful.
        assertTrue(ConfigDefaults.DEFAULT_BITS.size() >= 19);
        for (int i = 0; i < ConfigDefaults.DEFAULT_BITS.size(); i++) {
            assertEquals("bit " + i, ConfigDefaults.DEFAULT_BITS.get(i), store.getBit(i));
        }
    }

    @Test
    public void aChangedBitSurvivesARestart() {
        Context context = context();
        // Both changes go through one editor and one commit; the store built next reads them back,
        // while bit 6, never written, must still equal its default.
        new SettingStore(context).newEditor().setBit(18, true).setBit(0, false).commit();
        SettingStore store = new SettingStore(context);
        assertTrue(store.getBit(18));
        assertEquals(false, store.getBit(0));
        assertEquals(ConfigDefaults.DEFAULT_BITS.get(6), store.getBit(6));
    }

    @Test
    public void updatesThatAddOrDropBitsKeepTheSettings() {
        Context context = context();
        new SettingStore(context).newEditor().setBit(0, false).commit();
        try {
            // Entries 19 to 62 are added as false and entry 63 as true, so the new store must pick
            // up a new default while keeping the committed bit 0 as false.
            for (int i = 19; i < 64; i++) {
                ConfigDefaults.DEFAULT_BITS.put(i, i == 63); // an update with 64 bits, the last one on
            }
            SettingStore store = new SettingStore(context);
            assertTrue(store.getBit(63));
            assertEquals(false, store.getBit(0));
            assertTrue(store.getBit(6));
        } finally {
            // The finally block restores the 19-entry table even when an assertion above fails, so
            // the store built afterwards sees the shrunk table.
            for (int i = 19; i < 64; i++) {
                ConfigDefaults.DEFAULT_BITS.delete(i); // then one with 19 bits again
            }
        }
        // After the table shrinks back, bit 0 must still be the committed false and bit 6 its
        // default true.
        SettingStore store = new SettingStore(context);
        assertEquals(false, store.getBit(0));
        assertTrue(store.getBit(6));
    }
}
