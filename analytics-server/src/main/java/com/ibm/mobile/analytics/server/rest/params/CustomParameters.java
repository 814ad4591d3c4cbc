/*
 * Holds the settings of a custom chart query and turns its filters array into an Elasticsearch
 * bool filter. valueOf fills the object from JSON, and the JSONArray and JSONObject fields go
 * through the named string deserializers. getCustomFilter reads each filter entry's field name,
 * value and operator, and adds a must or must-not term, exists or range clause; a missing or empty
 * array gives a match-all clause instead. getAsJsonObject and getElasticsearchObject flatten the
 * chart settings into a new JSON map, and the second one drops the id. The sort field and sort
 * order are read from chartProperties, with timestamp and descending as the defaults.
 */
package com.ibm.mobile.analytics.server.rest.params;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.mobile.analytics.sdk.constants.CustomDataConstants;
import com.ibm.mobile.analytics.server.rest.params.serializers.StringToJSONArrayDeserializer;
import com.ibm.mobile.analytics.server.rest.params.serializers.StringToJSONObjectDeserializer;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

import org.elasticsearch.index.query.BoolFilterBuilder;
import org.elasticsearch.index.query.FilterBuilders;
import org.elasticsearch.search.sort.SortOrder;

/**
 * Request parameters used by mobile app custom charts
 */
public class CustomParameters extends FilterParameters
{

    /**
     * Title used for identifying saved custom queries
     */
    private String title            = null;

    /**
     * The type of custom event
     */
    private String customEventType  = null;
    
    /**
     * Custom chart type
     */
    private String customChartType  = null;

    /**
     * The field used for the x-axis and splitting data against the y-axis
     */
    private String customXAxis      = null;

    /**
     * The field used for the y-axis and split data against the x-axis
     */
    private String customYAxis      = null;

    /**
     * for link nodes, the field for the source node
     */
    private String source           = null;
    
    /**
     * for link nodes, the field for the destination node
     */
    private String dest             = null;

    /**
     * for link nodes, the field for the id
     */
    private String id               = null;

    /**
     * for Word Cloud charts
     */
    private String term             = null;
    
    /**
     * The user ID that created the query
     */
    private String creatorUserID    = null;

    
    /**
     * Custom set of filters logically ANDed against any standard filters
     */
    @JsonDeserialize(using = StringToJSONArrayDeserializer.class, as = JSONArray.class)
    private JSONArray filters         = null;
    
    /**
     * Used with Word Cloud charts
     */
    @JsonDeserialize(using = StringToJSONArrayDeserializer.class, as = JSONArray.class)
    private JSONArray terms= null;
    
    /**
     * Used with charts
     */
    @JsonDeserialize(using = StringToJSONObjectDeserializer.class, as = JSONObject.class)
    private JSONObject chartProperties = null;
    
    /**
     * Used with charts summarizing metrics
     */
    @JsonDeserialize(using = StringToJSONArrayDeserializer.class, as = JSONArray.class)
    private JSONArray metrics  = null;
    
    /**
     * Used with tables
     */
    @JsonDeserialize(using = StringToJSONArrayDeserializer.class, as = JSONArray.class)
    private JSONArray tableColumns  = null;
    
    /**
     * Timestamp of the query
     */
    private Long timestamp = null;
    
    /**
     * format of the query results
     */
    private String format = "json";
    

    /**
     * Jackson needs this no-argument constructor to create the object in valueOf before it sets
     * the fields.
     */
    public CustomParameters(){super();}

