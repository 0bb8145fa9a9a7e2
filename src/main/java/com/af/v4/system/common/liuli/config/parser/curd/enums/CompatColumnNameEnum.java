/*
 * Maps placeholder names that start with "$" to name strings that differ by compatibility version.
 * Callers first resolve a placeholder with toType or test it with is, then ask the matched
 * constant for the string that fits their version.
 */
package com.af.v4.system.common.liuli.config.parser.curd.enums;

import com.af.v4.system.common.core.enums.CompatibleVersion;

import java.util.stream.Stream;

public enum CompatColumnNameEnum {

    USER_ID("$userid", "f_user_id", "f_userfiles_id", "f_userfiles_id"),
    IOT_HAND_PLAN_NAME("$iotHandPlanName", "t_handplan", "t_handplan", "t_web_handplan");

    private final String name;

    private final String v2Value;

    private final String v3Value;

    private final String defaultValue;

    CompatColumnNameEnum(String name, String v2Value, String v3Value, String defaultValue) {
        this.name = name;
        this.v2Value = v2Value;
        this.v3Value = v3Value;
        this.defaultValue = defaultValue;
    }

    /**
     * Does a linear, case-sensitive scan and returns null when nothing matches, including for a
     * null name; "$userid" gives USER_ID, "userid" gives null.
     */
    public static CompatColumnNameEnum toType(String name) {
        return Stream.of(CompatColumnNameEnum.values())
                .filter(p -> p.name.equals(name))
                .findAny()
                .orElse(null);
    }

    public static boolean is(String value) {
        return toType(value) != null;
    }

    public String getName() {
        return this.name;
    }

    /**
     * NEVER selects the default, V3 the third value, and any other version, null included, falls
     * back to the v2 value; IOT_HAND_PLAN_NAME under NEVER yields "t_web_handplan".
     */
    public String getValue(final CompatibleVersion compatibleVersion) {
        if (compatibleVersion == CompatibleVersion.NEVER) {
            return this.defaultValue;
        }
        else if (compatibleVersion == CompatibleVersion.V3) {
            return this.v3Value;
        }
        else {
            return this.v2Value;
        }
    }

}
