/*
 * Holds the result of an authentication as plain fields that are set and read through accessors.
 * It does no checking or parsing itself, so each field stays at its Java default (null, false or
 * 0) until a setter runs.
 */
package com.sun.cds.shopping.proxy.data;

public class AuthenticationResponse {
	
        /**
         * The value that ExtendedAuthenticationResponse.getAuthKey returns from its wrapped
         * instance.
         */
        private String authKey;
	/**
	 * Set independently of authKey; nothing here clears one when the other is set.
	 */
	private String errorCode;
	private String errorMessage;
        /**
         * The three flags read false until set, so an unset flag cannot be told apart from an
         * explicit false.
         */
        private boolean isAnonymous;
        private boolean isProvisioned;
        private boolean isTestRole;
        private String localeCode;
        private String symmetricKey;
        /**
         * An int that reads 0 until set, so a deviceId of 0 may mean either not set or set to 0.
         */
        private int deviceId;
        
       
        
        public String getSymmetricKey() {
            return symmetricKey;
        }
        /**
         * @param symmetricKey
         */
        public void setSymmetricKey(String symmetricKey) {
            this.symmetricKey = symmetricKey;
        }
        /**
         * @param errorCode
         */
        public void setErrorCode(String errorCode) {
		this.errorCode = errorCode;
	}
        
        /**
         * @return errorCode
         */
        public String getErrorCode() {
		return errorCode;
	}
        
	/**
	 * @param errorMessage
	 */
	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}
	
	/**
	 * @return ErrorMessage
	 */
	public String getErrorMessage() {
		return errorMessage;
	}


	/**
	 * @param authKey
	 */
	public void setAuthKey(String authKey) {
		this.authKey = authKey;
	}
	
	/**
	 * @return authKey
	 */
	public String getAuthKey() {
		return authKey;
	}
        /**
         * @param deviceId
         */
        public void setDeviceId( int deviceId )
        {
            this.deviceId = deviceId;
        }
        /**
         * @return deviceId
         */
        public int getDeviceId()
        {
            return deviceId;
        }

        public void setIsAnonymous(boolean isAnonymous) {
            this.isAnonymous = isAnonymous;
        }
        
        /**
         * Getter names such as isIsAnonymous follow the bean pattern of "is" plus the field name.
         */
        public boolean isIsAnonymous() {
            return isAnonymous;
        }
        
        public void setIsProvisioned(boolean isProvisioned) {
            this.isProvisioned = isProvisioned;
        }
        
        public boolean isIsProvisioned() {
            return isProvisioned;
        }
        
        public void setIsTestRole(boolean isTestRole) {
            this.isTestRole = isTestRole;
        }
        
        public boolean isIsTestRole() {
            return isTestRole;
        }
        
        public void setLocaleCode(String localeCode) {
            this.localeCode = localeCode;
        }
        
        public String getLocaleCode() {
            return localeCode;
        }
}
