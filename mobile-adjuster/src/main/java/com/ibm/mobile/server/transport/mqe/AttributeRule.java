package com.ibm.mobile.server.transport.mqe;

import com.ibm.mqe.MQeAttribute;
import com.ibm.mqe.MQeException;
import com.ibm.mqe.MQeRule;

public class AttributeRule extends MQeRule {

    public static short[] version = {1,0,0};
    protected String[] cryptors = { "XOR", "DES", "3DES", "RC4", "RC6", "MARS" };
    
    // Copy this rule
    public MQeRule newRule(Object owner, MQeRule thisRule) throws Exception {
        if (thisRule == null) {
            return this;
        }
        return super.newRule(owner, thisRule);
    }

    // Compare this existing rule with the rule supplied in the permit operation
    public boolean equals(Object parameter) {
        int x = mask(parameter);

        switch(x & 0x44) {
        case 64:                // only the owner has an authenticator
            return false;
        case 68:                // both have an authenticator  
            MQeAttribute ownerAuth = (MQeAttribute)owner;
            MQeAttribute parameterAuth = (MQeAttribute)parameter;

            if (!(ownerAuth.getAuthenticator().type()).equals(parameterAuth.getAuthenticator().type())) {
            return false;
            }
            break;
        }

        switch(x & 0x22) {
        case 32:                // only the owner has a Cryptor
            return false;
        case 34:                // both have a Cryptor 
            String OwnerSecLevel =((MQeAttribute)owner).getCryptor().securityLevel();
            String NewSecLevel =((MQeAttribute)parameter).getCryptor().securityLevel();

            int i;
            for (i=0;i<cryptors.length;i++){
                if (OwnerSecLevel.equals(cryptors[i])) {
                    break;
                }
            }
            if(i > 1) {  // anything stronger than DES needs at least 3DES
               i = 2;
            }

            for (;i<cryptors.length;i++){
               if (NewSecLevel.equals(cryptors[i])) {
                  break;
               }
            }
            if (i >= cryptors.length) {
                return false;
            }
            break;
        }

        switch(x & 0x11) {
        case 17:                // both have a compressor  
        case 16:                // only the owner has a compressor
        case 1:                 // only the parameter has a compressor
        case 0:                 // neither has a compressor
            return true;
        }
        return true;
    }

    // Find which (if any) parts of the attribute are in the rule 
    public int mask(Object parameter) {
        int Result = 0;

        if (owner instanceof MQeAttribute) {
            MQeAttribute OwnerAttribute = (MQeAttribute)owner;

            if (OwnerAttribute.getAuthenticator() != null) {
                Result = Result + 64; // 0x40 authenticator in owner
            }

            if (OwnerAttribute.getCryptor() != null) { 
                Result = Result + 32; // 0x20  cryptor in owner
            }

            if (OwnerAttribute.getCompressor() != null) {
                Result = Result + 16; // eg 0x10 Compressor in owner
            }
        }

        if (parameter instanceof MQeAttribute ) {
            MQeAttribute ParamAttribute = (MQeAttribute)parameter;

            if (ParamAttribute.getAuthenticator() != null) {
                Result = Result + 4; // 0x04 authenticator in parameter
            }

            if (ParamAttribute.getCryptor()!=null) {
                Result = Result + 2; // 0x02 cryptor in parameter
            }

            if (ParamAttribute.getCompressor() != null) {
                Result++; // 0x01 Compressor in Parameter
            } 
        }
        return Result;
    }


    // Permit everything except returning an attribute with a changed authenticator or cryptor level.
    public Object permit(Object owner, Object from, Object to) throws Exception {
        if ((owner instanceof MQeAttribute) && (to instanceof MQeAttribute)) {
            int x = mask(to);

            if ((x & 0x44)== 0x44)
                replaceAuthenticator(to);   

            if ((x & 0x22)== 0x22)
                replaceCryptor(to);
        
            if ((x & 0x11)== 0x11)
                replaceCompressor(to);
            
            if (((x & 0x44)!= 0x40) && ((x & 0x22) != 0x20)) {
                return to;
            }
        }
        throw new MQeException(13,"Disallowed by rule");
    }

    protected void replaceAuthenticator(Object to) throws Exception {
        if (((MQeAttribute)owner).getAuthenticator().authenticatedID() != null) {
            throw new MQeException(13,"Disallowed by rule");
        }
    }

    protected void replaceCryptor(Object to) throws Exception {
        String FromSecLevel =((MQeAttribute)owner).getCryptor().securityLevel();
        String ToSecLevel =((MQeAttribute)to).getCryptor().securityLevel();

        if (ToSecLevel.equals("XOR")) { 
            for (int j=1;j<cryptors.length;j++){
                if (FromSecLevel.equals(cryptors[j])) {
                    throw new MQeException(13,"Disallowed by rule");
                }
            }
        }

        if (ToSecLevel.equals("DES")) { 
            for (int j=2;j<cryptors.length;j++){
                if (FromSecLevel.equals(cryptors[j])) {
                    throw new MQeException(13,"Disallowed by rule");
                }
            }
            return;
        }
    
    }

    protected void replaceCompressor(Object To) throws Exception { 
    }
}
