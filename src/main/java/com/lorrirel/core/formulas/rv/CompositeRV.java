/*
 * Holds a list of sub-values, but its constructor always throws NotImplementedException, so no
 * instance can be built through it. getError reports that a composite type was not expected, and
 * getType and redeem return null.
 */
package com.lorrirel.core.formulas.rv;

import com.google.api.client.util.Lists;

import java.util.List;

import org.apache.commons.lang.NotImplementedException;
import org.apache.commons.lang.StringUtils;

public class CompositeRV extends ReturnValue
{
    private List<ReturnValue> returnValues;

    public CompositeRV(String text, ReturnValue first, ReturnValue other)
    {
        super(text);
        throw new NotImplementedException("This class shouldn't be used anymore.");
    }

    @Override
    public StringBuilder redeem(StringBuilder sb)
    {
        return null;
    }

    @Override
    public String toString()
    {
        return "[" + StringUtils.join(returnValues, ",") + "]";
    }

    private final static <T> List<T> intersection(List<T> list1, List<T> list2) {
        if (list1 == null || list2 == null)
            return Lists.newArrayList();
        List<T> list = Lists.newArrayList(list1);
        list1.retainAll(list2);
        return list1;
    }

    @Override
    public ReturnType getType()
    {
        return null;
    }

    @Override
    public String getError()
    {
        // The message ends with this node's own source text, so the user sees which formula held
        // the composite.
        return "Error while parsing. Composite type unexpected. Formula:" + getText();
    }
}
