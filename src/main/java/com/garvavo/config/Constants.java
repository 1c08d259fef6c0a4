package com.garvavo.config;

/**
 * The two base URLs share one host, read from the system property "garvavo.host" with the given
 * address as its default.
 */
public class Constants {
   private static final String HOST = System.getProperty("garvavo.host", "https://www.clinic-portal.example");
   /**
    * Produces the host followed by "/MyTmdWebApi/api", with no trailing slash.
    */
   public static final String API_BASE_URL = String.format("%s/MyTmdWebApi/api", HOST);
   public static final String AUTHENTICATION_BASE_URL = String.format("%s/Auth", HOST);
   /**
    * The single sign-on issuer, read from the system property "garvavo.issuer" with the given
    * address as its default.
    */
   public static final String SSO_ISSUER_URL = System.getProperty("garvavo.issuer", "https://id.portal.example");
}
