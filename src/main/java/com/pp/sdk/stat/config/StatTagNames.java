/*
 * Maps numeric download resource types and download states to the short strings used as statistics
 * tags; implementing RPPDStateTag brings its state constants into scope unqualified.
 */
package com.pp.sdk.stat.config;

import com.pp.sdk.downloader.tag.RPPDResTypeTag;
import com.pp.sdk.downloader.tag.RPPDStateTag;

public class StatTagNames implements RPPDStateTag {
    /**
     * Both the game type and type 8 map to "game". Any unlisted type, including negative values,
     * yields "other", so the result is never null.
     */
    public static String toCategoryName(int resType) {
        String name;
        switch (resType) {
            case RPPDResTypeTag.D_RES_TYPE_APP: {
                name = "soft";
            }
            break;
            case RPPDResTypeTag.D_RES_TYPE_GAME: {
                name = "game";
            }
            break;
            case 8: {
                name = "game";
            }
            break;
            case 14: {
                name = "soft_category";
            }
            break;
            case 15: {
                name = "game_category";
            }
            break;
            default: {
                name = "other";
            }
        }
        return name;
    }

    /**
     * Waiting or downloading states yield "stop", and stopped or failed states yield "continue".
     * Codes not listed leave result null, so callers must handle a null tag.
     */
    public static String toStateName(int state) {
        String result = null;
        switch (state) {
            case D_STATE_WAITING:
            case D_STATE_DOWNLOADING: {
                result = "stop";
            }
            break;
            case D_STATE_STOP:
            case D_STATE_ERROR: {
                result = "continue";
            }
            break;
            case 102:
            case 104: {
                result = "down";
            }
            break;
            case 103: {
                result = "up";
            }
            break;
            case 106: {
                result = "open";
            }
            break;
        }
        return result;
    }
}
