package com.lorrirel.core.renderer2;

import com.google.common.base.Objects;
import com.lorrirel.spi.SpiUtils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import org.apache.commons.lang3.StringUtils;

/**
 * Cell text has the form "username;type;key;title", and type is "user" or "group".
 */
public class ConfluenceUserRenderer extends BasicRenderer
{
    private SpiUtils spiUtils;

    public ConfluenceUserRenderer(SpiUtils spiUtils)
    {
        super(spiUtils);
        this.spiUtils = spiUtils;
    }

    @Override
    public String getKey()
    {
        return "confluenceuser";
    }

    @Override
    public int likes(int columnIndex, int type, String columnName)
    {
        // Accept VARCHAR and LONGVARCHAR
        return (type == Types.VARCHAR || type == Types.LONGVARCHAR) ? 1 : 0;
    }

    /**
     * The parent swallows read errors, so a failed read arrives here as null and stays null.
     */
    @Override
    public String getRawValueFromResultSet(ResultSet rs, String columnName) throws SQLException
    {
        String value = super.getRawValueFromResultSet(rs, columnName);
        return checkUserAndReformat(value);
    }

    /**
     * Empty tokens keep their slot, so ";;k1" gives the key "k1" with no username and no type.
     * With "u1" and no type, "u1" is tried as a username first and then as a group name.
     */
    private String checkUserAndReformat(String value)
    {
        if (StringUtils.isBlank(value))
        {
            return null;
        }
        else
        {
            String[] parts = StringUtils.splitPreserveAllTokens(value, ";");
            String username = parts.length > 0 ? parts[0] : null;
            String type = parts.length > 1 ? parts[1] : null;
            String key = parts.length > 2 ? parts[2] : null;
            String title = parts.length > 3 ? parts[3] : null; // We don't use it for now

            SpiUtils.User user = null;

            // If we have a type, it should match the kind of method we use. If not... don't do anything. But we might have a group...
            if (Objects.equal(type, "user") || StringUtils.isBlank(type))
            {
                if (StringUtils.isNotBlank(key))
                {
                    user = spiUtils.getUserByKey(key);
                }

                if (user == null && StringUtils.isNotBlank(username))
                {
                    user = spiUtils.getUserByUsername(username);
                }
            }

            // If we have a user, return a nicely formatted username.
            if (user != null)
            {
                // The output always has four fields with type "user". Any incoming title is
                // replaced by the full name.
                StringBuilder sb = new StringBuilder();
                sb.append(user.username).append(";").append("user").append(";");
                sb.append(user.key).append(";");
                sb.append(user.fullName);
                return sb.toString();
            }

            String group = null;

            // If we don't have a user, maybe we have a group
            if (Objects.equal(type, "group") || StringUtils.isBlank(type))
            {
                if (StringUtils.isNotBlank(username))
                {
                    group = spiUtils.getGroup(username);
                }
            }

            // If we have a group, return a nicely formatted group.
            if (group != null)
            {
                StringBuilder sb = new StringBuilder();
                sb.append(group).append(";").append("group");
                return sb.toString();
            }
            // Values that resolve to nothing are returned unchanged, not nulled.
            return value;
        }
    }

    /**
     * Saving applies the same normalisation, so stored text matches what a read would produce.
     */
    @Override
    public Object getSqlValue(String value)
    {
        return checkUserAndReformat(value);
    }

}
