package com.dalsadex.pkiconf.parser;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Reads pkiconf.properties, shipped beside this class: the trusted CAs as ca.NAME=key identifier
 * and the root's key identifier as root.ski.
 */
public class PKIConfParser {

    private Properties conf = new Properties();

    public PKIConfParser() {
        InputStream in = PKIConfParser.class.getResourceAsStream("pkiconf.properties");
        try {
            conf.load(in);
            in.close();
        }
        catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * CA name to its key identifier.
     */
    public Map getCAMap() {
        Map caMap = new HashMap();
        Enumeration names = conf.propertyNames();
        while (names.hasMoreElements()) {
            String name = (String)names.nextElement();
            if (name.startsWith("ca.")) {
                caMap.put(name.substring(3), conf.getProperty(name));
            }
        }
        return caMap;
    }

    public String getRootSki() {
        return conf.getProperty("root.ski");
    }
}
