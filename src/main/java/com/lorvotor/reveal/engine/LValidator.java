/*
 * Checks a signed license token once per process and then makes callers fail once its end date
 * plus a grace window has passed. The token comes from setL or, failing that, from a key file in
 * the user's home directory. validateL verifies it and stores the end date, grace date, plan and
 * trial flag in static fields. The getters read those fields, so they hold default values until
 * validateL has succeeded once.
 */
package com.lorvotor.reveal.engine;

import com.lorvotor.controls.CPStringUtility;
import com.lorvotor.controls.ILogger;
import com.lorvotor.controls.ISO8601DateParser;
import com.lorvotor.controls.ISO8601ParseReturnType;
import com.lorvotor.controls.LoggerFactory;
import com.lorvotor.controls.NativeCryptoUtility;
import com.lorvotor.controls.NativeDateUtility;
import com.lorvotor.controls.NativeFileUtility;
import com.lorvotor.controls.NativeJSONUtility;
import com.lorvotor.controls.NativeStringUtility;
import com.lorvotor.reportplus.datalayer.JsonUtility;

import java.util.Calendar;
import java.util.HashMap;

public class LValidator {
    private static final int GRACE_DAYS = 15;

    private static ILogger logger = LoggerFactory.getInstance().getLogger();

    /**
     * Guards the one-time load in validateL, so concurrent callers verify the token only once.
     */
    private static Object _lock = new Object();

    private static String licenseToken;

    /**
     * Only a call that finds no stored token keeps its argument; passing null leaves the slot
     * open, and any later call just logs a warning.
     */
    public static void setL(String license) {
        if(licenseToken == null) {
            licenseToken = license;
        } else {
            logger.warn("License should only be set once.");
        }
    }

    public static String getPlan() {
        return plan;
    }

    /**
     * Set only after verifyAndLoadLic returns without throwing, so a failed verification is tried
     * again on the next validateL call.
     */
    private static boolean isVerifiedAndLoaded;

    public static void validateL() {
        synchronized (_lock) {
            if (!isVerifiedAndLoaded) {
                if (licenseToken == null) {
                    licenseToken = readTokenFromUserHomeFile();

                    if (licenseToken != null) {
                        logger.info("License read from file.");
                    }
                }

                if (licenseToken == null) {
                    throw new RuntimeException("License required.");
                }

                verifyAndLoadLic(licenseToken);
                isVerifiedAndLoaded = true;
            }
        }

        // The expiry check runs on every call, outside the lock, so a process that stays up past
        // the grace date starts failing without reloading.
        long currentMills = NativeDateUtility.currentTimeMilliseconds();
        if (currentMills > graceDateMillis) {
            throw new RuntimeException("The license has expired.");
        }
    }

    public static boolean getIsTrial() {
        return trial;
    }

    public static boolean getIsOnGracePeriod() {
        long currentMills = NativeDateUtility.currentTimeMilliseconds();
        // True from the end date through the grace date inclusive; for example, three days after
        // the end date falls inside the 15-day window.
        return currentMills >= endDateMillis && currentMills <= graceDateMillis;
    }


    private static String readTokenFromUserHomeFile() {
        String userHomeFile = NativeFileUtility.getUserHomePath() + "/.revealbi-sdk/license.key";
        if(!NativeFileUtility.fileExists(userHomeFile)) {
            return null;
        }

        String token = NativeFileUtility.readStringFromFile(userHomeFile);
        if(token != null) {
            // Trimming strips surrounding whitespace, such as a trailing newline in the file,
            // which would otherwise be left on the signature segment.
            token = NativeStringUtility.trim(token);
        }

        return token;
    }

    private static long endDateMillis;
    private static long graceDateMillis;
    private static String plan;
    private static boolean trial;

    /**
     * Splits the token into header, body and signature, checks the product fields in the decoded
     * body, and verifies the RSA-PSS SHA-512 signature before writing any static field, so a
     * rejected token leaves them unchanged.
     */
    private static void verifyAndLoadLic(String license) {
        if (NativeStringUtility.startsWith(licenseToken, "A870")) {
            throw new RuntimeException("The provided license is not valid for this version of the Reveal SDK. Please request a new license.");
        }

        String[] components = NativeStringUtility.split(license, ".");
        if (components.length < 3) {
            throw new RuntimeException("Malformed license.");
        }

        String jwtBody = components[1];

        HashMap<String, Object> payload = (HashMap<String, Object>)NativeJSONUtility.parse(NativeStringUtility.uTF8DecodeString(CPStringUtility.base64UrlDecode(jwtBody)));

        String product_code = (String)payload.get("product_code");
        String product_version = (String)payload.get("product_version");
        if (!product_code.equals("A8") || (!product_version.equals("70") && !product_version.equals("69"))) {
            throw new RuntimeException("Invalid license for this product.");
        }

        String jwtHeader = components[0];
        // The signed bytes are the encoded header and body joined by a dot, not the decoded JSON.
        byte[] data = NativeStringUtility.uTF8EncodeString(jwtHeader + "." + jwtBody);
        byte[] signature = CPStringUtility.base64UrlDecode(components[2]);
        byte[] modulus = CPStringUtility.base64UrlDecode("sYxl8kG1hjmgxS5PSj-TGzIw2gRUHKM_zaeurUgUmoVbyxkrR-TpE4TQ1mc4oIzL9G0WxYdbZPQvzhL92p0PUbt9hRPi9nnHVQKrlE2k4Z1SMtuz1POg7uyGeBWAvGRRIYkKWDLHuIvDhaB16lQvfbIU-u1FQ62VDv56Wuy5_NT67r-SDiBVP6mwLosVyJE_yG1ICJXK8otyAXYF6UHDg2wV8-81jOkySlYUJuxTVwW_zIh4n6rZK4v1N9Aluq6QdOzLgFVIjbzXYU_dF0vbqb6baGnV7VPMRVVS5tU7gbboZWpm6ktCLKyPGeptyYmyCelxu7-9Jb2152N7NFzC-Q");
        byte[] exp = CPStringUtility.base64UrlDecode("AQAB");
        if(!NativeCryptoUtility.verifySignature_RSASSA_PSS_SHA512_2048(data, signature, modulus, exp)) {
            throw new RuntimeException("License verification failed.");
        }

        String endDateStr = (String)payload.get("service_end_date");
        Calendar endDate = (Calendar)ISO8601DateParser.tryParse(endDateStr, ISO8601ParseReturnType.DATE);
        endDateMillis = NativeDateUtility.toUnixTimeMillis(endDate);
        // 15 * 24 * 3600 * 1000 = 1,296,000,000 ms; the product is computed in int before
        // widening, which holds at most 24 days.
        graceDateMillis = endDateMillis + GRACE_DAYS * 24 * 3600 * 1000;

        if (payload.containsKey("product_plan")) {
            plan = (String)payload.get("product_plan");
        } else {
            plan = "reveal";
        }

        // Version "69", also accepted by the product check, or a service_level of "Trial" marks
        // the license as a trial.
        trial = product_version.equals("69") || "Trial".equals(JsonUtility.loadString(payload, "service_level"));
    }
}
