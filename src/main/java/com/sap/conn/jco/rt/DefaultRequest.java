/*
 * Creates one AbapFunction per request from the template and lets responses view that function.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoFunctionTemplate;
import com.sap.conn.jco.JCoRequest;
import com.sap.conn.jco.JCoResponse;

/**
 * A request carries a function call; its response gives the output of that same call.
 */
public class DefaultRequest implements JCoRequest
{
    final AbapFunction function;

    DefaultRequest(JCoFunctionTemplate template)
    {
        function = new AbapFunction(template);
    }

    public JCoResponse getResponse()
    {
        // Each call makes a new Response over the same function object, so all responses of one
        // request see the same data.
        return new Response(function);
    }

    /** The output lists of the request's function. */
    static class Response implements JCoResponse
    {
        final AbapFunction function;

        Response(AbapFunction function)
        {
            this.function = function;
        }
    }
}
