package com.dalsadex.pki.crl;

import java.util.ArrayList;
import java.util.List;

public class Test {
    public static void main(String args[])
    {
        System.out.println("CRL validation Start:");
        String crlDP = "[1]CRL Distribution PointDistribution Point Name:Full Name:URL=http://10.0.65.65/crl_2794.crl[2]CRL Distribution PointDistribution Point Name:Full Name:URL=http://crl.example/crl_2794.crl";
        List list = Test.getCRLURL(crlDP);
        System.out.println("CRL Validation END:"+list.size());
        System.out.println("Address :"+list.get(0));
    }
    /**
     * Returns each "http" URL up to and including the next ".crl" (in any case) in the text, in order
     * of appearance, keeping only those whose host passes the filter below. An "http" with no ".crl"
     * after it ends the search.
     */
    public static List getCRLURL(String crl)
    {
        String findStr = "http";
        int lastIndex = 0;
        int count = 0;
        String tempCrl="";
        List <String> urls = new ArrayList<String>();
        while(lastIndex != -1){
            lastIndex = crl.indexOf(findStr,lastIndex);
            if (lastIndex>=0)
            {
                int crlEnd = crl.toLowerCase().indexOf(".crl",lastIndex);
                if (crlEnd < 0)
                    break;
                tempCrl = crl.substring(lastIndex,crlEnd+4);

                String hostAndPath = tempCrl.substring(tempCrl.indexOf("//") + 2);
                // The host is the text between "//" and the next "/" after it.
                String address = tempCrl.substring(tempCrl.indexOf("//") + 2, (tempCrl.indexOf("//") + 2) + hostAndPath.indexOf("/"));
                System.out.println("Address :"+address);
                // Only URLs whose host is a name, not an IP address, are kept
                if (!Utilities.isIpAddress(address))
                    urls.add(tempCrl);
                System.out.println("CRL URL :"+tempCrl);
            }

            if(lastIndex != -1){
                count ++;
                // Resume the search just past the URL taken, so the same URL is not matched twice.
                lastIndex += tempCrl.length();
            }
        }

       return urls;
    }



}
