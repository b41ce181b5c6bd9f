package com.lorrirel.core.utils;

import com.lorrirel.core.api.exception.RestErrorMessage;
import com.lorrirel.core.api.exception.RestFlowControlException;

/**
 * An exception that errors on the side of the provisioning API
 */
public class ProvisioningAPINoAccountException extends RestFlowControlException {

    public ProvisioningAPINoAccountException() {
        super("Please create the account first");
    }


    @Override
    public RestErrorMessage toRestErrorMessage() {
        // No HTTP status is passed here, unlike in ProvisioningAPIUnavailableException.
        return new RestErrorMessage(RestErrorMessage.ErrorType.PROVISIONING_API_NO_ACCOUNT, this.getMessage(), null);
    }
}