    /**
     * Each array element must be a JSONObject with string values under "filter", "filterValue" and
     * "filterOperator"; all the clauses are added to one bool filter, so they are ANDed. For
     * example, {filter:"level", filterValue:"ERROR", filterOperator:"not_equals"} adds a mustNot
     * term clause on level = ERROR.
     */
    public BoolFilterBuilder  getCustomFilter()
    {
        JSONArray customFilters = getFilters();
        
        BoolFilterBuilder filter = FilterBuilders.boolFilter();

        // With no custom filters, a match-all clause keeps the bool filter from being empty, so
        // ANDing it with other filters leaves their result unchanged.
        if ((customFilters == null) || (customFilters.isEmpty()))
        {
            filter.must(FilterBuilders.matchAllFilter());        
            return filter;
        }
        else
        { 
            for (int i=0; i< customFilters.size(); i++) {
              
                // An element that is not a JSONObject fails this cast with a ClassCastException.
                JSONObject customFilter = (JSONObject) customFilters.get(i);
                
                // Get the three components of the filter.
                String filterName     = (String) customFilter.get("filter");
                String filterValue    = (String) customFilter.get("filterValue");
                // filterOperator is compared with equals below, so each entry needs this key.
                String filterOperator = (String) customFilter.get("filterOperator");
                
                // Process the filter based on the operator.
                if (filterOperator.equals("equals")) {
                    filter.must(FilterBuilders.termFilter(filterName, filterValue));
                } else if (filterOperator.equals("not_equals")) {
                    filter.mustNot(FilterBuilders.termFilter(filterName, filterValue));
                } else if (filterOperator.equals("exists")) {
                    // The exists and not_exists operators test only whether the field is present,
                    // and filterValue is not used.
                    filter.must(FilterBuilders.existsFilter(filterName));
                } else if (filterOperator.equals("not_exists")) {
                    filter.mustNot(FilterBuilders.existsFilter(filterName));
                } else if (filterOperator.equals("greater_than")) {
                    // Range bounds are passed as the raw string taken from the request;
                    // "greater_than" with value "5" sets a gt bound of "5" on that field.
                    filter.must(FilterBuilders.rangeFilter(filterName).gt(filterValue));
                } else if (filterOperator.equals("greater_than_or_equal")) {
                    filter.must(FilterBuilders.rangeFilter(filterName).gte(filterValue));
                } else if (filterOperator.equals("less_than")) {
                    filter.must(FilterBuilders.rangeFilter(filterName).lt(filterValue));
                } else if (filterOperator.equals("less_than_or_equal")) {
                    filter.must(FilterBuilders.rangeFilter(filterName).lte(filterValue));
                } else if (filterOperator.equals("customFilter")) {
                    // Script filters supplied in request parameters are not accepted.
                    JSONObject err = new JSONObject();
                    // A customFilter entry anywhere in the array ends the whole build with a 400
                    // response whose body is {"err": "..."}, even when the earlier entries were
                    // valid.
                    err.put("err", "Unsupported filter operator: customFilter");
                    throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST).entity(err.toString()).build());
                }
            } // for loop
            
