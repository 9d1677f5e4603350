/*
 * Holds one configured query: its SQL text, platform, metric path, schema, description, an
 * optional row processor name and per-column regex processor maps. The constructor turns empty
 * strings into null and replaces a null processor map with an empty one. Setters store values
 * unchanged, except setRowProcesssor, which trims its input and maps blank input to null.
 */
package com.sl.surveyor.data.source;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

public class SqlQuery {
  private String platform = null;
  private String metricPath = null;
  private String schema = null;
  private String sql;
  /**
   * Keyed by column name; each LinkedHashMap keeps its pattern pairs in insertion order.
   */
  private Map<String, LinkedHashMap<Pattern, Pattern>> columnProcessors;
  private String description;
  private String rowProcessor;

  public static Pattern NULL_PATTERN = Pattern.compile("");
  
  public SqlQuery(String platform, String metric, String sql, String schema, String desc, 
                  Map<String, LinkedHashMap<Pattern, Pattern>> columnProcessors, String rowProcessor) {
    this.sql = sql;
    this.description = desc;
    
    // Only metric, platform and schema get the empty-to-null treatment; sql and desc are kept as
    // given.
    if (metric != null && metric.length() > 0) {
      metricPath = metric;
    }
    if (platform != null && platform.length() > 0) {
      this.platform = platform;
    }
    if (schema != null && schema.length() > 0) {
      this.schema = schema;
    }
    this.columnProcessors = columnProcessors;
    if(this.columnProcessors == null) {
      this.columnProcessors = new HashMap<String, LinkedHashMap<Pattern, Pattern>>();
    }
    this.rowProcessor = rowProcessor;
  }
  
  /**
   * Passes the other query's processor map reference through, so both instances share the same
   * map.
   */
  public SqlQuery(SqlQuery other) {
    this(other.getPlatform(), other.getMetricPath(), other.getSql(), other.getSchema(), 
         other.getDescription(), other.getProcessors(), other.getRowProcessor());
  }

  public String getPlatform() {
    return platform;
  }

  public void setPlatform(String platform) {
    this.platform = platform;
  }

  public String getMetricPath() {
    return metricPath;
  }

  /**
   * Returns the same value as getMetricPath.
   */
  public String getQueryName() {
    return metricPath;
  }

  public void setMetricPath(String metricPath) {
    this.metricPath = metricPath;
  }
  
  public String getSql() {
    return sql;
  }
  
  public String getSchema() {
    return schema;
  }

  public Map<String, LinkedHashMap<Pattern, Pattern>> getProcessors() {
    return columnProcessors;
  }

  public void setProcessors(Map<String, LinkedHashMap<Pattern, Pattern>> colProcessor) {
    this.columnProcessors = colProcessor;
  }

  public void setSql(String sql) {
    this.sql = sql;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }
  
  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder("(");
    if (metricPath != null) {
      sb.append("metric=" + metricPath + ", ");
    }
    if (platform != null) {
      sb.append("platform=" + platform + ", ");
    }
    if (description != null) {
      sb.append("desc=" + description + ", ");
    }
    if (rowProcessor != null) {
      sb.append("row-proc=" + rowProcessor + ", ");
    }
    // Schema is always printed, and shows as schema=null when unset.
    sb.append("schema=").append(schema).append(")");

    return sb.toString();
  }

  /**
   * An empty regex returns the shared NULL_PATTERN instance instead of compiling a new pattern.
   */
  public static Pattern createPattern(String regex) {
    if (regex.length() == 0) {
      return NULL_PATTERN;
    }
    return Pattern.compile(regex);
  }

  /**
   * Reads and writes the sql field, so these accessors and getSql/setSql always agree.
   */
  public String getDatasourceCondition() {
    return sql;
  }

  public void setDatasourceCondition(String val) {
    this.sql = val;
  }

  /**
   * Backed by the description field, shared with getDescription/setDescription.
   */
  public String getObjectCondition() {
    return description;
  }

  public void setObjectCondition(String val) {
    this.description = val;
  }
  
  public String getRowProcessor() {
    return rowProcessor;
  }
  
  public void setRowProcesssor(String rowProcessor) {
    if (rowProcessor != null) {
      rowProcessor = rowProcessor.trim();
      if (rowProcessor.length() == 0) {
        rowProcessor = null;
      }
    }
    this.rowProcessor = rowProcessor;
  }
}
