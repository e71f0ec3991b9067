// Stand-in for Login with Amazon's stored profile row: the columns of the "Profile" table and one
// row's values.
package com.amazon.identity.auth.device.dataobject;

import java.util.Date;

/**
 * Names the four columns of the Profile table in ProfileColumn order, and holds one row's values
 * through setters.
 */
public class Profile {
    public enum ProfileColumn {
        ID("Id"),
        APP_ID("AppId"),
        EXPIRATION_TIME("ExpirationTime"),
        DATA("Data");

        public final String columnName;

        ProfileColumn(String columnName) {
            this.columnName = columnName;
        }
    }

    public static final String[] columns = {
            ProfileColumn.ID.columnName,
            ProfileColumn.APP_ID.columnName,
            ProfileColumn.EXPIRATION_TIME.columnName,
            ProfileColumn.DATA.columnName
    };

    private long id;
    private String appId;
    private Date expirationTime;
    private String data;

    public void setId(long id) {
        this.id = id;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setExpirationTime(Date expirationTime) {
        this.expirationTime = expirationTime;
    }

    public void setData(String data) {
        this.data = data;
    }
}
