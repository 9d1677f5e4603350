/*
 * Unchecked exception that carries the Datasource it concerns along with a message and an optional
 * cause, so callers need not declare it.
 */
package com.sl.surveyor.data.source;

public class DatasourceException extends RuntimeException
{
    private static final long serialVersionUID = 1L;
    
    /**
     * Package-private, so code in this package can read or replace it without the accessors.
     */
    Datasource datasource;
    
    public DatasourceException(String msg, Datasource ds)
    {
        super(msg);
        datasource = ds;
    }

    public DatasourceException(String msg, Throwable cause, Datasource ds)
    {
        super(msg, cause);
        datasource = ds;
    }

    public Datasource getDatasource()
    {
        return datasource;
    }

    public void setDatasource(Datasource datasource)
    {
        this.datasource = datasource;
    }
}