            return filter;
            
        } // If filter is not empty.
    }
   
    /**
     * Builds a new map on every call. The JSON arrays and the object go in as nested JSON values,
     * not strings. creatorUserID, terms and format are not included.
     */
    public JSONObject getAsJsonObject()
    {
    	JSONObject map = new JSONObject();
    	map.put("title",title);
    	map.put("customEventType", customEventType);
    	map.put("customChartType", customChartType);
    	map.put("customXAxis", customXAxis);
    	map.put("customYAxis", customYAxis);
    	map.put("source", source);
    	map.put("dest", dest);
    	map.put("id", id);
    	map.put("term", term);
    	map.put("timestamp", timestamp);
      	map.put("filters",filters);
       	map.put("metrics",metrics);
       	map.put("tableColumns",tableColumns);
       	map.put("chartProperties", chartProperties);
    	return map;
    }

    public final String getTitle()
    {
        return title;
    }

    public final void setTitle(String title)
    {
        this.title = title;
    }


    public final String getCustomEventType()
    {
        return customEventType;
    }

    public final void setCustomEventType(String customEventType)
    {
        this.customEventType = customEventType;
    }

    public final String getCustomChartType()
    {
        return customChartType;
    }

    public final void setCustomChartType(String customChartType)
    {
        this.customChartType = customChartType;
    }
    
    
    public String getCreatorUserID()
    {
        return creatorUserID;
    }

    public void setCreatorUserID(String creatorUserID)
    {
        this.creatorUserID = creatorUserID;
    }

    public final String getCustomXAxis()
    {
        return customXAxis;
    }

    public final void setCustomXAxis(String xAxis)
    {
        this.customXAxis = xAxis;
    }

    public final String getCustomYAxis()
    {
        return customYAxis;
    }

    public final void setCustomYAxis(String yAxis)
    {
        this.customYAxis = yAxis;
    }

    public final String getSource()
    {
        return source;
    }

    public final void setSource(String source)
    {
        this.source = source;
    }

    public final String getDest()
    {
        return dest;
    }

    public final void setDest(String dest)
    {
        this.dest = dest;
    }

    public final String getId()
    {
        return id;
    }

    public final void setId(String id)
    {
        this.id = id;
    }

    public final String getTerm()
    {
        return term;
    }

    public final void setTerm(String term)
    {
        this.term = term;
    }
    public final JSONArray getFilters()
    {
        return filters;
    }

    public final void setFilters(JSONArray filters)
    {
        this.filters = filters;
    }
    
    public final JSONArray getTableColumns()
    {
        return tableColumns;
    }

    public final void setTableColumns(JSONArray tableColumns)
    {
        this.tableColumns = tableColumns;
    }
    
    public final JSONArray getMetrics()
    {
        return metrics;
    }

    public final void setMetrics(JSONArray metrics)
    {
        this.metrics = metrics;
    }

    
    public final JSONObject getChartProperties()
    {
        return chartProperties;
    }

    public final void setChartProperties(JSONObject chartProperties)
    {
        this.chartProperties = chartProperties;
    }
    
    public final Long getTimestamp()
    {
        return timestamp;
    }

    public final void setTimestamp(Long timestamp)
    {
        this.timestamp = timestamp;
    }
    public final String getFormat()
    {
        return format;
    }

    public final void setFormat(String format)
    {
        this.format = format;
    }
    public JSONArray getTerms()
    {
        return terms;
    }

    public void setTerms(JSONArray terms)
    {
        this.terms = terms;
    }
    
    /**
     * The map is built fresh by getAsJsonObject, so removing "id" here does not change what other
     * callers get.
     */
    public JSONObject getElasticsearchObject()
    {
    	JSONObject map = getAsJsonObject();
    	map.remove("id");
    	return map;
    }
    
    
    /**
     * Checks for null first, so an unset event type returns false and does not throw.
     */
    public boolean isCustomEvent()
    {
        return (customEventType != null) && customEventType.equals(CustomDataConstants.MAPPING_TYPE);
    }    
    
    /**
     * Returns null both when chartProperties is unset and when the key is missing, so callers
     * cannot tell these two cases apart.
     */
    public Object getCustomProperty(String property)
    {
        if (chartProperties != null)
        {
            Object value = chartProperties.get(property);
            if (value != null)
            {
                return value;
            }
        }
        return null;
    }
    
  public String getSortBy()
  {
      // The sortBy property must be a string if present; any other type fails this cast.
      String sortBy = (String)getCustomProperty("sortBy");
      if (sortBy == null)
      {
          sortBy = "timestamp";
      }
      return sortBy;
  }
  
  public SortOrder getSortOrder()
  {
      String sortOrder = (String)getCustomProperty("sortOrder");
      // Only null or "desc" gives DESC; any other string, such as "asc" or "ascending", gives ASC.
      if ((sortOrder == null) || (sortOrder.equals("desc")))
      {
          return SortOrder.DESC;
      }
      return SortOrder.ASC;
  }

  /**
   * Changes term in place and returns the new value; two calls with "a" and then "b" on term "x"
   * leave it as "xab".
   */
  public String appendTerm(String string)
  {
      term+=string;
      return term;
  }

    
  /**
   * JAX-RS can build a parameter from a request string through a public static valueOf; a bad
   * document becomes a 400 response with {"err": message}.
   */
  public static CustomParameters valueOf(String data)
  {
      try
      {        
          ObjectMapper mapper = new ObjectMapper();
          mapper.configure(JsonParser.Feature.ALLOW_UNQUOTED_FIELD_NAMES, true);
          return (CustomParameters) mapper.readValue(data, CustomParameters.class);
      }
      catch(Exception e)
      {
          JSONObject err = new JSONObject();
          err.put("err", e.getMessage());
          throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST).entity(err.toString()).build());
      }
  }
}
