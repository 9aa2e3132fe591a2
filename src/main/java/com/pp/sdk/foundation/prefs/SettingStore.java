/*
 * Keeps a set of boolean settings packed into 64-bit words, plus a few int settings, in the
 * private SharedPreferences file "config_1", with one lazily created shared instance. Construction
 * opens the file and notifies the VersionChangeListeners when the stored app version code is lower
 * than the installed one. It then either restores the packed words or writes the defaults from
 * DEFAULT_BITS. Bit id n lives in word n / 64 at offset n % 64, saved under "long_boolean_" plus
 * the word index beside "bits_count" and "mSettingVersion". Reads use the in-memory word list;
 * writes go through SettingEditor.
 */
package com.pp.sdk.foundation.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import com.pp.sdk.config.ConfigDefaults;
import com.pp.sdk.foundation.system.PackageUtils;
import com.pp.sdk.main.AppRuntime;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Main setting persistence and migration layer for PPSDK settings.
 */
public class SettingStore implements ConfigDefaults {
    public static interface VersionChangeListener {
        public void onVersionChanged(int newVersion, int oldVersion);
    }

    /**
     * Chainable wrapper over one SharedPreferences.Editor; nothing reaches the file until commit,
     * but setBit changes the in-memory word list at once, so getBit already sees the new value
     * before commit is called.
     */
    public class SettingEditor {
        SharedPreferences.Editor editor;

        public SettingEditor(SharedPreferences.Editor editor) {
            this.editor = editor;
        }

        public SettingEditor putInt(String key, int value) {
            editor.putInt(key, value);
            return this;
        }

        public SettingEditor putLong(String key, long value) {
            editor.putLong(key, value);
            return this;
        }

        public SettingEditor setBit(int which, boolean isOn) {
            // Locks on the owning store so two editors flipping bits in the same word cannot
            // interleave their read-modify-write and lose one of the changes.
            synchronized (SettingStore.this) {
                SettingStore.this.setBit(which, isOn, editor);
            }
            return this;
        }

        public void commit() {
            editor.apply();
        }
    }

    /**
     * volatile lets the double-checked locking in getInstance hand other threads a fully
     * constructed store.
     */
    private static volatile SettingStore instance;
    private static List<VersionChangeListener> listeners;
    private List<Long> bitWords;
    private SharedPreferences prefs;
    public static int changeCount;

    public static SettingStore getInstance() {
        if (instance == null) {
            synchronized (SettingStore.class) {
                if (instance == null) {
                    instance = new SettingStore(AppRuntime.getAppContext());
                }
            }
        }
        return instance;
    }

    static {
        listeners = new ArrayList<VersionChangeListener>();
        changeCount = 0;
    }

    public SettingStore(Context context) {
        init(context);
    }

    private void init(Context context) {
        // The word list must exist before restoreBits or writeBits index into it, and prefs must
        // be open before checkVersionUpgrade reads the stored version through it.
        allocateWords();
        prefs = context.getSharedPreferences("config_1", 0);

        // Notify migration listeners when stored version is older than app version.
        checkVersionUpgrade();

        if (hasStoredBits(prefs)) {
            restoreBits();
        } else {
            writeAllBits();
        }
    }

    private void checkVersionUpgrade() {
        int versionCode = PackageUtils.getVersionCode(AppRuntime.getAppContext());
        int storedVersion = getIntSetting("pp_version_code");
        // An equal or higher stored code does nothing, so listeners fire once per upgrade; the new
        // code is saved only after every listener has returned.
        if (storedVersion < versionCode) {
            Iterator<VersionChangeListener> iterator = listeners.iterator();
            while (iterator.hasNext()) {
                iterator.next().onVersionChanged(versionCode, storedVersion);
            }
            newEditor().putInt("pp_version_code", versionCode).commit();
        }
    }

    private void allocateWords() {
        bitWords = new ArrayList<Long>();
        // One spare word is always added: 70 defaults give 1 + 70 / 64 = 2 words, and exactly 64
        // defaults also give 2.
        int wordCount = 1 + DEFAULT_BITS.size() / 64;
        int wordIndex = 0;
        while (wordIndex < wordCount) {
            bitWords.add(Long.valueOf(0L));
            wordIndex++;
        }
    }

