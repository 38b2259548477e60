/*
 * Wraps one private SharedPreferences file holding setup and login flags, lock type, grace and
 * photo settings, the set of locked packages, per-package grace deadlines and a capped intruder
 * log. Each credential is stored as a fresh 16-byte random salt in hex plus the SHA-256 hex of
 * salt + "|" + value, and checks recompute that same string. The security answer is trimmed and
 * lowercased before hashing. Every write uses apply(), which updates the in-memory preferences at
 * once and saves to disk asynchronously.
 */
package com.solnotro.applocker;

import android.content.Context;
import android.content.SharedPreferences;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Persists lock settings, hashed credentials, locked apps, and re-lock grace windows. */
public class LockStore {

    private static final String PREFS = "applocker_prefs";

    private static final String K_PIN_HASH = "pin_hash";
    private static final String K_PIN_SALT = "pin_salt";
    private static final String K_PATTERN_HASH = "pattern_hash";
    private static final String K_PATTERN_SALT = "pattern_salt";
    private static final String K_SEC_Q = "sec_q";
    private static final String K_SEC_A_HASH = "sec_a_hash";
    private static final String K_SEC_A_SALT = "sec_a_salt";
    private static final String K_LOCKED_SET = "locked_pkgs";
    private static final String K_LOCK_TYPE = "lock_type"; // 0=PIN, 1=PATTERN
    /**
     * One key per package, e.g. grace_com.example.app, holding the epoch-millisecond deadline
     * until which that app is not re-locked.
     */
    private static final String K_GRACE_PFX = "grace_";   // grace_<pkg> = re-lock deadline epoch ms
    private static final String K_GRACE_MIN = "grace_minutes";
    private static final String K_PHOTO = "photo_on_attempt";
    private static final String K_INTRUDER_LOG = "intruder_log";
    private static final String K_LOGIN_DONE = "login_done";
    private static final String K_LOGIN_EMAIL = "login_email";
    private static final String K_SETUP_DONE = "setup_done";
    private static final String K_ENABLED = "protection_enabled";

    public static final int LOCK_PIN = 0;
    public static final int LOCK_PATTERN = 1;

    /**
     * Indexed by the stored question number; getSecurityQ returns 0 when none is stored.
     */
    public static final String[] QUESTIONS = {
            "What is your childhood best friend's name?",
            "What is your mother's name?",
            "What is your favorite city?",
            "What is the name of your first school?",
            "What was your first bike or car?"
    };

    private final SharedPreferences p;

