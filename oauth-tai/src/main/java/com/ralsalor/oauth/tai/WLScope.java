/*
 * Describes a named scope with a mandatory flag, which defaults to false when null is passed, and
 * an optional expiration.
 */
package com.ralsalor.oauth.tai;

public class WLScope {


		public String getName() {
			return name;
		}

		public boolean isMandatory() {
			return mandatory;
		}

		public boolean isExpired() {
			if (expiration == null) {
				return false;
			} else {
				// Expiration is compared to the current time in whole seconds since the epoch. A
				// null expiration never expires, and a time equal to now is not yet expired.
				return expiration < System.currentTimeMillis() / 1000;
			}
		}
		
		public WLScope(String name, Boolean mandatory, Long expiration) {
			
			this.name = name;
			if (mandatory != null) {
				this.mandatory = mandatory;
			}
			this.expiration = expiration;
		}


	   @Override
	   public String toString(){
	      return new StringBuilder().append("name=").append(name).append(", ")
	                                .append("exp=").append(expiration).append(", ")
	                                .append("mandatory=").append(mandatory).toString();
	   
	   }

	  private String name = null;
	  private boolean mandatory = false;
	  private Long expiration = null;
}
