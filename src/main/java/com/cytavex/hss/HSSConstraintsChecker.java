/*
 * Checks whether the current bearer satisfies a network constraint bit mask.
 */
package com.cytavex.hss;

public class HSSConstraintsChecker {
    public static final int CONSTRAINT_NONE = 0;
    public static final int CONSTRAINT_WIFI = 1;
    public static final int CONSTRAINT_3G = 2;
    public static final int CONSTRAINT_4G = 4;
    public static final int CONSTRAINT_ALLOW_ALL = 8;

    /**
     * NONE or ALLOW_ALL only require a connection. Otherwise CDMA or 3G need bit 2, LTE needs bit
     * 4 and Wi-Fi needs bit 1; any other bearer fails. For example, constraints 5 passes on LTE (5
     * & 4 = 4) and fails on 3G (5 & 2 = 0), and 9 is not equal to 8, so it is tested as a mask.
     */
    static boolean checkConstraints(int constraints) {
        int bearer = HSSConnectionManager.getInstance().detectBearerCode();
        if (constraints == CONSTRAINT_NONE || constraints == CONSTRAINT_ALLOW_ALL) {
            HSSLog.d("HSSDownloadManager", "allow all or none constraints, so met");
            return (bearer != HSSConnectionManager.CODE_CONNECTION_OFF);
        }

        HSSLog.d("HSSDownloadManager", "check constraints, bearer is " + bearer + " and constraints " + constraints);
        switch (bearer) {
            case HSSConnectionManager.CODE_CONNECTION_CDMA:
            case HSSConnectionManager.CODE_CONNECTION_3G:
                return ((constraints & CONSTRAINT_3G) != 0);

            case HSSConnectionManager.CODE_CONNECTION_LTE:
                return ((constraints & CONSTRAINT_4G) != 0);

            case HSSConnectionManager.CODE_CONNECTION_WIFI:
                return ((constraints & CONSTRAINT_WIFI) != 0);
        }
        return false;
    }
}
