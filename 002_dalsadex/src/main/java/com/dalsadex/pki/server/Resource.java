/*
 * Exposes a JSON-over-HTTP endpoint that hands signing, verification and file-selection operations
 * to a PKICtrl controller and reports each outcome as a flat JSON object of flags and messages.
 * signData parses the request and stores the request's server date both on a static field and on
 * the controller. It derives the caller's URL from the Referer or Origin header and runs the
 * controller's URL and date checks before branching on methodName. Helper methods turn a signing
 * result plus certificate details into a fixed-position list, derive output file names and read
 * files, and a plain GET returns fixed text.
 */
package com.dalsadex.pki.server;

import com.dalsadex.ctrl.pki.PKICtrl;
import com.dalsadex.pki.util.Base64Service;
import com.dalsadex.pki.util.DateUtility;
import com.dalsadex.pki.util.SystemCheck;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;

import org.apache.commons.io.IOUtils;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// The Java class will be hosted at the URI path "signservice"
@Path("signservice")
public class Resource {

    /**
     * Static, so a single value is shared by every instance and every request: each signData call
     * overwrites it with the parsed ServerDate of the newest request, and requests running at the
     * same time can observe each other's value.
     */
    public static Date serverDt = null;
    public static Integer count = 0;
    public static LocalTime checktime = null;
    private KeyStore clientKS;
    private String tempCertSerialNo = "";

    @Context
    HttpServletRequest req;

