package com.dalsadex.pki.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.URL;
import java.util.Date;

import org.junit.Test;

/**
 * The checks in front of the jobs: the calling page's address, the expiry date against the
 * server date, the client/server time difference.
 */
public class SystemCheckTest {

    @Test
    public void pageAddressMustBeListed() throws Exception {
        assertTrue(SystemCheck.validateURL(new URL("http://localhost:8080/page.html")));
        assertTrue(SystemCheck.validateURL(new URL("HTTP://127.0.0.1/")));
        assertFalse(SystemCheck.validateURL(new URL("https://localhost/")));
        assertFalse(SystemCheck.validateURL(new URL("http://localhost.example/")));
    }

    @Test
    public void todayIsPastTheExpiryDateAndGarbageCountsAsExpired() {
        assertTrue(SystemCheck.isComponentExpired(DateUtility.getDateStringFromDate(new Date(), "dd/MM/yyyy HH:mm Z")));
        assertTrue(SystemCheck.isComponentExpired("not a date"));
    }

    @Test
    public void serverTimeMustBeWithinFiveMinutes() {
        long now = System.currentTimeMillis();
        assertTrue(SystemCheck.validateTimeDifference(DateUtility.getDateStringFromDate(new Date(now + 60000), "dd/MM/yyyy HH:mm Z")));
        assertFalse(SystemCheck.validateTimeDifference(DateUtility.getDateStringFromDate(new Date(now - 600000), "dd/MM/yyyy HH:mm Z")));
    }
}
