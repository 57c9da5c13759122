/*
 * Checks rule text, supplied as a string, against the current device profile. checkByString
 * returns negative codes before any matching: -1004 below API level 11, -1006 without a context
 * and -1008 when the text fails to parse. Otherwise it returns the scanner's result for the given
 * code.
 */
package com.valneria.gpm.config;

import android.content.Context;
import android.os.Build;

import com.valneria.gpm.util.AppConfig;
import com.valneria.gpm.util.Logger;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public class DclsChecker extends BaseCollector {

	public DclsChecker(Context ct, AppConfig cfg) {
		super(ct, cfg);
	}

    public int checkByString(String code, String vendor, String render, String fileContent) {
        int level;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            Logger.error("SDK_INT less than 11, return 0");
            ErrorReporter.report(1002, "");
            level = -1004;
            return level;
        }

        if (context == null) {
            Logger.error("Context not set ");
            ErrorReporter.report(1004, "");
            if (Logger.isEnabled()) {
                Logger.log(-1, "Context not set ");
            }
            level = -1006;
            return level;
        }

        // Must run before check so that cachedInfo is non-null when the scanner reads it.
        fillInfo(vendor, render);
        // getBytes uses the platform default charset.
        InputStream in = new ByteArrayInputStream(fileContent.getBytes());
        StringScanner scanner = new StringScanner();

        if (scanner.parse(in)) {
            level = scanner.check(cachedInfo, code);
            Logger.info("checkDCLSByString : " + level);
        } else {
            level = -1008;
        }

        try {
            in.close();
        } catch (Exception ex) {
            Logger.info("checkDCLSByString " + ex.getMessage());
        }

        return level;
    }

}
