package com.dalsadex.pki.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtility {

    /**
     * Reads a server date as pages send it, e.g. "16/11/2016 15:38 +0530", or a plain date such
     * as the expiry date "16/04/2018".
     */
    public static Date getDateFromString(String date) throws ParseException {
        try {
            return new SimpleDateFormat("dd/MM/yyyy HH:mm Z").parse(date.trim());
        }
        catch (ParseException pe) {
            return new SimpleDateFormat("dd/MM/yyyy").parse(date.trim());
        }
    }

    public static String getDateStringFromDate(Date date, String pattern) {
        return new SimpleDateFormat(pattern).format(date);
    }
}