    /**
     * Single entry point for all operations: the body must be one JSON object carrying at least
     * methodName and ServerDate, plus keys that depend on the chosen method. Checks run in a fixed
     * order: the URL check must report Value true (else URL Invalid), then checkValidityDate must
     * pass (else Validity Expired), and only then is methodName dispatched, to the full operation
     * set when isNocode is not true or to a licence-gated subset when it is. Missing keys, bad
     * numbers and I/O errors not caught by a branch propagate out as exceptions.
     */
    @POST
    @Path("signdata")
    @Produces({"application/json"})
    @Consumes({"application/json"})
    public String signData(String message) throws Exception {
        System.out.println("Message ==> " + message);
        // The body is wrapped in square brackets so that a single JSON object parses as a
        // one-element JSONArray; for example {"methodName":"signData", ...} becomes
        // [{"methodName":"signData", ...}]. A body that is already an array becomes an array
        // inside an array, and getJSONObject(0) then throws JSONException because element 0 is not
        // an object.
        message = "[" + message + "]";

        JSONArray array = new JSONArray(message);

        String contextMethod = "";
        String serverDate = "";
        // Each pass overwrites both variables, so with more than one element the last object's
        // values win, while every later read of other keys uses element 0. JSONObject.get throws
        // JSONException when a key is missing, so methodName and ServerDate are required for every
        // call.
        for (int i = 0; i < array.length(); i++) {
            JSONObject jsonObj = array.getJSONObject(i);
            contextMethod = jsonObj.get("methodName").toString();
            serverDate = jsonObj.get("ServerDate").toString();
        }

        // Written before any validation, so even a request later rejected as URL Invalid replaces
        // the shared static date.
        serverDt = DateUtility.getDateFromString(serverDate);
        PKICtrl ctrl = new PKICtrl();
        // The ServerDate text is parsed and reformatted to the pattern dd/MM/yyyy HH:mm Z and kept
        // on this request's controller; SelectUserFile later passes that string to
        // signFileAttachedModeSHA2 when a file is signed, so it must be set before any dispatch.
        ctrl.setServer_date(DateUtility.getDateStringFromDate(DateUtility.getDateFromString(serverDate), "dd/MM/yyyy HH:mm Z"));

        // Every request header name and value is printed to standard output before the URL is
        // derived.
        Enumeration headerNames = req.getHeaderNames();
        while (headerNames.hasMoreElements()) {
            String headerName = (String) headerNames.nextElement();
            System.out.println("headerName   ==> " + headerName + "=>  value  ==> " + req.getHeader(headerName) + "");
        }
        URL url = null;
        // getHeader returns null when Referer is absent, and new URL(null) throws
        // MalformedURLException, which sends control to the Origin fallback; if Origin is also
        // absent or malformed, the second constructor call throws out of signData, since nothing
        // catches it.
        try {
            url = new URL(req.getHeader("referer"));
        } catch (Exception ex) {
            ex.printStackTrace();
            String origin = req.getHeader("Origin");
            url = new URL(origin);
        }

        // The json-simple JSONObject is a HashMap, so a later put on the same key replaces the
        // earlier value; the branches below rely on this, and only the last flag and msg written
        // reach the client.
        org.json.simple.JSONObject jsonObj = new org.json.simple.JSONObject();
        if (url == null) {
            jsonObj.put("msg", "Validity Expired");
            jsonObj.put("flag", "false");
            jsonObj.put("version", "18");
            return jsonObj.toString();
        }
        // The controller returns a map whose Value and isNocode entries are read as strings;
        // Boolean.parseBoolean yields true only for the text true in any letter case, so a missing
        // entry or any other text counts as false.
        Map flag = ctrl.checkValidityPKI( url);
        String value = (String) flag.get("Value");
        String isNocode = (String) flag.get("isNocode");

        // A false Value skips everything else and ends in the URL Invalid reply at the bottom of
        // the method.
        if (Boolean.parseBoolean(value)) {
            // When the date check fails, the nested block is skipped and control falls through to
            // the Validity Expired reply that follows it.
            boolean flag1 = ctrl.checkValidityDate();
            if (flag1) {
                // isNocode not true selects the full set of operations below; isNocode true
                // selects the smaller set in the else branch, which also requires the caller's
                // protocol and host to be on a licence list.
                if (!Boolean.parseBoolean(isNocode)) {
                    // Signs a fixed literal instead of caller data; the reply carries that
                    // signature value plus the certificate details SignText appends, and is built
                    // the same way as the signData branch apart from its messages.
                    if (contextMethod.equalsIgnoreCase("mapSigningDSC")) {
                        String textToSign = "dW1hbmdzaGFoMTk4N0BnbWFpbC5jb20=";
                        try {
                            // The list holds, by index: 0 hash, 1 public key, 2 version, 3 serial
                            // number, 4 issuer, 5 subject, 6 valid-from, 7 valid-to, 8 CN, 9
                            // public key length, 10 subject alternative names, 11 thumbprint, 12
                            // certificate text and 13 certificate class, matching the order in
                            // which getCertificateInfo appends them. Each get below assumes all
                            // fourteen entries exist; a shorter list raises
                            // IndexOutOfBoundsException, which the catches here do not handle.
                            ArrayList<String> responseSignData = SignText(textToSign, ctrl);
                            System.out.println("text to sign length =>" + textToSign.length());
                            if (responseSignData.size() > 0) {
                                // A null or empty hash takes the else branch, which blanks every
                                // certificate field and returns at once.
                                if (responseSignData.get(0) != null && !responseSignData.get(0).equalsIgnoreCase("")) {
                                    jsonObj.put("hash", responseSignData.get(0));
                                    jsonObj.put("flag", "true");
                                    jsonObj.put("msg", "Data signing done successfully.");

                                    // Each field check rewrites flag and msg, so the reply's flag
                                    // and msg come from the last check, the certificate class at
                                    // index 13; for example, a missing serial number with a
                                    // present class still ends with flag true.
                                    if (responseSignData.get(1) != null && !responseSignData.get(1).equalsIgnoreCase("")) {
                                        jsonObj.put("pubKey", responseSignData.get(1));
                                        jsonObj.put("flag", "true");
                                        jsonObj.put("msg", "DSC Details retrived successfully.");
                                    } else {
                                        jsonObj.put("pubKey", "");
                                        jsonObj.put("flag", "false");
                                        jsonObj.put("msg", "DSC Details retrival failed");
                                    }
                                    if (responseSignData.get(2) != null && !responseSignData.get(2).equalsIgnoreCase("")) {
                                        jsonObj.put("version", responseSignData.get(2));
                                        jsonObj.put("flag", "true");
                                        jsonObj.put("msg", "DSC Details retrived successfully.");
                                    } else {
                                        jsonObj.put("version", "");
                                        jsonObj.put("flag", "false");
                                        jsonObj.put("msg", "DSC Details retrival failed");
                                    }
                                    if (responseSignData.get(3) != null && !responseSignData.get(3).equalsIgnoreCase("")) {
                                        jsonObj.put("serialNumber", responseSignData.get(3));
                                        jsonObj.put("flag", "true");
                                        jsonObj.put("msg", "DSC Details retrival failed");
                                    } else {
                                        jsonObj.put("serialNumber", "");
                                        jsonObj.put("flag", "false");
                                        jsonObj.put("msg", "Serial number not available");
                                    }
                                    if (responseSignData.get(4) != null && !responseSignData.get(4).equalsIgnoreCase("")) {
                                        jsonObj.put("issuer", responseSignData.get(4));
                                        jsonObj.put("flag", "true");
                                        jsonObj.put("msg", "Data signing done successfully.");
                                    } else {
                                        jsonObj.put("issuer", "");
                                        jsonObj.put("flag", "false");
                                        jsonObj.put("msg", "DSC Details retrival failed");
                                    }
                                    if (responseSignData.get(5) != null && !responseSignData.get(5).equalsIgnoreCase("")) {
                                        jsonObj.put("subject", responseSignData.get(5));
                                        jsonObj.put("flag", "true");
                                        jsonObj.put("msg", "DSC Details retrived successfully.");
                                    } else {
                                        jsonObj.put("subject", "");
                                        jsonObj.put("flag", "false");
                                        jsonObj.put("msg", "DSC Details retrival failed");
                                    }
                                    if (responseSignData.get(6) != null && !responseSignData.get(6).equalsIgnoreCase("")) {
                                        jsonObj.put("validFrom", responseSignData.get(6));
                                        jsonObj.put("flag", "true");
                                        jsonObj.put("msg", "DSC Details retrived successfully.");
                                    } else {
                                        jsonObj.put("validFrom", "");
                                        jsonObj.put("flag", "false");
                                        jsonObj.put("msg", "DSC Details retrival failed");
                                    }
                                    if (responseSignData.get(7) != null && !responseSignData.get(7).equalsIgnoreCase("")) {
                                        jsonObj.put("validTo", responseSignData.get(7));
                                        jsonObj.put("flag", "true");
                                        jsonObj.put("msg", "DSC Details retrived successfully.");
                                    } else {
                                        jsonObj.put("validTo", "");
                                        jsonObj.put("flag", "false");
                                        jsonObj.put("msg", "DSC Details retrival failed");
                                    }
                                    if (responseSignData.get(8) != null && !responseSignData.get(8).equalsIgnoreCase("")) {
                                        jsonObj.put("cnName", responseSignData.get(8));
                                        jsonObj.put("flag", "true");
                                        jsonObj.put("msg", "DSC Details retrived successfully.");
                                    } else {
                                        jsonObj.put("cnName", "");
                                        jsonObj.put("flag", "false");
                                        jsonObj.put("msg", "DSC Details retrival failed");
                                    }
                                    if (responseSignData.get(9) != null && !responseSignData.get(9).equalsIgnoreCase("")) {
                                        jsonObj.put("pubkeyLen", responseSignData.get(9));
                                        jsonObj.put("flag", "true");
                                        jsonObj.put("msg", "DSC Details retrived successfully.");
                                    } else {
                                        jsonObj.put("pubkeyLen", "");
                                        jsonObj.put("flag", "false");
                                        jsonObj.put("msg", "DSC Details retrival failed");
                                    }
                                    if (responseSignData.get(10) != null && !responseSignData.get(10).equalsIgnoreCase("")) {
                                        jsonObj.put("subjectAlternativeName", responseSignData.get(10));
                                        jsonObj.put("flag", "true");
                                        jsonObj.put("msg", "DSC Details retrived successfully.");
                                    } else {
                                        jsonObj.put("subjectAlternativeName", "");
                                        jsonObj.put("flag", "false");
                                        jsonObj.put("msg", "DSC Details retrival failed");
                                    }
                                    if (responseSignData.get(11) != null && !responseSignData.get(11).equalsIgnoreCase("")) {
                                        jsonObj.put("thumbPrint", responseSignData.get(11));
                                        jsonObj.put("flag", "true");
                                        jsonObj.put("msg", "DSC Details retrived successfully.");
                                    } else {
                                        jsonObj.put("thumbPrint", "");
                                        jsonObj.put("flag", "false");
                                        jsonObj.put("msg", "DSC Details retrival failed");
                                    }
                                    if (responseSignData.get(12) != null && !responseSignData.get(12).equalsIgnoreCase("")) {
                                        jsonObj.put("crtString", responseSignData.get(12));
                                        jsonObj.put("flag", "true");
                                        jsonObj.put("msg", "DSC Details retrived successfully.");
                                    } else {
                                        jsonObj.put("crtString", "");
                                        jsonObj.put("flag", "false");
                                        jsonObj.put("msg", "DSC Details retrival failed");
                                    }
                                    if (responseSignData.get(13) != null && !responseSignData.get(13).equalsIgnoreCase("")) {
                                        // The key is certclass followed by a space, and clients
                                        // must read it with that trailing space.
                                        jsonObj.put("certclass ", responseSignData.get(13));
                                        jsonObj.put("flag", "true");
                                        jsonObj.put("msg", "DSC Details retrived successfully.");
                                    } else {
                                        jsonObj.put("certclass ", "");
                                        jsonObj.put("flag", "false");
                                        jsonObj.put("msg", "DSC Details retrival failed, cert class not available");
                                    }
                                } else {
                                    // Early return for a missing hash: no hash key is written,
                                    // version is first set empty and then overwritten with the
                                    // literal 18, and the shared output line at the end is
                                    // skipped, so the reply is printed here.
                                    jsonObj.put("pubKey", "");
                                    jsonObj.put("version", "");
                                    jsonObj.put("serialNumber", "");
                                    jsonObj.put("issuer", "");
                                    jsonObj.put("subject", "");
                                    jsonObj.put("validFrom", "");
                                    jsonObj.put("validTo", "");
                                    jsonObj.put("cnName", "");
                                    jsonObj.put("pubkeyLen", "");
                                    jsonObj.put("subjectAlternativeName", "");
                                    jsonObj.put("thumbPrint", "");
                                    jsonObj.put("crtString", "");
                                    jsonObj.put("flag", "false");
                                    jsonObj.put("msg", "DSC Details retrival failed");
                                    jsonObj.put("flag", "false");
                                    jsonObj.put("version", "18");
                                    System.out.println("output ==>" + jsonObj);
                                    return jsonObj.toString();
                                }
                            } else {
                                jsonObj.put("pubKey", "");
                                jsonObj.put("version", "");
                                jsonObj.put("serialNumber", "");
                                jsonObj.put("issuer", "");
                                jsonObj.put("subject", "");
                                jsonObj.put("validFrom", "");
                                jsonObj.put("validTo", "");
                                jsonObj.put("cnName", "");
                                jsonObj.put("pubkeyLen", "");
                                jsonObj.put("subjectAlternativeName", "");
                                jsonObj.put("thumbPrint", "");
                                jsonObj.put("crtString", "");
                                jsonObj.put("flag", "false");
                                jsonObj.put("msg", "DSC Details retrival failed");
                            }
                        } catch (CertificateException ex) {
                            ex.printStackTrace();
                            jsonObj.put("flag", "false");
                            jsonObj.put("msg", "DSC Details retrival failed");
                        } catch (NoSuchAlgorithmException ex) {
                            ex.printStackTrace();
                            jsonObj.put("flag", "false");
                            jsonObj.put("msg", "DSC Details retrival failed");
                        }
                    } else if (contextMethod.equalsIgnoreCase("signData")) {
                        // textForSign is required and holds Base64 text; the decoded bytes are
                        // turned into a String with the platform default charset, and that String,
                        // not the raw bytes, is what SignText signs.
                        String textToSign = array.getJSONObject(0).get("textForSign").toString();

                        try {
                            textToSign = new String(Base64Service.decode(textToSign));
                            ArrayList<String> responseSignData = SignText(textToSign, ctrl);
                            System.out.println("text to sign length =>" + textToSign.length());
                            if (responseSignData.size() > 0) {
                                if (responseSignData.get(0) != null && !responseSignData.get(0).equalsIgnoreCase("")) {
                                    jsonObj.put("hash", responseSignData.get(0));
                                    jsonObj.put("flag", "true");
                                    jsonObj.put("msg", "Data signing done successfully.");

                                    // Same index layout and last-write-wins flag and msg as the
                                    // mapSigningDSC branch; only the message texts differ.
                                    if (responseSignData.get(1) != null && !responseSignData.get(1).equalsIgnoreCase("")) {
                                        jsonObj.put("pubKey", responseSignData.get(1));
                                        jsonObj.put("flag", "true");
                                        jsonObj.put("msg", "Data signing done successfully.");
                                    } else {
                                        jsonObj.put("pubKey", "");
                                        jsonObj.put("flag", "false");
                                        jsonObj.put("msg", "Signing failed");
                                    }
                                    if (responseSignData.get(2) != null && !responseSignData.get(2).equalsIgnoreCase("")) {
                                        jsonObj.put("version", responseSignData.get(2));
                                        jsonObj.put("flag", "true");
                                        jsonObj.put("msg", "Data signing done successfully.");
                                    } else {
                                        jsonObj.put("version", "");
                                        jsonObj.put("flag", "false");
                                        jsonObj.put("msg", "Signing failed");
                                    }
                                    if (responseSignData.get(3) != null && !responseSignData.get(3).equalsIgnoreCase("")) {
                                        jsonObj.put("serialNumber", responseSignData.get(3));
                                        jsonObj.put("flag", "true");
                                        jsonObj.put("msg", "Signing failed");
                                    } else {
                                        jsonObj.put("serialNumber", "");
                                        jsonObj.put("flag", "false");
                                        jsonObj.put("msg", "Serial number not available");
                                    }
                                    if (responseSignData.get(4) != null && !responseSignData.get(4).equalsIgnoreCase("")) {
                                        jsonObj.put("issuer", responseSignData.get(4));
                                        jsonObj.put("flag", "true");
                                        jsonObj.put("msg", "Data signing done successfully.");
                                    } else {
                                        jsonObj.put("issuer", "");
                                        jsonObj.put("flag", "false");
                                        jsonObj.put("msg", "Signing failed");
                                    }
                                    if (responseSignData.get(5) != null && !responseSignData.get(5).equalsIgnoreCase("")) {
                                        jsonObj.put("subject", responseSignData.get(5));
                                        jsonObj.put("flag", "true");
                                        jsonObj.put("msg", "Data signing done successfully.");
                                    } else {
                                        jsonObj.put("subject", "");
                                        jsonObj.put("flag", "false");
                                        jsonObj.put("msg", "Signing failed");
                                    }
                                    if (responseSignData.get(6) != null && !responseSignData.get(6).equalsIgnoreCase("")) {
                                        jsonObj.put("validFrom", responseSignData.get(6));
                                        jsonObj.put("flag", "true");
                                        jsonObj.put("msg", "Data signing done successfully.");
                                    } else {
                                        jsonObj.put("validFrom", "");
                                        jsonObj.put("flag", "false");
                                        jsonObj.put("msg", "Signing failed");
                                    }
                                    if (responseSignData.get(7) != null && !responseSignData.get(7).equalsIgnoreCase("")) {
                                        jsonObj.put("validTo", responseSignData.get(7));
                                        jsonObj.put("flag", "true");
                                        jsonObj.put("msg", "Data signing done successfully.");
                                    } else {
                                        jsonObj.put("validTo", "");
                                        jsonObj.put("flag", "false");
                                        jsonObj.put("msg", "Signing failed");
                                    }
                                    if (responseSignData.get(8) != null && !responseSignData.get(8).equalsIgnoreCase("")) {
                                        jsonObj.put("cnName", responseSignData.get(8));
                                        jsonObj.put("flag", "true");
                                        jsonObj.put("msg", "Data signing done successfully.");
                                    } else {
                                        jsonObj.put("cnName", "");
                                        jsonObj.put("flag", "false");
                                        jsonObj.put("msg", "Signing failed");
                                    }
                                    if (responseSignData.get(9) != null && !responseSignData.get(9).equalsIgnoreCase("")) {
                                        jsonObj.put("pubkeyLen", responseSignData.get(9));
                                        jsonObj.put("flag", "true");
                                        jsonObj.put("msg", "Data signing done successfully.");
                                    } else {
                                        jsonObj.put("pubkeyLen", "");
                                        jsonObj.put("flag", "false");
                                        jsonObj.put("msg", "Signing failed");
                                    }
                                    if (responseSignData.get(10) != null && !responseSignData.get(10).equalsIgnoreCase("")) {
                                        jsonObj.put("subjectAlternativeName", responseSignData.get(10));
                                        jsonObj.put("flag", "true");
                                        jsonObj.put("msg", "Data signing done successfully.");
                                    } else {
                                        jsonObj.put("subjectAlternativeName", "");
                                        jsonObj.put("flag", "false");
                                        jsonObj.put("msg", "Signing failed");
                                    }
                                    if (responseSignData.get(11) != null && !responseSignData.get(11).equalsIgnoreCase("")) {
                                        jsonObj.put("thumbPrint", responseSignData.get(11));
                                        jsonObj.put("flag", "true");
                                        jsonObj.put("msg", "Data signing done successfully.");
                                    } else {
                                        jsonObj.put("thumbPrint", "");
                                        jsonObj.put("flag", "false");
                                        jsonObj.put("msg", "Signing failed");
                                    }
                                    if (responseSignData.get(12) != null && !responseSignData.get(12).equalsIgnoreCase("")) {
                                        jsonObj.put("crtString", responseSignData.get(12));
                                        jsonObj.put("flag", "true");
                                        jsonObj.put("msg", "Data signing done successfully.");
                                    } else {
                                        jsonObj.put("crtString", "");
                                        jsonObj.put("flag", "false");
                                        jsonObj.put("msg", "Signing failed");
                                    }
                                    if (responseSignData.get(13) != null && !responseSignData.get(13).equalsIgnoreCase("")) {
                                        jsonObj.put("certclass ", responseSignData.get(13));
                                        jsonObj.put("flag", "true");
                                        jsonObj.put("msg", "Data signing done successfully.");
                                    } else {
                                        jsonObj.put("certclass ", "");
                                        jsonObj.put("flag", "false");
                                        jsonObj.put("msg", "Signing failed cert class not available");
                                    }
                                } else {
                                    // Unlike the mapSigningDSC early return, this one also writes
                                    // an empty hash key.
                                    jsonObj.put("hash", "");
                                    jsonObj.put("pubKey", "");
                                    jsonObj.put("version", "");
                                    jsonObj.put("serialNumber", "");
                                    jsonObj.put("issuer", "");
                                    jsonObj.put("subject", "");
                                    jsonObj.put("validFrom", "");
                                    jsonObj.put("validTo", "");
                                    jsonObj.put("cnName", "");
                                    jsonObj.put("pubkeyLen", "");
                                    jsonObj.put("subjectAlternativeName", "");
                                    jsonObj.put("thumbPrint", "");
                                    jsonObj.put("crtString", "");
                                    jsonObj.put("flag", "false");
                                    jsonObj.put("msg", "Signing failed");
                                    jsonObj.put("version", "18");
                                    System.out.println("output ==>" + jsonObj);
                                    return jsonObj.toString();
                                }
                            } else {
                                jsonObj.put("hash", "");
                                jsonObj.put("pubKey", "");
                                jsonObj.put("version", "");
                                jsonObj.put("serialNumber", "");
                                jsonObj.put("issuer", "");
                                jsonObj.put("subject", "");
                                jsonObj.put("validFrom", "");
                                jsonObj.put("validTo", "");
                                jsonObj.put("cnName", "");
                                jsonObj.put("pubkeyLen", "");
                                jsonObj.put("subjectAlternativeName", "");
                                jsonObj.put("thumbPrint", "");
                                jsonObj.put("crtString", "");
                                jsonObj.put("flag", "false");
                                jsonObj.put("msg", "Signing failed");
                            }
                        } catch (CertificateException ex) {
                            ex.printStackTrace();
                            jsonObj.put("flag", "false");
                            jsonObj.put("msg", "Signing failed");
                        } catch (NoSuchAlgorithmException ex) {
                            ex.printStackTrace();
                            jsonObj.put("flag", "false");
                            jsonObj.put("msg", "Signing failed");
                        }
                    } else if (contextMethod.equalsIgnoreCase("verifyData")) {
                        // textForSign carries the Base64 original data and textForVerify the value
                        // to check against it. All four keys read next, including both
                        // publicKeySign and certString, must be present even though only one of
                        // them is used, because get throws JSONException for a missing key; the
                        // catch below turns that into a failed verification.
                        String dataToVerify = array.getJSONObject(0).get("textForSign").toString();
                        try {
                            dataToVerify = new String(Base64Service.decode(dataToVerify));
                            String dataForVerify = array.getJSONObject(0).get("textForVerify").toString();
                            String publicKeySign = array.getJSONObject(0).get("publicKeySign").toString();
                            String showDialog = array.getJSONObject(0).get("isShowDialog").toString();
                            String certString = array.getJSONObject(0).get("certString").toString();
                            boolean responseVerifyData = false;
                            // Only the text true, in any letter case, selects the dialog path,
                            // which verifies against certString; any other value verifies against
                            // publicKeySign. The chosen path is echoed back as a boolean dialog
                            // key.
                            if (showDialog != null && !showDialog.equalsIgnoreCase("") && showDialog.equalsIgnoreCase("true")) {
                                jsonObj.put("dialog", true);
                                responseVerifyData = ctrl.verifyTextWithDialogSHA2(dataToVerify, dataForVerify, certString);
                            } else {
                                jsonObj.put("dialog", false);
                                responseVerifyData = ctrl.verifyTextSHA2(dataToVerify, dataForVerify, publicKeySign);
                            }
                            if (responseVerifyData) {
                                jsonObj.put("msg", "Data verification done successfully");
                            } else {
                                jsonObj.put("msg", "Data verification failed");
                            }
                            // Here flag is a JSON boolean, while most other branches send the
                            // strings true or false; the failure catch also sends a boolean and
                            // omits version.
                            jsonObj.put("flag", responseVerifyData);
                            jsonObj.put("version", "18");
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            jsonObj.put("flag", false);
                            jsonObj.put("msg", "Data verification failed");
                        }
                    } else if (contextMethod.equalsIgnoreCase("signFile")) {
                        // signFile returns the signed file's path, the exact sentinel text You
                        // have not selected any file when nothing was chosen, or null when signing
                        // reported false; null and empty share the File signing failed reply.
                        String responseSignFile = signFile(ctrl);
                        if (responseSignFile != null && !responseSignFile.equalsIgnoreCase("")) {
                            try {
                                // The sentinel must match the literal in signFile;
                                // equalsIgnoreCase ignores only letter case.
                                if (responseSignFile.equalsIgnoreCase("You have not selected any file")) {
                                    jsonObj.put("fileByte", "");
                                    jsonObj.put("filePath", "");
                                    jsonObj.put("msg", "You have not selected any file");
                                    jsonObj.put("flag", "false");
                                    jsonObj.put("version", "18");
                                } else {
                                    // The whole signed file is read into memory and returned
                                    // Base64-encoded along with its path. If opening or reading
                                    // fails, the trace is printed and the reply goes out with none
                                    // of this branch's keys, since they are written only after the
                                    // read.
                                    File f = new File(responseSignFile);
                                    FileInputStream fileInputStream = new FileInputStream(f);

                                    byte bs[] = IOUtils.toByteArray(fileInputStream);
                                    fileInputStream.close();
                                    String base64String = Base64Service.encode(bs);
                                    jsonObj.put("fileByte", base64String);
                                    jsonObj.put("filePath", "Your file is saved at : " + responseSignFile);
                                    jsonObj.put("msg", "File signing done successfully.");
                                    jsonObj.put("flag", "true");
                                    jsonObj.put("version", "18");
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        } else {

                            try {
                                jsonObj.put("fileByte", "");
                                jsonObj.put("filePath", "");
                                jsonObj.put("msg", "File signing failed");
                                jsonObj.put("flag", "false");
                                jsonObj.put("version", "18");
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    } else if (contextMethod.equalsIgnoreCase("selectPdfFile")) {
                        // An empty or null path from the controller is treated as no selection.
                        String responseSelectPDFFile = ctrl.selectFile();
                        if (responseSelectPDFFile != null && !responseSelectPDFFile.equalsIgnoreCase("")) {
                            jsonObj.put("pdfFilePath", responseSelectPDFFile);
                            jsonObj.put("msg", "Your selected PDF file is: ");
                            jsonObj.put("flag", "true");
                            jsonObj.put("version", "18");
                        } else {
                            jsonObj.put("pdfFilePath", "");
                            jsonObj.put("msg", "You have not selected any file");
                            jsonObj.put("flag", "false");
                            jsonObj.put("version", "18");
                        }
                    } else if (contextMethod.equalsIgnoreCase("saveFile")) {
                        String responseSaveFile = ctrl.selectFileToSave();
                        if (responseSaveFile != null && !responseSaveFile.equalsIgnoreCase("")) {
                            // The path needs a dot after position 0 and at least three characters
                            // from that dot on. For example a.txt gives .txt (4 characters) and is
                            // accepted, a.md gives .md (3) and is rejected, and a name with no dot
                            // gives -1 and is rejected. The last dot anywhere in the path counts,
                            // so C:\my.dir\file gives .dir\file and is accepted. On acceptance the
                            // request's type key is required and echoed back.
                            if (responseSaveFile.lastIndexOf(".") > 0 && responseSaveFile.substring(responseSaveFile.lastIndexOf(".")).length() > 3) {
                                jsonObj.put("fileSavePath", responseSaveFile);
                                jsonObj.put("type", array.getJSONObject(0).get("type").toString());
                                jsonObj.put("msg", "Your selected path to save file: ");
                                jsonObj.put("flag", "true");
                                jsonObj.put("version", "18");
                            } else {
                                jsonObj.put("fileSavePath", "");
                                jsonObj.put("msg", "Enter file extension (e.g. '.txt')");
                                jsonObj.put("flag", "false");
                                jsonObj.put("version", "18");
                            }
                        } else {
                            jsonObj.put("fileSavePath", "");
                            jsonObj.put("msg", "You have not selected any file");
                            jsonObj.put("flag", "false");
                            jsonObj.put("version", "18");
                        }
                    } else if (contextMethod.equalsIgnoreCase("savePdfFile")) {
                        String responseSavePDFFile = ctrl.selectFileToSave();
                        if (responseSavePDFFile != null && !responseSavePDFFile.equalsIgnoreCase("")) {
                            // endsWith is case-sensitive, so a path ending in .PDF is rejected.
                            if (!(responseSavePDFFile.endsWith(".pdf"))) {
                                jsonObj.put("pdfFileSavePath", "");
                                jsonObj.put("msg", "Filetype should be .pdf");
                                jsonObj.put("flag", "false");
                                jsonObj.put("version", "18");
                            } else {
                                jsonObj.put("pdfFileSavePath", responseSavePDFFile);
                                jsonObj.put("msg", "Your selected path to save PDF: ");
                                jsonObj.put("flag", "true");
                                jsonObj.put("version", "18");
                            }
                        } else {
                            jsonObj.put("pdfFileSavePath", "");
                            jsonObj.put("msg", "You have not selected any file");
                            jsonObj.put("flag", "false");
                            jsonObj.put("version", "18");
                        }
                    } else if (contextMethod.equalsIgnoreCase("savePdfBase64File")) {
                        // Same checks and reply keys as savePdfFile; no Base64 data is read in
                        // this branch.
                        String responseSavePDFFile = ctrl.selectFileToSave();
                        if (responseSavePDFFile != null && !responseSavePDFFile.equalsIgnoreCase("")) {
                            if (!(responseSavePDFFile.endsWith(".pdf"))) {
                                jsonObj.put("pdfFileSavePath", "");
                                jsonObj.put("msg", "Filetype should be .pdf");
                                jsonObj.put("flag", "false");
                                jsonObj.put("version", "18");
                            } else {
                                jsonObj.put("pdfFileSavePath", responseSavePDFFile);
                                jsonObj.put("msg", "Your selected path to save PDF: ");
                                jsonObj.put("flag", "true");
                                jsonObj.put("version", "18");
                            }
                        } else {
                            jsonObj.put("pdfFileSavePath", "");
                            jsonObj.put("msg", "You have not selected any file");
                            jsonObj.put("flag", "false");
                            jsonObj.put("version", "18");
                        }
                    } else if (contextMethod.equalsIgnoreCase("signPdfFileClient")) {
                        // pdfFilePath and pdfFileSavePath are required. The four signature-box
                        // values default to 100, 100, 150 and 250 and are replaced only when the
                        // key is present with non-empty text: topCoordinate sets lly,
                        // leftCoordinate llx, widthCoordinate urx and heightCoordinate ury.
                        String filePath = array.getJSONObject(0).get("pdfFilePath").toString();
                        String fileSavePath = array.getJSONObject(0).get("pdfFileSavePath").toString();
                        String llx = "100";
                        String lly = "100";
                        String urx = "150";
                        String ury = "250";

                        // opt returns null only for a missing key; an explicit JSON null gives the
                        // text null, which passes this check and later makes Integer.parseInt
                        // throw NumberFormatException, which nothing in this branch catches.
                        if ((array.getJSONObject(0).opt("topCoordinate") != null) && !(array.getJSONObject(0).get("topCoordinate").toString().equalsIgnoreCase(""))) {
                            lly = array.getJSONObject(0).get("topCoordinate").toString();
                        }
                        if ((array.getJSONObject(0).opt("leftCoordinate") != null) && !(array.getJSONObject(0).get("leftCoordinate").toString().equalsIgnoreCase(""))) {
                            llx = array.getJSONObject(0).get("leftCoordinate").toString();
                        }
                        if ((array.getJSONObject(0).opt("widthCoordinate") != null) && !(array.getJSONObject(0).get("widthCoordinate").toString().equalsIgnoreCase(""))) {
                            urx = array.getJSONObject(0).get("widthCoordinate").toString();
                        }
                        if ((array.getJSONObject(0).opt("heightCoordinate") != null) && !(array.getJSONObject(0).get("heightCoordinate").toString().equalsIgnoreCase(""))) {
                            ury = array.getJSONObject(0).get("heightCoordinate").toString();
                        }
                        // signOnPages, reason and location are replaced whenever the key exists,
                        // even with an empty value, unlike the coordinates, which ignore empty
                        // text.
                        String signOnPages = "A";
                        if (array.getJSONObject(0).opt("signOnPages") != null) {
                            signOnPages = array.getJSONObject(0).get("signOnPages").toString();
                        }
                        String reason = "Secure Document";
                        if (array.getJSONObject(0).opt("reason") != null) {
                            reason = array.getJSONObject(0).get("reason").toString();
                        }
                        String location = "INDIA";
                        if (array.getJSONObject(0).opt("location") != null) {
                            location = array.getJSONObject(0).get("location").toString();
                        }
                        // Only a result equal to success, ignoring case, counts; the signed file
                        // is then read back from fileSavePath and returned Base64-encoded.
                        String responseSignPDFFile = ctrl.signPDFFile(filePath, fileSavePath, Integer.parseInt(llx), Integer.parseInt(lly), Integer.parseInt(urx), Integer.parseInt(ury), signOnPages, reason, location);
                        if (responseSignPDFFile.equalsIgnoreCase("success")) {
                            File f = new File(fileSavePath);
                            FileInputStream fileInputStream = new FileInputStream(f);

                            byte bs[] = IOUtils.toByteArray(fileInputStream);
                            fileInputStream.close();
                            String base64String = Base64Service.encode(bs);
                            jsonObj.put("signPDFFileByte", base64String);
                            jsonObj.put("signPDFFilePath", "Your file saved at: " + fileSavePath);
                            jsonObj.put("msg", "PDF signing done successfully");
                            jsonObj.put("flag", "true");
                            jsonObj.put("version", "18");
                        } else {
                            jsonObj.put("signPDFFileByte", "");
                            jsonObj.put("signPDFFilePath", "");
                            jsonObj.put("msg", "PDF signing failed");
                            jsonObj.put("flag", "false");
                            jsonObj.put("version", "18");
                        }
                    } else if (contextMethod.equalsIgnoreCase("base64PDFSignfile")) {
                        // pdfFileBase64 is required. The box defaults here are 100, 10, 200 and
                        // 50, different from the client-path branch, while the override rules for
                        // coordinates, pages, reason and location are the same.
                        String base64 = array.getJSONObject(0).get("pdfFileBase64").toString();
                        System.out.println(base64);
                        String llx = "100";
                        String lly = "10";
                        String urx = "200";
                        String ury = "50";
                        String certserial = "";
                        if ((array.getJSONObject(0).opt("topCoordinate") != null) && !(array.getJSONObject(0).get("topCoordinate").toString().equalsIgnoreCase(""))) {
                            lly = array.getJSONObject(0).get("topCoordinate").toString();
                        }
                        if ((array.getJSONObject(0).opt("leftCoordinate") != null) && !(array.getJSONObject(0).get("leftCoordinate").toString().equalsIgnoreCase(""))) {
                            llx = array.getJSONObject(0).get("leftCoordinate").toString();
                        }
                        if ((array.getJSONObject(0).opt("widthCoordinate") != null) && !(array.getJSONObject(0).get("widthCoordinate").toString().equalsIgnoreCase(""))) {
                            urx = array.getJSONObject(0).get("widthCoordinate").toString();
                        }
                        if ((array.getJSONObject(0).opt("heightCoordinate") != null) && !(array.getJSONObject(0).get("heightCoordinate").toString().equalsIgnoreCase(""))) {
                            ury = array.getJSONObject(0).get("heightCoordinate").toString();
                        }

                        // certserial is optional; when present its text is passed through to the
                        // ten-argument signPDFFile, otherwise an empty string is passed.
                        if (array.getJSONObject(0).has("certserial") && array.getJSONObject(0).get("certserial").toString() != null && array.getJSONObject(0).get("certserial").toString() != "") {
                            certserial = array.getJSONObject(0).get("certserial").toString();
                        }

                        String signOnPages = "A";

                        if (array.getJSONObject(0).opt("signOnPages") != null) {
                            signOnPages = array.getJSONObject(0).get("signOnPages").toString();
                        }
                        String reason = "Secure Document";
                        if (array.getJSONObject(0).opt("reason") != null) {
                            reason = array.getJSONObject(0).get("reason").toString();
                        }
                        String location = "INDIA";
                        if (array.getJSONObject(0).opt("location") != null) {
                            location = array.getJSONObject(0).get("location").toString();
                        }

                        // The decoded PDF is written to a temporary path supplied by the
                        // controller; the finally block closes the stream even when decoding or
                        // writing throws, and that exception still propagates.
                        File pdfFile = new File(ctrl.createTmpFileGetFilePath("original.pdf"));
                        FileOutputStream fos = new FileOutputStream(pdfFile);
                        try {
                            fos.write(Base64Service.decode(base64));
                            fos.flush();
                        } finally {
                            fos.close();
                        }
                        String filePathInput = pdfFile.getCanonicalPath();
                        System.out.println("file path input:" + filePathInput);
                        int lastSeparatorIndex = filePathInput.lastIndexOf(File.separator);
                        // The output goes beside the input, with the last four characters of the
                        // name replaced by _Signed.pdf. For a temporary file /tmp/x/original.pdf
                        // this gives /tmp/x/original_Signed.pdf; cutting four characters assumes a
                        // four-character extension such as .pdf.
                        String destPath = filePathInput.substring(0, lastSeparatorIndex) + File.separator + pdfFile.getName().substring(0, pdfFile.getName().length() - 4) + "_Signed.pdf";

                        String responseSignPDFFile = ctrl.signPDFFile(filePathInput, destPath, Integer.parseInt(llx), Integer.parseInt(lly), Integer.parseInt(urx), Integer.parseInt(ury), signOnPages, reason, location, certserial);
                        if (responseSignPDFFile.equalsIgnoreCase("success")) {
                            File f = new File(destPath);
                            FileInputStream fileInputStream = new FileInputStream(f);

                            byte bs[] = IOUtils.toByteArray(fileInputStream);
                            fileInputStream.close();
                            String base64String = Base64Service.encode(bs);
                            System.out.println("String : " + bs.toString());
                            jsonObj.put("signPDFFileBase64", base64String);
                            jsonObj.put("msg", "Signing successfully");
                            jsonObj.put("flag", "true");
                            jsonObj.put("version", "18");

                        } else {
                            jsonObj.put("signPDFFileBase64", "");
                            jsonObj.put("msg", "Signing failed");
                            jsonObj.put("flag", "false");
                            jsonObj.put("version", "18");
                        }
                    } else if (contextMethod.equalsIgnoreCase("icegatetextSigning")) {

                        // The controller's text is sent as msg either way; it counts as success
                        // only when it contains the platform's file separator, that is, when it
                        // reads as a path.
                        String retrValue = ctrl.signTextFiles();
                        if (retrValue.contains(File.separator)) {
                            jsonObj.put("msg", retrValue);
                            jsonObj.put("flag", "true");
                            jsonObj.put("version", "18");
                        } else {
                            jsonObj.put("msg", retrValue);
                            jsonObj.put("flag", "false");
                            jsonObj.put("version", "18");
                        }
                    } else if (contextMethod.equalsIgnoreCase("icegateTextVerification")) {
                        // Verification succeeds only when the controller returns the text true,
                        // ignoring case; any other text is passed to the client as the message.
                        String retrValue = ctrl.verifyTextFile();
                        if (retrValue.equalsIgnoreCase("true")) {
                            jsonObj.put("msg", "TEXT / XML file verification sucess");
                            jsonObj.put("flag", "true");
                            jsonObj.put("version", "18");
                        } else {
                            jsonObj.put("msg", retrValue);
                            jsonObj.put("flag", "false");
                            jsonObj.put("version", "18");
                        }
                    } else if (contextMethod.equalsIgnoreCase("icegateJsonSign")) {

                        // Same success test as the text-file signing branch: a returned path means
                        // success.
                        String retrValue = ctrl.signJSONFiles();
                        if (retrValue.contains(File.separator)) {
                            jsonObj.put("msg", retrValue);
                            jsonObj.put("flag", "true");
                            jsonObj.put("version", "18");
                        } else {
                            jsonObj.put("msg", retrValue);
                            jsonObj.put("flag", "false");
                            jsonObj.put("version", "18");
                        }
                    } else if (contextMethod.equalsIgnoreCase("icegateJsonVerification")) {
                        String retrValue = ctrl.verifyJSONFile();
                        if (retrValue.equalsIgnoreCase("true")) {
                            jsonObj.put("msg", "JSON file verification sucessful");
                            jsonObj.put("flag", "true");
                            jsonObj.put("version", "18");
                        } else {
                            jsonObj.put("msg", retrValue);
                            jsonObj.put("flag", "false");
                            jsonObj.put("version", "18");
                        }
                    } else if (contextMethod.equalsIgnoreCase("signFormDataDSC")) {
                        try {
                            // formData and serialno are required. Every [, ], { and } is removed
                            // and one pair of braces is put back, flattening an array of objects
                            // into one object: [{"a":"1"},{"b":"2"}] becomes {"a":"1","b":"2"}.
                            // Brackets inside values are removed too, and a nested object such as
                            // {"a":{"b":"c"}} becomes {"a":"b":"c"}, which Jackson rejects with an
                            // exception that is not a JSONException and so leaves signData.
                            String dataFormEncryption = array.getJSONObject(0).get("formData").toString();

                            String serialno = array.getJSONObject(0).get("serialno").toString();

                            System.out.println("data for signing" + dataFormEncryption);
                            dataFormEncryption = dataFormEncryption.replaceAll("\\[", "");
                            dataFormEncryption = dataFormEncryption.replaceAll("\\]", "");
                            dataFormEncryption = dataFormEncryption.replaceAll("\\{", "");
                            dataFormEncryption = dataFormEncryption.replaceAll("\\}", "");

                            dataFormEncryption = "{" + dataFormEncryption + "}";
                            ObjectMapper mapper = new ObjectMapper();
                            //convert JSON string to Map
                            Map<String, Object> map = (Map) mapper.readValue(dataFormEncryption, new TypeReference<Map<String, String>>() {
                            });
                            System.out.println("map" + map);
                            // The controller's result is expected to carry the public key under
                            // PublicKeyNcode; it is taken out and sent as pubKey, and the
                            // remaining entries go under signedFormDataRes, whose first put is
                            // replaced by the second. A result holding only PublicKeyNcode still
                            // has size 1 and counts as success with an empty map.
                            Map<String, String> responseSignData = signFormDataDSC(map, serialno, ctrl);
                            if (responseSignData.size() >= 1) {
                                String pubKey = responseSignData.get("PublicKeyNcode");
                                responseSignData.remove("PublicKeyNcode");
                                jsonObj.put("signedFormDataRes", "signFormDataDSC");
                                jsonObj.put("signedFormDataRes", responseSignData);
                                jsonObj.put("pubKey", pubKey);
                                jsonObj.put("flag", "true");
                                jsonObj.put("msg", "Signing done successfully.");
                                jsonObj.put("version", "18");
                            } else {
                                jsonObj.put("signedFormDataRes", "");
                                jsonObj.put("pubKey", "");
                                jsonObj.put("flag", "false");
                                jsonObj.put("msg", "Error occurred during Signing.");
                                jsonObj.put("version", "18");
                            }
                        } catch (JSONException ex) {
                            Logger.getLogger(Resource.class.getName()).log(Level.SEVERE, null, ex);
                        }
                    } else if (contextMethod.equalsIgnoreCase("verifyFormDataDSC")) {
                        try {
                            // Same flattening and parsing as signFormDataDSC; the public key is
                            // read from the publikKey key as spelled, and the remaining result
                            // entries go under verifyFormDataRes.
                            String dataFormEncryption = array.getJSONObject(0).get("formData").toString();
                            String publikKey = array.getJSONObject(0).get("publikKey").toString();

                            System.out.println("dataFormEncryption" + dataFormEncryption);
                            dataFormEncryption = dataFormEncryption.replaceAll("\\[", "");
                            dataFormEncryption = dataFormEncryption.replaceAll("\\]", "");
                            dataFormEncryption = dataFormEncryption.replaceAll("\\{", "");
                            dataFormEncryption = dataFormEncryption.replaceAll("\\}", "");
                            dataFormEncryption = "{" + dataFormEncryption + "}";
                            ObjectMapper mapper = new ObjectMapper();
                            //convert JSON string to Map
                            Map<String, Object> map = (Map) mapper.readValue(dataFormEncryption, new TypeReference<Map<String, String>>() {
                            });
                            System.out.println("map" + map);
                            Map<String, String> responseSignData = verifyFormDataDSC(map, publikKey, ctrl);
                            if (responseSignData.size() >= 1) {
                                String pubKey = responseSignData.get("PublicKeyNcode");
                                responseSignData.remove("PublicKeyNcode");
                                jsonObj.put("verifyFormDataRes", responseSignData);
                                jsonObj.put("pubKey", pubKey);
                                jsonObj.put("flag", "true");
                                jsonObj.put("msg", "Verification process completed successfully.");
                                jsonObj.put("version", "18");
                            } else {
                                jsonObj.put("verifyFormDataRes", "");
                                jsonObj.put("pubKey", "");
                                jsonObj.put("flag", "false");
                                jsonObj.put("msg", "Error occurred during verification.");
                                jsonObj.put("version", "18");
                            }
                        } catch (JSONException ex) {
                            Logger.getLogger(Resource.class.getName()).log(Level.SEVERE, null, ex);
                        }
                    } else {
                        // Any methodName not matched above, in any letter case, gets this
                        // rejection.
                        jsonObj.put("msg", "Invalid PKI component usage, please verify website & PKI component you are using");
                        jsonObj.put("flag", "false");
                        jsonObj.put("version", "18");
                    }
                } else {

                    List<String> licenseMACList = SystemCheck.getUrlsNcodeLicense();
                    String toCompare = url.getProtocol() + "://" + url.getHost();
                    if (licenseMACList.contains(toCompare.toUpperCase().trim())) {
                        // Only five method names are handled on this path; any other name writes
                        // nothing, and the reply sent from the shared exit below is an empty
                        // object.
                        if (contextMethod.equalsIgnoreCase("icegatetextSigningNcodeUtil")) {

                            String retrValue = ctrl.signTextFiles();
                            if (retrValue.contains(File.separator)) {
                                jsonObj.put("msg", retrValue);
                                jsonObj.put("flag", "true");
                                jsonObj.put("version", "18");
                            } else {
                                jsonObj.put("msg", retrValue);
                                jsonObj.put("flag", "false");
                                jsonObj.put("version", "18");
                            }

                        } else if (contextMethod.equalsIgnoreCase("icegateTextVerificationNcodeUtil")) {

                            String retrValue = ctrl.verifyTextFile();
                            if (retrValue.equalsIgnoreCase("true")) {
                                jsonObj.put("msg", "Verification of Text or XML File : sucess");
                                jsonObj.put("flag", "true");
                                jsonObj.put("version", "18");
                            } else {
                                jsonObj.put("msg", retrValue);
                                jsonObj.put("flag", "false");
                                jsonObj.put("version", "18");
                            }

                        } else if (contextMethod.equalsIgnoreCase("icegateJsonSignNcodeUtil")) {
                            String retrValue = ctrl.signJSONFiles();
                            if (retrValue.contains(File.separator)) {
                                jsonObj.put("msg", retrValue);
                                jsonObj.put("flag", "true");
                                jsonObj.put("version", "18");
                            } else {
                                jsonObj.put("msg", retrValue);
                                jsonObj.put("flag", "false");
                                jsonObj.put("version", "18");
                            }
                        } else if (contextMethod.equalsIgnoreCase("icegateJsonVerificationNcodeUtil")) {
                            String retrValue = ctrl.verifyJSONFile();
                            if (retrValue.equalsIgnoreCase("true")) {
                                jsonObj.put("msg", "JSON file verification sucessful");
                                jsonObj.put("flag", "true");
                                jsonObj.put("version", "18");
                            } else {
                                jsonObj.put("msg", retrValue);
                                jsonObj.put("flag", "false");
                                jsonObj.put("version", "18");
                            }
                        } else if (contextMethod.equalsIgnoreCase("signPdfFileClientIcegateNcodeUtil")) {
                            try {

                                // A null File means nothing was chosen and returns early.
                                // File.length is 0 both for an empty file and for one that does
                                // not exist, so either case is rejected next.
                                File filePath = ctrl.openFileDialogGetFile();
                                if (filePath == null) {
                                    jsonObj.put("signPDFFileByte", "");
                                    jsonObj.put("signPDFFilePath", "");
                                    jsonObj.put("msg", "Please select PDF file to sign");
                                    jsonObj.put("flag", "false");
                                    jsonObj.put("version", "18");
                                    return jsonObj.toString();
                                }
                                if (filePath.length() == 0) {
                                    System.out.println("input file in blank");
                                    jsonObj.put("signPDFFileByte", "");
                                    jsonObj.put("signPDFFilePath", "");
                                    jsonObj.put("msg", "Please select PDF file to sign");
                                    jsonObj.put("flag", "false");
                                    jsonObj.put("version", "18");
                                    return jsonObj.toString();
                                }

                                String mimetype = "";
                                try {
                                    java.nio.file.Path source = Paths.get(filePath.getAbsolutePath());
                                    // probeContentType may return null when the type cannot be
                                    // determined, which is rejected just below; only
                                    // application/pdf, ignoring case and surrounding spaces, is
                                    // accepted.
                                    mimetype = Files.probeContentType(source);
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                    jsonObj.put("signPDFFileByte", "");
                                    jsonObj.put("signPDFFilePath", "");
                                    jsonObj.put("msg", "Please select PDF file to sign");
                                    jsonObj.put("flag", "false");
                                    jsonObj.put("version", "18");
                                    return jsonObj.toString();
                                }
                                if (mimetype == null) {
                                    jsonObj.put("signPDFFileByte", "");
                                    jsonObj.put("signPDFFilePath", "");
                                    jsonObj.put("msg", "Please select PDF file to sign");
                                    jsonObj.put("flag", "false");
                                    jsonObj.put("version", "18");
                                    return jsonObj.toString();
                                }
                                if (!mimetype.toLowerCase().trim().equalsIgnoreCase("application/pdf")) {
                                    jsonObj.put("signPDFFileByte", "");
                                    jsonObj.put("signPDFFilePath", "");
                                    jsonObj.put("msg", "Please select PDF file to sign");
                                    jsonObj.put("flag", "false");
                                    jsonObj.put("version", "18");
                                    return jsonObj.toString();
                                }
                                int lastLocation = filePath.getAbsolutePath().lastIndexOf(".");
                                // Signed is inserted before the last dot of the absolute path, so
                                // /docs/bill.pdf becomes /docs/billSigned.pdf. With no dot,
                                // lastLocation is -1, substring throws, and the outer catch
                                // replies PDF signing failed.
                                String fileSavePath = filePath.getAbsolutePath().substring(0, lastLocation) + "Signed" + filePath.getAbsolutePath().subSequence(lastLocation, filePath.getAbsolutePath().length());
                                String llx = "100";
                                String lly = "100";
                                String urx = "150";
                                String ury = "250";

                                if ((array.getJSONObject(0).opt("topCoordinate") != null) && !(array.getJSONObject(0).get("topCoordinate").toString().equalsIgnoreCase(""))) {
                                    lly = array.getJSONObject(0).get("topCoordinate").toString();
                                }
                                if ((array.getJSONObject(0).opt("leftCoordinate") != null) && !(array.getJSONObject(0).get("leftCoordinate").toString().equalsIgnoreCase(""))) {
                                    llx = array.getJSONObject(0).get("leftCoordinate").toString();
                                }
                                if ((array.getJSONObject(0).opt("widthCoordinate") != null) && !(array.getJSONObject(0).get("widthCoordinate").toString().equalsIgnoreCase(""))) {
                                    urx = array.getJSONObject(0).get("widthCoordinate").toString();
                                }
                                if ((array.getJSONObject(0).opt("heightCoordinate") != null) && !(array.getJSONObject(0).get("heightCoordinate").toString().equalsIgnoreCase(""))) {
                                    ury = array.getJSONObject(0).get("heightCoordinate").toString();
                                }
                                String signOnPages = "A";
                                if (array.getJSONObject(0).opt("signOnPages") != null) {
                                    signOnPages = array.getJSONObject(0).get("signOnPages").toString();
                                }
                                String reason = "Secure Document";
                                if (array.getJSONObject(0).opt("reason") != null) {
                                    reason = array.getJSONObject(0).get("reason").toString();
                                }
                                String location = "INDIA";
                                if (array.getJSONObject(0).opt("location") != null) {
                                    location = array.getJSONObject(0).get("location").toString();
                                }

                                // Coordinate defaults and overrides match signPdfFileClient; here
                                // a failing result text is sent back unchanged as msg.
                                String responseSignPDFFile = ctrl.signPDFFile(filePath.getAbsolutePath(), fileSavePath, Integer.parseInt(llx), Integer.parseInt(lly), Integer.parseInt(urx), Integer.parseInt(ury), signOnPages, reason, location);
                                if (responseSignPDFFile.equalsIgnoreCase("success")) {
                                    File f = new File(fileSavePath);
                                    FileInputStream fileInputStream = new FileInputStream(f);
                                    byte bs[] = IOUtils.toByteArray(fileInputStream);
                                    fileInputStream.close();
                                    String base64String = Base64Service.encode(bs);
                                    jsonObj.put("signPDFFileByte", base64String);
                                    jsonObj.put("signPDFFilePath", "Your file saved at: " + fileSavePath);

                                    jsonObj.put("msg", "PDF signing done successfully");
                                    jsonObj.put("flag", "true");
                                    jsonObj.put("version", "18");
                                } else {
                                    jsonObj.put("signPDFFileByte", "");
                                    jsonObj.put("signPDFFilePath", "");
                                    jsonObj.put("msg", responseSignPDFFile);
                                    jsonObj.put("flag", "false");
                                    jsonObj.put("version", "18");
                                }
                            } catch (Exception ex) {
                                // Any exception in this branch, including a non-numeric
                                // coordinate, ends in a generic failure reply instead of leaving
                                // signData.
                                ex.printStackTrace();
                                jsonObj.put("signPDFFileByte", "");
                                jsonObj.put("signPDFFilePath", "");
                                jsonObj.put("msg", "PDF signing failed");
                                jsonObj.put("flag", "false");
                                jsonObj.put("version", "18");
                            }
                        }
                    } else {
                        jsonObj.put("msg", "Invalid PKI component usage, please verify website & PKI componet you are useing");
                        jsonObj.put("flag", "false");
                        jsonObj.put("version", "18");
                    }
                }

                // Shared exit for every dispatched operation that did not return early, on both
                // the full and the licence-gated path.
                System.out.println("output ==>" + jsonObj);
                return jsonObj.toString();
            }

            // Reached only when the URL check passed and checkValidityDate returned false.
            jsonObj.put("msg", "Validity Expired");
            jsonObj.put("flag", "false");
            jsonObj.put("version", "18");
            System.out.println("output ==>" + jsonObj);
            return jsonObj.toString();

        } else {
            jsonObj.put("msg", "URL Invalid");
            jsonObj.put("flag", "false");
            jsonObj.put("version", "18");
            System.out.println("output ==>" + jsonObj);
            return jsonObj.toString();

        }
    }

    /**
     * Thin delegate; signData reads a PublicKeyNcode entry from the returned map and sends the
     * remaining entries to the client.
     */
    private Map<String, String> signFormDataDSC(Map FormDataSign, String srno, PKICtrl ctrl) {
        return ctrl.signTextSHA2Form(FormDataSign, srno);
    }

    /**
     * Thin delegate used by the verifyFormDataDSC branch, whose reply is built from the returned
     * map as in the signing case.
     */
    private Map<String, String> verifyFormDataDSC(Map FormDataSign, String publikKey, PKICtrl ctrl) {
        return ctrl.verifyTextSHA2MAP(FormDataSign, publikKey);
    }

    /**
     * Answers GET signservice/ncode with fixed text and runs none of the checks or controller
     * calls that signData does, so a reply shows only that the service is reachable.
     */
    @GET
    @Path("ncode")
    @Produces({"text/plain"})
    public String getExample() {
        return "Success! it is working";
    }

    /**
     * Signs the given text, puts the hash value of the returned map at index 0 and lets
     * getCertificateInfo append the certificate fields after it. The hash is added even when it is
     * null, so the list is never empty and signData's size check passes; a missing hash is caught
     * by signData's index-0 check instead.
     */
    private ArrayList<String> SignText(String dataval, PKICtrl ctrl) throws CertificateException, IOException, NoSuchAlgorithmException, KeyStoreException {
        Map signResult = ctrl.signTextSHA2(dataval);
        String hash = (String) signResult.get("hash");
        ArrayList data = new ArrayList();
        data.add(hash);
        data = getCertificateInfo(ctrl, data);

        if (signResult != null) {
            return data;
        }

        return null;
    }

    /**
     * Appends thirteen certificate entries to data in the fixed order signData reads at indices 1
     * to 13, writing an empty string for any value that is null or empty. A NullPointerException
     * anywhere, for example when the public key string is null, returns data as filled so far,
     * which can be only the hash.
     */
    private ArrayList getCertificateInfo(PKICtrl ctrl, ArrayList data) throws CertificateException, IOException, NoSuchAlgorithmException, KeyStoreException {
        try {
            String crtString = ctrl.getClientCertString();
            System.out.println(":::-------     " + crtString);
            String publicKey = ctrl.getPublicKeyStrFromCertStr(crtString);
            // Index 2 always holds the literal 18; the version variable is not changed afterwards.
            String version = "18";
            String serialNo = "";
            String issuer = "";
            String subject = "";
            String validFrom = "";
            String validTo = "";
            String cnName = "";
            String certClass = "";
            // The length counts characters of the public key's text form, not key bits; a
            // 392-character string gives 392, and a length of 0 leaves pubLength empty.
            Integer publickeylen = publicKey.length();
            String pubLength = "";
            if (!publickeylen.equals("") && publickeylen != 0) {
                pubLength = publickeylen.toString();
            }
            String subjectAlternativeName = "";
            String thumbprint = "";

            if (crtString != null) {
                serialNo = ctrl.getSrNoFromCertStr(crtString);
                issuer = ctrl.getIssuerDNFromCertStr(crtString);
                subject = ctrl.getSubjectDNFromCertStr(crtString);
                validFrom = ctrl.getIssueDateFromCertStr(crtString);
                validTo = ctrl.getExpiryDateFromCertStr(crtString);
                // The CN runs from the first CN= in the subject up to the next comma, keeping the
                // CN= prefix: CN=Test User, O=Org gives CN=Test User. A subject without CN= makes
                // substring(-1) throw StringIndexOutOfBoundsException, which is not caught here
                // and leaves the method.
                String cnPart = subject;
                int cnStart = cnPart.indexOf("CN=");
                cnPart = cnPart.substring(cnStart, cnPart.length());
                int commaIndex = cnPart.indexOf(",");
                // CN may be the last component, with no comma after it
                cnName = commaIndex >= 0 ? cnPart.substring(0, commaIndex) : cnPart;
                thumbprint = ctrl.getThumbprintFromCertStr(crtString);
                // Each entry is a list whose index 1 is read as the name value, and all values are
                // joined with no separator, so a.example.com and b.example.com give
                // a.example.comb.example.com.
                Collection<List<?>> subjeCollection = ctrl.getsubjectAlternativeName(crtString);
                if (subjeCollection != null) {
                    for (List list : subjeCollection) {
                        subjectAlternativeName = subjectAlternativeName + list.get(1);
                    }
                }
                certClass = ctrl.getClassFromCertStr(crtString);
                System.out.println("Cert Class ==> " + certClass);
            }
            // Every field appends exactly one entry, empty when missing, so a run that reaches the
            // end leaves fourteen entries including the hash.
            if ((publicKey != null) && !(publicKey.equalsIgnoreCase(""))) {
                data.add(publicKey);
            } else {
                data.add("");
            }
            if ((version != null) && !(version.equalsIgnoreCase(""))) {
                data.add("18");
            } else {
                data.add("");
            }
            if ((serialNo != null) && !(serialNo.equalsIgnoreCase(""))) {
                data.add(serialNo);
            } else {
                data.add("");
            }
            if ((issuer != null) && !(issuer.equalsIgnoreCase(""))) {
                data.add(issuer);
            } else {
                data.add("");
            }
            if ((subject != null) && !(subject.equalsIgnoreCase(""))) {
                data.add(subject);
            } else {
                data.add("");
            }
            if ((validFrom != null) && !(validFrom.equalsIgnoreCase(""))) {
                data.add(validFrom);
            } else {
                data.add("");
            }
            if ((validTo != null) && !(validTo.equalsIgnoreCase(""))) {
                data.add(validTo);
            } else {
                data.add("");
            }
            if ((cnName != null) && !(cnName.equalsIgnoreCase(""))) {
                data.add(cnName);
            } else {
                data.add("");
            }
            if ((pubLength != null) && !(pubLength.equalsIgnoreCase(""))) {
                data.add(pubLength);
            } else {
                data.add("");
            }
            if ((subjectAlternativeName != null) && !(subjectAlternativeName.equalsIgnoreCase(""))) {
                data.add(subjectAlternativeName);
            } else {
                data.add("");
            }
            if ((thumbprint != null) && !(thumbprint.equalsIgnoreCase(""))) {
                data.add(thumbprint);
            } else {
                data.add("");
            }
            if ((crtString != null) && !(crtString.equalsIgnoreCase(""))) {
                data.add(crtString);
            } else {
                data.add("");
            }
            if ((certClass != null) && !(certClass.equalsIgnoreCase(""))) {
                data.add(certClass);
            } else {
                data.add("");
            }

            return data;
        } catch (NullPointerException ex) {
            ex.printStackTrace();
            return data;
        }
    }

    /**
     * Asks the controller for an input path; an empty or null path gives the sentinel text that
     * signData checks for, otherwise the file is signed to a derived _Sign name through
     * SelectUserFile in mode 0.
     */
    private String signFile(PKICtrl ctrl) throws IOException {
        String OriginalFile = ctrl.selectFile();
        String signedFile = null;
        if (OriginalFile != null && !OriginalFile.equalsIgnoreCase("")) {
            signedFile = SelectUserFile(OriginalFile, ctrl, "0", "signFile");
        } else {
            signedFile = "You have not selected any file";
        }
        return signedFile;
    }

    /**
     * With dataval 0 the output path is derived from data; with 1 the controller supplies it. Only
     * signFile in mode 0 and selectFile in mode 1 call signFileAttachedModeSHA2, while the other
     * method names set the flag true without calling the controller. The output path is returned
     * only when that flag is true, otherwise null, which also covers any dataval other than 0 or
     * 1.
     */
    private String SelectUserFile(String data, PKICtrl ctrl, String dataval, String method) {
        boolean SignedfileValue = false;
        String outputFilePath = "";
        if (dataval.equalsIgnoreCase("0")) {

            // The path must contain a separator, or substring(0, -1) throws. The extension starts
            // at the last dot only if that dot lies after the last separator:
            // /home/u/report.v2.txt gives /home/u, report.v2 and .txt, hence
            // /home/u/report.v2_Sign.txt, while /home/u/my.dir/README has no extension and gives
            // /home/u/my.dir/README_Sign.
            String path = data.substring(0, data.lastIndexOf(File.separatorChar));
            int dot = data.lastIndexOf('.') > data.lastIndexOf(File.separatorChar) ? data.lastIndexOf('.') : data.length();
            String baseName = data.substring(data.lastIndexOf(File.separatorChar) + 1, dot);
            String ext = data.substring(dot);
            if (method.equalsIgnoreCase("signFile")) {
                outputFilePath = path + File.separator + baseName + "_Sign" + ext;
                // The date string stored on the controller from the request's ServerDate is passed
                // along with the input and output paths.
                SignedfileValue = ctrl.signFileAttachedModeSHA2(data, outputFilePath, ctrl.getServer_date());
            } else if (method.equalsIgnoreCase("verifyFile")) {
                outputFilePath = path + File.separator + baseName + "_Verify" + ext;
                SignedfileValue = true;
            } else if (method.equalsIgnoreCase("encryptFile")) {
                outputFilePath = path + File.separator + baseName + "_Encrypt" + ext;
                SignedfileValue = true;
            } else if (method.equalsIgnoreCase("decryptFile")) {
                outputFilePath = path + File.separator + baseName + "_Decrypt" + ext;
                SignedfileValue = true;
            }
        } else if (dataval.equalsIgnoreCase("1")) {
            outputFilePath = ctrl.selectFileToSave();
            if (method.equalsIgnoreCase("selectFile")) {
                SignedfileValue = ctrl.signFileAttachedModeSHA2(data, outputFilePath, ctrl.getServer_date());
            } else {
                SignedfileValue = true;
            }
        }
        if (SignedfileValue) {
            return outputFilePath;
        }
        return null;

    }

    /**
     * Returns the file's text read with FileReader's default charset, or an empty string when the
     * file does not exist or opening fails. The buffer is sized from the byte length and filled by
     * one read, so when several bytes decode to one character the unfilled tail stays as NUL
     * characters: 10 bytes holding 8 characters give a 10-character string ending in two NULs.
     */
    public String fileContentsToString(String file, boolean debug) throws FileNotFoundException, IOException {
        if (debug) {
            System.out.println("Reading File Content START");
        }
        String contents;

        contents = "";

        File f = null;

        try {
            f = new File(file);

            if (f.exists()) {
                FileReader fr = null;

                try {
                    // Create a new FileReader object.
                    fr = new FileReader(f);

                    // Create enough characters to hold the whole file.
                    final char[] buffer = new char[(int) f.length()];

                    // Read the entire file into this char array.
                    fr.read(buffer);

                    contents = new String(buffer);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Closing runs even after a read failure; an IOException from close escapes
                    // the inner block and is caught by the outer one, which skips the END message.
                    if (fr != null) {
                        fr.close();
                    }
                }
            }

            if (debug) {
                System.out.println("Reading File Content END");
            }
        } catch (Exception e) {
            // Errors reaching this catch are printed only in debug mode, and contents keeps
            // whatever was read before the error.
            if (debug) {
                System.out.println("Reading File Content END with error \n" + e);
                e.printStackTrace();
            }
        }

        return contents;
    }

}
