/*
 * Signals that a user parameter is missing, keeping the whole parameter list and the missing name,
 * and reports a fill-user-parameters error whose entity also exposes that list.
 */
package com.lorrirel.core.api.exception;

import com.lorrirel.core.model.UserParameter;

import java.util.List;

public class MissingUserParametersException extends RestFlowControlException
{
    private List<UserParameter> userParameters;
    private final String userParameterName;

    public MissingUserParametersException(List<UserParameter> userParameters, String userParameterName)
    {
        super("Missing user parameter: " + userParameterName);
        this.userParameters = userParameters;
        this.userParameterName = userParameterName;
    }

    public String getUserParameterName() {
        return userParameterName;
    }

    public List<UserParameter> getUserParameters()
    {
        return userParameters;
    }

    @Override
    public RestErrorMessage toRestErrorMessage() {
        // Copying into a local lets the anonymous class declare its own userParameters field
        // without that field's initializer referring to itself.
        final List<UserParameter> parameters = userParameters;
        return new RestErrorMessage(RestErrorMessage.ErrorType.FILL_USER_PARAMETERS, getMessage(), null){
            public final List<UserParameter> userParameters = parameters;
        };
    }
}