    private void loadWords() {
        int wordIndex = 0;
        while (wordIndex < bitWords.size()) {
            // A word missing from the file loads as -1L, that is with all 64 bits set.
            long packedBits = prefs.getLong("long_boolean_" + wordIndex, -1L);
            bitWords.set(wordIndex, Long.valueOf(packedBits));
            wordIndex++;
        }
    }

    private void writeAllBits() {
        writeBits(0);
    }

    private void restoreBits() {
        int storedVersion = getStoredVersion();
        int storedSize = prefs.getInt("bits_count", -1);
        if (storedVersion >= getRequiredVersion()) {
            loadWords();
        }
        // When the number of defaults changed, defaults are written from the first id the stored
        // count did not cover: a stored count of 40 with 70 defaults resets ids 40 to 69 and keeps
        // 0 to 39, while a stored count of 80 with 70 defaults writes no bit but saves the new
        // count.
        if (!isBitCountValid(storedSize)) {
            writeBits(Math.min(storedSize, DEFAULT_BITS.size()));
        }
    }

    private int getRequiredVersion() {
        return 1;
    }

    private int getStoredVersion() {
        return prefs.getInt("mSettingVersion", 1);
    }

    private void writeBits(int startIndex) {
        if (startIndex < 0) {
            startIndex = 0;
        }
        int wordIndex = startIndex / 64;
        long currentWord = readWord(wordIndex);
        int bitIndex = startIndex;
        while (bitIndex < DEFAULT_BITS.size()) {
            // At each multiple of 64 the finished word is stored back and the next one loaded;
            // starting at 40 with 70 defaults, ids 40 to 63 go into word 0, then id 64 stores it
            // and ids 64 to 69 fill offsets 0 to 5 of word 1.
            if (bitIndex % 64 == 0) {
                bitWords.set(wordIndex, Long.valueOf(currentWord));
                wordIndex = bitIndex / 64;
                currentWord = readWord(wordIndex);
            }
            currentWord = applyBit(currentWord, bitIndex % 64, DEFAULT_BITS.valueAt(bitIndex));
            bitIndex++;
        }
        bitWords.set(wordIndex, Long.valueOf(currentWord));
        SettingEditor editor = newEditor();
        editor.putInt("bits_count", DEFAULT_BITS.size());
        int index = 0;
        while (index < bitWords.size()) {
            editor.putLong("long_boolean_" + index, bitWords.get(index).longValue());
            index++;
        }
        editor.putInt("mSettingVersion", getRequiredVersion());
        editor.commit();
    }

    private boolean isBitCountValid(int storedSize) {
        return storedSize != -1 && DEFAULT_BITS.size() == storedSize;
    }

    private boolean hasStoredBits(SharedPreferences prefs) {
        return prefs.getInt("bits_count", -1) != -1;
    }

    public SettingEditor newEditor() {
        return new SettingEditor(prefs.edit());
    }

    public boolean getBit(int id) {
        return readBit(id);
    }

    public int getIntSetting(String key) {
        return prefs.getInt(key, DEFAULT_INTS.get(key));
    }

    private boolean readBit(int id) {
        int wordIndex = wordIndex(id);
        // Id 70 reads word 1 with mask 1L << 6; an id beyond the allocated words makes the list
        // throw IndexOutOfBoundsException.
        long mask = 1L << (id % 64);
        return (bitWords.get(wordIndex).longValue() & mask) == mask;
    }

    private SharedPreferences.Editor setBit(int id, boolean isOn, SharedPreferences.Editor editor) {
        int wordIndex = wordIndex(id);
        long currentWord = readWord(wordIndex);
        int bitOffset = id % 64;
        currentWord = applyBit(currentWord, bitOffset, isOn);
        return storeWord(wordIndex, currentWord, editor);
    }

    private long applyBit(long value, int bitOffset, boolean isOn) {
        long mask = 1L << bitOffset;
        if (isOn) {
            return mask | value;
        } else {
            return (~ mask) & value;
        }
    }

    private long readWord(int wordIndex) {
        return bitWords.get(wordIndex).longValue();
    }

    private int wordIndex(int id) {
        return id / 64;
    }

    private SharedPreferences.Editor storeWord(int wordIndex, long value,
            SharedPreferences.Editor editor) {
        bitWords.set(wordIndex, Long.valueOf(value));
        editor.putLong("long_boolean_" + wordIndex, value);
        return editor;
    }
}