    public LockStore(Context c) {
        p = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    // ---------- setup / protection flags ----------
    public boolean isSetupDone() { return p.getBoolean(K_SETUP_DONE, false); }
    public void setSetupDone(boolean v) { p.edit().putBoolean(K_SETUP_DONE, v).apply(); }

    /** Whether the login step has been completed. */
    public boolean isLoginDone() { return p.getBoolean(K_LOGIN_DONE, false); }
    public void setLoginDone(boolean v) { p.edit().putBoolean(K_LOGIN_DONE, v).apply(); }

    public String getLoginEmail() { return p.getString(K_LOGIN_EMAIL, ""); }
    /**
     * A null email is stored as "", matching the default getLoginEmail returns.
     */
    public void setLoginEmail(String e) { p.edit().putString(K_LOGIN_EMAIL, e == null ? "" : e).apply(); }

    /** Reset the app-level login gate (PIN/credentials are kept). */
    public void clearLogin() {
        // Removes only the two login keys; credentials, locked apps and settings stay.
        p.edit().remove(K_LOGIN_DONE).remove(K_LOGIN_EMAIL).apply();
    }

    public boolean isEnabled() { return p.getBoolean(K_ENABLED, false); }
    public void setEnabled(boolean v) { p.edit().putBoolean(K_ENABLED, v).apply(); }

    // ---------- lock type ----------
    public int getLockType() { return p.getInt(K_LOCK_TYPE, LOCK_PIN); }
    public void setLockType(int t) { p.edit().putInt(K_LOCK_TYPE, t).apply(); }

    // ---------- grace ----------
    public int getGraceMinutes() { return p.getInt(K_GRACE_MIN, 2); }
    /**
     * Read by grantGrace; getGraceMinutes returns 2 when nothing is stored.
     */
    public void setGraceMinutes(int m) { p.edit().putInt(K_GRACE_MIN, m).apply(); }

    // ---------- intruder photo ----------
    public boolean isPhotoCapture() { return p.getBoolean(K_PHOTO, false); }
    public void setPhotoCapture(boolean v) { p.edit().putBoolean(K_PHOTO, v).apply(); }

    // ---------- hashing ----------
    private static String sha256(String s) {
        // Produces 64 lowercase hex characters; the fallback string starts with 'x', so it can
        // never equal a real digest.
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] b = md.digest(s.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte x : b) sb.append(String.format("%02x", x));
            return sb.toString();
        } catch (Exception e) {
            return "x" + s.hashCode();
        }
    }

    /**
     * 16 random bytes become a 32-character hex string.
     */
    private static String newSalt() {
        byte[] s = new byte[16];
        new SecureRandom().nextBytes(s);
        StringBuilder sb = new StringBuilder();
        for (byte x : s) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    // ---------- PIN ----------
    public void setPin(String pin) {
        // A new salt on every set means storing the same PIN twice gives different hashes.
        String salt = newSalt();
        p.edit().putString(K_PIN_SALT, salt)
                .putString(K_PIN_HASH, sha256(salt + "|" + pin)).apply();
    }
    public boolean hasPin() { return p.contains(K_PIN_HASH); }
    public boolean checkPin(String pin) {
        // With no PIN stored both salt and hash read as "", and no computed hash is empty, so the
        // check returns false.
        String salt = p.getString(K_PIN_SALT, "");
        return sha256(salt + "|" + pin).equals(p.getString(K_PIN_HASH, ""));
    }

    // ---------- Pattern ----------
    public void setPattern(String sequence) {
        String salt = newSalt();
        p.edit().putString(K_PATTERN_SALT, salt)
                .putString(K_PATTERN_HASH, sha256(salt + "|" + sequence)).apply();
    }
    public boolean hasPattern() { return p.contains(K_PATTERN_HASH); }
    public boolean checkPattern(String sequence) {
        String salt = p.getString(K_PATTERN_SALT, "");
        return sha256(salt + "|" + sequence).equals(p.getString(K_PATTERN_HASH, ""));
    }

    // ---------- Security question ----------
    public void setSecurityQA(int qIndex, String answer) {
        // Trimming and lowercasing make "  Paris " and "paris" hash the same, and checkSecurityA
        // normalizes in the same way.
        String salt = newSalt();
        p.edit().putInt(K_SEC_Q, qIndex)
                .putString(K_SEC_A_SALT, salt)
                .putString(K_SEC_A_HASH, sha256(salt + "|" + answer.trim().toLowerCase())).apply();
    }
    public boolean hasSecurityQA() { return p.contains(K_SEC_A_HASH); }
    public int getSecurityQ() { return p.getInt(K_SEC_Q, 0); }
    public boolean checkSecurityA(String answer) {
        String salt = p.getString(K_SEC_A_SALT, "");
        return sha256(salt + "|" + answer.trim().toLowerCase())
                .equals(p.getString(K_SEC_A_HASH, ""));
    }

    // ---------- locked apps ----------
    public Set<String> getLockedPkgs() {
        // Returns a copy because the set from getStringSet must not be modified in place.
        return new HashSet<>(p.getStringSet(K_LOCKED_SET, new HashSet<String>()));
    }
    public void setLockedPkgs(Set<String> s) {
        // Stores a copy so later changes to the caller's set don't affect the stored value.
        p.edit().putStringSet(K_LOCKED_SET, new HashSet<>(s)).apply();
    }
    public boolean isLocked(String pkg) {
        return p.getStringSet(K_LOCKED_SET, new HashSet<String>()).contains(pkg);
    }

    // ---------- grace ---------- After unlocking an app, no re-lock for grace minutes for that app.
    public void grantGrace(String pkg) {
        // With the default 2 minutes the deadline is now + 120000 ms; 60L keeps the multiplication
        // in long arithmetic.
        long until = System.currentTimeMillis() + getGraceMinutes() * 60L * 1000L;
        p.edit().putLong(K_GRACE_PFX + pkg, until).apply();
    }
    public boolean withinGrace(String pkg) {
        // A package that was never unlocked reads 0, so it is never within grace.
        long until = p.getLong(K_GRACE_PFX + pkg, 0);
        return System.currentTimeMillis() < until;
    }

    // ---------- intruder log ----------
    /** Record a failed attempt. photoPath may be "" if no photo was captured. */
    public void logIntruder(String pkg, int attemptNum, String photoPath) {
        // Entry format is ts|pkg|attempt|path. Entries are joined by "|||" with the newest first.
        // An entry without a photo ends in "|", so entries split at the last three bars of a run.
        String entry = System.currentTimeMillis() + "|" + pkg + "|" + attemptNum + "|"
                + (photoPath == null ? "" : photoPath);
        String log = p.getString(K_INTRUDER_LOG, "");
        // Prepends the new entry so the newest is first and the oldest drops off the end when
        // trimming.
        if (!log.isEmpty()) log = entry + "|||" + log; else log = entry;
        // keep only the 50 most recent entries
        String[] parts = log.split("\\|\\|\\|(?!\\|)");
        // When there are more than 50 entries, only the first 50, the newest, are joined back
        // together.
        if (parts.length > 50) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < 50; i++) { if (i>0) sb.append("|||"); sb.append(parts[i]); }
            log = sb.toString();
        }
        p.edit().putString(K_INTRUDER_LOG, log).apply();
    }

    /**
     * One parsed log row; photoPath is "" when no photo was saved.
     */
    public static class IntruderEntry {
        public final long ts; public final String pkg; public final int attempts; public final String photoPath;
        IntruderEntry(long ts, String pkg, int a, String p) { this.ts=ts; this.pkg=pkg; attempts=a; photoPath=p; }
    }

    public List<IntruderEntry> getIntruderLog() {
        List<IntruderEntry> out = new ArrayList<>();
        String log = p.getString(K_INTRUDER_LOG, "");
        if (log.isEmpty()) return out;
        for (String e : log.split("\\|\\|\\|(?!\\|)")) {
            // The -1 limit keeps the trailing empty field, so "123|a|3|" still yields four fields
            // with an empty photo path.
            String[] f = e.split("\\|", -1);
            // Entries with fewer than four fields or numbers that don't parse are skipped rather
            // than failing the whole read.
            if (f.length >= 4) {
                try { out.add(new IntruderEntry(Long.parseLong(f[0]), f[1], Integer.parseInt(f[2]), f[3])); }
                catch (Exception ignored) {}
            }
        }
        return out;
    }

    /**
     * Removes only the log string; this method does not touch any saved photo files.
     */
    public void clearIntruderLog() { p.edit().remove(K_INTRUDER_LOG).apply(); }
}
