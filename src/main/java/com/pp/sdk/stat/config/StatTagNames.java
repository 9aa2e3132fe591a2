package com.pp.sdk.stat.config;

import com.pp.sdk.downloader.tag.RPPDStateTag;

public class StatTagNames implements RPPDStateTag {
    public static String toCategoryName(int i) {
        String name;
        switch (i) {
            case 0: {
                name = "soft";
            }
            break;
            case 1: {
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

    public static String toStateName(int i) {
        String result = null;
        switch (i) {
            case 1:
            case 2: {
                result = "stop";
            }
            break;
            case 3:
            case 5: {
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
