package com.ibm.mobile.services.core;

/**
 * This interface accesses information regarding the current user that is logged in.
 */
public interface IBMCurrentUser {

   /**
    * Gets the unique user identifier for the current user.
    * 
    * @return a String containing the user identifier.
    */
   public String getUuid();

   /**
    * Gets the Security provider that secures this user instance.
    * 
    * @return the security provider that authenticated this user
    */
   public IBMBluemix.IBMSecurityProvider getSecurityProvider();

   /**
    * Gets the security token used to access this user.
    * 
    * @return the security token that authenticated this user
    */
   public String getSecurityToken();

}
