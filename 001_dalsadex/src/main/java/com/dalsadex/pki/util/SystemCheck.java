package com.dalsadex.pki.util;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class SystemCheck {
	private static final boolean checkExpiryDate = true;
	private static final boolean isLiveComponent = true;
	private static final String expiryDate = "16/04/2018";
	/**
	 * 1000*60*5 = 300000 ms, which is a five-minute tolerance each way.
	 */
	private static final long timeDiffAllow = 1000*60*5;
	/**
	 * Entries are compared case-insensitively with protocol + "://" + host. Ports and paths never
	 * take part, and http and https count as different entries.
	 */
	private static final String[] urls = {
		"http://127.0.0.0",
		"http://127.0.0.1",
		"http://localhost",
		"http://192.168.40.83",
		"http://192.168.40.76",	
		"http://203.0.113.10",
		"http://203.0.113.11",	
		"https://203.0.113.11",	
		"http://203.0.113.12",
		"https://203.0.113.12",
		"http://portal-one.example",
		"https://portal-one.example",
		"http://portal-two.example",
		"https://portal-two.example",
		"http://203.0.113.13",
		"https://203.0.113.13",
		"http://203.0.113.14",
		"https://203.0.113.14"
	};
	// second licence list: protocol://host in upper case
	private static final String[] urlsNcodeLicense = {
	};
	
	public static final String getExpiryDate(){
		return expiryDate;
	}
	
	public static final String[] getUrls(){
		// Returns a copy, so callers cannot change the internal list.
		return urls.clone();
	}
	
	public static final List<String> getUrlsNcodeLicense(){
		// Arrays.asList gives a fixed-size view backed by the array. This list is currently empty.
		return Arrays.asList(urlsNcodeLicense);
	}
	
	public static final boolean isComponentExpired(){
		// The current time is formatted and then parsed back through DateUtility, so both dates go
		// through the same parser.
		return isComponentExpired(DateUtility.getDateStringFromDate(new Date(), "dd/MM/yyyy HH:mm Z"));
	}
	
	public static final boolean validateURL(URL url){
		boolean isValid = false;
		String toCompare = url.getProtocol() + "://" + url.getHost();
		System.out.println(toCompare);
		String loopUrl = null;
		for (int i=0; i < urls.length; i++){
			loopUrl = urls[i];
			if (loopUrl.equalsIgnoreCase(toCompare)){
				isValid = true;
				break;
			}
		}
		return isValid;
	}
	
	public static final String getJavaVersion(){
		return System.getProperties().getProperty("java.version");
	}
	
	public static final String getJavaRuntimeVersion(){
		return System.getProperties().getProperty("java.runtime.version");
	}
	
	public static final boolean isOSWindows(){
		String osName = System.getProperties().getProperty("os.name");
		return (osName.toLowerCase().indexOf("windows") >= 0);
	}
	
	/**
	 * The component counts as expired unless the expiry time is strictly later than the given
	 * date. Equal times count as expired.
	 */
	public static final boolean isComponentExpired(String servDate){
		long curTime = 0;
		long expireTime = 0;
		boolean isExpired = true;
		
		try {
			Date serv_Date=null;
			Date expiry_Date=null;
			serv_Date = DateUtility.getDateFromString(servDate);						
			expiry_Date = DateUtility.getDateFromString(expiryDate);
			System.out.println("Date Parsed OK.");
			curTime = serv_Date.getTime();
			expireTime = expiry_Date.getTime();
			System.out.println("Expire Time :" + expireTime);
			System.out.println("Curr Time :"+ curTime);
			System.out.println("Check if expire :" + (expireTime > curTime));
			if(expireTime > curTime) {			
				isExpired = false;
			}else{			
				isExpired = true;
			}
			System.out.println("isExpired:" + isExpired);
		} catch ( Exception ex ) {
			ex.printStackTrace();
			isExpired = true;
		}		
		System.out.println("isExpired:" + isExpired);
		return  isExpired;
	}
	
	public static void main(String[] s){
		try {
			URL u = new URL("http://workstation.example");
			System.out.println(validateURL(u));			
		} catch (MalformedURLException ex){
			ex.printStackTrace();
		}
	}
	
	public static final boolean validateTimeDifference(String serverDateString){
		boolean ret = false;
		Date servDate=null;
		long timeDiff = 0;
		Date clientDate = new Date();
		try{				
			servDate = DateUtility.getDateFromString(serverDateString);			
			timeDiff = ( servDate.getTime() - clientDate.getTime());
			// The accepted window is (-300000, 300000] ms of server minus client. A server exactly
			// five minutes ahead passes; one exactly five minutes behind fails. The printed
			// minutes are cut toward zero by integer division.
			if (timeDiff > (0-timeDiffAllow) && timeDiff <= (timeDiffAllow)){
				ret = true;
				System.out.print("Time Difference between Server & client is Valid." + timeDiff/60000 + " Minutes.");
			} else {
				ret = false;
				System.out.print("Error : Time Difference between Server & client is too high. :" + timeDiff/60000 + " Minutes.");
			}
		}catch(Exception ex){
			ret = false;
		}
		return ret;
	}
}
