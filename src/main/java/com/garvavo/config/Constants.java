package com.garvavo.config;

/**
 * The two base URLs share one host, so changing the host means editing both format arguments.
 */
public class Constants {
   /**
    * Produces the host followed by "/MyTmdWebApi/api", with no trailing slash.
    */
   public static final String API_BASE_URL = String.format("%s/MyTmdWebApi/api", new Object[]{"https://www.clinic-portal.example"});
   public static final String AUTHENTICATION_BASE_URL = String.format("%s/Auth", new Object[]{"https://www.clinic-portal.example"});
}
