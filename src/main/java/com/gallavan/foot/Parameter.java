/*
 * Copies recognised start parameters, looked up by key through Params, into static FootConfig
 * fields and switches Debug flags. A key that is absent leaves its current value untouched. The
 * SQL_* keys are read only when --sql or -s is present.
 */
package com.gallavan.foot;

import com.gallavan.foot.messages.Debug;
import com.gallavan.utils.Params;

/**
 * Allows parsing of application parameters.
 * This class sets the start parameter to the config class.
 */
public class Parameter {


    /**
     * Sets parameters for an application.
     * Unknown parameters are ignored.
     */
    public static void parseParams(String[] args) {
        parseParams(new Params(args));
    }


    /**
     * Sets parameters for an application.
     * Unknown parameters are ignored.
     */
    public static void parseParams(Params params) {

        // Each check assigns inside its condition and reuses this variable; null means the key was
        // not given.
        String value;

        if ((value = params.getValueFor("DATA_DIRECTORY_CLIENT")) != null) {
            FootConfig.DATA_DIRECTORY_CLIENT = value;
        }
        if ((value = params.getValueFor("UPDATE_URL")) != null) {
            FootConfig.UPDATE_URL = value;
        }
        if ((value = params.getValueFor("GAMESERVER_HOST")) != null) {
            FootConfig.GAMESERVER_HOST = value;
        }
        if ((value = params.getValueFor("GAMESERVER_PORT")) != null) {
            // A value that is not a number throws NumberFormatException, which stops the parsing,
            // so the keys after it are not applied.
            FootConfig.GAMESERVER_PORT = Integer.parseInt(value);
        }
        if ((value = params.getValueFor("LOG_DIRECTORY_SERVER")) != null) {
            FootConfig.LOG_DIRECTORY_SERVER = value;
        }
        if ((value = params.getValueFor("USER_FILE")) != null) {
            FootConfig.USER_FILE = value;
        }
        if ((value = params.getValueFor("USER_INACTIVE_FILE")) != null) {
            FootConfig.USER_INACTIVE_FILE = value;
        }
        if ((value = params.getValueFor("FIELDS_JARS_FILE")) != null) {
            FootConfig.FIELDS_JARS_FILE = value;
        }
        if ((value = params.getValueFor("REGISTRATION_URL")) != null) {
            FootConfig.REGISTRATION_URL = value;
        }
        if ((value = params.getValueFor("PASSWORDCODE_URL")) != null) {
            FootConfig.PASSWORDCODE_URL = value;
        }

        // Database parameters
        if (params.isOptionAvailable("--sql") ||
                params.isOptionAvailable("-s")) {

            // SQL is switched on by the option alone, even if none of the SQL_* keys below are
            // given.
            FootConfig.SQL = true;

            if ((value = params.getValueFor("SQL_CLASS")) != null) {
                FootConfig.SQL_CLASS = value;
            }
            if ((value = params.getValueFor("SQL_URL")) != null) {
                FootConfig.SQL_URL = value;
            }
            if ((value = params.getValueFor("SQL_USER")) != null) {
                FootConfig.SQL_USER = value;
            }
            if ((value = params.getValueFor("SQL_PWD")) != null) {
                FootConfig.SQL_PWD = value;
            }
        }

        // Debug
        if (params.isOptionAvailable("--debug") ||
                params.isOptionAvailable("-d")) {

            Debug.setDebug(true);
        }

        // Print debug info to System.out
        if (params.isOptionAvailable("--noprint") ||
                params.isOptionAvailable("-p")) {

            // This can only turn printing off; leaving out the option does not turn it back on.
            Debug.setPrint(false);
        }
    }


}
